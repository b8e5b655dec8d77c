/*
 * Keeps fax files named in a PostgreSQL CDR table present on local disk and records the outcome
 * back in that table. Each pass of the main loop opens a connection with getconnection and takes
 * the pending row from getfileList. If the file already exists locally, the row is marked Y
 * straight away. Otherwise sendingGetRequest fetches the file from the row's call server,
 * saveToFile writes it, and the row is set to Y or E through updatecdr. The static localipconn is
 * shared across one pass and closed before the 10-second sleep.
 */
package com.welrozo.services;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.apache.tomcat.util.codec.binary.Base64;

public class FileSyncService {

		/**
		 * Pause between polling passes, in milliseconds; 10000 gives one pass roughly every ten
		 * seconds plus the time the pass itself takes.
		 */
		private static int __threadSleep = 10000;
		/**
		 * Holds the connection for the current pass only: main replaces it at the start of each
		 * pass and closes it in the finally block.
		 */
		static Connection localipconn;

		private final static Logger logger = Logger.getLogger(FileSyncService.class);
		static FileSyncService instance = new FileSyncService();

	/**
	 * Any failure to load the XML logging configuration is swallowed, so the service still runs
	 * with whatever log4j setup is already in place.
	 */
	public static void Log4jPropertyConfigurator(String propertyName){
		try {
			DOMConfigurator.configure(propertyName);
		} catch (Exception ex) {
		}
	}

	/**
	 * With isError set, writes at error level; otherwise writes at info level, with the method
	 * name in brackets in both cases.
	 */
	private static void createSystemLogs(String p_method, String p_message,boolean isError){
		if(isError)
			
			logger.error("Error in[" + p_method + "] => " +p_message);	
		else
			logger.info("Info Message" + " : [" + p_method + "] => " +p_message);		
	}

	/**
	 * Returns the full stack trace as text so it can go into a single log call; if printing the
	 * trace fails, that second exception's message is returned instead.
	 */
	public static String Log4jPrintStackTrace(final Exception ex){
		String _ret = "";
		try {
			final StringWriter sw = new StringWriter();
			final PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			_ret = sw.toString();
		} catch (final Exception ex1) {
			_ret = ex1.getMessage();
		}
		return _ret;
	}

		/**
		 * The outer catch is reached only by an exception thrown outside the per-pass try/catch,
		 * such as an interrupted sleep or a failing close in the finally block, and it ends the
		 * loop and the program.
		 */
		public static void main(String[] args) throws SQLException {

			try
			{

				Log4jPropertyConfigurator("/etc/coraltelecom/FileDownloaderlog4j.xml");
				
				createSystemLogs("main" , "main in While Loop : , Version : " + new VersionInfo().getVersioninfo() , false);
				createSystemLogs("main" , "*****************************************************************************************", false);

				while(true)
				{
					
					try {
						// A missing properties file surfaces here as an IOException; it is logged
						// and localipconn keeps its previous, already-closed value, so this pass
						// does no work.
						localipconn = getconnection();
						
					}
					catch (Exception ex) {
						createSystemLogs("main" , "Error in Creating Database Connection => "+ ex, true);
						logger.error(Log4jPrintStackTrace(ex));
					}

					

					try
					{
						if (localipconn != null) {

							// A null result means the statement could not be prepared and an empty
							// list means no pending row; both lead to the same log line.
							List<rowfileupdateservice> _rowcdrlist = getfileList(localipconn);
							if(_rowcdrlist != null)
							{
								if (_rowcdrlist.size() > 0) {

									for(rowfileupdateservice rowfileupdateservice : _rowcdrlist )
									{
										String fileName=rowfileupdateservice.getCc_record_filename();
										long cdrid = rowfileupdateservice.getId();
										// The SQL filters out null and blank ipaddress values, so
										// trim() here always has a string to work on.
										String callServerIp = rowfileupdateservice.getIpaddress().trim();


										// A file found on disk only needs its row marked Y; no
										// HTTP request is made for it.
										if(checkfileexists(fileName))
										{
											createSystemLogs("main" , "File "+fileName+" exist on local server", false);

											updatecdr(localipconn, "Y", "", cdrid);
										}
										else {
											createSystemLogs("main" , "File "+fileName+" does not exist on Local Server!", false);

											sendingGetRequest(localipconn, callServerIp,fileName,cdrid);
										}
									}


								} else {
									createSystemLogs("main" , "No CDR Record Found for Downloading Fax File.", false);
								}
							}
							else {
								createSystemLogs("main" , "No CDR Record Found for Downloading Fax File.", false);
							}

						} else {
							createSystemLogs("main" , "Error in Creating Database Connection => ", true);
						}

					} catch (Exception ex) {
						// errors of this cycle are ignored; the loop goes on after the sleep
					} finally {

						// Closing after every pass means the next pass always opens a fresh
						// connection from the properties file.
						if (localipconn != null) {
							localipconn.close();
						}
					}
						//milliseconds to sleep
						Thread.sleep(__threadSleep);
						createSystemLogs("main" , "Thread was Slept for => " + Integer.toString(__threadSleep) ,false);
				}    
			}
			catch(Exception ex)
			{
				createSystemLogs("main" ,ex.getMessage() + "", true);
				logger.error(Log4jPrintStackTrace(ex));
			}
		}

		public static List<rowfileupdateservice> getfileList(Connection localipconn) {

			List<rowfileupdateservice> returnValue = null;
			PreparedStatement query = null;
			ResultSet rs;
			rowfileupdateservice row = null;

			if(localipconn != null) {
				try {
					// SYSTEM CDR Table Read
					String _sql = "select a.id,b.ipaddress,a.uuid,a.cc_record_filename,b.servercode from pbx.t_cdr a inner join pbx.m_nodeconfiguration b on a.servercode=b.servercode where coalesce(coral_app,'')='RecFax' and isfiledownloaded = 'N' and  coalesce(cc_record_filename,'') <> '' and coalesce(ipaddress,'') <> ''  order by a.id desc limit 1;";

					// The query picks rows with coral_app RecFax, isfiledownloaded N, and a
					// non-blank file name and server IP. It orders them by descending id and uses
					// limit 1, so each pass handles at most the single newest pending row.
					query = localipconn.prepareStatement(_sql);

					// The list is created before executeQuery, so a failure there returns an empty
					// list, while a failure in prepareStatement leaves the result null.
					returnValue = new ArrayList<rowfileupdateservice>();

					rs = query.executeQuery();

					while (rs.next()) {
						row = new rowfileupdateservice();
						row.setCc_record_filename(rs.getString("cc_record_filename"));
						row.setIpaddress(rs.getString("ipaddress"));
						// The id is read as an int and widened to long when main passes it on to
						// updatecdr.
						row.setId(rs.getInt("id"));
						row.setUuid(rs.getString("uuid"));
						row.setServercode(rs.getString("servercode"));

						returnValue.add(row);

					}

					query.close();
					rs.close();

				} catch (SQLException ex) {

					createSystemLogs("getfileList" , "Sql Query Fired : " + query,true);
					createSystemLogs("getfileList" , ex.getMessage(),true);
					logger.error(Log4jPrintStackTrace(ex));

				} finally {
					try {
						// query is still null if prepareStatement threw.
						if (query != null)
							query.close();

					} catch (SQLException ex) {
						createSystemLogs("getfileList" , ex.getMessage(),true);
						logger.error(Log4jPrintStackTrace(ex));

					}    	    
				}
			}
			else
			{
				logger.error("Local Connection could not stablished !");
			}
			return returnValue;
		}


		/**
		 * Writes the status and error text for one CDR id. sendingGetRequest and saveToFile use E
		 * with a message, and main and sendingGetRequest use Y with an empty message. SQL failures
		 * are only logged, so callers cannot tell whether the row changed.
		 */
		public static void updatecdr(Connection conn, String status, String filedownloadingerror, long _id)
		{

			PreparedStatement query = null;

			if(conn != null)
			{
				try {

					String _sql = "update pbx.t_cdr set isfiledownloaded = ?, filedownloadingerror = ? where id=? ";


					query = conn.prepareStatement(_sql);
					query.setString(1, status);
					query.setString(2, filedownloadingerror);
					query.setLong(3, _id);

					query.executeUpdate();


					createSystemLogs("updatecdr" , "t_cdr updated Succefully. Values => " + status + ", "+ filedownloadingerror+", "+_id , false);

				} catch (SQLException ex) {

					createSystemLogs("updatecdr" , ex.getMessage(),true);
					logger.error(Log4jPrintStackTrace(ex));


				} finally {
					try {

						if (query != null)
							query.close();

					} catch (SQLException ex) {
						createSystemLogs("updatecdr" , ex.getMessage(),true);
						logger.error(Log4jPrintStackTrace(ex));
					}    	    
				}


			}
		}

		/**
		 * Reads the URL, user and password from the properties file on each call and returns null
		 * if the database refuses the connection. The caller must close the returned connection.
		 */
		public static Connection getconnection() throws IOException {


			Properties prop = new Properties();
			InputStream input = null;
			String url ="";
			String user="";
			String password = "";


			try {

				String _filepath = "/etc/coraltelecom/callserver.manager.conf";

				input = new FileInputStream(_filepath);

				// load a properties file
				prop.load(input);

				url = prop.getProperty("db.switchserverurl");
				user = prop.getProperty("db.switchserveruser");
				password = prop.getProperty("db.switchserverpassword");

				// A missing driver class is only logged; execution still falls through to the
				// DriverManager.getConnection attempt.
				Class.forName("org.postgresql.Driver");

			} catch (ClassNotFoundException ex) {
				createSystemLogs("getconnection" , ex.getMessage(),true);
				logger.error(Log4jPrintStackTrace(ex));
			}
			
			Connection connection = null;
			try
			{

				connection = DriverManager.getConnection(url,user, password);

				createSystemLogs("getconnection" , "Connected with : " + url , false);
			}
			catch (SQLException ex)
			{
				// This failure is logged at info level, with the stack trace following at error
				// level.
				createSystemLogs("getconnection" , "Failed to make connection!" + url , false);

				logger.error(Log4jPrintStackTrace(ex));
			}
			return connection;

		}


		/**
		 * Relative names resolve against the working directory. File.exists is also true for a
		 * directory of that name, and with no exception possible here the catch leaves the result
		 * at false.
		 */
		public static boolean checkfileexists(String source_file_name)
		{

			boolean filecheck = false; 
			try{

				File sourcefile = new File(source_file_name); 
				if(sourcefile.exists()){
					filecheck = true;
				}
				else {
					filecheck = false;
				}

			}
			catch(Exception ex)
			{
				createSystemLogs("checkfileexists" ,"Error : " + ex.getMessage() , true);
				logger.error(Log4jPrintStackTrace(ex));
			}

			return filecheck;
		}

		// HTTP GET request
		public static void sendingGetRequest(Connection conn, String callserverip, String filename, long cdrid) throws Exception, FileNotFoundException {


			HttpURLConnection con;
			// Requests the file from the call server's port 8060 and saves it under the same path
			// locally. The row is marked E on a non-200 reply; a connection error or timeout is
			// only logged, which leaves the row at N so a later pass tries it again.
			try {
				String port = "8060";

				String _url = "http://"+callserverip +":"+port+"/api/getfile/fax";
				String _reponsefail = "File not Found";

				

				 if ( ! filename.isEmpty() )
				 {
					 // The path is sent as URL-safe Base64 of the name's bytes in the platform
					 // charset, so slashes and spaces in it need no further escaping in the query
					 // string.
					 _url += "?filepath=" + encodeMessage(filename);
				 }
				 
				URL url = new URL(_url);
				
				createSystemLogs("sendingGetRequest" , "Final URL :"+ url,false);
				con = (HttpURLConnection) url.openConnection();

				// optional default is GET
				
				con.setRequestMethod("GET");
				// Both the connect and read limits are 30 seconds, so one unreachable server
				// delays the pass by at most about that long per phase.
				con.setConnectTimeout(30000);
				con.setReadTimeout(30000);
				
				
				if (con.usingProxy ()) {
					createSystemLogs("sendingGetRequest" , "HttpURLConnection not found !! !",false);
					
				  }

				//add request header
				con.setRequestProperty("User-Agent", "");

				// getResponseCode sends the request; any reply other than 200, including
				// redirects, goes to the E branch.
				int responseCode = con.getResponseCode();

				if (responseCode == 200) // success
				{ 
					createSystemLogs("sendingGetRequest" , "Response Code IS : "+responseCode,false);

					try {
						// The row is marked Y only after saveToFile returns. saveToFile marks E
						// and throws when the file cannot be written, so Y is then skipped.
						saveToFile(conn,con.getInputStream(),filename,cdrid);
						updatecdr(conn, "Y", "", cdrid);
					} catch (IOException ex) {
						createSystemLogs("sendingGetRequest" , ex.getMessage(), true);
						logger.error(Log4jPrintStackTrace(ex));
					}
				} else {  
					createSystemLogs("sendingGetRequest" , "File Not Found Exception!!", false);
					updatecdr(conn, "E", _reponsefail, cdrid);
				}
			} catch (Exception ex) {

				createSystemLogs("sendingGetRequest" , ex.getMessage(),true);
				logger.error(Log4jPrintStackTrace(ex));
			}
		}    


		/**
		 * Creates the parent directory if needed, then streams the HTTP body into the target path,
		 * replacing any existing file. Any failure marks the row E with the exception message and
		 * is rethrown as an IOException, so the caller does not go on to mark it Y.
		 */
		private static void saveToFile(Connection conn, InputStream inStream, String target,long cdrid) throws IOException {
			
			createSystemLogs("saveToFile" , "In saveToFile Function",false);

			BufferedWriter bufferedWriter = null;

			try { 

				File targetFile = new File(target);

				
				// A target name with no parent directory makes getParentFile null, which throws
				// here and ends in the E branch below.
				if (!targetFile.getParentFile().exists())
				{
					createSystemLogs("saveToFile" , "Parent Folder does not exist, Creating Folder : " +targetFile.getParentFile().getPath(),false);
					// The returned status is not checked; if the directory is still missing,
					// opening the FileOutputStream fails and the row is marked E.
					CreateDirectory(targetFile.getParentFile().getPath());

					createSystemLogs("saveToFile" , "Folder Created : " +targetFile.getParentFile().getPath(),false);
				}


				InputStream inputStream = null;
				OutputStream outputStream = null;

				try {
					// write the response stream to a FileOutputStream + target
					outputStream = new FileOutputStream(new File(target));

					int read = 0;
					byte[] bytes = new byte[1024];

					// Copies in 1024-byte chunks until the stream ends; a failed or partial copy
					// is rethrown, so the outer catch marks the row E.
					while ((read = inStream.read(bytes)) != -1) {
						outputStream.write(bytes, 0, read);
					}

					createSystemLogs("saveToFile" , "File Saved Successfully in => "+target,false);

				} catch (IOException ex) {
					createSystemLogs("saveToFile" , ex.getMessage(),true);
					logger.error(Log4jPrintStackTrace(ex));
					throw ex;

				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException ex) {
							createSystemLogs("saveToFile" , ex.getMessage(),true);
							logger.error(Log4jPrintStackTrace(ex));
						}
					}
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (IOException ex) {
							createSystemLogs("saveToFile" , ex.getMessage(),true);
							logger.error(Log4jPrintStackTrace(ex));
						}

					}
				} 

			} catch (Exception ex) {

				// The same exception can reach this point after the inner catch has already logged
				// it, so one failure may appear twice in the log.
				updatecdr(conn, "E", ex.getMessage(), cdrid);
				createSystemLogs("saveToFile" , ex.getMessage(),true);
				logger.error(Log4jPrintStackTrace(ex));
				throw new IOException(ex.getMessage(), ex);

			}
			finally {
				try {
					if (bufferedWriter != null) {
						bufferedWriter.close();
					}
				} catch (Exception ex) {
					createSystemLogs("saveToFile" , ex.getMessage(),true);
					logger.error(Log4jPrintStackTrace(ex));
				}
			}

		}



		/**
		 * Wraps a command string so /bin/sh interprets it, allowing the single-quote escaping that
		 * CreateDirectory builds.
		 */
		public static String[] readfullcommmand(String cmd) {
			return new String[] { "/bin/sh", "-c", cmd };
		}


		/**
		 * Status 0 with a success message is set once the mkdir process has finished; status 1 is
		 * set only when a Java exception occurs. The exit value of the shell is not read.
		 */
		public static actionInfo CreateDirectory(String directoryPath)
		{
			
			actionInfo _acInfo = new actionInfo();
			String data = "";
			String line = "";
			try
			{
				// the path is single-quoted so the shell takes it literally
				String cmd = "mkdir -p '" + directoryPath.replace("'", "'\\''") + "'";

				// Each embedded single quote becomes '\'' so the shell still sees one literal
				// argument; for example, a'b is passed as 'a'\''b'.
				String[] finalcommand = readfullcommmand(cmd);
				logger.info("Final Command => " + finalcommand[0] +"  "+finalcommand[1]+"  "+finalcommand[2]);
				Process p = Runtime.getRuntime().exec(finalcommand);
				p.waitFor();

				BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));

				// Each new line is prepended, so data holds the output lines in reverse order.
				while ((line = br.readLine()) != null)
					data = line + "\n" + data;
				
				logger.info("data : " + data );
				System.out.println("data : " + data);
				p.destroy();

				_acInfo.setStatus(0);
				_acInfo.setMessage("Directory Created Sucessfully.");
				logger.info("Directory Created Sucessfully.");
				_acInfo.setData(data);

				return _acInfo;
			}
			catch(Exception ex)
			{
				_acInfo.setStatus(1);
				_acInfo.setMessage("Exception in CreateDirectory :" + ex.getMessage());
				logger.info("Exception in CreateDirectory :" + ex.getMessage());
			}
			return _acInfo;
		}

		private static String encodeMessage(String p_message)
	    {
	        String _ret = "";
	        
	        try
	        {
	        	// Uses the URL-safe alphabet, - and _ instead of + and /, and omits the = padding,
	        	// so the value can sit in the query string unchanged.
	        	byte[] bytesEncoded = Base64.encodeBase64URLSafe(p_message.getBytes());
	        	_ret =  new String(bytesEncoded );
	        }
	        catch(Exception ex)
	        {
	            // If encoding fails, the raw name is returned and then appended to the URL as it
	            // is.
	            _ret = p_message;  
	            logger.error("Error in encodeMessage : , Error : => " + ex.getMessage());
	        }
	        return _ret;
	    }
	}
