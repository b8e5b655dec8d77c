/*
 * Drains a PostgreSQL staging table of agent status changes and republishes each change as SQL
 * text to one message queue per peer server. main reads the properties file into static fields and
 * loads the peer node list once from the switch database. It then repeats forever: wait until the
 * main database accepts connections, purge aged staging rows, fetch up to 1000 pending rows, and
 * route each one through performAction to the insert or delete publisher. A staging row is deleted
 * only after every peer queue accepted its message, so a failed row is picked up again on a later
 * pass. All state is static, and readConfig must run before any connection helper is used.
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

public class AgentStatusPublisherAMQ {
    /**
     * Connection settings for the main database, which holds the staging table t_agentsstatus; all
     * of them stay empty until readConfig fills them.
     */
    private static String jdbcDriver = "";
    private static String jdbcUrl = "";
    private static String jdbcUser = "";
    private static String jdbcPassword = "";
    /**
     * Settings for the switch database, read only by generateNodeData; its driver comes from the
     * same db.driver key as the main database.
     */
    private static String jdbcDriverSwitch = "";
    private static String jdbcUrlSwitch = "";
    private static String jdbcUserSwitch = "";
    private static String jdbcPasswordSwitch = "";
    /**
     * This server's code: it is excluded from the peer list and written into the servercode column
     * of every published insert. A null or empty value makes main return before the loop.
     */
    private static String __serverCode = "";

    private static int __threadSleep = 3000;      // milliseconds
    /**
     * Prefix of every queue name; with a peer code such as B2 the queue is AgentStatus.B2.
     */
    private static String __activeMQType = "AgentStatus";
    /**
     * Default broker address; readConfig always overwrites it, with cmd.amqserverfullurl or with
     * an empty string when that key is absent.
     */
    private static String __activeMQServer = "tcp://127.0.0.1:9890";
    private static int __deleterecordolder = 60; //DEFAULT Minutes older record will be deleted
    private static long __messageexpirytime = 4 * 60 * 60 * 1000; //DEFAULT 4 hours
    /**
     * Peer nodes loaded once by generateNodeData; the publishers send one message per entry with a
     * non-empty server code, so with an empty list nothing is sent, yet staging rows are still
     * deleted.
     */
    private static List<generateNodeDetails> nodeData = new ArrayList<generateNodeDetails>();

    private static final Logger logger = Logger.getLogger(AgentStatusPublisherAMQ.class);


    /**
     * Loads the log4j XML configuration from a fixed path; any failure is swallowed, so the
     * service still starts without it.
     */
    public static void Log4jPropertyConfigurator() {
        try {
            DOMConfigurator.configure("/etc/coraltelecom/AgentStatuslog4j.xml");
        } catch (Exception ex) {
        }
    }

    /**
     * Renders the full stack trace of ex into a string for the logger; if that fails, the message
     * of the new failure is returned instead.
     */
    public static String Log4jPrintStackTrace(Exception ex) {
        String _ret = "";
        try {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            _ret = sw.toString();
        } catch (Exception warn) {
            _ret = warn.getMessage();
        }
        return _ret;
    }

    /**
     * Copies the properties file into the static settings and returns true once the file was read
     * and the main keys were copied, or false on an IOException such as a missing file. The
     * optional timing keys keep their defaults when they are absent.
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
            __activeMQServer = prop.getProperty("cmd.amqserverfullurl", "");
            __serverCode = prop.getProperty("servercode");
            // Success is set before the optional settings are parsed; the required keys are not
            // checked for presence here, and a missing servercode leaves __serverCode null, which
            // main checks.
            sucess = true;

            // Pause between passes in milliseconds, for example 5000 for five seconds.
            if (prop.getProperty("threadsleepagents") != null) {
                __threadSleep = Integer.parseInt(prop.getProperty("threadsleepagents"));
            }
            // Age threshold in minutes used by deleteOLDRecords; an unparsable value falls back to
            // 60.
            if (prop.getProperty("deleterecordolderagents") != null) {
                try {
                    __deleterecordolder = Integer.parseInt(prop.getProperty("deleterecordolderagents"));
                } catch (Exception ex) {
                    __deleterecordolder = 60;
                }
            }
            // Expiry handed to publishMessage, parsed as an int and widened to long; an unparsable
            // value falls back to 14,400,000, which is 4 × 60 × 60 × 1000.
            if (prop.getProperty("messageexpirytimeagents") != null) {
                try {
                    __messageexpirytime = Integer.parseInt(prop.getProperty("messageexpirytimeagents"));
                } catch (Exception ex) {
                    __messageexpirytime = 4 * 60 * 60 * 1000;
                }
            }

        } catch (IOException ex) {
            System.out.println("Exception at loading config Error:" + ex.getMessage());
            // Written to stdout as well as to the log, so the failure shows even when the log4j
            // XML did not load.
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
     * Runs one update statement on the caller's connection and returns 0 on success, or 1 when the
     * connection is null or the statement throws. The caller keeps ownership of conn, and this
     * method never closes it. The print flag is forced to true, so every statement is logged.
     */
    private static Integer executeSqlCommand(Connection conn, String SQLCommands, boolean print) {
        if (!print) {
            print = true;
        }
        if (print) {
            createSystemLogs("executeSqlCommand", "Executing Sql Statement in DB => " + SQLCommands, false);
        }

        Integer _ret = 1;
        Statement stmt = null;


        if (conn != null) {
            try {
                stmt = conn.createStatement();
                stmt.executeUpdate(SQLCommands);
                _ret = 0;
                if (print) {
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
     * Opens a new connection to the main database on each call, loading the driver class first.
     * Any failure is logged and null is returned, so every caller checks for null instead of
     * catching an exception.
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
     * Same as getdbConnection but for the switch database, used only to read the peer node list.
     */
    private static Connection getdbConnectionSwitch() {
        Connection conn = null;
        try {
            Class.forName(jdbcDriverSwitch);
            try {
                conn = DriverManager.getConnection(jdbcUrlSwitch, jdbcUserSwitch, jdbcPasswordSwitch);
            } catch (SQLException ex) {
                logger.error(Log4jPrintStackTrace(ex));
                createSystemLogs("getdbConnectionSwitch", "Exception at Create DbConnection() with Switch Database Error:" + ex.getMessage(), true);
            }
        } catch (ClassNotFoundException ex) {
            logger.error(Log4jPrintStackTrace(ex));
            createSystemLogs("getdbConnectionSwitch", "Exception at Create DBClass Switch Error:", true);
        }

        return conn;
    }

    /**
     * Wraps cmd in an argument array that runs it through bash -c.
     */
    private static String[] readfullcommmand(String cmd) {
        return new String[] {"/bin/bash", "-c", cmd};
    }


    /**
     * Startup order matters: logging is configured first so later logs follow the XML, config is
     * read before any connection is opened, and the peer list is loaded once before the loop, so a
     * peer added later is only seen after a restart.
     */
    public static void main(String args[]) {
        Log4jPropertyConfigurator();

        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();
        createSystemLogs("main", "############### SERVICE RE-STARTED AT : " + dateFormat.format(date) + " ################ , Version : " + new VersionInfo().getVersioninfo(), true);
        createSystemLogs("main", "In Main Function Before While Loop : , Version : " + new VersionInfo().getVersioninfo(), false);
        // Without a readable config or a server code, main logs and returns instead of entering
        // the loop.
        if (!readConfig()) {
            createSystemLogs("main", "Error to read config parameter", true);
            date = new Date();
            createSystemLogs("main", "Done, Finished at : " + dateFormat.format(date), false);
            logger.info("Done, Finished at : " + dateFormat.format(date));
            return;
        }

        if (__serverCode == null || __serverCode.length() == 0) {
            createSystemLogs("main", "Server Code is not defined in Callserver.Manager.Conf", true);
            date = new Date();
            createSystemLogs("main", "Done, Finished at : " + dateFormat.format(date), false);
            logger.info("Done, Finished at : " + dateFormat.format(date));
            return;
        }

        // Blocks until the switch database answers.
        generateNodeData();

        // Each pass is wrapped in one catch, so an unexpected exception only ends that pass, and
        // the loop continues after logging it.
        while (true) {
            try {
                // Captured once per pass, so the value logged after the sleep matches the one
                // actually slept.
                int p_threadSleep = __threadSleep;
                createSystemLogs("main", "main in While Loop : , Version : " + new VersionInfo().getVersioninfo(), false);
                createSystemLogs("main", "*****************************************************************************************", false);
                List<agentStatusDataAMQ> _SyncDetails = new ArrayList<agentStatusDataAMQ>();
                dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                date = new Date();
                createSystemLogs("main", "Process Started at : " + dateFormat.format(date), false);
                boolean databaseup = false;
                // Probes the main database until a connection opens; the probe connection is
                // closed at once, and each later step opens its own. The break skips the 10-second
                // sleep, so the wait only happens after a failed attempt.
                while (!databaseup) {
                    createSystemLogs("main", "Checking is Database Up or Not in while loop", false);
                    try {
                        Connection conn = getdbConnection();
                        if (conn != null) {
                            databaseup = true;
                            conn.close();
                            break;
                        } else {
                            databaseup = false;
                            createSystemLogs("main", "Database is not up, so it will loop again and will try to re-connect database in 10 sec", true);
                        }
                    } catch (Exception ex) {
                        databaseup = false;
                        createSystemLogs("main", "Database is not up, so it will loop again and will try to re-connect database in 10 sec, Error => " + ex.getMessage(), true);
                    }
                    Thread.sleep(10000);
                }

                // Purging runs before fetching, so rows older than the threshold are removed even
                // if they were never published.
                try {
                    deleteOLDRecords();
                } catch (Exception ex) {
                    logger.error(Log4jPrintStackTrace(ex));
                    createSystemLogs("main", "Error in Deleting Old Records from pbx.t_registrationstatus table => " + ex, true);

                }

                try {
                    _SyncDetails = getAgentDataForSync();
                } catch (Exception ex) {
                    logger.error(Log4jPrintStackTrace(ex));
                    createSystemLogs("main", "Error in Getting Syncing Details => " + ex, true);
                }
                // Rows are handled in ascending id order; performAction catches its own
                // exceptions, so one bad row does not stop the rest of the batch.
                if (_SyncDetails.size() > 0) {
                    try {
                        for (agentStatusDataAMQ _data : _SyncDetails) {
                            performAction(_data);
                        }
                    } catch (Exception ex) {
                        logger.error(Log4jPrintStackTrace(ex));
                        createSystemLogs("main", "Error in performAction Function " + ex, true);
                    } finally {
                        createSystemLogs("main", _SyncDetails.size() + ", Records Found For Syncing, Thread Sleep Time Reduced To : 0 Sec", false);
                    }
                } else {
                    createSystemLogs("main", "*********************************************************************************", false);
                    createSystemLogs("main", "***************** No Data Found For Syncing *************************************", false);
                    createSystemLogs("main", "*********************************************************************************", false);
                }
                date = new Date();
                createSystemLogs("main", "Done, Finished at : " + dateFormat.format(date), false);
                logger.info("Done, Finished at : " + dateFormat.format(date));
                // The full pause runs after every pass, whether or not rows were found.
                Thread.sleep(p_threadSleep);
                createSystemLogs("main", "Thread was Slept for => " + Integer.toString(p_threadSleep), false);
            } catch (Exception ex) {
                createSystemLogs("main", "Error in Main Function => " + ex, true);
                logger.error(Log4jPrintStackTrace(ex));
            }
        }
    }

    /**
     * Removes aged staging rows in two steps. It first finds the largest id among rows whose
     * createdon, cut to whole seconds, is older than now minus the configured minutes, and then
     * deletes every row with an id up to that value. With the default 60 and a max id of 950, rows
     * 1 to 950 are deleted, including any newer row that has a smaller id.
     */
    private static void deleteOLDRecords() {
        long id = 0;
        try {
            Connection conn = null;
            ResultSet rs = null;
            PreparedStatement query = null;
            // The minute count goes into the interval literal, for example interval '60 minutes'.
            String qry = "select max(id) id from t_agentsstatus where createdon::timestamp(0) < now()::timestamp(0) - interval '" + __deleterecordolder + " minutes'";
            try {
                conn = getdbConnection();
            } catch (Exception ex) {
                logger.error(Log4jPrintStackTrace(ex));
            }

            if (conn != null) {
                try {
                    query = conn.prepareStatement(qry);
                    createSystemLogs("deleteOLDRecords", query.toString() + ", " + Integer.toString(__deleterecordolder), false);
                    rs = query.executeQuery();
                    // max() yields a single row; when no row matches it is SQL null, which getLong
                    // reads as 0, so nothing is deleted.
                    while (rs.next()) {
                        id = rs.getLong("id");
                    }
                    //Executing the Statement to Delete the Data
                    qry = "";
                    query = null;
                    // An id of 0 here means that no aged rows exist.
                    if (id > 0) {
                        qry = "delete from t_agentsstatus where id <= ?";
                        query = conn.prepareStatement(qry);
                        query.setLong(1, id);
                        createSystemLogs("deleteOLDRecords", query.toString(), false);
                        int rowsAffected = query.executeUpdate();
                        createSystemLogs("deleteOLDRecords", rowsAffected + " Row(s) Deleted from t_agentsstatus", false);
                    } else {
                        createSystemLogs("deleteOLDRecords", " No Row(s) Found For Deletion from t_agentsstatus", false);
                    }
                    if (query != null) {
                        query.close();
                    }
                    if (rs != null) {
                        rs.close();
                    }
                } catch (SQLException ex) {
                    logger.error(Log4jPrintStackTrace(ex));
                } finally {
                    // The connection is closed whether the statements succeed or throw.
                    try {
                        conn.close();
                    } catch (SQLException ex) {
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
     * Fills nodeData with every peer in pbx.m_nodeconfiguration whose server code differs from
     * this server's and whose node IP is non-empty. Rows are appended to the existing list, so a
     * second call would duplicate the peers.
     */
    private static void generateNodeData() {
        Connection conn = null;
        PreparedStatement query = null;
        ResultSet rs = null;

        try {
            try {
                conn = getdbConnectionSwitch();
                // Waits for the switch database, as main does for the main one: without the node
                // list nothing would be published.
                while (conn == null) {
                    // The retry has no limit, so startup does not get past this point while the
                    // switch database is down.
                    Thread.sleep(10000);
                    conn = getdbConnectionSwitch();
                }
            } catch (Exception ex) {
                logger.error(Log4jPrintStackTrace(ex));
            }

            if (conn != null) {
                // coalesce turns a null servercode into '', which differs from the non-empty
                // __serverCode, so such rows are kept; a null nodeip also becomes '', so such rows
                // are dropped.
                String _sql = "select a.servercode,a.nodeip from pbx.m_nodeconfiguration a where coalesce(servercode,'') <> ? and coalesce(a.nodeip,'') <> '';";
                query = conn.prepareStatement(_sql);
                query.setString(1, __serverCode);
                rs = query.executeQuery();
                while (rs.next()) {
                    generateNodeDetails obj = new generateNodeDetails(rs.getString("servercode"), rs.getString("nodeip"));
                    nodeData.add(obj);
                }
            }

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
            try {
                if (rs != null)
                    rs.close();
                if (conn != null)
                    conn.close();
                if (query != null)
                    query.close();
            } catch (SQLException ex) {
                logger.error("Error in generating node data : " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Dispatches one staging row by its requesttype: deleted and udeleted go to
     * performDeleteAction, and inserted and uinserted go to performInsertAction. Any other type,
     * or an empty type or name, does nothing, so the row stays in the staging table until
     * deleteOLDRecords ages it out. A null name or type throws inside the try and is only logged.
     * The method always returns 0.
     */
    private static int performAction(agentStatusDataAMQ _data) {
        int _ret = 0;
        long id = 0l;
        String name = "";
        String requesttype = "";
        String profilename = "";
        String extension = "";

        try {
            id = _data.getId();
            name = _data.getName().trim();
            requesttype = _data.getRequesttype();
            profilename = _data.getProfile_name();
            extension = _data.getExtensions();
            // The trimmed name is used for this check and for the delete message, while the insert
            // path reads the untrimmed name from _data.
            if (requesttype.isEmpty() == false && name.isEmpty() == false) {
                switch (requesttype) {
                    case "udeleted":
                    case "deleted":
                        performDeleteAction(name, profilename, extension, id);
                        break;
                    case "uinserted":
                    case "inserted":
                        performInsertAction(id, profilename, name, _data);
                        break;
                }
            } else {
                createSystemLogs("performAction", "Empty requesttype/id => ", false);
            }
        } catch (Exception ex) {
            logger.error(Log4jPrintStackTrace(ex));
        }
        return _ret;
    }

    /**
     * Publishes an upsert for one agent to every peer queue, then deletes staging row p_id when
     * all publishes succeeded. The 25 parameters are bound on a statement prepared against the
     * main connection, but that statement is never executed here; only its text goes into the
     * message.
     */
    private static void performInsertAction(long p_id, String p_profilename, String name, agentStatusDataAMQ _data) {
        actionInfo _actionInfo = new actionInfo();
        _actionInfo.setStatus(-1);
        Connection conn = null;
        PreparedStatement query = null;
        StringBuilder _messageBuilder = new StringBuilder();

        if (name.isEmpty() == false) {
            try {
                if (_data.getName().isEmpty() == false) {
                    try {
                        try {
                            conn = getdbConnection();
                        } catch (Exception warn) {
                        }
                        if (conn != null) {
                            String qry = "INSERT INTO agents(" +
                                    " name, system, uuid, type, contact, status, state, max_no_answer, " +
                                    " wrap_up_time, reject_delay_time, busy_delay_time, no_answer_delay_time, " +
                                    " last_bridge_start, last_bridge_end, last_offered_call, last_status_change, " +
                                    " no_answer_count, calls_answered, talk_time, ready_time, last_datetime, " +
                                    " external_calls_count, servercode,coral_lastcallofferedepoch,instance_id) " +
                                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, " +
                                    " ?, ?, ?, ?, ?, ?, ?, ?, " +
                                    " ?, ?, ?, ?, ?, ?, ?,?,?);";

                            query = conn.prepareStatement(qry);
                            query.setString(1, _data.getName());
                            query.setString(2, _data.getSystem());
                            query.setString(3, _data.getUuid());
                            query.setString(4, _data.getType());
                            query.setString(5, _data.getContact());
                            query.setString(6, _data.getStatus());
                            query.setString(7, _data.getState());
                            query.setInt(8, _data.getMax_no_answer());
                            // These two values are read through intValue before setLong, so they
                            // pass through the int range.
                            query.setLong(9, _data.getWrap_up_time().intValue());
                            query.setInt(10, _data.getReject_delay_time());
                            query.setInt(11, _data.getBusy_delay_time());
                            query.setLong(12, _data.getNo_answer_delay_time().intValue());
                            query.setInt(13, _data.getLast_bridge_start());
                            query.setInt(14, _data.getLast_bridge_end());
                            query.setInt(15, _data.getLast_offered_call());
                            query.setInt(16, _data.getLast_status_change());
                            query.setInt(17, _data.getNo_answer_count());
                            query.setInt(18, _data.getCalls_answered());
                            query.setInt(19, _data.getTalk_time());
                            query.setInt(20, _data.getReady_time());
                            query.setString(21, _data.getLast_datetime());
                            query.setInt(22, _data.getExternal_calls_count());
                            // Inserts carry this server's code, not the servercode read from the
                            // staging row.
                            query.setString(23, __serverCode);
                            query.setInt(24, _data.getCoral_lastcallofferedepoch());
                            query.setString(25, _data.getInstance_id());
                            try {
                                // name is embedded in a SQL literal, so quotes are doubled
                                String _escapedName = _data.getName().replace("'", "''");
                                // The message text is a PostgreSQL DO block. It inserts the agent
                                // when no row with this name exists, or deletes and reinserts it
                                // when the stored row has an older last_status_change. For
                                // example, an incoming 1200 replaces a stored 1100, while a stored
                                // 1300 is left alone, so an out-of-order update cannot overwrite a
                                // newer one.
                                _messageBuilder.append("DO $do$ BEGIN ");
                                _messageBuilder.append("if((select count(*) from agents where name = '" + _escapedName + "') =  0) then ");
                                _messageBuilder.append(query.toString() + ";");
                                _messageBuilder.append("else if((select count(*) from agents where last_status_change < " + _data.getLast_status_change() + " and name = '" + _escapedName + "') >  0) then ");
                                _messageBuilder.append("delete from agents where name = '" + _escapedName + "';");
                                _messageBuilder.append(query.toString() + ";");
                                _messageBuilder.append(" end if; end if; END $do$ ");
                                if (_messageBuilder.length() > 0) {
                                    boolean _published = true;
                                    // A new publisher is created for each peer. Each failure is
                                    // logged and marks the row as unpublished, but the loop still
                                    // sends to the remaining peers, so the retry on the next pass
                                    // resends to peers that already accepted the message.
                                    for (generateNodeDetails data : nodeData) {
                                        if (data.getServercode().isEmpty() == false) {
                                            String _queueName = __activeMQType + "." + data.getServercode();
                                            createSystemLogs("performInsertAction", __activeMQServer + " " + _queueName + " " + _messageBuilder.toString(), false);
                                            MessagePublisher _msgpublisher = new MessagePublisher("AgentStatuslog4j");
                                            _actionInfo = _msgpublisher.publishMessage(__activeMQServer, _queueName, _messageBuilder.toString(), __messageexpirytime);
                                            if (_actionInfo.getStatus() == 1) {
                                                createSystemLogs("performInsertAction publishMessage Error => ", _actionInfo.getMessage(), true);
                                                _published = false;
                                            }
                                        }
                                    }

                                    // The staging row is removed only after the loop over all
                                    // nodes, and only when no publish reported status 1, so a
                                    // failed publish is retried for this id on the next pass.
                                    if (_published) {
                                        executeSqlCommand(conn, "delete from t_agentsstatus where id = " + p_id, true);
                                    }
                                } else {
                                    createSystemLogs("performInsertAction", "Empty Message Generated", false);
                                }
                            } catch (Exception ex) {
                                createSystemLogs("performInsertAction", "Error In Creating ActiveMQ Enteries => " + ex.getMessage(), true);
                                logger.error(Log4jPrintStackTrace(ex));
                            }
                        }
                    } catch (Exception ex) {
                        createSystemLogs("performInsertAction", "Error => " + ex.getMessage(), true);
                        logger.error(Log4jPrintStackTrace(ex));
                    } finally {
                        if (conn != null) {
                            conn.close();
                        }
                    }
                } else {
                    createSystemLogs("performInsertAction", "No Registration Info Found For Agent Nmae => " + name, false);
                    executeSqlCommand(conn, "delete from t_agentsstatus where id = " + p_id, true);
                }
            } catch (Exception ex) {
                createSystemLogs("performInsertAction", "Error in generate performInsertAction => " + name, true);
                logger.error(Log4jPrintStackTrace(ex));
            }
        }
    }

    /**
     * Publishes a delete of the named agent to every peer queue, then removes staging row p_id.
     * The connection is used only for that final delete, so the message is still sent when the
     * main database is unreachable.
     */
    private static void performDeleteAction(String name, String p_profilename, String extension, long p_id) {
        StringBuilder _messageBuilder = new StringBuilder();
        List<String> uuids = new ArrayList<String>();
        actionInfo _actionInfo = new actionInfo();
        _actionInfo.setStatus(-1);

        Connection conn = null;
        try {
            try {
                conn = getdbConnection();
            } catch (Exception ex) {
                logger.error(Log4jPrintStackTrace(ex));
            }

            // Single quotes in the name are doubled so the value stays inside its SQL literal; for
            // example, ab'c becomes ab''c.
            _messageBuilder.append("Delete From agents Where Name = '" + name.replace("'", "''") + "';");
            if (_messageBuilder.length() > 0) {
                boolean _published = true;
                for (generateNodeDetails data : nodeData) {
                    if (data.getServercode().isEmpty() == false) {
                        String _queueName = __activeMQType + "." + data.getServercode();
                        createSystemLogs("performDeleteAction", __activeMQServer + " " + _queueName + " " + _messageBuilder.toString(), false);
                        MessagePublisher _msgpublisher = new MessagePublisher("AgentStatuslog4j");
                        _actionInfo = _msgpublisher.publishMessage(__activeMQServer, _queueName, _messageBuilder.toString(), __messageexpirytime);
                        if (_actionInfo.getStatus() == 1) {
                            createSystemLogs("performDeleteAction publishMessage Error => ", _actionInfo.getMessage(), true);
                            _published = false;
                        }
                    }
                }
                // The staging row is deleted only after publishing to all nodes without a failure
                // (else it is processed again next pass), and even when conn is null, in which
                // case executeSqlCommand only logs an invalid connection and the row is processed
                // again next pass.
                if (_published) {
                    executeSqlCommand(conn, "delete from t_agentsstatus where id = " + p_id, true);
                }
            }

        } catch (Exception ex) {
            // This failure is logged at info level through createSystemLogs, and the full trace is
            // logged at error level.
            createSystemLogs("performDeleteAction", "Error in performDeleteAction => " + ex.getMessage(), false);
            logger.error("Error in performDeleteAction => " + ex.getMessage(), ex);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    logger.error(Log4jPrintStackTrace(ex));
                }
            }
        }
    }

    /**
     * Single-method test applied by filter to each element.
     */
    public interface Predicate<T> {
        boolean apply(T type);
    }

    /**
     * Returns a new ArrayList holding, in iteration order, the elements of col for which
     * predicate.apply returns true, without changing col. An empty col gives an empty list.
     */
    public static <T> Collection<T> filter(Collection<T> col, Predicate<T> predicate) {
        Collection<T> result = new ArrayList<T>();
        for (T element : col) {
            if (predicate.apply(element)) {
                result.add(element);
            }
        }
        return result;
    }


    /**
     * Reads up to 1000 pending staging rows in ascending id order, skipping rows whose extensions
     * is null, empty or '0'; skipped rows are removed only later, by deleteOLDRecords. When the
     * connection fails, the list comes back empty; when the query throws, it holds only the rows
     * read before the failure.
     */
    private static List<agentStatusDataAMQ> getAgentDataForSync() {
        List<agentStatusDataAMQ> returnValue = new ArrayList<agentStatusDataAMQ>();
        try {
            Connection conn = null;
            ResultSet rs = null;
            PreparedStatement query = null;
            // profileName is never assigned, so every row carries an empty profile name.
            String profileName = "";
            String qry = "SELECT id,requesttype,name, system, uuid, type, contact, status, state, max_no_answer," +
                    "wrap_up_time, reject_delay_time, busy_delay_time, no_answer_delay_time, last_bridge_start, last_bridge_end, " +
                    "last_offered_call, last_status_change,no_answer_count, calls_answered, talk_time, ready_time, last_datetime," +
                    "external_calls_count, servercode,extensions ,coral_lastcallofferedepoch,instance_id FROM t_agentsstatus " +
                    "where coalesce(extensions,'0') <> '0' and coalesce(extensions,'') <> '' order by id limit 1000";

            try {
                conn = getdbConnection();
            } catch (Exception ex) {
                logger.error(Log4jPrintStackTrace(ex));
            }

            if (conn != null) {
                try {
                    query = conn.prepareStatement(qry);
                    rs = query.executeQuery();
                    while (rs.next()) {
                        // Numeric columns are read with getInt, which turns SQL null into 0.
                        agentStatusDataAMQ _agentStatusDataAMQ = new agentStatusDataAMQ(rs.getLong("id"), rs.getString("requesttype"),
                                rs.getString("name"), rs.getString("system"), rs.getString("uuid"), rs.getString("type"),
                                rs.getString("contact"), rs.getString("status"), rs.getString("state"), rs.getInt("max_no_answer"),
                                rs.getInt("wrap_up_time"), rs.getInt("reject_delay_time"), rs.getInt("busy_delay_time"), rs.getInt("no_answer_delay_time"),
                                rs.getInt("last_bridge_start"), rs.getInt("last_bridge_end"), rs.getInt("last_offered_call"), rs.getInt("last_status_change"),
                                rs.getInt("no_answer_count"), rs.getInt("calls_answered"), rs.getInt("talk_time"), rs.getInt("ready_time"),
                                rs.getString("last_datetime"), rs.getInt("external_calls_count"), rs.getString("servercode"),
                                rs.getString("extensions"), profileName, rs.getInt("coral_lastcallofferedepoch"), rs.getString("instance_id"));
                        returnValue.add(_agentStatusDataAMQ);
                    }

                    if (query != null) {
                        query.close();
                    }
                    if (rs != null) {
                        rs.close();
                    }

                } catch (SQLException ex) {
                    logger.error(Log4jPrintStackTrace(ex));
                } finally {
                    try {
                        if (conn != null) {
                            conn.close();
                        }
                    } catch (SQLException ex) {
                        logger.error(Log4jPrintStackTrace(ex));
                    }
                }
            }

        } catch (Exception ex) {
            logger.error(Log4jPrintStackTrace(ex));
            createSystemLogs("getAgentDataForSync", "Error in Getting Syncing Details => " + ex, true);
        }
        return returnValue;
    }

    /**
     * Reports whether input parses as a decimal int; a failed parse, including a null input,
     * returns false and is logged with its stack trace.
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
     * Routes each message by iserror: true logs at error level with the prefix "Error in[method]",
     * and false logs at info level, so each caller picks the severity per message.
     */
    private static void createSystemLogs(String method, String message, boolean iserror) {
        if (iserror) {
            logger.error("Error in[" + method + "] => " + message);
        } else {
            logger.info("Info Message : [" + method + "] => " + message);
        }
    }
}
