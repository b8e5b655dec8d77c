/*
 * Runs as a standalone service: it loads settings from a properties file, waits until a pooled
 * database connection can be opened, then reads the profiles hosted on other server codes and
 * starts one thread per profile. Each thread loops forever, pulling a batch of messages from that
 * profile's queue on the node's ActiveMQ broker and then stamping the profile's last recovery
 * epoch in the database. The threads share the static settings, which readConfig fills in before
 * any thread starts. Connections all come from the static allDataSources.dataSourceSwitch pool.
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
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * All members are static, so the settings loaded once in main are shared by every subscriber
 * thread.
 */
public class RecoverySubscriberAMQ {

	/**
	 * Kept only as a reference to the data source object built at startup; connections are taken
	 * from allDataSources.dataSourceSwitch, not from this field.
	 */
	static allDataSources allDB;
	
	private static String jdbcDriver = "";
	private static String jdbcUrl="";
	private static String jdbcUser="";
	private static String jdbcPassword ="";
	/**
	 * Server code of this host; it is excluded from the node query and also forms the middle part
	 * of every queue name.
	 */
	private static String __serverCode = "";
	private static final Logger logger = Logger.getLogger(RecoverySubscriberAMQ.class);
	/**
	 * First part of the queue name, so a profile "P7" on server code "S1" reads from
	 * "Recovery.S1.P7".
	 */
	private static String __activeMQType = "Recovery";
	/**
	 * Controls the startup loop in main; it is cleared at the start of each pass and set again
	 * only when an exception reaches main's outer catch.
	 */
	private static boolean __runloop = true;
	/**
	 * Delays and timeouts in milliseconds; each keeps its default here unless its key appears in
	 * the config file.
	 */
	private static long __waitformessage = 30000;
	private static long __exceptiondelay = 30000;
	private static long __nomessagedelay = 3000;
	private static long __norludelay = 30000;
	
	
	
	/**
	 * Batch size handed to MessageSubscriber for each subscribe call.
	 */
	private static long __readmessagebatch = 5000 ;
	
	
	/**
	 * Any failure to read the XML file is swallowed, so the service still starts, with log4j in
	 * whatever state it was already in.
	 */
	public static void Log4jPropertyConfigurator(){
		try{
			DOMConfigurator.configure("/etc/coraltelecom/RecoverySubscriberlog4j.xml"); 
		}catch(Exception e){}
	}
	
	 /**
	  * Returns the full stack trace as text for a single log entry; if rendering the trace throws,
	  * that exception's message is returned instead.
	  */
	 public static String Log4jPrintStackTrace(Exception ex) {
		 String _ret ="";
		 try {
			 StringWriter sw = new StringWriter();
			 ex.printStackTrace(new PrintWriter(sw));
			 _ret = sw.toString(); // stack trace as a _ret
		 }catch(Exception e) {
			 _ret = e.getMessage();
		 }
		return _ret;
	}

	 
		/**
		 * Returns true once the file has been read, even when optional keys are missing or
		 * malformed; only an I/O error on opening or reading gives false, and main then stops.
		 */
		private static boolean readConfig() {
			 Properties prop = new Properties();
				InputStream input = null;
				boolean sucess = false;
				String fileName = "/etc/coraltelecom/callserver.manager.conf";
				try {
					input = new FileInputStream(fileName);
					// load a properties file
					prop.load(input);
					jdbcDriver =prop.getProperty("db.driver");
					jdbcUrl = prop.getProperty("db.switchserverurl");
					jdbcUser = prop.getProperty("db.switchserveruser");
					jdbcPassword=prop.getProperty("db.switchserverpassword");
					__serverCode = prop.getProperty("servercode");
					
					// Each optional key follows the same pattern: a missing key keeps the current
					// value, and a value that does not parse falls back to the default, e.g.
					// "45000" gives 45000 but "45s" gives 30000. Integer.parseInt is used, so a
					// value beyond the int range also falls back.
					if (prop.getProperty("waitformessagecalls") !=null) {
						try {
							__waitformessage =  Integer.parseInt(prop.getProperty("waitformessagecalls"));
						}catch(Exception ex) {
							__waitformessage =  30000;
						}
					}
					
					if (prop.getProperty("exceptiondelay") !=null) {
						try {
							__exceptiondelay =  Integer.parseInt(prop.getProperty("exceptiondelay"));
						}catch(Exception ex) {
							__exceptiondelay =  30000;
						}
					}
					
					if (prop.getProperty("nomessagedelay") !=null) {
						try {
							__nomessagedelay =  Integer.parseInt(prop.getProperty("nomessagedelay"));
						}catch(Exception ex) {
							__nomessagedelay =  3000;
						}
					}
					
					
					if (prop.getProperty("norludelay") !=null) {
						try {
							__norludelay =  Integer.parseInt(prop.getProperty("norludelay"));
						}catch(Exception ex) {
							__norludelay =  30000;
						}
					}
					
					if (prop.getProperty("readmessagebatchcalls") !=null) {
						try {
							__readmessagebatch =  Integer.parseInt(prop.getProperty("readmessagebatchcalls"));
						}catch(Exception ex) {
							__readmessagebatch =  5000;
						}
					}
					// Reached only when the load succeeded; getProperty returns null for a missing
					// servercode, which main checks next.
					sucess = true;
				} catch (IOException ex) {
					System.out.println("Exception at loading config Error:" + ex.getMessage());
					logger.error("Exception at loading config =>"+Log4jPrintStackTrace(ex));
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
		 * Returns 0 when the update ran and 1 when no connection was available or the statement
		 * failed; callers in this class ignore the result. The connection is closed in finally on
		 * both outcomes.
		 */
		public static  Integer executeSqlCommand(String sqlCommands, boolean print) {
			if (!print) {
				print = true;
			}
			if (print) {
				createSystemLogs("executeSqlCommand", "Executing Sql Statement in DB => "+sqlCommands,false);
			}
					Integer _ret = 1;
					Connection conn = getdbConnection();
					Statement stmt = null;
				if (conn != null){
					try{
						stmt = conn.createStatement();
						stmt.executeUpdate(sqlCommands);
						_ret = 0;
						if (print) {
							createSystemLogs("executeSqlCommand","Statement Successfully Executed",false);
						}
					}catch(SQLException ex){
						createSystemLogs("executeSqlCommand","Executing Sql Statement in DB => "+ex.getMessage(),true);
						ex.printStackTrace();
						logger.error(Log4jPrintStackTrace(ex));
						
					}finally {
						try {
							conn.close();
						}catch(SQLException ex) {
							ex.printStackTrace();
							logger.error(Log4jPrintStackTrace(ex));
							
						}
					}
				}else{
					createSystemLogs("executeSqlCommand","Executing Sql Statement in DB =>  (null) Invalid Connection ",true);
				}
				return _ret;
		}	

		
		/**
		 * Returns null when the pool field is unset or getConnection throws, so every caller must
		 * check for null before use.
		 */
		private static Connection getdbConnection() {
			Connection conn = null;
			try{
				if (allDataSources.dataSourceSwitch != null) {
					conn = allDataSources.dataSourceSwitch.getConnection();
				}
			} catch( SQLException ex ) {
				logger.error(Log4jPrintStackTrace(ex));
				createSystemLogs("getdbConnection","Exception at Create DbConnection() Error:" + ex.getMessage(),true);
			}
			return conn;	
		}
		
		@SuppressWarnings("unused")
		private static Connection getdbConnection_old() {
			Connection conn = null;
			try{
				Class.forName(jdbcDriver); // load the database class
				try {
					conn = DriverManager.getConnection(jdbcUrl,jdbcUser,jdbcPassword);
				} catch( SQLException ex ) {
					logger.error(Log4jPrintStackTrace(ex));
					createSystemLogs("getdbConnection","Exception at Create DbConnection() Error:" + ex.getMessage(),true);
				}
			}catch(ClassNotFoundException ex){
				logger.error(Log4jPrintStackTrace(ex));
				createSystemLogs("getdbConnection","Exception at Create DBClass Error:",true);
			}
			return conn;	
		}
		
		
		private static String[] readfullcommmand( String cmd )
		{
		  String[] returnValue = new String[3];
		  returnValue[0] =  "/bin/bash";
		  returnValue[1] = "-c";
		  returnValue[2] = cmd;
		  return returnValue;
		}
		
		
		
		/**
		 * Startup order matters: logging is configured first, then the data sources are built,
		 * then the config is read; a read failure or an empty server code logs a finish line and
		 * returns before any thread starts.
		 */
		public static void main(String[] args) {
			
			Log4jPropertyConfigurator();
			DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			java.util.Date date = new java.util.Date();
			createSystemLogs("main","############### SERVICE RE-STARTED AT : "+dateFormat.format(date)+" ################ , Version : " + new VersionInfo().getVersioninfo(),true);
			

			try {
				allDB = new allDataSources("RecoverySubscriber","calls");
			} catch (Exception ex) {
				logger.error("Error in Setting allDataSources " + ex.getMessage(),ex);
			}
			
			if (!readConfig()){
				createSystemLogs("main","Error to read config parameter",true);
				date = new java.util.Date();
				createSystemLogs("main","Done, Finished at : "+dateFormat.format(date),false);
				logger.info("Done, Finished at : "+dateFormat.format(date));
				return;
			}
			
			if (__serverCode == null || __serverCode.length() == 0) {
				createSystemLogs("main","Server Code is not defined in Callserver.Manager.Conf",true);
				date = new java.util.Date();
				createSystemLogs("main","Done, Finished at : "+dateFormat.format(date),false);
				logger.info("Done, Finished at : "+dateFormat.format(date));
				return;
			}
			
			
			// With the flag cleared at the top, this loop normally runs once; it repeats only if
			// an exception escapes the body, such as an interrupt during the sleep below.
			while(__runloop) {
				__runloop = false;
				createSystemLogs("main","main in While Loop : , Version : " + new VersionInfo().getVersioninfo(),false);
				try {
					createSystemLogs("main","*****************************************************************************************",false);
					List<NodeInformation> nodeDetails = new ArrayList<NodeInformation>();
					dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					date = new java.util.Date();
					createSystemLogs("main","Process Started at : "+dateFormat.format(date),false);
					boolean databaseup = false;
					// Polls until the pool hands out a connection; the break skips the 10 second
					// sleep once one is found, and the probe connection is closed straight away.
					while(!databaseup) {
						createSystemLogs("main","Checking is Database Up or Not in while loop",false);
						try {
							Connection conn = getdbConnection();
							if (conn !=null) {
											databaseup = true;
											conn.close();
											break;
							}else {
								databaseup = false;
								createSystemLogs("main","Database is not up, so it will loop again and will try to re-connect database in 10 sec",true);
							}
						}catch (Exception ex) {
							databaseup = false;
							createSystemLogs("main","Database is not up, so it will loop again and will try to re-connect database in 10 sec, Error => " + ex.getMessage(),true);
						}
						Thread.sleep(10000);
					}
					
					try {
						// getNodeInformation returns an empty list on any failure, so a database
						// error here ends up in the "no node details" branch rather than in the
						// catch.
						nodeDetails = getNodeInformation();
						if (nodeDetails.size() > 0 ) {
							// Each thread captures its own final loop variable and never returns
							// while its profile has a broker address, so main can return after
							// starting them while the JVM stays alive on these non-daemon threads.
							for (final NodeInformation _data : nodeDetails) {
								try {
									Thread subscriberThread = new Thread(new Runnable() {
									     public void run()
									     {
									    	 CallMessageSubscriber(_data.getProfile_name(),_data.getVirtualip(),_data.getRlustatus());
									     }
									});
									subscriberThread.start();
								}catch(Exception ex) {
									createSystemLogs("main","Error in CallMessageSubscriber Function For Profile => "+_data.getProfile_name()+", IP => "+_data.getVirtualip()+", Rlu Status => "+_data.getRlustatus()+", Error => "+ex,true);
									logger.error(Log4jPrintStackTrace(ex));
								}
							}
						}else {
							createSystemLogs("main","*********************************************************************************",false);
							createSystemLogs("main","**************** No Node Details Found for Subscribing the Message **************",false);
							createSystemLogs("main","*********************************************************************************",false);
						}
						
					}catch(Exception ex) {
						createSystemLogs("main","Error in Getting Node Details => "+ex,true);
						logger.error(Log4jPrintStackTrace(ex));
					}
					
					// dateFormat was rebuilt inside the loop, so this line uses the same pattern
					// as the startup line.
					date = new java.util.Date();
					createSystemLogs("main","Done, Finished at : "+dateFormat.format(date),false);
				}catch(Exception ex) {
					createSystemLogs("main","Error in Main Function => "+ex,true);
					logger.error(Log4jPrintStackTrace(ex));
					if (!__runloop) {
						__runloop = true;
						createSystemLogs("CallMessageSubscriber"," __runloop Set To => true",false);
					}
				}
			}
			
		
					
		}
		
		
		/**
		 * Lists profiles whose RLU server has a non-empty virtual IP, on nodes with a server code
		 * other than this one. The node IP is preferred over the virtual IP when both exist.
		 */
		private static List<NodeInformation> getNodeInformation() {
			List<NodeInformation> returnValue = new ArrayList<NodeInformation>();
			try {
				
				
				Connection conn = null;
				ResultSet rs = null;
				PreparedStatement query=null;
				String qry = "select a.id,a.profile_name,coalesce(c.nodeip,b.virtualip)virtualip,coalesce(b.currentstatus,'') rlustatus from pbx.m_profilemapping a inner join  pbx.m_control_rluserver b on a.profile_name = b.rlucode and coalesce(b.virtualip,'') <> '' inner join pbx.m_nodeconfiguration c on a.servercode = c.servercode where c.servercode <> ?  and coalesce(a.profile_name,'') <> ''";
				
				try {
					conn = getdbConnection();
				} catch (Exception ex) {
					logger.error(Log4jPrintStackTrace(ex));
					ex.printStackTrace();
				} 	
				if(conn != null) {
						
	
						try {
							query = conn.prepareStatement(qry);
							// Binds this host's server code, which keeps its own profiles out of
							// the list.
							query.setString(1, __serverCode);
							createSystemLogs("getNodeInformation", query.toString(),false);
							rs = query.executeQuery();
							while(rs.next()){
								// trim() is called on virtualip and rlustatus; the query never returns
								// either as null.
								NodeInformation  _nodeDetails = new NodeInformation(rs.getLong("id"),rs.getString("profile_name"),rs.getString("virtualip").trim(),rs.getString("rlustatus").trim());
								returnValue.add(_nodeDetails);
							}
							
							if(query != null) {
								query.close();
							}
							if(rs != null) {
								rs.close();
							}
							
						}catch(SQLException ex){
							ex.printStackTrace();
							logger.error(Log4jPrintStackTrace(ex));
						}finally {
							try {
								conn.close();
							}catch(SQLException ex) {
								ex.printStackTrace();
								logger.error(Log4jPrintStackTrace(ex));
							}
						}
						
				}
	
			}catch(Exception ex) {
				logger.error(Log4jPrintStackTrace(ex));
				createSystemLogs("getNodeInformation","Error in Getting Node Details => "+ex,true);
			}
			return returnValue;
		}
		
		
		
		/**
		 * Builds the broker URL from the node address, then loops for the life of the thread. An
		 * empty address leaves the URL empty, so the loop is skipped and the thread ends after
		 * logging.
		 */
		private static void  CallMessageSubscriber(String p_profileName,String p_activemqServerIp,String p_rluStatus) {
			
			String __activeMQServer = "";
			MessageSubscriber obj ;
			actionInfo _actionInfo = new actionInfo();

				try {
					if (!p_activemqServerIp.isEmpty()) {
						String _protocol = "tcp://" ;
						String _port = ":9890";
						__activeMQServer = _protocol + p_activemqServerIp+_port;
						__activeMQServer = __activeMQServer.trim();
						createSystemLogs("CallMessageSubscriber", "["+p_profileName+"]"+"ActiveMQ Server : "+__activeMQServer,false);	
					}else {
						createSystemLogs("CallMessageSubscriber", "["+p_profileName+"]"+"Please Pass ActiveMQ Server Ip Address",true);
						System.out.println("["+p_profileName+"]"+"Please Pass ActiveMQ Server Ip Address");
					}
				}catch(Exception ex) {
					createSystemLogs("CallMessageSubscriber", "["+p_profileName+"]"+"Error in fetching Management Ip :" + ex.getMessage(),true);
				}
				
				
	
				try {
					// A null argument throws here and is caught below, which also ends the thread.
					if (!__activeMQServer.isEmpty() && !p_profileName.isEmpty()) {
						
							
							while(true) {
								try {
									// the status is fixed, so every profile is handled as backup
									String __rluStatus = "backup";
									createSystemLogs("CallMessageSubscriber", "["+p_profileName+"]"+"RLU Status : "+__rluStatus,false);
									if (__rluStatus.equalsIgnoreCase("FATALCONNERROR")) {
										createSystemLogs("CallMessageSubscriber", " FATALCONNERROR : Error in Execution DB Statement, Fatal Error , Going to Sleep For 10000 (ms) : ",true);
										Thread.sleep(10000);
										continue;
									}else if(__rluStatus.equalsIgnoreCase("NOCONN")) {
										createSystemLogs("CallMessageSubscriber", " NOCONN : No DB Conenction Established , Going to Sleep For 10000 (ms) : ",true);
										Thread.sleep(10000);
										continue;
									}else if(__rluStatus.equalsIgnoreCase("master") || __rluStatus.isEmpty()) { //Check   RLU is master or not
										createSystemLogs("CallMessageSubscriber", "["+p_profileName+"]"+"RLU Status : "+__rluStatus+ " Going to Sleep For (ms) : "+__norludelay,false);
										
										try {
											String _sql = "update pbx.m_control_rluserver set lastrecoveryepoch = extract(epoch from now()::timestamp(0) with time zone) where coalesce(rlucode,'') = '"+p_profileName.replace("'", "''")+"'";
											executeSqlCommand(_sql,true);
										}catch(Exception ex) {
											createSystemLogs("CallMessageSubscriber", "["+p_profileName+"]"+"Error in Updaing Profile lastrecoveryepoch Column for MessageSubscriber Result : 1 Status  , "+" Going to Sleep For (ms) : "+__exceptiondelay+" , Error : "+ex,true);
										}finally {
											Thread.sleep(__norludelay);
										}
										
										
										continue;
									}else { //RLU is backup
										try {
											// Queue name joins type, this server code and profile
											// with dots, e.g. "Recovery.S1.P7".
											String _queueName = __activeMQType + "." + __serverCode + "." + p_profileName;
											createSystemLogs("CallMessageSubscriber", "["+p_profileName+"]"+"ActiveMQ Server : "+__serverCode+" Queue Name : "+_queueName,false);
											// A new subscriber object is built on each pass, so no
											// subscriber state carries over between batches.
											obj = new MessageSubscriber("RecoverySubscriberlog4j");
											// The wait time and batch size come from the config;
											// the returned status decides the pause before the
											// next pass.
											_actionInfo = obj.subscribMessage(__activeMQServer, _queueName,"RecoverySubscriberAMQ",__waitformessage,__readmessagebatch);
											
											// Status 0 stamps the epoch and waits the short
											// no-message delay (3000 ms by default); status 1
											// stamps it and waits the exception delay. The sleeps
											// are in finally so they run even when the update
											// throws. Any other status skips both branches, and
											// the loop subscribes again at once.
											if (_actionInfo.getStatus() == 0){
												createSystemLogs("CallMessageSubscriber", " MessageSubscriber Result : 0 , Going to Sleep For (ms) : "+__nomessagedelay,false);
												try {
													String _sql = "update pbx.m_control_rluserver set lastrecoveryepoch = extract(epoch from now()::timestamp(0) with time zone) where coalesce(rlucode,'') = '"+p_profileName.replace("'", "''")+"'";
													executeSqlCommand(_sql,true);
												}catch(Exception ex) {
													createSystemLogs("CallMessageSubscriber", "["+p_profileName+"]"+"Error in Updaing Profile lastrecoveryepoch Column for MessageSubscriber Result : 0 Status  , "+" Going to Sleep For (ms) : "+__nomessagedelay+" , Error : "+ex,true);
												}finally {
													Thread.sleep(__nomessagedelay);
												}
												

											}else if(_actionInfo.getStatus() == 1){
												createSystemLogs("CallMessageSubscriber", " MessageSubscriber Result : 1 , Going to Sleep For (ms) : "+__exceptiondelay,false);
												try {
													String _sql = "update pbx.m_control_rluserver set lastrecoveryepoch = extract(epoch from now()::timestamp(0) with time zone) where coalesce(rlucode,'') = '"+p_profileName.replace("'", "''")+"'";
													executeSqlCommand(_sql,true);
												}catch(Exception ex) {
													createSystemLogs("CallMessageSubscriber", "["+p_profileName+"]"+"Error in Updaing Profile lastrecoveryepoch Column for MessageSubscriber Result : 1 Status  , "+" Going to Sleep For (ms) : "+__exceptiondelay+" , Error : "+ex,true);
												}finally {
													Thread.sleep(__exceptiondelay);
												}

												
											}
											
											
	
										}catch(Exception ex) {
											// A failure while building or calling the subscriber
											// is logged and delayed the same as status 1, but the
											// epoch is not updated.
											createSystemLogs("CallMessageSubscriber", "["+p_profileName+"]"+"Error in While Loop Subscribing Message , Going to Sleep For (ms) : "+__exceptiondelay +" , Error : "+ex,true);
											Thread.sleep(__exceptiondelay);
										}
									}
								}catch(Exception ex) {
									logger.error(Log4jPrintStackTrace(ex));
								}
							}
							
						
					}
				}catch(Exception ex) {
					logger.error(Log4jPrintStackTrace(ex));
					createSystemLogs("CallMessageSubscriber", "["+p_profileName+"]"+"Error in Subscribing Message => "+ex,true);
				}
	
			
		}
		
		
		private static String getRluStatus(String p_vertualIp) {
			String returnValue = "";
			try {
				
				
				Connection conn = null;
				ResultSet rs = null;
				PreparedStatement query=null;
				String qry = "select b.currentstatus rlustatus from pbx.m_profilemapping a inner join  pbx.m_control_rluserver b on a.profile_name = b.rlucode and coalesce(b.virtualip,'') <> '' inner join pbx.m_nodeconfiguration c on a.servercode = c.servercode where c.servercode <> ? and coalesce(c.nodeip,b.virtualip) = ?  and coalesce(a.profile_name,'') <> ''";
				
				try {
					conn = getdbConnection();
				} catch (Exception ex) {
					logger.error(Log4jPrintStackTrace(ex));
					ex.printStackTrace();
				} 	
				if(conn != null) {
						
	
						try {
							query = conn.prepareStatement(qry);
							query.setString(1, __serverCode);
							query.setString(2, p_vertualIp);
							createSystemLogs("getRluStatus", query.toString(),false);
							rs = query.executeQuery();
							while(rs.next()){
								returnValue = rs.getString("rlustatus");
							}
							
							if(query != null) {
								query.close();
							}
							if(rs != null) {
								rs.close();
							}
							
						}catch(SQLException ex){
							returnValue = "FATALCONNERROR";
							ex.printStackTrace();
							logger.error(Log4jPrintStackTrace(ex));
						}finally {
							try {
								conn.close();
							}catch(SQLException ex) {
								ex.printStackTrace();
								logger.error(Log4jPrintStackTrace(ex));
							}
						}
						
				}else {
					returnValue = "NOCONN";
				}
	
			}catch(Exception ex) {
				logger.error(Log4jPrintStackTrace(ex));
				createSystemLogs("getRluStatus","Error in Getting RLU Status => "+ex,true);
			}
			return returnValue;
			
		}
		
		
		/**
		 * Single logging path for the class: errors go to the error level with the method name,
		 * everything else to info with an "Info Message" prefix.
		 */
		private static void createSystemLogs(String method,String message,boolean iserror) {
			if(iserror) {
				logger.error("Error in["+method+"] => "+message);
			}else {
				logger.info("Info Message : ["+method+"] => "+message);
			}
		}
	
}
