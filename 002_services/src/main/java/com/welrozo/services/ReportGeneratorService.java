/*
 * Runs as a standalone polling service that turns pending rows of billing.t_reportrequest into
 * compressed CSV files. main configures logging, makes sure the output folder exists, then loops:
 * getreportrequest takes the oldest pending request, updateDB marks it in progress, getreportascsv
 * runs psql to export the data and tar to compress it, and a second updateDB stores the archive
 * path and the done status. getconnection rereads database settings on every call and stores the
 * JDBC URL in __server, which getreportascsv later parses for the database host. Every shell step
 * goes through executecommand.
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
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class ReportGeneratorService 
{
	private final static Logger logger = Logger.getLogger(ReportGeneratorService.class);
	/**
	 * 5 * 60 * 1000 = 300000 ms; each pass fetches at most one request and then sleeps this long,
	 * so at most one report is produced per five minutes.
	 */
	private static int _threadsleeptime=(5 * 60 * 1000); // 5 minutes
	/**
	 * Both the COPY target files and their tar.gz archives live here; main and getreportascsv
	 * create it with mode 777 when it is missing.
	 */
	private static String _csvfolderpath="/tmp/coralreportcsv";
	/**
	 * Last JDBC URL read by getconnection; until the first connection attempt it is empty, and
	 * getreportascsv then falls back to 127.0.0.1.
	 */
	private static String  __server = "" ;
	//TODO Static Logger Configuration File Path
	public static void Log4jPropertyConfigurator()
	{
		try
		{
			DOMConfigurator.configure("/etc/coraltelecom/ReportGeneratorlog4j.xml");
		}
		catch(Exception ex)
		{
			logger.error("Error at Log4jPropertyConfigurator().-> ",ex);
		}	
	}
	
	/**
	 * Renders the full stack trace into a string through a StringWriter; if that fails, the inner
	 * exception's message is returned instead.
	 */
	public static String Log4jPrintStackTrace(java.lang.Exception ex)
	{
		String _ret = "";
		try
		{
			StringWriter sw = new StringWriter();
		    PrintWriter pw = new PrintWriter(sw);
		    ex.printStackTrace(pw);
		    _ret=sw.toString();
		}
		catch(Exception e)
		{
			_ret=e.getMessage();
		}
		
		return _ret;
	}
	
	/**
	 * Produces lines such as "Error in[method] => message" at error level or "Info Message :
	 * [method] => message" at info level.
	 */
	private static void createSystemLogs(String method,String message,boolean iserror)
	{
		if(iserror)
		{
		    logger.error(new StringBuilder("Error in[").append(method).append("] => ").append(message).toString());
	    }
		else
		{
			logger.info(new StringBuilder("Info Message : [").append(method).append("] => ").append(message).toString());
		}
	}
	
	
	public static void main(String[] args)
	{
		// Logging is configured from the XML file before the first log call, so every later
		// message uses its appenders.
		Log4jPropertyConfigurator();
		createSystemLogs("main", new StringBuilder().append("main in While Loop : ").append(", Version : ").append(new VersionInfo().getVersioninfo()).toString(), false);
	    createSystemLogs("main", "*****************************************************************************************", false);
	    
	    actioninfodata _actioninfo=new actioninfodata();
	    File dir = new File(_csvfolderpath);
		if (!dir.exists()) 
		{
			dir.mkdirs();
			logger.info(new StringBuilder().append("Folder Created-> ").append(_csvfolderpath).toString());
			logger.info(new StringBuilder().append("Giving rights to folder -> ").append(_csvfolderpath).toString());
			// Opens the folder to all users through the shell; the returned result is kept but not
			// checked.
			_actioninfo=executecommand(new StringBuilder().append("chmod 777 ").append(_csvfolderpath).toString());
		}
		
		
		// The loop ends only when an exception reaches the outer catch, which logs it and breaks
		// out of main.
		while(true)
		{
			try
			{
				List<reportrequest> _reportrequestlist = getreportrequest();
				// getreportrequest returns null only when no connection could be made; with no
				// pending row it returns an empty list, which skips the for loop and reaches the
				// normal sleep.
				if(_reportrequestlist==null)
				{
					logger.info(new StringBuilder().append("No report request found.").toString());
					try 
					{
							logger.info(new StringBuilder().append("No report request found,sleep initiated").append(" For => ").append(_threadsleeptime).toString());
							Thread.sleep( _threadsleeptime);
							logger.info(new StringBuilder().append("No report request found,sleep resumed").append(" After => ").append(_threadsleeptime).toString());
							continue;
					} 
					catch(InterruptedException ex)
					{
					     logger.error(new StringBuilder().append("InterruptedException => ").toString(), ex);
				    }
				}
				
				for(reportrequest _reportrequest : _reportrequestlist)
				{
					// Repeats the SQL null filter, so a request lacking a type or a range is never
					// marked or exported.
					if(_reportrequest.getReporttype()==null || _reportrequest.getReportfrom()== null || _reportrequest.getReportto()==null)
					{
						continue;
					}
					logger.info(new StringBuilder().append("fetching report data : ").append(_reportrequest.getReporttype()).append(", ").append(_reportrequest.getReportfrom()).append(", ").append(_reportrequest.getReportto()).toString());
					// Status 1 marks the row in progress before the export; the query picks only
					// rows whose status is 0 or null, so a failed export leaves the row at 1 and
					// it is not picked again.
					_reportrequest.setReportstatus(1);
					updateDB(_reportrequest);
					_actioninfo=getreportascsv(_reportrequest);
					// Only a run where both psql and tar exit with 0 records the archive path and
					// status 2.
					if(_actioninfo.getStatus()==0)
					{
						logger.info(new StringBuilder().append("Update DB With Filename : ").append(_actioninfo.getData()).toString());
						_reportrequest.setReportfilepath(_actioninfo.getData());
						_reportrequest.setReportstatus(2);
						updateDB(_reportrequest);
					}
				}
				
				/* Sleep */
			    try
			    {
					logger.info("Thread is going to sleep for 5 minutes.");
			        Thread.sleep(_threadsleeptime);
			    }
			    catch (Exception ex)
			    {
			        logger.error(ex.getMessage(),ex);
			    }
			}
			catch(Exception e)
			{
				logger.error(e.getMessage(), e);
				break;
			}
		}
		
	}
	
	
	/**
	 * Each call reloads the config file and opens a new connection that the caller must close. If
	 * reading the settings or loading the driver fails, the URL stays empty, the connect attempt
	 * fails and null is returned rather than an exception.
	 */
	private static java.sql.Connection  getconnection()
	{
		Properties prop = new Properties();
		InputStream input = null;
		String url = "";
		String user = "";
		String password = "";
		String dbdriver = "";
		
		try
		{
			logger.info("in getconnection, Config File Path => /etc/coraltelecom/callserver.manager.conf");
			String _filepath = "/etc/coraltelecom/callserver.manager.conf";
			input = new FileInputStream(_filepath);
			prop.load(input);
			url = prop.getProperty("billing.jdbc.url");
			user = prop.getProperty("db.switchserveruser");
			password = prop.getProperty("db.switchserverpassword");
			dbdriver = prop.getProperty("db.driver");
			__server=url;
			Class.forName(dbdriver);
		}
		catch(Exception e)
		{
			logger.error("Error at getconnection : reading callserver.manager.conf file", e);
			e.printStackTrace();
		}
		
		java.sql.Connection connection = null;
		try
		{
			connection = DriverManager.getConnection(url,user,password);
		}
		catch(SQLException e)
		{
			logger.info(new StringBuilder().append("Failed to make connection!: ").append(url).toString());
		}
		
		if (connection != null)
		{
			logger.debug(new StringBuilder().append("Connected Sucessfully with ").append(url).toString());
		}
		else
		{
			logger.debug(new StringBuilder().append("Failed to make connection :").append(url).toString());
		}
		
		return connection;
	}
	
	private static List<reportrequest> getreportrequest()
	{
		logger.info("in getreportrequest");
		Connection conn=null;
	    PreparedStatement query=null;
	    ResultSet rs=null;
	    List<reportrequest> _reportrequestlist = null;
	    
	    try 
	    {
		    		// A fresh connection is opened per poll; limit 1 with order by createdon
		    		// yields at most one row, so requests are served oldest first.
		    		conn=getconnection();
		            if(conn!=null)
		           {
		            // fetch only one request at a time
		            String _sql = "select id,reporttype,reportfrom,reportto,reportquery from billing.t_reportrequest where coalesce(reportstatus,0)=0 and reporttype is not null and reportfrom is not null and reportto is not null order by createdon limit 1";
		            query = conn.prepareStatement(_sql);
		            rs = query.executeQuery();
		            _reportrequestlist=new ArrayList<>();
		            while (rs.next()) 
		            {
		            	reportrequest _reportrequest = new reportrequest();
		            	_reportrequest.setId(rs.getInt("id"));
		            	_reportrequest.setReporttype(rs.getString("reporttype"));
		            	_reportrequest.setReportfrom(rs.getString("reportfrom"));
		            	_reportrequest.setReportto(rs.getString("reportto"));
		            	_reportrequest.setReportquery(rs.getString("reportquery"));
		            	_reportrequestlist.add(_reportrequest);
		             }
		         }
	    }
	   catch (Exception ex) 
	   {
		   logger.error("Error at getreportrequest: ",ex);
	   } 
	   finally
	   {
			try 
			{
				if(conn!=null)
				{
					conn.close();
				}
				if(query != null)
				{
					query.close();
				}
				if(rs!=null)
				{
				    rs.close();	
				}
			}
			catch (SQLException e) 
			{
				logger.error(new StringBuilder().append("Error at closing connection ==> ").append(e).toString());
				e.printStackTrace();
			}
		}
	   
	        return _reportrequestlist;
		
	}
	
	
	/**
	 * Writes the request's file path and status to its row by id. Statement errors are logged
	 * inside, so the result is false unless closing throws; main ignores it.
	 */
	private static boolean updateDB(reportrequest _reportrequest ) 
	{
		boolean _iserror = true;
		Connection conn=null;
	    PreparedStatement query=null;
	    int rows = 0;
	    try
		{
			logger.info(new StringBuilder().append("DB Update Started ").toString());
			conn=getconnection();
			if(conn!=null)
			{
				try
				{
					String _sql="update billing.t_reportrequest set reportfilepath=?,reportstatus=? where id=?";
					query=conn.prepareStatement(_sql);
					query.setString(1,_reportrequest.getReportfilepath());
					query.setInt(2,_reportrequest.getReportstatus());
					query.setInt(3,_reportrequest.getId());
					rows=query.executeUpdate();
					query.close();
				}
				catch(Exception e)
				{
					logger.error(new StringBuilder().append("Error at updateDB ==> ").append(e).toString());
				}
				finally
				{
					if(query!=null)
					{
						query.close();
					}
					
					if(conn!=null)
					{
						conn.close();
					}
				}
			}
			_iserror = false;
		}
		catch(Exception e)
		{
			logger.error(new StringBuilder().append("Error at updateDB ==> ").append(e).toString());
		}

		return _iserror;
		
	}
	
	
	/**
	 * Builds a psql COPY command chosen by report type and runs it, then tars the CSV. Status 0
	 * with the archive path in data comes only when both commands succeed; an unknown type leaves
	 * the file name empty, so no tar runs and the result keeps its initial values. Any exception
	 * gives status 1 with its text.
	 */
	private static actioninfodata  getreportascsv(reportrequest _reportrequest)
	{
	    actioninfodata _actioninfo=new actioninfodata();
	    actioninfodata _actioninfocmd =new actioninfodata();
		String _csvcmd ="";
		String _tarcmd ="";
		String _server ="127.0.0.1";
		String _dbname ="switch";
		String _csvfilename ="";
		String _zipcsvfilename ="";
		String _reportfrom ="";
		String _reportto = "";
		String _reporttype="";
		String _id = "";
		 
		try
		{
			try
			{
					String[] urlParts = __server.split("//");
					String hostAndRest=urlParts[1];
					String hostParts[]=hostAndRest.split("[:/?]");
				    _server = hostParts[0];	
			}
			catch(Exception ex)
			{
				logger.error(new StringBuilder().append("Error in fetching server : ").append(ex.getMessage()).toString(), ex);
			}
			
			// The stamp is year, abbreviated month, day, hour, minute and second joined by
			// underscores, so each file name carries its request id and creation time.
			DateFormat dateFormat = new SimpleDateFormat("yyyy_MMM_dd_HH_mm_ss");
			Date date = new Date();
			
			_reportfrom=_reportrequest.getReportfrom();
			_reportto = _reportrequest.getReportto();
			_reporttype=_reportrequest.getReporttype();
			_id =_reportrequest.getId().toString();
			if(_reporttype!=null && _reporttype.isEmpty()==false)
			{
				// billing and cdr call a database function with the range as two quoted arguments;
				// each value is SQL-escaped first and then shell-escaped, because it sits in a
				// single-quoted SQL literal inside a double-quoted sh argument.
				if(_reporttype.equalsIgnoreCase("billing"))
				{
					_csvfilename=new StringBuilder().append("billingdata_").append(_id).append("_").append(dateFormat.format(date)).append(".csv").toString();
					_csvcmd=new StringBuilder().append("psql -U postgres -h ").append(_server).append(" -d ").append(_dbname).append(" -c \"copy (select * from billing.fn_gethistoricalbillingdata('").append(escapeForShell(escapeSqlLiteral(_reportfrom))).append("','").append(escapeForShell(escapeSqlLiteral(_reportto))).append("')) to '").append(_csvfolderpath).append("/").append(_csvfilename).append("' DELIMITER ',' HEADER CSV\"").toString();
				}
				else if(_reporttype.equalsIgnoreCase("cdr"))
				{
					_csvfilename=new StringBuilder().append("cdrdata_").append(_id).append("_").append(dateFormat.format(date)).append(".csv").toString();
					_csvcmd=new StringBuilder().append("psql -U postgres -h ").append(_server).append(" -d ").append(_dbname).append(" -c \"copy (select * from billing.fn_gethistoricalcdrdata('").append(escapeForShell(escapeSqlLiteral(_reportfrom))).append("','").append(escapeForShell(escapeSqlLiteral(_reportto))).append("')) to '").append(_csvfolderpath).append("/").append(_csvfilename).append("' DELIMITER ',' HEADER CSV\"").toString();
				}
				else if(_reporttype.equalsIgnoreCase("ACD"))
				{
					// ACD instead wraps the request's stored reportquery in copy (...), passing it
					// through escapeForShell only.
					_csvfilename=new StringBuilder().append("ACD-AgentPerformanceReport_").append(_id).append("_").append(dateFormat.format(date)).append(".csv").toString();					
					_csvcmd=new StringBuilder().append("psql -U postgres -h ").append(_server).append(" -d ").append(_dbname).append(" -c \"copy (").append(escapeForShell(_reportrequest.getReportquery())).append(") to '").append(_csvfolderpath).append("/").append(_csvfilename).append("' DELIMITER ',' HEADER CSV\"").toString();
				}
			}
			
			// Repeats main's folder check, so a folder deleted while the service runs is recreated
			// before the export.
			File dir = new File(_csvfolderpath);
			if (!dir.exists()) 
			{
				dir.mkdirs();
				logger.info(new StringBuilder().append("Folder Created-> ").append(_csvfolderpath).toString());
				logger.info(new StringBuilder().append("Giving rights to folder -> ").append(_csvfolderpath).toString());
				_actioninfocmd=executecommand(new StringBuilder().append("chmod 777 ").append(_csvfolderpath).toString());

			}
			_actioninfocmd=executecommand(_csvcmd);
			// The archive step needs both a zero exit status from psql and a known report type.
			if(_actioninfocmd.getStatus()==0 && !_csvfilename.isEmpty())
			{
				_zipcsvfilename=new StringBuilder().append(_csvfilename).append(".tar.gz").toString();
				// tar gets the absolute CSV path after cd into the folder, so the archive lands
				// next to the CSV as name.csv.tar.gz.
				_tarcmd =new StringBuilder().append("cd ").append(_csvfolderpath).append(" && tar cvfz ").append(_zipcsvfilename).append(" ").append(_csvfolderpath).append("/").append(_csvfilename).toString();
				_actioninfocmd=executecommand(_tarcmd);
				// The result status follows tar's exit status, while data and message are set
				// either way.
				_actioninfo.setStatus(_actioninfocmd.getStatus());
				_actioninfo.setData(new StringBuilder().append(_csvfolderpath).append("/").append(_zipcsvfilename).toString());
				_actioninfo.setMesage("sucess");
			}
		}
		catch(Exception ex)
		{
			logger.error("Error at getreportascsv -> ",ex);
			_actioninfo.setStatus(1);
			_actioninfo.setMesage(new StringBuilder().append("Error at getreportascsv. -> ").append(ex).toString());
		}
		
		return _actioninfo;
	}
	
	// escapes text placed inside a double-quoted sh argument
	private static String escapeForShell(String value)
	{
		// Null is returned as is; when StringBuilder appends it, the command contains the text
		// null.
		if(value == null)
		{
			return null;
		}
		// Backslashes are doubled first so that the escapes added for double quote, dollar and
		// backtick are not doubled again; for example a"b$c becomes a\"b\$c.
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
	}
	
	// escapes text placed inside a single-quoted SQL literal
	private static String escapeSqlLiteral(String value)
	{
		if(value == null)
		{
			return null;
		}
		// Doubles each single quote, e.g. it's becomes it''s, so the value stays inside one SQL
		// string literal.
		return value.replace("'", "''");
	}
	
	/**
	 * Wraps cmd as sh -c, so shell syntax such as && and quoting in the string is handled when it
	 * runs through Runtime.exec.
	 */
	public static String[] readfullcommmand(String cmd)
	  {
	    // using the Runtime exec method:
	    return new String[] {
	      "/bin/sh",                // Executable
	      "-c",                         // Command Switch
	      cmd         // Command to be executed
	    };
	  }
	  
	  //method for execute any command
	  private static actioninfodata executecommand(String cmd)
	  {
	    String line="";
	    String pstr="";
	    int result=-1;
	    actioninfodata _actioninfo = new actioninfodata();
	    
		  try
		  {
			logger.info(new StringBuilder().append("Command For Exceution : -> ").append(cmd).toString());
			String[] finalcommand=readfullcommmand(cmd);
		    logger.info(new StringBuilder().append("Final Command => ").append(finalcommand[0]).append("  ").append(finalcommand[1]).append("  ").append(finalcommand[2]).toString());
		    // waitFor blocks until the command exits, and stdout is read only afterwards.
		    Process p = Runtime.getRuntime().exec(finalcommand);
		    result= p.waitFor();
		    BufferedReader outbuf = new BufferedReader(new InputStreamReader(p.getInputStream()));
		    
		    // Lines are joined with no separator, so multi-line output becomes one string.
		    while ((line =outbuf.readLine())!= null)
		    {
		   	 pstr+=line;
		    }
		    logger.info(new StringBuilder().append("Status -> ").append(result).append(",Message : ").append(pstr).toString());
		    // Any nonzero exit code becomes status 1.
		    _actioninfo.setStatus(result==0?0:1);
		    _actioninfo.setMesage(result==0?"Sucess":"Failed");
		    _actioninfo.setData(pstr);
		    return _actioninfo;
		  } 
		  catch (IOException e) 
		  {
			// An exec or wait failure yields status 1 with whatever output was read so far.
			_actioninfo.setStatus(1);
		    _actioninfo.setMesage("Failed");
		    _actioninfo.setData(pstr);
		    logger.info(new StringBuilder().append("Exception at executecommand :").append(e.getMessage()).toString());
		    logger.error("Exception at executecommand :", e);
		  } 
		  catch (InterruptedException e) 
		  {
			_actioninfo.setStatus(1);
		    _actioninfo.setMesage("Failed");
		    _actioninfo.setData(pstr);
		    logger.info(new StringBuilder().append("Exception at executecommand :").append(e.getMessage()).toString());
		    logger.error("Exception at executecommand :", e);
		  } 
		  
		  return _actioninfo;
	 }
}
