/*
 * Polls a PostgreSQL database in an endless loop, turning call records from the ivrsupport
 * application into queued SMS rows and marking those records so each stage is queued once. Every
 * pass opens a new connection into the static switchconn and fetches a batch with getdataList. It
 * then resolves each record's destination with getsystemconfigdata, writes the message with
 * insertsmsdetails and advances the record's complaintsmsstatus with updatecdr. A record with
 * coral_balance 0 moves from N to P once its registration text is queued, and one with
 * coral_balance 3 moves from P to Y once its attended text is queued; the connection is closed at
 * the end of each pass before the loop sleeps.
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
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * All state is static and main is the entry point; the query helpers catch SQLException, log it
 * and return a default (null, an empty string or false) instead of throwing.
 */
public class ComplaintSMSService
{
	/**
	 * Pause between polling passes in milliseconds, so 10000 gives ten seconds.
	 */
	private static int __threadSleep = 10000;
	/**
	 * How many days before today the start_stamp window in getdataList begins; with 0 the window
	 * runs from today's date string to tomorrow's.
	 */
	private static int __noofolddays = 0;
	/**
	 * Maximum number of rows getdataList returns in one pass; it is spliced into the LIMIT clause.
	 */
	private static int __recordcount = 100;
	/**
	 * Connection shared by every step of one pass; main replaces it at the start of each pass and
	 * closes it in the finally block.
	 */
	static Connection switchconn;

	private static final Logger logger = Logger.getLogger(ComplaintSMSService.class);

	/**
	 * Configures log4j from the given XML file; any failure is swallowed, so the service keeps
	 * running with whatever log4j setup already exists.
	 */
	public static void Log4jPropertyConfigurator(String propertyName)
	{
		try
		{
			DOMConfigurator.configure(propertyName);
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Writes one line at error or info level, prefixed with the method name so each log line can
	 * be traced to its caller.
	 */
	private static void createSystemLogs(String method, String message, boolean iserror)
	{
		if (iserror)
		{
			logger.error("Error in[" + method + "] => " + message);
		}
		else
		{
			logger.info("Info Message : [" + method + "] => " + message);
		}
	}

	/**
	 * Renders the full stack trace into a string so it can go through the logger; if that fails,
	 * the secondary exception's message is returned instead.
	 */
	public static String Log4jPrintStackTrace(Exception ex)
	{
		String _ret = "";
		try
		{
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			_ret = sw.toString();
		}
		catch (Exception ex1)
		{
			_ret = ex1.getMessage();
		}
		return _ret;
	}

	/**
	 * Does not return normally: the while loop only ends when something escapes the inner
	 * handlers, such as an interrupted sleep or a failing close, which the outer catch logs before
	 * main exits.
	 */
	public static void main(String[] args) throws SQLException
	{
		try
		{
			Log4jPropertyConfigurator("/etc/coraltelecom/complaintsmslog4j.xml");
			createSystemLogs("main", "main in While Loop : , Version : " + new VersionInfo().getVersioninfo(), false);
			createSystemLogs("main", "*****************************************************************************************", false);

			String _extension, _smstext, _complainttype, _coralbalance, _smsurl, _smsnumber, _complaintNo;
			long _cdrid;
			Boolean _insert;
			List<rowcomplaintservice> _rowcdrlist = null;
			while (true)
			{
				try
				{
					// A fresh connection is opened on every pass; an IOException from reading the
					// configuration file is logged here and does not stop the loop.
					switchconn = getswitchconnection();
				}
				catch (Exception ex)
				{
					createSystemLogs("main", "Error in Creating Database Connection => " + ex, true);
					logger.error(Log4jPrintStackTrace(ex));

				}
				try
				{
					if (switchconn != null)
					{
						try
						{
							// getdataList returns null only when the statement could not be
							// prepared; a failure while executing yields an empty or partly filled
							// list, so both branches below can report no records.
							_rowcdrlist = getdataList(switchconn);
						}
						catch (Exception ex)
						{
							logger.error(Log4jPrintStackTrace(ex));
						}

						if (_rowcdrlist != null)
						{
							logger.info("Records found for processing ==> : " + _rowcdrlist.size());

							if (_rowcdrlist.size() > 0)
							{
								try
								{
									// Rows are processed one at a time on the same connection; an
									// exception on any row leaves the loop through the catch
									// below, so the remaining rows wait for the next pass.
									for (Iterator< rowcomplaintservice> iterator = _rowcdrlist.iterator(); iterator.hasNext();)
									{
										rowcomplaintservice row = iterator.next();
										_extension = row.getExt();
										_cdrid = row.getCdrid();
										_smstext = row.getSmstext();
										_complaintNo = row.getComplaintno();
										_complainttype = row.getComplainttype();
										_coralbalance = row.getCoral_balance();
										_smsurl = row.getSmsurl();

										// Returns an empty string when neither pbx.extensions nor
										// pbx.m_vipmaster maps the extension.
										_smsnumber = getsystemconfigdata(switchconn, _extension);

										if (!_smsnumber.isEmpty() && _smsnumber != "")
										{
											logger.info("sms number found corresponding ==>cdrid,complaintnumber,complainttype,extension,smsnumber : " + _cdrid + "," + _complaintNo + "," + _complainttype + "," + _extension + "," + _smsnumber);
											_insert = insertsmsdetails(switchconn, _extension, _cdrid, _smstext, _smsurl, _smsnumber, _coralbalance, _complaintNo);
											// insertsmsdetails returns true both for a new row and
											// for one already queued, so a record whose SMS row
											// already exists still has its status advanced here.
											if (_insert)
											{
												// The status written depends on the stage: balance
												// "0" moves the record to P, which makes it eligible
												// for the attended half of the query once its
												// balance becomes 3; balance "3" moves it to Y,
												// which neither half selects again. Any other
												// balance leaves the status unchanged.
												if (_coralbalance.equalsIgnoreCase("0"))
												{
													updatecdr(switchconn, "P", "", _cdrid);
												}
												else if (_coralbalance.equalsIgnoreCase("3"))
												{
													updatecdr(switchconn, "Y", "", _cdrid);
												}
											}
										}
										else
										{
											// no mapped number: a long extension is used as the number itself
											if (_extension.length() >= 10)
											{
												_smsnumber = _extension;
												_insert = insertsmsdetails(switchconn, _extension, _cdrid, _smstext, _smsurl, _smsnumber, _coralbalance, _complaintNo);
												if (_insert)
												{
													if (_coralbalance.equalsIgnoreCase("0"))
													{
														updatecdr(switchconn, "P", "", _cdrid);
													}
													else if (_coralbalance.equalsIgnoreCase("3"))
													{
														updatecdr(switchconn, "Y", "", _cdrid);
													}
												}
											}
											else
											{
												logger.info("sms number not found corresponding ==>cdrid,complaintnumber,complainttype,extension : " + _cdrid + "," + _complaintNo + "," + _complainttype + "," + _extension);
												// Status Y with a remark removes the record from
												// future batches, since getdataList only selects N
												// or P; for example an extension of 4 characters
												// with no mapping ends here.
												updatecdr(switchconn, "Y", "sms number not found", _cdrid);
											}
										}
									}
								}
								catch (Exception ex)
								{
									createSystemLogs("for loop", ex.getMessage(), true);
									logger.error(Log4jPrintStackTrace(ex));
								}
							}
							else
							{
								createSystemLogs("main", "No CDR Record Found for Complaint Sms Service.", false);
							}
						}
						else
						{
							createSystemLogs("main", "No CDR Record Found for Complaint Sms Service.", false);
						}
					}
					else
					{
						createSystemLogs("main", "Error in Creating coralapps Database Connection => ", true);
					}
				}
				catch (Exception e)
				{
				}
				finally
				{
					if (switchconn != null)
					{
						switchconn.close();
					}
				}

				// The sleep runs after the connection is closed, so no connection is held while
				// idle.
				Thread.sleep(__threadSleep);
				createSystemLogs("main", "Thread was Slept for => " + Integer.toString(__threadSleep), false);
			}
		}
		catch (Exception ex)
		{
			createSystemLogs("main", ex.getMessage(), true);
			logger.error(Log4jPrintStackTrace(ex));
		}

	}

	/**
	 * Builds one query from two halves joined by UNION ALL: coral_balance 0 rows with status N or
	 * null get a registration text, and coral_balance 3 rows with status P or null get an attended
	 * text. Each record is cross joined with pbx.m_systemconfigs to pick up smsurl, so it repeats
	 * once per config row; the existing-row check in insertsmsdetails keeps later repeats in the
	 * same pass from inserting again. Results are ordered by cdrid and capped at __recordcount.
	 */
	public static List<rowcomplaintservice> getdataList(Connection coralapps)
	{
		List<rowcomplaintservice> returnValue = null;
		PreparedStatement query = null;
		ResultSet rs = null;
		rowcomplaintservice row = null;

		if (coralapps != null)
		{
			try
			{
				// The day window compares start_stamp as text against 'YYYY-MM-DD' strings from
				// now() minus __noofolddays days through now() plus one day.
				String _sql = "Select a.cdrid,a.complainttype,a.complaintno,"
						+ "a.ext,a.faultynumber,a.coral_balance,a.smstext,b.smsurl from "
						+ "(SELECT a.id as cdrid,upper(coalesce(a.column1,'')) complainttype,a.coral_dialid complaintno,"
						+ " coral_billaccount as ext,coral_billaccount as faultynumber,a.coral_balance,"
						+ " 'Dear User, your complaint for '|| coalesce(a.column1,'') ||' has been registered and it will be attended shortly. Your complaint number is '|| coalesce(a.coral_dialid,0) smstext   from pbx.t_cdr a where a.coral_balance=0::bigint "
						+ "and a.coral_app::text = 'ivrsupport'::text and coalesce(a.complaintsmsstatus,'N')='N' and"
						+ " start_stamp::text between to_char((now() - interval '" + __noofolddays + " day'), 'YYYY-MM-DD')::text and to_char((now() + interval '1 day'), 'YYYY-MM-DD')::text"
						+ " union all "
						+ "SELECT a.id as cdrid,upper(a.column1) AS complainttype,a.coral_dialid complaintno,"
						+ "coral_billaccount as ext,coral_billaccount as faultynumber,a.coral_balance,"
						+ "'Dear User, your complaint number ' || coalesce(a.coral_dialid,'0') || ' for '|| coalesce(a.column1,'') ||' has been successfully attended, Thanks .' smstext "
						+ "from pbx.t_cdr a where a.coral_balance=3::bigint and a.coral_app::text = 'ivrsupport'::text and coalesce(a.complaintsmsstatus,'P')='P'"
						+ " and start_stamp::text between to_char((now() - interval '" + __noofolddays + " day'), 'YYYY-MM-DD')::text and to_char((now() + interval '1 day'), 'YYYY-MM-DD')::text)"
						+ "a cross join pbx.m_systemconfigs b order by a.cdrid limit '" + __recordcount + "'";

				query = coralapps.prepareStatement(_sql);

				// The list is created before execution, so a failure in executeQuery or while
				// reading rows returns an empty or partly filled list rather than null.
				returnValue = new ArrayList<rowcomplaintservice>();

				rs = query.executeQuery();
				while (rs.next())
				{
					row = new rowcomplaintservice();
					row.setCdrid(rs.getInt("cdrid"));
					row.setComplainttype(rs.getString("complainttype"));
					row.setComplaintno(rs.getString("complaintno"));
					row.setExt(rs.getString("ext"));
					// ext and faultynumber hold the same coral_billaccount value from the query.
					row.setFaultynumber(rs.getString("faultynumber"));
					row.setSmstext(rs.getString("smstext"));
					row.setCoral_balance(rs.getString("coral_balance"));
					row.setSmsurl(rs.getString("smsurl"));

					returnValue.add(row);
				}
			}
			catch (SQLException ex)
			{
				createSystemLogs("getdataList", "Sql Query Fired : " + query, true);
				createSystemLogs("getdataList", ex.getMessage(), true);
				logger.error(Log4jPrintStackTrace(ex));
			}
			finally
			{
				try
				{
					if (query != null)
					{
						query.close();
					}
					if (rs != null)
					{
						rs.close();
					}
				}
				catch (SQLException ex)
				{
					createSystemLogs("getdataList", ex.getMessage(), true);
					logger.error(Log4jPrintStackTrace(ex));
				}
			}
		}
		else
		{
			logger.error("Coral app Connection could not stablished !");
		}

		return returnValue;
	}

	/**
	 * Looks up the SMS destination in two steps: first pbx.extensions rows of type phone, then,
	 * only if that gave an empty string, pbx.m_vipmaster rows with a non-empty alternatenumber. If
	 * several rows match, the last one read wins. Returns an empty string when nothing matches, on
	 * SQL failure, or when the connection is null.
	 */
	public static String getsystemconfigdata(Connection switchconn, String _extension)
	{
		PreparedStatement query = null;
		String _sql = "";
		String _smsnumber = "";
		ResultSet rs = null;

		if (switchconn != null)
		{
			try
			{
				_sql = "select coalesce(a.smsnumber,'') smsnumber from "
						+ "pbx.extensions a  where a.extension_type='phone' "
						+ " and a.extension=?";

				query = switchconn.prepareStatement(_sql);
				query.setString(1, _extension);
				rs = query.executeQuery();
				while (rs.next())
				{
					_smsnumber = rs.getString("smsnumber");
				}

				query = null;
				rs = null;
				// The first query coalesces a null number to '', so an extension that has a row
				// but no number also falls through to the second table.
				if (_smsnumber.isEmpty())
				{
					createSystemLogs("getsystemconfigdata", "Mapping Not Found In pbx.extensions table now searching in "
							+ " pbx.m_vipmaster for Number => " + _extension, false);

					_sql = "select alternatenumber smsnumber from pbx.m_vipmaster where officeext = ?"
							+ " and coalesce(alternatenumber,'') <> ''";

					query = switchconn.prepareStatement(_sql);
					query.setString(1, _extension);

					rs = query.executeQuery();
					while (rs.next())
					{
						_smsnumber = rs.getString("smsnumber");
					}
				}
			}
			catch (SQLException ex)
			{
				createSystemLogs("getsystemconfigdata", "Sql Query Fired : " + query, true);
				createSystemLogs("getsystemconfigdata", ex.getMessage(), true);
				logger.error(Log4jPrintStackTrace(ex));
			}
			finally
			{
				try
				{
					if (query != null)
					{
						query.close();
					}
					if (rs != null)
					{
						rs.close();
					}
				}
				catch (SQLException ex)
				{
					createSystemLogs("getsystemconfigdata", ex.getMessage(), true);
					logger.error(Log4jPrintStackTrace(ex));
				}
			}
		}
		else
		{
			logger.error("Coral app Connection could not stablished !");
		}

		createSystemLogs("getsystemconfigdata", "Smsnumber Found => " + _smsnumber, false);
		return _smsnumber;
	}

	/**
	 * Queues one SMS unless pbx.smsdetails already has a row with cli 'complaint', accesscode
	 * equal to the cdrid and codetype equal to the balance, which keeps repeated passes from
	 * queuing the same stage twice. Returns true when a row was inserted or already existed, false
	 * on SQL failure or a null connection.
	 */
	public static boolean insertsmsdetails(Connection switchconn, String _extension, Long _cdrid, String _smstext, String _smsurl, String smsnumber, String _coralbalance, String _complaintNo)
	{
		PreparedStatement query = null;
		String _sql = "";
		ResultSet rs = null;
		int _count = 0;
		boolean _result = false;

		if (switchconn != null)
		{
			try
			{
				_sql = "select count(*)  from pbx.smsdetails  where cli='complaint' and accesscode='" + _cdrid + "' and codetype='" + _coralbalance + "'";

				query = switchconn.prepareStatement(_sql);
				rs = query.executeQuery();
				while (rs.next())
				{
					// PostgreSQL names an unaliased count(*) column "count", which is why the
					// value is read by that label.
					_count = rs.getInt("count");
				}
				query = null;
				if (_count == 0)
				{
					_sql = "insert into pbx.smsdetails(cli,accesscode,codetype,smstext,destination,smsurl)"
							+ " values(?,?,?,?,?,?)";

					query = switchconn.prepareStatement(_sql);
					// The cdrid goes into accesscode and the balance into codetype, the same pair
					// the count check above looks up.
					query.setString(1, "complaint");
					query.setLong(2, _cdrid);
					query.setString(3, _coralbalance);
					query.setString(4, _smstext);
					query.setString(5, smsnumber);
					query.setString(6, _smsurl);

					query.executeUpdate();
					createSystemLogs("inserted smsdetail", "Data inserted into pbx.smsdetails Succefully. =>  ", false);
					_result = true;
				}
				else
				{
					logger.info("Recored already exist in smsdetails ==> cdrid,coral_balance,complaintno : " + _cdrid + "," + _coralbalance + "," + _complaintNo);
					_result = true;
				}
			}
			catch (SQLException ex)
			{
				createSystemLogs("insertsmsdetails", ex.getMessage(), true);
				logger.error(Log4jPrintStackTrace(ex));
			}
			finally
			{
				try
				{
					if (query != null)
					{
						query.close();
					}
					if (rs != null)
					{
						rs.close();
					}
				}
				catch (SQLException ex)
				{
					createSystemLogs("insertsmsdetails", ex.getMessage(), true);
					logger.error(Log4jPrintStackTrace(ex));
				}
			}
		}
		return _result;
	}

	/**
	 * Sets complaintsmsstatus and complaintsmsremarks for the record with this id; main passes an
	 * empty remark on the success paths and a reason when no number was found. Failures are only
	 * logged, so the record keeps its old status and is selected again on the next pass.
	 */
	public static void updatecdr(Connection coralappsconn, String _status, String smsremark, Long _cdrid)
	{
		PreparedStatement query = null;
		String _sql = "";

		if (coralappsconn != null)
		{
			try
			{
				_sql = "update pbx.t_cdr set complaintsmsstatus=?,complaintsmsremarks=? where id=?";

				query = coralappsconn.prepareStatement(_sql);
				query.setString(1, _status);
				query.setString(2, smsremark);
				query.setLong(3, _cdrid);

				query.executeUpdate();
				createSystemLogs("Updated cdr", "complaintsmsstatus updated in cdr Succefully. =>  ", false);
			}
			catch (SQLException ex)
			{
				createSystemLogs("updatecdr", ex.getMessage(), true);
				logger.error(Log4jPrintStackTrace(ex));
			}
			finally
			{
				try
				{
					if (query != null)
					{
						query.close();
					}
				}
				catch (SQLException ex)
				{
					createSystemLogs("updatecdr", ex.getMessage(), true);
					logger.error(Log4jPrintStackTrace(ex));
				}
			}
		}
	}

	/**
	 * Reads the database user, password, driver class and URL from a properties file, loads the
	 * driver classes and opens a connection. A missing file raises IOException to the caller, a
	 * missing driver class is only logged and the connection attempt still runs, and a failed
	 * connection is logged and null is returned.
	 */
	public static Connection getswitchconnection() throws IOException
	{
		Connection connection = null;
		Properties prop = new Properties();
		InputStream input = null;
		String switch_url = "";
		String user = "";
		String password = "";
		String switch_driver = "";

		try
		{
			String _filepath = "/etc/coraltelecom/callserver.manager.conf";
			input = new FileInputStream(_filepath);
			prop.load(input);
			input.close();
			user = prop.getProperty("db.switchserveruser");
			password = prop.getProperty("db.switchserverpassword");
			switch_driver = prop.getProperty("db.driver");
			switch_url = prop.getProperty("db.switchserverurl");
			Class.forName(switch_driver);
			// Loaded after the configured driver, so this line is reached only when that class was
			// found.
			Class.forName("org.postgresql.Driver"); 
		}
		catch (ClassNotFoundException ex)
		{
			createSystemLogs("getconnection", ex.getMessage(), true);
			logger.error(Log4jPrintStackTrace(ex));
		}

		try
		{
			connection = DriverManager.getConnection(switch_url, user, password);
			createSystemLogs("getconnection", "Connected with : " + switch_url, false);
		}
		catch (SQLException ex)
		{
			createSystemLogs("getconnection", "Failed to make connection!" + switch_url, false);
			logger.error(Log4jPrintStackTrace(ex));
		}
		return connection;
	}

}
