/*
 * Pulls a bounded batch of messages from an ActiveMQ queue on each call and routes every
 * Base64-encoded JSON text payload to a service update chosen by a caller-supplied kind string.
 * Both subscribe methods follow one path: open a connection, session and exclusive consumer,
 * receive with a timeout, decode through decodeMessage, map the JSON with Jackson, call the
 * service, then close consumer and session, with the connection closed in finally. No state
 * survives between calls, since each call builds its own connection, counter and mappers.
 * subscribMessage serves channel and callback kinds through the two services passed in, and
 * subscribMessageExtension serves extension messages the same way.
 */
package com.welrozo.helper;

import com.welrozo.entities.ActiveChannels;
import com.welrozo.entities.CallBackRequest;
import com.welrozo.entities.Extension;
import com.welrozo.models.Channel;
import com.welrozo.services.ActiveChannelsService;
import com.welrozo.services.CallBackService;
import com.welrozo.services.ExtensionService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.MessageFormat;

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
import org.apache.tomcat.util.codec.binary.Base64;

public class MessageSubscriber extends Thread implements ExceptionListener {

	private static Logger logger = Logger.getLogger(MessageSubscriber.class);

	/**
	 * Runs one pass and stops at the first receive that times out, after the body has run
	 * __readmessagebatch times, or after an exception escapes the per-kind handlers.
	 * p_requestingClass is compared case-insensitively with Channels, ChannelsV2, CallBack and
	 * ReCallBack; with any other value the received messages are still acknowledged by
	 * AUTO_ACKNOWLEDGE and dropped.
	 */
	public void subscribMessage(String p_serverurl, String p_queueName,
			long p_waitTime, long __readmessagebatch,
			String p_requestingClass, ActiveChannelsService activeChannelsService, CallBackService callBackService) {
		// Counts loop bodies run in this call only, so the batch limit applies per call: with a
		// batch of 5 the body runs at most five times, and a batch of 0 or less processes none.
		int _counter = 0;
		
		logger.debug("Entered into function subscribMessage with Wait Time : "
				+ p_waitTime);
		String text = "";

		// This check sits outside every try, so a null URL or queue name throws
		// NullPointerException to the caller, while an empty one skips the pass with no log beyond
		// the entry line.
		if (!(p_serverurl.isEmpty() == true || p_queueName.isEmpty() == true)) {
			try {
				logger.debug("Entered into While Loop : " + p_serverurl
						+ ", Queue Name => " + p_queueName + ", Batch => "
						+ __readmessagebatch + ", Counter : " + _counter);
				ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
						p_serverurl);
				// If the factory or createConnection throws, no connection exists yet, so only the
				// outer catch logs it and nothing is closed.
				Connection connection = connectionFactory.createConnection();
				try {
					connection.start();
					// Registers this object for asynchronous connection errors; its onException
					// does nothing with them.
					connection.setExceptionListener(this);
					Session session = connection.createSession(false,
							Session.AUTO_ACKNOWLEDGE);
					// The exclusive option tells the ActiveMQ broker to deliver the queue to a
					// single consumer at a time, so parallel subscribers on the same queue do not
					// share its messages.
					Destination destination = session.createQueue(p_queueName
							+ "?consumer.exclusive=true");
					MessageConsumer consumer = session
							.createConsumer(destination);

					// receive waits up to p_waitTime milliseconds and returns null on timeout,
					// which ends the loop; a wait of 0 blocks until a message arrives.
					Message message = consumer.receive(p_waitTime);
					// noerror is cleared only by the catch around the loop body; the per-kind
					// handlers catch their own parse and service errors, so one malformed JSON
					// payload is logged and the batch goes on.
					boolean noerror = true;
					while (message != null && noerror
							&& _counter < __readmessagebatch) {
						_counter = _counter + 1;
						logger.debug("Got AMQ Message, Parsing Messages, Read Message Batch Set To : "
								+ __readmessagebatch
								+ ", "
								+ p_serverurl
								+ ", Queue : "
								+ p_queueName
								+ ", Counter : "
								+ _counter + ", noerror  :" + noerror);
						try {
							// Messages that are not TextMessage are acknowledged and skipped but
							// still count toward the batch.
							if (message instanceof TextMessage) {

								TextMessage textMessage = (TextMessage) message;
								text = textMessage.getText();

								String _decodeMessage = decodeMessage(text);

								// An empty decoded payload is counted and skipped without a log
								// line.
								if (!_decodeMessage.isEmpty()) {

									// The kind checks are separate ifs, but the four strings
									// differ, so a given value reaches at most one handler.
									if (p_requestingClass
											.equalsIgnoreCase("Channels")) {

										try {
											try {
												ObjectMapper mapper = new ObjectMapper();
												
												logger.debug(MessageFormat.format("Received channel message from own queue {0}. Going to call update data method.", _decodeMessage));

												// Jackson fills Channel from the JSON; with its
												// default settings an unknown field fails the read,
												// and the catch below logs it before the next
												// message is read. A payload that is the JSON
												// literal null yields null, hence the check below.
												Channel objChannel = mapper.readValue(_decodeMessage, Channel.class);
												
												// An updateType of exactly dropChannel removes the
												// channel by callId alone; any other value, null
												// included, passes the whole object to updateData.
												if (objChannel != null) {

													//active channels drop or update call
													if(objChannel.updateType != null &&
															objChannel.updateType.equals("dropChannel"))
														activeChannelsService.dropChannel(objChannel.callId);
													else
														activeChannelsService.updateData(objChannel);
												}

											} catch (Exception ex) {
												
												logger.error(MessageFormat.format(
														"Error in processing channel message. Error {0}.",
														ex.getLocalizedMessage()),
														ex);
											}
										} catch (Exception ex) {
											
											logger.error(MessageFormat.format(
													"Error in subscribing channel message. Error {0}.",
													ex.getLocalizedMessage()),
													ex);
										}

									}
									
									//active channel
									if (p_requestingClass
											.equalsIgnoreCase("ChannelsV2")) {

										try {
											try {
												ObjectMapper mapper = new ObjectMapper();
												
												logger.debug(MessageFormat.format("Received active channel message from own queue {0}. Going to call update data method.", _decodeMessage));

												// ChannelsV2 payloads map to the ActiveChannels
												// entity and have no drop path: every non-null
												// result goes to updateDataActiveChannel.
												ActiveChannels objChannel = mapper.readValue(_decodeMessage, ActiveChannels.class);
												
												if (objChannel != null) {

													activeChannelsService.updateDataActiveChannel(objChannel);
													
												}

											} catch (Exception ex) {
												
												logger.error(MessageFormat.format(
														"Error in processing channel message. Error {0}.",
														ex.getLocalizedMessage()),
														ex);
											}
										} catch (Exception ex) {
											
											logger.error(MessageFormat.format(
													"Error in subscribing channel message. Error {0}.",
													ex.getLocalizedMessage()),
													ex);
										}

									}

									//callback
									if (p_requestingClass
											.equalsIgnoreCase("CallBack")) {

										try {
											try {
												
												ObjectMapper mapper = new ObjectMapper();
												
												logger.debug(MessageFormat.format("Received callback message from own queue {0}. Going to call update data method.", _decodeMessage));

												CallBackRequest objCallBackRequest = mapper.readValue(_decodeMessage, CallBackRequest.class);
												
												if (objCallBackRequest != null) {

													// An updateRecord of 1 updates the stored status
													// from callBackId, fromUser and toUser; any other
													// value syncs the callback and also passes hostName.
													if(objCallBackRequest.getUpdateRecord() == 1)
														callBackService.updateCallBackStatus(objCallBackRequest.getCallBackId(), objCallBackRequest.getFromUser(), objCallBackRequest.getToUser());
													else
														callBackService.syncCallBack(objCallBackRequest.getFromUser(), objCallBackRequest.getToUser(),
																objCallBackRequest.getCallBackId(), objCallBackRequest.getHostName());
												}

											} catch (Exception ex) {
												
												logger.error(MessageFormat.format(
														"Error in subscribing callback message. Error {0}.",
														ex.getLocalizedMessage()),
														ex);
											}
										} catch (Exception ex) {
											
											logger.error(MessageFormat.format(
													"Error in subscribing callback message. Error {0}.",
													ex.getLocalizedMessage()),
													ex);
										}

									}
									
									
									//callback rescheduled
									if (p_requestingClass
											.equalsIgnoreCase("ReCallBack")) {

										try {
											try {
												
												ObjectMapper mapper = new ObjectMapper();
												
												logger.debug(MessageFormat.format("Received rescheduled callback message from own queue {0}. Going to call update data method.", _decodeMessage));

												CallBackRequest objCallBackRequest = mapper.readValue(_decodeMessage, CallBackRequest.class);
												
												if (objCallBackRequest != null) {

													// Rescheduled callbacks pass the response code and
													// the callBackService itself on to
													// syncCallBackUserBusy.
													callBackService.syncCallBackUserBusy(objCallBackRequest.getFromUser(), objCallBackRequest.getToUser(), 
															objCallBackRequest.getCallBackId(), objCallBackRequest.getHostName(), objCallBackRequest.getResponseCode(), callBackService);
												}

											} catch (Exception ex) {
												
												logger.error(MessageFormat.format(
														"Error in subscribing rescheduled callback message. Error {0}.",
														ex.getLocalizedMessage()),
														ex);
											}
										} catch (Exception ex) {
											
											logger.error(MessageFormat.format(
													"Error in subscribing rescheduled callback message. Error {0}.",
													ex.getLocalizedMessage()),
													ex);
										}

									}
									
								}

							}
						} catch (Exception ex) {
							// Ends the batch, because the loop condition fails on its next check;
							// the error is logged with the server URL.
							noerror = false;

							logger.error("Error in Parsing AMQ Message : "
									+ p_serverurl + ", Error : => "
									+ ex.getMessage(), ex);
						}

						message = consumer.receive(p_waitTime);
					}

					// Consumer then session are closed in separate tries, so a failure closing one
					// is logged and does not stop the other.
					try {

						if (consumer != null)
							consumer.close();
					} catch (Exception ex) {

						logger.error("Error in closing consumer : "
								+ p_serverurl + ", Error : => "
								+ ex.getMessage(), ex);
					}

					try {

						if (session != null)
							session.close();
					} catch (Exception ex) {

						logger.error("Error in closing session : "
								+ p_serverurl + ", Error : => "
								+ ex.getMessage(), ex);
					}

					logger.debug("loop end");

				} catch (Exception ex) {
					// An exception in the setup steps or the loop skips the close calls above; the
					// finally block still closes the connection.
					logger.error("Error in starting AMQ connection : "
							+ p_serverurl + ", Error : => " + ex.getMessage(),
							ex);
				} finally {
					logger.debug("in finally block");
					// Closing the connection also closes its session and consumer, also when
					// setup or a receive above threw.
					try {

						if (connection != null)
							connection.close();
					} catch (Exception ex) {

						logger.error("Error in closing connection : "
								+ p_serverurl + ", Error : => "
								+ ex.getMessage(), ex);
					}
				}

			} catch (Exception ex) {
				// Errors caught here leave nothing to close; the method still returns normally and
				// logs the end line below.
				logger.error("Error in subscribMessage : " + p_serverurl
						+ ", Error : => " + ex.getMessage(), ex);
			}
			
			// Logged on every path once both names are non-empty, including after failures, since
			// all errors above are caught.
			logger.debug("Ended in While Loop : " + p_serverurl
					+ ", Queue Name => " + p_queueName);
		}

	}

	//for extension
	public void subscribMessageExtension(String p_serverurl, String p_queueName,long p_waitTime, 
			long __readmessagebatch, String p_requestingClass, ExtensionService extensionService) {
		
		// Same connect, batch and close sequence as subscribMessage, but only the kind extension,
		// matched case-insensitively, is handled, through ExtensionService; other kinds
		// acknowledge and drop each message.
		int _counter = 0;	
		logger.debug("Entered into function subscribMessage with Wait Time : "+ p_waitTime);
		String text = "";

		if (!(p_serverurl.isEmpty() == true || p_queueName.isEmpty() == true)) {
			try {
				logger.debug("Entered into While Loop : " + p_serverurl
						+ ", Queue Name => " + p_queueName + ", Batch => "
						+ __readmessagebatch + ", Counter : " + _counter);
				ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
						p_serverurl);
				Connection connection = connectionFactory.createConnection();
				try {
					connection.start();
					connection.setExceptionListener(this);
					Session session = connection.createSession(false,
							Session.AUTO_ACKNOWLEDGE);
					Destination destination = session.createQueue(p_queueName
							+ "?consumer.exclusive=true");
					MessageConsumer consumer = session
							.createConsumer(destination);

					Message message = consumer.receive(p_waitTime);
					boolean noerror = true;
					// Ends on a timed-out receive, a full batch, or an exception outside the
					// extension handler.
					while (message != null && noerror
							&& _counter < __readmessagebatch) {
						_counter = _counter + 1;
						logger.debug("Got AMQ Message, Parsing Messages, Read Message Batch Set To : "
								+ __readmessagebatch
								+ ", "
								+ p_serverurl
								+ ", Queue : "
								+ p_queueName
								+ ", Counter : "
								+ _counter + ", noerror  :" + noerror);
						try {
							if (message instanceof TextMessage) {

								TextMessage textMessage = (TextMessage) message;
								text = textMessage.getText();

								String _decodeMessage = decodeMessage(text);

								if (!_decodeMessage.isEmpty()){
									
									if (p_requestingClass.equalsIgnoreCase("extension")) {

										try {
											try {
												ObjectMapper mapper = new ObjectMapper();
												
												logger.debug(MessageFormat.format("Received extension message from own queue {0}. Going to call update data method.", _decodeMessage));

												// Jackson maps the JSON onto Extension; a read
												// failure is logged by the catch below and the batch
												// continues, and a JSON null payload is skipped.
												Extension objExtension = mapper.readValue(_decodeMessage, Extension.class);
												
												if (objExtension != null) {

													extensionService.updateDataExtension(objExtension);
												}

											} catch (Exception ex) {
												
												logger.error(MessageFormat.format(
														"Error in processing channel message. Error {0}.",
														ex.getLocalizedMessage()),
														ex);
											}
										} catch (Exception ex) {
											
											logger.error(MessageFormat.format(
													"Error in subscribing channel message. Error {0}.",
													ex.getLocalizedMessage()),
													ex);
										}

									}
									
								}

							}
						} catch (Exception ex) {
							// As in subscribMessage, only an exception from getText or other code
							// outside the handler ends the batch.
							noerror = false;

							logger.error("Error in Parsing AMQ Message : "
									+ p_serverurl + ", Error : => "
									+ ex.getMessage(), ex);
						}

						message = consumer.receive(p_waitTime);
					}

					// Closed before the session; errors from each close are logged separately.
					try {

						if (consumer != null)
							consumer.close();
					} catch (Exception ex) {

						logger.error("Error in closing consumer : "
								+ p_serverurl + ", Error : => "
								+ ex.getMessage(), ex);
					}

					try {

						if (session != null)
							session.close();
					} catch (Exception ex) {

						logger.error("Error in closing session : "
								+ p_serverurl + ", Error : => "
								+ ex.getMessage(), ex);
					}

					logger.debug("loop end");

				} catch (Exception ex) {
					// A failure while starting, creating the session or consumer, or receiving
					// skips the two closes above; the finally below still closes the connection.
					logger.error("Error in starting AMQ connection : "
							+ p_serverurl + ", Error : => " + ex.getMessage(),
							ex);
				} finally {
					logger.debug("in finally block");
					// Closing the connection also closes its session and consumer, also when
					// setup or a receive above threw.
					try {

						if (connection != null)
							connection.close();
					} catch (Exception ex) {

						logger.error("Error in closing connection : "
								+ p_serverurl + ", Error : => "
								+ ex.getMessage(), ex);
					}
				}

			} catch (Exception ex) {
				logger.error("Error in subscribMessage : " + p_serverurl
						+ ", Error : => " + ex.getMessage(), ex);
			}
			logger.debug("Ended in While Loop : " + p_serverurl
					+ ", Queue Name => " + p_queueName);
		}

	}

	/**
	 * Registered by both subscribe methods on each connection they open.
	 */
	@Override
	public void onException(JMSException exception) {
		// connection errors are ignored
	}
	
	/**
	 * Turns a Base64 payload into text, building the string from the bytes with the platform
	 * default charset; for example e30= becomes {}. If decoding throws, the original text is
	 * returned unchanged so the caller tries to parse it as is.
	 */
	private String decodeMessage(String p_message) {

		String _ret = "";

		try {

			byte[] valueDecoded = Base64.decodeBase64(p_message);

			_ret = new String(valueDecoded);

		} catch (Exception ex) {
			_ret = p_message;
			logger.error("Error in encodeMessage : " + ", Error : => "
					+ ex.getMessage(), ex);
		}

		return _ret;
	}

}
