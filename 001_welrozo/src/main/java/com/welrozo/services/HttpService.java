/*
 * Static helpers that move registration and callback state between switch nodes. Two methods use
 * HTTP on port 8989: one posts a channel's registration status to the local node, and the other
 * pulls a peer's registration snapshot and rewrites the local PostgreSQL location table from it.
 * The other senders take ready channel JSON or serialise a CallBackRequest, then publish it to a
 * broker on port 9890 at every peer address, choosing the queue by message kind. Failures inside
 * each method's try block are logged rather than thrown, so callers see them only as an empty
 * return or not at all.
 */
package com.welrozo.services;

import com.welrozo.entities.CallBackRequest;
import com.welrozo.helper.MessagePublisher;
import com.welrozo.models.Channel;
import com.welrozo.models.NodeData;
import com.welrozo.models.Registration;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Types;
import java.text.MessageFormat;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class HttpService {

	/**
	 * Every member is static, so the class is never instantiated.
	 */
	private HttpService() {
	}

	private static final Logger logger = Logger.getLogger(HttpService.class);
	/**
	 * Our Active MQ Queue
	 */
	private static String __activeMQTypeChannel = "SM.Channels";
	/**
	 * New-callback and callback-update messages share this queue, and the update variant is told
	 * apart by updateRecord being 1.
	 */
	private static String __activeMQTypeCallBack = "SM.CallBack";
	private static String __activeMQTypeRescheduledCallBack = "SM.ReCallBack";
	/**
	 * Passed unchanged as the expiry argument of every publish call in this class, and nothing
	 * here reassigns it.
	 */
	private static long __messageexpirytime = 0;

	/**
	 * Sends the registration status of user to the local node
	 * 
	 * @param channel
	 * @return the response body, or an empty string on failure
	 */
	public static String sendRegistrationStatus(Channel channel) {
		// Stays empty if building or sending the request throws, which is the only failure signal
		// the caller gets.
		String result = "";
		try {
			HttpPost request = new HttpPost("http://127.0.0.1:8989/updateRegistration");

			ObjectMapper objectMapper = new ObjectMapper();
			String json = objectMapper.writeValueAsString(channel);
			request.addHeader("content-type", "application/json");

			request.setEntity(new StringEntity(json));
			try (CloseableHttpClient httpClient = HttpClients.createDefault();
					CloseableHttpResponse response = httpClient.execute(request)) {
				// The whole body is returned as text and the status code is not checked, so an
				// error body is returned the same way as a successful one.
				result = EntityUtils.toString(response.getEntity());
			}

		} catch (Exception ex) {
			logger.error(ex);
		}
		return result;
	}

	/**
	 * Fetch user registration data from the given node and store it locally
	 * 
	 * @param nodeIp
	 * @return the response body, or an empty string on failure
	 */
	public static String fetchDataFromNode(String nodeIp) {
		String result = "";
		try {

			// MessageFormat inserts nodeIp exactly as given into the URL.
			String url = MessageFormat.format("http://{0}:8989/sendResyncData", nodeIp);
			HttpPost request = new HttpPost(url);

			ObjectMapper objectMapper = new ObjectMapper();
			request.addHeader("content-type", "application/json");
			try (CloseableHttpClient httpClient = HttpClients.createDefault();
					CloseableHttpResponse response = httpClient.execute(request)) {
				// result is set before parsing, so if the JSON or database steps fail, the raw
				// body is still returned even though the local table may be only partly rewritten.
				result = EntityUtils.toString(response.getEntity());

				NodeData nodeData = objectMapper.readValue(result, NodeData.class);
				DriverManagerDataSource dsSwitch = new DriverManagerDataSource();
				dsSwitch.setDriverClassName("org.postgresql.Driver");
				dsSwitch.setUrl(MessageFormat.format("jdbc:postgresql://{0}:5432/switch", "127.0.0.1"));
				dsSwitch.setUsername("postgres");
				dsSwitch.setPassword("");
				JdbcTemplate jdbcSwitch = new JdbcTemplate(dsSwitch);

				// Rows for a user are deleted only when the user name differs from the previous
				// registration, so registrations must arrive grouped by user: for A, A, B the loop
				// deletes A, inserts two A rows, then deletes B and inserts B; an A appearing
				// again after B would delete the two A rows already inserted.
				String prevUserName = "";
				for (Registration registration : nodeData.registrations) {

					if (!prevUserName.equals(registration.userName)) {
						prevUserName = registration.userName;
						jdbcSwitch.update("delete from location where username = ?", prevUserName);
					}
					String sql = "insert into location(ruid,username,domain,contact,received,path,expires,q,callid,cseq,last_modified,flags,cflags,user_agent,socket,methods,instance,reg_id,server_id,connection_id,keepalive,partition) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
					// expires and lastModified are bound as Types.OTHER strings, so PostgreSQL
					// converts the text to each column's own type instead of the driver choosing
					// one.
					jdbcSwitch.update(sql, registration.rUid, registration.userName,
							registration.domain, registration.contact,
							registration.received, registration.path,
							new SqlParameterValue(Types.OTHER, String.valueOf(registration.expires)), registration.q,
							registration.callId, registration.cSeq,
							new SqlParameterValue(Types.OTHER, String.valueOf(registration.lastModified)),
							registration.flags, registration.cFlags, registration.userAgent, registration.socket,
							registration.methods, registration.instance, registration.regId,
							registration.serverId, registration.connectionId, registration.keepalive,
							registration.partition);
				}
				logger.info(MessageFormat.format("Data fetched from {0} : {1}", nodeIp, result));
			}
		} catch (Exception ex) {
			logger.error(ex);
		}
		return result;
	}


	public static void sendCallBackAsync(final String[] toPost, String fromUser, String toUser, String callBackId,
			String hostName) {
		// This check sits outside the try block, so a null array throws to the caller instead of
		// being logged; it is also what makes toPost[0] in the next log line safe.
		if (toPost.length == 0) {
			logger.info("sync : No ip found for syncing.");
			return;
		}
		logger.info(MessageFormat.format("Number of peers {0} {1}", toPost.length, toPost[0]));

		try {

			ObjectMapper obj = new ObjectMapper();

			CallBackRequest objCallBackRequest = new CallBackRequest();
			objCallBackRequest.setFromUser(fromUser);
			objCallBackRequest.setToUser(toUser);
			objCallBackRequest.setCallBackId(callBackId);
			objCallBackRequest.setHostName(hostName);

			String message = obj.writeValueAsString(objCallBackRequest);

			if (!message.isEmpty()) {
				for (String peersIp : toPost) {
					if (!peersIp.isEmpty()) {
						String activeMQServer = "tcp://" + peersIp + ":9890";
						MessagePublisher msgPublisher = new MessagePublisher();
						msgPublisher.publishMessage(activeMQServer, __activeMQTypeCallBack, message,
								__messageexpirytime);
					}
				}

			}

		} catch (Exception ex) {
			logger.error("sync : Error in sendCallBackAsync : " + ex.getLocalizedMessage(), ex);
		}
	}

	public static void sendChannelAsync(final String[] toPost, final String channelData) {
		if (toPost.length == 0) {
			logger.info("sync : No ip found for syncing.");
			return;
		}
		logger.info(MessageFormat.format("Number of peers {0} {1}", toPost.length, toPost[0]));
		try {

			// channelData is published as given without any serialisation here, and one failing
			// peer likewise stops the loop for the rest.
			for (String peersIp : toPost) {
				if (!peersIp.isEmpty()) {
					String activeMQServer = "tcp://" + peersIp + ":9890";
					MessagePublisher msgPublisher = new MessagePublisher();
					msgPublisher.publishMessage(activeMQServer, __activeMQTypeChannel, channelData,
							__messageexpirytime);
				}
			}

		} catch (Exception ex) {
			logger.error("sync : Error in sendChannelAsync : " + ex.getLocalizedMessage(), ex);
		}

	}

	public static void sendRescheduledCallBackAsync(final String[] toPost, String fromUser, String toUser,
			String callBackId, String hostName, String callBackResponseCode) {
		if (toPost.length == 0) {
			logger.info("sync : No ip found for syncing.");
			return;
		}
		logger.info(MessageFormat.format("Number of peers {0} {1}", toPost.length, toPost[0]));

		try {

			ObjectMapper obj = new ObjectMapper();

			CallBackRequest objCallBackRequest = new CallBackRequest();
			objCallBackRequest.setFromUser(fromUser);
			objCallBackRequest.setToUser(toUser);
			objCallBackRequest.setCallBackId(callBackId);
			objCallBackRequest.setHostName(hostName);
			// Only this sender sets the response code, and it publishes to the separate
			// rescheduled-callback queue.
			objCallBackRequest.setResponseCode(callBackResponseCode);

			String message = obj.writeValueAsString(objCallBackRequest);

			if (!message.isEmpty()) {
				for (String peersIp : toPost) {
					if (!peersIp.isEmpty()) {
						String activeMQServer = "tcp://" + peersIp + ":9890";
						MessagePublisher msgPublisher = new MessagePublisher();
						msgPublisher.publishMessage(activeMQServer, __activeMQTypeRescheduledCallBack, message,
								__messageexpirytime);
					}
				}

			}

		} catch (Exception ex) {
			logger.error("sync : Error in sendRescheduledCallBackAsync : " + ex.getLocalizedMessage(), ex);
		}
	}

	public static void sendCallBackUpdateAsync(final String[] toPost, String fromUser, String toUser, String callBackId,
			String hostName) {
		if (toPost.length == 0) {
			logger.info("sync : No ip found for syncing.");
			return;
		}
		logger.info(MessageFormat.format("Number of peers {0} {1}", toPost.length, toPost[0]));

		try {

			ObjectMapper obj = new ObjectMapper();

			CallBackRequest objCallBackRequest = new CallBackRequest();
			objCallBackRequest.setFromUser(fromUser);
			objCallBackRequest.setToUser(toUser);
			objCallBackRequest.setCallBackId(callBackId);
			objCallBackRequest.setHostName(hostName);
			// updateRecord 1 marks the message as an update to an existing callback while it still
			// goes to the same queue as new callbacks.
			objCallBackRequest.setUpdateRecord(1);

			String message = obj.writeValueAsString(objCallBackRequest);

			if (!message.isEmpty()) {
				for (String peersIp : toPost) {
					if (!peersIp.isEmpty()) {
						String activeMQServer = "tcp://" + peersIp + ":9890";
						MessagePublisher msgPublisher = new MessagePublisher();
						msgPublisher.publishMessage(activeMQServer, __activeMQTypeCallBack, message,
								__messageexpirytime);
					}
				}

			}
		} catch (Exception ex) {
			logger.error("sync : Error in sendCallBackUpdateAsync : " + ex.getLocalizedMessage(), ex);
		}

	}
}
