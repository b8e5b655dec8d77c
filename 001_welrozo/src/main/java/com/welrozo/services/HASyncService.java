/*
 * Sends one item to partner nodes on its own thread: each constructor stores its arguments, sets a
 * mode flag and starts the thread, so callers only construct it. run checks the modes in a fixed
 * order (callback update, new callback, rescheduled callback, otherwise channel data as JSON) and
 * passes Switch.listETH1 to the matching HttpService call. Nothing is sent when listETH1 is null,
 * and errors are only logged.
 */
package com.welrozo.services;

import com.welrozo.helper.Switch;
import com.welrozo.models.Channel;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class HASyncService implements Runnable {
	private static final Logger logger = Logger.getLogger(HASyncService.class);
	private Channel data;
	private Thread thread;
	private boolean isCallBackSync = false;
	private String fromUser;
	private String toUser;
	private boolean isRescheduledCallBackSync = false;
	private String callBackResponseCode = "";
	private String callBackId = "";
	private boolean syncUpdate = false;
	private String hostName = "";

	/**
	 * Channel mode: no callback flag is set, so run falls through to the JSON channel branch.
	 */
	public HASyncService(Channel data) {
		this.data = data;
		this.isCallBackSync = false;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * New-callback mode; the other flags stay false, so run takes the isCallBackSync branch.
	 */
	public HASyncService(String fromUser, String toUser, String callBackId, String hostName) {
		this.isCallBackSync = true;
		this.isRescheduledCallBackSync = false;
		this.callBackId = callBackId;
		this.hostName = hostName;
		this.fromUser = fromUser;
		this.toUser = toUser;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Rescheduled mode. It also carries the response code forwarded to
	 * sendRescheduledCallBackAsync.
	 */
	public HASyncService(String fromUser, String toUser, String callBackId, String hostName, String responseCode, boolean isRescheduledCallBackSync) {
		this.isRescheduledCallBackSync = true;
		this.callBackResponseCode = responseCode;
		this.hostName = hostName;
		this.fromUser = fromUser;
		this.toUser = toUser;
		this.callBackId = callBackId;
		this.hostName = hostName;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Update mode. syncUpdate is the first flag run checks, so it takes priority.
	 */
	public HASyncService(String fromUser, String toUser, String callBackId, String hostName, boolean syncUpdate) {
		this.syncUpdate = true;
		this.fromUser = fromUser;
		this.toUser = toUser;
		this.callBackId = callBackId;
		this.hostName = hostName;
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void run() {
		try {
			if (Switch.listETH1 == null) {
				logger.info("No node found for syncing.");
			} else {
				if (syncUpdate) {
					logger.info(MessageFormat.format("Sending callback updation data for : {0} , {1} & callBackId {2} & hostName {3}", fromUser,
							toUser, callBackId, hostName));
					HttpService.sendCallBackUpdateAsync(Switch.listETH1, fromUser, toUser, callBackId, hostName);
				} else if (isCallBackSync) {
					logger.info(MessageFormat.format("Sending callback data for : {0} , {1} & callBackId {2} & hostName {3}", fromUser, toUser,
							callBackId, hostName));
					HttpService.sendCallBackAsync(Switch.listETH1, fromUser, toUser, callBackId, hostName);
				} else if (isRescheduledCallBackSync) {
					logger.info(MessageFormat.format("Sending rescheduled callback data for : {0} & {1}", fromUser, toUser));
					HttpService.sendRescheduledCallBackAsync(Switch.listETH1, fromUser, toUser, callBackId, hostName, callBackResponseCode);
				} else {
					ObjectMapper obj = new ObjectMapper();
					String channelsData = obj.writeValueAsString(data);
					logger.info(MessageFormat.format("sync : Sending channels data to peers. {0} ", channelsData));
					// An empty JSON string is not sent.
					if (!channelsData.isEmpty()) {
						HttpService.sendChannelAsync(Switch.listETH1, channelsData);
					}
				}
			}
		} catch (Exception ex) {
			logger.info(MessageFormat.format("sync : Error in HASyncService run. Error {0}", ex.getLocalizedMessage()), ex);
		}
	}
}
