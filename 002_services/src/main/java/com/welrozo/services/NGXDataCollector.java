/*
 * Runs as a standalone polling service that, once per cycle, reloads its settings, waits until the
 * database accepts a connection, reads the node rows and starts one CollectNGXDataThread per row.
 * main drives the whole cycle and calls readConfig first, because readConfig fills the static
 * JDBC, logging, sleep and cluster fields that getdbConnection, createSystemLogs and the thread
 * constructor all read. Every database helper opens its own connection through getdbConnection and
 * closes it before returning. A cycle ends by sleeping __threadSleep milliseconds. The loop stops
 * only when the config cannot be read, the source path is empty, or an exception reaches main's
 * outer handler.
 */
package com.welrozo.services;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.ini4j.Ini;
import org.ini4j.IniPreferences;

public class NGXDataCollector {

	// JDBC DB Related
	private static String jdbcDriver = "";
	/**
	 * Connection settings are filled by readConfig on every cycle and read by getdbConnection;
	 * they stay empty until the first successful read, and they become null when the key is
	 * missing from the properties file.
	 */
	private static String jdbcUrl = "";
	private static String jdbcUser = "";
	private static String jdbcPassword = "";

	/**
	 * When true, createSystemLogs also echoes each message to standard output; it is set from the
	 * printlogs property.
	 */
	private static boolean __printlogs = false;
	/**
	 * When true, executeSqlCommand logs every statement even if the caller passed print as false.
	 */
	private static boolean __printInsertSql = false;
	/**
	 * Read from openremoteshelfnode.url; main stops the service when this is empty.
	 */
	private static String __sourceFolderPath = "";
	/**
	 * Only read here, never reassigned; it is handed to each collector thread as its retry count.
	 */
	private static int __fileFoundTry = 3;
	/**
	 * Pause between cycles in milliseconds; 300000 is five minutes unless threadsleepngx overrides
	 * it.
	 */
	private static int __threadSleep = 300000;

	private final static Logger logger = Logger.getLogger(NGXDataCollector.class);
	
	/**
	 * INI file whose CLUSTER section is read on each readConfig call.
	 */
	private static String clusterConfiguration = "/etc/default/coral";
	private static Ini ini;
	/**
	 * Starts true and is recomputed on each successful INI read; it keeps its previous value when
	 * the INI cannot be loaded.
	 */
	private static boolean fetchMGWBaseDetails = true;

	/**
	 * Applies the XML log4j setup from a fixed path; any exception is swallowed so the service
	 * still runs when that file is absent.
	 */
	public static void Log4jPropertyConfigurator() {
		try {
			File fname = new File("/etc/coraltelecom/NGXlog4j.xml");
			DOMConfigurator.configure(fname.getAbsolutePath());
		} catch (Exception ex) {

		}
	}

	/**
	 * Renders the full stack trace as one string for the logger; if rendering fails, the message
	 * of that second exception is returned instead.
	 */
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

	/**
	 * Returns true once the properties file has been loaded, even when the INI part fails, and
	 * false only on an IOException while opening or reading it. A non-numeric threadsleepngx
	 * throws NumberFormatException, which this method does not catch, so it reaches main's outer
	 * handler.
	 */
	private static boolean readConfig() {
		Properties prop = new Properties();
		InputStream input = null;
		boolean sucess = false;
		String fileName = "/etc/coraltelecom/nmsapp.config";

		try {
			input = new FileInputStream(fileName);
			// load a properties file
			prop.load(input);
			jdbcDriver = prop.getProperty("jdbc.driver");
			jdbcUrl = prop.getProperty("jdbc.url");
			jdbcUser = prop.getProperty("jdbc.user");
			jdbcPassword = prop.getProperty("jdbc.password");
			if (prop.getProperty("printlogs") != null) {
				// The comparison ignores case, so "TRUE" enables the flag and any other text such
				// as "yes" disables it.
				__printlogs = prop.getProperty("printlogs").toLowerCase().contentEquals("true");
			}
			if (prop.getProperty("printinsertsql") != null) {
				__printInsertSql = prop.getProperty("printinsertsql").toLowerCase().contentEquals("true");
			}
			__sourceFolderPath = prop.getProperty("openremoteshelfnode.url");
			if (prop.getProperty("threadsleepngx") != null) {
				__threadSleep = Integer.parseInt(prop.getProperty("threadsleepngx"));
			}
			
			//Reading cluster configuration file.
			try
			{
				ini = new Ini(new File(clusterConfiguration));
	            Preferences configuration = new IniPreferences(ini);
	            // With the default "Y", a missing key keeps fetching on; only an exact "N" turns
	            // it off, so "n" still yields true.
	            fetchMGWBaseDetails = !configuration.node("CLUSTER").get("FetchMGWBaseDetails", "Y").equals("N");
			}
			catch(Exception ex)
			{
				// An INI failure is only logged and does not make readConfig return false.
				logger.error("Error at loading config", ex);
			}
			
			sucess = true;
		} catch (IOException ex) {
			System.out.println("Exception at loading config Error:" + ex.getMessage());
			logger.error(Log4jPrintStackTrace(ex));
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
	 * Returns 0 when the update runs and 1 when no connection is available or a SQLException
	 * occurs. Each value in params is bound in order to placeholders 1, 2 and so on, so their
	 * count must match the statement.
	 */
	public Integer executeSqlCommand(String sqlCommands, boolean print, Object... params) {
		if (print == false && __printInsertSql == true) {
			print = true;
		}
		if (print) {
			createSystemLogs("executeSqlCommand", "Executing Sql Statement in DB => " + sqlCommands, false);
		}
		Integer _ret = 1;
		// A fresh connection is used for each call and closed in the finally block.
		Connection conn = getdbConnection();
		PreparedStatement stmt = null;
		if (conn != null) {
			try {
				stmt = conn.prepareStatement(sqlCommands);
				for (int i = 0; i < params.length; i++) {
					stmt.setObject(i + 1, params[i]);
				}
				stmt.executeUpdate();
				_ret = 0;
				if (print) {
					createSystemLogs("executeSqlCommand", "Statement Successfully Executed", false);
				}
			} catch (SQLException ex) {
				createSystemLogs("executeSqlCommand",
						"Executing Sql Statement in DB => "
								+ (ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage()), true);
				ex.printStackTrace();
				logger.error(Log4jPrintStackTrace(ex));
			} finally {

				try {
					conn.close();
				} catch (SQLException ex) {
					ex.printStackTrace();
					logger.error(Log4jPrintStackTrace(ex));
				}

			}
		}
 		return _ret;

	}

	/**
	 * Counts the rows of tablename for one nodeid, returning 0 when no connection is available or
	 * the query fails. The SQL is built by concatenation: for example, table t with nodeid 5 gives
	 * "select count(*) cnt from t where nodeid = 5;".
	 */
	public long findTableCount(String tablename, int nodeid) {
		long _return = 0;
		Connection conn = null;
		String qry = "select count(*) cnt from";
		qry = qry + " " + tablename;
		qry = qry + " where nodeid = ";
		qry = qry + nodeid;
		qry = qry + ";";

		ResultSet rs = null;
		PreparedStatement query = null;
		createSystemLogs("findTableCount",
				"Selecting record in DB => " + tablename + " Query => " + qry, false);
		conn = getdbConnection();
		try {
			if (conn != null) {
				createSystemLogs("findTableCount", "Connection => " + conn.getCatalog().toString(), false);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			logger.error(Log4jPrintStackTrace(ex));
		}

		if (conn != null) {
			try {
				query = conn.prepareStatement(qry);
				rs = query.executeQuery();
				// A count query yields one row; if there were several, the value from the last row
				// would be kept.
				while (rs.next()) {
					_return = Integer.parseInt(rs.getString("cnt"));
				}
				if (query != null) {
					query.close();
				}
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException ex) {
				ex.printStackTrace();
				logger.error(Log4jPrintStackTrace(ex));
			} finally {
				try {
					conn.close();
				} catch (SQLException ex) {
					ex.printStackTrace();
					logger.error(Log4jPrintStackTrace(ex));
				}
			}
		}
		createSystemLogs("findTableCount", "The Table record counts are : " + _return, false);
		return _return;
	}

	/**
	 * Loads the driver class on every call and returns a new connection, or null when the driver
	 * or the connection fails. The caller owns the result and must close it.
	 */
	public static Connection getdbConnection() {
		Connection conn = null;

		try {
			Class.forName(jdbcDriver);
			try {
				conn = DriverManager.getConnection(jdbcUrl, jdbcUser, jdbcPassword);
			} catch (SQLException ex) {
				logger.error(Log4jPrintStackTrace(ex));
				System.out.println("Exception at Create DbConnection() Error:" + ex.getMessage());
			}
		} catch (ClassNotFoundException ex) {
			logger.error(Log4jPrintStackTrace(ex));
			System.out.println("Exception at Create DBClass Error:" + ex.getMessage());
		}
		return conn;
	}

	// Execute System Command,0=Success,1=Fail.
	public int executeSystemCommand(String cmd) {
		// Starts at failure so that an IO or interrupt exception returns 1.
		int rtrval = 1;
		String line = "";
		String output = "";
		try {
			String[] finalcommand = buildFullCommand(cmd);
			createSystemLogs("executeSystemCommand", "Final Command => " + finalcommand[0] + "  " + finalcommand[1] + "  "
							+ finalcommand[2], false);
			// Merging stderr into stdout lets one reader drain both streams until end of stream
			// before waitFor, so the child is not left blocked on a full pipe.
			Process p = new ProcessBuilder(finalcommand).redirectErrorStream(true).start();
			BufferedReader outbuf = new BufferedReader(new InputStreamReader(p.getInputStream()));
			while ((line = outbuf.readLine()) != null) {
				// Lines are joined with no separator, so multi-line output is logged as a single
				// run of text.
				output = output + line;
			}
			// Any nonzero exit status is reported as 1.
			rtrval = p.waitFor() == 0 ? 0 : 1;
			createSystemLogs("executeSystemCommand", "Command Result => " + output, false);
		} catch (IOException ex) {
			createSystemLogs("executeSystemCommand", "Command Execution Error=> " + ex, true);
			logger.error(Log4jPrintStackTrace(ex));
		} catch (InterruptedException ex) {
			createSystemLogs("executeSystemCommand", "Command Execution Error => " + ex, true);
			logger.error(Log4jPrintStackTrace(ex));
		}

		return rtrval;
	}

	/**
	 * Wraps cmd as bash -c cmd so the shell interprets pipes, redirections and quoting in the
	 * single string.
	 */
	private static String[] buildFullCommand(String cmd) {
		String[] returnValue = new String[3];
		returnValue[0] = "/bin/bash";
		returnValue[1] = "-c";
		returnValue[2] = cmd;
		return returnValue;
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {

		// Logging is configured once, before the first cycle writes anything.
		Log4jPropertyConfigurator();
		
			while (true) {
			
				try {
					createSystemLogs("main",
							"main in While Loop : " + ", Version : "
									+ new VersionInfo().getVersioninfo(),
							false);
					createSystemLogs("main",
							"*****************************************************************************************",
							false);
					DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					Date date = new Date();
					createSystemLogs("main", "Process Started at : " + dateFormat.format(date), false);
					logger.info("Process Started at : " + dateFormat.format(date));
					// The config is reloaded on every cycle, so edits to the file take effect on
					// the next pass; a failed read breaks out and main returns.
					if (readConfig() == false) {
						// Exit without further processing.
						createSystemLogs("main", "Error to read config parameter", true);
						break;
					}

					if (__sourceFolderPath.isEmpty()) {
						// Exit without further processing.
						createSystemLogs("main", "No Value Defined for openremoteshelfnode.url", true);
						break;
					}
					// ////////////////Code for getting childnodeid start////////
					boolean databaseup = false;
					// The connection is only a probe: it is closed at once, and the loop retries
					// every 10000 ms until one succeeds, with no upper limit on attempts.
					while (databaseup == false) {
						createSystemLogs("main", "Checking is Database Up or Not in while loop", false);
						try {
							Connection conn = getdbConnection();
							if (conn != null) {
								databaseup = true;
								conn.close();
								break;
							} else {
								databaseup = false;
								createSystemLogs("main",
										"Database is not up, so it will loop again and will try to re-connect database in 10 sec",
										true);
							}
						} catch (Exception ex) {
							databaseup = false;
							createSystemLogs("main",
									"Database is not up, so it will loop again and will try to re-connect database in 10 sec, Error => "
											+ ex.getMessage(),
									true);
						}
						Thread.sleep(10000);
					}
					try {
						// Each cycle builds a new collector instance only to run the query.
						List<NGXNodeDetails> _NGXNodeDetails = new NGXDataCollector().getNGXNodeDetails();
						if (_NGXNodeDetails.size() > 0) {
							for (NGXNodeDetails _data : _NGXNodeDetails) {
								// One thread is started per row and none are joined, so main moves
								// on to its sleep while they run, and the next cycle starts a
								// fresh set.
								CollectNGXDataThread _CollectNGXDataThread = new CollectNGXDataThread(
										_data.getChildnodeid(), __printlogs, __fileFoundTry, _data, fetchMGWBaseDetails);
								_CollectNGXDataThread.start();
							}
						} else {
							createSystemLogs("main", "No NGX Card Details Found in table coralnms.getngxip",
									false);
						}
					} catch (Exception ex) {
						logger.error(Log4jPrintStackTrace(ex));
						createSystemLogs("main", "Error in Getting NGX Node Details => " + ex, true);
					}
					date = new Date();
					createSystemLogs("main", "Done, Finished at : " + dateFormat.format(date), false);
					logger.info("Done, Finished at : " + dateFormat.format(date));
					// Sleeps __threadSleep ms; with the default 300000, a new cycle begins about
					// five minutes after the previous one finished.
					Thread.sleep(__threadSleep);
					createSystemLogs("main",
							"Thread was Slept for => " + Integer.toString(__threadSleep), false);
				} catch (Exception ex) {
					createSystemLogs("main", "Error in Main Function => " + ex, true);
					logger.error(Log4jPrintStackTrace(ex));
					break;
				}
			}
	}

	/**
	 * Reads each row's childnodeid, ipaddress, filename and mediagatewaytype into an
	 * NGXNodeDetails. Any exception, including one caused by an unavailable connection, is caught
	 * by the outer handler, so the caller receives a list instead of an exception, and that list
	 * is empty when nothing was read.
	 */
	private List<NGXNodeDetails> getNGXNodeDetails() {
		List<NGXNodeDetails> returnValue = new ArrayList<NGXNodeDetails>();
		try {

			Connection conn = null;
			ResultSet rs = null;
			PreparedStatement query = null;
			String qry = "select childnodeid,ipaddress,filename,mediagatewaytype from coralnms.getngxip;";

			conn = getdbConnection();
			try {
				createSystemLogs("getNGXNodeDetails", "Connection => " + conn.getCatalog().toString(), false);
			} catch (SQLException ex) {
				logger.error(Log4jPrintStackTrace(ex));
				ex.printStackTrace();
			}

			if (conn != null) {
				try {
					query = conn.prepareStatement(qry);
					rs = query.executeQuery();
					while (rs.next()) {
						NGXNodeDetails _NGXNodeDetails = new NGXNodeDetails(rs.getString("childnodeid"),
								rs.getString("ipaddress"), rs.getString("filename"),
								rs.getString("mediagatewaytype"));
						
						returnValue.add(_NGXNodeDetails);
					}
					if (query != null) {
						query.close();
					}
					if (rs != null) {
						rs.close();
					}
				} catch (SQLException ex) {
					ex.printStackTrace();
					logger.error(Log4jPrintStackTrace(ex));
				} finally {
					try {
						conn.close();
					} catch (SQLException ex) {
						ex.printStackTrace();
						logger.error(Log4jPrintStackTrace(ex));
					}
				}
			}
		} catch (Exception ex) {
			logger.error(Log4jPrintStackTrace(ex));
			createSystemLogs("getNGXNodeDetails", "Error in Getting NGX Node Details => " + ex, true);

		}
		return returnValue;
	}
	
	/**
	 * Every message goes to log4j at error or info level; when __printlogs is set, it is also
	 * printed to standard output with a matching prefix.
	 */
	private static void createSystemLogs(String method, String message, boolean iserror) {
		if (iserror) {
			logger.error("Error in[" + method + "] => " + message);
		} else {
			logger.info("Info Message : [" + method + "] => " + message);
		}
		if (__printlogs) {
			if (iserror) {
				System.out.println("Error in[" + method + "] => " + message);
			} else {
				System.out.println("[" + method + "] => " + message);
			}
		}
	}
}
