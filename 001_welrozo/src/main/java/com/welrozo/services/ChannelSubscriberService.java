/*
 * Keeps a background thread subscribing to the "SM.ChannelsV2" destination on port 9890 of
 * Switch.myETH1, with activeChannelsService passed to MessageSubscriber and a null callback
 * handler. The loop runs until destroy clears isRunning, which is checked at the top of each pass.
 * When Switch.amqMode is 0, each pass sleeps 60 seconds. When myETH1 is empty, it waits 10
 * seconds. Otherwise it subscribes with a batch value of 500 and pauses 500 ms before the next
 * pass.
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
public class ChannelSubscriberService  implements DisposableBean, Runnable {
	private static final Logger logger = Logger.getLogger(ChannelSubscriberService.class);	
	private static String _activeMQTypeChannelV2 = "SM.ChannelsV2";
	
	private static long _waitformessage=1000;
	
	private static long _readmessagebatch=500;
		
	private Thread thread;
    /**
     * Volatile so that destroy's write from another thread ends the loop once the current sleep or
     * subscribe returns.
     */
    private volatile boolean isRunning = true;
    
    @Autowired
    ActiveChannelsService activeChannelsService;
    
    /**
     * The thread starts once field injection is done, so activeChannelsService is set when the
     * first subscribe runs.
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
        	// Checked outside the main try and given its own catch, so an interrupt during this 60
        	// second sleep is logged and the loop carries on.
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
                			// A new subscriber is made each pass. The label and the destination
                			// both name ChannelsV2, and the final null is the callback service
                			// slot.
                			obj.subscribMessage(activeMQServer, _activeMQTypeChannelV2, _waitformessage, _readmessagebatch, "ChannelsV2", activeChannelsService,null);                			
                		} catch (Exception ex) {
                			logger.error(MessageFormat.format("Error in subscribing channel message. Error {0}.", ex.getLocalizedMessage()), ex);
                		}
                	}	                	
                }
        		
        		Thread.sleep(500);        		
			} catch (Exception ex) {
				// Also catches interrupts from the 10 second and 500 ms sleeps, so only isRunning
				// stops the thread.
				logger.error(MessageFormat.format("Error in subscribing channel message. Error {0}.", ex.getLocalizedMessage()), ex);
			}        	
        }
    }        
	public void destroy() {		
	    isRunning = false;
	}	
}
