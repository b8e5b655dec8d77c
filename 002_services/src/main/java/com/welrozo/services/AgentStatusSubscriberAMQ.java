/*
 * Runs a long-lived service that starts one message-queue subscriber thread for every other node
 * listed in the switch database. main configures logging and reads the config file, then stops
 * early if the config cannot be read or no server code is set. It then loads the node list once,
 * waits until the main database accepts a connection, and starts the threads. Each thread loops
 * forever: it connects to the broker on its node and reads this server's queue through
 * MessageSubscriber, sleeping for a configured time between passes. The threads share the static
 * settings and the node list, which is filled before any thread starts.
 */
package com.welrozo.services;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class AgentStatusSubscriberAMQ {

/**
 * Settings for the main database. readConfig fills them; a key missing from the file becomes null.
 */
private static String jdbcDriver = "";
  private static String jdbcUrl = "";
  private static String jdbcUser = "";
  private static String jdbcPassword = "";
  /**
   * Settings for the switch database, which supplies the node list. Its driver is read from the
   * same db.driver key as the main one.
   */
  private static String jdbcDriverSwitch = "";
  private static String jdbcUrlSwitch = "";
  private static String jdbcUserSwitch = "";
  private static String jdbcPasswordSwitch = "";
  /**
   * Identifies this server. The node query skips rows with this code, and it is the suffix of
   * every queue name, so it must be non-empty before any thread starts.
   */
  private static String __serverCode = "";
  private static final Logger logger
          = Logger.getLogger(AgentStatusSubscriberAMQ.class);
  /**
   * main clears this at the start of each pass and sets it again only when an exception escapes
   * the pass, so the outer loop runs once unless startup fails.
   */
  private static boolean __runloop=true;
  /**
   * Queue prefix: with server code S1 the queue name is "AgentStatus.S1".
   */
  private static String __activeMQType="AgentStatus";
  /**
   * Times in milliseconds, except the batch size. readConfig may override each one.
   */
  private static long __waitformessage=30000;
  private static long __exceptiondelay=30000;
  private static long __nomessagedelay=3000;
  private static long __norludelay=30000;
  private static long __readmessagebatch=5000;
  
  /**
   * Filled once by generateNodeData before the threads start; after that the threads only read it.
   */
  private static List<generateNodeDetails> nodeData = new ArrayList<generateNodeDetails>();
  
  /**
   * Any failure to load the logging file is ignored, so startup goes on.
   */
  public static void Log4jPropertyConfigurator() {
      try {
          DOMConfigurator.configure("/etc/coraltelecom/AgentStatusSubscriberlog4j.xml");
      } catch (Exception e) {
      }
  }

  /**
   * Turns the full stack trace into one string for the logger. If that fails, it returns the
   * message of the second exception instead.
   */
  public static String Log4jPrintStackTrace(Exception ex){
      String _ret="";
      try{
          StringWriter sw = new StringWriter();
          ex.printStackTrace(new PrintWriter(sw));
           _ret= sw.toString();
       }catch(Exception e){
          _ret = e.getMessage();
      }
      return _ret;
   }
    
  /**
   * Returns true only if the file was opened and loaded. Missing keys do not make it fail, and the
   * caller checks the server code on its own.
   */
  private static boolean readConfig() {
        Properties prop = new Properties();
        InputStream input = null;
        boolean sucess = false;
        String fileName = "/etc/coraltelecom/callserver.manager.conf";        
        try {
            input = new FileInputStream(fileName);
            prop.load(input);
            jdbcDriver = prop.getProperty("db.driver");
            jdbcUrl = prop.getProperty("db.coralappsurl");
            jdbcUser = prop.getProperty("db.coralappsuser");
            jdbcPassword = prop.getProperty("db.coralappspassword");
            jdbcDriverSwitch = prop.getProperty("db.driver");
            jdbcUrlSwitch = prop.getProperty("db.switchserverurl");
            jdbcUserSwitch = prop.getProperty("db.switchserveruser");
            jdbcPasswordSwitch = prop.getProperty("db.switchserverpassword");
            __serverCode = prop.getProperty("servercode");
            // Each optional key is parsed separately. A missing key keeps the field's current
            // value, and a value that is not an int (such as "abc", or a number beyond int range)
            // falls back to the default.
            if (prop.getProperty("waitformessageagentstatus") != null) {
                try {
                   __waitformessage = Integer.parseInt(prop.getProperty("waitformessageagentstatus"));
                } catch (Exception ex) {
                   __waitformessage = 30000;
                }
            }
            if (prop.getProperty("exceptiondelay") != null) {
                   try {
                       __exceptiondelay = Integer.parseInt(prop.getProperty("exceptiondelay"));
                   } catch (Exception ex) {
                      __exceptiondelay = 30000;
                   }
            }
            if (prop.getProperty("nomessagedelay") != null) {
                    try {
                        __nomessagedelay = Integer.parseInt(prop.getProperty("nomessagedelay"));
                    } catch (Exception ex) {
                        __nomessagedelay = 3000;
                    }
            }
            if (prop.getProperty("norludelay") != null) {
                   try {
                       __norludelay = Integer.parseInt(prop.getProperty("norludelay"));
                   } catch (Exception ex) {
                       __norludelay = 30000;
                   }
            }
            if (prop.getProperty("readmessagebatchagentstatus") != null) {
                   try {
                      __readmessagebatch = Integer.parseInt(prop.getProperty("readmessagebatchagentstatus"));
                   } catch (Exception ex) {
                       __readmessagebatch = 5000;
                   }
            }

            // Only reached after prop.load succeeds; an IOException skips it, so false is
            // returned.
            sucess = true;
        } catch (IOException ex) {
            System.out.println("Exception at loading config Error:" + ex.getMessage());
            logger.error("Exception at loading config =>" + Log4jPrintStackTrace(ex));
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    System.out.println("Exception at loading config Error:" + ex.getMessage());
                    logger.error( Log4jPrintStackTrace(ex));

                }
            }
        }
        return sucess;
   }

  /**
   * Runs one update statement on a new main-database connection and closes that connection
   * afterwards. Returns 0 on success, and 1 when the statement fails or no connection could be
   * opened.
   */
  public static Integer executeSqlCommand(String sqlCommands,boolean print){
      // A false print is switched to true, so the statement and its success are logged on every
      // call.
      if(!print){
          print=true;
      }
      if(print){
          createSystemLogs("executeSqlCommand" ,"Executing Sql Statement in DB => " + sqlCommands,false);
      }
      Integer _ret=1;
      Connection conn=getdbConnection();
      Statement stmt = null;
      if(conn!=null){
          try {
               stmt = conn.createStatement();
               stmt.executeUpdate(sqlCommands);
               _ret=0;
               if(print){
                   createSystemLogs("executeSqlCommand" ,"Statement Successfully Executed" ,false);
               }
          } catch (SQLException ex) {
              createSystemLogs("executeSqlCommand" ,"Executing Sql Statement in DB => " + ex.getMessage() ,true);
              AgentStatusSubscriberAMQ.logger.error(Log4jPrintStackTrace(ex));
          } finally {
              try {
                   conn.close();
              } catch (SQLException ex) {
                  AgentStatusSubscriberAMQ.logger.error(Log4jPrintStackTrace(ex));
              }
          }
      }else{
          createSystemLogs("executeSqlCommand" ,"Executing Sql Statement in DB =>  (null) Invalid Connection " ,true);
      }
      return _ret;
  }
    
  /**
   * Loads the driver and opens a new main-database connection on each call. Errors are logged and
   * null is returned, so every caller must check for null.
   */
  private static Connection getdbConnection() {
        Connection conn = null;
        try {
            Class.forName(AgentStatusSubscriberAMQ.jdbcDriver);
            try {
                conn = DriverManager
                        .getConnection(
                                 AgentStatusSubscriberAMQ.jdbcUrl,
                                AgentStatusSubscriberAMQ.jdbcUser,
                                AgentStatusSubscriberAMQ.jdbcPassword);
            } catch (SQLException ex) {
                AgentStatusSubscriberAMQ.logger.error(Log4jPrintStackTrace(ex));
                createSystemLogs("getdbConnection" ,"Exception at Create DbConnection() Error:" + ex.getMessage(),true);
            }
        } catch (ClassNotFoundException ex) {
            AgentStatusSubscriberAMQ.logger
                    .error(Log4jPrintStackTrace(ex));
            createSystemLogs("getdbConnection" ,"Exception at Create DBClass Error:",true);
        }
        return conn;
    }

    /**
     * Same as getdbConnection but for the switch database, which generateNodeData uses to read the
     * node list.
     */
    private static Connection getdbConnectionSwitch() {
        Connection conn = null;
        try {
            Class.forName(AgentStatusSubscriberAMQ.jdbcDriverSwitch);
            try {
                conn = DriverManager
                        .getConnection(
                                 AgentStatusSubscriberAMQ.jdbcUrlSwitch,
                                AgentStatusSubscriberAMQ.jdbcUserSwitch,
                                AgentStatusSubscriberAMQ.jdbcPasswordSwitch);
            } catch (SQLException ex) {
                AgentStatusSubscriberAMQ.logger.error(Log4jPrintStackTrace(ex));
                createSystemLogs("getdbConnectionSwitch" ,"Exception at Create DbConnection() with Switch Database Error:" + ex.getMessage(),true);
            }
        } catch (ClassNotFoundException ex) {
            AgentStatusSubscriberAMQ.logger
                    .error(Log4jPrintStackTrace(ex));
            createSystemLogs("getdbConnectionSwitch" ,"Exception at Create DBClass Switch Error:",true);
        }
        return conn;
    }
           
  /**
   * Wraps a command so that bash runs it through -c, and shell syntax in the string is
   * interpreted.
   */
  private static String[] readfullcommmand(String cmd) {
            return new String[] {"/bin/bash", "-c", cmd};
    }  
  
  
  public static void main(String[] args) {

        // Logging must be configured first, because every later step reports through
        // createSystemLogs.
        Log4jPropertyConfigurator();
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();
        createSystemLogs("main" ,"############### SERVICE RE-STARTED AT : " + dateFormat.format(date) + " ################ , Version : " + (new VersionInfo()).getVersioninfo(),true);
        // A config that cannot be read ends the process before any database or broker work.
        if(!readConfig()){
            createSystemLogs("main" ,"Error to read config parameter",true);
            date = new Date();
            createSystemLogs("main" ,"Done, Finished at : " + dateFormat.format(date),false);
            logger.info("Done, Finished at : " + dateFormat.format(date));
            return;
        }
        if(AgentStatusSubscriberAMQ.__serverCode == null || AgentStatusSubscriberAMQ.__serverCode.length()==0){
            createSystemLogs("main" ,"Server Code is not defined in Callserver.Manager.Conf",true);
            date = new Date();
            createSystemLogs("main" ,"Done, Finished at : " + dateFormat.format(date),false);
            logger.info("Done, Finished at : " + dateFormat.format(date));
            return;
        }
        // Blocks until the switch database can be reached. Threads are started only from the list
        // it builds, so an empty list ends main with no subscribers.
        generateNodeData();
        while(__runloop){
            // Cleared first, so the loop repeats only if the catch below sets it back to true.
            __runloop=false;
            createSystemLogs("main" ,"main in While Loop : "  + ", Version : " + (new VersionInfo()).getVersioninfo(),false);
            try{
                createSystemLogs("main" ,"*****************************************************************************************",false);
                List<String> _rluDetails=new ArrayList<String>();
                dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                date = new Date();
                createSystemLogs("main" ,"Process Started at : " + dateFormat.format(date),false);
                boolean databaseup = false;
                // Polls every 10 seconds until a main-database connection opens. The test
                // connection is closed at once, and the break skips the sleep on success.
                while (!databaseup) {
                    createSystemLogs("main" ,"Checking is Database Up or Not in while loop",false);
                    try {
                         Connection conn = getdbConnection();
                         if (conn != null) {
                             databaseup = true;
                             conn.close();
                             break;
                        } else {
                            databaseup = false;
                            createSystemLogs("main" ,"Database is not up, so it will loop again and will try to re-connect database in 10 sec",true);
                        }
                    } catch (Exception ex) {
                        databaseup = false;
                        createSystemLogs("main" ,"Database is not up, so it will loop again and will try to re-connect database in 10 sec, Error => "+ex.getMessage(),true);
                    }
                    java.lang.Thread.sleep(10000);
                }    

                            
                try{
                     logger.info("Subscribing command from MQ server queue.");
                     // main returns after this loop, but the started threads are non-daemon
                     // threads, so the JVM keeps running while they loop.
                     if(nodeData.size()>0){
                         // One subscriber thread per remote node
                         for(generateNodeDetails data : nodeData){
                             try{      
                                 // The anonymous class captures the loop variable data, so each
                                 // thread keeps its own node's address and code.
                                 Thread subscriberThread = new Thread(new Runnable() {  
                                     public void run()  
                                     {  
                                         // Each thread subscribes again after every call's sleep,
                                         // for the life of the process.
                                         while(true) CallMessageSubscriber(data.getEth1ip(),data.getServercode());
                                     }
                                     // One subscribe pass. The parameter servercode is not used in
                                     // the queue name: every node is asked for this server's own
                                     // queue.
                                     private void CallMessageSubscriber(String eth1ip,String servercode){
                                         String                  __activeMQServer = "";
                                         String                  _protocol = "tcp://";
                                         String                  _port = ":9890";
                                         actionInfo              _actionInfo = new  actionInfo();
                                          try{  
                                                __activeMQServer = _protocol + eth1ip  + _port;
        String                      _queueName = __activeMQType + "." + __serverCode;
                                                 MessageSubscriber obj = new MessageSubscriber("AgentStatusSubscriberlog4j");
                        // Receives at most the configured batch size and waits up to
                        // __waitformessage ms, under the name of this service.
                        _actionInfo = obj.subscribMessage(__activeMQServer,_queueName,"AgentStatusSubscriberAMQ",__waitformessage,AgentStatusSubscriberAMQ.__readmessagebatch);
                        // Status 0 sleeps the short no-message delay and status 1 sleeps the
                        // longer exception delay. Any other status resubscribes with no pause.
                        if(_actionInfo.getStatus() == 0){
                            createSystemLogs("CallMessageSubscriber" ," MessageSubscriber Result : 0 , Going to Sleep For (ms) : " + AgentStatusSubscriberAMQ.__nomessagedelay,false);
                        java.lang.Thread.sleep(AgentStatusSubscriberAMQ.__nomessagedelay);
                        }else if (_actionInfo.getStatus() == 1){
                        createSystemLogs("CallMessageSubscriber" ," MessageSubscriber Result : 1 , Going to Sleep For (ms) : " + AgentStatusSubscriberAMQ.__exceptiondelay,false);
                            java.lang.Thread.sleep(AgentStatusSubscriberAMQ.__exceptiondelay);
                        }
        
        
                                         }catch(Exception ex){
                                             AgentStatusSubscriberAMQ.logger.error(Log4jPrintStackTrace(ex));
                         createSystemLogs("CallMessageSubscriber" ,"Error in While Loop Subscribing Message , Going to Sleep For (ms) : " + AgentStatusSubscriberAMQ.__exceptiondelay + " , Error : " + ex,true);
                                             try{
                                                  java.lang.Thread.sleep(AgentStatusSubscriberAMQ.__exceptiondelay);
                                             }catch(InterruptedException ex1){
                                                   AgentStatusSubscriberAMQ.logger.error(Log4jPrintStackTrace(ex1));
                           createSystemLogs("CallMessageSubscriber" ,"Error in While Loop Subscribing Message , Going to Sleep For (ms) : " + AgentStatusSubscriberAMQ.__exceptiondelay + " , Error : " + ex1,true);
                                             }
                                         }
                                     } 

                                 });  
                                // A failure to create or start one thread is caught below for that
                                // node only, so the other nodes still get their threads.
                                subscriberThread.start(); 

                             } catch (Exception ex) {                            
                                  createSystemLogs("main" ,"Error in CallMessageSubscriber Function For IP => " + data.getEth1ip() + ", Rlu Status => " + data.getServercode() +", Error => " + ex,true);
                                  logger.error(Log4jPrintStackTrace(ex));
                             }
                         }
                     }
                }catch(Exception ex){
                        logger.error("Error in subscribing self commands. "+ex.getMessage(),ex);
                }
                date = new Date();
                createSystemLogs("main" ,"Done, Finished at : " + dateFormat.format(date),false);
                logger.info("Done, Finished at : " + dateFormat.format(date));
            }catch(Exception ex){
                createSystemLogs("main" ,"Error in Main Function => " + ex,true);                
                logger.error(Log4jPrintStackTrace(ex));                            
                // Setting the flag again makes the outer loop retry the whole pass, including the
                // database wait and the thread start.
                if(!__runloop){
                    __runloop=true;
                    createSystemLogs("CallMessageSubscriber" ," __runloop Set To => true",false);
                }
            }
        }
    }
    
    
    /**
     * Reads the other nodes from the switch database into nodeData. Called once from main; a
     * second call would add the same nodes again, since the list is never cleared.
     */
    private static void generateNodeData() {
		Connection conn = null;
		PreparedStatement query = null;
		ResultSet rs = null;
		try {
			// If the wait is cut short by an exception, conn can still be null, and the query
			// below is then skipped.
			conn = getdbConnectionSwitch();
			// Waits for the switch database: without the node list no subscriber thread starts.
			while (conn == null) {
				java.lang.Thread.sleep(10000);
				conn = getdbConnectionSwitch();
			}
		}catch (Exception ex) {
		          logger.error(Log4jPrintStackTrace(ex));			
		}
		try {
			if (conn == null) {
			} else {
			// coalesce makes a null server code count as empty, so such rows are kept because this
			// server's code is non-empty. Rows with a null or empty node address are dropped.
			String _sql ="select a.servercode,a.nodeip from pbx.m_nodeconfiguration a where coalesce(servercode,'') <> ? and coalesce(a.nodeip,'') <> '';";
			query = conn.prepareStatement(_sql);
	        query.setString(1, __serverCode);
			rs = query.executeQuery();
		
		while (rs.next()) {
		generateNodeDetails obj = new generateNodeDetails(rs.getString("servercode"), rs.getString("nodeip"));
					nodeData.add(obj);
				}
		}
			// Logs each node found, so the log shows which brokers the threads will use.
			if (nodeData.size() > 0) {
				for (generateNodeDetails data : nodeData) {
					logger.info("Following node details found : " + data.getEth1ip() + " : " + data.getServercode());
				}
			}
		} catch (SQLException ex) {
			logger.error("Error in generating node data : " + ex.getMessage(), ex);
		} catch (Exception ex) {
			logger.error("Error in generating node data : " + ex.getMessage(), ex);
		} finally {
			// The close steps share one try, so if closing the result set throws, the connection
			// and statement are not closed.
			try {
				if (rs != null) {
					rs.close();
				}
				if (conn != null) {
					conn.close();
				}
				if (query != null) {
					query.close();
				}
			} catch (SQLException ex) {
				logger.error("Error in generating node data : " + ex.getMessage(), ex);
			}
		}
	}
    
    
    /**
     * Error messages go to logger.error with an "Error in" prefix and all others to logger.info,
     * each tagged with the calling method's name.
     */
    private static void createSystemLogs(String method ,String message,boolean iserror){
        if(iserror){
            logger.error("Error in[" + method + "] => " + message);
        }else{
            logger.info("Info Message : [" + method + "] => " + message);
        }
    }

}
