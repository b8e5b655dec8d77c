/*
 * Relays call-recording steps through four ActiveMQ queues named SIPREC.Record.0 to .3, and picks
 * its role from /etc/coraltelecom/callserver.manager.conf. main reads that file and the node list
 * from Postgres, then every three seconds starts new subscriber threads: an ordinary node reads
 * queues .0 and .2 from its own broker, and the recording server reads .1 and .3 from the broker
 * on port 9890 of every listed node. Each subscription names one PostRecordingData handler, and
 * each handler accepts only its own recordingState value. State 0 adds iptables TEE rules and
 * republishes the record as state 1, whose handler starts tcpdump; state 2 deletes the rules and
 * republishes as state 3, whose handler kills tcpdump and runs rtpextract.sh.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.codehaus.jackson.map.ObjectMapper;

public class RecodingServiceSipRec {

	private final static Logger logger = Logger.getLogger(RecodingServiceSipRec.class);
	private static String __activeMQType = "SIPREC.Record";
	/**
	 * getservercode replaces this with rec.amqserverfullurl, so when that key is absent the value
	 * becomes an empty string, not this default. Used by the self-queue subscribers and by the
	 * handlers' publish calls.
	 */
	private static String __activeMQServer = "tcp://127.0.0.1:9890";
	private static long waitformessage = 30000; // 30 seconds
	private static long readmessagebatch = 5000; // 5 seconds

	/**
	 * Filled once by generateNodeData at startup and only read afterwards by the recording-server
	 * branch of main; entries are never removed.
	 */
	private static List<generateNodeDetails> nodeData = new ArrayList<generateNodeDetails>();
	private static String serverCode = "";
	/**
	 * Chooses which branch of main's loop runs; it is parsed with Boolean.parseBoolean, so any
	 * value other than a case-insensitive true leaves it false.
	 */
	private static boolean __isRecordingServer = false;
	/**
	 * Comma-separated list of gateways used as TEE targets; an empty value makes all four handlers
	 * return before decoding the message.
	 */
	private static String __recordingServer = "";
	/**
	 * Passed unchanged to publishMessage; getservercode parses it as an int, so a value beyond int
	 * range fails parsing.
	 */
	private static long __messageexpirytime = 0;
	/**
	 * Directory prefix for the pcap files that tcpdump writes and rtpextract.sh reads.
	 */
	private static String __pcapDirectory = "/tmp";

	/**
	 * Loads the log4j XML configuration; a missing or bad file is ignored and logging keeps its
	 * prior setup.
	 */
	public static void Log4jPropertyConfigurator() {
		try {
			DOMConfigurator.configure("/etc/coraltelecom/RecordingSipReclog4j.xml");
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns the full stack trace as text, or the message of the secondary exception if writing
	 * the trace fails.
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
	 * Configuration and node loading must run before the loop, because the loop reads serverCode,
	 * __isRecordingServer and nodeData. The process exits with status 0 when no server code is
	 * set, or when it is the recording server and no nodes were found.
	 */
	@SuppressWarnings("static-access")
	public static void main(String[] args) {

		// Configure Logger
		Log4jPropertyConfigurator();

		logger.info(String.format("Version : %s", (new VersionInfo()).getVersioninfo()));

		try {
			getservercode();
			generateNodeData();
		} catch (Exception ex) {
			logger.error("Error in getting Server Ip & Server Code", ex);
		}

		// An empty code means the config file was missing or unreadable or had no servercode key;
		// getservercode logs these cases rather than throwing.
		if (serverCode.isEmpty()) {
			logger.error("Server code is not defined, so exiting");
			System.exit(0);
		}

		try {
			// Threads are started on every pass and are never joined or tracked, so with N nodes a
			// recording server launches 2N threads every three seconds, and an ordinary node
			// launches two.
			while (true) {

				if (__isRecordingServer) {

					try {
						logger.info("I am recording server, Fetching recording data from all nodes");
						if (nodeData.size() > 0) {
							for (final generateNodeDetails data : nodeData) {
								try {
									final Thread pullStartDumpThread = new Thread(new Runnable() {
										public void run() {
											if (!data.getEth1ip().isEmpty()) {
												pullStartRecordingInfoFromQueueThread(data.getEth1ip());
											} else {
												logger.error("Error in pullStartDumpThread Function For Server => "
														+ data.getEth1ip() + " : " + data.getServercode());
											}
										}
									});
									pullStartDumpThread.start();
								} catch (Exception ex) {
									logger.error(
											"Error in pullStartDumpThread Function For Server => " + data.getEth1ip()
													+ " : " + data.getServercode() + ", Error => " + ex.getMessage(),
											ex);
								}
							}
						} else {
							// This exits the whole process, so the stop loop below never runs with
							// an empty list.
							logger.error("Node is not defined, so exiting");
							System.exit(0);
						}
					} catch (Exception ex) {
						logger.error("Error in pullStartDumpThreads. " + ex.getMessage(), ex);
					}

					try {
						logger.info("I am recording server, Fetching recording data from all nodes");
						if (nodeData.size() > 0) {
							for (final generateNodeDetails data : nodeData) {
								try {
									final Thread pullStopDumpThread = new Thread(new Runnable() {
										public void run() {
											if (!data.getEth1ip().isEmpty()) {
												pullStopRecordingInfoFromQueueThread(data.getEth1ip());
											} else {
												logger.error("Error in pullStopDumpThread Function For Server => "
														+ data.getEth1ip() + " : " + data.getServercode());
											}
										}
									});
									pullStopDumpThread.start();
								} catch (Exception ex) {
									logger.error(
											"Error in pullStopDumpThread Function For Server => " + data.getEth1ip()
													+ " : " + data.getServercode() + ", Error => " + ex.getMessage(),
											ex);
								}
							}
						}
					} catch (Exception ex) {
						logger.error("Error in pullStopDumpThread. " + ex.getMessage(), ex);
					}

				} else {

					try {
						logger.info("I am not a recording server, Fetching recording data from my node");
						try {
							final Thread pullStartDumpThread = new Thread(new Runnable() {
								public void run() {
									pullStartRecordingInfoFromSelfQueueThread();
								}
							});
							pullStartDumpThread.start();
						} catch (Exception ex) {
							logger.error(
									"Error in pullStartDumpThread Function For Self, Error => " + ex.getMessage(),
									ex);
						}
					} catch (Exception ex) {
						logger.error("Error in pullStartDumpThreads. " + ex.getMessage(), ex);
					}

					try {
						logger.info("I am not a recording server, Fetching recording data from my node");
						try {
							final Thread pullStopDumpThread = new Thread(new Runnable() {
								public void run() {
									pullStopRecordingInfoFromSelfQueueThread();
								}
							});
							pullStopDumpThread.start();
						} catch (Exception ex) {
							logger.error(
									"Error in pullStopDumpThread Function For Self, Error => " + ex.getMessage(), ex);
						}
					} catch (Exception ex) {
						logger.error("Error in pullStopDumpThread. " + ex.getMessage(), ex);
					}

				}

				try {
					// This three-second pause is the only limit on how often new subscriber
					// threads are started.
					Thread.currentThread().sleep(3000);
				} catch (InterruptedException e) {
					logger.error("current thread InterruptedException :" + e.getMessage());
				}
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return;
		}

	}

	/**
	 * Stop path for an ordinary node: subscribes to queue .2 on the configured broker and names
	 * PostRecordingData2 as the handler.
	 */
	protected static void pullStopRecordingInfoFromSelfQueueThread() {

		try {

			String _queueName = __activeMQType + "." + "2";

			logger.info(String.format("pullStopRecordingInfoFromSelfQueueThread : activemq server path is %s, %s",
					__activeMQServer, _queueName));

			MessageSubscriber subscriber = new MessageSubscriber();
			subscriber.subscribMessage(__activeMQServer, _queueName, "PostRecordingData2", waitformessage, readmessagebatch);

		} catch (Exception ex) {
			logger.error("Error in Subscribing Message (pullStopRecordingInfoFromSelfQueueThread) => " + ex.getMessage(), ex);
		}

	}

	/**
	 * Start path for an ordinary node: subscribes to queue .0 on the configured broker and names
	 * PostRecordingData0 as the handler.
	 */
	protected static void pullStartRecordingInfoFromSelfQueueThread() {

		try {

			String _queueName = __activeMQType + "." + "0";

			logger.info(String.format("pullStartRecordingInfoFromSelfQueueThread : activemq server path is %s, %s",
					__activeMQServer, _queueName));

			MessageSubscriber subscriber = new MessageSubscriber();
			subscriber.subscribMessage(__activeMQServer, _queueName, "PostRecordingData0", waitformessage, readmessagebatch);

		} catch (Exception ex) {
			logger.error("Error in Subscribing Message (pullStartRecordingInfoFromSelfQueueThread) => " + ex.getMessage(), ex);
		}

	}

	protected static void pullStartRecordingInfoFromQueueThread(String eth1ip) {

		String __activeMQServer = "";
		String _protocol = "tcp://";
		String _port = ":9890";

		try {

			__activeMQServer = _protocol + eth1ip + _port;
			__activeMQServer = __activeMQServer.trim();

			String _queueName = __activeMQType + "." + "1";

			logger.info(String.format("pullStartRecordingInfoFromQueueThread : activemq server path is %s, %s",
					__activeMQServer, _queueName));

			MessageSubscriber subscriber = new MessageSubscriber();
			subscriber.subscribMessage(__activeMQServer, _queueName, "PostRecordingData1", waitformessage, readmessagebatch);

		} catch (Exception ex) {
			logger.error("Error in Subscribing Message (pullStartRecordingInfoFromQueueThread) => " + ex.getMessage(), ex);
		}

	}

	/**
	 * Builds the URL the same way as the start variant, but subscribes to queue .3, where
	 * PostRecordingData2 republishes records in state 3, and names PostRecordingData3.
	 */
	protected static void pullStopRecordingInfoFromQueueThread(String eth1ip) {

		String __activeMQServer = "";
		String _protocol = "tcp://";
		String _port = ":9890";

		try {

			__activeMQServer = _protocol + eth1ip + _port;
			__activeMQServer = __activeMQServer.trim();

			String _queueName = __activeMQType + "." + "3";

			logger.info(String.format("pullStopRecordingInfoFromQueueThread : activemq server path is %s, %s",
					__activeMQServer, _queueName));

			MessageSubscriber subscriber = new MessageSubscriber();
			subscriber.subscribMessage(__activeMQServer, _queueName, "PostRecordingData3", waitformessage, readmessagebatch);

		} catch (Exception ex) {
			logger.error("Error in Subscribing Message (pullStopRecordingInfoFromQueueThread) => " + ex.getMessage(), ex);
		}

	}

	// Connect to Postgres connection
    public static Connection getconnection() throws IOException {

        // Reads the switch-server database settings from the same config file. A missing file
        // throws IOException to the caller, and a missing driver class is only printed. A failed
        // connection is logged and null is returned, so callers must check for null.
        Properties prop = new Properties();

        InputStream input = null;

        String url = "";
        String user = "";
        String password = "";

        try {

            String _filepath = "/etc/coraltelecom/callserver.manager.conf";
            input = new FileInputStream(_filepath);
            prop.load(input);

            url = prop.getProperty("db.switchserverurl");
            user = prop.getProperty("db.switchserveruser");
            password = prop.getProperty("db.switchserverpassword");

            Class.forName("org.postgresql.Driver");

        }

        catch (ClassNotFoundException e) {

            System.out.println("Where is your PostgreSQL JDBC Driver? "
                    + "Include in your library path!");
            e.printStackTrace();

        }

        Connection connection = null;

        try {

            // If any of the three keys is absent, its value is null at this point and goes to
            // DriverManager as is.
            connection = DriverManager.getConnection(url, user, password);

        } catch (SQLException e) {

            logger.info("Failed to make connection!" + url);
        }

        if (connection != null) {

            logger.info("Connected Sucessfully with " + url);

        } else {

            logger.info("Failed to make connection!" + url);
        }
        return connection;

    }

	/**
	 * Loads the server code and the recording settings into the static fields and returns the
	 * code; main ignores the return value and reads serverCode instead.
	 */
	private static String getservercode() {

		Properties prop = new Properties();
		InputStream input = null;
		String _ret = "";

		try {

			String _filepath = "/etc/coraltelecom/callserver.manager.conf";
			input = new FileInputStream(_filepath);
			prop.load(input);
			_ret = prop.getProperty("servercode", "");
			serverCode = _ret;
			__activeMQServer = prop.getProperty("rec.amqserverfullurl", "");
			// Fields are assigned in order, so a non-numeric expiry throws here. That leaves
			// __isRecordingServer, __recordingServer and __pcapDirectory at their defaults, while
			// serverCode and __activeMQServer are already set.
			__messageexpirytime = Integer.parseInt(prop.getProperty("rec.amqmessageexpirytime", "0"));
			__isRecordingServer = Boolean.parseBoolean(prop.getProperty("rec.isrecordingserver", "false"));
			__recordingServer = prop.getProperty("rec.recordingserver", "");
			__pcapDirectory = prop.getProperty("rec.recordingserverdirectory", "/tmp");

		}

		catch (Exception ex) {
			logger.error(ex);
		}

		finally {

			try {

				if (input != null) {
					// Closing in finally releases the file handle whether or not loading
					// succeeded.
					input.close();
				}

			} catch (Exception ex) {
				logger.error(ex);
			}

		}
		return _ret;

	}

	/**
	 * Appends one generateNodeDetails, built from servercode and nodeip, to nodeData for each row.
	 * It never clears the list, so a second call would duplicate entries. Connection and query
	 * errors are logged, not thrown, which leaves the list empty or partly filled.
	 */
	private static void generateNodeData() {

		Connection conn = null;
		String _sql;
		PreparedStatement query = null;
		ResultSet rs = null;
		try {

			conn = getconnection();

			if (conn != null) {

				// ilike ALL with both patterns keeps only rows whose nodename contains neither
				// billing nor nms, ignoring case; a node named Billing-01 is therefore excluded.
				_sql = "select a.servercode,a.nodeip from pbx.m_nodeconfiguration a where nodename  not ilike ALL(Array['%billing%','%nms%']);";
				query = conn.prepareStatement(_sql);
				rs = query.executeQuery();

				while (rs.next()) {
					generateNodeDetails node = new generateNodeDetails(rs.getString("servercode"),
							rs.getString("nodeip"));
					nodeData.add(node);
				}

			}

			if (nodeData.size() > 0) {
				for (generateNodeDetails data : nodeData) {
					logger.info("Node Details Found : " + data.getEth1ip() + " : " + data.getServercode());
				}
			}

		} catch (SQLException ex) {
			logger.error("Error in generating node data : " + ex.getMessage(), ex);
		} catch (Exception ex) {
			logger.error("Error in generating node data : " + ex.getMessage(), ex);
		} finally {
			try {
				rs.close();
				if (conn != null)
					conn.close();
				query.close();
			} catch (SQLException ex) {
				logger.error("Error in generating node data : " + ex.getMessage(), ex);
			}
		}

	}

	/**
	 * Parses the JSON body with Jackson. On any parse error it logs and returns the
	 * default-constructed RecordingInfo rather than null, so callers go on to run their call-id
	 * and state checks on that object.
	 */
	private RecordingInfo getRecordingInfo(String body) {
		RecordingInfo returnValue = new RecordingInfo();
		try {
			ObjectMapper mapper = new ObjectMapper();
			returnValue = mapper.readValue(body, RecordingInfo.class);
			logger.info("Decoded message : " + returnValue);
		} catch (Exception ex) {
			logger.error("Error in decoding recording info : " + ex.getMessage(), ex);
		}
		return returnValue;
	}

	/**
	 * Handler for state 0 on an ordinary node. For each comma-separated recording server it
	 * appends two mangle POSTROUTING rules that TEE UDP packets leaving eth0 to that gateway, one
	 * for the source port and one for the destination port. It then sets state 1 and publishes the
	 * record to queue .1 on the configured broker.
	 */
	public void PostRecordingData0(String _decodeMessage) {
		logger.info("Making IP Table Enteries");
		String message = "";
		String command = "";
		try {
			if (__recordingServer.isEmpty()) {
				logger.info("No recording server defined.");
				return;
			}
			RecordingInfo objRecordingInfo = getRecordingInfo(_decodeMessage);
			if (objRecordingInfo == null) {
				logger.info("No recording info found.");
				return;
			}
			if (objRecordingInfo.getCallid().isEmpty()) {
				logger.info("No call id found.");
				return;
			}
			if (objRecordingInfo.getRecordingState() != 0) {
				logger.info("Invalid data for start IP Table action.");
				return;
			}
			// split drops trailing empty strings, so a value made only of commas, such as ",",
			// gives zero entries: no rules are added and nothing is published. With "a,b", four
			// iptables commands run before one publish.
			String[] recordingServerArray = __recordingServer.split(",");
			if (recordingServerArray.length > 0) {
				for (String recordingServer : recordingServerArray) {
					message = String.format(
							"Making entry in IP Table for recroding server : %s, callid : %s, source port : %s and destination port : %s",
							recordingServer, objRecordingInfo.getCallid(), objRecordingInfo.getSourcePort(), objRecordingInfo.getDestinationPort());
					logger.info(message);
					command = String.format(
							"iptables -t mangle -A POSTROUTING -o eth0 -p udp --sport %s -j TEE --gateway %s",
							shellQuote(objRecordingInfo.getSourcePort()), recordingServer);
					executecommand(command);
					command = String.format(
							"iptables -t mangle -A POSTROUTING -o eth0 -p udp --sport %s -j TEE --gateway %s",
							shellQuote(objRecordingInfo.getDestinationPort()), recordingServer);
					executecommand(command);
				}
				// executecommand does not wait for iptables, so the record may be published as
				// state 1 before the rules are in place.
				objRecordingInfo.setRecordingState(1);
				ObjectMapper mapper = new ObjectMapper();
				String _amqMessageInJson = mapper.writeValueAsString(objRecordingInfo);
				if (!_amqMessageInJson.isEmpty()) {
					String _queueName = __activeMQType + "." + "1";
					MessagePublisher _msgpublisher = new MessagePublisher();
					_msgpublisher.publishMessage(__activeMQServer, _queueName, _amqMessageInJson,
							__messageexpirytime);
				}
			}
		} catch (Exception ex) {
			logger.error("Error in PostRecordingData0, Making IP Tables Entry : " + ex.getMessage(), ex);
		}
	}

	/**
	 * Handler for state 1 on the recording server: launches tcpdump in the background to capture
	 * traffic on eth0 for either port into the pcap directory.
	 */
	public void PostRecordingData1(String _decodeMessage) {
		logger.info("Starting TCP Dump on recording server.");
		String command = "";
		try {
			if (__recordingServer.isEmpty()) {
				logger.info("No recording server defined.");
				return;
			}
			RecordingInfo objRecordingInfo = getRecordingInfo(_decodeMessage);
			if (objRecordingInfo == null) {
				logger.info("No recording info found.");
				return;
			}
			if (objRecordingInfo.getCallid().isEmpty()) {
				logger.info("No call id found.");
				return;
			}

			if (objRecordingInfo.getRecordingState() != 1) {
				logger.info("Invalid data for starting tcp dump.");
				return;
			}

			// exec -a makes bash replace itself with tcpdump under the quoted call id as its
			// process name, which is what the pkill -f in PostRecordingData3 matches. For call id
			// c1 and ports 4000 and 4002, the quoted pieces join into /tmp/c1_4000_4002.pcap under
			// the default directory.
			command = String.format("exec -a %s tcpdump -n -i eth0 port %s or port %s -vvv -w %s/%s.pcap",
					shellQuote(objRecordingInfo.getCallid()), shellQuote(objRecordingInfo.getSourcePort()),
					shellQuote(objRecordingInfo.getDestinationPort()), __pcapDirectory, shellQuote(objRecordingInfo.getCallid() + "_" + 
							objRecordingInfo.getSourcePort() + "_" + objRecordingInfo.getDestinationPort()));

			logger.info("Start TCP dump command : " + command);

			executecommand(command);

		} catch (Exception ex) {
			logger.error("Error in PostRecordingData1, Starting TCP Dump : " + ex.getMessage(), ex);
		}
	}

	/**
	 * Handler for state 2 on an ordinary node. It mirrors PostRecordingData0 but deletes the same
	 * two rules per server with -D, then sets state 3 and publishes to queue .3. The rule text
	 * must match the -A form exactly for iptables to find and remove each rule.
	 */
	public void PostRecordingData2(String _decodeMessage) {
		logger.info("Deleting IP Table Enteries as stop recording message come");
		String message = "";
		String command = "";
		try {
			if (__recordingServer.isEmpty()) {
				logger.info("No recording server defined.");
				return;
			}
			RecordingInfo objRecordingInfo = getRecordingInfo(_decodeMessage);
			if (objRecordingInfo == null) {
				logger.info("No recording info found.");
				return;
			}
			if (objRecordingInfo.getCallid().isEmpty()) {
				logger.info("No call id found.");
				return;
			}
			if (objRecordingInfo.getRecordingState() != 2) {
				logger.info("Invalid data for delete IP Table entry.");
				return;
			}
			// The same split rule applies as in the start handler: a list made only of commas
			// removes nothing and publishes nothing.
			String[] recordingServerArray = __recordingServer.split(",");
			if (recordingServerArray.length > 0) {
				for (String recordingServer : recordingServerArray) {
					message = String.format(
							"Making entry in IP Table for recroding server : %s, callid : %s, source port : %s and destination port : %s",
							recordingServer, objRecordingInfo.getCallid(), objRecordingInfo.getSourcePort(), objRecordingInfo.getDestinationPort());
					logger.info(message);
					command = String.format(
							"iptables -t mangle -D POSTROUTING -o eth0 -p udp --sport %s -j TEE --gateway %s",
							shellQuote(objRecordingInfo.getSourcePort()), recordingServer);
					executecommand(command);
					command = String.format(
							"iptables -t mangle -D POSTROUTING -o eth0 -p udp --sport %s -j TEE --gateway %s",
							shellQuote(objRecordingInfo.getDestinationPort()), recordingServer);
					executecommand(command);
				}
				objRecordingInfo.setRecordingState(3);
				ObjectMapper mapper = new ObjectMapper();
				String _amqMessageInJson = mapper.writeValueAsString(objRecordingInfo);
				if (!_amqMessageInJson.isEmpty()) {
					String _queueName = __activeMQType + "." + "3";
					MessagePublisher _msgpublisher = new MessagePublisher();
					_msgpublisher.publishMessage(__activeMQServer, _queueName, _amqMessageInJson,
							__messageexpirytime);
				}
			}
		} catch (Exception ex) {
			logger.error("Error in PostRecordingData2, Deleting IP Tables Entry : " + ex.getMessage(), ex);
		}
	}

	/**
	 * Handler for state 3 on the recording server: ends the capture started for this call and
	 * turns the pcap into a recording with rtpextract.sh.
	 */
	public void PostRecordingData3(String _decodeMessage) {
		logger.info("Stopping TCP Dump on recording server.");
		String command = "";
		try {
			if (__recordingServer.isEmpty()) {
				logger.info("No recording server defined.");
				return;
			}
			RecordingInfo objRecordingInfo = getRecordingInfo(_decodeMessage);
			if (objRecordingInfo == null) {
				logger.info("No recording info found.");
				return;
			}
			if (objRecordingInfo.getCallid().isEmpty()) {
				logger.info("No call id found.");
				return;
			}
			if (objRecordingInfo.getRecordingState() != 3) {
				logger.info("Invalid data for stopping tcp dump.");
				return;
			}

			// pkill -f matches against the full command line, so any process whose arguments
			// contain the call id is signalled, including the tcpdump renamed by exec -a.
			command = String.format("pkill -f %s", shellQuote(objRecordingInfo.getCallid()));

			logger.info("Stopping TCP dump command : " + command);

			executecommand(command);
			
			// pkill is launched without waiting, so this five-second pause gives tcpdump time to
			// exit and finish its file before extraction reads it.
			Thread.sleep(5000);
			
			// This must rebuild the same base name that PostRecordingData1 used; c1, 4000 and 4002
			// give c1_4000_4002.
			String pcapFileName = objRecordingInfo.getCallid() + "_" + objRecordingInfo.getSourcePort() + "_" + objRecordingInfo.getDestinationPort();
			// A non-empty recordingFileName from the message is used; otherwise the pcap base name
			// is reused.
			String recordingFileName = !objRecordingInfo.getRecordingFileName().isEmpty() ? objRecordingInfo.getRecordingFileName() : pcapFileName;
			
			// The arguments are, in order: the pcap path, a per-call directory under
			// __pcapDirectory, the output name, the source port and the destination port.
			command = String.format("rtpextract.sh %s %s %s %s %s", 
				shellQuote(__pcapDirectory + "/" + pcapFileName + ".pcap"),
				shellQuote(__pcapDirectory + "/" + objRecordingInfo.getCallid()),
				shellQuote(recordingFileName),
				shellQuote(objRecordingInfo.getSourcePort()), shellQuote(objRecordingInfo.getDestinationPort()));
			
			logger.info("Create recording command : " + command);
			
			executecommand(command);

		} catch (Exception ex) {
			logger.error("Error in PostRecordingData3, Stopping TCP Dump : " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Returns 0 once the bash process has started and 1 if starting it threw. It does not wait for
	 * the command or check its exit status, and it does not read the process's output streams.
	 */
	public int executecommand(String command) {
		int _ret = 1;

		try {

			String[] finalcommand;
			finalcommand = readfullcommmandbash(command);

			logger.info("cmd : " + Arrays.toString(finalcommand));
			Runtime.getRuntime().exec(finalcommand);
			_ret = 0;
			logger.info("cmd : " + Arrays.toString(finalcommand) + ", Executed.");

		} catch (Exception ex) {
			logger.error("Error in executecommand(); Error" + ex.getMessage());
		}

		return _ret;
	}
	
	public static String[] readfullcommmandbash(String cmd) {
		// Running the command through bash -c lets callers pass one string that uses quotes and
		// exec, which Runtime.exec would otherwise split on spaces only.
		String[] bashCommand = new String[] { "/bin/bash", "-c", cmd };
		return bashCommand;
	}

	// Wraps a value in single quotes so bash treats it as one literal word
	private static String shellQuote(Object value) {
		String text = String.valueOf(value);
		// Each embedded quote becomes '\'' (close the quote, add an escaped quote, reopen), so
		// it's becomes 'it'\''s'. A null value becomes the text 'null' through String.valueOf.
		return "'" + text.replace("'", "'\\''") + "'";
	}

}
