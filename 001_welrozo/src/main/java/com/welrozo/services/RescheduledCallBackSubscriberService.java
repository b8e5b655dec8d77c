/*
 * Runs a background loop that subscribes to the SM.ReCallBack queue on a broker at the switch's
 * eth1 address, port 9890, and passes the callback service to the subscriber. When amqMode is 0 it
 * idles in 60 s steps. Otherwise it pauses 3 s after each subscription pass. destroy only clears
 * the running flag, so the loop stops after its current pass.
 */
package com.welrozo.services;

import com.welrozo.helper.MessageSubscriber;
import com.welrozo.helper.Switch;

import java.text.MessageFormat;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RescheduledCallBackSubscriberService implements DisposableBean,
		Runnable {

	private static final Logger logger = Logger
			.getLogger(RescheduledCallBackSubscriberService.class);

	private static String __activeMQTypeRescheduledCallBack = "SM.ReCallBack";
	private static long __waitformessage = 30000;
	private static long __readmessagebatch = 5000;

	@Autowired
	CallBackService callBackService;

	private Thread thread;
	private volatile boolean isRunning = true;

	/**
	 * The worker thread starts as soon as the bean is constructed.
	 */
	RescheduledCallBackSubscriberService() {
		this.thread = new Thread(this);
		this.thread.start();
	}

	public void run() {
		logger.info("Starting the rescheduled callback subscriber service thread");

		while (isRunning) {
			logger.info("Processing the rescheduled callback message");

			try {
				if (Switch.amqMode == 0) {
					logger.info("amqMode is set to 0");
					try {
						Thread.sleep(60000);
					} catch (Exception ex) {
						logger.error(MessageFormat.format(
								"Error in subscribing rescheduled callback message. Error {0}.",
								ex.getLocalizedMessage()), ex);
					}
				} 
				else {
					// Without an eth1 address no broker URL can be built, so the loop waits 3 s
					// and checks again.
					if( Switch.myETH1.isEmpty() ){
						Thread.sleep(3000);
						continue;
					}
					
					String activeMQServer = "tcp://" + Switch.myETH1 + ":9890";
					
					if (!activeMQServer.isEmpty()) {
						synchronized (activeMQServer) {
							try {
								// Each pass makes a new subscriber. An error here is logged and
								// the loop goes on to the 3 s pause.
								MessageSubscriber obj = new MessageSubscriber();
								obj.subscribMessage(activeMQServer,
										__activeMQTypeRescheduledCallBack,
										__waitformessage, __readmessagebatch,
										"ReCallBack", null, callBackService);
							} catch (Exception ex) {
								logger.error(MessageFormat
										.format("Error in subscribing callback message. Error {0}.",
												ex.getLocalizedMessage()), ex);
							}
						}
					}
				 
					Thread.sleep(3000);
				}
			} catch (Exception ex) {
				logger.error(MessageFormat
						.format("Error in subscribing rescheduled callback message. Error {0}.",
								ex.getLocalizedMessage()), ex);
			}
		}
	}

	@Override
	public void destroy() {
		// There is no interrupt, so a thread in a sleep or a subscription finishes it before it
		// sees the cleared flag.
		isRunning = false;
	}
}
