/*
 * Runs a background loop that keeps subscribing to the "SM.CallBack" destination on a broker whose
 * host is Switch.myETH1, with callBackService passed to MessageSubscriber as the handler. The
 * thread starts in the constructor and runs until destroy clears isRunning, which the loop reads
 * only at the top of each pass. When Switch.amqMode is 0, a pass only sleeps 60 seconds. When
 * myETH1 is empty, it waits 3 seconds and tries again.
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
public class CallBackSubscriberService  implements DisposableBean, Runnable {
	private static final Logger logger = Logger.getLogger(CallBackSubscriberService.class);
	private static String _activeMQTypeCallBack = "SM.CallBack";
	
	private static long _waitformessage=1000;
	
	/**
	 * Passed with _waitformessage as the numeric arguments of every subscribMessage call. This
	 * service uses a batch value of 5000, where the channel subscribers use 500.
	 */
	private static long _readmessagebatch=5000;
	
	@Autowired
	CallBackService callBackService;	
		
	private Thread thread;
    /**
     * Volatile so that the false written by destroy on the container's thread is seen by the loop
     * thread. A pass that is already sleeping or subscribing finishes before the flag is checked
     * again.
     */
    private volatile boolean isRunning = true;
  
    CallBackSubscriberService() {
    	
        // Starts the thread on construction
    	thread = new Thread(this);
       thread.start();
    }    
    public void run() {
    	logger.info("Starting the callback subscriber service thread");
        // An interrupt during any sleep is caught and logged like any other error, so the loop
        // goes on. Only isRunning ends it.
        while (isRunning) {
        	logger.info("Processing the callback message");
        	try {     
        		if (Switch.amqMode == 0) {
        			logger.info("amqMode is set to 0");
        			try {
        			    Thread.sleep(60000);
        			} catch (Exception ex) {
        				logger.error(MessageFormat.format("Error in subscribing callback message. Error {0}.", ex.getLocalizedMessage()), ex);
        			}        			
        			continue;
        		}
        		
        		if (Switch.myETH1.isEmpty()) {
        			Thread.sleep(3000);
        			continue;
        		}
        		
        		// Rebuilt on every pass, so a change to Switch.myETH1 takes effect at the next
        		// subscribe.
        		String activeMQServer ="tcp://" + Switch.myETH1 +":9890";
        		
        		if (!activeMQServer.isEmpty()) {
                	synchronized(activeMQServer) {
                		try {
                			MessageSubscriber obj = new MessageSubscriber();
                			// A new MessageSubscriber is made each pass. The final null fills the
                			// slot where the channel subscribers pass activeChannelsService.
                			obj.subscribMessage(activeMQServer, _activeMQTypeCallBack, _waitformessage, _readmessagebatch, "CallBack", null, callBackService);
                			
                		} catch (Exception ex) {
                			logger.error(MessageFormat.format("Error in subscribing callback message. Error {0}.", ex.getLocalizedMessage()), ex);
                		}
                	}	                	
                }
        		
        		Thread.sleep(3000);        		
			} catch (Exception ex) {
				logger.error(MessageFormat.format("Error in subscribing callback message. Error {0}.", ex.getLocalizedMessage()), ex);
			}        	
        }
    }    	
	
	public void destroy() {		
	    isRunning = false;
	}
}
