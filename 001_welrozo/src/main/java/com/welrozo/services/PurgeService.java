package com.welrozo.services;

import com.welrozo.helper.Switch;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PurgeService implements DisposableBean, Runnable {

	private static final Logger logger = Logger.getLogger(PurgeService.class);
	/**
	 * 6 hours between purge passes: 6 * 3,600,000 ms = 21,600,000 ms.
	 */
	private static final Long sleepTime = 6 * 3600000L;

	private Thread thread;
	private volatile boolean isRunning = true;

	@Autowired
	CallBackService callbackService;
	
	@Autowired
	FailedCallBackService failedCallBackService;

	/**
	 * The worker thread starts once the autowired fields are injected, so run() sees them set.
	 */
	@PostConstruct
	void start() {
		this.thread = new Thread(this);
		this.thread.start();
	}

	public void run() {
		logger.info("Starting the purge service thread, Switch.keepCallBackFor Default Value : "
				+ Switch.keepCallBackFor);

		while (isRunning) {
			logger.info("Processing the purge");

			try {
				// A keepCallBackFor of zero or less turns purging off, but the loop still sleeps
				// and checks again.
				if ((Switch.keepCallBackFor > 0)) {
					if (callbackService.dataRepository != null) {
						callbackService.dataRepository
								.deleteOldCallBack(Switch.keepCallBackFor);
					} else
						logger.info("NULL, callbackService.dataRepository");

					if (failedCallBackService.dataRepository != null) {
						failedCallBackService.dataRepository
								.deleteOldCallBack(Switch.keepCallBackFor);
					} else
						logger.info("NULL, failedCallBackService.dataRepository");
				}
			} catch (Exception ex) {
				logger.error(
						"Error in PurgeService. " + ex.getMessage(),
						ex);
			}
			// The sleep follows the try, so a failed delete still waits for the next pass.
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException ex) {
				// destroy interrupts the sleep; the cleared flag then ends the loop
			}
		}
	}

	@Override
	public void destroy() {
		// Clearing the flag and interrupting the sleep ends the loop at once.
		isRunning = false;
		thread.interrupt();
	}
}
