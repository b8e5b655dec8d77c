/*
 * Runs as a standalone polling service that publishes alert rows to a message queue. main loads
 * the logging setup and a properties file, then loops forever. Each pass waits until a database
 * connection opens, calls a stored function that generates alert records, reads the rows still
 * waiting to be sent, and hands each one to the open or the close publisher. Each publisher
 * serializes the row to JSON with Jackson, sends it through MessagePublisher and then flags the
 * row as sent, so later passes skip it. The static settings are filled once by readConfig before
 * the loop, and each database step opens and closes its own connection.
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
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.codehaus.jackson.map.ObjectMapper;

/**
 *
 * @Comments : Service AlertsPublisherAMQ is responsible for
 * calling database function fn_generatecomplaints() at a configurable interval (60 Seconds by default)
 *                 and also send Open alerts and close alerts data to active mq
 * 
 */
public class AlertsPublisherAMQ {

	/**
	 * The connection settings start empty and are overwritten by readConfig; a key that is absent
	 * from the file leaves its field null, because Properties.getProperty returns null for it.
	 */
	private static String jdbcDriver = "";
	private static String jdbcUrl = "";
	private static String jdbcUser = "";
	private static String jdbcPassword = "";
	/**
	 * Pause between passes in milliseconds; the default 60000 is 60 seconds unless
	 * threadsleepalerts overrides it.
	 */
	private static int __threadSleep = 60000;
	/**
	 * Queue name used for both open and close messages; readConfig does not change it.
	 */
	private static String __activeMQType = "NMS.Alerts";
	private static String __activeMQServer = "tcp://127.0.0.1:9890";
	/**
	 * Expiry passed with every publish; it stays 0 when the key is absent or is not an integer.
	 */
	private static long __messageexpirytime = 0L;
	private final static Logger logger = Logger.getLogger(AlertsPublisherAMQ.class);

	/**
	 * Loads the XML logging setup; any failure is swallowed, so the service still starts without
	 * that file.
	 */
	public static void Log4jPropertyConfigurator() {
		try {
			DOMConfigurator.configure("/etc/coraltelecom/AlertsPublisherlog4j.xml");
		} catch (Exception e) {

		}
	}

	/**
	 * Renders the full stack trace of ex into one string for the logger; if rendering fails, the
	 * message of that second exception is returned instead.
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
	 * Fills the static settings from the properties file and returns true only after the file has
	 * been opened and loaded. An IOException leaves the defaults in place and returns false, which
	 * makes main exit. The optional keys replace their defaults only when they are present.
	 */
	private static boolean readConfig() {
		Properties prop = new Properties();
		InputStream input = null;
		boolean sucess = false;
		String fileName = "/etc/coraltelecom/nmsapp.config";
		try {
			input = new FileInputStream(fileName);
			prop.load(input);
			jdbcDriver = prop.getProperty("jdbc.driver");
			jdbcUrl = prop.getProperty("jdbc.url");
			jdbcUser = prop.getProperty("jdbc.user");
			jdbcPassword = prop.getProperty("jdbc.password");
			if (prop.getProperty("threadsleepalerts") != null) {
				// Unlike the expiry key below, a non-integer value here is not caught locally;
				// NumberFormatException is not an IOException, so it propagates out of readConfig
				// and out of main.
				__threadSleep = Integer.parseInt(prop.getProperty("threadsleepalerts"));
			}
			if (prop.getProperty("amqserverforalerts") != null) {
				__activeMQServer = prop.getProperty("amqserverforalerts");
			}
			if (prop.getProperty("messageexpirytimealerts") != null) {
				try {
					// parseInt limits the expiry to the int range even though the field is a long;
					// a bad value resets it to 0.
					__messageexpirytime = Integer.parseInt(prop.getProperty("messageexpirytimealerts"));
				} catch (Exception ex) {
					__messageexpirytime = 0;
				}
			}
			sucess = true;

		} catch (IOException ex) {
			System.out.println("Exception at loading config Error:" + ex.getMessage());
			logger.error("Exception at loading config =>" + Log4jPrintStackTrace(ex));
		} finally {
			// The stream is closed in finally so that the file is released whether or not loading
			// succeeded.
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
	 * Runs one non-query statement on the caller's connection and returns 0 on success, or 1 for a
	 * null connection or an SQLException. It never closes conn, which stays owned by the caller,
	 * so the caller can keep using it afterwards.
	 */
	private static Integer executeSqlCommand(Connection conn, String sqlCommands, boolean print) {
		if (print != true) {
			print = true;
		}
		if (print == true) {
			createSystemLogs("executeSqlCommand", "Executing Sql Statement in DB => " + sqlCommands, false);
		}
		Integer _ret = 1; // Error
		Statement stmt = null;
		if (conn != null) {
			try {
				stmt = conn.createStatement();
				stmt.executeUpdate(sqlCommands);
				_ret = 0;
				if (print == true) {
					createSystemLogs("executeSqlCommand", "Statement Successfully Executed", false);
				}
			} catch (SQLException ex) {
				createSystemLogs("executeSqlCommand", "Executing Sql Statement in DB => " + ex.getMessage(), true);
				ex.printStackTrace();
				logger.error(Log4jPrintStackTrace(ex));
			}
		} else {
			createSystemLogs("executeSqlCommand", "Executing Sql Statement in DB =>  (null) Invalid Connection ", true);
		}
		return _ret;
	}

	/**
	 * Loads the driver class named in the config and opens a new connection on each call. It
	 * returns null rather than throwing when the class is missing or the connection fails, so
	 * callers test for null and must close whatever they receive.
	 */
	private static Connection getdbConnection() {
		Connection conn = null;
		try {
			Class.forName(jdbcDriver);
			try {
				conn = DriverManager.getConnection(jdbcUrl, jdbcUser, jdbcPassword);
			} catch (SQLException ex) {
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
	 * Wraps a command string as the three-element array that runs it through bash -c, e.g. "ls
	 * /tmp" becomes {"/bin/bash", "-c", "ls /tmp"}.
	 */
	private static String[] readfullcommmand(String cmd) {
		return new String[] { "/bin/bash", "-c", cmd };
	}

	/**
	 * Returns only when readConfig fails. Otherwise the outer while loop never ends, and its catch
	 * keeps an exception in one pass from stopping the service.
	 */
	public static void main(String[] args) {
		Log4jPropertyConfigurator();
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date date = new Date();
		createSystemLogs("main", "############### SERVICE RE-STARTED AT : " + dateFormat.format(date) + " ################ , Version : " + new VersionInfo().getVersioninfo(),
				true);
		if (readConfig() == false) {
			createSystemLogs("main", "Error to read config parameter", true);
			date = new Date();
			createSystemLogs("main", "Done, Finished at : " + dateFormat.format(date), false);
			logger.info("Done, Finished at : " + dateFormat.format(date));
			return;
		}
		while (true) {
			try {
				createSystemLogs("main", "main in While Loop : " + ", Version : " + new VersionInfo().getVersioninfo(), false);
				createSystemLogs("main", "*****************************************************************************************", false);
				List<SyncDetailsAlerts> _SyncDetailsAlerts = new ArrayList<SyncDetailsAlerts>();
				dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				date = new Date();
				createSystemLogs("main", "Process Started at : " + dateFormat.format(date), false);
				boolean databaseup = false;
				// Holds the pass until a connection can be opened, retrying every 10 seconds. The
				// probe connection is closed at once, and each later step opens its own.
				while (!databaseup) {
					createSystemLogs("main", "Checking is Database Up or Not in while loop", false);
					try {
						Connection conn = getdbConnection();
						if (conn != null) {
							databaseup = true;
							// break skips the 10-second sleep as soon as the database answers.
							conn.close();
							break;
						} else {
							databaseup = false;
							createSystemLogs("main", "Database is not up, so it will loop again and will try to re-connect database in 10 sec", true);
						}
					} catch (Exception ex) {
						databaseup = false;
						createSystemLogs("main",
								"Database is not up, so it will loop again and will try to re-connect database in 10 sec, Error => " + ex.getMessage(), true);
					}
					Thread.sleep(10000);
				}
				HashMap<String, String> _ret = new HashMap<String, String>();
				try {
					// A null map means the stored function call itself threw; status 99 is an
					// error reported by the function and 0 is success. Any other status is not
					// logged.
					_ret = new AlertsPublisherAMQ().generateAlertsRecords();
					if (_ret != null) {
						// If the map is empty because the function returned no rows, parseInt
						// receives null and throws; the outer catch logs that and skips the sync
						// step for this pass.
						if (Integer.parseInt(_ret.get("status")) == 99) {
							createSystemLogs("main", "Some Error  function generateAlertsRecords() => " + _ret.get("errormessage"), true);
						} else if (Integer.parseInt(_ret.get("status")) == 0) {
							createSystemLogs("main", "The Function generateAlertsRecords() is Executed Successfully.", false);
						}
					}
					// Syncing still runs when the function reported 99, because only an exception
					// skips it.
					try {
						_SyncDetailsAlerts = getSyncingDetailsAlerts();
						if (_SyncDetailsAlerts.size() > 0) {
							createSystemLogs("main", Integer.toString(_SyncDetailsAlerts.size()) + " Alerts Found for Syncing", false);
							// Rows are handled one by one; a failure in one row is caught inside
							// performAction, so the rows after it are still published.
							for (SyncDetailsAlerts _data : _SyncDetailsAlerts) {
								new AlertsPublisherAMQ().performAction(_data);
							}
						} else {
							createSystemLogs("main", "*********************************************************************************", false);
							createSystemLogs("main", "***************** No Data Found For Syncing *************************************", false);
							createSystemLogs("main", "*********************************************************************************", false);
						}
					} catch (Exception ex) {
						logger.error(Log4jPrintStackTrace(ex));
						createSystemLogs("main", "Error in Getting Syncing Details for Alerts => " + ex, true);
					}
				} catch (Exception ex) {
					logger.error(Log4jPrintStackTrace(ex));
					createSystemLogs("main", "Error in calling function generateAlertsRecords() => " + ex, true);
				}
				date = new Date();
				createSystemLogs("main", "Done, Finished at : " + dateFormat.format(date), false);
				logger.info("Done, Finished at : " + dateFormat.format(date));
				// The sleep follows the work, so the interval runs from the end of one pass to the
				// start of the next rather than on a fixed schedule.
				Thread.sleep(__threadSleep);
				createSystemLogs("main", "Thread was Slept for => " + Integer.toString(__threadSleep), false);
			} catch (Exception ex) {
				createSystemLogs("main", "Error in Main Function => " + ex, true);
				logger.error(Log4jPrintStackTrace(ex));
			}
		}
	}

	/**
	 * Calls the stored function once and returns its status and error message as strings. It
	 * returns null when the call throws, and an empty map when the function yields no rows.
	 */
	private HashMap<String, String> generateAlertsRecords() {
		HashMap<String, String> _ret = new HashMap<String, String>();
		try {
			Connection conn = null;
			ResultSet rs = null;
			PreparedStatement query = null;
			String sql = "select __status,__errormessage from coralnms.fn_generatecomplaints();";
			try {
				try {
					conn = getdbConnection();
				} catch (Exception ex) {
					createSystemLogs("generateAlertsRecords", "Error in get database connection " + ex.getMessage(), true);
					logger.error(Log4jPrintStackTrace(ex));
				}
				// A null connection from getdbConnection makes this call throw; the catch below
				// then turns the result into null.
				query = conn.prepareStatement(sql);
				logger.info("Execute Query:- " + sql);
				rs = query.executeQuery();
				// When several rows come back, each one overwrites the previous values, so the
				// last row wins.
				while (rs.next()) {
					_ret.put("status", rs.getString("__status"));
					_ret.put("errormessage", rs.getString("__errormessage"));
				}
			} catch (Exception exception) {
				logger.error("Exception in generateAlertsRecords :- " + exception);
				exception.printStackTrace();
				_ret = null;
			} finally {
				if (conn != null) {
					// A close failure escapes the finally and reaches the outer catch, which logs
					// it and returns the map as built so far.
					conn.close();
				}
			}
		} catch (Exception ex) {
			createSystemLogs("generateAlertsRecords", "Error in generateAlertsRecords() " + ex.getMessage(), true);
			logger.error(Log4jPrintStackTrace(ex));
		}
		return _ret;

	}

	/**
	 * Dispatches on the cmd column: opentask and closetask go to their publishers, and any other
	 * value is ignored without a log entry. An empty cmd or outage id is only logged, while a null
	 * one throws on isEmpty and is logged by the catch. Every path returns 0.
	 */
	private int performAction(SyncDetailsAlerts _data) {
		int _ret = 0;
		try {
			String outageid = _data.getOutageid();
			String cmd = _data.getCmd();
			if (!cmd.isEmpty() && !outageid.isEmpty()) {
				switch (cmd) {
				case "opentask":
					performOpenTaskAction(_data);
					break;
				case "closetask":
					performCloseTaskAction(_data);
					break;
				}
			} else {
				createSystemLogs("performAction", "Empty CMD/Outageid => ", false);
			}
		} catch (Exception ex) {
			createSystemLogs("performAction", "Error in performAction Function => " + ex, true);
			logger.error(Log4jPrintStackTrace(ex));
		}
		return _ret;
	}

	/**
	 * Publishes a close notice for one alert row. The row is flagged as close-sent only when the
	 * publish result status is not 1, so getSyncingDetailsAlerts stops returning it. After a
	 * failed publish the flag stays false and the row is tried again on the next pass. Every path
	 * returns 0.
	 */
	private int performCloseTaskAction(SyncDetailsAlerts _data) {
		createSystemLogs("performCloseTaskAction", "Entered in performCloseTaskAction Function", false);
		int _ret = 0;
		String _amqMessageInJson = "";
		try {
			actionInfo _actionInfo = new actionInfo();
			// -1 is only an initial status; it is replaced by the publisher's result before it is
			// checked.
			_actionInfo.setStatus(-1);
			long id = _data.getId();
			try {
				ObjectMapper mapper = new ObjectMapper();
				// The whole row is serialized, including its cmd value of opentask or closetask,
				// so a consumer can tell the two message kinds apart from the payload.
				_amqMessageInJson = mapper.writeValueAsString(_data);
			} catch (Exception ex) {
				createSystemLogs("performCloseTaskAction", "Error in performCloseTaskAction Function : Converting Class to JSON => " + ex, true);
				logger.error(Log4jPrintStackTrace(ex));
			}
			if (!_amqMessageInJson.isEmpty()) {
				Connection _conn = null;
				StringBuilder _messageBuilder = new StringBuilder();
				try {
					try {
						// The connection is opened before publishing because the flag update after
						// a successful send needs it; if it cannot be opened, nothing is published
						// for this row.
						_conn = getdbConnection();
					} catch (Exception ex) {
						logger.error(Log4jPrintStackTrace(ex));
					}
					if (_conn != null) {
						try {
							_messageBuilder.append(_amqMessageInJson);
							if (_messageBuilder.length() > 0) {
								// Rewrites the shared static address on the first call, so later
								// calls see it already prefixed and skip this step.
								if (!__activeMQServer.isEmpty() && !__activeMQServer.startsWith("tcp")) {
									__activeMQServer = "tcp://" + __activeMQServer;
								}
								String _queueName = __activeMQType;
								createSystemLogs("performCloseTaskAction", __activeMQServer + " " + _queueName + " " + _messageBuilder.toString(), false);
								MessagePublisher _msgpublisher = new MessagePublisher("AlertsPublisherlog4j");
								_actionInfo = _msgpublisher.publishMessage(__activeMQServer, _queueName, _messageBuilder.toString(), __messageexpirytime);
								if (_actionInfo.getStatus() == 1) {
									createSystemLogs("performCloseTaskAction publishMessage Error => ", _actionInfo.getMessage(), true);
								} else {
									// The row is flagged only after a successful publish. If the
									// update fails, executeSqlCommand logs the failure and the
									// same row is published again on the next pass.
									executeSqlCommand(_conn,
											"update coralnms.m_alertdetails set closestatussenttoamq = 't' , closestatussenttime = now() , publishersremarks = 'Close task info send to amq', publisherslastaction = 'Close task info send to amq', publisherslastactiontime = now() where id = "
													+ id,
											true);
								}
							}
						} catch (Exception ex) {
							createSystemLogs("performCloseTaskAction", "Error In Creating ActiveMQ Enteries => " + ex.getMessage(), true);
							logger.error(Log4jPrintStackTrace(ex));
						}
					}
				} catch (Exception ex) {
					createSystemLogs("performCloseTaskAction", "Error => " + ex.getMessage(), true);
					logger.error(Log4jPrintStackTrace(ex));
				} finally {
					if (_conn != null) {
						_conn.close();
					}
				}
			}
		} catch (Exception ex) {
			createSystemLogs("performCloseTaskAction", "Error in performCloseTaskAction Function => " + ex, true);
			logger.error(Log4jPrintStackTrace(ex));
		}
		return _ret;
	}

	/**
	 * Follows the same JSON, publish and flag steps as the close path, but the update sets the
	 * open-sent columns. That takes the row out of the opentask branch of the sync query, and once
	 * the alert is also closed it falls into the closetask branch.
	 */
	private int performOpenTaskAction(SyncDetailsAlerts _data) {
		createSystemLogs("performOpenTaskAction", "Entered in performOpenTaskAction Function", false);
		int _ret = 0;
		String _amqMessageInJson = "";
		try {
			actionInfo _actionInfo = new actionInfo();
			_actionInfo.setStatus(-1);
			long id = _data.getId();
			try {
				ObjectMapper mapper = new ObjectMapper();
				_amqMessageInJson = mapper.writeValueAsString(_data);
			} catch (Exception ex) {
				createSystemLogs("performOpenTaskAction", "Error in performOpenTaskAction Function : Converting Class to JSON => " + ex, true);
				logger.error(Log4jPrintStackTrace(ex));
			}
			if (!_amqMessageInJson.isEmpty()) {
				Connection _conn = null;
				StringBuilder _messageBuilder = new StringBuilder();
				try {
					try {
						// A failure here is not logged separately; getdbConnection already logs
						// its own errors and returns null, and the null check below then skips the
						// row.
						_conn = getdbConnection();
					} catch (Exception ex) {

					}
					if (_conn != null) {
						try {
							_messageBuilder.append(_amqMessageInJson);
							if (_messageBuilder.length() > 0) {
								if (!__activeMQServer.isEmpty() && !__activeMQServer.startsWith("tcp")) {
									__activeMQServer = "tcp://" + __activeMQServer;
								}
								String _queueName = __activeMQType;
								createSystemLogs("performOpenTaskAction", __activeMQServer + " " + _queueName + " " + _messageBuilder.toString(), false);
								MessagePublisher _msgpublisher = new MessagePublisher("AlertsPublisherlog4j");
								_actionInfo = _msgpublisher.publishMessage(__activeMQServer, _queueName, _messageBuilder.toString(), __messageexpirytime);
								if (_actionInfo.getStatus() == 1) {
									createSystemLogs("performOpenTaskAction publishMessage Error => ", _actionInfo.getMessage(), true);
								} else {
									executeSqlCommand(_conn,
											"update coralnms.m_alertdetails set openstatussenttoamq = 't' , openstatussenttime = now() , publishersremarks = 'Open task info send to amq', publisherslastaction = 'Open task info send to amq', publisherslastactiontime = now() where id = "
													+ id,
											true);
								}
							}
						} catch (Exception ex) {
							createSystemLogs("performOpenTaskAction", "Error In Creating ActiveMQ Enteries => " + ex.getMessage(), true);
							logger.error(Log4jPrintStackTrace(ex));
						}
					}
				} catch (Exception ex) {
					createSystemLogs("performOpenTaskAction", "Error => " + ex.getMessage(), true);
					logger.error(Log4jPrintStackTrace(ex));
				} finally {
					if (_conn != null) {
						_conn.close();
					}
				}
			}
		} catch (Exception ex) {
			createSystemLogs("performOpenTaskAction", "Error in performOpenTaskAction Function => " + ex, true);
			logger.error(Log4jPrintStackTrace(ex));
		}
		return _ret;
	}

	/**
	 * Builds one query from two branches. Opened alerts whose open notice has not been sent get
	 * cmd opentask; opened, open-sent and closed alerts whose close notice has not been sent get
	 * cmd closetask. The open-sent flag differs between the branches, so a row matches at most one
	 * of them. An alert closed before its open notice went out is sent as opentask first and as
	 * closetask on a later pass. Results are ordered by id, and an empty list comes back when the
	 * connection or the query fails.
	 */
	private static List<SyncDetailsAlerts> getSyncingDetailsAlerts() {
		List<SyncDetailsAlerts> returnValue = new ArrayList<SyncDetailsAlerts>();
		try {
			Connection conn = null;
			ResultSet rs = null;
			PreparedStatement query = null;
			String qry = "select id,complainttext,smstext,emailtext,whatsapptext,outageid,epoch,alertopened,openstatussenttoamq,openstatussenttime,alertclosed,closestatussenttoamq,closestatussenttime, 'opentask' cmd,service,smsurl,downtime,categoryid,categoryname,nodeid,nodelabel,serviceid,servicename,ipaddr,iflostservice,ifregainedservice,alertclosedtime,rlucode,trackid,location from coralnms.m_alertdetails where alertopened = 't' and openstatussenttoamq = 'f'";
			qry = qry + "  UNION ";
			qry = qry
					+ "select id,complainttext,smstext,emailtext,whatsapptext,outageid,epoch,alertopened,openstatussenttoamq,openstatussenttime,alertclosed,closestatussenttoamq,closestatussenttime, 'closetask' cmd,service,smsurl,downtime,categoryid,categoryname,nodeid,nodelabel,serviceid,servicename,ipaddr,iflostservice,ifregainedservice,alertclosedtime,rlucode,trackid,location from coralnms.m_alertdetails where alertopened = 't' and openstatussenttoamq = 't' and alertclosed = 't' and closestatussenttoamq = 'f'";
			qry = qry + " order by id";
			try {
				conn = getdbConnection();
			} catch (Exception ex) {
				logger.error(Log4jPrintStackTrace(ex));
				createSystemLogs("getSyncingDetailsAlerts", "Error in Getting Syncing Details For Alerts => " + ex, true);
			}
			if (conn != null) {
				try {
					query = conn.prepareStatement(qry);
					// What toString shows for the statement depends on the JDBC driver in use.
					createSystemLogs("getSyncingDetailsAlerts", query.toString(), false);
					rs = query.executeQuery();
					// The constructor arguments follow the SyncDetailsAlerts parameter order
					// rather than the column order of the query; for example, whatsapptext is
					// passed after alertclosedtime.
					while (rs.next()) {
						// trackid is read with getInt, so a null value gives 0 (no tracker issue).
						SyncDetailsAlerts _SyncDetails = new SyncDetailsAlerts(rs.getLong("id"), rs.getString("complainttext"), rs.getString("smstext"), rs.getString("emailtext"),
								rs.getString("outageid"), rs.getLong("epoch"), rs.getBoolean("alertopened"), rs.getBoolean("openstatussenttoamq"), rs.getString("openstatussenttime"),
								rs.getBoolean("alertclosed"), rs.getBoolean("closestatussenttoamq"), rs.getString("closestatussenttime"), rs.getString("cmd"), rs.getString("service"),
								rs.getString("smsurl"), rs.getString("downtime"), rs.getLong("categoryid"), rs.getString("categoryname"), rs.getLong("nodeid"), rs.getString("nodelabel"),
								rs.getLong("serviceid"), rs.getString("servicename"), rs.getString("ipaddr"), rs.getString("iflostservice"), rs.getString("ifregainedservice"),
								rs.getString("alertclosedtime"), rs.getString("whatsapptext"), rs.getString("rlucode"), rs.getInt("trackid"),
								rs.getString("location"));
						returnValue.add(_SyncDetails);
					}
					if (query != null)
						query.close();
					if (rs != null)
						rs.close();
				} catch (SQLException ex) {
					createSystemLogs("getSyncingDetailsAlerts", "Error in Getting Syncing Details For Alerts => " + ex, true);
					logger.error(Log4jPrintStackTrace(ex));
				} finally {
					try {
						// The connection is closed in finally whether or not the read succeeded; a
						// close failure is logged and does not discard the rows already collected.
						conn.close();
					} catch (SQLException ex) {
						createSystemLogs("getSyncingDetailsAlerts", "Error in Getting Syncing Details For Alerts => " + ex, true);
						logger.error(Log4jPrintStackTrace(ex));
					}
				}
			}
		} catch (Exception ex) {
			logger.error(Log4jPrintStackTrace(ex));
			createSystemLogs("getSyncingDetailsAlerts", "Error in Getting Syncing Details For Alerts => " + ex, true);
		}

		return returnValue;
	}

	/**
	 * Returns true when input parses as an int, e.g. "42" gives true while "4.2" or null give
	 * false; each false result also writes a stack trace to the error log.
	 */
	private static boolean isNumber(String input) {
		boolean _ret = false;
		try {
			Integer.parseInt(input);
			_ret = true;
		} catch (Exception ex) {
			_ret = false;
			logger.error(Log4jPrintStackTrace(ex));
		}
		return _ret;
	}

	/**
	 * Sends each message from this class to the shared logger, at error level when iserror is set
	 * and at info level otherwise, with the calling method's name in brackets so log lines can be
	 * traced to their source.
	 */
	private static void createSystemLogs(String method, String message, boolean iserror) {
		if (iserror) {
			logger.error("Error in[" + method + "] => " + message);
		} else {
			logger.info("Info Message : [" + method + "] => " + message);
		}
	}
}
