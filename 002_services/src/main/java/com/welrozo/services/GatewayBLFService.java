/*
 * Runs a service that polls the database once a second for per-gateway channel usage and reports
 * changes in two ways. readConfig must succeed first: it sets the static pbxDomain and
 * websocketURL that later steps use. Each pass runs two grouped queries over the same join. The
 * first returns only gateways whose computed state differs from the stored laststate; for each of
 * these an external command is run, and laststate is written back only when the command exits with
 * 0. The second returns every gateway; its available-channel count is compared with an in-memory
 * map, and each change is serialized to JSON and POSTed to websocketURL.
 */
package com.welrozo.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welrozo.models.SIPEvent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class GatewayBLFService {

    /**
     * Assigned once in main after the config check; getdbConnection reads the static
     * allDataSources.dataSourceSwitch rather than going through this instance.
     */
    static allDataSources allDB;
    /**
     * Stays empty unless the config file has a pbxdomain key, in which case main exits; otherwise
     * it is placed after "@" in every command argument.
     */
    static String pbxDomain = "";
    static commandDialer cmdObj = new commandDialer();

    /**
     * Filled by readConfig, falling back to a local default URL when the key is absent; sendPost
     * posts every event here.
     */
    private static String websocketURL = "";
    private final static Logger logger = Logger.getLogger(GatewayBLFService.class);

    /**
     * Any failure to load the XML logging configuration is swallowed, so startup continues without
     * it.
     */
    public static void Log4jPropertyConfigurator(){
      try{
          String log4jConfigFile = "/etc/coraltelecom/GatewayBLFServicelog4j.xml";
          DOMConfigurator.configure(log4jConfigFile);
      }catch(Exception ex){
      } 	
	}
   /**
    * Renders the full stack trace into a string so it can go through the log4j logger; if
    * rendering throws, the result falls back to that exception's message.
    */
   public static String Log4jPrintStackTrace(Exception ex){
      String retval = ""; 
      try{
         StringWriter sw = new StringWriter();
         PrintWriter pw = new PrintWriter(sw);
         ex.printStackTrace(pw);
         retval = sw.toString(); 
       }catch(Exception e){
   	     retval =  e.getMessage();
       }
       return retval;
   }    
    // Method to create messages for tracking
    private static void createSystemLogs(String method, String message, boolean iserror) {
       // Prefixes each message with the calling method's name; iserror chooses the error level
       // over the info level.
       if(iserror){
          logger.error("Error in[" + method + "] => " + message);
       }else{
          logger.info("Info Message : [" + method + "] => " + message);
       }   
    }

    /**
     * Returns null when dataSourceSwitch is not set or getConnection throws an SQLException (which
     * is logged); the caller owns the returned connection and must close it.
     */
    private static Connection getdbConnection() {
        Connection conn = null;
        try {

            if (allDataSources.dataSourceSwitch != null) {
                conn = allDataSources.dataSourceSwitch.getConnection();
            }

        } catch (SQLException ex) {
           logger.error(Log4jPrintStackTrace(ex));
            createSystemLogs("getdbConnection", "Exception at Create DbConnection() Error:" + ex.getMessage(), true);
        }

        return conn;
    }
     /**
      * Returns true only when the file opens and loads. An IOException, such as a missing file,
      * returns false, and main then stops the service.
      */
     private static boolean readConfig() {

        Properties prop = new Properties();
        InputStream input = null;
        boolean sucess = false;
        String fileName = "/etc/coraltelecom/callserver.manager.conf";

        try {

            input = new FileInputStream(fileName);
            prop.load(input);
            // pbxDomain is only overwritten when the key exists, so a missing key leaves it at "".
            if (prop.getProperty("pbxdomain") != null) {
                pbxDomain = prop.getProperty("pbxdomain");
            }
            /* getting the websocket address */
            websocketURL = prop.getProperty("blf.websocketaddress", "http://127.0.0.1:8989/sendEvent");
            sucess = true;
        } catch (IOException ex) {
           sucess = false;
           logger.error("Exception at loading config Error:" + ex.getMessage());
           logger.error("Exception at loading config =>" +  Log4jPrintStackTrace(ex));
        } finally {
            // The stream is closed in finally whether the load succeeded or not; a failure on
            // close is only logged and does not change the returned flag.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    logger.error("Exception at loading config Error:" + ex.getMessage());
                    logger.error( Log4jPrintStackTrace(ex));
                }
            }

        }

        return sucess;

    }

    /**
     * Returns the gateways whose state must be pushed by command. The list is empty when nothing
     * changed, and null when the connection, prepare or query step throws inside the inner try.
     */
    private static List<GatewayStatus> getGatewayStatus() {
        List<GatewayStatus> result = new ArrayList<GatewayStatus>();
        try {
          Connection conn = null;
          ResultSet userData = null;
          PreparedStatement query = null;
          // The inner query groups each gateway with its limit_data rows (left join on realm), so
          // count(b.uuid) is 0 when there are none. Example: a limit of 30 with 4 rows gives
          // consumed 4, available 26 and 'confirmed'. A limit of 30 with no rows gives available
          // 30 and 'terminated'. A limit of 0 with 2 rows gives available -2 and state ''.
          String sql = "select a.* from(";
          sql += "select  a.gatewaycode gwcode, coalesce(a.description,'') gwname, coalesce(max(channellimit),0) maxchannel, coalesce(count(b.uuid),0) consumedchannel, ";
          sql += "coalesce((max(channellimit) - count(b.uuid)),0) availablechannel, ";
          sql += "coalesce((case "; 
          sql += " when count(b.uuid) > 0 and max(channellimit) > 0 then 'confirmed' ";
          sql += "else case " ;
          sql += "when (max(channellimit) - count(b.uuid)) = max(channellimit) and count(b.uuid) = 0 then 'terminated' ";
          sql += "else '' end end),'') currentstate,coalesce(max(a.laststate),'') laststate ";
          sql += "from pbx.m_gatewaycontroller a ";
          sql += "left join limit_data b on a.gatewaycode = b.realm ";
          sql += "group by a.gatewaycode,a.description)a  ";
          // Keeps only gateways whose computed state is non-empty and differs from the stored one.
          // Once updateGatewayBlfState records the state, the gateway drops out until its state
          // flips again.
          sql += "where laststate <> currentstate and currentstate <> ''";
          
        try {
          try {
            conn = getdbConnection();
          } catch (Exception ex) {
            createSystemLogs("getGatewayStatus", "Error in get database connection " + ex.getMessage(), true);
            logger.error(Log4jPrintStackTrace(ex));
          }

          // Runs on the connection from getdbConnection; any exception here lands in the catch
          // below and makes the result null.
          query = conn.prepareStatement(sql);
          logger.info("Execute Query:- " + sql);
          
          userData = query.executeQuery();
          while (userData.next()) {
              result.add(
                      new GatewayStatus(
                              userData.getString("gwcode"),
                              userData.getString("gwname"),
                              userData.getInt("maxchannel"),
                              userData.getInt("consumedchannel"),
                              userData.getInt("availablechannel"),
                              userData.getString("currentstate"),
                              userData.getString("laststate")
                      )
              );
          }
        } catch (Exception exception) {
          logger.error("Exception in getGatewayStatus :- "+exception);
          exception.printStackTrace();
          // Rows already added are discarded, so the caller gets null rather than a partial list.
          result = null;
        }finally {
           // The connection is closed after success or failure; an exception thrown by close is
           // caught by the outer handler and leaves the result as it was.
           if (conn != null) conn.close();
        } 
      } catch (Exception ex) {
        createSystemLogs("getGatewayStatus", "Error in getGatewayStatus() " + ex.getMessage(), true);
        logger.error(Log4jPrintStackTrace(ex));
      }

      return result;
    }
     /**
      * Same aggregate as getGatewayStatus but without the outer change filter, so every gateway
      * comes back on every pass. Main compares availablechannel against its remembered value, and
      * the result is empty, or null on a query failure, in the same way.
      */
     private static List<GatewayStatus> getGatewayStatusForSipEvent() {
        List<GatewayStatus> result = new ArrayList<GatewayStatus>();
        try {
          Connection conn = null;
          ResultSet userData = null;
          PreparedStatement query = null;
          String sql = "select a.* from(";
          sql += "select  a.gatewaycode gwcode, coalesce(a.description,'') gwname, coalesce(max(channellimit),0) maxchannel, coalesce(count(b.uuid),0) consumedchannel, ";
          sql += "coalesce((max(channellimit) - count(b.uuid)),0) availablechannel, ";
          sql += "coalesce((case "; 
          sql += " when count(b.uuid) > 0 and max(channellimit) > 0 then 'confirmed' ";
          sql += "else case " ;
          sql += "when (max(channellimit) - count(b.uuid)) = max(channellimit) and count(b.uuid) = 0 then 'terminated' ";
          sql += "else '' end end),'') currentstate,coalesce(max(a.laststate),'') laststate ";
          sql += "from pbx.m_gatewaycontroller a ";
          sql += "left join limit_data b on a.gatewaycode = b.realm ";
          sql += "group by a.gatewaycode,a.description)a";
          
        try {
          try {
            conn = getdbConnection();
          } catch (Exception ex) {
            createSystemLogs("getGatewayStatus", "Error in get database connection " + ex.getMessage(), true);
            logger.error(Log4jPrintStackTrace(ex));
          }

          query = conn.prepareStatement(sql);
          logger.info("Execute Query:- " + sql);
          
          userData = query.executeQuery();
          while (userData.next()) {
              result.add(
                      new GatewayStatus(
                              userData.getString("gwcode"),
                              userData.getString("gwname"),
                              userData.getInt("maxchannel"),
                              userData.getInt("consumedchannel"),
                              userData.getInt("availablechannel"),
                              userData.getString("currentstate"),
                              userData.getString("laststate")
                      )
              );
          }
        } catch (Exception exception) {
          logger.error("Exception in getGatewayStatus :- "+exception);
          exception.printStackTrace();
          result = null;
        }finally {
           if (conn != null) conn.close();
        } 
      } catch (Exception ex) {
        createSystemLogs("getGatewayStatus", "Error in getGatewayStatus() " + ex.getMessage(), true);
        logger.error(Log4jPrintStackTrace(ex));
      }

      return result;
    }

    
    /**
     * Writes currentstate into laststate and stamps laststatechanged with the database's now(),
     * which keeps getGatewayStatus from returning the same state again. SQL errors are only
     * logged, so a failed update means the command is repeated on the next pass.
     */
    private static void updateGatewayBlfState(String currentstate,String gwcode) {
	
        Connection conn = null;
        PreparedStatement query = null;
	    ResultSet rs = null;
        String qry = "";
        
        try {
           conn = getdbConnection();
        } catch (Exception ex) {
           createSystemLogs("getGatewayStatus", "Error in get database connection " + ex.getMessage(), true);
           logger.error(Log4jPrintStackTrace(ex));
        }
	    try {
	    	qry = "update pbx.m_gatewaycontroller set laststate=?,laststatechanged = now() where gatewaycode=?";
	        query = conn.prepareStatement(qry);
                query.setString(1, currentstate);
                query.setString(2, gwcode);
	        logger.info("Execute Query:- " + query);
	        query.executeUpdate();
	       
            
        } catch (SQLException e) {
            logger.error("Exception at updateGatewayBlfState updating gatewayblfstate Error:" + e.getMessage());
        }finally{
            try{
                // The statement is closed before the connection; all closes share one try, so a
                // failure on the first skips the later ones.
                if (query != null) query.close();
                if (rs != null) rs.close();
                if (conn != null) conn.close();
            }catch(Exception ex){
                logger.error("Exception at updateGatewayBlfState updating gatewayblfstate Error:" + ex.getMessage());
            }
        }

    }
    
    /**
     * Builds a fresh default HTTP client for each call and logs the response body;
     * try-with-resources closes both the response and the client. Errors are logged, never
     * rethrown, so the polling loop continues.
     */
    private static void sendPost(String data) {

        try {
            HttpPost  post = new HttpPost(websocketURL);
            StringEntity  requestEntity = new StringEntity(data, ContentType.APPLICATION_JSON);
            post.setEntity(requestEntity);
            try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                try (CloseableHttpResponse response = httpClient.execute(post)) {
                    logger.info(EntityUtils.toString(response.getEntity()));
                }
            } catch (Exception ex) {
                logger.error("Error while sending data to websocket server " + ex.getMessage(), ex);
            }
        } catch (Exception ex) {
            logger.error("Error in sendPost() " + ex.getMessage(), ex);
        }

    }
    
    /**
    * @param args the command line arguments
    */
    public static void main(String[] args) {
        
        try {
                // Logging is configured first so that the banner and all later messages use the
                // loaded configuration.
                Log4jPropertyConfigurator();
                DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Date date = new Date();
                createSystemLogs("main","#####################################################################################################",false);
                createSystemLogs("main","Gateway BLF Service, Version : " + new VersionInfo().getVersioninfo()  + ", Started At : " + dateFormat.format(date),false);
                createSystemLogs("main","#####################################################################################################",false);
                // Holds the last available-channel count seen for each gateway code across loop
                // passes. It lives only in memory, so after a restart each gateway is seeded again
                // without an event being sent.
                HashMap<String,Integer> gatewayBLF = new HashMap<>();
                 
                try {
                    // The two returns here are the startup exit paths: an unreadable config file
                    // or a missing pbxdomain ends main before any data source is built.
                    if (!readConfig()) {
                        logger.error("Exception at loading config Error, Service will be Exited.");
                        return;
                    }
                    if (pbxDomain.isEmpty()) {
                        logger.error("No Pbx Domain Defined. Define it in callserver.manager.conf, Service will be Exited.");
                        return;
                    }
                } catch (Exception ex) {
                    logger.error("Error in Setting allDataSources " + ex.getMessage(), ex);
                }

                // Data sources are created only after the config checks pass; a failure is logged
                // and the loop still starts.
                try {
                    //create the pbx datasources
                    allDB = new allDataSources("GatewayBLFService", "gtw.blf");
                } catch (Exception ex) {
                    logger.error("Error in Setting allDataSources " + ex.getMessage(), ex);
                }
                // Loops until the process is stopped. Each pass runs both queries, then the event
                // step, then the command step, then sleeps one second.
                while (true) {
                    try {
                        createSystemLogs("main","main in While Loop : " + ", Version : " + new VersionInfo().getVersioninfo(),false);
                        createSystemLogs("main","*****************************************************************************************",false);
                        List<GatewayStatus> _GatewayStatus = getGatewayStatus();
                        List<GatewayStatus> _GatewayStatusForSipEvent = getGatewayStatusForSipEvent();
                        // Event step: works from the unfiltered list, so every gateway is checked
                        // for a change in available channels.
                        if (_GatewayStatusForSipEvent.size() > 0) {
                            createSystemLogs("main",_GatewayStatusForSipEvent.size() + ", Gateway Found(s) for Sending BLF Sip Event.",false);
                            for (GatewayStatus data : _GatewayStatusForSipEvent) {
                                try {
                                    createSystemLogs("main",data.getGwcode() + " : "
                                            + data.getGwname() + " : "
                                            + data.getMaxchannel() + " : "
                                            + data.getConsumedchannel() + " : "
                                            + data.getAvailablechannel() + " : "
                                            + data.getCurrentstate() + " : "
                                            + data.getLaststate(), false);
                                   try{
                                   // Example: the first pass sees gateway G1 with 26 available and
                                   // only seeds the map. A later pass with 25 differs, so an event
                                   // is sent and 25 is stored. Another 25 sends nothing.
                                   if (gatewayBLF.containsKey(data.getGwcode()))
                                       {

                                        int val = data.getAvailablechannel();
                                        // The stored Integer is unboxed for this comparison; a key
                                        // that is present always has a non-null value, because
                                        // only getAvailablechannel ints are put.
                                        if (val != gatewayBLF.get(data.getGwcode())) {
                                         //send change BLF Message
                                            ObjectMapper objectMapper = new ObjectMapper();
                                            try {
                                                // The event carries the gateway code as subtopic,
                                                // the available count in number and the consumed
                                                // count in name, both as strings, with the current
                                                // time in milliseconds as stateTime; the other text
                                                // fields are empty.
                                                SIPEvent message = new SIPEvent();
                                                message.setUuid("");
                                                message.setTopic("BLF");
                                                message.setSubTopic(data.getGwcode());
                                                message.setNumber(Integer.toString(data.getAvailablechannel()));
                                                message.setName(Integer.toString(data.getConsumedchannel()));
                                                message.setState("");
                                                message.setTalkingToName("");
                                                message.setTalkingToNumber("");
                                                message.setStateTime(System.currentTimeMillis());

                                                String json = objectMapper.writeValueAsString(message);
                                                logger.info(json);
                                                sendPost(json);
                                             } catch (Exception ex) {
                                                logger.error("Error in sending blf change event " + ex.getMessage(), ex);
                                             }
                                         // The map is updated even if serialization or the POST
                                         // failed, because both errors are caught above, so the
                                         // same value is not sent again on later passes.
                                         gatewayBLF.put(data.getGwcode(), data.getAvailablechannel()); 
                                        }     

                                    }else{
                                          gatewayBLF.put(data.getGwcode(), data.getAvailablechannel());

                                        }
                                     
                                     }catch(Exception ex){
                                         logger.error("Error in sending blf change event " + ex.getMessage(), ex);

                                     }                                  
                                } catch (Exception ex) {
                                    createSystemLogs("main","Error in Main Function -> " + ex.getMessage(), true);
                                    logger.error(Log4jPrintStackTrace(ex));
                                }
                            }
                        } else {
                            createSystemLogs("main","No Gateway Found For Sending BLF Message", false);
                        }
                        // Command step: works from the filtered list, so only gateways whose state
                        // changed since the last successful update are handled.
                        if (_GatewayStatus.size() > 0) {
                            createSystemLogs("main",_GatewayStatus.size() + ", Gateway Found(s) for Sending BLF Message", false);
                            for (GatewayStatus data : _GatewayStatus) {
                                try {
                                    createSystemLogs("main",data.getGwcode() + " : "
                                            + data.getGwname() + " : "
                                            + data.getMaxchannel() + " : "
                                            + data.getConsumedchannel() + " : "
                                            + data.getAvailablechannel() + " : "
                                            + data.getCurrentstate() + " : "
                                            + data.getLaststate(),false);
                                    // The gateway code and state are trimmed before use. For code
                                    // " GW1 " and domain D with state confirmed, the arguments are
                                    // "ts_GW1@D confirmed".
                                    String cmd = "/etc/welrozo/confblffinal.pl ts_"+ data.getGwcode().trim() + "@" + pbxDomain + " " + data.getCurrentstate().trim();
                                    logger.info("process command for blf status for gateway:" + data.getGwcode() + " command:" + cmd);
                                    int exitCode = commandDialer.executecommand(cmd);
                                    // Only exit code 0 records the new state. Any other code
                                    // leaves laststate unchanged, so the same gateway is returned
                                    // and the command retried on the next pass.
                                    if(exitCode == 0){
               	                       //update gateway blf state
                                       updateGatewayBlfState(data.getCurrentstate().trim(),data.getGwcode().trim());
                                     }else{
               	                       //report error in sending command
               	                       createSystemLogs("main","Error in Executing Command  For gateway:" + data.getGwcode() + " command:" + cmd +  ". Db Will Not be Updated.",true);
                                     }
                                } catch (Exception ex) {
                                    createSystemLogs("main","Error in Main Function -> " + ex.getMessage(), true);
                                    logger.error(Log4jPrintStackTrace(ex));
                                }
                            }
                        } else {
                            createSystemLogs("main","No Gateway Found For Sending BLF Message", false);
                        }
                    } catch (Exception ex) {
                        createSystemLogs("main","\tError in Main Function -> " + ex.getMessage(), true);
                        logger.error(Log4jPrintStackTrace(ex));
                    }
                    // The per-pass catch above keeps one failed pass from ending the loop; only an
                    // exception from the sleep or the finish logging reaches the outer catch and
                    // ends main.
                    date = new Date();
                    createSystemLogs("main","Done, Finished at : " + dateFormat.format(date),false);
                    logger.info("Done, Finished at : " + dateFormat.format(date));
                    // Waits one second between passes; this fixes both the polling rate and how
                    // often a failed command is retried.
                    Thread.sleep(1000);
                    createSystemLogs("main","Thread was Slept for => " + Integer.toString(1000),false);
                }
        } catch (Exception ex) {
                createSystemLogs("main","\tError in Main Function -> " + ex.getMessage(), true);
                logger.error(Log4jPrintStackTrace(ex));
        }

    }

}
