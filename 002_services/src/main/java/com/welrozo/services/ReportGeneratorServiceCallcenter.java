/*
 * Runs as a standalone polling service that turns queued report requests stored in a database
 * table into compressed CSV files. Each round, main asks getreportrequest for the oldest pending
 * request and marks it in progress through updateDB. getreportascsv then has psql copy the
 * request's stored query into a CSV in the shared folder and packs it with tar, after which main
 * records the archive path and a finished status. Every database call opens its own connection
 * through getconnection, and every shell command goes through executecommand, which reports an
 * exit code of 0 as status 0 in an actioninfodata.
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
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class ReportGeneratorServiceCallcenter {
	private static final Logger logger = Logger.getLogger(ReportGeneratorServiceCallcenter.class);
    /**
     * Pause between polling rounds in milliseconds; 60000 is one minute.
     */
    private static int _threadsleeptime = 60000;
    /**
     * Folder for both the CSV and its archive; a PostgreSQL copy to a file is written by the
     * database server process, so that process needs write access here.
     */
    private static String _csvfolderpath = "/tmp/coralreportcsv";
    /**
     * A failure to load the XML is only logged, so the service goes on with whatever log4j setup
     * was already in effect.
     */
    public static void Log4jPropertyConfigurator() {
        try {
            DOMConfigurator.configure("/etc/coraltelecom/ReportGeneratorlog4j.xml");
        } catch (Exception ex) {
            logger.error( "Error at Log4jPropertyConfigurator().-> ", ex);
        }
    }

    /**
     * If rendering the trace itself throws, the message of that second exception is returned
     * instead.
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
     * Tags message with the method name, at error level when iserror is set and at info level
     * otherwise.
     */
    private static void createSystemLogs(String method, String message, boolean iserror) {
        if (iserror) {
            logger.error("Error in[" + method + "] => " + message);
        } else {
        	logger.info("Info Message : [" + method + "] => " + message);
        }
    }
    /**
    * @param args the command line arguments
    */
    public static void main(String[] args) {
        // Runs before any other logging so that the startup lines already use the XML settings.
        Log4jPropertyConfigurator();

        createSystemLogs("main", "main in While Loop : "+", Version : "+new VersionInfo().getVersioninfo(), false);
        createSystemLogs("main", "*****************************************************************************************", false);
       
        actioninfodata _actioninfo ;
          _actioninfo= new actioninfodata();
         // getreportascsv repeats this check, so the folder is recreated if it disappears while
         // the service runs.
         File dir = new File(_csvfolderpath);
         if (!dir.exists()) 
         {
       	  dir.mkdirs();
             logger.info("Folder Created-> " + _csvfolderpath);
             logger.info("Giving rights to folder -> " + _csvfolderpath);	    
             executecommand("chmod 777 " + _csvfolderpath);			
         }

        try {
            // Ends only when an exception escapes to the outer catch, which logs it and lets main
            // return.
            while (true) {
                	List<reportrequest> _reportrequestlist = getreportrequest();
                	
                	// Null means the lookup failed (no connection, or an error before the list was
                	// made); an empty list, meaning nothing is pending, skips the for loop and
                	// reaches the sleep at the bottom.
                	if(_reportrequestlist==null)
                	{
                		logger.info("No report request found.");
						 try {    
						         logger.info("No report request found,sleep initiated For => " + _threadsleeptime);
						         Thread.sleep(_threadsleeptime); 
						         logger.info("No report request found,sleep resumed After => " + _threadsleeptime);
						         // continue restarts the loop so a null list is never iterated
						         // after a normal sleep.
						         continue;
						      } catch (InterruptedException ex) { 
						         logger.error("InterruptedException => ",ex);
						      } 
                	}

                	for(reportrequest _reportrequest :_reportrequestlist)
                	{
		            	// The SQL already filters out nulls in these columns, so this rechecks the
		            	// same condition on the loaded object.
		            	if(_reportrequest.getReporttype()!=null && _reportrequest.getReportfrom()!=null && _reportrequest.getReportto()!=null)
		            	{
		            		logger.info("fetching report data : " + _reportrequest.getReporttype() + ", " + _reportrequest.getReportfrom() + ", " + _reportrequest.getReportto());
		            		// Status 1 is stored before the export so later polls, which select
		            		// only status 0 or null, skip this request; only the success path
		            		// below moves it on to 2.
		            		_reportrequest.setReportstatus(1);
		            		updateDB(_reportrequest);
		            		_actioninfo=getreportascsv(_reportrequest);
		            		// Status 0 here means psql exited 0 and then tar exited 0.
		            		if(_actioninfo.getStatus()==0) //sucess
		            		{
		            			//update db with filename
		            			logger.info("Update DB With Filename : " + _actioninfo.getData());
		            			// The archive path, not the bare CSV, becomes the stored file
		            			// path, and status 2 marks the request done.
		            			_reportrequest.setReportfilepath(_actioninfo.getData());
		            			_reportrequest.setReportstatus(2);
		            			updateDB(_reportrequest);
		            		}
	                		
		            	}

                	}

            	// Runs after every round; because the query returns at most one row, at most one
            	// request is handled per pause.
            	try {
            		logger.info("Thread is going to sleep for 5 minutes.");
                	Thread.sleep(_threadsleeptime);
                } catch (Exception ex) {
                	logger.error(ex.getMessage(),ex);
                }
            }
        } catch (Exception e) {
        	logger.error(e.getMessage(),e);
        }
    } 
    
    /**
     * Reads URL, user, password and driver class from the properties file on each call and opens a
     * new JDBC connection that the caller must close; returns null when the connection cannot be
     * made.
     */
    private static Connection getconnection() {
        Properties prop = new Properties();
        InputStream input = null;
        String url = "";
        String user = "";
        String password = "";
        String dbdriver = "";
        
        try {
            logger.info("in getconnection, Config File Path => " + "/etc/coraltelecom/callserver.manager.conf");
            String _filepath = "/etc/coraltelecom/callserver.manager.conf";
            input = new FileInputStream(_filepath);
            prop.load(input);
            url = prop.getProperty("db.coralappsurl");
            user = prop.getProperty("db.switchserveruser");
            password = prop.getProperty("db.switchserverpassword");
            dbdriver = prop.getProperty("db.driver");
                    //load db driver
            Class.forName(dbdriver);

        } catch (Exception e) {
            logger.error("Error at getconnection : reading callserver.manager.conf file", e);
            e.printStackTrace();
        }


        Connection connection = null;
        try {
            // On SQLException connection stays null, and every caller checks for null before use.
            connection = DriverManager.getConnection(url, user, password);
        } catch (SQLException e) {

            logger.info("Failed to make connection!: " + url);


        }
        if (connection != null) {

            logger.debug("Connected Sucessfully with " + url);

        } else {

            logger.debug("Failed to make connection :" + url);

        }
        return connection;
    }
    
    /**
     * Returns a list holding at most one request, or null when the lookup fails before the list is
     * created.
     */
    private static List<reportrequest> getreportrequest()
    {
        logger.info("in getreportrequest");    	
    	List<reportrequest> _reportrequestlist=null;
    	        Connection conn = null;
        String _sql = "";
        PreparedStatement query = null;
        ResultSet rs = null;


        try {
            
            conn = getconnection();
            if (conn != null) {
            	        // coalesce counts a null status as 0 (new); ordering by createdon with
            	        // limit 1 hands out the oldest pending request first.
            	        _sql = "select id,reporttype,reportfrom,reportto,reportquery from t_reportrequest where coalesce(reportstatus,0)=0 and reporttype is not null and reportfrom is not null and reportto is not null order by createdon limit 1";
                query = conn.prepareStatement(_sql);
                rs = query.executeQuery();
                
                // Created only after the query ran, which is what lets an empty list mean nothing
                // pending and null mean failure.
                _reportrequestlist= new ArrayList<reportrequest>();
                while (rs.next()) {
                	reportrequest _reportrequest = new reportrequest();
                	_reportrequest.setId(rs.getInt("id"));
                	_reportrequest.setReporttype(rs.getString("reporttype"));
                	_reportrequest.setReportfrom(rs.getString("reportfrom"));
                	_reportrequest.setReportto(rs.getString("reportto"));
                	_reportrequest.setReportquery(rs.getString("reportquery")); 
                	_reportrequestlist.add(_reportrequest);
                }

            }

        } catch (Exception ex) {
        	logger.error("Error at getreportrequest: ", ex);


        } finally {
            // An SQLException from one close skips the closes after it and is only logged.
            try {
                if (conn != null) {
                    conn.close();
                }
                if (query != null) {
                    query.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {

                logger.error("Error at closing connection ==> " + e);
                e.printStackTrace();
            }
        }
        
    	return _reportrequestlist;
    }
    
    /**
     * Writes the request's file path and status by id. Returns true only when closing the
     * statement or connection throws; a failed update or a missing connection still yields false.
     * main does not use the result.
     */
    private static boolean updateDB(reportrequest _reportrequest) {
        boolean _iserror = true;
        String _sql = "";
        Connection conn = null;
        PreparedStatement query = null;
        int rows = 0;

        try {
        	logger.info("DB Update Started ");
            
            conn = getconnection();

            if (conn != null) {
                try {
                	_sql = "update t_reportrequest set reportfilepath=?,reportstatus=? where id=?";
                	query = conn.prepareStatement(_sql);
                	// getreportrequest never loads reportfilepath, so the first update, which sets
                	// status 1, writes whatever path the new object holds.
                	query.setString(1, _reportrequest.getReportfilepath());
                	query.setInt(2, _reportrequest.getReportstatus());
                	query.setInt(3, _reportrequest.getId());
                	rows = query.executeUpdate();
                    // The finally block closes the statement again; JDBC treats closing an already
                    // closed statement as a no-op.
                    query.close();
                } catch (Exception e) {
                	logger.error("Error at updateDB ==> " + e);

                } finally {
                    if (query != null) {
                        query.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                }
            }
            _iserror = false;
        } catch (Exception e) {
        	logger.error("Error at updateDB ==> " + e);
        }
        return _iserror;
    }
    /**
     * Only the report type callcenter, in any letter case, builds a psql command; any other type
     * leaves the command as sh -c with an empty string and an empty file name, so nothing is
     * archived and the result keeps actioninfodata's initial state.
     */
    private static actioninfodata getreportascsv(reportrequest _reportrequest)
    {
    	
        actioninfodata _actioninfo = new actioninfodata();
    	actioninfodata _actioninfocmd = new actioninfodata();
        String[] _csvcmd = readfullcommmand("");
        String _tarcmd = "";
        String _server = "127.0.0.1";
        String _dbname = "coralapps";
        String _csvfilename = "";
        String _zipcsvfilename = "";
        String _reportfrom = "";
        String _reportto = "";
        String _reporttype = "";
        String _id = "";

        try {
        	
        	// File names follow disposition_<id>_<timestamp>.csv; for id 42 the timestamp is year,
        	// short month name, day, hour, minute and second joined by underscores.
        	DateFormat dateFormat = new SimpleDateFormat("yyyy_MMM_dd_HH_mm_ss");
        	Date date = new Date();
            _reportfrom = _reportrequest.getReportfrom();
        	_reportto = _reportrequest.getReportto();
        	_reporttype = _reportrequest.getReporttype();
        	// A null id makes toString throw; the catch below then marks the result as status 1.
        	_id = _reportrequest.getId().toString();
        	
            if (_reporttype!= null && !(_reporttype.isEmpty()) && _reporttype.equalsIgnoreCase("callcenter")
                    ) 
            {
                //export the query result as csv into the report folder
            	_csvfilename = "disposition_"+_id+"_"+dateFormat.format(date) + ".csv";
            	// The array form hands the whole copy statement to psql as one argument, with no
            	// shell in between; the stored query is inserted as is inside copy (...), and
            	// HEADER CSV with a comma delimiter puts a row of column names first.
            	_csvcmd = new String[] {"psql", "-U", "postgres", "-h", _server, "-d", _dbname, "-c",
            			"copy ("+_reportrequest.getReportquery()+") to '"+_csvfolderpath+"/"+_csvfilename+"' DELIMITER ',' HEADER CSV"};
            
             }

    	   
             File dir = new File(_csvfolderpath);
             if (!dir.exists()) 
             {
           	  dir.mkdirs();
                 logger.info("Folder Created-> " + _csvfolderpath);
                 logger.info("Giving rights to folder -> " + _csvfolderpath);	    
                 _actioninfocmd=executecommand("chmod 777 " + _csvfolderpath);			
             }

             _actioninfocmd=executecommand(_csvcmd);
             // Both conditions are needed: a non-callcenter request runs an empty shell command
             // that can still exit 0, but it leaves the file name empty.
             if(_actioninfocmd.getStatus()==0 && !_csvfilename.isEmpty())
             {
            	 _zipcsvfilename = _csvfilename+".tar.gz";
            	 // Runs through sh -c, so cd and && are interpreted by the shell and the archive
            	 // lands in the folder under its relative name.
            	 _tarcmd = "cd " + _csvfolderpath +" && tar cvfz "+  _zipcsvfilename + " "+_csvfolderpath+"/"+_csvfilename;
                 _actioninfocmd=executecommand(_tarcmd);
                 // The path is filled in even when tar fails, but main uses it only when the
                 // status is 0.
                 _actioninfo.setStatus(_actioninfocmd.getStatus());
                 _actioninfo.setData(_csvfolderpath+"/"+_zipcsvfilename);
                 _actioninfo.setMesage("sucess");                 
             }

        } catch (Exception ex) {
       	logger.error("Error at getreportascsv -> ", ex);
       	// Any exception while building or running the commands turns into status 1 with the
       	// exception text as the message.
       	_actioninfo.setStatus(1);
       	_actioninfo.setMesage("Error at getreportascsv. -> "+ex);

        }

    	
    	return _actioninfo;
    }
    /**
     * Wrapping cmd for /bin/sh -c lets shell syntax such as cd, && and spaces between arguments
     * work, since exec with an array does no parsing of its own.
     */
    public static String[] readfullcommmand(String cmd) {
        return new String[] {"/bin/sh", "-c", cmd};
    } 
    private static actioninfodata executecommand(String cmd) {
        logger.info("Command For Exceution : -> " + cmd);
        return executecommand(readfullcommmand(cmd));
    }
    /**
     * Waits for the process to exit, then reads its standard output; standard error is not read.
     * Exit code 0 maps to status 0 and "Sucess", and any other code maps to 1 and "Failed".
     */
    private static actioninfodata executecommand(String[] finalcommand) {
        String line = "";
        String pstr = "";
        int result = -1;
        actioninfodata _actioninfo = new actioninfodata();
        Process p;

        try {


            logger.info("Final Command => " + Arrays.toString(finalcommand));
            p = Runtime.getRuntime().exec(finalcommand);
            result = p.waitFor();

            BufferedReader outbuf = new BufferedReader(new InputStreamReader(p.getInputStream()));
            while ((line = outbuf.readLine()) != null) {
                // Lines are joined with no separator, so output lines "a" and "b" give "ab".
                pstr = pstr + line;
            }
            logger.info("Status -> " + result + ",Message : " + pstr);

            _actioninfo.setStatus(result==0?0:1);
            _actioninfo.setMesage(result==0?"Sucess":"Failed");
            _actioninfo.setData(pstr);

        } catch (IOException e) {
            _actioninfo.setStatus(1);
            _actioninfo.setMesage("Failed");
            _actioninfo.setData(pstr);
            logger.info("Exception at executecommand :" + e.getMessage());
            logger.error("Exception at executecommand :", e);

        } catch (InterruptedException e) {
            _actioninfo.setStatus(1);
            _actioninfo.setMesage("Failed");
            _actioninfo.setData(pstr);
            logger.info("Exception at executecommand :" + e.getMessage());
            logger.error("Exception at executecommand :", e);
        }
        return _actioninfo;
    }
}
