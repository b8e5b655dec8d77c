/*
 * Runs as a standalone polling service that relays pending recovery events from the
 * pbx.t_recoverystatus table to peer servers through a message broker. main loads settings from a
 * properties file, then builds once the list of peer mappings (profile, peer server code, node ip)
 * that share a profile with this server, and keeps that list in a static field for the whole run.
 * Each cycle waits until a pooled connection can be opened, purges aged status rows, fetches up to
 * 1000 pending rows and hands each to performAction. performAction routes inserts and deletions to
 * methods that publish SQL text to one queue per peer and then delete the status row. All methods
 * share the static configuration fields and open and close their own connections through
 * getdbConnection.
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
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;


/**
 * Holds only static state and static methods; main must run readConfig and GenerateProfileMapping
 * before the polling loop, because the action methods read the fields those two fill.
 */
public class RecoveryPublisherAMQ {
	
		// JDBC driver name and database URL
		
	
	static allDataSources allDB;
	 /**
	  * These four connection settings are filled by readConfig and read only by
	  * getdbConnection_old; Properties.getProperty leaves them null when a key is absent from the
	  * file.
	  */
	 private static String jdbcDriver = "";
	  private static String jdbcUrl = "";
	  private static String jdbcUser = "";
	  private static String jdbcPassword = "";
	  /**
	   * Server code of this node; main stops when it is null or empty, and GenerateProfileMapping
	   * uses it both to find this node's profiles and to exclude this node from the peer list.
	   */
	  private static String __serverCode = "";
	  /**
	   * Milliseconds to sleep after a cycle that found no pending rows; threadsleepcalls in the
	   * config file overrides it.
	   */
	  private static int __threadSleep = 3000;
	  /**
	   * First segment of every queue name, giving names such as Recovery.S2.sales; nothing in this
	   * class reassigns it.
	   */
	  private static String __activeMQType = "Recovery";

	  /**
	   * Broker URL passed to every publishMessage call; readConfig replaces it with
	   * cmd.amqserverfullurl, falling back to the same default.
	   */
	  private static String __activeMQServer = "tcp://127.0.0.1:9890";	  
	  /**
	   * Age in minutes after which deleteOLDRecords purges status rows; the value is concatenated
	   * into that query's interval text.
	   */
	  private static int __deleterecordolder = 60;
	  /**
	   * Peer mappings loaded in main before the polling loop and never refreshed afterwards, so
	   * mapping changes in the database only take effect after a restart.
	   */
	  private static List<generateProfileMapping> _getProfileMappingDetails = new ArrayList<generateProfileMapping>();
	  /**
	   * Expiry value handed to publishMessage with each message; readConfig parses it as an int,
	   * so a configured value above Integer.MAX_VALUE falls back to this default.
	   */
	  private static long __messageexpirytime = 14400000;
	  private static final Logger logger = Logger.getLogger(RecoveryPublisherAMQ.class);

	  /**
	   * Loads log4j settings from a fixed XML path; any failure is swallowed so the service still
	   * starts, just without that configuration.
	   */
	  public static void Log4jPropertyConfigurator()
	  {
	    try {
	    	DOMConfigurator.configure("/etc/coraltelecom/RealTimeRecoverylog4j.xml");
	    }
	    catch (Exception ex) {
	    }
	  }

	  /**
	   * Renders the full stack trace of ex into a string for the logger; if rendering itself
	   * throws, the message of that second exception is returned instead.
	   */
	  public static String Log4jPrintStackTrace(Exception ex)
	  {
	    String _ret = "";
	    try
	    {
	      StringWriter sw = new StringWriter();
	      ex.printStackTrace(new PrintWriter(sw));
	      _ret = sw.toString();
	    } catch (Exception e) {
	      _ret = e.getMessage();
	    }

	    return _ret;
	  }
	  /**
	   * Loads the service settings from a fixed properties file and returns true once the file has
	   * been opened and read; optional numeric keys keep their current defaults when absent.
	   */
	  private static boolean readConfig()
	  {
	    Properties prop = new Properties();
	    InputStream input = null;
	    boolean sucess = false;
	    String fileName = "/etc/coraltelecom/callserver.manager.conf";
	    try
	    {
	      input = new FileInputStream(fileName);

	      prop.load(input);

	      jdbcDriver = prop.getProperty("db.driver");
	      jdbcUrl = prop.getProperty("db.switchserverurl");
	      jdbcUser = prop.getProperty("db.switchserveruser");
	      jdbcPassword = prop.getProperty("db.switchserverpassword");
	      __serverCode = prop.getProperty("servercode");	      
	       __activeMQServer = prop.getProperty("cmd.amqserverfullurl", "tcp://127.0.0.1:9890");
	      	   

	      // threadsleepcalls is parsed without a local catch, unlike the two keys below, which
	      // fall back to their defaults on a value that does not parse.
	      if (prop.getProperty("threadsleepcalls") != null)
	      {
	        __threadSleep = Integer.parseInt(prop.getProperty("threadsleepcalls"));
	      }
	      if (prop.getProperty("deleterecordoldercalls") != null)
	      {
	        try
	        {
	          // Example: deleterecordoldercalls=abc fails to parse, and the catch restores 60
	          // minutes.
	          __deleterecordolder = Integer.parseInt(prop.getProperty("deleterecordoldercalls"));
	        }
	        catch (Exception ex) {
	          __deleterecordolder = 60;
	        }
	      }
	      if (prop.getProperty("messageexpirytimecalls") != null)
	      {
	        try
	        {
	          __messageexpirytime = Integer.parseInt(prop.getProperty("messageexpirytimecalls"));
	        }
	        catch (Exception ex) {
	          __messageexpirytime = 14400000;
	        }
	      }
	      // Reached only after the file loaded; absent keys do not clear this flag.
	      sucess = true;
	    }
	    catch (IOException ex) {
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
	 * Runs one update statement and returns 0 on success, or 1 when the connection is null or the
	 * statement throws an SQLException.
	 */
	private static Integer executeSqlCommand(Connection conn, String sqlCommands, boolean print)
	  {
		
	    // The print flag is forced to true here, so every call logs the statement text and its
	    // success whatever the caller passed.
	    if (!print) {
	      print = true;
	    }

	    if (print) {
	      createSystemLogs("executeSqlCommand", "Executing Sql Statement in DB => " + sqlCommands, false);
	    }
	    Integer _ret = 1;

	    Statement stmt = null;

	    if (conn != null)
	    {
	      try
	      {
	        stmt = conn.createStatement();

	        // The update count is not inspected; success only means no SQLException was thrown, so
	        // a delete that matches no row still yields 0.
	        stmt.executeUpdate(sqlCommands);                
	        _ret = 0;
	        if (print)
	          createSystemLogs("executeSqlCommand", "Statement Successfully Executed", false);
	      }
	      catch (SQLException ex) {
	        createSystemLogs("executeSqlCommand", "Executing Sql Statement in DB => " + ex.getMessage(), true);

	        ex.printStackTrace();
	        logger.error(Log4jPrintStackTrace(ex));
	      }
	    }
	    else
	    {
	      createSystemLogs("executeSqlCommand", "Executing Sql Statement in DB =>  (null) Invalid Connection ", true);
	    }

	    return _ret;
	  }

	  /**
	   * Borrows a connection from the shared data source and returns null when that source is not
	   * set up or getConnection fails, so every caller checks for null and closes what it
	   * receives.
	   */
	  private static Connection getdbConnection()
	  {
	    Connection conn = null;
	    try {       
	      // When dataSourceSwitch is null the method returns null without logging anything.
	      if (allDataSources.dataSourceSwitch != null)
	        conn = allDataSources.dataSourceSwitch.getConnection();
	    }
	    catch (SQLException ex) {    
	      logger.error(Log4jPrintStackTrace(ex));
	      createSystemLogs("getdbConnection", "Exception at Create DbConnection() Error:" + ex.getMessage(), true);
	    }
	    return conn;
	  }
	  
	/**
	 * Opens a direct DriverManager connection with the credentials read by readConfig, returning
	 * null and logging if either the driver class or the connection fails.
	 */
	private static Connection getdbConnection_old() {
		  
		  Connection conn = null;
		  try
		  {
			 Class.forName(jdbcDriver);
		
			  try {
				conn = DriverManager.getConnection(jdbcUrl, jdbcUser, jdbcPassword);
			  }
			  catch (SQLException ex) {			  
				  logger.error(Log4jPrintStackTrace(ex));
				  createSystemLogs("getdbConnection", "Exception at Create DbConnection() Error:" + ex.getMessage(), true);
			  }
		  } catch (ClassNotFoundException ex) {		  
			  logger.error(Log4jPrintStackTrace(ex));
		    createSystemLogs("getdbConnection", "Exception at Create DBClass Error:", true);
		  }
		
		  return conn;
	}

	/**
	 * Wraps a command line for /bin/bash -c, so the shell, not the caller, splits it into words
	 * and handles pipes and quoting.
	 */
	private static String[] readfullcommmand(String cmd)
	  {
	    // UNIX
	    return new String[] { "/bin/bash", "-c", cmd };
	  }
	  /**
	   * Sets up logging and the data source, validates configuration, loads the peer mappings,
	   * then polls forever; the only returns are the two early exits after the configuration
	   * checks.
	   */
	  public static void main(String[] args){
			
		 
		    Log4jPropertyConfigurator();
		    
		    DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		    Date date = new Date();
		    createSystemLogs("main", "############### SERVICE RE-STARTED AT : " + dateFormat.format(date) + " ################ , Version : " + new VersionInfo().getVersioninfo(), true);
		    try
		    {
		      // The result is kept in allDB, but connections are taken from the static
		      // allDataSources.dataSourceSwitch; a failure here is only logged, and the database
		      // wait loop below then keeps retrying.
		      allDB = new allDataSources("RealTimeRecovery", "calls");
		    } catch (Exception ex) {
		      logger.error("Error in Setting allDataSources " + ex.getMessage(), ex);
		    }

		    createSystemLogs("main", "In Main Function Before While Loop : , Version : " + new VersionInfo().getVersioninfo(), false);

		    // Configuration must load before any database work, because the server code and broker
		    // settings come from it.
		    if (!readConfig()) {
		      createSystemLogs("main", "Error to read config parameter", true);

		      date = new Date();
		      createSystemLogs("main", "Done, Finished at : " + dateFormat.format(date), false);
		      logger.info("Done, Finished at : " + dateFormat.format(date));
		      return;
		    }
		    	    

		    // Without a server code GenerateProfileMapping has no profiles to look up, so the
		    // service stops here instead of polling.
		    if (__serverCode == null || __serverCode.length() == 0)
		    {
		      createSystemLogs("main", "Server Code is not defined in Callserver.Manager.Conf", true);
		      date = new Date();
		      createSystemLogs("main", "Done, Finished at : " + dateFormat.format(date), false);
		      logger.info("Done, Finished at : " + dateFormat.format(date));
		      return;
		    }
		   
		   
		    // Retries every 10 seconds until at least one peer mapping exists, because the action
		    // methods need this list to decide where to publish.
		    do
		    {
		      try {
		        _getProfileMappingDetails = GenerateProfileMapping();
		        if (_getProfileMappingDetails.size() != 0)
		        {
		          for (generateProfileMapping _data : _getProfileMappingDetails)
		          {
		            createSystemLogs("main", "GenerateProfileMapping : " + _data.getProfile_name() + ", " + _data.getServercode() + ", " + _data.getRemoteip(), false);
		          }
		          // continue in a do-while jumps to the condition, which is now false because the
		          // list is non-empty, so this leaves the loop without sleeping.
		          continue;
		        }
		        createSystemLogs("main", "No Profile Mapping Details Found, Please check Data in following table =>pbx.m_profilemapping and pbx.m_nodeconfiguration. Service will check Profile Mapping Details again after 10 Seconds.", true);        

		        // Only reached when the list is empty; an exception from the sleep is logged and
		        // the condition sends control back for another attempt.
		        Thread.sleep(10000);
		      } catch (Exception ex) {
		        createSystemLogs("main", "Error in getting Profile Mapping Details", true);
		      }
		    }
		    while (_getProfileMappingDetails.size() == 0);

		    // Each pass is one polling cycle; exceptions are caught and logged at the bottom and
		    // the next cycle starts.
		    while (true) {
		      try {
		        // Copied per cycle so a busy cycle can drop its pause to zero without changing the
		        // configured value.
		        int p_threadSleep = __threadSleep;
		        createSystemLogs("main", "main in While Loop : , Version : " + new VersionInfo().getVersioninfo(), false);
		        createSystemLogs("main", "*****************************************************************************************", false);
		        List<SyncDetailsRecovery> _SyncDetailsRecovery = new ArrayList<SyncDetailsRecovery>();

		        dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		        date = new Date();
		        createSystemLogs("main", "Process Started at : " + dateFormat.format(date), false);

		        boolean databaseup = false;
						
		        // Holds the cycle until a connection can be borrowed and closed again, probing
		        // every 10 seconds; the connection only tests liveness and is not reused.
		        while (!databaseup)
		        {
		          createSystemLogs("main", "Checking is Database Up or Not in while loop", false);

		          try
		          {
		            Connection conn = getdbConnection();

		            if (conn != null)
		            {
		              databaseup = true;
		              conn.close();

		              // Leaving here skips the 10-second sleep, so a reachable database adds no
		              // delay to the cycle.
		              break;
		            }

		            databaseup = false;
		            createSystemLogs("main", "Database is not up, so it will loop again and will try to re-connect database in 10 sec", true);
		          }
		          catch (Exception ex)
		          {
		            databaseup = false;
		            createSystemLogs("main", "Database is not up, so it will loop again and will try to re-connect database in 10 sec, Error => " + ex.getMessage(), true);
		          }
		          Thread.sleep(10000);
		        }
		       
		        try
		        {
		         // Purges aged status rows before fetching, so rows already past the age limit are
		         // removed rather than published in this cycle.
		         deleteOLDRecords();
		        }
		        catch (Exception ex)
		        {
		          logger.error(Log4jPrintStackTrace(ex));
		          createSystemLogs("main", "Error in Deleting Old Records from pbx.t_recoverystatus table => " + ex, true);
		        }

		        try
		        {		        	
		          // If fetching throws, the list stays the empty one created above and the cycle
		          // is reported as having no data.
		          _SyncDetailsRecovery = getSyncingDetailsRecovery();	        	
		        }
		        catch (Exception ex)
		        {
		          logger.error(Log4jPrintStackTrace(ex));
		          createSystemLogs("main", "Error in Getting Syncing Details => " + ex, true);
		        }

		        // Any pending rows set the pause to zero in the finally block, even if an action
		        // threw, so the next batch of up to 1000 is fetched at once; only an empty fetch
		        // makes the service sleep for __threadSleep.
		        if (_SyncDetailsRecovery.size() > 0)
		        {
		          try
		          {
		            for (SyncDetailsRecovery _data : _SyncDetailsRecovery)
		              performAction(_data);
		          }
		          catch (Exception ex)
		          {
		            logger.error(Log4jPrintStackTrace(ex));
		            createSystemLogs("main", "Error in performAction Function " + ex, true);
		          }
		          finally {
		            createSystemLogs("main", String.valueOf(_SyncDetailsRecovery.size()) + ", Records Found For Syncing, Thread Sleep Time Reduced To : 0 Sec", false);

		            p_threadSleep = 0;
		          }
		        }
		        else
		        {
		          createSystemLogs("main", "*********************************************************************************", false);
		          createSystemLogs("main", "***************** No Data Found For Syncing *************************************", false);
		          createSystemLogs("main", "*********************************************************************************", false);
		        }

		        date = new Date();
		        createSystemLogs("main", "Done, Finished at : " + dateFormat.format(date), false);
		        logger.info("Done, Finished at : " + dateFormat.format(date));
						
		        // Example: with threadsleepcalls unset, an idle cycle sleeps 3000 ms, while a
		        // cycle that handled 5 rows sleeps 0 ms.
		        Thread.sleep(p_threadSleep);
		        createSystemLogs("main", "Thread was Slept for => " + Integer.toString(p_threadSleep), false);
		      }
		      catch (Exception ex)
		      {
		        createSystemLogs("main", "Error in Main Function => " + ex, true);

		        logger.error(Log4jPrintStackTrace(ex));
		      }
		    }
	  }
		
	  /**
	   * Routes one pending row by its request type and returns 0 in every path; any exception,
	   * including one from a null uuid or request type, is caught and logged here so one bad row
	   * does not stop the rest of the batch.
	   */
	  private static int performAction(SyncDetailsRecovery _data)
	  {    
		  logger.info("In performAction()");
		    int _ret = 0;

		    try
		    {
		      long id = _data.getId();
		      String requesttype = _data.getRequesttype();		            
		      String runtime_uuid = _data.getRuntime_uuid();		     
		      String technology = _data.getTechnology();
		      String profile_name = _data.getProfile_name();		      
		      String hostname = _data.getHostname();
		      String uuid = _data.getUuid();		      
		      String metadata  = _data.getMetadata();
		      String remoteip = _data.getRemoteip();
		      String servercode = _data.getServercode();
		      
		      // A row with an empty uuid or an id of zero or less is only logged; its status row
		      // is left in place.
		      if ((!uuid.isEmpty()) && (id > 0))
		      {
		        createSystemLogs("performAction", "requesttype : " + requesttype, false);
		        	        
		          // The u-prefixed request types take the same path as the plain ones; any other
		          // type falls to default and, like the skipped case above, leaves the status row
		          // untouched.
		          switch (requesttype) 
		            {
		              case "uinserted":
		              case "inserted":
		            	  performInsertedAction(id, remoteip, servercode, runtime_uuid, technology, profile_name, hostname, uuid,metadata); 
		            	  break;	              
		              case "udeleted":
		              case "deleted":
		            	  performDeletionAction(id, remoteip, servercode, uuid, profile_name, runtime_uuid);
		            	  break;	              
		              default:
		            	  break;
		            }
		        
		      }
		      else {
		        // Nothing is deleted on this path, so the row remains in pbx.t_recoverystatus.
		        createSystemLogs("performAction", "Empty uuid/id => ", false);
		      }
		    }
		    catch (Exception ex) {
		      createSystemLogs("performAction", "Error in performAction Function => " + ex, true);
		      logger.error(Log4jPrintStackTrace(ex));
		    }

		    return _ret;
	  }

	  /**
	   * Single-method test used with filter; the action methods supply it as anonymous classes
	   * that capture their profile parameter.
	   */
	  public interface Predicate<T> { boolean apply(T type); }

	  /**
	   * Returns a new ArrayList holding the elements of col, in iteration order, for which
	   * predicate returns true; col is not modified and an empty col yields an empty list.
	   */
	  public static <T> Collection<T> filter(Collection<T> col, Predicate<T> predicate)
	  {
	    Collection<T> result = new ArrayList<T>();
	    for (T element : col) {
	      if (predicate.apply(element))
	      {
	        result.add(element);
	      }
	    }
	    return result;
	  }

	  // Doubles single quotes so the value can be embedded in a quoted SQL literal
	  private static String escapeSqlLiteral(String value)
	  {
	    // Example: O'Brien becomes O''Brien; a null input stays null and then appears as the text
	    // null between the quotes where it is concatenated.
	    return value == null ? null : value.replace("'", "''");
	  }

	  /**
	   * Publishes a DELETE on the recovery table for one uuid and runtime uuid to every matching
	   * peer queue, then removes the status row with id p_id. It returns 0 in every path; the
	   * declared SQLException can only come from closing the connection in the finally block. With
	   * no connection available nothing is published or deleted, so the row stays pending.
	   */
	  private static int performDeletionAction(long p_id,String p_remoteip, String p_servercode,String p_uuid, String p_profilename,String runtimeid) throws SQLException
	  {  
		  logger.info("In performDeletionAction Start");
		  actionInfo _actionInfo = new actionInfo();
		  _actionInfo.setStatus(-1);

		  int _ret = 0;
		  int i=0;
		  Connection _conn = null;
		  StringBuilder _messageBuilder = new StringBuilder();
		  Collection<generateProfileMapping> resultList = new ArrayList<>();
		    if (!p_uuid.isEmpty())
		    {
		      try
		      {
		        try {
		        	_conn=getdbConnection();
				} catch (Exception ex) {
				}
		        
		        if (_conn!= null)
		        {
		         
		           try
		            {
		          
		        	 // One message text is built here and reused unchanged for every peer; both
		        	 // values are quote-escaped because they sit inside SQL literals.
		        	 _messageBuilder.append("Delete from recovery where uuid ='"+escapeSqlLiteral(p_uuid)+"' and runtime_uuid = '"+escapeSqlLiteral(runtimeid)+"';");
		      
		        	  if (_messageBuilder.length() > 0) {
		        		
		        		try {
		        			// With an empty mapping list resultList stays empty, which leads to
		        			// the not-configured branch and a direct delete of the status row.
		        			if (_getProfileMappingDetails.size() > 0)
		      	            {
									// Keeps mappings whose profile, or one of its prefixed/suffixed variants, matches the requested profile
									Predicate<generateProfileMapping> matchingProfilePredicate = new Predicate<generateProfileMapping>()
									{
										// Example: a mapping named sales matches requested
										// profiles sales, SALES-rlu, sales-trunk, internal_sales
										// and external_sales, while a request for exactly internal
										// or external matches every mapping.
										public boolean apply(generateProfileMapping _generateProfileMapping)
										{
											if ((!_generateProfileMapping.getProfile_name().equalsIgnoreCase(p_profilename)) &&
											(!(_generateProfileMapping.getProfile_name()+"-rlu").equalsIgnoreCase(p_profilename)) &&
											(!(_generateProfileMapping.getProfile_name()+"-trunk").equalsIgnoreCase(p_profilename)) &&
											(!("internal_" + _generateProfileMapping.getProfile_name()).equalsIgnoreCase(p_profilename)) &&
											(!("external_" + _generateProfileMapping.getProfile_name()).equalsIgnoreCase(p_profilename)) &&
											(!p_profilename.equalsIgnoreCase("external")) && (!p_profilename.equalsIgnoreCase("internal")))
											{
												return false;
											}
											return true;
										}
									};
								  resultList = filter(_getProfileMappingDetails, matchingProfilePredicate);						
								
							  }
		      	        }
		      	        catch (Exception ex)
		      	        {
		      	          createSystemLogs("performDeletionAction", "Error In Filtering getProfileMappingDetails => " + ex.getMessage(), true);
		      	          logger.error(Log4jPrintStackTrace(ex));
		      	        }
		        		    
		        		// No matching peer means there is nothing to relay, so the else branch
		        		// removes the status row at once.
		        		if (resultList.size() > 0)
		        		{
		        			boolean _published = true;
								for (generateProfileMapping data : resultList) {
									String _messagePublisherLog4jPropertyFile = "RealTimeRecoverylog4j";
									// Mappings with an empty server code or profile name are
									// skipped without affecting _published.
									if (!data.getServercode().isEmpty() && !data.getProfile_name().isEmpty()) {
										// Example: peer server code S2 and profile sales give the
										// queue Recovery.S2.sales.
										String _queueName = __activeMQType + "." + data.getServercode() + "."
												+ data.getProfile_name();

										createSystemLogs("performDeletionAction",
												__activeMQServer + " " + _queueName + " " + _messageBuilder.toString(),
												false);
										// A new publisher is created for each peer, always with
										// the same log4j property name.
										MessagePublisher _msgpublisher = new MessagePublisher(
												_messagePublisherLog4jPropertyFile);
										_actionInfo = _msgpublisher.publishMessage(__activeMQServer, _queueName,
												_messageBuilder.toString(), __messageexpirytime);

										// Only status 1 is treated as failure; any other returned
										// status counts as published.
										if (_actionInfo.getStatus() == 1) {
											createSystemLogs("performDeletionAction publishMessage Error => ",
													_actionInfo.getMessage(), true);
											_published = false;
										}
									}
								}
			              // The status row is deleted after the publish loop unless a publish
			              // failed (status 1); then it is kept and retried on the next cycle.
			              if (_published)
			            	  i=executeSqlCommand(_conn, "delete from pbx.t_recoverystatus where id = "+p_id, true);
						} 
		        		else {
							createSystemLogs("performDeletionAction",
									" Profile [" + p_profilename + "] Not Configured for Syncing", false);
							i = executeSqlCommand(_conn, "delete from pbx.t_recoverystatus where id = " + p_id, true);
						}
		        			
		        	  }	 
		        	
		            }
		            catch (Exception ex) {
		              createSystemLogs("performDeletionAction", "Error In Creating ActiveMQ Enteries => " + ex.getMessage(), true);
		              logger.error(Log4jPrintStackTrace(ex));
		            }		         	         	        
		          
		        }
		      }
		      catch (Exception ex)
		      {
		        createSystemLogs("performDeletionAction", "Error => " + ex.getMessage(), true);
		        logger.error(Log4jPrintStackTrace(ex));
		      }
		      finally {
		      	  if (_conn != null)
		            _conn.close();
		      }
		    }
		    logger.info("In performDeletionAction End");
		    return _ret;
	  }
	  
	  /**
	   * Publishes, for each peer mapping that matches p_profile_name, the text of an INSERT into
	   * recovery carrying this row's values and the peer's server code, then deletes the status
	   * row. The insert is not executed against the local database; only its rendered text is
	   * sent. Like the deletion path it returns 0, and its declared SQLException comes from
	   * closing the connection.
	   */
	  private static int performInsertedAction(long p_id,String p_remoteip, String p_servercode, String p_runtime_uuid, String p_technology, String p_profile_name, String p_hostname, String p_uuid, String p_metadata) throws SQLException
	  {    
		  logger.info("In performInsertedAction Start");
		 
		  Collection<generateProfileMapping> resultList = new ArrayList<>();
		  
		  actionInfo _actionInfo = new actionInfo();
		  _actionInfo.setStatus(-1);
		  
		  int _ret = 0;
		  int i=0;
		  Connection _conn = null;
		  PreparedStatement query =null;
		  
		  if (!p_uuid.isEmpty())
		  {
			  
			  try
			  {
				  try {
					  _conn = getdbConnection();
				  } 
				  catch (Exception ex) {				
				   
				  }
				   
				  // Without a connection the method does nothing further, leaving the status row
				  // pending.
				  if (_conn != null)
				  {
					  try
					  {						  
						   // The matching rules are the same as in performDeletionAction, so
						   // inserts and deletions for a profile reach the same peers.
						   if (_getProfileMappingDetails.size() > 0)
				            {
									// Keeps mappings whose profile, or one of its prefixed/suffixed variants, matches the requested profile
									Predicate<generateProfileMapping> matchingProfilePredicate = new Predicate<generateProfileMapping>()
									{
										public boolean apply(generateProfileMapping _generateProfileMapping)
										{
											if ((!_generateProfileMapping.getProfile_name().equalsIgnoreCase(p_profile_name)) &&
											(!(_generateProfileMapping.getProfile_name()+"-rlu").equalsIgnoreCase(p_profile_name)) &&
											(!(_generateProfileMapping.getProfile_name()+"-trunk").equalsIgnoreCase(p_profile_name)) &&
											(!("internal_" + _generateProfileMapping.getProfile_name()).equalsIgnoreCase(p_profile_name)) &&
											(!("external_" + _generateProfileMapping.getProfile_name()).equalsIgnoreCase(p_profile_name)) &&
											(!p_profile_name.equalsIgnoreCase("external")) && (!p_profile_name.equalsIgnoreCase("internal")))
											{
												return false;
											}
											return true;
										}
									};
								  resultList = filter(_getProfileMappingDetails, matchingProfilePredicate);	
								  	    	
									
							  }
				        } 
						catch (Exception ex)
						{
							createSystemLogs("performDeletionAction", "Error In Filtering getProfileMappingDetails => " + ex.getMessage(), false);
							logger.error(Log4jPrintStackTrace(ex));
						}
						
						if (resultList.size() > 0)
			              {
			  				// Seven placeholders are filled per peer; only the seventh, the peer's
			  				// server code, differs from one peer to the next.
			  				String qry = "INSERT INTO recovery(" +
									 				 " runtime_uuid, technology, profile_name," +
									 				 " hostname, uuid, metadata,servercode) " +
									 				 "VALUES (?, ?, ?, ?, ?, ?, ?);";
			  				
							// The metadata passed in is replaced by a fresh read of the status
							// row, because getSyncingDetailsRecovery selects it as an empty
							// literal; getMetaData opens a second connection while _conn is still
							// held.
							p_metadata = getMetaData(p_id);
							boolean _published = true;
							for (generateProfileMapping data : resultList)
							{
								StringBuilder _messageBuilder = new StringBuilder();
								
							// An empty metadata value skips every peer while _published stays
							// true, so the status row is deleted below without anything being
							// published.
							if (!data.getServercode().isEmpty() && !data.getProfile_name().isEmpty() && !p_metadata.isEmpty())
							{				
									// A new prepared statement is created per peer because its
									// text, including that peer's server code, becomes the
									// message.
									query = _conn.prepareStatement(qry);
									query.setString(1, p_runtime_uuid);
									query.setString(2, p_technology);
									query.setString(3, p_profile_name);
							
									query.setString(4, p_hostname);
									query.setString(5, p_uuid);
											
									query.setString(6, p_metadata);
									query.setString(7, data.getServercode());							
										
									// An exception thrown while publishing is logged but does not
									// clear _published; only a status-1 result keeps the status
									// row for a later cycle.
									try
					                {					                
					                  // The driver's rendering of the bound statement is published as the message
					                  _messageBuilder.append(query+";");
					                  if (_messageBuilder.length() > 0) {
								            String _messagePublisherLog4jPropertyFile = "RealTimeRecoverylog4j";
								            
								            // Example: peer server code S3 and profile sales give
								            // the queue Recovery.S3.sales.
								            String _queueName = ""+__activeMQType+"."+data.getServercode()+"."+data.getProfile_name()+"";
								            
								            createSystemLogs("performInsertedAction", __activeMQServer+" "+_queueName+" "+_messageBuilder.toString(), false);

								            MessagePublisher _msgpublisher = new MessagePublisher(_messagePublisherLog4jPropertyFile);
								            _actionInfo = _msgpublisher.publishMessage(__activeMQServer, _queueName, _messageBuilder.toString(), __messageexpirytime);
								            						          
								            if (_actionInfo.getStatus() == 1) 
								            {
								                createSystemLogs("performInsertedAction publishMessage Error => ", _actionInfo.getMessage(), true);
								                _published = false;
								            } 
								        }
													            
									
					                }
					                catch (Exception ex) {
					                  createSystemLogs("performInsertedAction", "Error In Creating ActiveMQ Enteries => " + ex.getMessage(), false);
					                  logger.error(Log4jPrintStackTrace(ex));
					                } 
							}		
						}
							 // As with deletions, the status row is removed once every matched
							 // peer was attempted, unless a publish failed.
							 if (_published)
								 i=executeSqlCommand(_conn,"delete from pbx.t_recoverystatus where id = "+p_id, true);
			              }
			              else
			              {
			                createSystemLogs("performInsertedAction", " Profile ["+p_profile_name+"] Not Configured for Syncing", false);
			                i=executeSqlCommand(_conn, "delete from pbx.t_recoverystatus where id = "+p_id, true);
			              }               
				  }
			  }
			  catch (Exception ex) {
				  createSystemLogs("performInsertedAction", "Error => " + ex.getMessage(), false);
				  logger.error(Log4jPrintStackTrace(ex));	  
			  } finally {
				  if (_conn != null)
						_conn.close();
			  } 
		  }
		  logger.info("In performInsertedAction End");
		  
		  return _ret;
		   
	  }
	  
	  
	  /**
	   * Purges status rows older than __deleterecordolder minutes in two steps: find the largest
	   * id among the old rows, then delete every row whose id is at or below it. This relies on
	   * ids growing with createdon; a newer row with a smaller id than that maximum is removed as
	   * well.
	   */
	  private static void deleteOLDRecords()
			  {
				    try {
				     long id = 0;
							  Connection conn = null;		
							  ResultSet rs = null;
							  PreparedStatement query =null;	
							 
							   // Both sides are cast to timestamp(0), dropping fractional seconds
							   // before comparing. Example: with 60 minutes at 12:00:30, rows
							   // created before 11:00:30 qualify.
							   String qry = "select max(id) id from pbx.t_recoverystatus where createdon::timestamp(0) < now()::timestamp(0) - interval '"+__deleterecordolder+" minutes'";
						        try
						        {
						        	conn = getdbConnection();
						        }
						        catch (Exception ex) {
								  logger.error(Log4jPrintStackTrace(ex));
								  ex.printStackTrace();
								}
								
								
								if(conn!=null)
								{
									try
									{
												query = conn.prepareStatement(qry);
											createSystemLogs("deleteOLDRecords", query.toString() + ", " + Integer.toString(__deleterecordolder), false);
									   rs = query.executeQuery();
									   // max() returns one row even when nothing qualifies; its
									   // SQL NULL reads as 0 through getLong, which the check
									   // below treats as nothing to delete.
									   while (rs.next()) {
									     id = rs.getLong("id");
									   }
										
									   qry = "";
								       query = null;
								       
								       if (id > 0)
								       {
								         // Example: if the qualifying rows have ids 1 to 500, id
								         // is 500 and every row with an id up to 500 is deleted in
								         // a single statement.
								         qry = "delete from pbx.t_recoverystatus where id <= ?";
								         
								         query = conn.prepareStatement(qry);									        	        
								        
								         query.setLong(1, id);
								         createSystemLogs("deleteOLDRecords", query.toString(), false);
								         int rowsAffected = query.executeUpdate();
								         createSystemLogs("deleteOLDRecords", String.valueOf(rowsAffected) + " Row(s) Deleted from pbx.t_recoverystatus", false);

								       }
								       else
								       {
								         createSystemLogs("deleteOLDRecords", " No Row(s) Found For Deletion from pbx.t_registrationstatus", false);
								       }

								       if (query != null) {
								         query.close();
								       }

								       if (rs != null)
								         rs.close();
									}
									  catch (SQLException ex) {
											    ex.printStackTrace();
											    logger.error(Log4jPrintStackTrace(ex));
										}
										finally {
											try {
												conn.close();
												} 
											catch (SQLException ex) {
													ex.printStackTrace();
													logger.error(Log4jPrintStackTrace(ex));
												  }
											}
								}
							  
						  
						  
						} catch (Exception ex) {
							logger.error(Log4jPrintStackTrace(ex));
						  createSystemLogs("deleteOLDRecords", "Error in deleteOLDRecords() => " + ex, true);
						}

			  }
	  /**
	   * Fetches the next batch of pending status rows, lowest id first, capped at 1000 per call.
	   * It returns an empty list when no connection is available or a query fails, which main
	   * treats as an idle cycle.
	   */
	  private static  List<SyncDetailsRecovery> getSyncingDetailsRecovery()
	  {
	    List<SyncDetailsRecovery> returnValue = new ArrayList<SyncDetailsRecovery>();

	    try {
	      Connection conn = null;
	      ResultSet rs = null;
	      PreparedStatement query = null;	
	    	
	      // uuid is selected twice, once as uniquecallid, and metadata, remoteip and servercode
	      // are selected as empty strings; performInsertedAction reads the metadata separately and
	      // peer details come from the mapping list.
	      String qry = "select id,uuid uniquecallid,requesttype,runtime_uuid,technology,profile_name," +
									 "hostname,uuid,'' metadata,'' remoteip, '' servercode" ;
	      // A row is pending when datasynced is not 't', datasyncedtoip is null or empty, and
	      // profile_name is non-empty; under SQL rules a NULL datasynced makes the first test
	      // unknown, so such rows are not selected.
	      qry = qry+" from pbx.t_recoverystatus  where datasynced <> 't' AND COALESCE(datasyncedtoip, '') = '' and coalesce(profile_name,'') <> ''" +
									 " order by id limit 1000;";
	      	      
	       try
	        {
	         conn=getdbConnection();
	        	
	         }
			catch (Exception ex) {			  
			  logger.error(Log4jPrintStackTrace(ex));
			  ex.printStackTrace();
			}
			
	        if(conn!=null)
	        {
	        	 try {
	 	        		 
	        		query=conn.prepareStatement(qry);
	        		
	 		       
	 		        createSystemLogs("getSyncingDetailsRecovery", query.toString(), false);		

	 		        rs = query.executeQuery();
	 		        
	 		        while (rs.next()) {
	 		          // Columns are read by alias into the constructor in the same order as the
	 		          // select list.
	 		          SyncDetailsRecovery _SyncDetails = new SyncDetailsRecovery(rs.getLong("id"), rs.getString("uniquecallid"), rs.getString("requesttype"), rs.getString("runtime_uuid"), rs.getString("technology"), rs.getString("profile_name"), rs.getString("hostname"), rs.getString("uuid"), rs.getString("metadata"), rs.getString("remoteip"), rs.getString("servercode"));

	 		          returnValue.add(_SyncDetails);
	 		        }


	 		       if (query != null)
	 		          query.close();
	 		      
	 		       if (rs != null)
	 		          rs.close();
	 				
	 		      }
	        	catch (SQLException ex) {
	 			     ex.printStackTrace();
	 			     logger.error(Log4jPrintStackTrace(ex));
	 			}
	 			finally {
	 				try {
	 					conn.close();
	 					} 
	 				catch (SQLException ex) {
	 				    ex.printStackTrace();
	 				    logger.error(Log4jPrintStackTrace(ex));
	 					}
	 				}
	 			
	        }
	      
	    } catch (Exception ex) {
	      logger.error(Log4jPrintStackTrace(ex));
	      createSystemLogs("getSyncingDetailsRecovery", "Error in Getting Syncing Details => " + ex, true);
	    }
	    return returnValue;
	  }
	  
	  /**
	   * Fetches pending rows from the view pbx.view_getsyncingdetailsrecovery for this server as
	   * the source, with no row cap; the polling loop calls getSyncingDetailsRecovery instead.
	   */
	  private static  List<SyncDetailsRecovery> getSyncingDetailsRecovery_OLD()
	  {
	    List<SyncDetailsRecovery> returnValue = new ArrayList<SyncDetailsRecovery>();

	    try {
	      Connection conn = null;
	      ResultSet rs = null;
	      PreparedStatement query = null;	
	    	
	      String qry = "select id,uniquecallid,requesttype,runtime_uuid,technology,profile_name,hostname,uuid,metadata,remoteip,servercode from pbx.view_getsyncingdetailsrecovery ";
	      qry = qry+" where sourceservercode = ?";
	      qry = qry+ " order by id";
	       try
	        {
	         conn=getdbConnection();
	        	
	         }
			catch (Exception ex) {			  
			  logger.error(Log4jPrintStackTrace(ex));
			  ex.printStackTrace();
			}
			
	        if(conn!=null)
	        {
	        	 try {
	 	        		 
	        		 query=conn.prepareStatement(qry);
	        		query.setString(1, __serverCode);
	 		       
	 		        createSystemLogs("getSyncingDetailsRecovery", query.toString(), false);		

	 		        rs = query.executeQuery();
	 		        
	 		        while (rs.next()) {
	 		          SyncDetailsRecovery _SyncDetails = new SyncDetailsRecovery(rs.getLong("id"),rs.getString("uniquecallid"),rs.getString("requesttype"),rs.getString("runtime_uuid"),rs.getString("technology"),rs.getString("profile_name"), rs.getString("hostname"), rs.getString("uuid"), rs.getString("metadata"), rs.getString("remoteip"), rs.getString("servercode"));

	 		          returnValue.add(_SyncDetails);
	 		        }


	 		       if (query != null)
	 		          query.close();
	 		      
	 		       if (rs != null)
	 		          rs.close();
	 				
	 		      }
	        	catch (SQLException ex) {
	 			     ex.printStackTrace();
	 			     logger.error(Log4jPrintStackTrace(ex));
	 			}
	 			finally {
	 				try {
	 					conn.close();
	 					} 
	 				catch (SQLException ex) {
	 				    ex.printStackTrace();
	 				    logger.error(Log4jPrintStackTrace(ex));
	 					}
	 				}
	 			
	        }
	      
	    } catch (Exception ex) {
	      logger.error(Log4jPrintStackTrace(ex));
	      createSystemLogs("getSyncingDetailsRecovery", "Error in Getting Syncing Details => " + ex, true);
	    }
	    return returnValue;
	  }	  
	  /**
	   * Builds the peer list: for each profile mapped to this server code, finds every other
	   * server code mapped to the same profile and joins it to that server's node ip. Example: if
	   * this server S1 and servers S2 and S3 all map profile sales, the result holds sales with S2
	   * and sales with S3, each with its node ip. A profile mapped twice to this server yields its
	   * peers twice, and a server absent from m_nodeconfiguration is dropped by the inner join.
	   */
	  private static  List<generateProfileMapping> GenerateProfileMapping()
	  {
	    String _profile_Name = "";
	    List<generateProfileMapping> returnValue = new ArrayList<generateProfileMapping>();       

	    try {
	            
	      Connection conn = null;
	      ResultSet rs = null;
	      ResultSet rs1 = null;
	      PreparedStatement query = null;

	      
	      String qry = "select profile_name from pbx.m_profilemapping  where servercode = ? and coalesce(profile_name,'') <> ''";

	      try
	        {
	         conn=getdbConnection();
	        	
	         }
			catch (Exception ex) {			  
			  logger.error(Log4jPrintStackTrace(ex));			
			}
			
	        if(conn!=null)
	        {
	        	 try {
	 	        		 
	        		query=conn.prepareStatement(qry);
	        		query.setString(1, __serverCode);
	 		       
	 		         createSystemLogs("GenerateProfileMapping", " Get All Profiles : " + query.toString(), false);		

	 		        rs = query.executeQuery();
	 		        
	 		      // The outer result set keeps being read while the inner queries run on the same
	 		      // connection, with query repointed to each inner statement.
	 		      while (rs.next())
	 		      {
	 		        _profile_Name = rs.getString("profile_name");
	 		        query = null;
	 		        qry = "";

	 		        // The outer query already excludes null and empty names, so this check only
	 		        // guards the inner lookup a second time.
	 		        if (!_profile_Name.isEmpty())
	 		        {
	 		          qry = "select a.profile_name,a.servercode,node.nodeip AS remoteip from pbx.m_profilemapping  a JOIN pbx.m_nodeconfiguration node ON a.servercode::text = node.servercode::text where a.profile_name = ? and a.servercode <> ?";
	 		        	query=conn.prepareStatement(qry);
	 		        	query.setString(1, _profile_Name);
	 		        	query.setString(2, __serverCode);
	 		          createSystemLogs("GenerateProfileMapping", " Get Other Server Details : " + query.toString(), false);

	 		          rs1 = query.executeQuery();
	 		          while(rs1.next())
	 		          {
	 		          generateProfileMapping _generateProfileMapping = new generateProfileMapping(rs1.getString("profile_name"), rs1.getString("servercode"), rs1.getString("remoteip"));

	 		          returnValue.add(_generateProfileMapping);
	 		          }
	 		        }
	 		      }
	 		    }
				  catch (SQLException ex) {
					 
				      logger.error(  Log4jPrintStackTrace(ex));
					}
					finally {
						try {
							   if (query != null)
							        query.close();

							      if (rs != null)
							        rs.close();

							      if (rs1 != null)
							        rs1.close();
							      
							      conn.close();
							}catch (SQLException ex) {								 
							      logger.error(Log4jPrintStackTrace(ex));
							    }
						
						}
	        }
	      		 
	    } catch (Exception ex) {
	      logger.error(Log4jPrintStackTrace(ex));
	      createSystemLogs("GenerateProfileMapping", "Error in Getting Profile Details => " + ex, true);
	    }
	    return returnValue;
	  }
	
	  /**
	   * Returns the metadata of the status row with id p_id, or an empty string when the row is
	   * missing, the column is null (coalesced in SQL) or the lookup fails; it opens and closes
	   * its own connection.
	   */
	  private static String getMetaData(long p_id)
	  {
	    String _metaData = "";

	    try
	    {
	    	Connection conn = null;
		      ResultSet rs = null;
		      PreparedStatement query = null;	 
		      
		      String qry = "select coalesce(metadata,'') metadata from pbx.t_recoverystatus  where id = ?";
		  	 try
		        {
		         conn=getdbConnection();
		        	
		         }
				catch (Exception ex) {			  
				  logger.error(Log4jPrintStackTrace(ex));
				  ex.printStackTrace();
				}
				
				 if(conn!=null)
			        {
				 
				 try {
			 	        		 
        		query=conn.prepareStatement(qry);        		
        		query.setLong(1, p_id);
 		       
 		        createSystemLogs("getMetaData", " Get Value For MetaData  : " + query.toString(), false);		

 		        rs = query.executeQuery();
 		        
 		        // If several rows matched, the last one read would be returned.
 		        while (rs.next())
 		        {
 		          _metaData = rs.getString("metadata");
 		        }
 				
 		      }
        	catch (SQLException ex) {     
     		    
      		    ex.printStackTrace();
      		    logger.error(Log4jPrintStackTrace(ex));      		
      		}
      			finally {
      				try {
      					if (query != null)
      						query.close();

      					if (rs != null)
      						rs.close();

      					conn.close();
      					} 
      				catch (SQLException ex) {
      		
      				    ex.printStackTrace();
      				    logger.error(Log4jPrintStackTrace(ex));
      					}
      				}
			 		     
			}
	    }
	    catch (Exception ex) {
	      logger.error(Log4jPrintStackTrace(ex));
	      createSystemLogs("GenerateProfileMapping", "Error in Getting Profile Details => " + ex, true);
	    }
	    return _metaData;
	  }

	  /**
	   * Returns true when input parses as a Java int; anything else, including null, empty text or
	   * a value outside the int range, returns false after its stack trace is logged.
	   */
	  private static boolean isNumber(String input)
	  {
	    boolean _ret = false;
	    int value=0;

	    try
	    {
	      value = Integer.parseInt(input);
	      
	      _ret = true;
	    } catch (Exception ex) {
	      _ret = false;
	      logger.error(Log4jPrintStackTrace(ex));
	    }

	    return _ret;
	  }	  
	  /**
	   * Shared logging helper: error entries carry an Error in[method] prefix and go to ERROR, all
	   * others carry an Info Message prefix and go to INFO.
	   */
	  private static  void  createSystemLogs(String method, String message, boolean iserror)
	  {
	     if(iserror)
	        logger.error("Error in["+method+"] => " + message);
	      else
	          logger.info("Info Message : ["+method+"] => " + message);
	    }
	
	  /**
	   * Reports whether public.recovery has a servercode column: 1 when information_schema lists
	   * exactly one, otherwise 0, including when no connection is available or the query fails.
	   */
	  private static int CheckServerCodeColumnInTable()
	  {
		  int _ret = 0;
		    try
		    {
		    	 Connection conn = null;
			      ResultSet rs = null;
			      PreparedStatement query = null;
			    
		      String qry = "select count(*) cnt from information_schema.columns where table_schema = 'public' and table_name = 'recovery' and column_name = 'servercode';";

		    	 try
			        {
			         conn=getdbConnection();
			        	
			         }
					catch (Exception ex) {			  
					  logger.error(Log4jPrintStackTrace(ex));
					  ex.printStackTrace();
					}
					
					 if(conn!=null)
				     {	 
					
						 try {
					        		 
			        		query=conn.prepareStatement(qry);
			              rs = query.executeQuery();

			              while (rs.next()) {
			                // Example: a count of 1 gives 1, while a count of 0 gives 0.
			                _ret = ((rs.getInt("cnt") == 1) ? 1 : 0);
			              }

			              if (query != null)
			                query.close();

			              if (rs != null)
			                rs.close();
			            }
					      catch (SQLException ex) {     
					   		    
					    		    ex.printStackTrace();
					    		    logger.error(Log4jPrintStackTrace(ex));
					    		}
						
					    		 finally {
					    				try {
					    					conn.close();
					    					}
					    			catch (SQLException ex) {
						    	
					    				    ex.printStackTrace();				    
					    				 logger.error("Error in Query "+query.toString()+ Log4jPrintStackTrace(ex));  
					    					}
					    				}
				            	   
				           }
			      
			    } catch (Exception ex) {
			      logger.error(Log4jPrintStackTrace(ex));
			      createSystemLogs("getSyncingDetails", "Error in Getting Syncing Details => " + ex, true);
			    }
			    
		    return _ret;
	  }
	  
	}
