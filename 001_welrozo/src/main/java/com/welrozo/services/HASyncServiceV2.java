/*
 * Pushes one piece of high-availability state to the peer nodes in Switch.listETH1 on a background
 * thread. Each constructor stores its payload, sets the one mode flag that matches it and starts a
 * thread that runs run() on this instance. run() picks one send path by checking the flags in a
 * fixed order: extension update, callback update, new callback, rescheduled callback, and
 * otherwise active channels. Callers only construct the object; there is nothing to call
 * afterwards and no result comes back.
 */
package com.welrozo.services;

import com.welrozo.entities.ActiveChannels;
import com.welrozo.entities.Extension;
import com.welrozo.helper.Switch;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class HASyncServiceV2 implements Runnable {

	private static final Logger logger = Logger.getLogger(HASyncServiceV2.class);
	private ActiveChannels data;
	private Thread thread;
	/**
	 * The mode flags are assigned only in the constructors, before the thread starts, and nothing
	 * changes them afterwards.
	 */
	private boolean isCallBackSync = false;
	private String fromUser;
	private String toUser;
	private boolean isRescheduledCallBackSync = false;
	private String callBackResponseCode = "";
	private String callBackId = "";
	private boolean syncUpdate = false;
	private String hostName = "";
	private Extension dataExtension;
	private boolean isExtensionUpdate = false;

	public HASyncServiceV2(ActiveChannels data) {
		this.data = data;
		isCallBackSync = false;
		// Every field is assigned before start(), so the new thread is guaranteed to see those
		// values; starting it earlier could let run() read defaults.
		thread = new Thread(this);
		thread.start();
	}

	public HASyncServiceV2(Extension data) {
		this.dataExtension = data;
		isExtensionUpdate = true;
		thread = new Thread(this);
		thread.start();
	}

	public HASyncServiceV2(String fromUser, String toUser, String callBackId, String hostName) {
		isCallBackSync = true;
		isRescheduledCallBackSync = false;
		this.callBackId = callBackId;
		this.hostName = hostName;
		this.fromUser = fromUser;
		this.toUser = toUser;
		thread = new Thread(this);
		thread.start();
	}

	public HASyncServiceV2(String fromUser, String toUser, String callBackId, String hostName, String responseCode,
			boolean isRescheduledCallBackSync) {
		// Marks the instance for the rescheduled-callback path, which is the only path that sends
		// callBackResponseCode.
		this.isRescheduledCallBackSync = true;
		callBackResponseCode = responseCode;
		this.hostName = hostName;
		this.fromUser = fromUser;
		this.toUser = toUser;
		this.callBackId = callBackId;
		this.hostName = hostName;
		thread = new Thread(this);
		thread.start();
	}

	public HASyncServiceV2(String fromUser, String toUser, String callBackId, String hostName, boolean syncUpdate) {
		// syncUpdate is tested before isCallBackSync in run(), so this instance sends an update
		// rather than a new callback.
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
			// A null peer list ends the thread without sending anything, while an empty array is
			// passed on and the HttpService senders log it and return.
			if (Switch.listETH1 == null) {
				logger.info("No node found for syncing.");
				return;
			} else if (isExtensionUpdate) {
				ObjectMapper obj = new ObjectMapper();
				String extensionData = obj.writeValueAsString(dataExtension);

				logger.info(MessageFormat.format("sync : Sending extension update data to peers. {0} ", extensionData));
				if (!extensionData.isEmpty())
					HttpServiceV2.sendExtensionlAsync(Switch.listETH1, extensionData);

			} else if (syncUpdate) {
				logger.info(
						MessageFormat.format("Sending callback updation data for : {0} , {1} & callBackId {2} & hostName {3}",
								fromUser, toUser, callBackId, hostName));
				HttpService.sendCallBackUpdateAsync(Switch.listETH1, fromUser, toUser, callBackId, hostName);
			} else if (isCallBackSync) {
				logger.info(MessageFormat.format("Sending callback data for : {0} , {1} & callBackId {2} & hostName {3}",
						fromUser, toUser, callBackId, hostName));
				HttpService.sendCallBackAsync(Switch.listETH1, fromUser, toUser, callBackId, hostName);
			} else if (isRescheduledCallBackSync) {
				logger.info(MessageFormat.format("Sending rescheduled callback data for : {0} & {1}", fromUser, toUser));
				HttpService.sendRescheduledCallBackAsync(Switch.listETH1, fromUser, toUser, callBackId, hostName,
						callBackResponseCode);
			} else {
				// Reached when no flag is set, which happens only through the ActiveChannels
				// constructor; the object is serialised to JSON and sent as is.
				ObjectMapper obj = new ObjectMapper();
				String channelsData = obj.writeValueAsString(data);

				logger.info(MessageFormat.format("sync : Sending active channels data to peers. {0} ", channelsData));
				if (!channelsData.isEmpty())
					HttpServiceV2.sendChannelAsync(Switch.listETH1, channelsData);
			}
		} catch (Exception ex) {
			// Any failure, including JSON serialisation, is logged and ends the thread; nothing is
			// retried or reported to whoever constructed the object.
			logger.info(MessageFormat.format("sync : Error in HASyncService run. Error {0}", ex.getLocalizedMessage()),
					ex);
		}
	}
}
