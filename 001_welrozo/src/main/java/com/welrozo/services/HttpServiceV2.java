/*
 * Sends state from this switch node to other parts of the system. One HTTP POST pushes a channel
 * as JSON to a fixed local endpoint. Another pulls a node's registrations over HTTP and rewrites
 * the local location table with them. The remaining methods publish callback, channel or extension
 * messages to a broker at each peer address. All members are static, and each call builds its own
 * HTTP client, mapper, data source or publisher, so calls share only the fixed destination names
 * and the expiry value; exceptions raised inside each public method's try block are logged and
 * swallowed.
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

public class HttpServiceV2 {
    
    private static final Logger logger = Logger.getLogger(HttpServiceV2.class);  
    /**
     * Private so that the class is used only through its static methods.
     */
    private HttpServiceV2()  
    {  

    }
    
    /**
     * These are broker destination names passed to MessagePublisher. The callback and
     * callback-update methods share SM.CallBack, while rescheduled callbacks, channels and
     * extensions each have their own destination.
     */
    private static String __activeMQTypeChannelV2 = "SM.ChannelsV2";
    private static String __activeMQTypeCallBack = "SM.CallBack";
    private static String __activeMQTypeRescheduledCallBack = "SM.ReCallBack";
    private static String __activeMQTypeExtensionV2 = "SM.ExtensionV2";    
    /**
     * Handed unchanged as the expiry argument to every publish; nothing in this class assigns it
     * again.
     */
    private static long __messageexpirytime = 0;
    
    /**
     * Binds a value as java.sql.Types.OTHER instead of a type picked from its Java class, which
     * leaves the conversion to the database column. It is used for most fields of the insert
     * below, while the fields passed bare are bound from their Java types.
     */
    private static SqlParameterValue untyped(Object value)
    {
        return new SqlParameterValue(Types.OTHER, value);
    }
    
    /**
     * Returns the response body as a string. On any failure, including serialization, connection
     * or read errors, the exception is logged and an empty string is returned, so callers cannot
     * tell a failure from an empty reply.
     */
    public static String sendRegistrationStatus(Channel channel)
    {
        String result= "";
        try {
            HttpPost post = new HttpPost("http://127.0.0.1:8989/updateRegistration");
            
            ObjectMapper objectMapper = new ObjectMapper();
            String json = objectMapper.writeValueAsString(channel);
            post.addHeader("content-type", "application/json");
            post.setEntity(new StringEntity(json));
            
            // Try-with-resources closes the response and then the client, so each call opens and
            // releases its own client.
            try ( 
                    CloseableHttpClient httpClient = HttpClients.createDefault(); 
                    CloseableHttpResponse response = httpClient.execute(post)) {

                result = EntityUtils.toString(response.getEntity());
            }
        } catch (Exception ex) {
            logger.error(ex);
        }
         return result;
    }
    
    /**
     * Asks the peer at nodeIp for its resync data with a POST that has no body, parses the reply
     * as NodeData, writes each registration into the local location table and returns the raw
     * reply. Because result is assigned before parsing, a reply that fails to parse or to store is
     * still returned as-is after the error is logged. An empty string comes back only when the
     * request itself fails.
     */
    public static String fetchDataFromNode(String nodeIp)
    {
        String result= "";
        try {
            HttpPost post = new HttpPost("http://" + nodeIp + ":8989/sendResyncData");
            ObjectMapper objectMapper = new ObjectMapper();
            post.addHeader("content-type", "application/json");
            
            try ( 
                    CloseableHttpClient httpClient = HttpClients.createDefault(); 
                    CloseableHttpResponse response = httpClient.execute(post)) {

                result = EntityUtils.toString(response.getEntity());
                NodeData nodeData = objectMapper.readValue(result, NodeData.class);
            // A new data source and JdbcTemplate are built on every call, so no connection
            // settings are cached between resyncs.
            DriverManagerDataSource ds = new DriverManagerDataSource();   
            ds.setDriverClassName("org.postgresql.Driver");   
            ds.setUrl("jdbc:postgresql://127.0.0.1:5432/switch");   
            ds.setUsername("postgres");   
            ds.setPassword("");   
            JdbcTemplate jdbcTemplate = new JdbcTemplate(ds);  
                    
                    String lastUserName = "";
                    // The delete runs whenever the user name differs from the previous
                    // registration's, so this relies on one user's registrations arriving next to
                    // each other. For the order A, A, B, A, the last A triggers a second delete
                    // that removes the two rows just inserted for A.
                    for (Registration registration : nodeData.registrations){
                        // Replace all stored locations of a user once, before inserting its registrations
                        if (!lastUserName.equals((registration.userName)))
                        {
                            lastUserName = registration.userName;
                            jdbcTemplate.update("delete from location where username = ?", lastUserName);
                    }
                    // The column order here must match the argument order in the update below; the
                    // query text is the same for every registration.
                    String query = "insert into location(ruid,username,domain,contact,received,path,expires,q,callid,cseq,last_modified,"
                            + "flags,cflags,user_agent,socket,methods,instance,reg_id,server_id,connection_id,keepalive,partition) "
                            + "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
        // If any update throws, the loop stops and the exception is logged. Rows already deleted
        // or inserted by earlier updates are not undone by this method.
        jdbcTemplate.update(query,
                untyped(registration.rUid),
                untyped(registration.userName),
                untyped(registration.domain),
                untyped(registration.contact),
                untyped(registration.received), 
                untyped(registration.path), 
                untyped(registration.expires), 
                registration.q,
                untyped(registration.callId), 
                registration.cSeq, 
                untyped(registration.lastModified), 
                registration.flags, 
                registration.cFlags, 
                untyped(registration.userAgent),
                untyped(registration.socket), 
                registration.methods, 
                untyped(registration.instance), 
                registration.regId, 
                registration.serverId, 
                registration.connectionId, 
                registration.keepalive, 
                registration.partition);
                    
                    }
                    // Logs the whole reply body once all registrations are stored.
                    logger.info(MessageFormat.format("Data fetched from {0} : {1}", nodeIp, result));
            }
        } catch (Exception ex) {
            logger.error(ex);
        }
         return result;
    }
    
    /**
     * Serializes a CallBackRequest with the four given fields and publishes the same JSON to a
     * broker at each non-empty peer address. An empty array only logs and returns, while a null
     * array throws before the try block and reaches the caller.
     */
    public static void sendCallBackAsync(String[] toPost, String fromUser, String toUser, String callBackId, String hostName)
    {
        if(toPost.length == 0)
        {
            logger.info("sync : No ip found for syncing.");
            return;
        }

        // Logs the count and the first entry only, and that entry may itself be an empty address.
        logger.info(MessageFormat.format("Number of peers {0} {1}",toPost.length, toPost[0]));
        try{            

            ObjectMapper obj = new ObjectMapper();
            CallBackRequest objCallBackRequest = new CallBackRequest();
            objCallBackRequest.setFromUser(fromUser);
            objCallBackRequest.setToUser(toUser);
            objCallBackRequest.setCallBackId(callBackId);
            objCallBackRequest.setHostName(hostName);
            String  message = obj.writeValueAsString(objCallBackRequest);
            if(!message.isEmpty())
            {
                String activeMQServer;

                // A publish failure for one peer leaves the try block, so the peers after it in
                // the array get nothing. Empty entries are skipped, and a null entry fails the
                // same way when isEmpty is called on it.
                for (String peersIp : toPost)
                {
                    if(!peersIp.isEmpty())
                    {
                        // The broker URL is built from the peer address on a fixed port, with a
                        // new MessagePublisher for each peer.
                        activeMQServer = "tcp://" + peersIp + ":9890";
                        MessagePublisher msgPublisher = new MessagePublisher();
                        msgPublisher.publishMessage(activeMQServer, __activeMQTypeCallBack, message, __messageexpirytime);            
                    }
                }
            }
        }catch(Exception ex)
        {
            logger.error("sync : Error in sendCallBackAsync : " + ex.getLocalizedMessage(), ex);
        }
    }
    
    /**
     * Publishes channelData unchanged, without serializing it here, to each non-empty peer on the
     * channel destination. The same empty-array and per-peer failure rules apply as in
     * sendCallBackAsync.
     */
    public static void sendChannelAsync(String[] toPost, String channelData)
    {
        if(toPost.length == 0)
        {
            logger.info("sync : No ip found for syncing.");
            return;
        }

        logger.info(MessageFormat.format("Number of peers {0} {1}",toPost.length, toPost[0]));
        try{            

            String activeMQServer;

            for (String peersIp : toPost)
            {
                if(!peersIp.isEmpty())
                {
                    activeMQServer = "tcp://" + peersIp + ":9890";
                    MessagePublisher msgPublisher = new MessagePublisher();
                    msgPublisher.publishMessage(activeMQServer, __activeMQTypeChannelV2, channelData, __messageexpirytime);            
                }
            }
        }catch(Exception ex)
        {
            logger.error("sync : Error in sendChannelAsync : " + ex.getLocalizedMessage(), ex);
        }
    }
    
    /**
     * Same flow as sendCallBackAsync, but it adds the response code to the payload and publishes
     * to the rescheduled-callback destination instead.
     */
    public static void sendRescheduledCallBackAsync(String[] toPost, String fromUser, String toUser, String callBackId, String hostName, String callBackResponseCode)
    {
        if(toPost.length == 0)
        {
            logger.info("sync : No ip found for syncing.");
            return;
        }

        logger.info(MessageFormat.format("Number of peers {0} {1}",toPost.length, toPost[0]));
        try{            

            ObjectMapper obj = new ObjectMapper();
            CallBackRequest objCallBackRequest = new CallBackRequest();
            objCallBackRequest.setFromUser(fromUser);
            objCallBackRequest.setToUser(toUser);
            objCallBackRequest.setCallBackId(callBackId);
            objCallBackRequest.setHostName(hostName);
            objCallBackRequest.setResponseCode(callBackResponseCode);

            String  message = obj.writeValueAsString(objCallBackRequest);
            if(!message.isEmpty())
            {
                String activeMQServer;

                for (String peersIp : toPost)
                {
                    if(!peersIp.isEmpty())
                    {
                        activeMQServer = "tcp://" + peersIp + ":9890";
                        MessagePublisher msgPublisher = new MessagePublisher();
                        msgPublisher.publishMessage(activeMQServer, __activeMQTypeRescheduledCallBack, message, __messageexpirytime);            
                    }
                }
            }
        }catch(Exception ex)
        {
            logger.error("sync : Error in sendRescheduledCallBackAsync : " + ex.getLocalizedMessage(), ex);
        }
    }
    

    /**
     * Publishes to the same destination as sendCallBackAsync; the payload differs only in
     * updateRecord being set to 1.
     */
    public static void sendCallBackUpdateAsync(String[] toPost, String fromUser, String toUser, String callBackId, String hostName)
    {
        if(toPost.length == 0)
        {
            logger.info("sync : No ip found for syncing.");
            return;
        }

        logger.info(MessageFormat.format("Number of peers {0} {1}",toPost.length, toPost[0]));
        try{            

            ObjectMapper obj = new ObjectMapper();
            CallBackRequest objCallBackRequest = new CallBackRequest();
            objCallBackRequest.setFromUser(fromUser);
            objCallBackRequest.setToUser(toUser);
            objCallBackRequest.setCallBackId(callBackId);
            objCallBackRequest.setHostName(hostName);
            objCallBackRequest.setUpdateRecord(1);

            String  message = obj.writeValueAsString(objCallBackRequest);
            if(!message.isEmpty())
            {
                String activeMQServer;

                for (String peersIp : toPost)
                {
                    if(!peersIp.isEmpty())
                    {
                        activeMQServer = "tcp://" + peersIp + ":9890";
                        MessagePublisher msgPublisher = new MessagePublisher();
                        msgPublisher.publishMessage(activeMQServer, __activeMQTypeCallBack, message, __messageexpirytime);            
                    }
                }
            }
        }catch(Exception ex)
        {
            logger.error("sync : Error in sendCallBackUpdateAsync : " + ex.getLocalizedMessage(), ex);
        }
    }
    
    /**
     * Forwards extensionData unchanged to each non-empty peer on the extension destination,
     * following the same rules as sendChannelAsync.
     */
    public static void sendExtensionlAsync(String[] toPost, String extensionData)
    {
        if(toPost.length == 0)
        {
            logger.info("sync : No ip found for syncing.");
            return;
        }

        logger.info(MessageFormat.format("Number of peers {0} {1}",toPost.length, toPost[0]));
        try{            

            String activeMQServer;

            for (String peersIp : toPost)
            {
                if(!peersIp.isEmpty())
                {
                    activeMQServer = "tcp://" + peersIp + ":9890";
                    MessagePublisher msgPublisher = new MessagePublisher();
                    msgPublisher.publishMessage(activeMQServer, __activeMQTypeExtensionV2, extensionData, __messageexpirytime);            
                }
            }
        }catch(Exception ex)
        {
            // Errors here are logged with the sendChannelAsync text, so a log search for this
            // method's failures must use that name.
            logger.error("sync : Error in sendChannelAsync : " + ex.getLocalizedMessage(), ex);
        }                
    }
}
