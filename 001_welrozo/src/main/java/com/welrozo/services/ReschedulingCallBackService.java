/*
 * Retries one callback after a fixed delay on its own thread. The constructor stores the two
 * users, the callback id, the host and the service, then starts the thread. The thread sleeps 10
 * s, calls generateRescheduledCallBack once, and ends. Each instance handles exactly one retry.
 */
package com.welrozo.services;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class ReschedulingCallBackService implements Runnable {

	private static final Logger logger = Logger
			.getLogger(ReschedulingCallBackService.class);
	private static int interval = 10 * 1000;

	private Thread thread;
	private String fromUser;
	private String toUser;

	private CallBackService callBackService;
	private String callBackId;
	private String hostName;

	public ReschedulingCallBackService(String fromUser, String toUser,
			String callBackId, String hostName, CallBackService callBackService) {
		this.fromUser = fromUser;
		this.toUser = toUser;
		this.callBackId = callBackId;
		this.hostName = hostName;
		this.callBackService = callBackService;
		// Because the constructor starts the thread, creating an instance is enough to schedule
		// the retry.
		start();
	}

	public void run() {
		// Take a 10 sec pause
		try {
			logger.info(MessageFormat.format(
					"callback : Sleeping threads for {0} milliseconds",
					interval));
			Thread.sleep(interval);

			// The interval goes last, as {4}, after the four call arguments.
			logger.info(MessageFormat
					.format("callback : Trying rescheduled call back after {4} seconds. {0}, {1}, {2}, {3}.",
							fromUser, toUser, callBackId, hostName, interval));

			callBackService.generateRescheduledCallBack(fromUser, toUser,
					callBackId, hostName);
		} catch (InterruptedException ex) {
			logger.error("callback : Error in resheduling callback(interrupt) : " + ex.getMessage(), ex);
			// This restores the interrupt status that catching the exception cleared.
			Thread.currentThread().interrupt();
			logger.error("callback : Error in resheduling callback : " + ex.getMessage(), ex);
		} catch (Exception ex) {
			logger.error("callback : Error in resheduling callback : " + ex.getMessage(), ex);
		}

		logger.info("callback : Shutting down thread");
	}

	public void start() {
		thread = new Thread(this);
		thread.start();
	}
}
