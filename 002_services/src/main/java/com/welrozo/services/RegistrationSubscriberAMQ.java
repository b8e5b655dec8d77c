/*
 * Runs a standalone service that finds peer nodes in the database and, for each one, starts a
 * thread that keeps draining a message queue on that node's broker. main first loads the log4j XML
 * config, builds the data sources and reads the properties file, and it stops if the server code
 * is missing. It then waits until a database connection opens, queries pbx.m_nodeconfiguration for
 * the other servers' nodes, and starts one non-daemon thread per node running
 * CallMessageSubscriber. The config fields are static and are written only before those threads
 * start; every thread then reads them. Each thread loops forever: it subscribes, stamps an epoch
 * column in pbx.m_control_rluserver and sleeps for a configured delay.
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

/**
 * Every member is static, so the configuration and the database access are shared by main and by
 * all subscriber threads in the process.
 */
public class RegistrationSubscriberAMQ {
    /**
     * Set once in main; connections are taken from the static allDataSources.dataSourceSwitch in
     * getdbConnection, not through this reference.
     */
    static allDataSources allDB; 
    
    /**
     * The JDBC settings stay empty until readConfig runs; they become null if the properties file
     * lacks the matching key.
     */
    private static String jdbcDriver = "";
    private static String jdbcUrl = "";
    private static String jdbcUser  = "";
    private static String jdbcPassword = "";
    /**
     * Identifies this server: the node query excludes rows with this code, and it forms the suffix
     * of every queue name.
     */
    private static String __serverCode = "";
    private static final Logger logger = Logger.getLogger(RegistrationSubscriberAMQ.class);
    /**
     * Guards main's outer loop; main clears it at the start of each pass, so only its outer catch
     * can cause another pass.
     */
    private static boolean __runloop = true;
    /**
     * Prefix of the queue name, so a server code of S1 gives the queue Registration.S1.
     */
    private static String __activeMQType = "Registration";
    /**
     * Timing and batch defaults in milliseconds (the batch value is a count); readConfig
     * overwrites them from the properties file when the keys are present.
     */
    private static long __waitformessage = 30000;
    private static long __exceptiondelay = 30000;
    private static long __nomessagedelay = 3000;
    private static long __norludelay = 30000;
    private static long __readmessagebatch = 5000;
    
    /**
     * Loads the log4j XML configuration from a fixed path; any failure is swallowed so that
     * startup goes on regardless.
     */
    public static void Log4jPropertyConfigurator(){
        try
        {
            DOMConfigurator.configure("/etc/coraltelecom/RegistrationSubscriberlog4j.xml");
        }
        catch(Exception ex)
        {
            
        }
    }
    
    /**
     * Renders the full stack trace as text for the logger; if rendering itself throws, it returns
     * that second exception's message instead.
     */
    public static String Log4jPrintStackTrace(Exception ex)
    {
        String _ret = "";
        try
        {
            StringWriter sw = new StringWriter();
            ex.printStackTrace ( new PrintWriter( sw ) );
            _ret = sw.toString();
        }
        catch(Exception e)
        {
            _ret = e.getMessage();
        }
        return _ret;
    }
    
    /**
     * Loads the shared properties file into the static fields and returns true only when the file
     * was read without an IOException. Keys that are absent leave the numeric fields at their
     * current values.
     */
    private static boolean readConfig( ) {
        Properties prop = new Properties();
        InputStream input = null;
        String fileName;
        boolean sucess = false;
        
        fileName = "/etc/coraltelecom/callserver.manager.conf";

        try {
            input = new FileInputStream( fileName );

            // load a properties file
            prop.load(input);

            jdbcDriver =  prop.getProperty("db.sipjdbcdriver");
            jdbcUrl =  prop.getProperty("db.sipurl");
            jdbcUser =  prop.getProperty("db.sipuser");
            jdbcPassword =  prop.getProperty("db.sippassword");
            __serverCode = prop.getProperty("servercode");
            // Each numeric key is parsed with Integer.parseInt; a bad value such as
            // waitformessagereg=abc, or one beyond the int range, falls back to the hard-coded
            // default (30000 here).
            if(prop.getProperty("waitformessagereg") != null){try{__waitformessage=Integer.parseInt(prop.getProperty("waitformessagereg"));}catch(Exception ex){__waitformessage = 30000;}}
            if(prop.getProperty("exceptiondelay") != null){try{__exceptiondelay=Integer.parseInt(prop.getProperty("exceptiondelay"));}catch(Exception ex){__exceptiondelay = 30000;}}
            if(prop.getProperty("nomessagedelay") != null){try{__nomessagedelay=Integer.parseInt(prop.getProperty("nomessagedelay"));}catch(Exception ex){__nomessagedelay = 3000;}}
            if(prop.getProperty("norludelay") != null){try{__norludelay=Integer.parseInt(prop.getProperty("norludelay"));}catch(Exception ex){__norludelay = 30000;}}
            if(prop.getProperty("readmessagebatchreg") != null){try{__readmessagebatch=Integer.parseInt(prop.getProperty("readmessagebatchreg"));}catch(Exception ex){__readmessagebatch = 5000;}}
            // Reached only after the load succeeded; missing string keys do not fail the read, so
            // main must check the server code separately.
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
                    logger.error(Log4jPrintStackTrace(ex));
                }
            }
        }
        return sucess;
    }
    
    
     /**
      * Runs one update statement on a fresh pooled connection and returns 0 on success or 1 when
      * there is no connection or an SQLException occurs. Errors are logged, never thrown.
      */
     public static Integer executeSqlCommand(String sqlCommands,boolean print) 
     {
         // Any false argument is turned into true here, so every call logs the statement text and
         // its success.
         if(!print)
         print = true;
        
         if(print)
             createSystemLogs("executeSqlCommand","Executing Sql Statement in DB => " + sqlCommands,false);
         
         // Starts as the failure code, so only a completed executeUpdate changes the result to 0.
         Integer _ret = 1;
        
        Connection conn = getdbConnection();
        Statement stmt = null;
        // With a null connection it logs the error and returns 1 without attempting the statement.
        if(conn == null)
            createSystemLogs("executeSqlCommand","Executing Sql Statement in DB => " + " (null) Invalid Connection ",true);
        else
        {
            try 
            {
                stmt = conn.createStatement();
                stmt.executeUpdate(sqlCommands);
                _ret = 0;
                if(print)
                createSystemLogs("executeSqlCommand","Statement Successfully Executed",false);
            } 
            catch (SQLException ex) 
            {
                createSystemLogs("executeSqlCommand","Executing Sql Statement in DB => " + ex.getMessage(),true);
                 ex.printStackTrace();
                 logger.error(Log4jPrintStackTrace(ex));
            } 
            finally 
            {
                try 
                {
                    // The connection is closed in finally on both success and SQLException,
                    // handing it back to its source.
                    conn.close();
                } 
                catch (SQLException ex) 
                {
                   ex.printStackTrace();
                   logger.error(Log4jPrintStackTrace(ex));
                }
            }
        }
        return _ret;
     }
     
     /**
      * Returns a connection from the static data source, or null when that source is not set or
      * getConnection throws; every caller checks for null.
      */
     private static Connection getdbConnection()
    {
        Connection conn = null;
        try 
        {
            // Without this check a missing data source would throw NullPointerException instead of
            // yielding null.
            if(allDataSources.dataSourceSwitch != null)
               conn = allDataSources.dataSourceSwitch.getConnection();
        } 
        catch (SQLException ex) 
        {
            logger.error(Log4jPrintStackTrace(ex));
            createSystemLogs("getdbConnection","Exception at Create DbConnection() Error:" + ex.getMessage(),true);
        }
        return conn;
    }
    
    /**
     * Opens a direct DriverManager connection using the credentials that readConfig loaded, so it
     * needs readConfig to have run first. It returns null if the driver class cannot be loaded or
     * the connect fails.
     */
    private static Connection getdbConnection_old() 
    {
       Connection conn = null;
       try
       {
            // Loading the driver class by name registers it with DriverManager before the connect
            // call.
            Class.forName(jdbcDriver);
            try 
            {
                conn = DriverManager.getConnection(jdbcUrl , jdbcUser, jdbcPassword);
            } 
            catch (SQLException ex) 
            {
                logger.error(Log4jPrintStackTrace(ex));
                createSystemLogs("getdbConnection","Exception at Create DbConnection() Error:" + ex.getMessage(),true);
            }
       }

       catch(ClassNotFoundException ex)
       {
            logger.error(Log4jPrintStackTrace(ex));
            createSystemLogs("getdbConnection","Exception at Create DBClass Error:",true);
       }

       return conn;
    }
    
    /**
     * Wraps a command string as an argument array that runs it through bash -c, in the form taken
     * by Runtime.exec or ProcessBuilder.
     */
    private static String[] readfullcommmand(String cmd){
        return new String[] {"/bin/bash", "-c", cmd};
    }
    
    /**
     * Startup order matters: logging first, then data sources, then config. The server code check
     * comes before any database work, because the queries and queue names all depend on it.
     */
    public static void main(String[] args) 
    {
        Log4jPropertyConfigurator();
        
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();
        createSystemLogs("main","############### SERVICE RE-STARTED AT : " + dateFormat.format(date) + " ################ , Version : " +  new VersionInfo().getVersioninfo(), true);

        try 
        {
            // A failure here is only logged; the database wait loop below then keeps retrying
            // until getdbConnection returns a connection.
            allDB = new allDataSources("RegistrationSubscriber","reg");
        } 
        catch (Exception ex) 
        {
            logger.error("Error in Setting allDataSources " + ex.getMessage(), ex);
        }
        
        // A missing or unreadable properties file ends the service here, before any threads are
        // started.
        if(!readConfig())
        {
            createSystemLogs("main","Error to read config parameter",true);
            date = new Date();
            createSystemLogs("main","Done, Finished at : " + dateFormat.format(date),false);
            logger.info("Done, Finished at : " + dateFormat.format(date));
            return;
        }
        
        // readConfig leaves __serverCode null when the key is absent, so both null and empty stop
        // the service.
        if(__serverCode == null || __serverCode.length() == 0)
        {
            createSystemLogs("main","Server Code is not defined in Callserver.Manager.Conf",true);
            date = new Date();
            createSystemLogs("main","Done, Finished at : " + dateFormat.format(date),false);
            logger.info("Done, Finished at : " + dateFormat.format(date));
            return;
        }

        // Normally this runs once. Only an exception reaching the outer catch, including an
        // InterruptedException from the sleep below, sets __runloop back to true and repeats the
        // whole pass.
        while(__runloop)
        {
              // Cleared up front, so a pass that completes normally ends the loop and main returns
              // while the subscriber threads keep the process alive.
              __runloop = false;
              createSystemLogs("main","main in While Loop : , Version : " +  new VersionInfo().getVersioninfo(), false);
              try
              {
                  createSystemLogs("main","*****************************************************************************************",false);
                  List<String> result=new ArrayList<String>();  
                  
                  dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                  date = new Date();
                  createSystemLogs("main","Process Started at : " + dateFormat.format(date),false); 

                  //The below procedure will check that database is up of not if it is not up it will loop till it will not connect
                  boolean databaseup = false;
                  // Blocks until a connection can be opened; a successful probe connection is
                  // closed at once and only proves that the database is reachable.
                  while(!databaseup)
                  {        
                     createSystemLogs("main","Checking is Database Up or Not in while loop",false);

                     try
                     {       
                      Connection conn = getdbConnection();
                      if(conn != null)
                      {
                          databaseup = true;
                          conn.close();
                          // Breaking here skips the 10-second sleep, so the sleep happens only
                          // after a null connection or an exception.
                          break;
                      }
                      else
                      {
                          databaseup = false;
                          createSystemLogs("main","Database is not up, so it will loop again and will try to re-connect database in 10 sec",true);          
                      }

                     }
                     catch(Exception ex)
                     {
                        databaseup = false;
                        createSystemLogs("main","Database is not up, so it will loop again and will try to re-connect database in 10 sec, Error => " + ex.getMessage(),true);          
                     }    
                      Thread.sleep(10000);
                  }

                  try 
                  {
                      // An empty list means either that no peer nodes match or that the query
                      // failed, since getNodeInformation reports failures by returning empty.
                      List<NodeInformation> nodeDetails = getNodeInformation();
                      if(nodeDetails.size() > 0)
                      {
                          for(NodeInformation _data : nodeDetails)
                          { 
                              try 
                              {    
                                   // One thread per node row; the anonymous Runnable captures the
                                   // loop variable, so each thread keeps its own node's profile,
                                   // IP and status.
                                   Thread subscriberThread = new Thread(new Runnable() {
                                      @Override
                                      public void run() {
                                          
                                           CallMessageSubscriber(_data.getProfile_name(),_data.getVirtualip(),_data.getRlustatus());                           
                                      }
                                  });  
                                  // These threads are not daemon threads and CallMessageSubscriber
                                  // never returns on its own path, so the JVM keeps running after
                                  // main finishes.
                                  subscriberThread.start();
                              } catch (Exception ex) 
                              {
                                  createSystemLogs("main", "Error in CallMessageSubscriber Function For Profile => " + _data.getProfile_name() + ", IP => " + _data.getVirtualip() + ", Rlu Status => " + _data.getRlustatus() + ", Error => " + ex,true);
                                  logger.error(Log4jPrintStackTrace(ex));
                              }
                          }
                      }
                      else
                      {
                          createSystemLogs("main", "*********************************************************************************", false);
                          createSystemLogs("main", "**************** No Node Details Found for Subscribing the Message **************", false);
                          createSystemLogs("main", "*********************************************************************************", false);
                      }
                  } 
                  catch (Exception ex) 
                  {
                      createSystemLogs("main", "Error in Getting Node Details => " + ex, true);
                      logger.error(Log4jPrintStackTrace(ex));
                  }
                // This completion log reuses the dateFormat created at the start of the pass.
                date = new Date();
                createSystemLogs("main","Done, Finished at : " + dateFormat.format(date),false);
                logger.info("Done, Finished at : " + dateFormat.format(date));
              }
              catch(Exception ex)
              {
                 createSystemLogs("main","Error in Main Function => " + ex,true);                 
                 logger.error(Log4jPrintStackTrace(ex));
                 // The outer catch re-arms the loop, so a failure anywhere in the pass leads to a
                 // full retry starting with the database wait.
                 if(!__runloop )
                 {
                    __runloop = true;
                    createSystemLogs("CallMessageSubscriber"," __runloop Set To => true",false);
                 }
              }
        }
    } 
    
    /**
     * Returns every node of the other servers that has a non-empty node IP, or an empty list on
     * any failure. The profile name and status columns are SQL literals, so every row carries
     * profile -X- and status backup.
     */
    private static List<NodeInformation> getNodeInformation()
    {
        List<NodeInformation> returnValue = new ArrayList<>();
        try
        {
            Connection conn = null;
            ResultSet rs = null;
            PreparedStatement query = null;
            
            // The coalesce filter keeps null or empty nodeip rows out, which is what makes the
            // later trim on virtualip safe.
            String qry = "select id,'-X-' profile_name,servercode,nodeip virtualip,'backup' rlustatus from pbx.m_nodeconfiguration where servercode <> ? and coalesce(nodeip,'') <> ''";
            try
            {
               conn = getdbConnection();
            }
            catch(Exception ex)
            {
               logger.error(Log4jPrintStackTrace(ex));
               ex.printStackTrace();

            }

            if(conn != null)
            {
               try
               {
                    query = conn.prepareStatement(qry);        
                    query.setString(1,__serverCode);
                    createSystemLogs("getNodeInformation",query.toString(),false);
                    rs = query.executeQuery();

                    while (rs.next ())
                    {
                        // The IP and status are trimmed, so stray spaces in nodeip do not end up
                        // in the broker URL.
                        NodeInformation _nodeDetails = new NodeInformation(
                                rs.getLong("id"),
                                rs.getString("profile_name"),
                                rs.getString("virtualip").trim(),
                                rs.getString("rlustatus").trim()
                                );
                        returnValue.add(_nodeDetails);           
                    }
                    // These closes run only on the success path; the connection itself is always
                    // closed in finally.
                    if (query != null){ query.close();}
                    if (rs != null){ rs.close();}
               }
               catch(SQLException ex)
               {
                 ex.printStackTrace();
                 logger.error(Log4jPrintStackTrace(ex));
               }
               finally
               {
                   try
                   {
                        conn.close();                 
                   }
                   catch(SQLException ex)
                   {
                        ex.printStackTrace();
                        logger.error(Log4jPrintStackTrace(ex));
                   }
               }
            }      
        } 
        catch (Exception ex) 
        {
            logger.error(Log4jPrintStackTrace(ex));
            createSystemLogs("getNodeInformation", "Error in Getting Node Details => " + ex, true);
        }
        // Rows added before a failure are kept, so a failure partway through can return a partial
        // list.
        return returnValue;
    }
    
    /**
     * Builds the same node list from profile mappings of this server joined to rluserver rows by
     * rlucode, using the real profile name and currentstatus.
     */
    private static List<NodeInformation> getNodeInformation_24082018()
    {
        List<NodeInformation> returnValue = new ArrayList<>();
        try
        {
            Connection conn = null;
            ResultSet rs = null;
            PreparedStatement query = null;
            
            // Unlike getNodeInformation, this matches servercode equal to ours and requires both a
            // non-empty profile name and a non-empty virtualip.
            String qry = "select a.id,a.profile_name,b.virtualip,b.currentstatus rlustatus from pbx.m_profilemapping a inner join  pbx.m_control_rluserver b on a.profile_name = b.rlucode and coalesce(b.virtualip,'') <> '' where servercode = ?  and coalesce(a.profile_name,'') <> ''";
            try
            {
               conn = getdbConnection();
            }
            catch(Exception ex)
            {
               logger.error(Log4jPrintStackTrace(ex));
               ex.printStackTrace();

            }

            if(conn != null)
            {
               try
               {
                    query = conn.prepareStatement(qry);        
                    query.setString(1,__serverCode);
                    createSystemLogs("getNodeInformation",query.toString(),false);
                    rs = query.executeQuery();

                    while (rs.next ())
                    {
                        // A null currentstatus makes trim throw NullPointerException; the outer
                        // catch logs it and returns the rows collected so far.
                        NodeInformation _nodeDetails = new NodeInformation(
                                rs.getLong("id"),
                                rs.getString("profile_name"),
                                rs.getString("virtualip").trim(),
                                rs.getString("rlustatus").trim()
                                );
                        returnValue.add(_nodeDetails);           
                    }
                    if (query != null){ query.close();}
                    if (rs != null){ rs.close();}
               }
               catch(SQLException ex)
               {
                 ex.printStackTrace();
                 logger.error(Log4jPrintStackTrace(ex));
               }
               finally
               {
                   try
                   {
                        conn.close();                 
                   }
                   catch(SQLException ex)
                   {
                        ex.printStackTrace();
                        logger.error(Log4jPrintStackTrace(ex));
                   }
               }
            }      
        } 
        catch (Exception ex) 
        {
            logger.error(Log4jPrintStackTrace(ex));
            createSystemLogs("getNodeInformation", "Error in Getting Node Details => " + ex, true);
        }
        return returnValue;
    }
    
    /**
     * Looks up the current status for this server's profile on the given virtual IP. The result is
     * the matched status, an empty string when no row matches, FATALCONNERROR on an SQL error, or
     * NOCONN with no connection.
     */
    private static String getRluStatus(String p_vertualIp)
    {
        String returnValue = "";
        try
        {
            Connection conn = null;
            ResultSet rs = null;
            PreparedStatement query = null;
            
            // The IP is compared after coalesce, so a null virtualip is treated as an empty string
            // and never matches a real address.
            String qry = "select b.currentstatus rlustatus from pbx.m_profilemapping a inner join  pbx.m_control_rluserver b on a.profile_name = b.rlucode and coalesce(b.virtualip,'') <> '' where servercode = ? and coalesce(b.virtualip,'') = ?  and coalesce(a.profile_name,'') <> ''";
            try
            {
               conn = getdbConnection();
            }
            catch(Exception ex)
            {
               logger.error(Log4jPrintStackTrace(ex));
               ex.printStackTrace();
            }

            if(conn != null)
            {
               try
               {
                    query = conn.prepareStatement(qry);        
                    query.setString(1,__serverCode);
                    query.setString(2,p_vertualIp);
                    createSystemLogs("getRluStatus",query.toString(),false);
                    rs = query.executeQuery();

                    // If several rows match, each overwrites the last, so the status from the
                    // final row is returned.
                    while (rs.next ())
                    {
                        returnValue = rs.getString("rlustatus");
                    }
                    if (query != null){ query.close();}
                    if (rs != null){ rs.close();}
               }
               catch(SQLException ex)
               {
                 // These marker strings are the ones CallMessageSubscriber tests to decide whether
                 // to sleep and retry.
                 returnValue = "FATALCONNERROR";
                 ex.printStackTrace();
                 logger.error(Log4jPrintStackTrace(ex));
               }
               finally
               {
                   try
                   {
                        if(conn != null){ conn.close();}               
                   }
                   catch(SQLException ex)
                   {
                        ex.printStackTrace();
                        logger.error(Log4jPrintStackTrace(ex));
                   }
               }
            }
            else
            {
                // A null connection is reported with its own marker, separate from a failed query.
                returnValue = "NOCONN";
            }
        } 
        catch (Exception ex) 
        {
            logger.error(Log4jPrintStackTrace(ex));
            createSystemLogs("getRluStatus", "Error in Getting RLU Status => " + ex, true);
        }
        return returnValue;
    } 
    
    /**
     * Runs in its own thread for one node. It builds the broker URL from the node IP, then loops
     * forever subscribing to this server's queue and updating the profile's epoch columns. Each
     * outcome is followed by its own delay.
     */
    private static void CallMessageSubscriber(String p_profileName,String p_activemqServerIp,String p_rluStatus){
        
        String __activeMQServer = "";
        actionInfo _actionInfo = new actionInfo();
        try 
        {
            // A null IP throws NullPointerException and an empty one only logs; either way
            // __activeMQServer stays empty, so the loop below is skipped and the thread ends.
            if(!p_activemqServerIp.isEmpty()){
                String _protocol = "tcp://";
                String _port = ":9890";
                __activeMQServer =  (_protocol + p_activemqServerIp + _port).trim();
            }
            else{
                createSystemLogs("CallMessageSubscriber", "[" + p_profileName + "]" + "Please Pass ActiveMQ Server Ip Address", true);
                System.out.println("[" + p_profileName + "]" + "Please Pass ActiveMQ Server Ip Address");
            }
        } catch (Exception ex) {
             createSystemLogs("CallMessageSubscriber", "[" + p_profileName + "]" + "Error in fetching Vertual Ip :" + ex.getMessage(), true);
        }

        try 
        {
            // Both a broker URL and a profile name are needed; otherwise the method returns
            // without subscribing.
            if (!__activeMQServer.isEmpty() && !p_profileName.isEmpty()) 
            {
               // There is no exit condition; every exception inside is caught and logged by the
               // inner catch, and the loop goes on.
               while(true){
                   try
                   {
                       // The status is fixed to backup here, so the checks below route every pass
                       // to the subscribe branch; the first two markers match what getRluStatus
                       // returns on database problems.
                       String __rluStatus = "backup";
                       createSystemLogs("CallMessageSubscriber", "[" + p_profileName + "]" + "RLU Status : " + __rluStatus, false);
                       if(__rluStatus.equalsIgnoreCase("FATALCONNERROR")){
                          createSystemLogs("CallMessageSubscriber"," FATALCONNERROR : Error in Execution DB Statement, Fatal Error , Going to Sleep For 10000 (ms) : ",true);
                          Thread.sleep(10000);
                          continue;
                       }else if(__rluStatus.equalsIgnoreCase("NOCONN")){
                           createSystemLogs("CallMessageSubscriber"," NOCONN : No DB Conenction Established , Going to Sleep For 10000 (ms) : ",true);
                           Thread.sleep(10000);
                           continue;
                       }
                       else if (!__rluStatus.equalsIgnoreCase("master") && !__rluStatus.isEmpty()) 
                       {
                          try 
                          {
                               // The queue name uses this server's code while the broker is the
                               // peer node's address, so each peer is read for the queue addressed
                               // to this server.
                               String _queueName = __activeMQType + "." + __serverCode;
                               createSystemLogs("CallMessageSubscriber", "[" + p_profileName + "]" + "ActiveMQ Server : " + __serverCode + " Queue Name : " + _queueName, false);
                               MessageSubscriber obj = new MessageSubscriber("RegistrationSubscriberlog4j");
                               // A fresh subscriber is built for each pass; the wait time and
                               // batch size from the config set how long and how much one call
                               // reads.
                               _actionInfo = obj.subscribMessage( __activeMQServer,   _queueName, "RegistrationSubscriberAMQ",__waitformessage,__readmessagebatch);
                               // Status 0 is followed by the short no-message delay and status 1
                               // by the exception delay. Any other status skips both branches, so
                               // the loop subscribes again at once with no sleep.
                               if(_actionInfo.getStatus() == 0)
                               {
                                   createSystemLogs("CallMessageSubscriber"," MessageSubscriber Result : 0 , Going to Sleep For (ms) : " + __nomessagedelay,false);
                                   try 
                                   {
                                       // The profile name is placed directly into the SQL text,
                                       // and the epoch is truncated to whole seconds by
                                       // timestamp(0).
                                       String _sql = "update pbx.m_control_rluserver set lastregistartionepoch = extract(epoch from now()::timestamp(0) with time zone) where coalesce(rlucode,'') = '" + p_profileName + "'";
                                       executeSqlCommand(_sql,true);
                                   } catch (Exception ex) 
                                   {
                                       createSystemLogs("CallMessageSubscriber", "[" + p_profileName + "]" +  "Error in Updaing Profile lastregistartionepoch Column for MessageSubscriber Result : 0 Status  ,  Going to Sleep For (ms) : " + __nomessagedelay + " , Error : " + ex, true);
                                   }
                                   finally
                                   {
                                       // Sleeping in finally keeps the pacing even if building or
                                       // running the update throws.
                                       Thread.sleep(__nomessagedelay);
                                   }
                               }
                               else if(_actionInfo.getStatus() == 1)
                               {
                                   // Status 1 still stamps lastregistartionepoch, just as status 0
                                   // does, but waits the longer exception delay before the next
                                   // pass.
                                   createSystemLogs("CallMessageSubscriber"," MessageSubscriber Result : 1 , Going to Sleep For (ms) : " + __exceptiondelay, true);
                                   try 
                                   {
                                       String _sql = "update pbx.m_control_rluserver set lastregistartionepoch = extract(epoch from now()::timestamp(0) with time zone) where coalesce(rlucode,'') = '" + p_profileName + "'";
                                       executeSqlCommand(_sql,true);
                                   } catch (Exception ex) 
                                   {
                                       createSystemLogs("CallMessageSubscriber", "[" + p_profileName + "]" +  "Error in Updaing Profile lastregistartionepoch Column for MessageSubscriber Result : 1 Status  ,  Going to Sleep For (ms) : " + __exceptiondelay + " , Error : " + ex, true);
                                   }
                                   finally
                                   {
                                       Thread.sleep(__exceptiondelay);
                                   }
                               }

                          } catch (Exception ex) 
                          {
                               // A subscribe failure waits __exceptiondelay (30000 ms by default)
                               // before retrying, so a down broker is polled at that rate.
                               logger.error(Log4jPrintStackTrace(ex));
                               createSystemLogs("CallMessageSubscriber", "[" + p_profileName + "]" + "Error in While Loop Subscribing Message , Going to Sleep For (ms) : " + __exceptiondelay + " , Error : " + ex, true);
                               Thread.sleep(__exceptiondelay);
                          }
                       } else {
                          // Reached for a master or empty status: no subscription is made;
                          // lastrecoveryepoch is stamped and the thread waits __norludelay.
                          createSystemLogs("CallMessageSubscriber", "[" + p_profileName + "]" + "RLU Status : " + __rluStatus + " Going to Sleep For (ms) : " + __norludelay, false);
                          try 
                          {
                             String _sql = "update pbx.m_control_rluserver set lastrecoveryepoch = extract(epoch from now()::timestamp(0) with time zone) where coalesce(rlucode,'') = '" + p_profileName + "'";
                             executeSqlCommand(_sql,true);
                          } catch (Exception ex) 
                          {
                              createSystemLogs("CallMessageSubscriber", "[" + p_profileName + "]" +  "Error in Updaing Profile lastrecoveryepoch Column for MessageSubscriber Result : 1 Status  ,  Going to Sleep For (ms) : " + __exceptiondelay + " , Error : " + ex, true);
                          }
                          finally
                          {
                              Thread.sleep(__norludelay);
                          }
                       }
                    } catch (Exception ex) 
                    {
                          // Catches everything, including InterruptedException from the sleeps, so
                          // interrupting the thread does not stop the loop.
                          logger.error(Log4jPrintStackTrace(ex));  
                    }
              }            
            }
         } 
         catch (Exception ex) 
         {
            logger.error(Log4jPrintStackTrace(ex));
            createSystemLogs("CallMessageSubscriber", "[" + p_profileName + "]" + "Error in Subscribing Message => " + ex, true);
         }
    }

    /**
     * Sends messages to the shared log4j logger, at error level with an error prefix or at info
     * level, and tags each line with the caller's method name.
     */
    private static void createSystemLogs(String method,String message,boolean iserror)
    {
        if(iserror)
            logger.error("Error in[" + method + "] => " + message);
        else
            logger.info("Info Message : [" + method + "] => " + message);
    }
}
