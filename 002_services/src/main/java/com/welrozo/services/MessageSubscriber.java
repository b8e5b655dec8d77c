/*
 * Reads a bounded batch of Base64-encoded text messages from an ActiveMQ queue and passes each
 * decoded payload to one static handler, chosen by a name the caller supplies, such as
 * RegistrationSubscriberAMQ.executeSqlCommand or one of the PostCDRData or RecodingServiceSipRec
 * methods. Each subscribMessage call opens its own connection, session and consumer, loops on a
 * timed receive, and then closes all of them. It reports the outcome through an actionInfo whose
 * status is set to 1 when connecting, starting or handling a message throws. Logging goes through
 * one static Logger, which the one-argument constructor can configure from an XML file before
 * subscribMessage runs. Error paths log a short message and also the full stack trace text built
 * by Log4jPrintStackTrace.
 */
package com.welrozo.services;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.apache.tomcat.util.codec.binary.Base64;

public class MessageSubscriber extends java.lang.Thread implements ExceptionListener
{
	/**
	 * Static, so every instance and the static helpers write to the same category, and configuring
	 * log4j through any constructor affects all of them.
	 */
	private static Logger logger = Logger.getLogger(MessageSubscriber.class);
	public MessageSubscriber()
	{
	    
	}
	/**
	 * Configures log4j for the whole process from an XML file under a fixed directory, with the
	 * file named by p_log4jFileName. When the name is empty, the path stays empty and is passed on
	 * unchanged. A null name throws from isEmpty and lands in the catch, which logs with whatever
	 * configuration log4j already has.
	 */
	public MessageSubscriber(String p_log4jFileName)
	{
		String _filePath="";
		try
		{
			if(p_log4jFileName.isEmpty()==false)
			{
			_filePath="/etc/coraltelecom/"+p_log4jFileName+".xml";
			}
			// Each instance built with this constructor reloads the process-wide configuration, so
			// the last one constructed decides where later log lines go.
			DOMConfigurator.configure(_filePath);
		}
		catch(Exception ex)
		{
		    createSystemLogs("MessagePublisher","Error in MessagePublisher() : , Error : => "+ex.getMessage(),true);
		}
	}
	/**
	 * Prints the exception's full stack trace into a PrintWriter over a StringWriter, so the trace
	 * becomes one string that logger.error can take as its message. If that step throws, the catch
	 * returns the second exception's message instead.
	 */
	public static String Log4jPrintStackTrace(Exception ee)
	{
	    String _ret="";
	    try
	    {
	        StringWriter sw = new StringWriter();
	           PrintWriter pw = new PrintWriter(sw);
	           ee.printStackTrace(pw);
	           _ret = sw.toString(); 
	    }
	    catch(Exception ex)
	    {
	        _ret =ex.getMessage();
	    }
	    return _ret;
	}
	/**
	 * Single logging entry point. When iserror is true it writes at ERROR with an "Error in[...]"
	 * prefix; when false it writes at INFO with an "Info Message" prefix. Both carry the method
	 * name.
	 */
	private static void createSystemLogs(String method,String message,boolean iserror)
	{
		if(iserror==true)
		{
			logger.error("Error in["+method+"] => "+message);
		}
		else
		{
			logger.info("Info Message : ["+method+"] => "+message);
		}
	}
    /**
     * Takes at most __readmessagebatch messages from queue p_queueName at p_serverurl, waiting up
     * to p_waitTime ms for each, and routes each decoded text by p_requestingClass. Example: batch
     * 3, wait 5000, two messages queued. Both messages are handled, the third receive returns null
     * after 5 s, the loop ends with _counter at 2, and status stays 0. The result also carries the
     * raw text of the last text message read.
     */
    public  actionInfo subscribMessage(String p_serverurl,String p_queueName,String p_requestingClass,long p_waitTime,long __readmessagebatch) 
    {
    	// Counts every message taken off the queue, including non-text ones and ones that decode
    	// to an empty string, because it is increased before any type check.
    	int _counter = 0;
    	createSystemLogs("subscribMessage","Entered into function subscribMessage with Wait Time : "+p_waitTime,false);
    	actionInfo _actionInfo = new actionInfo();
    	// 0 means no failure. Each catch that records a failure sets it to 1, and nothing resets
    	// it afterwards.
    	_actionInfo.setStatus(0);
    	// Holds the undecoded text of the most recent TextMessage; it stays empty when no text
    	// message arrives.
    	String text ="";
        // An empty URL or queue name skips all JMS work and returns status 0 without setting a
        // message here. A null for either throws NullPointerException at this line, outside every
        // try, straight to the caller.
        if(p_serverurl.isEmpty()==false && p_queueName.isEmpty()==false)
        {	
        	try
        	{
        		createSystemLogs("subscribMessage","Entered into While Loop : "+p_serverurl+", Queue Name => "+p_queueName,false);
        	     // A new factory and connection are created on every call; nothing is pooled or
        	     // kept between calls.
        	     ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(p_serverurl);
        	     // Create a Connection
        	     Connection connection;
        	     connection = connectionFactory.createConnection();
        	     try
        	     {
        	    	 // The connection must be started before receive can deliver anything; the
        	    	 // exception listener is attached right after.
        	    	 connection.start();
        	     	 connection.setExceptionListener(this);
        	     	 // Create a Session
        	     	 Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        	     	 Destination destination = session.createQueue(p_queueName);
        	     	 MessageConsumer consumer = session.createConsumer(destination);
        	     	// JMS receive(timeout) returns null when nothing arrives within p_waitTime ms,
        	     	// and a timeout of 0 blocks until a message arrives. Under AUTO_ACKNOWLEDGE
        	     	// the session acknowledges each message once receive returns it.
        	     	Message message = consumer.receive(p_waitTime);
        	     	boolean noerror = true;
        	     	// Read up to __readmessagebatch messages, stopping on timeout or the first processing error
        	     	while(message != null && noerror && _counter < __readmessagebatch)
        	     	{
        	     		// Increased before handling, so a message whose handler throws still
        	     		// counts toward the batch.
        	     		_counter++;
        	     		createSystemLogs("subscribMessage","Got AMQ Message, Parsing Messages, Read Message Batch Set To : "+__readmessagebatch+", "+p_serverurl+", Queue : "+p_queueName,false);
	        			try
	        			{
	        			    // A non-text message runs no handler and leaves text unchanged, yet
	        			    // still uses one slot of the batch.
	        			    if (message instanceof TextMessage)
	        				{
	                        	TextMessage textMessage = (TextMessage) message;
	        		             text = textMessage.getText();
	        				    // Decoded once here, so every branch below receives the same
	        				    // plain-text payload.
	        				    String _decodeMessage = decodeMessage(text);
	        				    // A payload that decodes to an empty string runs no handler.
	        				    if(_decodeMessage.isEmpty()==false)
		        				{
	        				    // Names are compared ignoring case, and each if is tested on its
	        				    // own rather than as else-if. All the names differ even ignoring
	        				    // case, so at most one handler runs per message, and an unknown
	        				    // name runs none.
	        				    if(p_requestingClass.equalsIgnoreCase("RegistrationSubscriberAMQ")==true)
	                        	{
	                            		RegistrationSubscriberAMQ.executeSqlCommand(_decodeMessage, true);
	                        	}
	                        	if(p_requestingClass.equalsIgnoreCase("RecoverySubscriberAMQ")==true)
	                        	{
	                            		RecoverySubscriberAMQ.executeSqlCommand(_decodeMessage, true);
	                        	}
	                        	if(p_requestingClass.equalsIgnoreCase("AlertsSubscriberAMQ")==true)
	                        	{
	                        		// The name matched here is AlertsSubscriberAMQ, while the
	                        		// handler is AlertSubscriberAMQ.getSyncDetailsAlert; callers
	                        		// must pass the first spelling.
	                        		AlertSubscriberAMQ.getSyncDetailsAlert(_decodeMessage);
	                        	}
	                        	if(p_requestingClass.equalsIgnoreCase("AgentStatusSubscriberAMQ")==true)
	                        	{
	                        		AgentStatusSubscriberAMQ.executeSqlCommand(_decodeMessage, true);
	                        	}
	                        	if(p_requestingClass.equalsIgnoreCase("PostCDRData")==true)
	                        	{
	                        		createSystemLogs("subscribMessage","Creating SIP CDR on Local Server : "+__readmessagebatch+", "+p_serverurl+", Queue : "+p_queueName,false);
	                            	PostCDRData.postCDRToIriscloud(_decodeMessage);
	                        	}
	                        	
	                        	if(p_requestingClass.equalsIgnoreCase("PostCDRDataSBC")==true)
	                        	{
	                        		createSystemLogs("subscribMessage","Creating SBC CDR on Local Server : "+__readmessagebatch+", "+p_serverurl+", Queue : "+p_queueName,false);
	                            	// The SBC, Switch, Trunk and Feature names all lead to the
	                            	// same PostCDRData.executeSqlCommand call and differ only in
	                            	// their log line.
	                            	PostCDRData.executeSqlCommand(_decodeMessage);
	                        	}
	                        	
	                        	if(p_requestingClass.equalsIgnoreCase("PostCDRDataAlarms")==true)
	                        	{
	                            	createSystemLogs("subscribMessage","Creating Alarms on Local Server : "+__readmessagebatch+", "+p_serverurl+", Queue : "+p_queueName,false);
	                                PostCDRData.executeAlarmSqlCommand(_decodeMessage);
	                        	}
	                        	
	                        	if(p_requestingClass.equalsIgnoreCase("PostCDRDataVM")==true)
	                        	{
	                        		createSystemLogs("subscribMessage","Creating Voice Mail on Local Server (Host + Billing) : "+__readmessagebatch+", "+p_serverurl+", Queue : "+p_queueName,false);
	                        		PostCDRData.executeVMSqlCommand(_decodeMessage);
	                        	}
	                        	if(p_requestingClass.equalsIgnoreCase("PostCDRDataVMBilling")==true)
	                        	{
	                        		//Hint : Post on Local Billing Data only
	                        		createSystemLogs("subscribMessage","Creating Voice Mail on Local Billing Server Only: "+__readmessagebatch+", "+p_serverurl+", Queue : "+p_queueName,false);
	                        		PostCDRData.executeBillingVMSqlCommand(_decodeMessage);
	                        	}
	                        	if(p_requestingClass.equalsIgnoreCase("PostCDRDataVMFile")==true)
	                        	{
	                        		createSystemLogs("subscribMessage","Creating Voice Mail File on Local Server : "+__readmessagebatch+", "+p_serverurl+", Queue : "+p_queueName,false);
	                                PostCDRData.downloadVoiceMailFile(_decodeMessage);
	                        	}
	                        	if(p_requestingClass.equalsIgnoreCase("PostCMDData")==true)
	                        	{
	                        		createSystemLogs("subscribMessage","Inserting Commands on Local Server : "+__readmessagebatch+", "+p_serverurl+", Queue : "+p_queueName,false);
	                            	CommandSync.executeSqlCommand(_decodeMessage);
	                        	}
	                        	if(p_requestingClass.equalsIgnoreCase("PostRecordingData0")==true)
	                        	{
	                            	createSystemLogs("subscribMessage","Making IP Tables Entry : "+__readmessagebatch+", "+p_serverurl+", Queue : "+p_queueName,false);
	                            	// A new RecodingServiceSipRec is built for each recording
	                            	// message. Each of the four PostRecordingData names calls the
	                            	// instance method with the matching number.
	                            	RecodingServiceSipRec recordingService = new RecodingServiceSipRec();
	                            	recordingService.PostRecordingData0(_decodeMessage);
	                        	}
	                        	if(p_requestingClass.equalsIgnoreCase("PostRecordingData1")==true)
	                        	{
	                            	createSystemLogs("subscribMessage","Starting TCP Dump on recording server for start Recording : "+__readmessagebatch+", "+p_serverurl+", Queue : "+p_queueName,false);
	                            	RecodingServiceSipRec recordingService = new RecodingServiceSipRec();
	                            	recordingService.PostRecordingData1(_decodeMessage);
	                        	}
	                        	if(p_requestingClass.equalsIgnoreCase("PostRecordingData2")==true)
	                        	{
	                            	createSystemLogs("subscribMessage","Deleting IP Tables Data : "+__readmessagebatch+", "+p_serverurl+", Queue : "+p_queueName,false);
	                            	RecodingServiceSipRec recordingService = new RecodingServiceSipRec();
	                            	recordingService.PostRecordingData2(_decodeMessage);
	                        	}
	                        	
	                        	if(p_requestingClass.equalsIgnoreCase("PostRecordingData3")==true)
	                        	{
	                            	createSystemLogs("subscribMessage","Stoping TCP Dump on recording server and Making wav file : "+__readmessagebatch+", "+p_serverurl+", Queue : "+p_queueName,false);
	                            	RecodingServiceSipRec recordingService = new RecodingServiceSipRec();
	                            	recordingService.PostRecordingData3(_decodeMessage);
	                        	}
	                        	if(p_requestingClass.equalsIgnoreCase("PostCDRDataCallcenter")==true)
	                        	{
	                        		createSystemLogs("subscribMessage","Creating Callcenter CDR on Local Server : "+__readmessagebatch+", "+p_serverurl+", Queue : "+p_queueName,false);
	                            	PostCDRData.executeSqlCommandForCallCenterCDR(_decodeMessage);
	                        	}
	                        	if(p_requestingClass.equalsIgnoreCase("PostCDRDataSwitch")==true)
	                        	{
	                            	createSystemLogs("subscribMessage","Creating Switch CDR on Local Server : "+__readmessagebatch+", "+p_serverurl+", Queue : "+p_queueName,false);
	                            	PostCDRData.executeSqlCommand(_decodeMessage);
	                        	}
	                        	if(p_requestingClass.equalsIgnoreCase("PostCDRDataTrunk")==true)
	                        	{
	                        		createSystemLogs("subscribMessage","Creating Trunk CDR on Local Server : "+__readmessagebatch+", "+p_serverurl+", Queue : "+p_queueName,false);
	                            	PostCDRData.executeSqlCommand(_decodeMessage);
	                        	}
	                        	if(p_requestingClass.equalsIgnoreCase("PostCDRDataFeature")==true)
	                        	{
	                            	createSystemLogs("subscribMessage","Creating Feature CDR on Local Server : "+__readmessagebatch+", "+p_serverurl+", Queue : "+p_queueName,false);
	                            	PostCDRData.executeSqlCommand(_decodeMessage);
	                        	}
	                        	if(p_requestingClass.equalsIgnoreCase("PostDirectCDR")==true)
	                        	{
	                            	createSystemLogs("subscribMessage","Performing action on Direct CDR : "+__readmessagebatch+", "+p_serverurl+", Queue : "+p_queueName,false);
	                            	PostCDRData.performActionOnDirectCDR(_decodeMessage);
	                        	}
	                        	if(p_requestingClass.equalsIgnoreCase("PostDirectCDRFromOtherServer")==true)
	                        	{
	                            	createSystemLogs("subscribMessage","Performing action on Direct CDR From Other Server : "+__readmessagebatch+", "+p_serverurl+", Queue : "+p_queueName,false);
	                            	PostCDRData.performActionOnDirectCDRFromOtherServer(_decodeMessage);
	                        	}
	        					
	        				}
	        				}
	        			} 
	        			catch (Exception	ex) 
	        			{
	        				// A handler failure marks the whole call as failed and clears noerror,
	        				// which ends the loop without fetching another message. Messages
	        				// already handled in this batch keep their effects.
	        				_actionInfo.setStatus(1);
	                	   noerror = false;
		       			   createSystemLogs("subscribMessage","Error in Parsing AMQ Message : "+p_serverurl+", Error : => "+ex.getMessage(),true);
		       			   logger.error(Log4jPrintStackTrace(ex));
	        			}
	        			// receive the next message only when the loop will process it; it is acknowledged on receipt
	        			message = (noerror && _counter < __readmessagebatch) ? consumer.receive(p_waitTime) : null;
	        			
	        		}// End While
	        		
	        
	        		try 
	          		{
	         			// Each close has its own try, so a failure closing the consumer still lets
	         			// the session and then the connection be closed.
	         			if (consumer != null)
	         			{
	         				consumer.close();
	         			}
	          		} 
	        		catch (Exception	ex) 
	        		{
		       			 createSystemLogs("subscribMessage","Error in closing consumer : "+p_serverurl+", Error : => "+ex.getMessage(),true);
		       			 logger.error(Log4jPrintStackTrace(ex));
		       			 
	        		}
	                try 
	                {
	               		if (session != null) 
	               		{
	               			session.close();
	               		}
	                }
	        		catch (Exception	ex) 
	        		{
		       			 createSystemLogs("subscribMessage","Error in closing session : "+p_serverurl+", Error : => "+ex.getMessage(),true);
		       			 logger.error(Log4jPrintStackTrace(ex));
	        		}
	                // Reached only when the loop and both closes completed, so the message field
	                // is set from text only on this path.
	                _actionInfo.setMessage(text);
	                createSystemLogs("subscribMessage","loop end",false);
	                
	        	      }
	        	      catch (Exception	ex) 
	        	      {
	        	    	  // Catches failures from start, createSession, createQueue,
	        	    	  // createConsumer and any receive, including the one at the end of the
	        	    	  // loop. Status becomes 1, but unlike the outer catch, the exception text
	        	    	  // is not stored in the result.
	        	    	  _actionInfo.setStatus(1);
	        			  createSystemLogs("subscribMessage","Error in Starting AMQ Connection : "+p_serverurl+", Error : => "+ex.getMessage(),true);
	        			  logger.error(Log4jPrintStackTrace(ex));
	        	      }
	        	      finally 
	        	      {
	        	    	  createSystemLogs("subscribMessage","in finally block",false);
	        	    	  // Closing the connection also closes its session and consumer, also when
	        	    	  // session, consumer or receive above threw.
	                try 
	                {
	                       if (connection != null) 
	                       {
	                             // The connection was assigned from createConnection before this
	                             // try. If createConnection threw, control went to the outer catch
	                             // instead, and this finally never ran.
	                             connection.close();
	                       }
	                 } 
	        		 catch (Exception	ex) 
	        		 {
		       			 createSystemLogs("subscribMessage","Error in closing connection : "+p_serverurl+", Error : => "+ex.getMessage(),true);
		       			 logger.error(Log4jPrintStackTrace(ex));
	        		 }
	        	      }
	        	}
	        	catch (Exception	ex) 
	        	{
	        		// Reached mainly when the factory or createConnection throws. The exception
	        		// message becomes the result's message, so the caller can read it from the
	        		// actionInfo.
	        		_actionInfo.setStatus(1);
	        	    _actionInfo.setMessage(ex.getMessage());
		       		createSystemLogs("subscribMessage","Error in subscribMessage : "+p_serverurl+", Error : => "+ex.getMessage(),true);
		       		logger.error(Log4jPrintStackTrace(ex));
	        	} 
        	createSystemLogs("subscribMessage","Ended in While Loop : "+p_serverurl+", Queue Name => "+p_queueName,false);
        } 
        return _actionInfo;
    }

    /**
     * The JMS provider calls this on asynchronous connection errors once subscribMessage registers
     * this object. The body takes no action, so such errors surface only when a later call on the
     * connection throws.
     */
    public void onException(JMSException exception) 
    {
    }

	// Messages arrive Base64-encoded; falls back to the raw text if decoding fails
	private String decodeMessage(String p_message)
	{
		String _ret ="";
		try
		{
			// Tomcat's bundled Base64 decoder turns the text into raw bytes.
			byte[] valueDecoded = Base64.decodeBase64(p_message);
		    // new String(byte[]) uses the platform default charset, so non-ASCII payloads read
		    // correctly only when the sender encoded them with that same charset.
		    _ret=new String(valueDecoded);
		}
		catch(Exception ex)
		{
			_ret = p_message;
			createSystemLogs("encodeMessage","Error in encodeMessage : , Error : => "+ex.getMessage(),true);
			logger.error(Log4jPrintStackTrace(ex));
		}
		return _ret;
	}
}
