/*
 * Copies live SIP registration, SIP subscription and call-recovery rows from peer nodes that share
 * a profile with this server into the local database. main reads a config file into static
 * connection settings, waits for the local database, finds which profiles this server shares with
 * other servers, and turns their names into a quoted list stored in __rluCode. getPullInfo uses
 * that list to fetch virtual IP and port targets, and getETH1Ip asks each target for its eth1
 * address. Three threads per target then read rows from that node's database through
 * getRemoteNodedbConnection and write them locally. The static fields are written in main before
 * any thread starts and are only read afterwards.
 */
package com.welrozo.services;

import java.io.BufferedReader;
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
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

@SuppressWarnings({ "unused", "deprecation" })
public class pullRealTimeData {
	// Connection settings filled by readConfig. The local connection and every remote one use
	// them, and remote connections differ only in the host part of the URL, so every node must
	// accept the same driver, user and password.
	private static String jdbcDriver = "";
	private static String jdbcUrl = "";
	private static String jdbcUser = "";
	private static String jdbcPassword = "";
	private static final String __requestType = "pull";

	// Comma-separated list of single-quoted, escaped profile names built in main, for example
	// 'xxxx','sales'. getPullInfo pastes it verbatim into an IN clause, so it must be set before
	// getPullInfo runs.
	private static String __rluCode = "";
	// Code of this server from the config. It excludes the local server when looking up peers and
	// is written into the servercode column of locally inserted recovery and subscription rows;
	// main stops if it is null or empty.
	private static String __serverCode = "";

	private static int __threadSleep = 3000; // 3 sec

	// Peer mapping rows returned by GenerateProfileMapping; main reads them once to build
	// __rluCode.
	private static List<generateProfileMapping> _getProfileMappingDetails = new ArrayList<generateProfileMapping>();

	private static final Logger logger = Logger.getLogger(pullRealTimeData.class);

	// Loads the log4j XML configuration from a fixed path. Any exception while configuring is
	// logged rather than rethrown, so startup continues.
	public static void Log4jPropertyConfigurator(String propertyName) {
		try {
			DOMConfigurator.configure("/etc/coraltelecom/pullRealTimelog4j.xml");
		} catch (Exception ex) {
			logger.error(Log4jPrintStackTrace(ex));
		}
	}

	// Renders the exception's full stack trace into a string for the logger. If that rendering
	// itself throws, only the second exception's message is returned.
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

	// Doubles single quotes so a value can sit inside a SQL string literal
	private static String escapeSqlLiteral(String value) {
		// O'Hara becomes O''Hara, which a SQL string literal reads back as O'Hara; null is
		// returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	// Loads the properties file into the static settings and returns true only when the file was
	// read. Keys that are absent leave their fields null, because Properties.getProperty returns
	// null for them; only IOException is handled here.
	private static boolean readConfig() {
		Properties prop = new Properties();
		InputStream input = null;
		boolean sucess = false;
		String fileName = "/etc/coraltelecom/callserver.manager.conf";

		try {
			input = new FileInputStream(fileName);
			// load a properties file
			prop.load(input);

			// get the property value
			jdbcDriver = prop.getProperty("db.driver");
			jdbcUrl = prop.getProperty("db.switchserverurl");
			jdbcUser = prop.getProperty("db.switchserveruser");
			jdbcPassword = prop.getProperty("db.switchserverpassword");

			__serverCode = prop.getProperty("servercode");

			// threadsleeppull is optional; without it the 3000 ms default stays.
			if (prop.getProperty("threadsleeppull") != null) {
				__threadSleep = Integer.parseInt(prop.getProperty("threadsleeppull"));
			}

			// This flag is set only after every key has been read, so a file that cannot be opened
			// or loaded yields false and main stops.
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

	// Runs one statement through a plain Statement and returns 0 on success, or 1 when the update
	// fails or the connection is null. SQL errors are logged, not thrown, so callers can see a
	// failure only through the return value.
	private static Integer executeSqlCommand(Connection conn, String sqlCommands, boolean print) {
		// The flag is forced to true here, so every statement text and its success are logged
		// whatever the caller passes.
		if (!print) {
			print = true;
		}

		if (print) {
			createSystemLogs("executeSqlCommand", "Executing Sql Statement in DB => " + sqlCommands, false);
		}

		// The result starts at 1, so every path that does not reach a completed update reports
		// failure.
		Integer _ret = 1;
		Statement stmt = null;
		if (conn != null) {
			try {
				stmt = conn.createStatement();
				stmt.executeUpdate(sqlCommands);
				_ret = 0;
				if (print) {
					createSystemLogs("executeSqlCommand", "Statement Successfully Executed", false);
				}
			} catch (SQLException ex) {
				createSystemLogs("executeSqlCommand", "Executing Sql Statement in DB => " + ex.getMessage(), true);
				ex.printStackTrace();
				logger.error(pullRealTimeData.Log4jPrintStackTrace(ex));
			}
		} else {
			createSystemLogs("executeSqlCommand", "Executing Sql Statement in DB =>  (null) Invalid Connection ", true);
		}

		return _ret;
	}

	// Loads the configured driver class and opens a new connection to the local database,
	// returning null when the driver is missing or the connection fails. Each caller owns the
	// returned connection and must close it.
	private static Connection getdbConnection() {
		Connection conn = null;
		try {
			Class.forName(jdbcDriver);

			try {
				conn = DriverManager.getConnection(jdbcUrl, jdbcUser, jdbcPassword);
			} catch (SQLException ex) {
				logger.error(Log4jPrintStackTrace(ex));
				createSystemLogs("getdbConnection", "Exception at Create DbConnection() Error:" + ex.getMessage(),
						true);
			}

		} catch (ClassNotFoundException ex) {
			logger.error(Log4jPrintStackTrace(ex));
			createSystemLogs("getdbConnection", "Exception at Create DBClass Error:", true);
		}

		return conn;
	}

	// Opens a connection to another node by reusing the local JDBC URL with its host swapped for
	// p_remoteip. Returns null if the URL cannot be parsed, the driver is missing or the
	// connection fails.
	private static Connection getRemoteNodedbConnection(String p_remoteip) {
		Connection conn = null;
		try {
			Class.forName(jdbcDriver);

			try {
				String newJdbcUrl = "";
				try {
					String __host = jdbcUrl.split("//")[1].split("[:/]")[0];

					// Only the host part after "//" is replaced.
					newJdbcUrl = jdbcUrl.replace("//" + __host, "//" + p_remoteip);

					createSystemLogs("getRemoteNodedbConnection", "Remote URL : " + newJdbcUrl, false);
				} catch (Exception ex) {
					logger.error(Log4jPrintStackTrace(ex));
					createSystemLogs("getRemoteNodedbConnection", "Exception in Constructing Remote URL:", true);
					return conn;
				}

				if (!newJdbcUrl.isEmpty()) {
					conn = DriverManager.getConnection(newJdbcUrl, jdbcUser, jdbcPassword);
				} else {
					createSystemLogs("getRemoteNodedbConnection", "Exception at Generating Remote Jdbc Url ", true);
				}
			} catch (SQLException ex) {
				logger.error(Log4jPrintStackTrace(ex));
				createSystemLogs("getRemoteNodedbConnection", "Exception at Create Remote DbConnection() Error:", true);
			}

		} catch (ClassNotFoundException ex) {
			logger.error(Log4jPrintStackTrace(ex));
			createSystemLogs("getRemoteNodedbConnection", "Exception at Create Remote DBClass Error:", true);
		}

		return conn;
	}

	// Asks the node behind a virtual IP and port for its eth1 address by running a shell pipeline.
	// Returns the trimmed output, or an empty string on any error.
	private static String getETH1Ip(String p_vertualIp, int port) {
		String _ret = "";
		try {
			String line = "";
			String pstr = "";
			String cmd = "";

			try {
				// w3m -dump fetches the dialplan page as plain text, grep keeps lines mentioning
				// eth1, and awk prints the second field when each line is split on colons. $1 and
				// $2 are shell positional parameters filled from the array below.
				cmd = "w3m -dump \"http://$1:$2/dialplan\" | grep eth1|awk -F: '{print $2}'";

				// With bash -c, the argument after the command string becomes $0, so "bash" fills
				// that slot and the IP and port land in $1 and $2. Passing them as separate
				// arguments keeps them out of the command text itself.
				String[] finalcommand = { "/bin/bash", "-c", cmd, "bash", String.valueOf(p_vertualIp),
						String.valueOf(port) };

				createSystemLogs("getETH1Ip", "Final Command => " + finalcommand[0] + "  " + finalcommand[1] + "  "
						+ finalcommand[2], false);

				Process p = Runtime.getRuntime().exec(finalcommand);

				// The process is waited on before its output is read. All output lines are then
				// concatenated with no separator and trimmed, so several eth1 matches would run
				// together into one string.
				p.waitFor();

				BufferedReader outbuf = new BufferedReader(new InputStreamReader(p.getInputStream()));

				while ((line = outbuf.readLine()) != null) {
					pstr = pstr + line;
				}

				pstr = pstr.trim();

				_ret = pstr;

				createSystemLogs("getETH1Ip", "Command Result => " + finalcommand + " :=> " + pstr, false);

			} catch (IOException ex) {
				createSystemLogs("getETH1Ip", "Command Execution Error=> " + ex, true);
				logger.error(Log4jPrintStackTrace(ex));
			} catch (InterruptedException ex) {
				createSystemLogs("getETH1Ip", "Command Execution Error => " + ex, true);
				logger.error(Log4jPrintStackTrace(ex));
			}

		} catch (Exception ex) {
			createSystemLogs("getETH1Ip", "Command Execution Error => " + ex, true);
			logger.error(Log4jPrintStackTrace(ex));
		}

		return _ret;
	}

	// Wraps a command string so /bin/bash -c runs it as one shell line.
	private static String[] readfullcommmand(String cmd) {
		String[] returnValue = { "/bin/bash", "-c", cmd };
		return returnValue;
	}

	// For every non-empty profile name mapped to this server, finds the rows of other servers that
	// share that profile, joined with node configuration to get each one's node IP. Returns an
	// empty list on any failure.
	private static List<generateProfileMapping> GenerateProfileMapping() {
		String _profile_Name = "";

		List<generateProfileMapping> returnValue = new ArrayList<generateProfileMapping>();

		try {
			Connection conn = null;
			ResultSet rs = null;
			ResultSet rs1 = null;
			PreparedStatement query = null;

			// coalesce filters out both null and empty profile names, so getString below returns a
			// non-empty value.
			String qry = "select distinct profile_name from pbx.m_profilemapping "
					+ " where servercode = ? and coalesce(profile_name,'') <> ''";

			try {
				conn = getdbConnection();
			} catch (Exception ex) {
				logger.error(Log4jPrintStackTrace(ex));
				ex.printStackTrace();
			}

			if (conn != null) {
				try {
					query = conn.prepareStatement(qry);
					query.setString(1, __serverCode);

					createSystemLogs("GenerateProfileMapping", " Get All Profiles : " + query.toString(), false);

					rs = query.executeQuery();

					while (rs.next()) {

						_profile_Name = rs.getString("profile_name");

						query = null;

						qry = "";

						if (!_profile_Name.isEmpty()) {

							// This query runs once per profile on the same connection. A profile
							// mapped to three other servers yields three entries, and a peer
							// server with several node rows yields one entry per node row.
							qry = "select a.profile_name,a.servercode,node.nodeip AS remoteip from pbx.m_profilemapping  a ";
							qry += "JOIN pbx.m_nodeconfiguration node ON a.servercode::text = node.servercode::text ";
							qry += "where a.profile_name = ? and a.servercode <> ?";

							query = conn.prepareStatement(qry);
							query.setString(1, _profile_Name);
							query.setString(2, __serverCode);

							createSystemLogs("GenerateProfileMapping",
									" Get Other Server Details : " + query.toString(), false);

							rs1 = query.executeQuery();

							while (rs1.next()) {

								// Each entry carries the profile, the peer server code and the
								// peer node IP; main later uses only the profile names.
								generateProfileMapping _generateProfileMapping = new generateProfileMapping(
										rs1.getString("profile_name"), rs1.getString("servercode"),
										rs1.getString("remoteip"));

								returnValue.add(_generateProfileMapping);

							}

						}

					}
				} catch (SQLException ex) {
					ex.printStackTrace();
					logger.error(Log4jPrintStackTrace(ex));
				} finally {
					try {
						if (query != null)
							query.close();
						if (rs != null)
							rs.close();

						if (rs1 != null)
							rs1.close();

						conn.close();
					} catch (SQLException ex) {
						ex.printStackTrace();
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

	// Startup sequence: configure logging, read config, check the server code, wait for the
	// database, build the profile list, fetch pull targets and start the worker threads. Every
	// early exit logs a finish time and returns.
	public static void main(String[] args) {
		// configure log4j
		Log4jPropertyConfigurator("pullRealTimelog4j.xml");

		// The date is captured once at start; each later finish message creates a new Date before
		// formatting.
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date date = new Date();

		boolean databaseup = false;
		// Up to 15 connection attempts, 3 seconds apart, are made before moving on, which is about
		// 45 seconds at most.
		int _totalLoop = 15;
		int _currentloop = 0;

		createSystemLogs("main",
				"############### SERVICE RE-STARTED AT : " + dateFormat.format(date) + " ################ , Version : "
						+ (new VersionInfo()).getVersioninfo(),
				true);

		try {

			createSystemLogs("main",
					"*****************************************************************************************", false);

			List<pullSyncingInfo> _pullSyncingInfo = new ArrayList<pullSyncingInfo>();

			createSystemLogs("main", "Process Started at : " + dateFormat.format(date), false);

			// readConfig must run before any database access, since getdbConnection uses the
			// connection settings it fills.
			if (readConfig() == false) {
				createSystemLogs("main", "Error to read config parameter", true);
				date = new Date();
				createSystemLogs("main", "Done, Finished at : " + dateFormat.format(date), false);
				logger.info("Done, Finished at : " + dateFormat.format(date));
				return;
			}

			// A missing servercode key leaves the field null, and that is caught here along with
			// an empty value. Without a server code the peer lookup could not exclude this server.
			if (__serverCode == null || __serverCode.length() == 0) {
				createSystemLogs("main", "Server Code is not defined in Callserver.Manager.Conf", true);
				date = new Date();
				createSystemLogs("main", "Done, Finished at : " + dateFormat.format(date), false);
				logger.info("Done, Finished at : " + dateFormat.format(date));
				return;
			}

			// Probes the local database by opening and closing a connection. If all 15 attempts
			// fail, the loop ends without stopping main; GenerateProfileMapping then gets no
			// connection, returns an empty list, and main exits at the size check below.
			while (!databaseup && _currentloop < _totalLoop) {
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
				_currentloop++;

				// The pause also follows the last failed attempt before the loop condition ends
				// it.
				Thread.sleep(3000);
			}

			try {
				_getProfileMappingDetails = GenerateProfileMapping();

				// An empty list means no profile of this server is shared with another server, or
				// the lookup failed, and there is nothing to pull.
				if (_getProfileMappingDetails.size() == 0) {
					createSystemLogs("main",
							"No Profile Mapping Details Found, Please check Data in following table =>pbx.m_profilemapping and pbx.m_nodeconfiguration",
							true);
					date = new Date();
					createSystemLogs("main", "Done, Finished at : " + dateFormat.format(date), false);
					logger.info("Done, Finished at : " + dateFormat.format(date));
					return;
				}

				// The list starts with a fixed quoted entry, so it is never empty and each new
				// name can be appended after a comma. For profiles sales, support, sales it ends
				// as 'xxxx','sales','support'.
				String _profileNameList = "'xxxx'";

				for (generateProfileMapping _data : _getProfileMappingDetails) {
					createSystemLogs("main", "GenerateProfileMapping : " + _data.getProfile_name() + ", "
							+ _data.getServercode() + ", " + _data.getRemoteip(), false);

					// Duplicates are skipped by looking for the quoted name in the list.
					String _quotedName = "'" + escapeSqlLiteral(_data.getProfile_name().trim()) + "'";
					// Escaping happens before the check, so the stored and searched forms match.
					// The quotes around each name stop sales from matching inside a longer entry
					// such as presales.
					if (!_profileNameList.contains(_quotedName)) {
						_profileNameList += "," + _quotedName;
					}

				}

				// This must be set before getPullInfo, which builds its IN clause from it.
				__rluCode = _profileNameList;

				createSystemLogs("main", "__rluCode List :" + __rluCode, false);

			} catch (Exception ex) {
				createSystemLogs("main", "Error in getting Profile Mapping Details", true);
				date = new Date();
				createSystemLogs("main", "Done, Finished at : " + dateFormat.format(date), false);
				logger.info("Done, Finished at : " + dateFormat.format(date));
				return;
			}

			try {
				// Each returned row names a profile in rlucode, plus the virtual IP and port of
				// the node to pull from; rows come in the view's orderby order.
				_pullSyncingInfo = getPullInfo();

				if (_pullSyncingInfo.size() > 0) {
					for (final pullSyncingInfo _data : _pullSyncingInfo) {
						// An empty result means the node could not be reached or printed no eth1
						// line, and that target is skipped.
						final String _remoteip = getETH1Ip(_data.getVirtualip(), _data.getPort());

						if (!_remoteip.isEmpty()) {
							createSystemLogs("main", "ETH1 Ip(Management Ip) founded for Virtual ip : "
									+ _data.getVirtualip() + ":" + _data.getPort() + ":" + _data.getRlucode() + " => "
									+ _remoteip, false);

							try {
								// Three threads are started per target, one each for
								// registrations, subscriptions and recovery rows. Each opens its
								// own local and remote connections, so they share no JDBC objects.
								// _remoteip and _data are final so the anonymous Runnables can
								// capture them, and the loop does not wait for the threads.
								Thread registrationThread = new Thread(new Runnable() {
									public void run() {
										performRegistrationAction(_remoteip, _data.getRlucode());
									}
								});

								registrationThread.start();

							} catch (Exception ex) {
								logger.error(Log4jPrintStackTrace(ex));
								createSystemLogs("main", "Error in performRegistrationAction => " + ex, true);
							}

							try {
								Thread subscriptionThread = new Thread(new Runnable() {
									public void run() {
										performSubscriptionAction(_remoteip, _data.getRlucode());
									}
								});
								subscriptionThread.start();

							} catch (Exception ex) {
								logger.error(Log4jPrintStackTrace(ex));
								createSystemLogs("main", "Error in performSubscriptionAction => " + ex, true);
							}

							try {
								Thread recoveryThread = new Thread(new Runnable() {
									public void run() {
										performRecoveryAction(_remoteip, _data.getRlucode());
									}
								});
								recoveryThread.start();

							} catch (Exception ex) {
								logger.error(Log4jPrintStackTrace(ex));
								createSystemLogs("main", "Error in performRecoveryAction => " + ex, true);
							}

						} else {
							createSystemLogs("main", "ETH1 Ip(Management Ip) not found for Virtual ip : "
									+ _data.getVirtualip() + ":" + _data.getPort(), false);
						}
					}
				} else {
					createSystemLogs("main", "No Details Found for Pulling Data => ", false);
				}

			} catch (Exception ex) {
				logger.error(Log4jPrintStackTrace(ex));
				createSystemLogs("main", "Error in Getting Pull Info => " + ex, true);
			}

			// This message is logged right after the threads are started, so workers may still be
			// running; the JVM keeps running until those non-daemon threads end.
			date = new Date();
			createSystemLogs("main", "Done, Finished at : " + dateFormat.format(date), false);
			logger.info("Done, Finished at : " + dateFormat.format(date));

		} catch (Exception e) {
			createSystemLogs("main", "Error in Main Function => " + e, true);
			logger.error(Log4jPrintStackTrace(e));
		}

	}

	// Pulls registrations for one profile from a remote node and merges them into the local
	// sip_registrations table one row at a time. It always returns 0, and failures are only
	// logged.
	private static int performRegistrationAction(String p_remoteip, String p_profilename) {
		createSystemLogs("pull: performRegistrationAction", "performRegistrationAction started", false);

		int _ret = 0;
		Connection _conn = null;
		PreparedStatement query = null;

		if (!p_remoteip.isEmpty()) {
			try {

				List<sipregistrationsDetails> _sipregistrationsDetails = getRegistrationDetails(p_remoteip, p_profilename);

				if (_sipregistrationsDetails.size() > 0) {
					try {
						try {
							_conn = getdbConnection();
						} catch (Exception ex) {
							logger.error(ex.getMessage(), ex);
						}

						if (_conn != null) {
							createSystemLogs("pull", "Total Registration Found For Profile [" + p_profilename
									+ "], From Server [" + p_remoteip + "] : => " + _sipregistrationsDetails.size(),
									false);

							for (sipregistrationsDetails _data : _sipregistrationsDetails) {

								StringBuilder _messageBuilder = new StringBuilder();

								// This prepared INSERT is never executed directly. Its toString
								// text, with the bound values as the driver renders them, is
								// embedded twice in the anonymous block below.
								String qry = "INSERT INTO sip_registrations( call_id, sip_user, sip_host, presence_hosts, contact, status,  ping_status, ping_count, ping_time, force_ping, rpid, expires,  ping_expires, user_agent, server_user, server_host, profile_name,  hostname, network_ip, network_port, sip_username, sip_realm,  mwi_user, mwi_host, orig_server_host, orig_hostname, sub_host) VALUES (?, ?, ?, ?, ?, ?,  ?, ?, ?, ?, ?, ?,  ?, ?, ?, ?, ?,  ?, ?, ?, ?, ?,  ?, ?, ?, ?, ?);";

								query = _conn.prepareStatement(qry);

								query.setString(1, _data.getCall_id());
								query.setString(2, _data.getSip_user());
								query.setString(3, _data.getSip_host());
								query.setString(4, _data.getPresence_hosts());
								query.setString(5, _data.getContact());
								query.setString(6, _data.getStatus());
								query.setString(7, _data.getPing_status());
								query.setInt(8, _data.getPing_count());
								query.setLong(9, _data.getPing_time());
								query.setInt(10, _data.getForce_ping());
								query.setString(11, _data.getRpid());
								query.setLong(12, _data.getExpires());
								query.setInt(13, _data.getPing_expires());
								query.setString(14, _data.getUser_agent());
								query.setString(15, _data.getServer_user());
								query.setString(16, _data.getServer_host());
								query.setString(17, _data.getProfile_name());
								query.setString(18, _data.getHostname());
								query.setString(19, _data.getNetwork_ip());
								query.setString(20, _data.getNetwork_port());
								query.setString(21, _data.getSip_username());
								query.setString(22, _data.getSip_realm());
								query.setString(23, _data.getMwi_user());
								query.setString(24, _data.getMwi_host());
								query.setString(25, _data.getOrig_server_host());
								query.setString(26, _data.getOrig_hostname());
								query.setString(27, _data.getSub_host());

								// Values spliced into the block text are quote-escaped so a quote
								// inside them does not end the literal early; expires is numeric
								// and inserted as is.
								String _sipUser = escapeSqlLiteral(_data.getSip_user());
								String _networkIp = escapeSqlLiteral(_data.getNetwork_ip());
								String _networkPort = escapeSqlLiteral(_data.getNetwork_port());

								// The DO block decides each row by sip_user, network_ip and
								// network_port. With no local match it inserts. If a local match
								// has a smaller expires than the pulled row, every match for that
								// key is deleted and the row is inserted. Otherwise the local row
								// is kept. For example, local 100 against pulled 200 is replaced,
								// while pulled 50 or 100 leaves it.
								_messageBuilder.append("DO $do$ BEGIN ");

								_messageBuilder.append("if((select count(*) from sip_registrations where sip_user = '"
										+ _sipUser + "' and network_ip = '" + _networkIp
										+ "' and network_port = '" + _networkPort + "') =  0) then ");
								_messageBuilder.append(query.toString() + ";");
								_messageBuilder
										.append("else if((select count(*) from sip_registrations where expires < "
												+ _data.getExpires() + " and sip_user = '" + _sipUser
												+ "' and network_ip = '" + _networkIp
												+ "' and network_port = '" + _networkPort + "') >  0) then ");
								_messageBuilder.append("delete from sip_registrations where sip_user = '"
										+ _sipUser + "' and network_ip = '" + _networkIp
										+ "' and network_port = '" + _networkPort + "';");
								_messageBuilder.append(query.toString() + ";");
								_messageBuilder.append(" end if; end if; END $do$ ");

								createSystemLogs("performRegistrationAction",
										"Final Query => " + _messageBuilder.toString(), false);

								if (_messageBuilder != null && _messageBuilder.length() > 10) {
									// Each row runs as its own statement on the shared connection,
									// so a failed row is logged by executeSqlCommand and the loop
									// moves on to the next.
									executeSqlCommand(_conn, _messageBuilder.toString(), true);
								}

							}

						} else {
							createSystemLogs("performRegistrationAction", "No Database Connection Found.", true);
						}
					} catch (Exception ex) {
						createSystemLogs("performRegistrationAction", "Error => " + ex.getMessage(), false);
						logger.error(Log4jPrintStackTrace(ex));
					} finally {
						if (_conn != null) {
							_conn.close();
						}
					}
				} else {
					createSystemLogs("performRegistrationAction",
							"No Registration Info Found on Remote Ip => " + p_remoteip, false);
				}
			} catch (Exception ex) {
				createSystemLogs("performRegistrationAction",
						"No Registration Info Found on Remote Ip => " + p_remoteip + "  " + ex.getMessage(), false);
				logger.error(Log4jPrintStackTrace(ex));
			}
		}

		createSystemLogs("pull: performRegistrationAction", "performRegistrationAction Finished", false);

		return _ret;
	}

	// Pulls call-recovery rows for one profile from a remote node and replaces matching local
	// rows. It always returns 0.
	private static int performRecoveryAction(String p_remoteip, String p_profilename) {
		createSystemLogs("pull: performRecoveryAction", "performRecoveryAction started", false);

		int _ret = 0;
		Connection _conn = null;
		PreparedStatement query = null;

		if (!p_remoteip.isEmpty()) {
			try {

				List<SyncDetailsRecovery> _recoveryDetails = getRecoveryDetails(p_remoteip, p_profilename);

				if (_recoveryDetails.size() > 0) {
					try {
						try {
							_conn = getdbConnection();
						} catch (Exception e) {

						}

						if (_conn != null) {
							createSystemLogs("pull", "Total Calls Found For Profile [" + p_profilename
									+ "], From Server [" + p_remoteip + "] : => " + _recoveryDetails.size(), false);

							for (SyncDetailsRecovery _data : _recoveryDetails) {

								// Any local row with the same uuid and runtime_uuid is removed
								// first, so pulling the same call again leaves one copy rather
								// than two. The delete runs even when there is nothing to remove.
								executeSqlCommand(_conn, "Delete from recovery where uuid ='"
										+ escapeSqlLiteral(_data.getUuid()) + "' and runtime_uuid = '"
										+ escapeSqlLiteral(_data.getRuntime_uuid()) + "';", true);

								// Unlike the registration path, this INSERT executes directly, and
								// its servercode is this server's code rather than the remote one
								// that getRecoveryDetails reads.
								String qry = "INSERT INTO recovery( runtime_uuid, technology, profile_name, hostname, uuid, metadata,servercode) VALUES (?, ?, ?, ?, ?, ?, ?);";

								query = _conn.prepareStatement(qry);

								query.setString(1, _data.getRuntime_uuid());
								query.setString(2, _data.getTechnology());
								query.setString(3, _data.getProfile_name());
								query.setString(4, _data.getHostname());
								query.setString(5, _data.getUuid());
								query.setString(6, _data.getMetadata());
								query.setString(7, __serverCode);

								createSystemLogs("performInsertedAction", "Insert Query => " + query, false);

								// Under JDBC's default auto-commit, the delete and the insert
								// commit separately. A failing insert throws out of the loop to
								// the catch below, so later rows in the list are not copied.
								query.executeUpdate();
							}

						} else {
							createSystemLogs("performRecoveryAction", "No Database Connection Found.", true);
						}
					} catch (Exception ex) {
						createSystemLogs("performRegistrationAction", "Error => " + ex.getMessage(), false);
						logger.error(Log4jPrintStackTrace(ex));
					} finally {
						if (_conn != null) {
							_conn.close();
						}
					}
				} else {
					createSystemLogs("performRegistrationAction",
							"No Recovery Info Found on Remote Ip => " + p_remoteip, false);
				}
			} catch (Exception ex) {
				createSystemLogs("performRegistrationAction",
						"No Recovery Info Found on Remote Ip => " + p_remoteip + "  " + ex.getMessage(), false);
				logger.error(Log4jPrintStackTrace(ex));
			}
		}

		createSystemLogs("pull: performRecoveryAction", "performRecoveryAction Finished", false);

		return _ret;

	}

	// Reads the pull targets for the profiles in __rluCode from a view and returns id, profile
	// code, virtual IP and port per row, or an empty list on failure.
	private static List<pullSyncingInfo> getPullInfo() {
		List<pullSyncingInfo> returnValue = new ArrayList<pullSyncingInfo>();

		try {
			Connection conn = null;
			ResultSet rs = null;
			PreparedStatement query = null;

			String qry = "select id,rlucode,virtualip,port from pbx.view_getpullinforealtime ";
			// __rluCode is concatenated rather than bound; its names were quote-escaped when main
			// built it.
			qry += " where rlucode in (" + __rluCode + ")";
			qry += " order by orderby";

			try {
				conn = getdbConnection();
			} catch (Exception ex) {
				logger.error(Log4jPrintStackTrace(ex));
				ex.printStackTrace();
			}

			if (conn != null) {
				try {
					query = conn.prepareStatement(qry);

					createSystemLogs("getPullInfo", query.toString(), false);

					rs = query.executeQuery();

					while (rs.next()) {
						pullSyncingInfo _pullSyncingInfo = new pullSyncingInfo(rs.getLong("id"),
								rs.getString("rlucode"), rs.getString("virtualip"), rs.getInt("port"));

						returnValue.add(_pullSyncingInfo);
					}

					if (query != null)
						query.close();

					if (rs != null)
						rs.close();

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
			createSystemLogs("getPullInfo", "Error in Getting Pull Info => " + ex, true);
		}

		return returnValue;

	}

	// Reads every sip_registrations row for the profile from the remote node's database. Returns
	// an empty list when the profile is empty or the connection or query fails.
	private static List<sipregistrationsDetails> getRegistrationDetails(String p_remoteip, String p_profilename) {

		List<sipregistrationsDetails> returnValue = new ArrayList<sipregistrationsDetails>();

		// p_profilename comes from rlucode; an empty one returns an empty list without connecting.
		if (!p_profilename.isEmpty()) {
			try {
				Connection conn = null;
				ResultSet rs = null;
				PreparedStatement query = null;

				String qry = "select call_id,sip_user,sip_host,presence_hosts,contact,status,ping_status,ping_count,ping_time,force_ping, rpid,expires,ping_expires,user_agent,server_user,server_host,profile_name,hostname,network_ip, network_port,sip_username,sip_realm,mwi_user,mwi_host,orig_server_host,orig_hostname,sub_host from sip_registrations where profile_name = ?";

				try {
					conn = getRemoteNodedbConnection(p_remoteip);
				} catch (Exception ex) {
					logger.error(Log4jPrintStackTrace(ex));
					ex.printStackTrace();
				}

				if (conn != null) {
					try {
						query = conn.prepareStatement(qry);

						query.setString(1, p_profilename);

						rs = query.executeQuery();

						while (rs.next()) {
							// Constructor arguments follow the SELECT list. ping_count, ping_time,
							// force_ping, expires and ping_expires are read with getInt or
							// getLong, so a SQL NULL in them arrives as 0.
							sipregistrationsDetails _sipregistrationsDetails = new sipregistrationsDetails(
									rs.getString("call_id"), rs.getString("sip_user"), rs.getString("sip_host"),
									rs.getString("presence_hosts"), rs.getString("contact"), rs.getString("status"),
									rs.getString("ping_status"), rs.getInt("ping_count"), rs.getLong("ping_time"),
									rs.getInt("force_ping"), rs.getString("rpid"), rs.getLong("expires"),
									rs.getInt("ping_expires"), rs.getString("user_agent"), rs.getString("server_user"),
									rs.getString("server_host"), rs.getString("profile_name"), rs.getString("hostname"),
									rs.getString("network_ip"), rs.getString("network_port"),
									rs.getString("sip_username"), rs.getString("sip_realm"), rs.getString("mwi_user"),
									rs.getString("mwi_host"), rs.getString("orig_server_host"),
									rs.getString("orig_hostname"), rs.getString("sub_host"));

							returnValue.add(_sipregistrationsDetails);
						}

						if (query != null)
							query.close();

						if (rs != null)
							rs.close();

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
				createSystemLogs("getRegistrationDetails",
						"Error in Getting getRegistrationDetails Info => " + ex, true);
			}
		}

		return returnValue;
	}

	// Returns true only when Integer.parseInt accepts the whole text. Null, empty, non-numeric and
	// out-of-int-range input all return false and log the parse error.
	private static boolean isNumber(String input) {
		boolean _ret = false;
		int value = 0;

		try {
			value = Integer.parseInt(input);
			_ret = true;
		} catch (Exception ex) {
			_ret = false;
			logger.error(Log4jPrintStackTrace(ex));
		}

		return _ret;
	}

	// Single logging helper: errors go to log4j at ERROR level tagged with the method name, and
	// everything else at INFO, so the log4j configuration controls what appears.
	private static void createSystemLogs(String method, String message, boolean iserror) {
		if (iserror) {
			logger.error("Error in[" + method + "] => " + message);
		} else {
			logger.info("Info Message : [" + method + "] => " + message);
		}
	}

	// Reads the recovery rows for a profile from the remote node. Unlike the other getters, it
	// queries with the profile name even when it is empty.
	private static List<SyncDetailsRecovery> getRecoveryDetails(String p_remoteip, String p_profilename) {

		List<SyncDetailsRecovery> returnValue = new ArrayList<SyncDetailsRecovery>();

		try {
			Connection conn = null;
			ResultSet rs = null;
			PreparedStatement query = null;

			String qry = "select runtime_uuid,technology,profile_name,hostname,uuid,metadata,servercode from recovery ";
			qry += " where profile_name = ? ";

			try {
				conn = getRemoteNodedbConnection(p_remoteip);
			} catch (Exception ex) {
				logger.error(Log4jPrintStackTrace(ex));
				ex.printStackTrace();
			}

			if (conn != null) {
				try {
					query = conn.prepareStatement(qry);

					query.setString(1, p_profilename);

					createSystemLogs("getRecoveryDetails", query.toString(), false);

					rs = query.executeQuery();

					while (rs.next()) {
						// Each entry keeps the remote IP and the remote row's servercode;
						// performRecoveryAction stamps inserted rows with this server's code
						// instead.
						SyncDetailsRecovery _SyncDetails = new SyncDetailsRecovery(0, "", "", rs.getString("runtime_uuid"),
								rs.getString("technology"), rs.getString("profile_name"), rs.getString("hostname"),
								rs.getString("uuid"), rs.getString("metadata"), p_remoteip, rs.getString("servercode"));

						returnValue.add(_SyncDetails);
					}

					if (query != null)
						query.close();

					if (rs != null)
						rs.close();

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
			createSystemLogs("getRecoveryDetails", "Error in Getting Recovery Details => " + ex, true);
		}

		return returnValue;
	}

	// Pulls subscriptions for one profile and merges them into the local sip_subscriptions table
	// row by row, keyed on sip_user and sub_to_user. It always returns 0.
	private static int performSubscriptionAction(String p_remoteip, String p_profilename) {
		createSystemLogs("pull: performSubscriptionAction", "performSubscriptionAction started", false);

		int _ret = 0;
		Connection _conn = null;
		PreparedStatement query = null;

		if (!p_remoteip.isEmpty()) {
			try {

				List<sipsubscriptionDetails> _sipsubscriptionDetails = getSubscriptionDetails(p_remoteip, p_profilename);

				if (_sipsubscriptionDetails.size() > 0) {
					try {
						try {
							_conn = getdbConnection();
						} catch (Exception e) {

						}

						if (_conn != null) {
							createSystemLogs("pull", "Total Subscription Found For Profile [" + p_profilename
									+ "], From Server [" + p_remoteip + "] : => " + _sipsubscriptionDetails.size(),
									false);

							for (sipsubscriptionDetails _data : _sipsubscriptionDetails) {

								StringBuilder _messageBuilder = new StringBuilder();
								// The twenty-second value is this server's code rather than the
								// remote row's servercode, which getSubscriptionDetails also
								// reads.
								String qry = "INSERT INTO sip_subscriptions( proto, sip_user, sip_host, sub_to_user, sub_to_host, presence_hosts,  event, contact, call_id, full_from, full_via, expires, user_agent,  accept, profile_name, hostname, network_port, network_ip, version,  orig_proto, full_to, servercode) VALUES (?, ?, ?, ?, ?, ?,  ?, ?, ?, ?, ?, ?, ?,  ?, ?, ?, ?, ?, ?, ?, ?, ?);";

								query = _conn.prepareStatement(qry);

								query.setString(1, _data.getProto());
								query.setString(2, _data.getSip_user());
								query.setString(3, _data.getSip_host());
								query.setString(4, _data.getSub_to_user());
								query.setString(5, _data.getSub_to_host());
								query.setString(6, _data.getPresence_hosts());
								query.setString(7, _data.getEvent());
								query.setString(8, _data.getContact());
								query.setString(9, _data.getCall_id());
								query.setString(10, _data.getFull_from());
								query.setString(11, _data.getFull_via());
								query.setLong(12, _data.getExpires());
								query.setString(13, _data.getUser_agent());
								query.setString(14, _data.getAccept());
								query.setString(15, _data.getProfile_name());
								query.setString(16, _data.getHostname());
								query.setString(17, _data.getNetwork_port());
								query.setString(18, _data.getNetwork_ip());
								query.setLong(19, _data.getVersion());
								query.setString(20, _data.getOrig_proto());
								query.setString(21, _data.getFull_to());

								query.setString(22, __serverCode);

								String _sipUser = escapeSqlLiteral(_data.getSip_user());
								String _subToUser = escapeSqlLiteral(_data.getSub_to_user());

								// Same decision as for registrations: insert when no local row has
								// this sip_user and sub_to_user, replace all of them when one has
								// a smaller expires than the pulled row, and otherwise keep the
								// local rows. For example, pulled 300 against local 250 replaces,
								// while against local 300 it keeps.
								_messageBuilder.append("DO $do$ BEGIN ");

								_messageBuilder.append(
										"if((select count(*) from sip_subscriptions where sip_user = '" + _sipUser
												+ "' and sub_to_user = '" + _subToUser + "') =  0) then ");
								_messageBuilder.append(query.toString() + ";");
								_messageBuilder
										.append("else if((select count(*) from sip_subscriptions where expires < "
												+ _data.getExpires() + " and sip_user = '" + _sipUser
												+ "' and sub_to_user = '" + _subToUser + "') >  0) then ");
								_messageBuilder.append("delete from sip_subscriptions where sip_user = '"
										+ _sipUser + "' and sub_to_user = '" + _subToUser + "';");
								_messageBuilder.append(query.toString() + ";");
								_messageBuilder.append(" end if; end if; END $do$ ");

								createSystemLogs("performSubscriptionAction",
										"Final Query => " + _messageBuilder.toString(), false);

								if (_messageBuilder != null && _messageBuilder.length() > 10) {
									executeSqlCommand(_conn, _messageBuilder.toString(), true);
								}

							}

						}

					} catch (Exception ex) {
						createSystemLogs("performSubscriptionAction", "Error => " + ex.getMessage(), false);
						logger.error(Log4jPrintStackTrace(ex));
					} finally {
						if (_conn != null) {
							_conn.close();
						}
					}
				} else {
					createSystemLogs("performSubscriptionAction",
							"No Registration Info Found on Remote Ip => " + p_remoteip, false);
				}
			} catch (Exception ex) {
				createSystemLogs("performSubscriptionAction",
						"No Subscription Info Found on Remote Ip => " + p_remoteip + "  " + ex.getMessage(), false);
				logger.error(Log4jPrintStackTrace(ex));
			}
		}

		createSystemLogs("pull: performSubscriptionAction", "performSubscriptionAction Finished", false);

		return _ret;

	}

	// Reads every sip_subscriptions row for the profile from the remote node. Returns an empty
	// list for an empty profile or any connection or query failure.
	private static List<sipsubscriptionDetails> getSubscriptionDetails(String p_remoteip, String p_profilename) {
		List<sipsubscriptionDetails> returnValue = new ArrayList<sipsubscriptionDetails>();

		if (!p_profilename.isEmpty()) {
			try {
				Connection conn = null;
				ResultSet rs = null;
				PreparedStatement query = null;

				String qry = "SELECT proto, sip_user, sip_host, sub_to_user, sub_to_host, presence_hosts,  event, contact, call_id, full_from, full_via, expires, user_agent,  accept, profile_name, hostname, network_port, network_ip, version,  orig_proto, full_to, servercode FROM sip_subscriptions where profile_name = ?";

				try {
					conn = getRemoteNodedbConnection(p_remoteip);
				} catch (Exception ex) {
					logger.error(Log4jPrintStackTrace(ex));
					ex.printStackTrace();
				}

				if (conn != null) {
					try {
						query = conn.prepareStatement(qry);

						query.setString(1, p_profilename);

						rs = query.executeQuery();

						while (rs.next()) {
							// expires and version are read with getLong, so a SQL NULL in them
							// arrives as 0; the remote servercode is kept in each entry.
							sipsubscriptionDetails _sipsubscriptionDetails = new sipsubscriptionDetails(
									rs.getString("proto"), rs.getString("sip_user"), rs.getString("sip_host"),
									rs.getString("sub_to_user"), rs.getString("sub_to_host"),
									rs.getString("presence_hosts"), rs.getString("event"), rs.getString("contact"),
									rs.getString("call_id"), rs.getString("full_from"), rs.getString("full_via"),
									rs.getLong("expires"), rs.getString("user_agent"), rs.getString("accept"),
									rs.getString("profile_name"), rs.getString("hostname"),
									rs.getString("network_port"), rs.getString("network_ip"), rs.getLong("version"),
									rs.getString("orig_proto"), rs.getString("full_to"), rs.getString("servercode"));

							returnValue.add(_sipsubscriptionDetails);
						}

						if (query != null)
							query.close();

						if (rs != null)
							rs.close();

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
				createSystemLogs("getSubscriptionDetails",
						"Error in Getting getSubscriptionDetails Info Details => " + ex, true);
			}
		}

		return returnValue;
	}

}
