/*
 * Runs a polling loop that copies SIP registration rows to other servers as SQL messages on a
 * message queue. At startup it configures logging and the data source, reads the config file, and
 * waits until at least one other node (a row of pbx.m_nodeconfiguration with a different server
 * code) is known. Each cycle then waits for the database and purges old rows from
 * pbx.t_registrationstatus. It next reads up to 1000 pending status rows. For each register or
 * unregister row, it publishes one DO block per matching sip_registrations row to a queue per
 * node, and deletes the status row once publishing succeeds. The node list in
 * _getProfileMappingDetails is the state that main and performRegistrationAction share.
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
 * All members are static and the loop runs on the thread that calls main. Each database helper
 * opens its own connection from getdbConnection and closes it before returning, so no connection
 * outlives a single helper call.
 */
public class RegistrationPublisherAMQ {

    /**
     * Set once in main. Connections are not taken from this instance: getdbConnection reads the
     * static allDataSources.dataSourceSwitch instead.
     */
    static allDataSources allDB;
    /**
     * The four jdbc* values are filled by readConfig, and only getdbConnection_old reads them. If
     * a key is absent from the file, the field becomes null.
     */
    private static String jdbcDriver = "";
    private static String jdbcUrl = "";
    private static String jdbcUser = "";
    private static String jdbcPassword = "";
    
    /**
     * Identifies this server. main stops if it is null or empty. The node and profile queries
     * exclude rows carrying this code, so a server never publishes to its own queue.
     */
    private static String __serverCode = "";
    /**
     * Pause in milliseconds between loop cycles when no status rows were found. It is overridden
     * by the threadsleepreg key.
     */
    private static int __threadSleep = 3000;
    /**
     * Prefix of every queue name. Each target queue is this prefix, a dot and the target server
     * code.
     */
    private static String __activeMQType = "Registration";
    /**
     * Broker URL handed to MessagePublisher.publishMessage for every message. It is not read from
     * the config file.
     */
    private static String __activeMQServer = "tcp://127.0.0.1:9890";

    /**
     * Age in minutes after which pbx.t_registrationstatus rows are purged by deleteOLDRecords. A
     * non-numeric config value falls back to 60.
     */
    private static int __deleterecordolder = 60;
    
    /**
     * Target nodes filled by main before the loop and read by performRegistrationAction for every
     * message. It is not refreshed later, so nodes added to the table after startup are only seen
     * after a restart.
     */
    private static List<generateProfileMapping> _getProfileMappingDetails = new ArrayList<generateProfileMapping>();
    
    /**
     * Message time-to-live in milliseconds passed to publishMessage: 4*60*60*1000 = 14,400,000.
     * The config key is parsed as an int, so configured values cannot exceed Integer.MAX_VALUE.
     */
    private static long __messageexpirytime = 4 * 60 * 60 * 1000; // 4h

    private static final Logger logger = Logger.getLogger(RegistrationPublisherAMQ.class);

    /**
     * Loads the log4j XML configuration. Any failure is swallowed, so the service keeps running
     * with whatever log4j configuration is already in effect.
     */
    public static void Log4jPropertyConfigurator() {
        try{
            DOMConfigurator.configure("/etc/coraltelecom/RealTimelog4j.xml");
        } catch(Exception ignored){

        }
    }

    /**
     * Renders the full stack trace of ex into a string for the logger. If rendering itself throws,
     * the message of that second exception is returned instead.
     */
    public static String Log4jPrintStackTrace(Exception ex){
        String _ret ="";
        try {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            _ret = sw.toString();
        } catch(Exception e){
            _ret = e.getMessage();
        }
        return _ret;
    }

    /**
     * Fills the static settings from a properties file. It returns true once the file has been
     * loaded, even when keys are missing. It returns false only on an IOException while opening or
     * reading the file.
     */
    private static boolean readConfig(){
        Properties prop = new Properties();
        InputStream input = null;
        boolean sucess = false;

        String fileName = "/etc/coraltelecom/callserver.manager.conf";
        
        try {
            input = new FileInputStream(fileName);
            prop.load(input);

            // DataBase Parameters
            jdbcDriver = prop.getProperty("db.sipjdbcdriver");
            jdbcUrl = prop.getProperty("db.sipurl");
            jdbcUser = prop.getProperty("db.sipuser");
            jdbcPassword = prop.getProperty("db.sippassword");

            __serverCode = prop.getProperty("servercode");
            
            // A non-numeric threadsleepreg raises NumberFormatException. Only IOException is
            // caught below, so that exception leaves readConfig and main.
            if (prop.getProperty("threadsleepreg") != null) {
                __threadSleep = Integer.parseInt(prop.getProperty("threadsleepreg"));
            }

            if (prop.getProperty("deleterecordolderreg") != null) {
                try{
                __deleterecordolder = Integer.parseInt(prop.getProperty("deleterecordolderreg"));
                }catch(Exception ex){
                    __deleterecordolder=60;
                }
            }
            if (prop.getProperty("messageexpirytimereg") != null) {
                try{
                // The parsed int is widened to long. For example, "60000" gives a one-minute
                // expiry.
                __messageexpirytime = Integer.parseInt(prop.getProperty("messageexpirytimereg")); 
                }catch(Exception ex){
                    __messageexpirytime= 4 * 60 * 60 * 1000; 
                }
            }

            // Reached only if every step above succeeded, so any IOException leaves the method
            // returning false.
            sucess = true;
        } catch (IOException ex) {
            System.out.println("Exception at loading config Error:" + ex.getMessage());
            logger.error("Exception at loading config =>" + Log4jPrintStackTrace(ex));
        }finally{
            if (input != null) {
                try{
                    input.close();
                } catch (IOException ex){
                    System.out.println("Exception at loading config Error:" + ex.getMessage());
                    logger.error(Log4jPrintStackTrace(ex));
                }
            }
        }
        return sucess;
    }

    /**
     * Runs one non-query statement on a connection owned by the caller and does not close it. It
     * returns 0 on success and 1 when conn is null or the statement fails. Failures are logged,
     * not thrown.
     */
    private static Integer executeSqlCommand(Connection conn, String sqlCommands,boolean print ){
        // Because false is turned into true here, both informational log lines below are written
        // whatever value the caller passes.
        if(print == false){
            print = true;
        }
        if( print ) createSystemLogs("executeSqlCommand" ,"Executing Sql Statement in DB => " + sqlCommands,false);
        Integer _ret = 1;
        Statement stmt = null;
        if(conn != null){
            try {
                stmt = conn.createStatement();
                stmt.executeUpdate(sqlCommands);
                _ret = 0;
                if( print ) createSystemLogs("executeSqlCommand" ,"Statement Successfully Executed",false);
            } catch (SQLException ex) {
                createSystemLogs("executeSqlCommand" , "Executing Sql Statement in DB => " + ex.getMessage(),true);
                ex.printStackTrace();
                logger.error(Log4jPrintStackTrace(ex));
            }
        } else{
            createSystemLogs("executeSqlCommand" , "Executing Sql Statement in DB =>  (null) Invalid Connection ",true);
        }
        return _ret;
    }

    /**
     * Borrows a connection from the shared data source. It returns null when the data source has
     * not been set up or getConnection throws. Each caller checks for null and closes the
     * connection itself.
     */
    private static Connection getdbConnection(){
        Connection conn = null;
        try {

            if(allDataSources.dataSourceSwitch != null){
                conn = allDataSources.dataSourceSwitch.getConnection();
            }

        } catch (SQLException ex) {
            logger.error(Log4jPrintStackTrace(ex));
            createSystemLogs("getdbConnection" , "Exception at Create DbConnection() Error:" + ex.getMessage(),true);
        }
        return  conn;
    }
    
    /**
     * Opens a direct DriverManager connection using the jdbc* fields from readConfig. It returns
     * null, after logging, if the driver class cannot be loaded or the connection fails.
     */
    private static Connection getdbConnection_old(){
        Connection conn = null;
        try {
            java.lang.Class.forName(jdbcDriver);
       
            try {
                conn = DriverManager.getConnection(jdbcUrl, jdbcUser, jdbcPassword);
            } catch (SQLException ex) {
                logger.error(Log4jPrintStackTrace(ex));
                createSystemLogs("getdbConnection" , "Exception at Create DbConnection() Error:" + ex.getMessage(),true);
            }
        } catch (java.lang.ClassNotFoundException ex) {
            logger.error(Log4jPrintStackTrace(ex));
                createSystemLogs("getdbConnection" , "Exception at Create DBClass Error:",true);
        }
        return  conn;
    }

    /**
     * Builds an argument vector that runs cmd through bash -c, in the form taken by Runtime.exec
     * or ProcessBuilder.
     */
    private static java.lang.String[] readfullcommmand(String cmd) {
                
        return new String[]{
            "/bin/bash", "-c", cmd
        };
    }

	/**
	 * Setup order matters. Logging comes first so later steps can log. The data source must exist
	 * before the node query opens a connection. readConfig must have set __serverCode before the
	 * node mapping is queried. After that the method never returns, because the second loop is
	 * unconditional.
	 */
	public static void main(String[] args) {
        
        Log4jPropertyConfigurator();

        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
 
        Date date = new Date();
        createSystemLogs("main" , "############### SERVICE RE-STARTED AT : " + dateFormat.format(date) + " ################ , Version : " + new VersionInfo().getVersioninfo(),false);
        try {
            // A failure here is only logged. getdbConnection then returns null, and the database
            // wait loop inside the main loop keeps retrying every 10 seconds.
            allDB = new allDataSources("RealTime", "reg");
        } catch(Exception ex ){
            logger.error("Error in Setting allDataSources " + ex.getMessage(), ex );
        }
        createSystemLogs("main" , "In Main Function Before While Loop : , Version : " + new VersionInfo().getVersioninfo(),false);
        
        boolean config  = readConfig();
        if(config == false){
            createSystemLogs("main" , "Error to read config parameter",true);
            date = new Date();
            createSystemLogs("main" , "Done, Finished at : " + dateFormat.format(date),true);
            logger.info( "Done, Finished at : " + dateFormat.format(date));
	        return;
        }
        // getProperty returns null for a missing servercode key, hence the null check alongside
        // the empty check.
        if(__serverCode == null || __serverCode.length() == 0){
            createSystemLogs("main" , "Server Code is not defined in Callserver.Manager.Conf",true);
            date = new Date();
            createSystemLogs("main" , "Done, Finished at : " + dateFormat.format(date),true);
            logger.info( "Done, Finished at : " + dateFormat.format(date) );
	        return;
        }
        // Repeats until at least one other node is found. An empty result waits 10 seconds before
        // retrying. GenerateNodeMapping catches its own errors and returns an empty list, so a
        // database failure also takes the sleeping path.
        do{
            try{
                _getProfileMappingDetails = GenerateNodeMapping();
                if(_getProfileMappingDetails.size() != 0){
                    for(generateProfileMapping _data : _getProfileMappingDetails){
                        createSystemLogs("main" , "GenerateNodeMapping : " + _data.getProfile_name() + ", " + _data.getServercode() + ", " + _data.getRemoteip() ,false);
                    }
                } else {
                    createSystemLogs("main" , "No Node Mapping Details Found, Please check Data in following table => pbx.m_nodeconfiguration. Service will check Node Mapping Details again after 10 Seconds.",true);
                    Thread.sleep(10000);
                }
            } catch(Exception ex){
                createSystemLogs("main" , "Error in getting Node Mapping Details",true);
            }
        } while(_getProfileMappingDetails.size() == 0);
        
		// One pass per cycle: wait for the database, purge old status rows, fetch pending rows,
		// act on each, then sleep. Any exception in a pass is logged and the next pass starts.
		do {
            try {

                // Copied each pass so that a busy pass can drop the sleep to 0 without changing
                // the configured value.
                int p_threadSleep = __threadSleep;

                createSystemLogs("main" , "main in While Loop : , Version : " + new VersionInfo().getVersioninfo(),false);

                createSystemLogs("main" , "*****************************************************************************************" ,false);
                List<SyncDetailsAMQ> _SyncDetails = new ArrayList<SyncDetailsAMQ>();
                dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                date = new Date();
                createSystemLogs("main" , "Process Started at : " + dateFormat.format(date), false);
                
                // Checking is Database Up or Not

                boolean databaseup = false;
                // Polls until a connection can be opened and closed. The break skips the 10-second
                // sleep, so a healthy database adds no delay.
                while(databaseup == false){
                    createSystemLogs("main" , "Checking is Database Up or Not in while loop", false);
                    try{
                    Connection conn = getdbConnection();
                    if(conn != null){
                        databaseup = true;
                        conn.close();
                        break;
                    } else {
                        databaseup = false;
                        createSystemLogs("main" , "Database is not up, so it will loop again and will try to re-connect database in 10 sec",true);
                    }
                } catch(Exception ex ){
                    databaseup = false;
                    createSystemLogs("main" , "Database is not up, so it will loop again and will try to re-connect database in 10 sec, Error => " + ex.getMessage() ,true);
                }
                Thread.sleep(10000);
            }

                try{
                    // Runs before the fetch, so rows older than __deleterecordolder minutes are
                    // removed and never published.
                    deleteOLDRecords();
                } catch(Exception ex){
                    logger.error(Log4jPrintStackTrace(ex));
                    createSystemLogs("main" , "Error in Deleting Old Records from pbx.t_registrationstatus table => "  + ex,true);
                }

                try{
                    // On failure _SyncDetails keeps the empty list created above, and the pass
                    // falls through to the normal sleep.
                    _SyncDetails = getSyncingDetails();
                } catch(Exception ex){
                    logger.error(Log4jPrintStackTrace(ex));
                    createSystemLogs("main" , "Error in Getting Syncing Details => "  + ex,true);
                }

                // Rows are handled in the id order returned by getSyncingDetails. An exception
                // escaping performAction ends the rest of this batch, and those rows are fetched
                // again next pass.
                if(_SyncDetails.size() > 0){
                    try{
                        for(SyncDetailsAMQ _data : _SyncDetails){
                            performAction(_data);
                        }
                    } catch(Exception ex){
                        logger.error(Log4jPrintStackTrace(ex));
                        createSystemLogs("main" , "Error in performAction Function "  + ex,true);
                    } finally{
                        createSystemLogs("main" , _SyncDetails.size() + ", Records Found For Syncing, Thread Sleep Time Reduced To : 0 Sec",false);
                        // Set in finally, so a batch that found rows always skips the sleep and
                        // the next pass starts at once. For example, 1000 pending rows are worked
                        // off in back-to-back batches.
                        p_threadSleep = 0;
                    }
                } else {
                    createSystemLogs("main" , "*********************************************************************************" ,false);
                    createSystemLogs("main" , "***************** No Data Found For Syncing *************************************" ,false);
                    createSystemLogs("main" , "*********************************************************************************" ,false);
                }
                              
                date = new Date();
                createSystemLogs("main" , "Done, Finished at : " + dateFormat.format(date),false);
                logger.info( "Done, Finished at : " + dateFormat.format(date));

                Thread.sleep(p_threadSleep);

                createSystemLogs("main" ,"Thread was Slept for => " + java.lang.Integer.toString(p_threadSleep), false);
         
              } catch (Exception ex) {
                createSystemLogs("main" ,"Error in Main Function => " + ex , true);
                logger.error(Log4jPrintStackTrace(ex));
              }
        } while (true);
	}

    /**
     * Purges by id rather than by timestamp. For example, with __deleterecordolder at 60, if the
     * newest row created more than 60 minutes ago has id 500, every row with id <= 500 is deleted.
     * This assumes ids grow with creation time.
     */
    private static void deleteOLDRecords(){
        long id = 0;
        try{
            Connection conn = null;
            ResultSet rs  = null;
            PreparedStatement query = null;
            // The minutes value is an int from readConfig, so it is concatenated into the interval
            // literal. Both sides are cast to timestamp(0), so the comparison ignores fractions of
            // a second.
            String qry = "select max(id) id from pbx.t_registrationstatus where createdon::timestamp(0) < now()::timestamp(0) - interval '" + __deleterecordolder  + " minutes'";
            try {
                conn = getdbConnection();
            } catch(Exception ex){
                logger.error(Log4jPrintStackTrace(ex));
            }
            if(conn != null){
                try {
                    query = conn.prepareStatement(qry);
                    createSystemLogs("deleteOLDRecords" ,query.toString()+ ", " + java.lang.Integer.toString(__deleterecordolder) ,false);
                    rs = query.executeQuery();
                    // max() yields exactly one row. On an empty table it is SQL NULL, which
                    // getLong reads as 0, and that leads to the no-deletion branch.
                    while(rs.next()){
                        id = rs.getLong("id");
                    }
                    qry = "";
                    query = null;
                    if(id > 0){
                    qry = "delete from pbx.t_registrationstatus where id <= ?";
                    query = conn.prepareStatement(qry);
                    query.setLong(1, id );
                    createSystemLogs("deleteOLDRecords", query.toString(), false);
                    int rowsAffected = query.executeUpdate();
                    createSystemLogs("deleteOLDRecords" ,rowsAffected + " Row(s) Deleted from pbx.t_registrationstatus",false);
                    } else{
                        createSystemLogs("deleteOLDRecords" ," No Row(s) Found For Deletion from pbx.t_registrationstatus",false);
                    }
                    
                    if(query != null) query.close();
                    if(rs != null) rs.close();
                } catch(SQLException ex){
                    logger.error(Log4jPrintStackTrace(ex));
                } finally {
                    // Runs whether or not the queries failed. If query or rs were left open by an
                    // SQLException, they are not closed here, only the connection.
                    try{ conn.close(); } catch(SQLException ex){ logger.error(Log4jPrintStackTrace(ex));}
                }
            }
        } catch(Exception ex){
            logger.error(Log4jPrintStackTrace(ex));
            createSystemLogs("deleteOLDRecords" , "Error in "+ "deleteOLDRecords()" + " => " + ex,true );
        }

    }

    /**
     * For each profile configured for this server, finds the other servers that carry the same
     * profile, together with their node IP. A profile listed twice for this server yields its
     * target rows twice. It returns an empty list on any failure.
     */
    private static List<generateProfileMapping> GenerateProfileMapping(){
        String _profile_Name = "";
        List<generateProfileMapping> returnValue = new ArrayList<generateProfileMapping>();
        try{
            Connection conn = null;
            ResultSet rs  = null;
            ResultSet rs1  = null;
            PreparedStatement query = null;
            String qry = "select profile_name from pbx.m_profilemapping  where servercode = ? and coalesce(profile_name,'') <> ''";
            try {
                conn = getdbConnection();
            } catch(Exception ex){
                logger.error(Log4jPrintStackTrace(ex));
            }
            if(conn != null){
                try {
                    query = conn.prepareStatement(qry);
                    query.setString(1,__serverCode);
                    createSystemLogs("GenerateProfileMapping" ," Get All Profiles : "+query.toString() ,false);
                    rs = query.executeQuery();
                    while(rs.next()){
                        _profile_Name = rs.getString("profile_name");
                        // query is reassigned while rs from the first statement is still being
                        // iterated. As a result, the finally block closes only the last prepared
                        // statement.
                        query = null; qry = "";
                        if(_profile_Name.isEmpty() == false){
                            qry = "select a.profile_name,a.servercode,node.nodeip AS remoteip from pbx.m_profilemapping  a JOIN pbx.m_nodeconfiguration node ON a.servercode::text = node.servercode::text where a.profile_name = ? and a.servercode <> ?";
                            query = conn.prepareStatement(qry);
                            query.setString(1,_profile_Name);
                            query.setString(2,__serverCode);
                            createSystemLogs("GenerateProfileMapping" ," Get Other Server Details : "+query.toString() ,false);
                            rs1 = query.executeQuery();
                            while(rs1.next()){
                                generateProfileMapping _generateProfileMapping = new generateProfileMapping(
                                rs1.getString("profile_name"),
                                rs1.getString("servercode"),
                                rs1.getString("remoteip")
                                );
                                returnValue.add(_generateProfileMapping);
                            }
                        }
                    }
                } catch(SQLException ex){
                    logger.error(Log4jPrintStackTrace(ex));
                } finally {
                    try{
                        if(query != null) query.close();
                        if(rs != null) rs.close();
                        if(rs1 != null) rs1.close();
                        conn.close();
                    } catch(SQLException ex){ logger.error(Log4jPrintStackTrace(ex));}
                }
            }
        } catch(Exception ex){
            logger.error(Log4jPrintStackTrace(ex));
            createSystemLogs("GenerateProfileMapping" , "Error in Getting Profile Details => "+ex,true);
        }
        return returnValue;
    }

    /**
     * Lists every other node with a non-empty nodeip, one entry per row, so a server code that
     * appears in several rows gives several targets. It returns an empty list when no connection
     * is available or the query fails.
     */
    private static List<generateProfileMapping> GenerateNodeMapping(){
        List<generateProfileMapping> returnValue = new ArrayList<generateProfileMapping>();
        try{
            Connection conn = null;
            ResultSet rs  = null;
            ResultSet rs1  = null;
            PreparedStatement query = null;
            String qry = "";
            try {
                conn = getdbConnection();
            } catch(Exception ex){
                logger.error(Log4jPrintStackTrace(ex));
            }
            if(conn != null){
                try {
                    // Every entry gets the same literal non-empty profile_name. The profile check
                    // in performRegistrationAction therefore always passes, and each node receives
                    // every message.
                    qry = "select '-X-' profile_name,servercode,nodeip remoteip from pbx.m_nodeconfiguration where servercode <> ? and coalesce(nodeip,'') <> ''";
                    query = conn.prepareStatement(qry);
                    query.setString(1,__serverCode);
                    createSystemLogs("GenerateProfileMapping" ," Get Other Server Details : "+query.toString() ,false);
                    rs1 = query.executeQuery();
                    while(rs1.next()){
                        generateProfileMapping _generateProfileMapping = new generateProfileMapping(
                        rs1.getString("profile_name"),
                        rs1.getString("servercode"),
                        rs1.getString("remoteip")
                        );
                        returnValue.add(_generateProfileMapping);
                    }
                } catch(SQLException ex){
                    logger.error(Log4jPrintStackTrace(ex));
                } finally {
                    try{
                        if(query != null) query.close();
                        if(rs != null) rs.close();
                        if(rs1 != null) rs1.close();
                        conn.close();
                    } catch(SQLException ex){ logger.error(Log4jPrintStackTrace(ex));}
                }
            }
        } catch(Exception ex){
            logger.error(Log4jPrintStackTrace(ex));
            createSystemLogs("GenerateNodeMapping" , "Error in Getting Node Details => "+ex,true);
        }
        return returnValue;
    }

    /**
     * Dispatches one pending status row by request type. It returns 0 in every path, and
     * exceptions are logged rather than rethrown.
     */
    private static int performAction(SyncDetailsAMQ _data){
        int _ret = 0;
        try{
            long id = _data.getId();
            String requesttype = _data.getRequesttype(); 
            String sip_user = _data.getSip_user();
            String remoteip = _data.getRemoteip();
            String servercode = _data.getServercode();
            String profilename = _data.getProfile_name();

            // A null requesttype throws here and is caught below, so the row is skipped for this
            // pass.
            if((requesttype.isEmpty() == false) && (id > 0) ) {
                switch(requesttype){
                    case "register":
                        performRegistrationAction(id,sip_user,remoteip,servercode,profilename);
                        break;
                    // reregister and forbidden rows are not deleted here. They stay in
                    // pbx.t_registrationstatus and are fetched again each pass until
                    // deleteOLDRecords purges them by age.
                    case "reregister":
                        break;
                    case "forbidden":
                        break;
                    case "unregister":
                        performRegistrationAction(id,sip_user,remoteip,servercode,profilename);
                        break;
                }
            } else {
                createSystemLogs("performAction" , "Empty requesttype/id => " ,false);
            }
        } catch(Exception ex){
            logger.error(Log4jPrintStackTrace(ex));
        }
        return _ret;
    }

    /**
     * Single-method test used by filter.
     */
    public interface Predicate<T>
    {
        boolean apply(T element);
    }
    
    /**
     * Returns a new ArrayList of the elements for which predicate.apply is true, in the iteration
     * order of col. The input collection is not changed, and an empty input gives an empty result.
     */
    public static <T> Collection<T> filter(Collection<T> col, Predicate<T> predicate) {
        Collection<T> result = new ArrayList<T>();
        for (T element: col) {
            if (predicate.apply(element)) {
                result.add(element);
            }
        }
        return result;
    }

    // Doubles single quotes so a value can sit inside a SQL string literal
    private static String escapeSqlLiteral(String value){
        // For example, O'Neil becomes O''Neil, which reads back as O'Neil inside '...'. Null
        // passes through as null and is then concatenated as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    // Wraps a statement body in a DO block whose dollar-quote tag does not occur in the body
    private static String wrapInDoBlock(String body){
        // Picks the first tag absent from the body. A body containing $do$ gets $do1$, and one
        // containing both $do$ and $do1$ gets $do2$, so the body cannot end the block early.
        String tag = "$do$";
        int n = 0;
        while(body.contains(tag)){
            n++;
            tag = "$do" + n + "$";
        }
        return "DO " + tag + " BEGIN " + body + " END " + tag + " ";
    }

    /**
     * Publishes the current sip_registrations rows of p_sipuser to every target node, then deletes
     * status row p_id. The delete runs only if every publish succeeded. With no registration rows,
     * the status row is deleted without publishing. It returns 0 in every path, and the results of
     * executeSqlCommand go to i and are not returned.
     */
    private static int performRegistrationAction(long p_id, String p_sipuser, String p_remoteip,String p_servercode,String p_profilename){

        List<sipregistrationsDataAMQ> _sipregistrationsData = new ArrayList<sipregistrationsDataAMQ>();
        actionInfo _actionInfo = new actionInfo();
        _actionInfo.setStatus(-1);

        int _ret = 0;
        int i = 0;
        // Set once for the whole call. After any failed publish, no later row in this call deletes
        // the status row, so the row is retried on the next pass.
        boolean _published = true;
        Connection _conn = null;
        StringBuilder _messageBuilder;
        PreparedStatement query = null;
        

        if(p_sipuser.isEmpty() == false){
            try{
                _sipregistrationsData = getSyncingData(p_sipuser);
                if(_sipregistrationsData.size() > 0){
                    try{
                        // One connection serves the prepared statements and the status-row deletes
                        // for every registration row. It is closed in the finally block below.
                        try{_conn = getdbConnection();}catch(Exception ignored){}
                        if(_conn != null){
                            // Builds one message per registration row. If a user has two rows, two
                            // messages go to each node, and the status-row delete can run twice
                            // for the same id; the second delete changes nothing.
                            for(sipregistrationsDataAMQ _data : _sipregistrationsData){
                                _messageBuilder = new StringBuilder();
                                // Create Message Builder Data
                            String qry = "INSERT INTO sip_registrations( call_id, sip_user, sip_host, presence_hosts, contact, status,  ping_status, ping_count, ping_time, force_ping, rpid, expires,  ping_expires, user_agent, server_user, server_host, profile_name,  hostname, network_ip, network_port, sip_username, sip_realm,  mwi_user, mwi_host, orig_server_host, orig_hostname, sub_host) VALUES (?, ?, ?, ?, ?, ?,  ?, ?, ?, ?, ?, ?,  ?, ?, ?, ?, ?,  ?, ?, ?, ?, ?,  ?, ?, ?, ?, ?);";
                            // This statement is never executed locally. Only its toString text is
                            // placed in the message, so the message carries whatever text the
                            // driver renders for the bound insert.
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
                                try{
                                    String sipUser = escapeSqlLiteral(_data.getSip_user());
                                    String networkIp = escapeSqlLiteral(_data.getNetwork_ip());
                                    String networkPort = escapeSqlLiteral(_data.getNetwork_port());
                                    StringBuilder _bodyBuilder = new StringBuilder();
                                    // The receiving server inserts the row only when none exists
                                    // for this user, IP and port. The values are quoted through
                                    // escapeSqlLiteral because they are concatenated into the SQL
                                    // text.
                                    _bodyBuilder.append("if((select count(*) from sip_registrations where sip_user = '"+ sipUser + "' and network_ip = '" + networkIp +"' and network_port = '" + networkPort + "') =  0) then " );
                                    _bodyBuilder.append(query.toString() + ";");
                                    // If a row for the same user, IP and port expires earlier than
                                    // this one, all such rows are deleted and the new row
                                    // inserted. Otherwise an existing row is left as it is.
                                    _bodyBuilder.append("else if((select count(*) from sip_registrations where expires < " + _data.getExpires() + " and sip_user = '"+ sipUser + "' and network_ip = '" + networkIp +"' and network_port = '" + networkPort + "') >  0) then " );
                                    _bodyBuilder.append("delete from sip_registrations where sip_user = '"+ sipUser + "' and network_ip = '" + networkIp +"' and network_port = '" + networkPort + "';");
                                    _bodyBuilder.append(query.toString() + ";");
                                    _bodyBuilder.append(" end if; end if;");
                                    _messageBuilder.append(wrapInDoBlock(_bodyBuilder.toString()));



                                    if(_messageBuilder.length() > 0){
                                        if(_getProfileMappingDetails.size() > 0){
                                            // For example, a target with server code S2 gets the
                                            // queue name Registration.S2. Targets with an empty
                                            // server code or profile name are skipped without
                                            // affecting _published.
                                            for(generateProfileMapping data : _getProfileMappingDetails){
                                                if((data.getServercode().isEmpty() == false) && (data.getProfile_name().isEmpty() == false) ){
                                                    String _queueName =  __activeMQType + "." + data.getServercode();
                                                    createSystemLogs("performRegistrationAction" , __activeMQServer + " " + _queueName + " " + _messageBuilder.toString() ,false);
                                                    
                                                    MessagePublisher _msgpublisher =  new MessagePublisher("RealTimelog4j");
                                                    // A new publisher is created for every target and
                                                    // message. Status 1 is the only value treated as
                                                    // failure here.
                                                    _actionInfo = _msgpublisher.publishMessage(__activeMQServer,_queueName,_messageBuilder.toString(), __messageexpirytime);

                                                    if(_actionInfo.getStatus() == 1){
                                                        createSystemLogs("performRegistrationAction publishMessage Error => " , _actionInfo.getMessage(), true);
                                                        _published = false;
                                                    }
                                                }
                                            }

                                            // Runs once per registration row, after all targets
                                            // were tried for that row.
                                            if(_published){
                                                i = executeSqlCommand(_conn, "delete from pbx.t_registrationstatus where id = " + p_id, true);
                                            }
                                        } else{
                                            createSystemLogs("performRegistrationAction" , " Profile ["+p_profilename + "] Not Configured for Syncing",false);
                                            // No target nodes are known, so nothing can be
                                            // published, and the status row is dropped instead of
                                            // being retried.
                                            i = executeSqlCommand(_conn, "delete from pbx.t_registrationstatus where id = " + p_id, true);
                                        }
                                    }
                                } catch(Exception ex){
                                    createSystemLogs("performRegistrationAction" , "Error In Creating ActiveMQ Enteries => " + ex.getMessage() ,true);
                                    logger.error(Log4jPrintStackTrace(ex));
                                }
                            }
                        }
                    } catch(Exception ex){
                        createSystemLogs("performRegistrationAction" ,"Error => "+ex.getMessage(),true);
                        logger.error(Log4jPrintStackTrace(ex));
                    } finally {
                        if(_conn != null){
                            _conn.close();
                        }
                    }
                } else {
                    // The user has no registrations left locally. The status row is deleted so
                    // that it is not fetched again.
                    try{
                        createSystemLogs("performRegistrationAction", "No Registration Info Found For Sip User => " + p_sipuser,false);
                        _conn = getdbConnection();
                        if(_conn != null){
                            i = executeSqlCommand(_conn,"delete from pbx.t_registrationstatus where id = " + p_id, true);
                        } else {
                            createSystemLogs("performRegistrationAction" ,"No Connection established getdbConnection() => " + p_sipuser,true);
                        }
                    } catch(Exception ex){ 
                        createSystemLogs("performRegistrationAction" ,"Error Found => "+p_sipuser +", Error => "+ex.getMessage(),true);
                        logger.error(Log4jPrintStackTrace(ex));
                    } finally {
                        if(_conn != null){
                            _conn.close();
                        }
                    }
                }
            } catch(Exception ex){
                createSystemLogs("performRegistrationAction" ,"No Registration Info Found For Sip User => "+p_sipuser +", Error => "+ex.getMessage(),true);
                logger.error(Log4jPrintStackTrace(ex));
            }
        }
        return _ret;
    }

    /**
     * Returns 0 without doing any work.
     */
    private static int performUnRegistrationAction(long p_id, String p_sipuser, String p_remoteip){
        int _ret = 0;
        return _ret;
    }
    
    /**
     * Fetches the next batch of pending status rows, oldest id first, at most 1000. It returns an
     * empty list when there is no connection or the query fails.
     */
    private static List<SyncDetailsAMQ> getSyncingDetails(){
        List<SyncDetailsAMQ> returnValue = new ArrayList<SyncDetailsAMQ>();
        try{
            Connection conn = null;
            ResultSet rs = null;
            PreparedStatement query = null;
            // A row qualifies when datasynced is not 't', datasyncedtoip is null or empty, and
            // profile_name is non-empty. remoteip and servercode come back as empty string
            // literals, not table columns.
            String qry = "select id,call_id uniquecallid,requesttype,registeredip,sip_user,'' remoteip,'' servercode,profile_name from pbx.t_registrationstatus where datasynced <> 't' AND COALESCE(datasyncedtoip, '') = '' and coalesce(profile_name,'') <> '' order by id limit 1000;";
            try {
                conn = getdbConnection();
            } catch(Exception ex){
                logger.error(Log4jPrintStackTrace(ex));
            }
            if(conn != null){
                try {
                    query = conn.prepareStatement(qry);
                    createSystemLogs("getSyncingDetails" ,query.toString(),false);
                    rs = query.executeQuery();
                    while(rs.next()){
                        SyncDetailsAMQ _SyncDetails = new SyncDetailsAMQ(
                        rs.getLong("id"),
                        rs.getString("uniquecallid"),
                        rs.getString("requesttype"),
                        rs.getString("registeredip"),
                        rs.getString("sip_user"),
                        rs.getString("remoteip"),
                        rs.getString("servercode"),
                        rs.getString("profile_name")
                        );
                    returnValue.add(_SyncDetails);
                    }
                    if(query != null) query.close();
                    if(rs != null) rs.close();

                } catch(SQLException ex){
                    logger.error(Log4jPrintStackTrace(ex));
                } finally {
                    try{ conn.close(); } catch(SQLException ex){ logger.error(Log4jPrintStackTrace(ex));}
                }
            }
        } catch(Exception ex){
            logger.error(Log4jPrintStackTrace(ex));
            createSystemLogs("getSyncingDetails" , "Error in Getting Syncing Details => "+ex,true);
        }
        return returnValue;
    }

    /**
     * Loads every sip_registrations row of one user, in no particular order, for
     * performRegistrationAction. An empty user name, no connection or a failed query gives an
     * empty list.
     */
    private static List<sipregistrationsDataAMQ> getSyncingData(String sip_user){
        List<sipregistrationsDataAMQ> returnValue = new ArrayList<sipregistrationsDataAMQ>();
        if(sip_user.isEmpty() == false){
            try{
                Connection conn = null;
                ResultSet rs = null;
                PreparedStatement query = null;
                String qry = "select call_id,sip_user,sip_host,presence_hosts,contact,status,ping_status,ping_count,ping_time,force_ping, rpid,expires,ping_expires,user_agent,server_user,server_host,profile_name,hostname,network_ip, network_port,sip_username,sip_realm,mwi_user,mwi_host,orig_server_host,orig_hostname,sub_host from sip_registrations where sip_user = ?  /*order by expires desc limit 1*/";
                try {
                    conn = getdbConnection();
                } catch(Exception ex){
                    logger.error(Log4jPrintStackTrace(ex));
                }
                if(conn != null){
                    try {
                        query = conn.prepareStatement(qry);
                        query.setString(1,sip_user);
                        rs = query.executeQuery();
                        while(rs.next()){
                            sipregistrationsDataAMQ _sipregistrationsData = new sipregistrationsDataAMQ(
                            rs.getString("call_id"),
                            rs.getString("sip_user"),
                            rs.getString("sip_host"),
                            rs.getString("presence_hosts"),
                            rs.getString("contact"),
                            rs.getString("status"),
                            rs.getString("ping_status"),
                            rs.getInt("ping_count"),
                            rs.getLong("ping_time"),
                            rs.getInt("force_ping"),
                            rs.getString("rpid"),
                            rs.getLong("expires"),
                            rs.getInt("ping_expires"),
                            rs.getString("user_agent"),
                            rs.getString("server_user"),
                            rs.getString("server_host"),
                            rs.getString("profile_name"),
                            rs.getString("hostname"),
                            rs.getString("network_ip"),
                            rs.getString("network_port"),
                            rs.getString("sip_username"),
                            rs.getString("sip_realm"),
                            rs.getString("mwi_user"),
                            rs.getString("mwi_host"),
                            rs.getString("orig_server_host"),
                            rs.getString("orig_hostname"),
                            rs.getString("sub_host")
                            );
                        returnValue.add(_sipregistrationsData);
                        }
                        if(query != null) query.close();
                        if(rs != null) rs.close();
        
                    } catch(SQLException ex){
                        logger.error(Log4jPrintStackTrace(ex));
                    } finally {
                        try{ conn.close(); } catch(SQLException ex){ logger.error(Log4jPrintStackTrace(ex));}
                    }
                }
            } catch(Exception ex){
                logger.error(Log4jPrintStackTrace(ex));
                createSystemLogs("getSyncingDetails" , "Error in Getting Syncing Details => "+ex,true);
            }
        }
        return returnValue;
    }

    /**
     * Returns true when input parses as an int. Null or non-numeric input returns false and writes
     * the exception stack trace to the error log.
     */
    private static boolean isNumber(String input) {
        boolean _ret = false;
        int value = 0;
        try {
          value = Integer.parseInt(input);
          _ret = true;
        } catch(Exception ex) {
          _ret = false;
          logger.error(Log4jPrintStackTrace(ex));
        }
        return _ret;
     }

    /**
     * Single funnel for application log lines. Errors go to logger.error with an "Error
     * in[method]" prefix, and everything else goes to logger.info.
     */
    private static void createSystemLogs(String method ,String message, boolean iserror){
        if(iserror){
            logger.error("Error in[" + method + "] => " + message );
        } else {
            logger.info("Info Message : [" + method + "] => " + message);
        }
    }

}
