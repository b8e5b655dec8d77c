/*
 * Runs forever as a batch loader: each pass reads a billing server address from a configuration
 * database, opens a connection to that server, lists the call-detail log files in a fixed
 * directory, parses each file's lines into records and inserts the new ones into a table, then
 * deletes the file or moves it to a failed folder. main drives the loop; getserverip and
 * getconnection fetch the address, getconnectionserverip and replaceurlip build the target
 * connection, getPendingTMGCDR lists files, ProcessTMGCDRFiles parses one file and hands its
 * records to insertdata, and movefile disposes of the file by outcome. The one connection opened
 * in each pass is shared by every file in that pass and closed before the ten-second sleep.
 * Records travel as instances of the inner class, which is not static and so must be created
 * through the static parser instance.
 */
package com.welrozo.services;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Only the parser field below creates an instance; every working method is static.
 */
public class TransitDataParser {
	@SuppressWarnings("all")
	private static final Logger logger = Logger.getLogger(TransitDataParser.class);	
	
	/**
	 * Sole outer instance, needed so static methods can create inner rowreadfile objects with
	 * parser.new.
	 */
	static TransitDataParser parser =  new TransitDataParser();
	/**
	 * Number of files handled before main pauses ten seconds mid-batch; with 250 files found,
	 * pauses come after the 100th and 200th.
	 */
	private static int fileToBeProcessed = 100;
	

	
	// Configuring The log4j  Properties dynamically.
	public static void Log4jPropertyConfigurator() {
		// Any failure to load the XML logging setup is ignored and startup continues.
		try {
			DOMConfigurator.configure("/etc/coraltelecom/TMGParserlog4j.xml");
		} catch (Exception ex) { ; }
	}

	
	// printing stacktrace
	public static String Log4jPrintStackTrace(Exception ex) {
		// Returns the full stack trace as text; if rendering it throws, the message of that second
		// exception is returned instead.
		String _ret = "";
		try {
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			_ret = sw.toString();
		} catch (Exception exx) {
			_ret = exx.getMessage();
		}
		return _ret;
	}

	
	// Generic Log4j System to dynamically log the error with Methodname and anyinfo if required.
	private static void createSystemLogs(String method, String message, boolean iserror) {
		// The flag picks error or info level, and the method name is wrapped in brackets, e.g.
		// ("main", "x", false) logs Info Message : [main] => x.
		if (iserror) {
			logger.error("Error in[" + method + "] => " + message);
		} else {
			logger.info("Info Message : [" + method + "] => " + message);
		}
	}

	/**
	 * Collects the entries of dir that match the glob, in directory listing order, and logs their
	 * count and the elapsed time. An IOException while opening or reading the directory is logged
	 * rather than thrown, and whatever was gathered so far is returned.
	 */
	public static List<Path> getPendingTMGCDR(Path dir, String glob) throws IOException {
		logger.info("In Function getPendingTMGCDR. For getting CDR Log Files");
		List<Path> entries = new ArrayList<Path>();
		long start = System.currentTimeMillis();
		// try-with-resources closes the stream even if iteration fails.
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, glob)) {
			for (Path entry : stream) {
				entries.add(entry);
			}
			stream.close();
			logger.info("DirectoryStream Closed");
			long stop = System.currentTimeMillis();
			logger.info("Elapsed Time in retrieving : " + entries.size() + " Files From Dir. => " + dir + " => " + (stop - start) + " ms");
		} catch (IOException ex) {
			logger.error("Error in Retreiving Files from Directory => getEntries()", ex);
		}
		return entries;
	}
	
	// parser function
		private static void ProcessTMGCDRFiles(File file, Connection billingserveripconn) {
		List<rowreadfile> _rowcdrlist;
		Integer _cdrcount;
		BufferedReader br = null;
		boolean _ret;
		try {
			br = new BufferedReader(new FileReader(file));
			String line;
			_cdrcount = 0;
			_rowcdrlist = new ArrayList<rowreadfile>();
			while ((line = br.readLine()) != null) {
				if(!line.equalsIgnoreCase("")){
				// Leading spaces give an empty first field that shifts the count; e.g. a 12-token
				// line starting with a space splits into 13 fields and is skipped.
				String[] data = line.split(" +");
				// A line is a record only if splitting on runs of spaces gives 10 or 12 fields. In
				// the 10-field form column2 is not split into slot and channel, and there is no
				// column3 or column4. Any other count, or a duration that is not a number, is logged and skipped.
				try{
				if(data.length == 10){
				rowreadfile _rowcdr = parser.new rowreadfile();
				_cdrcount++;
				// The first two tokens are date and time, joined into the end timestamp in the
				// yyyy-MM-dd HH:mm:ss form that getstarttime and later Timestamp.valueOf expect.
				String end_stamp = data[0].trim()+" "+data[1].trim();
				_rowcdr.setEnd_stamp(end_stamp);
				_rowcdr.setRemote_server_ip(data[2].trim());
				_rowcdr.setUuid(data[3].trim());
				_rowcdr.setDataformat(data[4].trim());
				_rowcdr.setColumn1(data[5].trim());
				_rowcdr.setColumn2(data[6].trim());
				_rowcdr.setCaller_id_number(data[7].trim());
				_rowcdr.setDestination_number(data[8].trim());
				// A non-numeric duration throws here, and the half-built record is dropped because
				// it is added to the list only at the end.
				_rowcdr.setDuration(Integer.parseInt(data[9].trim()));
				// Start time is end time minus duration seconds; if the time cannot be parsed,
				// getstarttime returns an empty string and the insert of this record later fails.
				String start_stamp=getstarttime(data[0].trim()+" "+data[1].trim(),data[9].trim());
				_rowcdr.setStart_stamp(start_stamp);
				_rowcdr.setAnswer_stamp(null);
				// Only calls with a positive duration count as answered, with answer time equal to
				// start time; otherwise answer_stamp stays null and is stored as SQL NULL.
				if(Integer.parseInt(data[9].trim())>0){
					_rowcdr.setAnswer_stamp(start_stamp);
				}
				_rowcdr.setFilename(file.getName());
				// The raw line is kept so the stored row carries its source text.
				_rowcdr.setPacketdata(line);
				_rowcdrlist.add(_rowcdr);
				}else if(data.length == 12){
				rowreadfile _rowcdr = parser.new rowreadfile();
				_cdrcount++;
				String end_stamp = data[0].trim()+" "+data[1].trim();
				_rowcdr.setEnd_stamp(end_stamp);
				_rowcdr.setRemote_server_ip(data[2].trim());
				_rowcdr.setUuid(data[3].trim());
				_rowcdr.setDataformat(data[4].trim());
				_rowcdr.setColumn1(data[5].trim());
				_rowcdr.setColumn2(data[6].trim());
				try{
					Integer _slot = 0;
					Integer _channel = 0;
					if(_rowcdr.getColumn2() != null && !_rowcdr.getColumn2().isEmpty()){
						// column2 holds a combined index; e.g. 70 gives channel 70 % 32 = 6 and
						// slot 70 / 32 = 2. An empty value leaves both at 0, while a non-number is
						// logged here and leaves slot and channel null without dropping the
						// record.
						_channel = Integer.parseInt(_rowcdr.getColumn2())%32;
						_slot = Integer.parseInt(_rowcdr.getColumn2())/32;
					}
					// Negative values fail these checks and stay null; e.g. -40 gives slot -1 and
					// channel -8, so neither is set.
					if(_slot>=0)
						_rowcdr.setSlot(_slot);
					if(_channel >=0)
						_rowcdr.setChannel(_channel);
				}catch(Exception ex){
					logger.error("Error at Main loop , fetching channel, slot logic",ex);
				}
				// In the 12-field form caller, destination and duration sit two places further
				// right to make room for column3 and column4.
				_rowcdr.setColumn3(data[7].trim());
				_rowcdr.setColumn4(data[8].trim());
				_rowcdr.setCaller_id_number(data[9].trim());
				_rowcdr.setDestination_number(data[10].trim());
				_rowcdr.setDuration(Integer.parseInt(data[11].trim()));
				String start_stamp=getstarttime(data[0].trim()+" "+data[1].trim(),data[11].trim());
				_rowcdr.setStart_stamp(start_stamp);
				_rowcdr.setAnswer_stamp(null);
				if(Integer.parseInt(data[11].trim())>0){
					_rowcdr.setAnswer_stamp(start_stamp);
				}
				_rowcdr.setFilename(file.getName());
				_rowcdr.setPacketdata(line);
				_rowcdrlist.add(_rowcdr);
				}else{
					// Lines of any other field count are logged only at debug level, so they leave
					// no trace at higher levels.
					logger.debug("Inappropriate Packet received . file : "+file.getAbsolutePath());
				}
				}catch(NumberFormatException ex){
					logger.debug("Inappropriate Packet received . file : "+file.getAbsolutePath());
				}
				
				
			}
			}
			// The reader is closed before the file is deleted or moved; if closing throws, the
			// method returns and the file stays in the input directory for the next pass.
			try{
				if(br != null){
					br.close();
				}
			}catch(Exception ex){
				logger.error("Exception in Closing Buffer => "+ex);
				return;
			}
			

			try {
				
				// An empty list means no line matched either form, and the file goes to failed
				// without touching the database.
				if(_rowcdrlist.size()>0){
					// insertdata returns true if at least one row was inserted and none failed, so a
					// file whose records all already exist is treated as failed.
					_ret = insertdata(billingserveripconn, _rowcdrlist);
					if (_ret){
						logger.debug("File " + file.getName() +" Start for moving");
						movefile(file, "success");
					} else {
						logger.debug("File " + file.getName() +" Start for moving");
						movefile(file, "failed");
					}	
				}else{
					movefile(file, "failed");
				}
				
			} catch (Exception ex) {
					logger.error("Exception in ProcessTMGCDRFiles => "+ex);
					movefile(file, "failed");
			}

		} catch (Exception ex) {
				// Any read error, such as a missing or unreadable file, lands here and also sends
				// the file to failed.
				logger.error("Exception in ProcessTMGCDRFiles => "+ex);
				movefile(file, "failed");
		}
	}
	
	
	// main function
	public static void main(String[] args) {
		// Logging is configured before the first log call so the loop's messages use the XML
		// setup.
		Log4jPropertyConfigurator();
		try {
		
		createSystemLogs("main", "TransitDataParser Started **********************************************", false);
		
		Connection billingserveripconn = null;
		rowreadfile serverIpRow=null;
    	List<Path> pathOfTMGCDR = new ArrayList<Path>();

	    // The input directory is fixed; only files matching the glob used below are taken from it.
	    Path dir = FileSystems.getDefault().getPath("/var/log/coralswitch/tmglogs/tmgcdr/");		
		// i counts files since the last mid-batch pause and carries across passes; fileProcessed
		// and start are never reset, so the processed total and elapsed time are cumulative since
		// startup.
		int i = 0;
		long totalFileFound = 0, fileProcessed = 0;
		long start = System.currentTimeMillis();
		
		// Each pass looks up the address again and opens a new billing connection, so a changed
		// address in the configuration table takes effect on the next pass.
		while (true) {
			try {
				createSystemLogs("main", "main in While Loop : " + ", Version : " + new VersionInfo().getVersioninfo(), false);
				serverIpRow = getserverip();
				// Without an address the pass does nothing but close and sleep.
				if(serverIpRow != null && !serverIpRow.getServerip().isEmpty()){
				logger.info("Billing Server Ip :=> "+serverIpRow.getServerip());
				billingserveripconn = getconnectionserverip(serverIpRow.getServerip());
				// A failed connection waits ten seconds and retries; continue skips the close step
				// and the second sleep below.
				if(billingserveripconn == null){
						logger.info("No DB Connection established so the Thread is going to sleep for 10000 : ");
						Thread.sleep(10000);
					continue;
				}
				try {
					// Getting the list of pending CDR files from the directory.
					
					pathOfTMGCDR = getPendingTMGCDR(dir, "{tmgdata_debug.log.*}");
					if (pathOfTMGCDR != null) {
						totalFileFound = pathOfTMGCDR.size();
						if (totalFileFound > 0) {
							logger.info(pathOfTMGCDR.size() + " TMGCDR Files Found for further processing.");
	
							// Files are processed one at a time on the same connection; an
							// exception from one file is logged and the loop moves to the next.
							for (Path path : pathOfTMGCDR) {
								fileProcessed++;
								i++;
								logger.info("Total File Processed Till Now => " + fileProcessed);
								try {
	
									logger.info("Sending TMGCDR File To Billing Server For Processing");
									ProcessTMGCDRFiles(path.toFile(), billingserveripconn);
									
	
								} catch (Exception ex) {
									logger.debug("Failed in ProcessTMGCDRFiles Function");
									logger.error(ex);
									
								}
	
								// Pauses every fileToBeProcessed files, counted across passes,
								// then restarts the count.
								if (i >= fileToBeProcessed) {
									logger.info("=>" + i);
									i = 0;
									logger.info("Thread is going to sleep for 10000 ms after processing : "
											+ fileToBeProcessed + " file(s)");
									Thread.sleep(10000);
								}
							}
						} else
							logger.info("ZERO(0) TMG CDR Files Found for further processing.");
					}
	
				} catch (Exception ex) {
					logger.debug("Failed in Retrieving/Processing file");
					logger.error(ex);
				}
				long stop = System.currentTimeMillis();
				logger.info("Total Elapsed Time to Process : " + totalFileFound + " Files. => " + (stop - start)
						+ " ms");
				}
			} catch (Exception ex) {
				logger.debug("Filed to read file");
				logger.error(ex);
			}
			
			
			// The billing connection is closed at the end of every pass, and a new one is opened
			// at the start of the next.
			try {
				if (billingserveripconn != null) {
					billingserveripconn.close();
				}
			} catch (Exception ex) {
				logger.error("Error in Closing the Database => " + ex);
			}
			logger.info("Thread is going to sleep for 10000 ms");
			Thread.sleep(10000);
		}
		} catch (Exception ex) {
			// An exception reaching here, such as an interrupted sleep at the end of a pass, ends
			// the loop and main.
			logger.debug("Filed to read file");
			logger.error(ex);
		}
	}
	
		/**
		 * Opens the connection to the configuration database with URL, user and password from the
		 * properties file. A failed connection is logged and null is returned, while a missing
		 * properties file throws its IOException to the caller.
		 */
		public static Connection getconnection() throws IOException {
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
	 			// The driver is loaded only after the properties are read; if it is missing, this
	 			// is printed and the connect attempt below still runs.
	 			Class.forName("org.postgresql.Driver");
	 		} catch (ClassNotFoundException e) {
	 			System.out.println("Where is your PostgreSQL JDBC Driver? Include in your library path!");
	 			e.printStackTrace();
	 		}
	 
	 		Connection connection = null;
	 		try {
	 			connection = DriverManager.getConnection(url, user, password);
	 		} catch (SQLException e) {
	 			logger.debug("Failed to make connection!" + url);
	 			e.printStackTrace();
	 		}
	 
	 		if (connection != null) {
	 			logger.debug("Connected Sucessfully with " + url);
	 		} else {
	 			logger.debug("Failed to make connection!" + url);
	 			}
			return connection;
		}
		
		/**
		 * Builds the billing connection from the same properties file as getconnection, but loads
		 * the driver class named in the file and swaps the first dotted-quad address in the URL
		 * for ip, so only the host changes. Returns null when connecting fails.
		 */
		public static Connection getconnectionserverip(String ip) throws IOException {
			Properties prop = new Properties();
			InputStream input = null;
			String sip_url = "";
		 	String user = "";
		 	String password = "";
		 	String sip_driver = "";
			try {
				String _filepath = "/etc/coraltelecom/callserver.manager.conf";
				input = new FileInputStream(_filepath);
				prop.load(input);
				user = prop.getProperty("db.switchserveruser");
				password = prop.getProperty("db.switchserverpassword");
				sip_driver = prop.getProperty("db.sipjdbcdriver");
				sip_url = prop.getProperty("db.switchserverurl");
				Class.forName(sip_driver);
			} catch (ClassNotFoundException e) {
				logger.debug("PostgreSQL JDBC Driver not loaded.");
				logger.error(e);
			}
			// Runs even when the driver load failed; a null URL from a missing property comes back
			// from replaceurlip as an empty string.
			sip_url = replaceurlip(sip_url,ip);
			Connection connection = null;
			try {
				connection = DriverManager.getConnection(sip_url, user, password);
			} catch (SQLException e) {
				logger.debug("Connection Failed!" + sip_url);
				logger.error(e);
			}
		 
			if (connection != null) {
				logger.debug("Connected Sucessfully with " +"billingserverip: " +sip_url);
			} else {
				logger.debug("Connection Failed!" + sip_url);
			}
			return connection;
		}
		
		public static String replaceurlip(String sip_url, String _ip) {
			String uri = "";
			try {
				uri = sip_url.replaceFirst("\\d+\\.\\d+\\.\\d+\\.\\d+", _ip );
			} catch(Exception e) {
				e.printStackTrace();
			}
			return uri;
		}	
		
		/**
		 * Reads billing_server_ip from the configuration table; when the query returns several
		 * rows, the value from the last one is kept.
		 */
		public static rowreadfile getserverip() throws SQLException {
			List<rowreadfile> returnValue = null;
			Connection conn = null;
			PreparedStatement query = null;
			ResultSet rs = null;
			rowreadfile row = parser.new rowreadfile();
			try {
				conn = TransitDataParser.getconnection();
				if(conn != null){
				// coalesce turns a NULL column into an empty string, which the check below maps to
				// 127.0.0.1.
				String _sql = "select coalesce(billing_server_ip,'') billing_server_ip from pbx.m_systemconfigs";
				query = conn.prepareStatement(_sql);
				rs = query.executeQuery();
				while (rs.next()) {
					row.setServerip(rs.getString("billing_server_ip"));
				}
				}
				if(row!= null && row.getServerip().isEmpty()){
					 row.setServerip("127.0.0.1");
				 }
			} catch(SQLException e) {
				e.printStackTrace();
				logger.error(e.getMessage());
			} catch(Exception e){
				e.printStackTrace();
				logger.error(e.getMessage());
			}
			finally {
				try {
					rs.close();
					conn.close();
					query.close();
				} catch(SQLException e) {
					e.printStackTrace();
					logger.error(e.getMessage());
				}
			}
			return row;
		}	
		
		/**
		 * Subtracts duration seconds from endtime and formats the result in the same pattern; e.g.
		 * 00:00:30 with 45 gives 23:59:45 of the previous day, because Calendar carries a negative
		 * seconds value back through minutes, hours and days. An unparsable time or non-numeric
		 * duration is logged and an empty string is returned.
		 */
		public static String getstarttime(String endtime, String duration) {
			Calendar calendar = null;
			SimpleDateFormat format1=null;
			String formatted="";
			try {
				format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(endtime);
				calendar = Calendar.getInstance();
       			calendar.setTime(date);
       			calendar.set(Calendar.SECOND, calendar.get(Calendar.SECOND)-Integer.parseInt(duration));
       			formatted=format1.format(calendar.getTime());
    		} catch(ParseException pe) {
				pe.printStackTrace();
				logger.error(pe.getMessage());
			} catch(Exception e){
				e.printStackTrace();
				logger.error(e.getMessage());
			}
			return formatted;
		}
		
	
	/**
	 * Inserts each record not yet present by uuid and returns true once any insert succeeds, unless
	 * one fails. It returns false on a null connection.
	 */
	public static boolean insertdata(Connection billingserveripconn, List<rowreadfile> rows) {
		boolean _ret = false;
		boolean _failed = false;
		// Prepared Statement Variable initialization.
		PreparedStatement query = null;
		if(billingserveripconn != null){
		try {
			
			logger.debug("DB Insert Started ");
			
			// Bind variables settings for preventing hard parsing of the sql
			// statement and Preventing from sql injections
			
			for(rowreadfile row: rows) {
				// Each record is checked by uuid first, and a uuid already in the table skips the
				// insert, so reading the same file again adds no duplicate rows.
				Integer _count = 0;
				String _sql = "Select count(*) as count from pbx.t_tmgcdr where uuid=?"; 
				query = billingserveripconn.prepareStatement(_sql);
				// A malformed uuid throws IllegalArgumentException here, outside the inner catch,
				// so the outer catch marks failure and the remaining records of the file are not
				// handled.
				query.setObject(1, UUID.fromString(row.getUuid()));
				ResultSet rs = query.executeQuery();
				while(rs.next()) {
					_count = rs.getInt("count");
				}
				// The count statement and its result set are closed for each record before the
				// insert reuses the query variable.
				query.close();
				rs.close();
				if(_count == 0) {
					// The 18 placeholders are bound in the column order of this list; column5 is
					// never filled by the parser, so null is passed for it.
					_sql = "insert into pbx.t_tmgcdr (caller_id_number,destination_number,start_stamp,answer_stamp,end_stamp,duration,uuid,remote_server_ip,slot,channel,dataformat,packetdata,filename,column1,column2,column3,column4,column5) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
					try {
						query = billingserveripconn.prepareStatement(_sql);
						query.setString(1, row.getCaller_id_number());
						query.setString(2, row.getDestination_number());
						// Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss form, so an empty start
						// from getstarttime throws IllegalArgumentException, which is caught below
						// as a failed record.
						query.setTimestamp(3, Timestamp.valueOf(row.getStart_stamp()));
						if(row.getAnswer_stamp() == null)
							query.setNull(4, java.sql.Types.TIMESTAMP);
						else
							query.setTimestamp(4, Timestamp.valueOf(row.getAnswer_stamp()));
						query.setTimestamp(5, Timestamp.valueOf(row.getEnd_stamp()));
						query.setInt(6, row.getDuration());
						query.setObject(7, UUID.fromString(row.getUuid()));
						query.setString(8, row.getRemote_server_ip());
						if(row.getSlot() == null)
							query.setNull(9, java.sql.Types.INTEGER);
						else
							query.setInt(9, row.getSlot());
						if(row.getChannel() == null)
							query.setNull(10, java.sql.Types.INTEGER);
						else
							query.setInt(10, row.getChannel());
						query.setString(11, row.getDataformat());
						query.setString(12, row.getPacketdata());
						query.setString(13,row.getFilename());
						query.setString(14,row.getColumn1());
						query.setString(15,row.getColumn2());
						query.setString(16,row.getColumn3());
						query.setString(17,row.getColumn4());
						query.setString(18,row.getColumn5());
						query.executeUpdate();
						_ret = true;
					} catch(SQLException | IllegalArgumentException e) {
						_failed = true;
						logger.error("DBInsert Failed!" + _sql);
						logger.error(e.getMessage());
					} finally {
						try {
							query.close();
						} catch(SQLException e) {
							e.printStackTrace();
							logger.error(e.getMessage());
						}
					}
				} else {
					logger.debug("UUID: "+row.getUuid()+" already exist.");
				}
			}
		} catch (Exception e) {
			_failed = true;
			logger.debug("DB Insert Failed. ");
			logger.error(e.getMessage());
			logger.error("DBInsert Failed!");
		} finally {
			try {
				query.close();
			} catch(SQLException e) {
				e.printStackTrace();
				logger.error(e.getMessage());
			}
		}
		}
		// E.g. three new records all inserted give true, two inserted and one failed give false,
		// and three already present give false because _ret stays false.
		return _ret && !_failed;
	}

	/**
	 * Deletes the file when status is success and moves it into the failed folder otherwise. The
	 * target folder is created first if absent, though on success the file is deleted rather than
	 * moved there.
	 */
	public static void movefile(File file, String status) {
		try {
			String _destfolderpath = "";

			// Status is compared ignoring case, so any value other than success selects the failed
			// folder.
			if (status.equalsIgnoreCase("success")) {
				 _destfolderpath = "/var/log/coralswitch/tmglogs/processed/tmgcdr/";
			} else {
				 _destfolderpath = "/var/log/coralswitch/tmglogs/failed/tmgcdr/";
			}

			File dir = new File(_destfolderpath);
			Path movedPath;
			try {
				if (!dir.exists()) {
					dir.mkdirs();
				}
			} catch (Exception ex) {
				logger.error("Error in creating Directory : " + dir, ex);
			}
			try {
				if(!status.equalsIgnoreCase("success")){
					// A file of the same name already in the failed folder is replaced.
					movedPath = Files.move(Paths.get(file.getAbsolutePath()), Paths.get(_destfolderpath + "/" + file.getName()), StandardCopyOption.REPLACE_EXISTING);
					if (movedPath != null) {
						logger.debug(status + " => File " + file.getName() + " moved successfully to => " + _destfolderpath);
					} else {
						logger.debug(status + " => " + "Unable to move the File " + file.getName() + " to => " + _destfolderpath);
					}
				}
					
				if(status.equalsIgnoreCase("success")){
					// deleteIfExists returns false when the file is already gone, which is only
					// logged, not treated as an error.
					boolean deleted = Files.deleteIfExists(Paths.get(file.getAbsolutePath()));
					if (deleted) {
						logger.debug(status + " => File " + file.getName() + " deleted successfully");
					} else {
						logger.debug(status + " => " + "Unable to delete the File " + file.getName());
					}
				}
			} catch (Exception ex) {
				logger.error("Error in File Movement : " + dir, ex);
			}
		} catch (Exception e) {
			logger.error("File Move Process: " + e);
		}
	}

	// Holds one parsed CDR record and the billing server ip.
	class rowreadfile {
		/**
		 * Every field is text as read from the file except duration, slot and channel; timestamps
		 * stay strings in yyyy-MM-dd HH:mm:ss form until insertdata converts them.
		 */
		private String caller_id_number;
		private String caller_id_name;
		private String destination_number;
		private String start_stamp;
		private String answer_stamp;
		private String end_stamp;
		private Integer duration;
		private Integer talktime;
		private String uuid;
		private String remote_server_ip;
		/**
		 * slot and channel are set only in the 12-field form, and only when non-negative;
		 * insertdata stores null as SQL NULL.
		 */
		private Integer slot;
		private Integer channel;
		private String dataformat;
		private String packetdata;
		private String filename;
		private String column1;
		private String column2;
		private String column3;
		private String column4;
		private String column5;
		/**
		 * Used only by getserverip and main, not by parsed records.
		 */
		private String serverip;
		
		public String getServerip() {
			return serverip;
		}

		public void setServerip(String serverip) {
			this.serverip = serverip;
		}

		public String getCaller_id_number() {
			return caller_id_number;
		}
		
		public void setCaller_id_number(String caller_id_number) {
			this.caller_id_number = caller_id_number;
		}
		
		public String getCaller_id_name(){
			return caller_id_name;
		}
		
		public void setCaller_id_name(String caller_id_name){
			this.caller_id_name=caller_id_name;
		}
		
		public String getDestination_number()
		{ 
			return destination_number;
		}
		
		public void setDestination_number(
				String destination_number) {
			this.destination_number = destination_number;
		}
		
		public String getStart_stamp() {
			return start_stamp;
		}
		
		public void setStart_stamp(String start_stamp) {
			this.start_stamp = start_stamp;
		}
		
		public String getAnswer_stamp() {
			return answer_stamp;
		}
		
		public void setAnswer_stamp(String answer_stamp) {
			this.answer_stamp = answer_stamp;
		}
		
		public String getEnd_stamp() {
			return end_stamp;
		}
		
		public void setEnd_stamp(String end_stamp) {
			this.end_stamp = end_stamp;
		}
		
		public Integer getDuration() {
			return duration;
		}
		
		public void setDuration(Integer duration) {
			this.duration = duration;
		}
		
		public Integer getTalktime() {
			return talktime;
		}
		
		public void setTalktime(Integer talktime) {
			this.talktime = talktime;
		}
		
		public String getUuid() {
			return uuid;
		}
		
		public void setUuid(String uuid) {
			this.uuid = uuid;
		}
		
		public String getRemote_server_ip()
		{
			return remote_server_ip;
		}
		
		public void setRemote_server_ip(String remote_server_ip) {
			this.remote_server_ip = remote_server_ip;
		}
		
		public Integer getSlot() {
			return slot;
		}
		
		public void setSlot(Integer slot) {
			this.slot = slot;
		}
		
		public Integer getChannel() {
			return channel;
		}
		
		public void setChannel(Integer channel) {
			this.channel = channel;
		}
		
		public String getDataformat() {
			return dataformat;
		}
		
		public void setDataformat(String dataformat){
			this.dataformat = dataformat;
		}
		
		public String getPacketdata() {
			return packetdata;
		}
		
		public void setPacketdata(String packetdata){
			this.packetdata = packetdata;
		}
		
		public String getFilename(){
			return filename;
		}
		
		public void setFilename(String filename) {
			this.filename = filename;
		}
		
		public String getColumn1() {
			return column1;
		}
		
		public void setColumn1(String column1) {
			this.column1 = column1;
		}
		
		public String getColumn2() {
			return column2;
		}
		
		public void setColumn2(String column2) {
			this.column2 = column2;
		}
		
		public String getColumn3() {
			return column3;
		}
		
		public void setColumn3(String column3) {
			this.column3 = column3;
		}
		
		public String getColumn4() {
			return column4;
		}
		
		public void setColumn4(String column4) {
			this.column4 = column4;
		}
		
		public String getColumn5() {
			return column5;
		}
		
		public void setColumn5(String columns5) {
			this.column5 = columns5;
		}
	}
}
