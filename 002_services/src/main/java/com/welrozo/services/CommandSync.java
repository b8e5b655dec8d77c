/*
 * Relays CLI command log rows between cluster nodes through per-server message queues so that a
 * command run on one router is also recorded on the others. At startup main loads this server's
 * code, broker settings and peer IPs from a properties file and an INI cluster file, then resolves
 * peers (server code plus IP) from the node configuration table; getservercode must run before
 * generateNodeData because the query and filter there use serverCode, listETH1 and amqMode. After
 * that it loops forever: it waits for a database connection, starts one subscriber thread per peer
 * and one publisher thread, and sleeps. The publisher turns each unsynced local command into an
 * INSERT text, sends it to every peer's queue and flags the row synced only when every publish
 * reports status 0. All configuration lives in static fields shared by these threads.
 */
package com.welrozo.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.ini4j.Ini;
import org.ini4j.IniPreferences;

//Cli Commands executed on either of routers needs to be re-exectuted on other router for consistency.
public class CommandSync  {      
    /**
     * Shared by every thread; its output goes wherever Log4jPropertyConfigurator set it up.
     */
    private final static Logger logger = Logger.getLogger(CommandSync.class);
    
    /**
     * Prefix of every queue name; the full name appends a server code, e.g. "COMMAND.B" for server
     * code B.
     */
    private static String queueTypeCommand = "COMMAND";
    /**
     * Default broker URL. getservercode replaces it with cmd.amqserverfullurl, which becomes empty
     * when that key is absent.
     */
    private static String activeMQServer = "tcp://127.0.0.1:9890";
    /**
     * Expiry handed to publishMessage; set from cmd.amqmessageexpirytime, 0 when that key is
     * absent.
     */
    private static long messageExpiryTime = 0;
    /**
     * Passed unchanged to subscribMessage together with readmessagebatch.
     */
    private static long waitformessage = 30000;
    private static long readmessagebatch = 5000;                
    /**
     * Peers (server code and IP), filled once by generateNodeData at startup and then only read by
     * the publisher and the per-peer subscriber threads.
     */
    private static List<generateNodeDetails> nodeData = new ArrayList<generateNodeDetails>();
    /**
     * Set by getservercode; main exits if it is still empty afterwards.
     */
    private static String serverCode = "";
    /**
     * Pause in ms between passes of main's loop; overridden by commandsyncSleepTime.
     */
    private static int sleeptime = 5000;
            
    /**
     * INI section whose key count main reports as the number of router IDs.
     */
    private static final String ROUTERID_STRING = "ROUTERID";
    private static Ini ini;
    /**
     * Cluster INI file, parsed both in LoadNodes and in main's router ID check.
     */
    private static String clusterConfiguration = "/etc/default/coral";
    /**
     * Built in main. Connections themselves come from the static allDataSources.dataSourceSwitch,
     * not through this field.
     */
    static allDataSources allDB;
    
    /**
     * HOSTIP1 values of the other CSCF nodes, set by LoadNodes; null when the list came out as a
     * single empty entry.
     */
    public static String [] listETH1;
    
    /**
     * AMQ value from the CLUSTER section; when it is 2, generateNodeData keeps every peer row
     * regardless of listETH1.
     */
    private static int amqMode = 0;
    
    /**
     * Any failure loading the XML config is swallowed, so the service carries on with whatever
     * logging setup Log4j already had.
     */
    public static void Log4jPropertyConfigurator() {
        //configuration for log4j
        try {
            DOMConfigurator.configure("/etc/coraltelecom/CommandSynclog4j.xml");
        } catch (Exception e) {
        }
    }
    /**
     * Renders the full stack trace into a string; if that fails, it falls back to the exception's
     * message.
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
     * Exceptions in each startup step are only logged, so later steps run with whatever defaults
     * the static fields still hold.
     */
    public static void main(String[] args){      
        Log4jPropertyConfigurator();
        logger.info(String.format("Version : %s",new VersionInfo().getVersioninfo()));
        try {
            allDB = new allDataSources("CommandSync","cmd");
        } catch (Exception ex) {         
            logger.error("Error in Setting allDataSources " + ex.getMessage() , ex);
        }
        
        //get server ip and servercode info from config file.
        try {
            // Loads serverCode, broker settings and, through LoadNodes, listETH1 and amqMode;
            // generateNodeData depends on all of these.
            getservercode();
            // Blocks, retrying every 10 s, until a database connection is available.
            generateNodeData();
        } catch (Exception ex) {
            logger.error("Error in getting Server Ip & Server Code" , ex);
        }
        
        //if servercode is not defined, then exit from t.
        if (serverCode.isEmpty()) {
            logger.error("Server code is not defined, so exiting");
            // Exits with status 0 even though this is an error path.
            System.exit(0);
        }
        
        //test cluster
        try {
            // This check only logs. The service goes on into the main loop whether one router ID
            // or several are found.
            String message = String.format("Reading configuration from %s", clusterConfiguration);
            logger.info(message);
            ini = new Ini(new File(clusterConfiguration));
            Preferences configuration = new IniPreferences(ini);
            // Counts the keys under [ROUTERID]; e.g. two keys give 2, which takes the HA branch.
            int totalRouterIDDefined = configuration.node(ROUTERID_STRING).keys().length;
            message = String.format("Total Router ID Found is %d", totalRouterIDDefined);
            logger.info(message);
            if (totalRouterIDDefined > 1) {
                message = String.format("Total Router ID Found is more then 1 i.e. %d. Which means HA is configured. So this service will work.", totalRouterIDDefined);
                logger.info(message);
            }
            else {
                message = String.format("Total Router ID Found is less then 1 i.e. %d. Which means HA is not configured. So exiting the service.", totalRouterIDDefined);
                logger.info(message);
            }
        } catch (Exception ex) {
            logger.error( "Error in finding RouterID. Error : " + ex.getMessage(), ex);
        }
        
        try {
            // Each pass first waits for the database, then starts a subscriber thread for every
            // peer and one publisher thread, then sleeps sleeptime. The subscriber threads are
            // started again on every pass.
            while (true){
                //check databaseconnection is up or not; if it is not up then it will wait for 10 sec
                boolean databaseup = false;
                while (!databaseup){
                    logger.info("Checking is Database Up or Not in while loop");
                    try{
                        // The connection is only probed here and closed right away; the workers
                        // open their own.
                        Connection conn = getDBConnection();
                                    
                        if (conn != null){
                            databaseup = true;
                            conn.close();
                        } else {                                               
                            databaseup = false;
                            logger.info("Database is not up, so it will loop again and will try to re-connect database in 10 sec");
                        }
                    } catch (Exception ex){
                        databaseup = false;
                        logger.info("Database is not up, so it will loop again and will try to re-connect database in 10 sec, Error => " + ex.getMessage());
                    }
                    if (!databaseup) {
                        // Retries every 10 s until a connection opens; the loop has no upper
                        // bound.
                        Thread.sleep(10000);
                    }
                }
                
                //subscribe messages from activemq
                try {
                    logger.info("Subscribing command from MQ server queue.");
                    // With no peers no subscriber starts, but the publisher below still runs.
                    if(nodeData.size() > 0) {
                        //it will use to pull the executed commands (on which this service is running) on other nodes in clusters.
                        for(final generateNodeDetails data : nodeData) {
                            try {
                                Thread pullCommandsThread = new Thread(new Runnable() {
                                public void run() {
                                        // A peer with a blank IP is logged instead of being
                                        // subscribed.
                                        if(!data.getEth1ip().isEmpty()){
                                            pullCMDFromQueueThread(data.getEth1ip());
                                        } else {
                                            logger.error("Error in pullCMDFromQueueThread Function For Server => " + data.getEth1ip()+ " : "+ data.getServercode());
                                        }
                                        
                                    }
                                });
                                pullCommandsThread.start();
                            } catch (Exception ex) {
                                logger.error("Error in pullCMDFromQueueThread Function For Server => " + data.getEth1ip()+ " : "+ data.getServercode() + ", Error => " + ex.getMessage(), ex);
                            }
                        }
                    }
                } catch (Exception ex) {
                    logger.error("Error in subscribing self commands. " + ex.getMessage(), ex);
                }
                
                //post executed commands to activemq queue, which will be use to executed on other nodes of clusters.
                try {                    
                    // postCommandsToQueue is synchronized, so publisher threads started on
                    // overlapping passes run one after another, not concurrently.
                    Thread postCommandsThread = new Thread(new Runnable() {
                               public void run() {
                                   postCommandsToQueue();
                                }
                           });
                    postCommandsThread.start();
                } catch (Exception ex) {
                    logger.error("Error in postCommandsThread to " + ex.getMessage(), ex);
                }
                                
                try {
                    // An interrupt only logs, and the loop goes on.
                    Thread.sleep(sleeptime);
                } catch (InterruptedException e) {
                    logger.error("current thread InterruptedException :" + e.getMessage());
                }
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }
    
    /**
     * Fetches pending rows, then for each one binds an INSERT, turns it into text and publishes it
     * to the queue "COMMAND.<peer code>" of every peer with a non-empty server code. The row is
     * marked synced only when every publish and the last status were 0. The method is synchronized
     * on the class, so a second thread waits until the current batch is done. Failures are logged;
     * a failed update leaves the row unsynced, so it is picked up again on the next pass.
     */
    protected static synchronized void postCommandsToQueue() {
        actionInfo _actionInfo = new actionInfo();
        Connection conn = null;
        PreparedStatement query = null;  
        
        //get data from t_cliservercommandlog which needs to be processed and synced with other routers on clusters        
        List<pendingCommands> cmdTableData = getPendingCommandsForSyncing();
            
        // With no pending rows, no connection is opened.
        if (cmdTableData.size() > 0) {                
            logger.info("Total Commands Found for syncing " + cmdTableData.size());
            try {
                //get database connection
                conn = getDBConnection();
                if (conn != null){
                    String qry;
                    StringBuilder _messageBuilder;
                    
                    //build insert statement for t_cliservercommandslog to be executed on other routers
                    for(pendingCommands _data : cmdTableData) {
                        _messageBuilder = new StringBuilder();
                        // The receiving node stores recordid as this node's id. sourceservercode
                        // is set to this server, so the row will not match the
                        // empty-sourceservercode filter in that node's
                        // getPendingCommandsForSyncing and is not forwarded again.
                        qry = "INSERT INTO pbx.t_cliservercommandslog (recordid,recordcreatedby,outputfilename,"
                                + "clicommand,servercode,outputfilepath,executed,commandexecutedby_clientip,"
                                + "commandexecutedon_serverip,remarks,sourceservercode,iscommandsynced) VALUES "
                                + "(?,?,?,?,?,?,?,?,?,?,?,?)";
                                        
                        query = conn.prepareStatement(qry);
                        query.setLong(1, _data.getId());
                        query.setString(2, _data.getRecordcreatedby());
                        query.setString(3, _data.getOutputfilename());
                        query.setString(4, _data.getClicommand());
                        // Placeholder text that is replaced per peer with that peer's server code
                        // before publishing.
                        query.setString(5, "__servercode__");
                        query.setString(6, "");
                        // Only "P" (any case) is kept; any other value, e.g. "Y", is sent as "N".
                        query.setString(7, _data.getExecuted().equalsIgnoreCase("P") ? "P" : "N");
                        query.setString(8, _data.getCommandexecutedby_clientip());
                        query.setString(9, _data.getCommandexecutedon_serverip());
                        query.setString(10, _data.getRemarks());
                        query.setString(11, serverCode);
                        query.setBoolean(12, true);
                        
                        try {                                    
                            // The message is the prepared statement's toString plus ";", so its
                            // SQL text is whatever the JDBC driver renders for the bound
                            // statement.
                            _messageBuilder.append(query.toString() + ";");
                            
                            if (_messageBuilder.length() > 0) {
                                boolean _allSent = true;
                                for(generateNodeDetails data : nodeData) {
                                    // Peers without a server code are skipped, and their result
                                    // does not count toward _allSent.
                                    if (!data.getServercode().isEmpty()) {
                                        // E.g. for peer code B, every "__servercode__" in the text
                                        // becomes B and the message goes to queue "COMMAND.B".
                                        String message = _messageBuilder.toString().replace("__servercode__", data.getServercode());
                                        MessagePublisher _msgpublisher = new MessagePublisher();

                                        _actionInfo = _msgpublisher.publishMessage(activeMQServer,queueTypeCommand + "." + data.getServercode(),message, messageExpiryTime );
                                        // A single non-zero status leaves _allSent false, so the
                                        // row stays unsynced and is sent to every peer again on a
                                        // later pass.
                                        _allSent = _allSent && _actionInfo.getStatus() == 0;
                                    }
                                }

                                // With no peer server code nothing was published and _actionInfo keeps its
                                // initial status, so the command is not marked synced.
                                if (_allSent && _actionInfo.getStatus() == 0) {
                                    try {
                                        // Flags the source row by its id, the value that was sent
                                        // to peers as recordid.
                                        qry = "update pbx.t_cliservercommandslog set iscommandsynced = true where id = ?";
                                        query = conn.prepareStatement(qry);
                                        query.setLong(1, _data.getId());
                                        query.execute();
                                    } catch (Exception ex) {
                                        logger.error("Error In updating t_cliservercommandslog table => " + ex.getMessage(), ex);
                                    }
                                }
                            }
                            
                        } catch (Exception ex) {
                            logger.error("Error In Creating ActiveMQ Enteries => " + ex.getMessage(), ex);
                        }
                        
                    }                     
                }
            } catch (Exception ex) {
                logger.error("Error in postCommandsToQueue " + ex.getMessage(), ex);
            } finally {
                // Closes the connection and then the last prepared statement; statements prepared
                // earlier in the loop are not closed here.
                try{
                    if (conn != null){
                        conn.close();
                    }
                    if (query != null) {
                        query.close();
                    }
                }
                catch (SQLException ex) {
                    logger.error("Error in postCommandsToQueue : " + ex.getMessage(), ex);
                }
            }
        }
        
    }
    protected static void pullCMDFromQueueThread(String eth1ip) {
        String mqServerUrl = "";
        String _protocol = "tcp://", _port =":9890";
        try {                        
            mqServerUrl =_protocol + eth1ip + _port;            
            mqServerUrl = mqServerUrl.trim();  
            
            String _queueName =  queueTypeCommand + "." + serverCode;
            logger.info(String.format("pullCMDFromQueueThread : activemq server path is %s", _queueName));
            
            MessageSubscriber obj = new MessageSubscriber();
            // "PostCMDData", the wait time and the batch size are passed through as they are; any
            // exception is logged and the thread ends.
            obj.subscribMessage(mqServerUrl, _queueName, "PostCMDData", waitformessage, readmessagebatch);
            
        } catch (Exception ex) {            
            logger.error("Error in Subscribing Message (pullCMDFromQueueThread) => " + ex.getMessage(), ex);
        }
    }
    
    /**
     * Runs the given text as a single update on a fresh connection and then closes the connection.
     * When no connection is available it does nothing, and SQL errors are logged, not rethrown.
     */
    public static void executeSqlCommand(String sqlCommands) {
        try {
            logger.info("Inserting commands to local database : " + sqlCommands);
            Connection conn = getDBConnection();

            Statement stmt = null;

            if(conn != null) {
                try{
                    stmt = conn.createStatement();
                    stmt.executeUpdate(sqlCommands);
                }catch (SQLException ex) {
                    logger.error("Error in executeSqlCommand " + ex.getMessage(), ex);
                } finally {
                    try{
                        if (conn != null){
                            conn.close();
                        }
                    }
                    catch (SQLException ex) {
                        logger.error("Error in executeSqlCommand " + ex.getMessage(), ex);
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("Error in executeSqlCommand " + ex.getMessage(), ex);
        }
    }    
    
    /**
     * Returns null when the data source is not set up or getConnection throws; every caller treats
     * null as the database being down.
     */
    private static Connection getDBConnection() {
        Connection conn = null;
        // getting database connection from data source.
        try {
            if (allDataSources.dataSourceSwitch != null) {
                conn = allDataSources.dataSourceSwitch.getConnection();
            }
        } catch (SQLException ex) {            
            logger.error("Exception in Create DbConnection. Error : " + ex.getMessage(), ex);
        }
        return conn;
    }
    
    /**
     * Reads the properties file and sets serverCode, activeMQServer, messageExpiryTime and
     * sleeptime in that order, then calls LoadNodes. Any exception (missing file, non-numeric
     * value) is logged: fields set before the failure keep their new values, later ones keep their
     * defaults, and LoadNodes is skipped. The return value equals serverCode.
     */
    private static String getservercode(){
        Properties prop = new Properties();
        InputStream input = null;

        String _ret = "";

        try {
            String _filepath = "/etc/coraltelecom/callserver.manager.conf";
            input = new FileInputStream(_filepath);
            // load a properties file            
            prop.load(input);
            _ret = prop.getProperty("servercode", "");
            serverCode = _ret;
            
            activeMQServer = prop.getProperty("cmd.amqserverfullurl", "");
            // Parsed as int and widened to long, so values beyond the int range fail here.
            messageExpiryTime = Integer.parseInt(prop.getProperty("cmd.amqmessageexpirytime","0"));
            sleeptime = Integer.parseInt(prop.getProperty("commandsyncSleepTime","5000"));
            LoadNodes();
        } catch (Exception e) {
            logger.error(e);
        } finally {           
            try {
                if (input != null) {
                    input.close();                
                }
            } catch (Exception ex) {
                logger.error(ex);
            }
        }        
        return _ret;
    }
    
    /**
     * Reads Nodes and AMQ from [CLUSTER], then walks Node1..NodeN. For each name that differs from
     * the local host name, it adds that section's HOSTIP1 to listETH1, but only when CSCF is "Y".
     * E.g. Nodes=2 with Node1 as the local host and Node2 marked CSCF=Y yields a single IP.
     */
    private static void LoadNodes(){
        String ips = "";
        try {
            String message = String.format("Reading configuration from %s", clusterConfiguration);
            logger.info(message);
            ini = new Ini(new File(clusterConfiguration));
            Preferences configuration = new IniPreferences(ini);

            InetAddress ip = InetAddress.getLocalHost();           
            String hostname = ip.getHostName();
            logger.info(MessageFormat.format("Current Host name : {0} ", hostname));   
            
            // A missing Nodes key gives 0, so no peer IPs are collected.
            int nodeCount = Integer.parseInt(configuration.node("CLUSTER").get("Nodes", "0"));
            amqMode = Integer.parseInt(configuration.node("CLUSTER").get("AMQ", "0"));
            logger.info("AMQ Mode : " + amqMode);
            for (int i = 0; i < nodeCount; i++){
                String nodeName = configuration.node("CLUSTER").get(MessageFormat.format("Node{0}", i + 1), "");

                if (!nodeName.equals(hostname)){
                    if (!ips.isEmpty()) {
                        ips += ",";
                    }                     
                    String CSCF = configuration.node(nodeName).get("CSCF", "N");
                    if (CSCF.equals("Y")){
                        ips += configuration.node(nodeName).get("HOSTIP1", "");
                        logger.info(MessageFormat.format("Adding to node list : {0} ", configuration.node(nodeName).get("HOSTIP1", "")));
                    }
                }
            } 

            // A string made only of commas splits to an empty array, which generateNodeData also
            // treats as having no peers.
            listETH1 = ips.split(",");
            if (listETH1.length == 1 && listETH1[0].isEmpty()){
                listETH1 = null;
            }
        } catch (UnknownHostException e) {
            logger.error(e);
        } catch (Exception ex) {
            logger.error(ex);
        }
    }
    
    /**
     * Selects every node row other than this server that has a non-empty IP. It keeps a row when
     * its IP is in listETH1, or always when amqMode is 2. The method must run after LoadNodes and
     * the assignment of serverCode.
     */
    private static void generateNodeData(){
        Connection conn = null;
        PreparedStatement query = null;
        ResultSet rs = null;
        try{
            conn = getDBConnection();
            // Waits without limit, 10 s per try, until a connection is obtained.
            while (conn == null){
                Thread.sleep(10000);
                conn = getDBConnection();
            }
            if (conn != null){
                String _sql = "select a.servercode,a.nodeip from pbx.m_nodeconfiguration a "
                        + "where coalesce(servercode,'') <> ? and coalesce(a.nodeip,'') <> '';";
                query = conn.prepareStatement(_sql);
                query.setString(1, serverCode);
                rs = query.executeQuery();
                while(rs.next()){
                    boolean addIp = false;
                    if (listETH1 != null && listETH1.length > 0) {                        
                        for(String ip : listETH1){
                            if (ip.equals(rs.getString("nodeip"))){
                                addIp = true;
                                break;
                            }
                        }
                    }
                    
                    if (!addIp && amqMode != 2) {
                        continue;
                    }
                    generateNodeDetails obj = new generateNodeDetails(rs.getString("servercode"), rs.getString("nodeip"));
                    nodeData.add(obj);
                }                
            }
            
            if (nodeData.size() > 0) {
                for(generateNodeDetails data : nodeData) {
                    logger.info("Following node details found : " + data.getEth1ip() + " : "+ data.getServercode());
                }
            }
        } catch (SQLException ex) {
            logger.error("Error in generating node data : " + ex.getMessage(), ex);
        } catch (Exception ex) {
            logger.error("Error in generating node data : " + ex.getMessage(), ex);
        } finally {
            try{
                if (rs != null) {
                    rs.close();
                }
                if (conn != null){
                    conn.close();
                }
                if (query != null) {
                    query.close();
                }
            }
            catch (SQLException ex) {
                logger.error("Error in generating node data : " + ex.getMessage(), ex);
            }
        } 
    }
    
    
    /**
     * Returns at most 100 rows, in ascending id order, that belong to this server, have an empty
     * sourceservercode (commands run locally, not received from a peer) and are not yet synced. On
     * error the list is empty, or holds only the rows read before the failure.
     */
    private static List<pendingCommands> getPendingCommandsForSyncing() {
        List<pendingCommands> pendingCommandsList = new ArrayList<pendingCommands>();
        Connection conn = null;
        PreparedStatement query = null;
        ResultSet rs = null;

        try{
            conn = getDBConnection();
            if (conn != null){                
                String _sql = "select \r\n" +
                                "b.id,coalesce(b.recordcreatedby,'')recordcreatedby,coalesce(b.outputfilename,'')outputfilename,\r\n" +
                                "b.clicommand,b.executed,\r\n" +
                                "coalesce(b.commandexecutedby_clientip,'')commandexecutedby_clientip,\r\n" +
                                "coalesce(b.commandexecutedon_serverip,'')commandexecutedon_serverip,\r\n" +
                                "coalesce(b.remarks,'')remarks,coalesce(b.remoteusertype,'') remoteusertype\r\n" +
                                "from pbx.t_cliservercommandslog b \r\n" +                               
                                "where coalesce(b.servercode,'') = ? and coalesce(b.sourceservercode,'') = '' and iscommandsynced = false order by b.id limit 100;";
                            
                query = conn.prepareStatement(_sql);
                query.setString(1, serverCode);
                rs = query.executeQuery();
                while(rs.next()){
                    // The id column is read as text and parsed to long; the first three
                    // constructor arguments are always empty strings.
                    pendingCommands obj = new pendingCommands("","","",Long.parseLong(rs.getString("id")),rs.getString("recordcreatedby"),
                            rs.getString("outputfilename"),rs.getString("clicommand"),rs.getString("executed"),
                            rs.getString("commandexecutedby_clientip"),rs.getString("commandexecutedon_serverip"),
                            rs.getString("remarks"),rs.getString("remoteusertype"));

                    pendingCommandsList.add(obj);
                    
                }
                
            }
        } catch (SQLException ex) {
            logger.error("Error in generating node data : " + ex.getMessage(), ex);
        } catch (Exception ex) {
            logger.error("Error in generating node data : " + ex.getMessage(), ex);
        } finally {
            try{
                if (rs != null) {
                    rs.close();
                }
                if (conn != null){
                    conn.close();
                }
                if (query != null) {
                    query.close();
                }
            }
            catch (SQLException ex) {
                logger.error("Error in generating node data : " + ex.getMessage(), ex);
            }
        }
        
        return pendingCommandsList;
    }

}
