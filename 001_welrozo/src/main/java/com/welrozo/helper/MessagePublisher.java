/*
 * Publishes a single text message to an ActiveMQ queue, opening a fresh connection, session and
 * producer for each call and closing them in reverse order afterwards. The payload is
 * Base64-encoded before sending, and the outcome is reported as a status code rather than an
 * exception, so callers must check the returned int.
 */
package com.welrozo.helper;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;
import org.apache.tomcat.util.codec.binary.Base64;

public class MessagePublisher extends Thread {

	private static Logger logger = Logger.getLogger(MessagePublisher.class);

	/**
	 * Sends the Base64-encoded message to the given queue. Returns 0 on success, 1 otherwise.
	 */
	public int publishMessage(String p_serverurl, String p_queueName, String p_message, long p_messageExpiry) {
		int ret = 1;
		// An empty server URL, queue name or message skips sending entirely and returns 1; a null
		// argument throws here instead.
		if (!p_serverurl.isEmpty() && !p_queueName.isEmpty() && !p_message.isEmpty()) {
			logger.debug("Entered into Message Loop : " + p_serverurl + ", Queue Name => " + p_queueName);
			Connection connection = null;
			Session session = null;
			MessageProducer producer = null;

			try {
				ConnectionFactory connectionFactory = new ActiveMQConnectionFactory(p_serverurl);
				connection = connectionFactory.createConnection();
				connection.start();
				// The session is not transacted, so the send takes effect without a commit;
				// messages are non-persistent, so the broker does not store them to survive a
				// restart.
				session = connection.createSession(false, Session.DUPS_OK_ACKNOWLEDGE);
				Destination destination = session.createQueue(p_queueName);
				producer = session.createProducer(destination);
				producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

				// A zero or negative expiry keeps the producer's default time-to-live; for
				// example, 30000 makes the message expire 30 seconds after sending.
				if (p_messageExpiry > 0) {
					producer.setTimeToLive(p_messageExpiry);
				}

				TextMessage message = session.createTextMessage(encodeMessage(p_message));
				producer.send(message);
				ret = 0;

			} catch (Exception ex) {
				logger.error(
						"Error in closing connection : " + p_serverurl + ", Error : => " + ex.getMessage(),
						ex);
			} finally {
				// Each close sits in its own try, so a failure while closing the producer still
				// lets the session and connection close.
				try {
					if (producer != null)
						producer.close();
				} catch (Exception ex) {
					logger.error(
							"Error in closing producer : " + p_serverurl + ", Error : => " + ex.getMessage(),
							ex);
				}
				try {
					if (session != null)
						session.close();
				} catch (Exception ex) {
					logger.error(
							"Error in closing session : " + p_serverurl + ", Error : => " + ex.getMessage(),
							ex);
				}
				try {
					if (connection != null)
						connection.close();
				} catch (Exception ex) {
					logger.error(
							"Error in closing connection : " + p_serverurl + ", Error : => " + ex.getMessage(),
							ex);
				}
			}
			if (ret == 0) {
				logger.debug("Record Added to " + p_queueName + " => Ended in Message Loop : " + p_serverurl
						+ ", Queue Name => " + p_queueName);
			}
		}
		return ret;
	}

	/**
	 * Encoding uses the platform default charset; if encoding fails, the raw text is returned and
	 * sent instead, so publishing still goes ahead.
	 */
	private String encodeMessage(String p_message) {
		String _ret = "";
		try {
			byte[] bytesEncoded = Base64.encodeBase64(p_message.getBytes());
			_ret = new String(bytesEncoded);
		} catch (Exception ex) {
			_ret = p_message;
			logger.error("Error in encodeMessage : , Error : => " + ex.getMessage(), ex);
		}
		return _ret;
	}
}
