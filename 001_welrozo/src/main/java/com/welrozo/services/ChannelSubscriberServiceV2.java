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
public class ChannelSubscriberServiceV2  implements DisposableBean, Runnable {
	private static final Logger logger = Logger.getLogger(ChannelSubscriberServiceV2.class);	
	private static String _activeMQTypeChannel = "SM.Channels";
	
	private static long _waitformessage=1000;
	
	private static long _readmessagebatch=500;
		
	private Thread thread;
    private volatile boolean isRunning = true;
    
    @Autowired
    ActiveChannelsService activeChannelsService;
    
    /**
     * Runs after field injection, so the first subscribe already sees activeChannelsService set.
     */
    @PostConstruct
    void start() {  
    	
    	
        // Starts the thread after injection
    	thread = new Thread(this);
       thread.start();
    }    
    public void run() {
    	logger.info("Starting the channel subscriber service thread");
        while (isRunning) {  
        	if (Switch.amqMode == 0) {
    			logger.info("amqMode is set to 0");
    			try {
    			    Thread.sleep(60000);
    			} catch (Exception ex) {
    				logger.error(MessageFormat.format("Error in subscribing channel message. Error {0}.", ex.getLocalizedMessage()), ex);
    			}        			
    			continue;
    		}
        	logger.info("Processing the channel message");
        	try {  	  
        		if (Switch.myETH1.isEmpty()) {
        			Thread.sleep(10000);
        			continue;
        		}
        		
        		String activeMQServer ="tcp://" + Switch.myETH1 +":9890";
        		
        		if (!activeMQServer.isEmpty()) {
                	synchronized(activeMQServer) {
                		try {                			
                			MessageSubscriber obj = new MessageSubscriber();                			
                			// Passes activeChannelsService as the handler and null for the
                			// callback slot. Any exception from the subscribe is logged, and the
                			// pass still ends with the 500 ms pause.
                			obj.subscribMessage(activeMQServer, _activeMQTypeChannel, _waitformessage, _readmessagebatch, "Channels", activeChannelsService,null);                			
                		} catch (Exception ex) {
                			logger.error(MessageFormat.format("Error in subscribing channel message. Error {0}.", ex.getLocalizedMessage()), ex);
                		}
                	}	                	
                }
        		
        		Thread.sleep(500);        		
			} catch (Exception ex) {
				// Catches interrupts from either sleep, so only isRunning stops the loop.
				logger.error(MessageFormat.format("Error in subscribing channel message. Error {0}.", ex.getLocalizedMessage()), ex);
			}        	
        }
    }        
	public void destroy() {		
	    isRunning = false;
	}	
}
