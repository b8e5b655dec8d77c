/*
 * Runs a long-lived alert worker. main loads settings from three property files and one database
 * row into static fields, waits until the main database accepts a connection, then stays in
 * CallMessageSubscriber, which polls an ActiveMQ queue forever and sleeps between rounds according
 * to the returned status. Alert JSON given to getSyncDetailsAlert is mapped to SyncDetailsAlerts
 * and dispatched by its cmd. "opentask" registers a complaint, either as a REST issue or as
 * pbx.t_cdr rows, then queues SMS rows, sends email, and sends WhatsApp and FCM messages on new
 * threads. "closetask" closes the complaint. readConfig must run first, because every connection
 * helper and sender reads the fields it fills.
 */
package com.welrozo.services;

import com.sun.jersey.api.client.AsyncWebResource;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.twilio.Twilio;
import com.twilio.rest.api.v2010.account.Message;
import com.twilio.type.PhoneNumber;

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
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;
import org.postgresql.util.PGobject;

/**
 * All members are static, so the settings loaded at startup form one process-wide state. The main
 * thread and every sender thread started per alert read that same state.
 */
public class AlertSubscriberAMQ {

    /**
     * Main database settings, filled by readConfig. getdbConnection uses all four; the users-host
     * and switch-host helpers reuse the driver, user and password with their own URLs.
     */
    private static String jdbcDriver = "";
    private static String jdbcUrl = "";
    private static String jdbcUser = "";
    private static String jdbcPassword = "";

    /**
     * Switch database settings. The driver comes from the same db.driver key as jdbcDriver, so
     * both kinds of connection load one driver class.
     */
    private static String jdbcDriverSwitch = "";
    private static String jdbcUrlSwitch = "";
    private static String jdbcUserSwitch = "";
    private static String jdbcPasswordSwitch = "";

    /**
     * JDBC URLs for the users and switch-host databases. readConfig falls back to local PostgreSQL
     * URLs when the keys are absent, and both are opened with the main database credentials.
     */
    private static String jdbcUrlSwitchHost = "";
    private static String jdbcUrlUsersHost = "";

    private static final Logger logger = Logger.getLogger(AlertSubscriberAMQ.class);

    /**
     * Controls main's outer loop. It is cleared at the start of each pass and set again only by
     * the catch in main, so the loop repeats only after a pass ends with an exception.
     */
    private static boolean __runloop = true;

    /**
     * Queue name handed to the subscriber. Unlike the broker address it has no configuration key.
     */
    private static String __activeMQType = "NMS.Alerts";
    /**
     * Broker address, replaced by the subscriberamqserverforalerts key when present. An empty
     * value makes CallMessageSubscriber skip subscribing on every round.
     */
    private static String __activeMQServer = "tcp://127.0.0.1:9890";
    /**
     * Tuning values that readConfig may override. The two delays go straight to Thread.sleep, so
     * they are milliseconds; the wait and batch values are passed to subscribMessage.
     */
    private static long __waitformessage = 30000;
    private static long __exceptiondelay = 30000;
    private static long __nomessagedelay = 3000;
    private static long __norludelay = 30000;
    private static long __readmessagebatch = 5000;

    /**
     * WhatsApp settings, copied from the first m_systemconfig row by fetchWhatsAppDetails. The
     * three credential strings must all be non-empty before any message is attempted.
     * whatsAppMessage is a template whose ##alerttext, ##service, ##downtime and ##rlucode markers
     * are filled per alert.
     */
    private static boolean sendWhatsAppMessage = false;
    private static String userName = "";
    private static String password = "";
    private static String sourceNumber = "";
    private static String whatsAppMessage = "";

    /**
     * Set from the sendalertfcm column. performActionOnAlertsDetails starts createFCMData only
     * when this is true.
     */
    private static boolean sendAppFCMAlerts = false;

    /**
     * SMTP settings for SendEmail. _mailauth is passed through as the raw mail.smtp.auth string,
     * and SendEmail refuses to send when the username or password is empty.
     */
    private static String _mailhost = "";
    private static String _mailport = "";
    private static String _mailusername = "";
    private static String _mailpassword = "";
    private static String _mailauth = "";
    private static boolean _starttls = false;

    //Redmine Track
    private static int _crmTaskVersion = 1;
    /**
     * Issue-tracker REST settings from the app config; the id fields are custom-field ids placed
     * in the issue JSON. _generateTrackTask becomes 1 only when readAppConfig finds a positive
     * project id, a key, a URL and task version 1.
     */
    private static int _crmProjectId = 0;
    private static int _crmPriorityId = 0;
    private static String _crmApiAccessKey = "";
    private static int _crmTrackerId = 0;
    private static String _crmUrl = "";
    private static int _crmComplaintId = 0;
    private static int _crmComplaintType = 0;
    private static int _generateTrackTask = 0;
    private static int _crmComplaintCategoryId = 0;
    private static int _crmLocationId = 0;
    private static int _crmIpAddressId = 0;
    private static int _crmStatusIdNewTask = 0;
    /**
     * Status id sent with the PUT that closes an issue. The default matches the fallback used by
     * readAppConfig.
     */
    private static int _crmStatusIdCloseTask = 5;

    /**
     * Settings for the alert-details database, read without defaults by readNMSConfig and used by
     * the no-argument getdbConnectionNMS. Missing keys leave these fields null.
     */
    private static String jdbcNMSDriver = "";
    private static String jdbcNMSUrl = "";
    private static String jdbcNMSUser = "";
    private static String jdbcNMSPassword = "";

    /**
     * Loads the log4j XML layout from a fixed path. Every exception is swallowed, so startup
     * continues even when the file is missing or malformed.
     */
    public static void Log4jPropertyConfigurator() {
        try {
            DOMConfigurator.configure("/etc/coraltelecom/AlertsSubscriberlog4j.xml");
        } catch (Exception ex) {
        }
    }

    /**
     * Renders an exception's full stack trace into a string for log4j messages. If rendering
     * itself fails, the message of that second exception is returned instead.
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
     * Loads the main properties file into the static settings, then runs readAppConfig,
     * fetchWhatsAppDetails and readNMSConfig. The result reflects only the main file, since the
     * other loaders' results are ignored. Only IOException is caught here. A non-numeric
     * crm.taskversion, or a non-numeric number read by readAppConfig, throws NumberFormatException
     * out of this method and out of main.
     */
    private static boolean readConfig() {
        Properties prop = new Properties();
        InputStream input = null;
        // Becomes true only after all three nested loaders have returned. An IOException on the
        // main file leaves it false, and main then stops.
        boolean sucess = false;
        String fileName = "/etc/coraltelecom/callserver.manager.conf";
        try {
            input = new FileInputStream(fileName);
            prop.load(input);
            jdbcDriver = prop.getProperty("db.driver");
            jdbcUrl = prop.getProperty("billing.jdbc.url");
            jdbcUser = prop.getProperty("db.coralappsuser");
            jdbcPassword = prop.getProperty("db.coralappspassword");

            jdbcDriverSwitch = prop.getProperty("db.driver");
            jdbcUrlSwitch = prop.getProperty("db.switchserverurl");
            jdbcUserSwitch = prop.getProperty("db.switchserveruser");
            jdbcPasswordSwitch = prop.getProperty("db.switchserverpassword");

            jdbcUrlSwitchHost = prop.getProperty("host.switch.jdbc.url", "jdbc:postgresql://127.0.0.1:5432/switch");
            jdbcUrlUsersHost = prop.getProperty("host.users.jdbc.url", "jdbc:postgresql://127.0.0.1:5432/users");

            _mailhost = prop.getProperty("mail.server");
            _mailport = prop.getProperty("mail.port");
            _mailusername = prop.getProperty("mail.username");
            _mailpassword = prop.getProperty("mail.password");
            _mailauth = prop.getProperty("mail.smtpauth");
            // Boolean.parseBoolean yields true only for "true" in any letter case. Any other text,
            // including "yes" or "1", leaves STARTTLS off.
            _starttls = Boolean.parseBoolean(prop.getProperty("mail.ttls", "false"));

            // Must be set before readAppConfig runs below, because that method compares it with 1
            // to decide whether complaints go to the issue tracker.
            _crmTaskVersion = Integer.parseInt(prop.getProperty("crm.taskversion", "1"));

            // Each tuning key is applied only when present. A value Integer.parseInt rejects, such
            // as "30s" or a number above Integer.MAX_VALUE, resets the field to its built-in
            // default.
            if (prop.getProperty("waitformessagealert") != null) {
                try {
                    __waitformessage = Integer.parseInt(prop.getProperty("waitformessagealert"));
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
            if (prop.getProperty("readmessagebatchalert") != null) {
                try {
                    __readmessagebatch = Integer.parseInt(prop.getProperty("readmessagebatchalert"));
                } catch (Exception ex) {
                    __readmessagebatch = 5000;
                }
            }
            // Any present value, even an empty one, replaces the default broker address.
            if (prop.getProperty("subscriberamqserverforalerts") != null) {
                __activeMQServer = prop.getProperty("subscriberamqserverforalerts");
            }
            // Order matters here. readAppConfig needs _crmTaskVersion set above.
            // fetchWhatsAppDetails does its own reading of the NMS file, so it does not depend on
            // readNMSConfig having run.
            readAppConfig();

            fetchWhatsAppDetails();
            readNMSConfig();
            sucess = true;
        } catch (IOException ex) {
            logger.error("Exception at loading config =>" + "" + Log4jPrintStackTrace(ex));
        } finally {
            // The stream is closed whether loading succeeded or not. A close failure is only
            // logged and does not change the result.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    logger.error(Log4jPrintStackTrace(ex));
                }
            }
        }
        return sucess;
    }

    /**
     * Reads the issue-tracker ids, key and URL. Every numeric key defaults to 0 except the close
     * status, which defaults to 5. A non-numeric value throws NumberFormatException, which the
     * IOException catch does not handle, so it passes up through readConfig.
     */
    private static boolean readAppConfig() {
        Properties prop = new Properties();
        InputStream input = null;
        boolean sucess = false;
        String fileName = "/etc/welrozo/conf/app.config";
        try {
            input = new FileInputStream(fileName);
            prop.load(input);

            _crmProjectId = Integer.parseInt(prop.getProperty("crm.project_id", "0"));
            _crmPriorityId = Integer.parseInt(prop.getProperty("crm.priority_id", "0"));
            _crmApiAccessKey = prop.getProperty("crm.api_access_key", "");
            _crmTrackerId = Integer.parseInt(prop.getProperty("crm.tracker_id", "0"));
            _crmUrl = prop.getProperty("crm.url", "");
            _crmComplaintId = Integer.parseInt(prop.getProperty("crm.complaint_id", "0"));
            _crmComplaintType = Integer.parseInt(prop.getProperty("crm.complaint_type", "0"));
            _crmComplaintCategoryId = Integer.parseInt(prop.getProperty("crm.complaint_category_id", "0"));
            _crmLocationId = Integer.parseInt(prop.getProperty("crm.complaint_location_id", "0"));
            _crmIpAddressId = Integer.parseInt(prop.getProperty("crm.complaint_ip_id", "0"));

            _crmStatusIdNewTask = Integer.parseInt(prop.getProperty("crm.complaint_status_id_new", "0"));
            _crmStatusIdCloseTask = Integer.parseInt(prop.getProperty("crm.complaint_status_id_close", "5"));

            // Example: project id 12, a non-empty key and URL, and task version 1 give
            // _generateTrackTask 1, which routes opentask and closetask through the REST methods.
            // A project id of 0 keeps the database-based complaint path.
            if (((_crmProjectId > 0) && (!_crmApiAccessKey.isEmpty()) && !_crmUrl.isEmpty()) && (_crmTaskVersion == 1)) {
                _generateTrackTask = 1;
            }
            sucess = true;
        } catch (IOException ex) {
            logger.error("Exception at loading config =>" + "" + Log4jPrintStackTrace(ex));
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    logger.error(Log4jPrintStackTrace(ex));
                }
            }
        }
        return sucess;
    }

    /**
     * Fills the alert-details database settings with plain getProperty calls, so absent keys
     * become null. It returns false only when the file cannot be read, and readConfig ignores that
     * result.
     */
    private static boolean readNMSConfig() {
        Properties prop = new Properties();
        InputStream input = null;
        boolean sucess = false;
        String fileName = "/etc/coraltelecom/nmsapp.config";
        try {
            input = new FileInputStream(fileName);
            prop.load(input);
            jdbcNMSDriver = prop.getProperty("jdbc.driver");
            jdbcNMSUrl = prop.getProperty("jdbc.url");
            jdbcNMSUser = prop.getProperty("jdbc.user");
            jdbcNMSPassword = prop.getProperty("jdbc.password");
            sucess = true;
        } catch (IOException ex) {
            System.out.println("Exception at loading config Error:" + ex.getMessage());
            logger.error("Exception at loading config =>" + "" + Log4jPrintStackTrace(ex));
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
     * Connects to the alert-details database using its own reading of the NMS file: driver, user
     * and password have defaults, the URL does not. It copies the first m_systemconfig row into
     * the WhatsApp and FCM fields. When all three WhatsApp credentials are present it initialises
     * the Twilio client once, and later Message.creator(...).create() calls use it. Every failure
     * is logged and leaves the earlier field values.
     */
    public static void fetchWhatsAppDetails() {

        logger.info("In fetchWhatsAppDetails");

        Properties prop = new Properties();
        InputStream input = null;
        String fileName = "/etc/coraltelecom/nmsapp.config";

        String qry = "";
        PreparedStatement query = null;
        ResultSet rs = null;
        Connection conn = null;

        try {

            input = new FileInputStream(fileName);
            prop.load(input);
            // These locals shadow the static main-database fields of the same names and exist only
            // inside this method.
            String jdbcDriver = prop.getProperty("jdbc.driver", "org.postgresql.Driver");
            String jdbcUrl = prop.getProperty("jdbc.url");
            String jdbcUser = prop.getProperty("jdbc.user", "postgres");
            String jdbcPassword = prop.getProperty("jdbc.password", "");

            // An absent jdbc.url key gives null here. The resulting NullPointerException is caught
            // by the general catch below, which leaves WhatsApp and FCM disabled.
            if (!jdbcUrl.isEmpty()) {
                conn = getdbConnectionNMS(jdbcDriver, jdbcUrl, jdbcUser, jdbcPassword);

                if (conn != null) {
                    // coalesce turns NULL text columns into empty strings, so the isEmpty checks
                    // below never meet null from these columns. Ordering by id with limit 1 makes
                    // the loop run at most once, on the lowest-id row.
                    qry = "select \r\n"
                            + "sendalertwhatsapp,coalesce(whatsappusername,'') whatsappusername,coalesce(whatsapppassword,'') whatsapppassword,\r\n"
                            + "coalesce(whatsappsourcenumber,'') whatsappsourcenumber,coalesce(whatsappmessage,'') whatsappmessage,sendalertfcm\r\n"
                            + "from coralnms.m_systemconfig order by id limit 1;";
                    query = conn.prepareStatement(qry);
                    rs = query.executeQuery();
                    while (rs.next()) {
                        sendWhatsAppMessage = rs.getBoolean("sendalertwhatsapp");
                        userName = rs.getString("whatsappusername");
                        password = rs.getString("whatsapppassword");
                        sourceNumber = rs.getString("whatsappsourcenumber");
                        whatsAppMessage = rs.getString("whatsappmessage");
                        sendAppFCMAlerts = rs.getBoolean("sendalertfcm");
                    }
                }

                // When the connection could not be opened, the fields keep their earlier values.
                // Those are empty on the first call, so this block is then skipped.
                if ((!userName.isEmpty()) && (!password.isEmpty()) && (!sourceNumber.isEmpty())) {
                    Twilio.init(userName, password);

                    // WhatsApp senders are addressed with a whatsapp: prefix, so a stored number N
                    // becomes whatsapp:N. A value that already contains "whatsapp" in any letter
                    // case is kept as is.
                    if (!sourceNumber.toLowerCase().contains("whatsapp")) {
                        sourceNumber = "whatsapp:" + sourceNumber;
                    }
                    createSystemLogs("fetchWhatsAppDetails", "Whats app object initialized", false);
                    createSystemLogs("fetchWhatsAppDetails", "userName : " + userName, false);
                    // Only a fixed mask is logged for the password, never its value.
                    createSystemLogs("fetchWhatsAppDetails", "password : " + "*****************************", false);
                    createSystemLogs("fetchWhatsAppDetails", "sourceNumber : " + sourceNumber, false);
                }
            }
        } catch (java.sql.SQLException ex) {
            logger.error("Exception at fetchWhatsAppDetails =>" + "" + Log4jPrintStackTrace(ex));
        } catch (IOException ex) {
            logger.error("Exception at fetchWhatsAppDetails =>" + "" + Log4jPrintStackTrace(ex));
        } catch (Exception ex) {
            logger.error("Exception at fetchWhatsAppDetails =>" + "" + Log4jPrintStackTrace(ex));
        } finally {
            // Each resource is closed in its own try, so one failing close does not skip the
            // others.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    logger.error(Log4jPrintStackTrace(ex));
                }
            }
            if (query != null) {
                try {
                    query.close();
                } catch (Exception ex) {
                    logger.error(Log4jPrintStackTrace(ex));
                }
            }

            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                    logger.error(Log4jPrintStackTrace(ex));
                }
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ex) {
                    logger.error(Log4jPrintStackTrace(ex));
                }
            }
        }

    }

    /**
     * Maps the JSON text onto SyncDetailsAlerts with Jackson and hands it to
     * performActionOnAlertsDetails, logging success when that returns 0. A parse failure, such as
     * malformed JSON, is logged and no action runs.
     */
    public static SyncDetailsAlerts getSyncDetailsAlert(String p_data) {

        SyncDetailsAlerts _SyncDetailsAlerts = new SyncDetailsAlerts();

        try {
            ObjectMapper mapper = new ObjectMapper();
            SyncDetailsAlerts alertData = mapper.readValue(p_data, SyncDetailsAlerts.class);
            if (performActionOnAlertsDetails(alertData) == 0) {
                createSystemLogs("getSyncDetailsAlert", "getSyncDetailsAlert Function Executed.", false);
            } else {
                createSystemLogs("getSyncDetailsAlert", "Error in Execution of getSyncDetailsAlert Function.", true);
            }
        } catch (Exception ex) {
            createSystemLogs("getSyncDetailsAlert", "Error in Creating object from Json String => " + ex.getMessage(), true);
            logger.error(Log4jPrintStackTrace(ex));
        }
        return _SyncDetailsAlerts;
    }

    /**
     * Dispatches one alert by its cmd, compared case-insensitively. "opentask" records a complaint
     * and then notifies, "closetask" closes the complaint, and any other command does nothing.
     * Returns 0 whenever no exception escapes, including for a null alert or an id of 0 or less.
     * Returns 1 only when something throws, such as a null cmd.
     */
    public static Integer performActionOnAlertsDetails(SyncDetailsAlerts alertData) {

        int _ret = 1;
        actionInfo _actionInfo = new actionInfo();
        // Starts at status 0, so an alert with empty complaint text still goes on to the
        // notifications below.
        _actionInfo.setStatus(0);

        try {
            if (alertData != null) {
                if (alertData.getId() > 0) {
                    if (alertData.getCmd().equalsIgnoreCase("opentask")) {
                        if (!alertData.getComplainttext().isEmpty()) {
                            // _generateTrackTask selects the issue-tracker REST path; otherwise
                            // the complaint is written to the pbx tables.
                            if (_generateTrackTask == 1) {
                                _actionInfo = createTrackComplaints(alertData);
                            } else {
                                _actionInfo = createComplaints(alertData);
                            }
                        }
                        // Status 2 is what createComplaints sets when a complaint with the same
                        // number already exists. Skipping here keeps a repeated alert from
                        // notifying receivers a second time.
                        if (_actionInfo.getStatus() != 2) {
                            // SMS rows are queued only when both the text and the sending URL are
                            // present. Email runs on this thread and blocks until every recipient
                            // has been tried.
                            if (!alertData.getSmstext().isEmpty() && !alertData.getSmsurl().isEmpty()) {
                                createSMSEntry(alertData);
                            }
                            if (!alertData.getEmailtext().isEmpty()) {
                                createEmailData(alertData);
                            }
                            if (!alertData.getWhatsapptext().isEmpty()) {
                                // The WhatsApp work runs on a new thread that is never joined, so
                                // this method returns before any message is sent and the thread's
                                // result is discarded.
                                if (sendWhatsAppMessage && !userName.isEmpty() && !password.isEmpty() && !sourceNumber.isEmpty()) {
                                    Thread whatsAppThread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            createWhatsAppData(alertData);

                                        }
                                    });
                                    whatsAppThread.start();
                                } else {
                                    createSystemLogs("performActionOnAlertsDetails", "WhatsApp userName, Password, sourceNumber not defined. => ", false);
                                }
                            }

                            if (sendAppFCMAlerts) {
                                // The push reuses the WhatsApp text, so FCM is sent only when that
                                // text is non-empty.
                                if (!alertData.getWhatsapptext().isEmpty() && sendAppFCMAlerts) {
                                    Thread fcmThread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            createFCMData(alertData);
                                        }
                                    });
                                    fcmThread.start();
                                }
                            }
                        }
                    } else if (alertData.getCmd().equalsIgnoreCase("closetask")) {
                        // Closing follows the same switch as opening, so a complaint must be
                        // closed on the path that opened it. The REST close needs a track id, and
                        // the database close needs the t_cdr rows.
                        if (_generateTrackTask == 1) {
                            _actionInfo = closeTrackComplaints(alertData);
                        } else {
                            _actionInfo = closeComplaints(alertData);
                        }
                    }
                } else {
                    // An alert with an id of 0 or less is only logged, and the method still
                    // returns 0.
                    createSystemLogs("performActionOnAlertsDetails", "Invalid Json Data Received => ", false);
                }
            }
            _ret = 0;
        } catch (Exception ex) {
            createSystemLogs("performActionOnAlertsDetails", "Error in Creating object from Json String => " + ex.getMessage(), true);
            logger.error(Log4jPrintStackTrace(ex));
        }
        return _ret;
    }

    /**
     * Sends the alert as an FCM push to every active receiver of the alert's category who also has
     * an app key. Receivers come from m_alertsmsreceivers on the switch database and keys come
     * from m_user on the users database. The two lists are joined by case-insensitive username.
     * Each push runs on its own thread, and the method reports status 0 once the threads start,
     * whatever the deliveries return.
     */
    private static actionInfo createFCMData(SyncDetailsAlerts alertData) {

        createSystemLogs("createFCMData", "In createFCMData Function", false);

        List<String> receiverUserList = new ArrayList<String>();
        List<fcmUsers> finalFCMsAPPUserList = new ArrayList<fcmUsers>();
        List<fcmUsers> listFCMUsers = new ArrayList<fcmUsers>();
        actionInfo _actioninfo = new actionInfo();
        Connection conn = null;
        Connection connUser = null;
        PreparedStatement query = null;
        PreparedStatement queryUser = null;
        String qry = "";
        ResultSet rs = null;
        ResultSet rsUser = null;
        String _whatsAppMessage = "";
        try {
            ObjectMapper obj = new ObjectMapper();
            createSystemLogs("createFCMData", obj.writeValueAsString(alertData), false);
            if (alertData != null) {
                if (alertData.getId() > 0) {
                    try {
                        // A null connection is not checked here. The prepareStatement below then
                        // throws, and the surrounding catch turns that into status 1.
                        conn = getdbConnectionSwitch();
                    } catch (Exception ex) {
                        createSystemLogs("createFCMData", "Error in Getting Connection => " + ex, true);
                        logger.error(Log4jPrintStackTrace(ex));
                    }
                    // ##alerttext uses a literal replace, while the other three markers use
                    // replaceAll, whose replacement string treats $ and backslash specially.
                    // Example: template "##alerttext at ##rlucode" with text "Link down" and code
                    // "R7" gives "Link down at R7".
                    if (!whatsAppMessage.isEmpty()) {
                        _whatsAppMessage = whatsAppMessage;
                        _whatsAppMessage = _whatsAppMessage.replace("##alerttext", alertData.getWhatsapptext()).replaceAll("##service", alertData.getService()).replaceAll("##downtime", alertData.getDowntime()).replaceAll("##rlucode", alertData.getRlucode());
                    }
                    // With no template, the raw WhatsApp text is sent unchanged.
                    String whatsapptext = (_whatsAppMessage.isEmpty()) ? alertData.getWhatsapptext() : _whatsAppMessage;
                    String rluCode = alertData.getRlucode();
                    try {
                        // Without an rlu code, any active receiver of the category qualifies. With
                        // one, the location-tagging join keeps only receivers whose
                        // comma-separated locationname list contains the code in lower case. The ?
                        // positions shift with these conditions, so the setters below must follow
                        // the same tests.
                        qry = "select  distinct username from m_alertsmsreceivers a";
                        if (!rluCode.isEmpty()) {
                            qry = qry + " left join complaint.m_location_engineer_tagging c on a.username = c.userid \r\n";
                        }

                        qry = qry + " where a.active = true and coalesce(username,'') <> '' \r\n"
                                + "and coalesce(a.categoryid,-1) > 0 and coalesce(a.categoryid,-1) = ?";
                        if (!rluCode.isEmpty()) {
                            // string_to_array splits only on commas and does not trim spaces. So a
                            // tagged list "r1, r7" matches "r1" but not "r7".
                            qry = qry + " and ? = ANY(string_to_array(lower(c.locationname),','))";
                        }

                        query = conn.prepareStatement(qry);
                        query.setLong(1, alertData.getCategoryid());

                        if (!rluCode.isEmpty()) {
                            query.setString(2, rluCode.toLowerCase());
                        }

                        logger.info("FCM Notification Engg. Query : " + query);

                        rs = query.executeQuery();
                        while (rs.next()) {
                            receiverUserList.add(rs.getString("username"));
                        }

                        // The user lookup uses a second connection, to the users database. If it
                        // fails, the failure is logged, the key list stays empty and no push is
                        // sent.
                        try {
                            connUser = getdbConnectionUsersHost();
                            qry = "select username,jwtauthkey from m_user where coalesce(jwtauthkey,'') <> '' and coalesce(username,'') <> '';";

                            queryUser = connUser.prepareStatement(qry);
                            logger.info("FCM Notification Engg. Query : " + queryUser);

                            rsUser = queryUser.executeQuery();
                            while (rsUser.next()) {
                                fcmUsers objFCM = new fcmUsers(rsUser.getString("username"),
                                        rsUser.getString("jwtauthkey"));
                                listFCMUsers.add(objFCM);
                            }
                        } catch (Exception ex) {
                            createSystemLogs("createFCMData", "Error in Getting Connection => " + ex, true);
                            logger.error(Log4jPrintStackTrace(ex));
                        } finally {
                            if (query != null) {
                                query.close();
                            }
                            if (conn != null) {
                                conn.close();
                            }
                            if (queryUser != null) {
                                queryUser.close();
                            }
                            if (connUser != null) {
                                connUser.close();
                            }
                        }

                        // Usernames repeated across receiver rows collapse to one entry.
                        Set<String> _receiverUserList = receiverUserList.stream().distinct().collect(Collectors.toSet());

                        // For each user with an app key, the inner loop stops at the first
                        // matching receiver, so each m_user row is added at most once. Two m_user
                        // rows with the same name but different keys both get a push.
                        if ((listFCMUsers.size() > 0) && _receiverUserList.size() > 0) {
                            for (fcmUsers data : listFCMUsers) {
                                for (String user : _receiverUserList) {
                                    if (data.getUserName().equalsIgnoreCase(user)) {
                                        finalFCMsAPPUserList.add(data);
                                        break;
                                    }
                                }
                            }
                        }

                        if (finalFCMsAPPUserList.size() > 0) {
                            for (final fcmUsers fcmUser : finalFCMsAPPUserList) {
                                try {
                                    // Each thread captures its own fcmUser plus the shared
                                    // whatsapptext, and the loop does not wait for any of them.
                                    Thread fcmThread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                String targetUserName = fcmUser.getUserName();
                                                String appID = fcmUser.getAppKey();
                                                createSystemLogs("createFCMData", "Trying FCM to : " + targetUserName + ", appID : " + appID + ", Text : " + whatsapptext, false);

                                                // JSONObject.quote wraps the value in quotes and
                                                // escapes quotes, backslashes and control
                                                // characters, so the alert text or key cannot break
                                                // the JSON structure.
                                                try {
                                                    // The JSON is built by string concatenation; the alert
                                                    // text and key go in as quoted JSON strings.
                                                    String body = "{\r\n"
                                                            + "  \"data\":{\r\n"
                                                            + "    \"title\":\"New Alert\",\r\n"
                                                            + "    \"message\":" + JSONObject.quote(whatsapptext) + "\r\n"
                                                            + "  },\r\n"
                                                            + "\r\n"
                                                            + "\"notification\":{\r\n"
                                                            + "  \"body\" : " + JSONObject.quote(whatsapptext) + ",\r\n"
                                                            + "  \"title\" : \"New Alert\"\r\n"
                                                            + "},\r\n"
                                                            + "\"android\":{\r\n"
                                                            + "  \"priority\":\"high\"\r\n"
                                                            + "},\r\n"
                                                            + "\"apns\":{\r\n"
                                                            + "  \"headers\":{\r\n"
                                                            + "\t\"apns-priority\":\"10\"\r\n"
                                                            + "  }\r\n"
                                                            + "},\r\n"
                                                            + "\"priority\":10,\r\n"
                                                            + "  \"to\":" + JSONObject.quote(appID) + "\r\n"
                                                            + "}";

                                                    // A new Jersey client is created per push. The async
                                                    // resource returns a Future at once, and
                                                    // response.get() then blocks only this sender thread
                                                    // until the HTTP exchange finishes. Repeated get()
                                                    // calls return the same completed response.
                                                    Client client = Client.create();
                                                    AsyncWebResource webResource = client.asyncResource("https://fcm.googleapis.com/fcm/send");
                                                    Future<ClientResponse> response = webResource.header("Content-Type", "application/json").header("Authorization", "key=YOUR_FCM_SERVER_KEY")
                                                            .post(ClientResponse.class, body);

                                                    // Any status other than 200 is logged and thrown,
                                                    // and the catch just below logs it again. Nothing is
                                                    // retried.
                                                    if (response.get().getStatus() != 200) {
                                                        logger.error("Failed : HTTP error code : " + response.get().getStatus());
                                                        throw new RuntimeException("Failed : HTTP error code : " + response.get().getStatus());
                                                    } else {
                                                        String output = response.get().getEntity(String.class);
                                                        logger.info("FCM Message Sent To. -> : " + targetUserName + ", Response -> " + output);
                                                    }
                                                } catch (Exception ex) {
                                                    logger.error("Exception at PushMessageToGoogleServerAsync(), Unable to Send Message to Ext. -> " + targetUserName + ". Error:" + ex.getMessage(), ex);
                                                }
                                            } catch (Exception ex) {
                                                createSystemLogs("createFCMData", "Error in sending FCM notification => " + ex, true);
                                                logger.error(Log4jPrintStackTrace(ex));
                                            }
                                        }
                                    });
                                    fcmThread.start();
                                } catch (Exception ex) {
                                    createSystemLogs("createFCMData", "Error in insert into pbx.smsdetails => " + ex, true);
                                    logger.error(Log4jPrintStackTrace(ex));
                                }
                            }
                        } else {
                            createSystemLogs("createFCMData", "No Engg. is configured for receiving FCM message for alerts", false);
                        }

                        // Status 0 means the pushes were started, not delivered; delivery results
                        // appear only in the log.
                        _actioninfo.setStatus(0);
                        _actioninfo.setMessage("FCM messgae send");
                        return _actioninfo;

                    } catch (Exception EX) {
                        // Any exception while querying or starting pushes, including one caused by
                        // a null connection, ends here with status 1 and its message. The finally
                        // still runs.
                        _actioninfo.setStatus(1);
                        _actioninfo.setMessage(EX.getMessage());

                    } finally {
                        if (query != null) {
                            query.close();
                        }
                        if (conn != null) {
                            conn.close();
                        }
                    }

                } else {
                    createSystemLogs("createFCMData", "Invalid Json Data Received => ", false);
                }
            }
        } catch (Exception ex) {
            createSystemLogs("createFCMData", "Error in Sending FCM => " + ex.getMessage(), true);
            logger.error(Log4jPrintStackTrace(ex));
        }
        return _actioninfo;
    }

    /**
     * Sends the alert over WhatsApp to each active receiver number of the alert's category,
     * optionally narrowed by rlu code, and records every attempt in pbx.smsdetails. The selection
     * skips numbers that already have a 'whatsappalert' row for this alert's epoch. A repeated
     * alert with the same epoch therefore reaches only numbers not yet tried. Each send and its
     * log row run on a separate thread.
     */
    private static actionInfo createWhatsAppData(SyncDetailsAlerts alertData) {

        createSystemLogs("createWhatsAppData", "In createWhatsAppData Function", false);

        List<String> whatAPPUserList = new ArrayList<String>();
        actionInfo _actioninfo = new actionInfo();
        Connection conn = null;
        PreparedStatement query = null;
        String qry = "";
        ResultSet rs = null;
        String _whatsAppMessage = "";

        try {
            ObjectMapper obj = new ObjectMapper();
            createSystemLogs("createWhatsAppData", obj.writeValueAsString(alertData), false);
            if (alertData != null) {
                if (alertData.getId() > 0) {
                    try {
                        conn = getdbConnectionSwitch();
                    } catch (Exception ex) {
                        createSystemLogs("createWhatsAppData", "Error in Getting Connection => " + ex, true);
                        logger.error(Log4jPrintStackTrace(ex));
                    }
                    if (!whatsAppMessage.isEmpty()) {
                        _whatsAppMessage = whatsAppMessage;
                        _whatsAppMessage = _whatsAppMessage.replace("##alerttext", alertData.getWhatsapptext()).replaceAll("##service", alertData.getService()).replaceAll("##downtime", alertData.getDowntime()).replaceAll("##rlucode", alertData.getRlucode());
                    }
                    String whatsapptext = (_whatsAppMessage.isEmpty()) ? alertData.getWhatsapptext() : _whatsAppMessage;
                    // The epoch identifies the alert in pbx.smsdetails: it is written as
                    // accesscode and matched against accesscode in the dedup join.
                    long epoch = alertData.getEpoch();
                    String rluCode = alertData.getRlucode();

                    try {
                        // The left join plus coalesce(b.id,0) = 0 keeps only receivers with no
                        // earlier row for this epoch. The ::integer and ::numeric casts compare
                        // values rather than text, so they need numeric accesscode and destination
                        // values in the whatsappalert rows.
                        qry = "select distinct destinationnumber from m_alertsmsreceivers a\r\n"
                                + "left join pbx.smsdetails b on b.cli = 'whatsappalert' and b.accesscode::integer  = ? and b.destination::numeric = a.destinationnumber::numeric\r\n";
                        if (!rluCode.isEmpty()) {
                            qry = qry + " left join complaint.m_location_engineer_tagging c on a.username = c.userid \r\n";
                        }
                        qry = qry + " where a.active = true and coalesce(b.id,0) = 0 and coalesce(destinationnumber,'') <> '' \r\n"
                                + "and coalesce(a.categoryid,-1) > 0 and coalesce(a.categoryid,-1) = ?";
                        if (!rluCode.isEmpty()) {
                            qry = qry + " and ? = ANY(string_to_array(lower(c.locationname),','))";
                        }
                        query = conn.prepareStatement(qry);
                        // Parameter order follows the query text: the epoch for the join, then the
                        // category, then the lower-cased rlu code only when the location join is
                        // present.
                        query.setLong(1, epoch);
                        query.setLong(2, alertData.getCategoryid());

                        if (!rluCode.isEmpty()) {
                            query.setString(3, rluCode.toLowerCase());
                        }

                        logger.info("What's App Engg. Query : " + query);

                        rs = query.executeQuery();
                        while (rs.next()) {
                            whatAPPUserList.add(rs.getString("destinationnumber"));
                        }

                        if (whatAPPUserList.size() > 0) {
                            for (final String targetNumber : whatAPPUserList) {
                                try {
                                    Thread whatsAppThread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                createSystemLogs("createWhatsAppData", "Trying What's App to : " + targetNumber + ", Text : " + whatsapptext, false);
                                                
                                                String finalTargetNumber = targetNumber;
                                                // A number lacking "+91" gets it, and then the
                                                // whatsapp: prefix is added, so 12345 becomes
                                                // whatsapp:+9112345. A number already starting with
                                                // +91 keeps its digits.
                                                if(!targetNumber.startsWith("+91")){
                                                    finalTargetNumber = "+91" + targetNumber;
                                                }
                                                
                                                if (!finalTargetNumber.toLowerCase().contains("whatsapp")) {
                                                    finalTargetNumber = "whatsapp:" + finalTargetNumber;
                                                }

                                                // status stays "OK" on success. A send failure
                                                // replaces it with the exception message, or with a
                                                // fixed text when the message starts with "The
                                                // requested resource".
                                                String status = "OK";
                                                String messageSID = "";
                                                try {
                                                    // Message.creator(to, from, body).create() sends
                                                    // through the client initialised by Twilio.init in
                                                    // fetchWhatsAppDetails and returns the created
                                                    // message, whose SID is kept.
                                                    Message message = Message.creator(
                                                            new PhoneNumber(finalTargetNumber),
                                                            new PhoneNumber(sourceNumber),
                                                            whatsapptext).create();
                                                    messageSID = message.getSid();
                                                } catch (Exception ex) {
                                                    if(ex.getMessage().startsWith("The requested resource")){
                                                        status = "Configuration are invalid for what's app";
                                                    }else{
                                                        status = ex.getMessage();
                                                    }
                                                    createSystemLogs("createWhatsAppData", "Error in sending what's app message => " + ex.getMessage(), true);
                                                    logger.error(Log4jPrintStackTrace(ex));
                                                }
                                                createSystemLogs("createWhatsAppData", "What's App Message Id : " + messageSID, false);

                                                // Falls back to "Error" only when the send failed
                                                // with an empty exception message.
                                                if ((messageSID.isEmpty()) && status.isEmpty()) {
                                                    status = "Error";
                                                }

                                                createSystemLogs("createWhatsAppData", "Whatsapp messgae status : " + targetNumber + ", status : " + status, false);

                                                //need to insert into sms details as per status;
                                                PreparedStatement insertQuery = null;
                                                // One row is written per attempt, with issent always
                                                // true and the outcome in status. The selection
                                                // query's join finds these rows later, so a failed
                                                // attempt is not retried for the same epoch.
                                                String insertQry = "insert into pbx.smsdetails(createdon,cli,accesscode,smstext,destination,issent,status) values(now(),'whatsappalert',?,?,?,?,?)";

                                                // Each sender thread opens and closes its own switch
                                                // connection. The method's shared connection is
                                                // closed by the finally below while threads may
                                                // still be running.
                                                Connection insertConn = getdbConnectionSwitch();
                                                insertQuery = insertConn.prepareStatement(insertQry);
                                                insertQuery.setLong(1, epoch);
                                                insertQuery.setString(2, whatsapptext);
                                                // The number is stored as selected, without
                                                // prefixes, so the numeric comparison in the
                                                // selection query matches it on the next alert with
                                                // this epoch.
                                                insertQuery.setString(3, targetNumber);
                                                insertQuery.setBoolean(4, true);
                                                insertQuery.setString(5, status);

                                                createSystemLogs("createWhatsAppData", "Execute Query :=> " + insertQuery.toString(), false);

                                                insertQuery.execute();
                                                insertQuery.close();
                                                insertConn.close();

                                            } catch (SQLException ex) {
                                                createSystemLogs("createWhatsAppData", "Error in insert into pbx.smsdetails => " + ex, true);
                                                logger.error(Log4jPrintStackTrace(ex));
                                            }
                                        }
                                    });
                                    whatsAppThread.start();

                                } catch (Exception ex) {
                                    createSystemLogs("createWhatsAppData", "Error in insert into pbx.smsdetails => " + ex, true);
                                    logger.error(Log4jPrintStackTrace(ex));
                                }
                            }
                        } else {
                            createSystemLogs("createWhatsAppData", "No Engg. is configured for receiving what's app message for alerts", false);
                        }

                        // Status 0 once the threads are started. Per-number outcomes live only in
                        // the smsdetails rows and the log.
                        _actioninfo.setStatus(0);
                        _actioninfo.setMessage("Whatsapp messgae send");
                        return _actioninfo;
                    } catch (Exception EX) {
                        _actioninfo.setStatus(1);
                        _actioninfo.setMessage(EX.getMessage());
                    } finally {
                        if (query != null) {
                            query.close();
                        }
                        if (conn != null) {
                            conn.close();
                        }
                    }

                } else {
                    createSystemLogs("createWhatsAppData", "Invalid Json Data Received => ", false);
                }
            }
        } catch (Exception ex) {
            createSystemLogs("createWhatsAppData", "Error in Sending What's App => " + ex.getMessage(), true);
            logger.error(Log4jPrintStackTrace(ex));
        }
        return _actioninfo;
    }

    /**
     * Closes the REST issue linked to the alert by sending a PUT on a background thread. It needs
     * both a positive alert id and a positive track id, and it returns before the request is made.
     */
    private static actionInfo closeTrackComplaints(SyncDetailsAlerts alertData) {

        createSystemLogs("closeTrackComplaints", "In closeTrackComplaints Function", false);
        actionInfo _actioninfo = new actionInfo();

        try {
            if (alertData != null) {
                if ((alertData.getId() > 0) && ((alertData.getTrackId() > 0))) {
                    // Empty header and subheader and a complaint number of 0 mean the issue body
                    // carries no complaint-number custom field. The status sent is
                    // _crmStatusIdCloseTask.
                    postJsonToTrack(alertData, "", "", 0, "update", alertData.getTrackId());
                } else {
                    createSystemLogs("closeTrackComplaints", "Invalid Json Data Received => ", false);
                }
            }
        } catch (Exception ex) {
            createSystemLogs("closeTrackComplaints", "Error in Closing Complaint => " + ex.getMessage(), true);
            logger.error(Log4jPrintStackTrace(ex));
        }
        return _actioninfo;
    }

    /**
     * Closes a database-path complaint. The rows createComplaints wrote to pbx.t_cdr for this
     * alert are found by the epoch in column3 and marked closed. Each row then gets a history
     * entry in complaint.m_complainthistory. A failure in either statement is logged.
     */
    private static actionInfo closeComplaints(SyncDetailsAlerts alertData) {

        createSystemLogs("closeComplaints", "In closeComplaints Function", false);
        actionInfo _actioninfo = new actionInfo();
        String loggedinuser = "Auto-AMQ";
        Connection conn = null;
        PreparedStatement query = null;

        try {
            if (alertData != null) {
                if (alertData.getId() > 0) {
                    String _sql = "";
                    long _alertEpoch = alertData.getEpoch();
                    // An empty closed time lets the database stamp now() instead.
                    String _alertClosedOn = (alertData.getAlertclosedtime().isEmpty()) ? "" : alertData.getAlertclosedtime();

                    try {
                        try {
                            // pbx.t_cdr is reached through the main database here, while the
                            // notification methods and the complaint counter use the switch
                            // database.
                            conn = getdbConnection();
                        } catch (Exception ex) {
                            createSystemLogs("closeComplaints", "Error in Getting Connection => " + ex, true);
                            logger.error(Log4jPrintStackTrace(ex));
                        }
                        if (conn != null) {
                            try {

                                if (!_alertClosedOn.isEmpty()) {
                                    // Sets coral_balance to 3, where createComplaints inserted 0,
                                    // and overwrites column13 with the close time;
                                    // createComplaints had filled column13 with the
                                    // regained-service value. The cc_queue and coral_app filters
                                    // match the values createComplaints writes.
                                    String qry = "update pbx.t_cdr set coral_balance=? , column13 = ? where cc_queue = 'nmsalerts' and coral_app='ivrsupport' and column3::bigint=? ";
                                    query = conn.prepareStatement(qry);
                                    query.setLong(1, 3);
                                    query.setString(2, _alertClosedOn);
                                    query.setLong(3, _alertEpoch);
                                } else {
                                    String qry = "update pbx.t_cdr set coral_balance=? , column13 = now() where cc_queue = 'nmsalerts' and coral_app='ivrsupport' and column3::bigint=? ";
                                    query = conn.prepareStatement(qry);
                                    query.setLong(1, 3);
                                    query.setLong(2, _alertEpoch);
                                }

                                createSystemLogs("closeComplaints", "Execute Query :=> " + query.toString(), false);
                                query.execute();

                                _sql = "";
                                query = null;

                                // INSERT ... SELECT writes one history row per matching t_cdr row,
                                // copying its coral_dialid as the complaint number. If no row
                                // matches, no history is written and nothing fails.
                                _sql = "insert into complaint.m_complainthistory (complaintno,actor,action,actiondate,remarks) select coral_dialid::int,?,?,now(),? from pbx.t_cdr where column3::bigint=? and cc_queue = 'nmsalerts' and coral_app='ivrsupport'";
                                query = conn.prepareStatement(_sql);
                                query.setString(1, loggedinuser);
                                query.setString(2, "Task Closed");
                                query.setString(3, "Auto Closed - Device Up Now");
                                query.setLong(4, _alertEpoch);
                                createSystemLogs("closeComplaints", "Execute Query :=> " + query.toString(), false);
                                query.execute();

                                _actioninfo.setStatus(0);
                                _actioninfo.setMessage("Complaint Closed Successfully");
                                createSystemLogs("closeComplaints", "Complaint Closed Successfully", false);
                            } catch (Exception ex) {
                                createSystemLogs("closeComplaints", "Error in Closing Complaint => " + ex, true);
                                logger.error(Log4jPrintStackTrace(ex));
                            }
                        }
                    } catch (Exception EX) {
                        _actioninfo.setStatus(1);
                        _actioninfo.setMessage(EX.getMessage());
                    } finally {
                        if (query != null) {
                            query.close();
                        }
                        if (conn != null) {
                            conn.close();
                        }
                    }

                } else {
                    createSystemLogs("closeComplaints", "Invalid Json Data Received => ", false);
                }
            }
        } catch (Exception ex) {
            createSystemLogs("closeComplaints", "Error in Creating Complaint => " + ex.getMessage(), true);
            logger.error(Log4jPrintStackTrace(ex));
        }
        return _actioninfo;
    }

    /**
     * Returns the next three-digit daily complaint counter, stored in pbx.generatecmsno.
     */
    private static String generateComplaintNo() {
        // Reads today's counter on the switch database, increments it and writes it back; the
        // first call of a day inserts a row starting at 1. %03d pads to three digits but does not
        // truncate, so the 1000th call of a day returns "1000". A missing connection or an SQL
        // error yields the empty string.
        String cmsno = "";
        PreparedStatement query = null;
        ResultSet rs = null;
        String qry = "";

        Date cNow = new Date();
        int cmsCount = 0;
        boolean found = false;
        SimpleDateFormat vardate = new SimpleDateFormat("yyyy-MM-dd");
        Connection conn = null;

        try {
            conn = getdbConnectionSwitch();
        } catch (Exception ex) {
            createSystemLogs("createComplaints", "Error in Getting Connection => " + ex, true);
            logger.error(Log4jPrintStackTrace(ex));
        }

        if (conn != null) {
            try {
                qry = "select varnum from pbx.generatecmsno where created_on::date=?::date";
                query = conn.prepareStatement(qry);
                // The day is formatted by the JVM clock and cast in SQL, so rows are matched by
                // calendar day. A new row's created_on comes from the database's now().
                query.setString(1, vardate.format(cNow));
                rs = query.executeQuery();

                // If several rows exist for today, the last one returned sets the count.
                while (rs.next()) {
                    found = true;
                    cmsCount = rs.getInt("varnum");
                }

                if (found == true) {
                    if (query != null) {
                        query.close();
                    }
                    if (rs != null) {
                        rs.close();
                    }
                    // Example: a stored varnum of 41 becomes 42, and the returned string is "042".
                    cmsCount = cmsCount + 1;
                    cmsno = String.format("%03d", cmsCount);

                    qry = "update pbx.generatecmsno set varnum=? where created_on::date=?::date";
                    query = conn.prepareStatement(qry);
                    query.setInt(1, cmsCount);
                    query.setString(2, vardate.format(cNow));
                    query.executeUpdate();
                } else {
                    if (query != null) {
                        query.close();
                    }
                    if (rs != null) {
                        rs.close();
                    }
                    // With no row yet, cmsCount is 0, so the first number of the day is "001".
                    cmsCount = cmsCount + 1;
                    cmsno = String.format("%03d", cmsCount);
                    qry = "insert into pbx.generatecmsno (created_on,varnum)values(now(),?)";
                    query = conn.prepareStatement(qry);
                    query.setInt(1, cmsCount);
                    query.executeUpdate();
                }
            } catch (SQLException ex) {
                createSystemLogs("createComplaints", "Exception at module cmsRecodingComplaint of generateComplaintNo message:" + ex.getMessage(), true);
            } finally {
                try {
                    if (query != null) {
                        query.close();
                    }
                    if (rs != null) {
                        rs.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                } catch (SQLException ex) {
                    createSystemLogs("createComplaints", "Exception at module cmsRecodingComplaint of generateComplaintNo message:" + ex.getMessage(), true);
                }
            }
        }
        return cmsno;
    }

    /**
     * Stores the issue id returned by the tracker on the alert's row in coralnms.m_alertdetails.
     * postJsonToTrack calls it from its thread after a successful create.
     */
    private static void updateTrackId(int trackId, long alertId) {

        String qry = "";
        PreparedStatement query = null;
        Connection conn = null;

        try {
            // This connection uses the fields filled by readNMSConfig, not the explicit-argument
            // overload used at startup.
            conn = getdbConnectionNMS();
            if (conn != null) {
                qry = "update coralnms.m_alertdetails set trackid = ? where id = ?";
                query = conn.prepareStatement(qry);
                query.setInt(1, trackId);
                query.setLong(2, alertId);
                query.executeUpdate();
            }
        } catch (Exception ex) {
            createSystemLogs("updateTrackId", "Error in updating trackid => " + ex, true);
            logger.error(Log4jPrintStackTrace(ex));
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
                if (query != null) {
                    query.close();
                }
            } catch (Exception ex) {
                createSystemLogs("updateTrackId", "Error in  updating trackid => " + ex, true);
                logger.error(Log4jPrintStackTrace(ex));
            }
        }
    }

    /**
     * Builds one issue body and sends it on a new thread. apiName "create" POSTs to /issues.json
     * with the new-task status; "update" with a positive trackId PUTs to /issues/<trackId>.json
     * with the close status. Any other combination leaves the URL empty, so the body is built but
     * nothing is sent. The caller returns immediately, and outcomes appear only in the log and,
     * for create, through updateTrackId.
     */
    private static void postJsonToTrack(SyncDetailsAlerts alertData, String header, String subheader, long complaintno, String apiName, int trackId) {
        try {
            Thread postJsonToTrack = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        try {
                            String finalUrl = "";
                            int statusId = 0;
                            String body = "";

                            Client client = Client.create();
                            // apiName comparisons ignore case. statusId stays 0 when neither
                            // branch matches, but then finalUrl is empty and nothing is sent.
                            if (apiName.equalsIgnoreCase("create")) {
                                finalUrl = _crmUrl + "/issues.json";
                                statusId = _crmStatusIdNewTask;
                            } else if ((apiName.equalsIgnoreCase("update")) && (trackId > 0)) {
                                finalUrl = _crmUrl + "/issues/" + trackId + ".json";
                                statusId = _crmStatusIdCloseTask;
                            }
                            ArrayList<redmineComplaint> final_custom_fields = new ArrayList<redmineComplaint>();
                            redmineComplaint objredmineComplaint = new redmineComplaint();

                            // The complaint-number field is included only for a positive number. A
                            // close, or a create whose number generation failed, sends only the
                            // four fields below.
                            if (complaintno > 0) {
                                objredmineComplaint.setId(_crmComplaintId);
                                objredmineComplaint.setValue(Long.toString(complaintno));
                                final_custom_fields.add(objredmineComplaint);
                            }

                            // These four custom fields are always sent, even when their configured
                            // ids are 0.
                            objredmineComplaint = new redmineComplaint();
                            objredmineComplaint.setId(_crmComplaintType);
                            objredmineComplaint.setValue("NMS");
                            final_custom_fields.add(objredmineComplaint);

                            objredmineComplaint = new redmineComplaint();
                            objredmineComplaint.setId(_crmComplaintCategoryId);
                            objredmineComplaint.setValue(alertData.getCategoryname());
                            final_custom_fields.add(objredmineComplaint);

                            objredmineComplaint = new redmineComplaint();
                            objredmineComplaint.setId(_crmLocationId);
                            objredmineComplaint.setValue(alertData.getLocation());
                            final_custom_fields.add(objredmineComplaint);

                            objredmineComplaint = new redmineComplaint();
                            objredmineComplaint.setId(_crmIpAddressId);
                            objredmineComplaint.setValue(alertData.getIpaddr());
                            final_custom_fields.add(objredmineComplaint);

                            // Subject and description both carry the complaint text.
                            redmineProject objredmineProject = new redmineProject();
                            objredmineProject.setProject_id(_crmProjectId);
                            objredmineProject.setSubject(alertData.getComplainttext());
                            objredmineProject.setTracker_id(_crmTrackerId);
                            objredmineProject.setStatus_id(statusId);
                            objredmineProject.setPriority_id(_crmPriorityId);
                            objredmineProject.setCustom_fields(final_custom_fields);
                            objredmineProject.setDescription(alertData.getComplainttext());

                            redmineIssue objredmineIssue = new redmineIssue();
                            objredmineIssue.setIssue(objredmineProject);

                            ObjectMapper objMapper = new ObjectMapper();
                            body = objMapper.writeValueAsString(objredmineIssue);
                            if (!finalUrl.isEmpty()) {
                                AsyncWebResource webResource = client.asyncResource(finalUrl);
                                if (apiName.equalsIgnoreCase("create")) {
                                    logger.info("Creating track task : " + body);
                                    Future<ClientResponse> response = webResource.
                                            header("Content-Type", "application/json").
                                            header("X-Redmine-API-Key", _crmApiAccessKey).post(ClientResponse.class, body);
                                    // A create is accepted with 200 or 201. Anything else is
                                    // logged and thrown into the catch below, so no track id is
                                    // stored.
                                    if (response.get().getStatus() != 200 && response.get().getStatus() != 201) {
                                        logger.error("Failed : HTTP error code : " + response.get().getStatus());
                                        throw new RuntimeException("Failed : HTTP error code : " + response.get().getStatus());
                                    } else {
                                        String output = response.get().getEntity(String.class);
                                        logger.info("JSON Sent., Response -> " + output);

                                        try {
                                            int trackIdResponse = 0;
                                            logger.info("trackIdResponse : " + trackIdResponse);
                                            JSONObject obj = new JSONObject(output);

                                            // org.json's getJSONObject throws JSONException when
                                            // "issue" is missing, and that lands in the catch
                                            // below. The id is written back only when positive.
                                            if (obj.getJSONObject("issue") != null) {
                                                trackIdResponse = obj.getJSONObject("issue").getInt("id");
                                            }

                                            logger.info("trackIdResponse : " + trackIdResponse);

                                            if (trackIdResponse > 0) {
                                                updateTrackId(trackIdResponse, alertData.getId());
                                                logger.info("Complaint Registered Successfully");
                                            }
                                        } catch (Exception ex) {
                                            logger.error("Error in response parsing : " + ex.getMessage(), ex);
                                        }
                                    }
                                } else if (apiName.equalsIgnoreCase("update")) {
                                    // The close is a PUT of the full issue body, so subject,
                                    // description and custom fields are sent again along with the
                                    // close status.
                                    logger.info("Closing track task : " + body);
                                    Future<ClientResponse> response = webResource.
                                            header("Content-Type", "application/json").
                                            header("X-Redmine-API-Key", _crmApiAccessKey).put(ClientResponse.class, body);

                                    logger.info("response.get().getStatus()-> " + response.get().getStatus());

                                    if (response.get().getStatus() != 200 && response.get().getStatus() != 201) {
                                        logger.error("Failed : HTTP error code : " + response.get().getStatus());
                                        throw new RuntimeException("Failed : HTTP error code : " + response.get().getStatus());
                                    } else {
                                        String output = response.get().getEntity(String.class);
                                        logger.info("JSON Sent., Response -> " + output);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            logger.error("Error in sending JSON to track => " + ex, ex);
                        }
                    } catch (Exception ex) {
                        logger.error("Error in sending JSON to track => " + ex, ex);
                    }
                }
            });

            postJsonToTrack.start();

        } catch (Exception ex) {
            createSystemLogs("postJsonToTrack", "Error in sending JSON to track => " + ex, true);
            logger.error(Log4jPrintStackTrace(ex));
        }
    }

    /**
     * REST counterpart of createComplaints. It derives a subheader from the service, builds a
     * complaint number and hands both to postJsonToTrack with "create". The returned actionInfo is
     * a new instance with no status set here, and the HTTP call runs after this method returns.
     */
    public static actionInfo createTrackComplaints(SyncDetailsAlerts alertData) {

        createSystemLogs("createTrackComplaints", "In createTrackComplaints Function", false);
        actionInfo _actioninfo = new actionInfo();

        try {
            if (alertData != null) {
                if (alertData.getId() > 0) {

                    String header = "NMS";
                    String subheader = "Device Down";
                    // PRI is matched case-insensitively, but the card prefixes use case-sensitive
                    // startsWith. So "pri" gives Pri Down while "dsp1" falls through to Device
                    // Down.
                    if (alertData.getService().equalsIgnoreCase("PRI")) {
                        subheader = "Pri Down";
                    } else if (alertData.getService().startsWith("DSP") || alertData.getService().startsWith("FLC")
                            || alertData.getService().startsWith("DTF") || alertData.getService().startsWith("IPCDC")
                            || alertData.getService().startsWith("DCC") || alertData.getService().startsWith("ENM")
                            || alertData.getService().startsWith("FTC")) {
                        subheader = "NGX Card Down";
                    } else if (alertData.getService().equalsIgnoreCase("Custom")) {
                        subheader = "Custom Alert";
                    }

                    Date cNow = new Date();
                    SimpleDateFormat cmsdate = new SimpleDateFormat("yyMMdd");
                    long complaintno = 0;

                    try {
                        // The number is the yyMMdd date followed by the daily counter, parsed as a
                        // long. With counter "042" it is the six date digits followed by 042; with
                        // an empty counter, the date alone is parsed.
                        complaintno = Long.parseLong(cmsdate.format(cNow) + generateComplaintNo());
                    } catch (Exception ex) {
                        createSystemLogs("createTrackComplaints", "Error in Generating Complaint No => " + cmsdate.format(cNow) + generateComplaintNo() + ", Error => " + ex, true);
                        logger.error(Log4jPrintStackTrace(ex));
                    }

                    try {
                        postJsonToTrack(alertData, header, subheader, complaintno, "create", 0);
                    } catch (Exception ex) {
                        createSystemLogs("createTrackComplaints", "Error in Generating Complaint No => " + cmsdate.format(cNow) + generateComplaintNo() + ", Error => " + ex, true);
                        logger.error(Log4jPrintStackTrace(ex));
                    }
                } else {
                    createSystemLogs("createTrackComplaints", "Invalid Json Data Received => ", false);
                }
            }
        } catch (Exception ex) {
            createSystemLogs("createTrackComplaints", "Error in Creating Complaint => " + ex.getMessage(), true);
            logger.error(Log4jPrintStackTrace(ex));
        }
        return _actioninfo;
    }

    /**
     * Database-path complaint creation. It checks pbx.t_cdr for an existing row with the same
     * complaint number. If there is none, it inserts the complaint row and its first history
     * entry. It returns status 0 after inserting and 2 on a duplicate; failures inside are logged.
     */
    public static actionInfo createComplaints(SyncDetailsAlerts alertData) {

        createSystemLogs("createComplaints", "In createComplaints Function", false);
        actionInfo _actioninfo = new actionInfo();
        String loggedinuser = "Auto-AMQ";
        Connection conn = null;
        PreparedStatement query = null;
        ResultSet rs = null;

        try {
            if (alertData != null) {
                if (alertData.getId() > 0) {
                    String _sql = "";
                    UUID uui = UUID.randomUUID();
                    long _alertEpoch = alertData.getEpoch();
                    String extension = alertData.getOutageid();
                    String header = "NMS";
                    String subheader = "Device Down";
                    if (alertData.getService().equalsIgnoreCase("PRI")) {
                        subheader = "Pri Down";
                    } else if (alertData.getService().startsWith("DSP") || alertData.getService().startsWith("FLC")
                            || alertData.getService().startsWith("DTF") || alertData.getService().startsWith("IPCDC")
                            || alertData.getService().startsWith("DCC") || alertData.getService().startsWith("ENM")
                            || alertData.getService().startsWith("FTC")) {
                        subheader = "NGX Card Down";
                    } else if (alertData.getService().equalsIgnoreCase("Custom")) {
                        subheader = "Custom Alert";
                    }

                    String complainttext = alertData.getComplainttext();
                    Date cNow = new Date();
                    SimpleDateFormat cmsdate = new SimpleDateFormat("yyMMdd");
                    long complaintno = 0;

                    try {
                        complaintno = Long.parseLong(cmsdate.format(cNow) + generateComplaintNo());
                    } catch (Exception ex) {
                        createSystemLogs("createComplaints", "Error in Generating Complaint No => " + cmsdate.format(cNow) + generateComplaintNo() + ", Error => " + ex, true);
                        logger.error(Log4jPrintStackTrace(ex));
                    }

                    try {
                        try {
                            // The complaint rows go to the main database, while the counter from
                            // generateComplaintNo lives on the switch database. The two are not in
                            // one transaction.
                            conn = getdbConnection();
                        } catch (Exception ex) {
                            createSystemLogs("createComplaints", "Error in Getting Connection => " + ex, true);
                            logger.error(Log4jPrintStackTrace(ex));
                        }

                        if (conn != null) {
                            try {
                                int complaintalreadyfound = 0;
                                String qry;
                                qry = "select count(*) cnt from pbx.t_cdr where coral_app = 'ivrsupport' and coral_dialid = ?";
                                query = conn.prepareStatement(qry);
                                query.setLong(1, complaintno);

                                rs = query.executeQuery();
                                while (rs.next()) {
                                    complaintalreadyfound = rs.getInt("cnt");
                                }

                                // A complaint number already present means that number was issued
                                // before. Status 2 stops the caller from notifying again.
                                if (complaintalreadyfound == 0) {
                                    query = null;

                                    // Column mapping that the close path relies on: column3 holds
                                    // the alert epoch as text, and cc_queue 'nmsalerts' and
                                    // coral_app 'ivrsupport' tag the row. coral_balance starts at
                                    // 0. column13 holds the regained-service value until
                                    // closeComplaints overwrites it, and column14 keeps the rlu
                                    // code.
                                    _sql = "insert into pbx.t_cdr (uuid,coral_dialid,coral_billaccount,coral_balance,column1,column2,cc_queue,cc_agent_type,coral_app,column3,column4,column5,column6,column7,column8,column9,column10,column11,column12,column13,column14) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

                                    // The UUID is wrapped in a PGobject typed uuid so the
                                    // PostgreSQL driver sends it as a uuid value rather than as
                                    // text.
                                    PGobject toInsertUUID = new PGobject();
                                    toInsertUUID.setType("uuid");
                                    toInsertUUID.setValue(uui.toString());
                                    query = conn.prepareStatement(_sql);
                                    query.setObject(1, toInsertUUID);
                                    query.setLong(2, complaintno);
                                    query.setString(3, extension);
                                    query.setInt(4, 0);
                                    query.setString(5, header);
                                    query.setString(6, subheader);
                                    query.setString(7, "nmsalerts");
                                    query.setString(8, loggedinuser);
                                    query.setString(9, "ivrsupport");
                                    query.setString(10, Long.toString(_alertEpoch));
                                    query.setString(11, alertData.getComplainttext());
                                    query.setString(12, Long.toString(alertData.getCategoryid()));
                                    query.setString(13, alertData.getCategoryname());
                                    query.setString(14, Long.toString(alertData.getNodeid()));
                                    query.setString(15, alertData.getNodelabel());
                                    query.setString(16, Long.toString(alertData.getServiceid()));
                                    query.setString(17, alertData.getServicename());
                                    query.setString(18, alertData.getIpaddr());
                                    query.setString(19, alertData.getIflostservice());
                                    query.setString(20, alertData.getIfregainedservice());
                                    query.setString(21, alertData.getRlucode());

                                    createSystemLogs("createComplaints", "Execute Query :=> " + query.toString(), false);
                                    query.execute();

                                    _sql = "";
                                    query = null;
                                    // The history row uses the same complaint number, so it links
                                    // to the t_cdr row by coral_dialid.
                                    _sql = "insert into complaint.m_complainthistory (complaintno,actor,action,actiondate,remarks) values(?,?,?,now(),?)";
                                    query = conn.prepareStatement(_sql);
                                    query.setLong(1, complaintno);
                                    query.setString(2, loggedinuser);
                                    query.setString(3, "New NMS Alerts");
                                    query.setString(4, complainttext);
                                    createSystemLogs("createComplaints", "Execute Query :=> " + query.toString(), false);
                                    // JDBC connections autocommit by default, so a failure here
                                    // leaves the t_cdr row in place. Later alerts producing that
                                    // number then see a duplicate.
                                    query.execute();
                                    _actioninfo.setStatus(0);
                                    _actioninfo.setMessage("Complaint Registered Successfully");
                                    createSystemLogs("createComplaints", "Complaint Registered Successfully", false);

                                } else {
                                    _actioninfo.setStatus(2);
                                    createSystemLogs("createComplaints", "Complaint With Same CoralDialID Already Found :=> " + _alertEpoch, false);
                                }
                                // Returning inside the try still runs the finally, which closes
                                // the last statement and the connection.
                                return _actioninfo;
                            } catch (Exception ex) {
                                createSystemLogs("createComplaints", "Error in Creating Complaint => " + ex, true);
                                logger.error(Log4jPrintStackTrace(ex));
                            }
                        }
                    } catch (Exception EX) {
                        _actioninfo.setStatus(1);
                        _actioninfo.setMessage(EX.getMessage());
                    } finally {
                        if (query != null) {
                            query.close();
                        }
                        if (conn != null) {
                            conn.close();
                        }
                    }

                } else {
                    createSystemLogs("createComplaints", "Invalid Json Data Received => ", false);
                }
            }
        } catch (Exception ex) {
            createSystemLogs("createComplaints", "Error in Creating Complaint => " + ex.getMessage(), true);
            logger.error(Log4jPrintStackTrace(ex));
        }
        return _actioninfo;
    }

    /**
     * Queues one SMS per matching receiver with a single INSERT ... SELECT into pbx.smsdetails on
     * the switch database. The text is the alerts template's smsbody, with the same marker filling
     * as WhatsApp, when that is non-empty, otherwise the alert's own SMS text. Receivers that
     * already have an 'alert' row for this epoch are skipped, so a repeated alert adds rows only
     * for new receivers.
     */
    public static actionInfo createSMSEntry(SyncDetailsAlerts alertData) {

        createSystemLogs("createSMSEntry", "In createSMSEntry Function", false);
        actionInfo _actioninfo = new actionInfo();
        Connection conn = null;
        PreparedStatement query = null;

        try {
            if (alertData != null) {
                if (alertData.getId() > 0) {
                    String smstext = alertData.getSmstext();
                    long epoch = alertData.getEpoch();
                    String smsurl = alertData.getSmsurl();
                    String rluCode = alertData.getRlucode();

                    try {
                        String smsBody = "";
                        List<rowEmailMailer> _templateRows = getAlertEmailText();
                        // getAlertEmailText returns at most one row, so the loop leaves smsBody as
                        // that row's value or as empty.
                        if (_templateRows.size() > 0) {
                            for (rowEmailMailer rowemail : _templateRows) {
                                smsBody = rowemail.getSmsbody();
                            }
                        }

                        if (!smsBody.isEmpty()) {
                            smsBody = smsBody.replace("##alerttext", alertData.getSmstext()).replaceAll("##service", alertData.getService()).replaceAll("##downtime", alertData.getDowntime()).replaceAll("##rlucode", alertData.getRlucode());
                        }

                        smstext = (smsBody.isEmpty()) ? smstext : smsBody;

                        try {
                            conn = getdbConnectionSwitch();
                        } catch (Exception ex) {
                            createSystemLogs("createSMSEntry", "Error in Getting Connection => " + ex, true);
                            logger.error(Log4jPrintStackTrace(ex));
                        }

                        if (conn != null) {
                            try {
                                String qry;
                                // Placeholders in order: the epoch as accesscode, the text, the
                                // URL, the epoch again for the dedup join, the category, and the
                                // lower-cased rlu code only when the location join is added.
                                // codetype is written as an empty string.
                                qry = "insert into pbx.smsdetails(createdon,cli,accesscode,codetype,smstext,destination,smsurl) select distinct  now() createdon,'alert' cli, ? accesscode, '' codetype, ? , destinationnumber, ? from m_alertsmsreceivers a left join pbx.smsdetails b on b.cli = 'alert' and b.accesscode::integer  = ? and b.destination::numeric = a.destinationnumber::numeric";
                                if (!rluCode.isEmpty()) {
                                    qry = qry + " left join complaint.m_location_engineer_tagging c on a.username = c.userid \r\n";
                                }
                                // The categoryid > 0 test means an alert whose category is 0 or
                                // negative matches no receiver.
                                qry = qry + " where a.active = true and coalesce(b.id,0) = 0 and coalesce(a.categoryid,-1) > 0 and coalesce(a.categoryid,-1) = ?";
                                if (!rluCode.isEmpty()) {
                                    qry = qry + " and ? = ANY(string_to_array(lower(c.locationname),','))";
                                }
                                query = conn.prepareStatement(qry);
                                query.setLong(1, epoch);
                                query.setString(2, smstext);
                                query.setString(3, smsurl);
                                query.setLong(4, epoch);
                                query.setLong(5, alertData.getCategoryid());

                                if (!rluCode.isEmpty()) {
                                    query.setString(6, rluCode.toLowerCase());
                                }

                                createSystemLogs("createSMSEntry", "Execute Query :=> " + query.toString(), false);
                                // One execute inserts rows for all matching receivers at once. If
                                // the SELECT matches nobody, zero rows are inserted without error.
                                query.execute();

                            } catch (Exception ex) {
                                createSystemLogs("createSMSEntry", "Error in insert into pbx.smsdetails => " + ex, true);
                                logger.error(Log4jPrintStackTrace(ex));
                            }
                            _actioninfo.setStatus(0);
                            _actioninfo.setMessage("SMS Entry Created Successfully");
                            createSystemLogs("createSMSEntry", "SMS Entry Created Successfully", false);
                        }
                        return _actioninfo;
                    } catch (Exception EX) {
                        _actioninfo.setStatus(1);
                        _actioninfo.setMessage(EX.getMessage());

                    } finally {
                        if (query != null) {
                            query.close();
                        }
                        if (conn != null) {
                            conn.close();
                        }
                    }

                } else {
                    createSystemLogs("createComplaints", "Invalid Json Data Received => ", false);
                }
            }
        } catch (Exception ex) {
            createSystemLogs("createComplaints", "Error in Creating Complaint => " + ex.getMessage(), true);
            logger.error(Log4jPrintStackTrace(ex));
        }
        return _actioninfo;
    }

    /**
     * Runs one SQL text through a plain Statement on the main database. Returns 0 on success and 1
     * on an SQL failure or a missing connection.
     */
    public static Integer executeSqlCommand(String sqlCommands, boolean print) {
        // print is forced to true, so every call logs both the statement and its success.
        if (!print) {
            print = true;
        }
        if (print) {
            createSystemLogs("executeSqlCommand", "Executing Sql Statement in DB => " + sqlCommands, false);
        }
        Integer _ret = 1;
        Connection conn = getdbConnection();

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
                logger.error(Log4jPrintStackTrace(ex));
            } finally {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (SQLException ex) {
                    ex.printStackTrace();
                    logger.error(Log4jPrintStackTrace(ex));
                }
            }
        } else {
            createSystemLogs("executeSqlCommand", "Executing Sql Statement in DB =>  (null) Invalid Connection ", true);
        }
        return _ret;
    }

    /**
     * Opens a fresh connection to the main database on every call. There is no pooling, so each
     * caller must close what it gets. Driver or connection failures are logged and return null,
     * which callers must handle.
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
     * Same pattern against the users database, using the main credentials; createFCMData reads app
     * keys through it.
     */
    private static Connection getdbConnectionUsersHost() {
        Connection conn = null;
        try {
            Class.forName(jdbcDriver);
            try {
                conn = DriverManager.getConnection(jdbcUrlUsersHost, jdbcUser, jdbcPassword);
            } catch (SQLException ex) {
                logger.error(Log4jPrintStackTrace(ex));
                createSystemLogs("getdbConnectionUsersHost", "Exception at Create DbConnection() Error:" + ex.getMessage(), true);
            }
        } catch (ClassNotFoundException ex) {
            logger.error(Log4jPrintStackTrace(ex));
            createSystemLogs("getdbConnectionUsersHost", "Exception at Create DBClass Error:", true);
        }
        return conn;
    }

    /**
     * Same pattern against the switch-host database; getAlertEmailText reads the templates through
     * it.
     */
    private static Connection getdbConnectionSwitchHost() {
        Connection conn = null;
        try {
            Class.forName(jdbcDriver);
            try {
                conn = DriverManager.getConnection(jdbcUrlSwitchHost, jdbcUser, jdbcPassword);
            } catch (SQLException ex) {
                logger.error(Log4jPrintStackTrace(ex));
                createSystemLogs("getdbConnectionSwitchHost", "Exception at Create DbConnection() Error:" + ex.getMessage(), true);
            }
        } catch (ClassNotFoundException ex) {
            logger.error(Log4jPrintStackTrace(ex));
            createSystemLogs("getdbConnectionSwitchHost", "Exception at Create DBClass Error:", true);
        }
        return conn;
    }

    /**
     * Uses the fields filled by readNMSConfig. If the driver field is null, Class.forName throws
     * NullPointerException, which escapes this method to the caller's catch.
     */
    private static Connection getdbConnectionNMS() {
        Connection conn = null;
        try {
            Class.forName(jdbcNMSDriver);
            try {
                conn = DriverManager.getConnection(jdbcNMSUrl, jdbcNMSUser, jdbcNMSPassword);
            } catch (SQLException ex) {
                logger.error(Log4jPrintStackTrace(ex));
                createSystemLogs("getdbConnectionUsersHost", "Exception at Create DbConnection() Error:" + ex.getMessage(), true);
            }
        } catch (ClassNotFoundException ex) {
            logger.error(Log4jPrintStackTrace(ex));
            createSystemLogs("getdbConnectionNMS", "Exception at Create DBClass Error:", true);
        }
        return conn;
    }

    /**
     * Finds every active receiver with an email address in the alert's category, optionally
     * narrowed by rlu code, and calls SendEmail for each on this thread. The returned actionInfo
     * is the result for the last recipient; with no recipients it is the new instance.
     */
    private static actionInfo createEmailData(SyncDetailsAlerts alertData) {

        createSystemLogs("createEmailData", "In createEmailData Function", false);

        actionInfo _actioninfo = new actionInfo();
        Connection conn = null;
        String sql = "";
        ResultSet rs = null;
        PreparedStatement query = null;
        String destinationname = "";
        String email_id = "";

        try {
            if (alertData != null) {
                if (alertData.getId() > 0) {
                    try {
                        conn = getdbConnectionSwitch();
                    } catch (Exception ex) {
                        createSystemLogs("createEmailData", "Error in Getting Connection => " + ex, true);
                        logger.error(Log4jPrintStackTrace(ex));
                    }

                    if (conn != null) {
                        try {

                            String rluCode = alertData.getRlucode();
                            sql = "select distinct email_id,destinationname from m_alertsmsreceivers a\r\n";
                            if (!rluCode.isEmpty()) {
                                sql = sql + " left join complaint.m_location_engineer_tagging c on a.username = c.userid \r\n";
                            }
                            
                            // Unlike the SMS and WhatsApp queries, there is no categoryid > 0 test
                            // and no check against earlier sends, so a repeated alert mails the
                            // same people again.
                            sql = sql + "where coalesce(a.email_id,'') <> '' and a.active = 't' and coalesce(a.categoryid,-1) = ?";
                            if (!rluCode.isEmpty()) {
                                sql = sql + " and ? = ANY(string_to_array(lower(c.locationname),','))";
                            }

                            query = conn.prepareStatement(sql);
                            query.setLong(1, alertData.getCategoryid());

                            if (!rluCode.isEmpty()) {
                                query.setString(2, rluCode.toLowerCase());
                            }

                            logger.info("Email Receiver's Query : " + query);

                            rs = query.executeQuery();
                            while (rs.next()) {
                                destinationname = rs.getString("destinationname");
                                email_id = rs.getString("email_id");
                                // SendEmail reloads the template for each recipient, so every
                                // address costs one more database round trip.
                                _actioninfo = SendEmail(alertData, destinationname, email_id);                               
                            }

                        } catch (SQLException ex) {
                            createSystemLogs("createEmailData", "Error in createEmailData => " + ex.getMessage(), true);
                            logger.error(Log4jPrintStackTrace(ex));
                        } finally {
                            try {
                                rs.close();
                                query.close();
                                if (conn != null) {
                                    conn.close();
                                }
                            } catch (SQLException ex) {
                                createSystemLogs("createEmailData", "Error in createEmailData => " + ex.getMessage(), true);
                                logger.error(Log4jPrintStackTrace(ex));
                            }
                        }
                    }

                } else {
                    createSystemLogs("createComplaints", "Invalid Json Data Received => ", false);
                }
            }
        } catch (Exception ex) {
            createSystemLogs("createComplaints", "Error in Creating Complaint => " + ex.getMessage(), true);
            logger.error(Log4jPrintStackTrace(ex));
        }
        return _actioninfo;
    }

    /**
     * Builds and sends one message. Subject, body, greeting and signature come from the alerts
     * template, the subject gets a suffix from the service, and the markers are filled from the
     * alert. It needs a template row plus non-empty mail username, password and address; otherwise
     * it returns status 1 with a reason. Otherwise it returns the actionInfo from EmailUtility.
     */
    private static actionInfo SendEmail(SyncDetailsAlerts alertData, String destinationname, String email_id) {

        createSystemLogs("SendEmail", "In SendEmail Function => " + destinationname + ", " + email_id, false);

        actionInfo _actionInfo = new actionInfo();

        List<rowEmailMailer> _templateRows = getAlertEmailText();
        if (_templateRows.size() == 0) {
            _actionInfo.setStatus(1);
            _actionInfo.setMessage("Email Subject Not Found in Master.");
            createSystemLogs("SendEmail", "Email Subject Not Found in Master." + destinationname + ", " + email_id, true);
            return _actionInfo;
        }

        String greeting = "";
        String emailbody = "";
        String subject = "";
        String emailsignature = "";
        String filledEmailBody = "";

        // The template list holds at most one row, so these are that row's values.
        for (rowEmailMailer rowemail : _templateRows) {
            subject = rowemail.getSubject();
            emailbody = rowemail.getEmailbody();
            greeting = rowemail.getEmailgreeting();
            emailsignature = rowemail.getEmailsignature();
        }

        // Example: service "FLC3" adds " - FLC3 Card Down", "pri" adds " - Pri Down", and an
        // unmatched service adds " - Device Down".
        if (alertData.getService().equalsIgnoreCase("PRI")) {
            subject = subject + " - ";
            subject = subject + "Pri Down";
        } else if (alertData.getService().startsWith("DSP") || alertData.getService().startsWith("FLC")
                || alertData.getService().startsWith("DTF") || alertData.getService().startsWith("IPCDC")
                || alertData.getService().startsWith("DCC") || alertData.getService().startsWith("ENM")
                || alertData.getService().startsWith("FTC")) {
            subject = subject + " - ";
            subject = subject + alertData.getService().toUpperCase() + " Card Down";
        } else if (alertData.getService().equalsIgnoreCase("Custom")) {
            subject = subject + " - ";
            subject = subject + "Custom Alert";
        } else {
            subject = subject + " - ";
            subject = subject + "Device Down";
        }

        // ##Participant in the greeting becomes the receiver's name, so "Dear ##Participant" with
        // "Ops" gives "Dear Ops".
        greeting = greeting.replace("##Participant", destinationname);
        filledEmailBody = filledEmailBody + greeting;
        filledEmailBody = emailbody.replace("##alerttext", alertData.getEmailtext()).replaceAll("##service", alertData.getService()).replaceAll("##downtime", alertData.getDowntime()).replaceAll("##rlucode", alertData.getRlucode());
        // The signature follows the body after two HTML line breaks, so the text is assembled as
        // HTML.
        filledEmailBody = filledEmailBody + "<br/><br/>" + emailsignature;

        if ((!_mailusername.isEmpty()) && (!_mailpassword.isEmpty()) && (!email_id.isEmpty())) {
            try {
                final String fromEmail = _mailusername;
                final String password = _mailpassword;
                String toEmail = email_id;

                createSystemLogs("SendEmail", "SSLEmail Start " + destinationname + ", " + email_id + ", EmailBody => " + filledEmailBody, false);

                Properties props = new Properties();

                // The SSL socket factory makes the connection TLS from the first byte on the
                // configured port. STARTTLS is added only when mail.ttls is true.
                props.put("mail.smtp.host", _mailhost); //SMTP Host
                props.put("mail.smtp.port", _mailport); //SMTP Port
                props.put("mail.smtp.auth", _mailauth); //enable authentication
                props.put("mail.smtp.socketFactory.port", _mailport); //SSL Port

                logger.info("_starttls : " + _starttls);
                if (_starttls) {
                    props.put("mail.smtp.starttls.enable", "true");
                }

                props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory"); //SSL Factory Class

                //Creating a Authenticator object
                Authenticator auth = new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(fromEmail, password);
                    }
                };

                // A new Session is built for each message. Its Authenticator supplies the
                // configured username and password when the server asks.
                Session session = Session.getInstance(props, auth);

                createSystemLogs("SendEmail", "Sending Email To => " + destinationname + ", " + email_id + ", EmailBody => " + filledEmailBody, false);
                // The greeting goes before the body with a comma and two line breaks, and the from
                // address is the SMTP username.
                _actionInfo = EmailUtility.sendEmail(session, toEmail, subject, greeting + ",<br/><br/>" + filledEmailBody, _mailusername);
                if (_actionInfo.getStatus() == 0) {
                    createSystemLogs("SendEmail", "Email Sent To => " + destinationname + ", " + email_id + ", EmailBody => " + filledEmailBody, false);
                } else {
                    createSystemLogs("SendEmail", "Error in sending mail to => " + destinationname + ", " + email_id + ", EmailBody => " + filledEmailBody + ", Error : " + _actionInfo.getMessage(), true);
                }
            } catch (Exception ex) {
                _actionInfo.setStatus(1);
                _actionInfo.setMessage(ex.getMessage());
                createSystemLogs("SendEmail", ex.getMessage() + "in sendMail method " + destinationname + ", " + email_id + ", EmailBody => " + filledEmailBody, true);
                logger.error(Log4jPrintStackTrace(ex));
            }
        } else {
            _actionInfo.setStatus(1);
            _actionInfo.setMessage("Mail Details not found");
            createSystemLogs("SendEmail", "Mail Details not found" + destinationname + ", " + email_id + ", EmailBody => " + filledEmailBody, true);
        }
        return _actionInfo;
    }

    /**
     * Reads the first alerts template from pbx.m_conferenceremailtext on the switch-host database:
     * lowest id, with type matched case-insensitively. The list has one element or none. An
     * unavailable connection or an SQL error also yields an empty list, which SendEmail treats as
     * a missing template.
     */
    public static ArrayList<rowEmailMailer> getAlertEmailText() {

        createSystemLogs("getAlertEmailText", "In getAlertEmailText Function ", false);

        Connection conn = null;
        ArrayList<rowEmailMailer> returnValue = new ArrayList<>();
        String sql = "";
        ResultSet rs = null;
        PreparedStatement query = null;

        try {
            conn = getdbConnectionSwitchHost();
        } catch (Exception ex) {
            createSystemLogs("getAlertEmailText", "Error in Getting Connection => " + ex, true);
            logger.error(Log4jPrintStackTrace(ex));
        }
        if (conn != null) {
            try {
                sql = "select emailbody,smsbody,subject,emailgreeting,emailsignature from pbx.m_conferenceremailtext where lower(type) = 'alerts' order by id limit 1";
                query = conn.prepareStatement(sql);

                createSystemLogs("getAlertEmailText", "Query =>  " + query.toString(), false);

                rs = query.executeQuery();
                while (rs.next()) {
                    rowEmailMailer row = new rowEmailMailer();
                    row.setEmailbody(rs.getString("emailbody"));
                    row.setSmsbody(rs.getString("smsbody"));
                    row.setSubject(rs.getString("subject"));
                    row.setEmailgreeting(rs.getString("emailgreeting"));
                    row.setEmailsignature(rs.getString("emailsignature"));
                    returnValue.add(row);
                }
            } catch (SQLException ex) {
                createSystemLogs("getAlertEmailText", "Error in getAlertEmailText => " + ex.getMessage(), true);
                logger.error(Log4jPrintStackTrace(ex));
            } finally {
                try {
                    rs.close();
                    query.close();
                    if (conn != null) {
                        conn.close();
                    }
                } catch (SQLException ex) {
                    createSystemLogs("getAlertEmailText", "Error in getAlertEmailText => " + ex.getMessage(), true);
                    logger.error(Log4jPrintStackTrace(ex));
                }
            }
        }
        return returnValue;
    }

    /**
     * Opens a fresh connection to the switch database. The receiver lookups, SMS queue, WhatsApp
     * log rows and complaint counter all use it. Failures are logged and return null.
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
     * Overload taking explicit settings, so fetchWhatsAppDetails can connect before readNMSConfig
     * fills the static NMS fields.
     */
    private static Connection getdbConnectionNMS(String jdbcDriverNMS, String jdbcUrlNMS, String jdbcUserNMS, String jdbcPasswordNMS) {
        Connection conn = null;
        try {
            Class.forName(jdbcDriverNMS);
            try {
                conn = DriverManager.getConnection(jdbcUrlNMS, jdbcUserNMS, jdbcPasswordNMS);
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
     * Wraps a command line for bash -c so the shell parses it. For example, "ls -l /tmp" becomes
     * {"/bin/bash", "-c", "ls -l /tmp"}.
     */
    private static String[] readfullcommmand(String cmd) {
        return new String[] {"/bin/bash", "-c", cmd};
    }

    /**
     * Entry point. Logging is configured first so every later message uses the XML layout,
     * configuration is read once, and the process then stays in CallMessageSubscriber. A failed
     * readConfig ends main after logging.
     */
    public static void main(String[] args) {

        Log4jPropertyConfigurator();

        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();
        createSystemLogs("main", "############### SERVICE RE-STARTED AT : " + dateFormat.format(date) + " ################ , Version : " + new VersionInfo().getVersioninfo(), false);

        if (!readConfig()) {
            createSystemLogs("main", "Error to read config parameter", true);
            date = new Date();
            createSystemLogs("main", "Done, Finished at : " + dateFormat.format(date), false);
            logger.info("Done, Finished at : " + dateFormat.format(date));
            return;
        }

        // CallMessageSubscriber has no way out except a throwable, so this loop normally makes one
        // pass. The catch below sets the flag again, so a pass that throws an exception is
        // followed by a fresh pass, including a new database wait.
        while (__runloop) {
            __runloop = false;
            createSystemLogs("main", "main in While Loop : , Version : " + new VersionInfo().getVersioninfo() + "  " + __activeMQServer, false);
            try {
                createSystemLogs("main", "*****************************************************************************************", false);

                dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                date = new Date();

                createSystemLogs("main", "Process Started at : " + dateFormat.format(date), false);

                boolean databaseup = false;
                // Blocks until the main database accepts a connection, retrying every 10 seconds.
                // The probe connection is closed at once, and break skips the sleep on success.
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
                    // An interrupt here throws InterruptedException to the outer catch, which
                    // schedules another pass.
                    Thread.sleep(10000);
                }

                try {
                    CallMessageSubscriber();
                } catch (Exception ex) {
                    createSystemLogs("main", "Error in Calling CallMessageSubscriber() => " + ex, true);
                    logger.error(Log4jPrintStackTrace(ex));
                }

                date = new Date();
                createSystemLogs("main", "Done, Finished at : " + dateFormat.format(date), false);
                logger.info("Done, Finished at : " + dateFormat.format(date));
            } catch (Exception ex) {
                createSystemLogs("main", "Error in Main Function => " + ex, true);
                logger.error(Log4jPrintStackTrace(ex));

                if (__runloop == false) {
                    __runloop = true;
                    createSystemLogs("CallMessageSubscriber", " __runloop Set To => true", false);
                }
            }
        }
    }

    /**
     * Polls the broker forever with a new MessageSubscriber per round, passing the wait time and
     * batch size. Status 0 sleeps __nomessagedelay and status 1 sleeps __exceptiondelay. Any other
     * status, or an empty broker address, starts the next round without sleeping. Exceptions are
     * logged and followed by __exceptiondelay, so only an Error leaves the loop.
     */
    private static void CallMessageSubscriber() {
        actionInfo _actionInfo = new actionInfo();

        while (true) {
            try {
                if (!__activeMQServer.isEmpty()) {
                    String _queueName = __activeMQType;

                    createSystemLogs("CallMessageSubscriber", "ActiveMQ Server : " + __activeMQServer + " Queue Name : " + _queueName, false);

                    MessageSubscriber obj = new MessageSubscriber("AlertsSubscriberlog4j");
                    _actionInfo = obj.subscribMessage(__activeMQServer, _queueName, "AlertsSubscriberAMQ", __waitformessage, __readmessagebatch);

                    if (_actionInfo.getStatus() == 0) {
                        createSystemLogs("CallMessageSubscriber", " MessageSubscriber Result : 0 , Going to Sleep For (ms) : " + __nomessagedelay, false);
                        Thread.sleep(__nomessagedelay);
                    } else if (_actionInfo.getStatus() == 1) {
                        createSystemLogs("CallMessageSubscriber", " MessageSubscriber Result : 1 , Going to Sleep For (ms) : " + __exceptiondelay, false);
                        Thread.sleep(__exceptiondelay);
                    }
                }
            } catch (Exception ex) {
                logger.error(Log4jPrintStackTrace(ex));
                createSystemLogs("CallMessageSubscriber", "Error in Subscribing Message => , Going to Sleep For (ms) : " + __exceptiondelay + " , Erorr : " + ex, true);
                
                try {
                    Thread.sleep(__exceptiondelay);
                } catch (InterruptedException e) {
                    logger.error(Log4jPrintStackTrace(ex));
                }
            }
        }
    }

    /**
     * Every log line goes through here. Errors and information both carry the method name in
     * brackets, so lines can be grouped by the name given in the first argument.
     */
    private static void createSystemLogs(String method, String message, boolean iserror) {
        if (iserror) {
            logger.error("Error in[" + method + "] => " + message);
        } else {
            logger.info("Info Message : [" + method + "] => " + message);
        }
    }
}
