/*
 * Runs a background thread, started after injection, that repeatedly subscribes to extension
 * messages on a broker at Switch.myETH1 and passes them, with ExtensionService, to
 * MessageSubscriber. When Switch.amqMode is 0, each loop only sleeps for a minute. When the broker
 * address is empty, it waits ten seconds and retries. destroy clears the volatile running flag, so
 * the loop ends once its current sleep or subscribe call returns.
 */
package com.welrozo.services;

import com.welrozo.helper.MessageSubscriber;
import com.welrozo.helper.Switch;

import java.text.MessageFormat;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExtensionSubscriberServiceV2 implements DisposableBean, Runnable {
	private static final Logger logger = Logger.getLogger(ExtensionSubscriberServiceV2.class);
	/**
	 * Destination name, wait time and batch size, passed unchanged to every subscribe call.
	 */
	private static String activeMQTypeExtensionV2 = "SM.ExtensionV2";
	private static long waitForMessage = 1000;
	private static long readMessageBatch = 500;
	private Thread thread;
	// Let`s create this flag , which is required for graceful shutdown or to stop the asynchronous thread...
	private volatile boolean isRunning = true;

	@Autowired
	ExtensionService extensionService;

	/**
	 * The thread starts once the autowired service is injected, so the loop sees that field set.
	 */
	@PostConstruct
	void start() {
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void run() {
		logger.info("Starting the extension subscriber service thread");
		// The flag is read once per pass, so a stop request is seen only between passes.
		while (isRunning) {
			if (Switch.amqMode == 0) {
				logger.info("amqMode is set to 0");
				try {
					Thread.sleep(60000);
				} catch (Exception ex) {
					logger.error(MessageFormat.format("Error in subscribing extension message. Error {0}.", ex.getLocalizedMessage()), ex);
				}
			} else {
				logger.info("Processing the extension message");
				try {
					if (Switch.myETH1.isEmpty()) {
						Thread.sleep(10000);
						continue;
					}

					// Let`s subscribe messages & then insert it into database...
					String activeMQServer = new StringBuilder("tcp://").append(Switch.myETH1).append(":").append(9890).toString();
					if (!activeMQServer.isEmpty()) {
						synchronized (activeMQServer) {
							try {
								MessageSubscriber obj = new MessageSubscriber();
								obj.subscribMessageExtension(activeMQServer, activeMQTypeExtensionV2, waitForMessage, readMessageBatch,
										"extension", extensionService);
							} catch (Exception ex) {
								logger.error(MessageFormat.format("Error in subscribing extension message. Error {0}.", ex.getLocalizedMessage()),
										ex);
							}
						}
					}
					// Short pause between subscribe calls, so a subscribe that returns at once
					// does not spin the loop.
					Thread.sleep(500);
				} catch (Exception ex) {
					logger.error(MessageFormat.format("Error in subscribing extension message. Error {0}.", ex.getLocalizedMessage()), ex);
				}
			}
		}
	}

	public void destroy() {
		isRunning = false;
	}
}
