/*
 * Sends one message per publishMessage call to an ActiveMQ queue. Each call opens a connection to
 * the given broker URL, creates a session and producer, and sends the Base64-encoded text as a
 * non-persistent message with an optional time-to-live, then closes everything before returning.
 * The outcome is reported in an actionInfo: status 0 with a confirmation text on success, or
 * status 1 with the exception message on failure. The string constructor configures log4j from an
 * XML file named after its argument.
 */
package com.welrozo.services;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.apache.tomcat.util.codec.binary.Base64;

public class MessagePublisher extends Thread {

	private static Logger logger = Logger.getLogger(MessagePublisher.class);
	
	public MessagePublisher() {
		
	}
	
	/**
	 * Builds the path as the fixed configuration folder plus the name plus ".xml"; a null name
	 * throws inside the try and is only logged.
	 */
	public MessagePublisher(String p_log4jFileName) {
		String _filePath = "";
		try {
			if (!p_log4jFileName.isEmpty()) {
				_filePath = "/etc/coraltelecom/" + p_log4jFileName + ".xml";
			}			
			DOMConfigurator.configure(_filePath);
		}catch (Exception ex) {
			createSystemLogs("MessagePublisher", "Error in MessagePublisher() : , Error : => " + ex.getMessage(), true);
		}
	}

	public static String Log4jPrintStackTrace(Exception ex) {
		String _ret = "";
		try {
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			_ret = sw.toString();
		} catch (Exception e) {
			_ret = e.getMessage();
		}
		return _ret;
	}

	private static void createSystemLogs(String method, String message, boolean iserror) {
		if (iserror) {
			logger.error("Error in[" + method + "] => " + message);
		} else {
			logger.info("Info Message : [" + method + "] => " + message);
		}
	}

	/**
	 * Returns the new actionInfo without setting status or message when the URL, queue name or
	 * message is empty. A null argument throws from isEmpty outside the try, so that exception
	 * reaches the caller. Every call pays for a full connect and disconnect.
	 */
	public actionInfo publishMessage(String p_serverurl, String p_queueName, String p_message, long p_messageExpiry) {
		createSystemLogs("publishMessage", "Entered into function publishMessage with Expiry Time (millisec) => " + p_messageExpiry + ", AMQ Server : " + p_serverurl + ", Queue Name : " + p_queueName + ", Message : " + p_message, false);
		actionInfo _actionInfo = new actionInfo();
		if (!p_serverurl.isEmpty() && !p_queueName.isEmpty() && !p_message.isEmpty()) {
			createSystemLogs("publishMessage", "Entered into Message Loop : " + p_serverurl + ", Queue Name => " + p_queueName, false);
			Connection connection = null;
			try {

				// Create a ConnectionFactory
				ConnectionFactory connectionFactory = new ActiveMQConnectionFactory(p_serverurl);

				// Create a Connection
				connection = connectionFactory.createConnection();
				connection.start();

				// Create a Session
				Session session = connection.createSession(false, Session.DUPS_OK_ACKNOWLEDGE);

				// Create the destination queue
				Destination destination = session.createQueue(p_queueName);

				// Create a MessageProducer from the Session to the Queue
				MessageProducer producer = session.createProducer(destination);
				// Non-persistent messages are not written to the broker's stable storage, so they
				// can be lost if the broker stops before delivery.
				producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

				// Time-to-live is in milliseconds, so 60000 drops an undelivered message a minute
				// after sending; zero or a negative value leaves the producer default.
				if (p_messageExpiry > 0) {
					producer.setTimeToLive(p_messageExpiry);
				}

				// Create a message
				TextMessage message = session.createTextMessage(encodeMessage(p_message));

				// Tell the producer to send the message
				producer.send(message);

				
				// Each close is in its own try so a failure closing one still closes the rest. If
				// anything above throws, the catch below closes the connection, which closes its
				// session and producer.
				try {
					if (producer != null) {
						producer.close();
					}
				}catch (Exception ex) {
					createSystemLogs("publishMessage", "Error in closing producer : " + p_serverurl + ", Error : => " + ex.getMessage(), true);
					logger.error(Log4jPrintStackTrace(ex));
				}
				
				try {
					if (session != null) {
						session.close();
					}
				}catch (Exception ex) {
					createSystemLogs("publishMessage", "Error in closing session : " + p_serverurl + ", Error : => " + ex.getMessage(), true);
					logger.error(Log4jPrintStackTrace(ex));
				}
				
				try {
					if (connection != null) {
						connection.close();
					}
				}catch (Exception ex) {
					createSystemLogs("publishMessage", "Error in closing connection : " + p_serverurl + ", Error : => " + ex.getMessage(), true);
					logger.error(Log4jPrintStackTrace(ex));
				}
				

				// Set after the closes, so a failure while closing is only logged, and the call
				// still reports status 0 because the message was already sent.
				_actionInfo.setStatus(0);
				_actionInfo.setMessage("Record Added to " + p_queueName);
				createSystemLogs("publishMessage", "Record Added to " + p_queueName + " => Ended in Message Loop : " + p_serverurl + ", Queue Name => " + p_queueName, false);

			} catch (Exception ex) {
				_actionInfo.setStatus(1);
				_actionInfo.setMessage(ex.getMessage());
				createSystemLogs("publishMessage", "Error in publishMessage : " + p_serverurl + ", Error : => " + ex.getMessage(), true);
				logger.error(Log4jPrintStackTrace(ex));				
				try {
					if (connection != null) {
						connection.close();
					}
				}catch (Exception e) {
					createSystemLogs("publishMessage", "Error in closing connection : " + p_serverurl + ", Error : => " + e.getMessage(), true);
				}
			}
		}
		return _actionInfo;
	}
	
	/**
	 * Base64-encodes the bytes of p_message in the platform default charset, e.g. "hi" becomes
	 * "aGk=", so consumers must decode the body. If encoding throws, the raw text is returned and
	 * sent instead.
	 */
	private String encodeMessage(String p_message) {
		String _ret = "";
		try {
			byte[] bytesEncoded = Base64.encodeBase64(p_message.getBytes());
			_ret = new String(bytesEncoded);
		}catch (Exception ex) {
			_ret = p_message;
			createSystemLogs("encodeMessage", "Error in encodeMessage : , Error : => " + ex.getMessage(), true);
			logger.error(Log4jPrintStackTrace(ex));
		}
		return _ret;
		
	}

}
