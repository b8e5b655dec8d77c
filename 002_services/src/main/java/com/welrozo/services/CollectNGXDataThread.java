/*
 * Polls one media gateway node for its card and port status and stores the results in database
 * tables, as a worker thread. run checks the node details and calls performAction. performAction
 * fills a per-gateway-type expect script with the node address using sed, runs it through the
 * collector, strips terminal escape codes into a file under /root, waits for that file, parses it
 * and rewrites the node's rows in coralnms.t_ngxnodedetails. When rows exist, it then runs the
 * PRI, flex-card and flex-port stages in that order, each repeating the script, wait, parse,
 * delete and insert pattern against its own table. start and stop share the thread field and the
 * running flag under the object's lock.
 */
package com.welrozo.services;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class CollectNGXDataThread implements Runnable {

	/**
	 * Set true by startApplicationThread and by start when it resumes on the worker's own thread,
	 * and set false by stop. start reads it through isRunning to decide whether to resume.
	 */
	private boolean running = false;
	/**
	 * Holds the last worker created by startApplicationThread. It stays non-null after that worker
	 * ends, so any later start goes through the resume branch.
	 */
	private volatile Thread thread;
	private String threadName = "";
	private boolean printlogs = false;
	/**
	 * Extra polls allowed while waiting for an output file. The wait loops run at most
	 * fileFoundTry + 1 times, because the counter starts at 0 and the test is <=.
	 */
	private int fileFoundTry = 3;
	/**
	 * Placeholder with null fields; the constructor always replaces it with the caller's node
	 * details. performAction reads the gateway type and address from here.
	 */
	private NGXNodeDetails NGXNodeDetails = new NGXNodeDetails(null, null, null, null);
	/**
	 * Shared by every stage to run the shell pipelines and the SQL statements;
	 * executeSystemCommand results of 0 are treated as success.
	 */
	NGXDataCollector _NGXDataCollectorObj = new NGXDataCollector();
	/**
	 * When false, performAction leaves coralnms.t_ngxnodedetails untouched but still runs the PRI
	 * and flex stages against the rows already stored.
	 */
	private boolean fetchMGWBaseDetails = true;

	private static final Logger logger = Logger.getLogger(CollectNGXDataThread.class);

	/**
	 * Loads the log4j setup from a fixed XML path. Any exception is swallowed, so a missing or bad
	 * file leaves log4j with whatever configuration it already had.
	 */
	public static void Log4jPropertyConfigurator() {
		try {
			DOMConfigurator.configure("/etc/coraltelecom/NGXlog4j.xml");
		} catch (Exception ex) {
		}

	}

	/**
	 * Returns the full stack trace of ex as text so it can go into a single log entry. If writing
	 * the trace fails, the message of that second exception is returned instead.
	 */
	public static String Log4jPrintStackTrace(Exception ex) {
		String _ret = "";
		try {
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			_ret = sw.toString();
		} catch (Exception _ex) {
			_ret = _ex.getMessage();
		}

		return _ret;
	}

	/**
	 * Stores the run settings and reconfigures log4j, once for each instance built. No thread
	 * starts until start is called.
	 */
	public CollectNGXDataThread(String _threadname, boolean _printlogs, int _fileFoundTry,
			NGXNodeDetails _NGXNodeDetails, boolean _fetchMGWBaseDetails) {
		this.threadName = _threadname;
		this.printlogs = _printlogs;
		this.fileFoundTry = _fileFoundTry;
		this.NGXNodeDetails = _NGXNodeDetails;
		this.fetchMGWBaseDetails = _fetchMGWBaseDetails;
		Log4jPropertyConfigurator();
	}

	/**
	 * On the first call it creates and starts a worker. Later calls log that the worker already
	 * exists, and act only when the running flag is false: from another thread they wait for the
	 * old worker to end and then start a fresh one, while from the worker itself they just set the
	 * flag again.
	 */
	public synchronized void start() {

		if (thread != null) {
			createSystemLogs("start", this.threadName + "is already running.", false);
			if (!this.isRunning()) {
				createSystemLogs("start", "Resuming " + this.threadName + "...", false);
				// If the current currentThread is the same as what thread is holding,
				// then we can safely set running to true;
				// If not, we wait until the thread stops running
				// Then we start it again
				if (thread != Thread.currentThread()) {
					// join is retried after every InterruptedException, so the caller blocks until
					// the previous worker has really ended. The interrupt is dropped and not
					// restored.
					boolean stoppedRunningThread = false;
					do {
						try {
							thread.join();
							stoppedRunningThread = true;
						} catch (InterruptedException e) {
						}
					} while (!stoppedRunningThread);
					// Replaces the ended worker with a new Thread over this same Runnable, so run
					// and its whole collection pass execute again from the start.
					this.startApplicationThread();
				} else {
					// A thread cannot join itself, so here only the flag is raised and no new
					// worker is created.
					this.setRunning(true);
				}
			}
		} else {
			createSystemLogs("start", "Starting " + this.threadName + "...", false);
			this.startApplicationThread();
			createSystemLogs("start", "Started " + this.threadName + ".", false);
		}
	}

	/**
	 * The flag is raised before thread.start, so isRunning already returns true when run begins.
	 */
	private void startApplicationThread() {
		thread = new Thread(this, this.threadName);
		this.setRunning(true);
		thread.start();
	}

	/**
	 * Only clears the running flag and prints to standard output. It neither interrupts nor joins
	 * the worker.
	 */
	public synchronized void stop() {
		System.out.println("Halting " + this.threadName + "...");
		this.setRunning(false);
		System.out.println("Halted " + this.threadName + ".");
	}

	public boolean isRunning() {
		return running;
	}

	private void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public void run() {
		createSystemLogs("run", "in run Function", false);
		try {
			// Integer.parseInt throws for a null or non-numeric child node id, and a null address
			// throws on isEmpty. Both cases land in the catch below, which logs the worker as
			// interrupted and then logs its exit.
			if (Integer.parseInt(this.NGXNodeDetails.getChildnodeid()) > 0
					&& !this.NGXNodeDetails.getIpaddress().isEmpty()) {
				this.performAction(this.NGXNodeDetails);
			}
		} catch (Exception ex) {
			logger.error(CollectNGXDataThread.Log4jPrintStackTrace(ex));
			createSystemLogs("run", this.threadName + " Interrupted", true);
		}
		createSystemLogs("run", this.threadName + " exiting", false);
	}

	public void performAction(NGXNodeDetails _data) {
		try {
			// The node id comes from the argument, while the address and gateway type are checked
			// on the field. A node id of 0 or less, or a blank type, takes the "No Node is
			// Defined" branch. Exceptions reaching the outermost catch of this method end the call
			// with no log entry.
			if (Integer.parseInt(_data.getChildnodeid()) > 0 && !this.NGXNodeDetails.getIpaddress().isEmpty()
					&& !this.NGXNodeDetails.getMediagatewaytype().isEmpty()) {
				if (!_data.getChildnodeid().isEmpty() && !_data.getFilename().isEmpty()
						&& !_data.getIpaddress().isEmpty()) {
					int _nodeid = Integer.parseInt(_data.getChildnodeid());
					String _ipAddress = _data.getIpaddress();
					String _filePath = "/root/" + _data.getFilename();
					String _cmdVariable = "s/#IP/" + sedReplacement(_ipAddress) + "/g";
					// For type "ngx" and file name "a.txt" this begins as sed 's/#IP/<ip>/g'
					// '/root/ngx.sh' | /usr/bin/expect |, so the filled script is fed to expect on
					// standard input.
					String _ngxCommand = "sed  " + shellQuote(_cmdVariable) + " "
							+ shellQuote("/root/" + this.NGXNodeDetails.getMediagatewaytype().trim() + ".sh")
							+ " | /usr/bin/expect | ";

					_cmdVariable = "s/";
					// These parts build sed -E "s/"$'\E'"<pattern>//g", where bash ANSI-C quoting
					// turns \E into the escape character. The pattern removes terminal colour and
					// erase sequences from expect's output, so the parsers only see plain text.
					_ngxCommand = _ngxCommand + " sed -E \"" + _cmdVariable + "\"$'";
					_cmdVariable = "\\E'";
					_ngxCommand = _ngxCommand + _cmdVariable;

					_cmdVariable = "\\[([0-9]{1,3}((;[0-9]{1,3})*)?)?[m|K]//g";
					_ngxCommand = _ngxCommand + "\"" + _cmdVariable + "\"";

					_ngxCommand = _ngxCommand + "> " + shellQuote(_filePath);
					createSystemLogs("main", "NGX Command => " + _ngxCommand, false);
					try {
						// A non-zero result skips all parsing and only logs an error. An exception
						// from the call is caught just below and ends this pass.
						int _Output = _NGXDataCollectorObj.executeSystemCommand(_ngxCommand);
						if (_Output == 0) {
							createSystemLogs("main", "NGX Command Executed Successfully => " + _Output, false);
							// After a fixed 2 s pause the file is polled every 20 s. With
							// fileFoundTry = 3 that allows up to four waits, so about 82 s in
							// total, before "Not Found" is logged.
							Thread.sleep(2000);
							File _NGXDetailsFile = new File(_filePath);
							int filefoundtry = 0;
							while (!_NGXDetailsFile.exists() && filefoundtry <= this.fileFoundTry) {
								Thread.sleep(20000);
								filefoundtry = filefoundtry + 1;
								if (_NGXDetailsFile.exists())
									break;
							}
							if (_NGXDetailsFile.exists()) {
								boolean _isValidFile = true;
								if (_isValidFile) {
									try {
										// A gateway type equal to "ngx", ignoring case and
										// surrounding spaces, uses the rack-header parser. Every
										// other type uses the section-header parser.
										List<remoteShelfDetails> _remoteShelfDetails = (this.NGXNodeDetails.getMediagatewaytype().trim()
												.equalsIgnoreCase("ngx")) ? this.ReadFiles(_filePath)
														: this.ReadFilesSBDX(_filePath);
										Thread.sleep(2000);
										String _prepareSql = "";
										int success = 1;
										// An empty parse result leaves the stored rows in place
										// and skips the PRI and flex stages entirely.
										if (_remoteShelfDetails.size() > 0) {
											if (this.fetchMGWBaseDetails) {
												try {
													// All stored cards of the node are deleted before
													// the fresh rows are inserted, so the table holds
													// only the latest poll. A delete that returns 1 is
													// logged but does not stop the inserts.
													_prepareSql = "Delete from coralnms.t_ngxnodedetails"
															+ " where nodeid = " + _nodeid;

													if (!_prepareSql.isEmpty()) {
														success = _NGXDataCollectorObj.executeSqlCommand(_prepareSql,
																true);
													}

													if (success == 1) {
														createSystemLogs("main",
																"Error in Executing Sql Command => " + _prepareSql,
																true);
													}
												} catch (Exception ex) {
													createSystemLogs("main",
															"Error in Executing Sql Command => " + _prepareSql + " => "
																	+ ex,
															true);
													logger.error(CollectNGXDataThread.Log4jPrintStackTrace(ex));
												}
												// success is reset for each card, so after the loop
												// it holds the result of the last insert only. That
												// value decides whether the follow-up stages run.
												for (remoteShelfDetails _remoteShelfData : _remoteShelfDetails) {
													success = 1;
													// The parser keeps the slot as a string, so the
													// statement casts it to int in SQL. The status and
													// imageid columns both receive the last token of the
													// parsed row.
													_prepareSql = "INSERT INTO coralnms.t_ngxnodedetails( nodeid, ngxipaddress, rsuid,slot, card, status, imageid) values(?,?,?,cast(? as int),?,?,?)";

													if (!_prepareSql.isEmpty()) {
														success = _NGXDataCollectorObj.executeSqlCommand(_prepareSql,
																false, _nodeid, _data.getIpaddress(), _remoteShelfData.getRsuid(),
																_remoteShelfData.getSlot(), _remoteShelfData.getCard(),
																_remoteShelfData.getStatus(), _remoteShelfData.getPicid());
													}

													if (success == 1) {
														createSystemLogs("main",
																"Error in Executing Sql Command => " + _prepareSql,
																true);
													}
												}
											} else {
												// With the base refresh turned off, the follow-up
												// stages are forced to run on the rows already in
												// the table.
												success = 0;
											}
											if (success == 0) {
												try {
													// Counts the stored rows for this node. The stages
													// run only when the count is above 0, because the
													// PRI stage gets its slot list from these rows.
													long recoredCount = _NGXDataCollectorObj
															.findTableCount("coralnms.t_ngxnodedetails", _nodeid);
													if (recoredCount > 0) {
														createSystemLogs("main", recoredCount
																+ " Record Found in Database for NGX Media Gateway for Further Processing => "
																+ _nodeid, false);

														// The order matters only for timing: each stage runs
														// its own script and waits for its own file, and
														// their boolean results are not checked here.
														this.ManagePriCardStatus(_nodeid, _ipAddress);
														this.ManageFlexCardStatus(_nodeid, _ipAddress);
														this.ManageFlexPortStatus(_nodeid, _ipAddress);
													} else {
														createSystemLogs("main",
																"No Record Found in Database for NGX Media Gateway for Further Processing => "
																		+ "",
																false);
													}
												} catch (Exception ex) {
													createSystemLogs("main",
															"No Record Found in Database for NGX Media Gateway for Further Processing => "
																	+ ex,
															true);
													logger.error(CollectNGXDataThread.Log4jPrintStackTrace(ex));
												}
											}

										} else {
											// Write in Log
											createSystemLogs("main",
													"No Card Details Found in NGX Details File => " + _filePath,
													true);
										}
									} catch (Exception ex) {
										createSystemLogs("main",
												"Error in Processing NGX Detail File => " + _filePath + " => " + ex,
												true);
										logger.error(CollectNGXDataThread.Log4jPrintStackTrace(ex));
									}

								} else {
									// write into log
									createSystemLogs("main",
											"NGX Details File Created but it is not a valid file => " + _filePath,
											true);
								}
							} else {
								// Write Into Log
								createSystemLogs("main", "NGX Details File Not Found => " + _filePath, true);
							}
						} else {
							createSystemLogs("main", "NGX Command Executed With Error", true);
						}

					} catch (Exception ex) {
						createSystemLogs("main", "Error in Executing NGX Command => " + ex, true);
						logger.error(CollectNGXDataThread.Log4jPrintStackTrace(ex));
					}
				}
			} else {
				createSystemLogs("main", "No Node is Defined as NGX Media Gateway => ", false);
			}
		} catch (Exception ex) {

		}
	}

	private boolean ManagePriCardStatus(int _nodeid, String _ipAddress) {
		createSystemLogs("ManagePriCardStatus", "ManagePriCardStatus Process Started", false);
		boolean returnValue = false;
		String _filePath = "";
		String _cmdVariable = "";
		String _ngxCommand = "";
		boolean _isValidFile = true;
		String _prepareSql = "";
		int success = 1;
		int _Output = 1;
		int slotno = 0;
		int filefoundtry = 0;
		try {
			// These are the node's stored cards whose card name, in lower case, is pri or upri.
			// Each one gives a slot for a separate script run.
			List<NGXPRiCardDetails> _NGXPRiCardDetails = this.getNGXPRiCardDetails(_nodeid);
			if (_NGXPRiCardDetails.size() > 0) {
				for (NGXPRiCardDetails _priData : _NGXPRiCardDetails) {
					slotno = _priData.getSlotno();

					// For node 12 and slot 4 the output goes to /root/12_4.txt, so each slot has
					// its own file and one slot's result never overwrites another's.
					_filePath = "/root/" + _nodeid + "_" + slotno + ".txt";
					// Two sed substitutions are chained with ";". #IP becomes the escaped address
					// and #SLOTNO becomes the slot number in the <type>_pri.sh script.
					_cmdVariable = "s/#IP/" + sedReplacement(_ipAddress) + "/g;s/#SLOTNO/" + slotno + "/g";
					_ngxCommand = "sed  " + shellQuote(_cmdVariable) + " "
							+ shellQuote("/root/" + this.NGXNodeDetails.getMediagatewaytype().trim() + "_pri.sh")
							+ " | /usr/bin/expect | ";

					_cmdVariable = "s/";
					_ngxCommand = _ngxCommand + " sed -E \"" + _cmdVariable + "\"$'";
					_cmdVariable = "\\E'";
					_ngxCommand = _ngxCommand + _cmdVariable;

					_cmdVariable = "\\[([0-9]{1,3}((;[0-9]{1,3})*)?)?[m|K]//g";
					_ngxCommand = _ngxCommand + "\"" + _cmdVariable + "\"";

					_ngxCommand = _ngxCommand + "> " + shellQuote(_filePath);
					createSystemLogs("ManagePriCardStatus", "NGX PRI Command => " + _ngxCommand, false);
					try {
						_Output = _NGXDataCollectorObj.executeSystemCommand(_ngxCommand);
						if (_Output == 0) {
							createSystemLogs("ManagePriCardStatus",
									"NGX PRI Command Executed Successfully => " + _Output, false);
							Thread.sleep(2000);
							File _NGXPRIDetailsFile = new File(_filePath);
							filefoundtry = 0;
							// The PRI, flex-card and flex-port stages poll every 5 s. With
							// fileFoundTry = 3 that allows up to four waits, so about 22 s
							// including the 2 s pause. A missing file is skipped without a log
							// entry.
							while (!_NGXPRIDetailsFile.exists() && filefoundtry <= this.fileFoundTry) {
								Thread.sleep(5000);
								filefoundtry = filefoundtry + 1;
								if (_NGXPRIDetailsFile.exists())
									break;
							}
							if (_NGXPRIDetailsFile.exists()) {

								_isValidFile = true;
								if (_isValidFile) {
									try {
										// ReadPRIFiles returns exactly one element whenever the
										// file can be read, so the else branch is reached only
										// after an IOException.
										List<NGXPriProperty> _NGXPriProperty = this.ReadPRIFiles(_filePath);
										Thread.sleep(2000);
										_prepareSql = "";
										success = 1;
										if (_NGXPriProperty.size() > 0) {
											try {
												// Only the rows for this node and this slot are
												// replaced, so the PRI rows of other slots stay as
												// they are.
												_prepareSql = "Delete from coralnms.t_ngxpridetails"
														+ " where nodeid = " + _nodeid + " and slot = " + slotno;

												if (!_prepareSql.isEmpty()) {
													success = _NGXDataCollectorObj.executeSqlCommand(_prepareSql, true);
												}

												if (success == 1) {
													createSystemLogs("ManagePriCardStatus",
															"Error in Executing Sql Command => " + _prepareSql, true);
												}
											} catch (Exception ex) {
												createSystemLogs("ManagePriCardStatus",
														"Error in Executing Sql Command => " + _prepareSql + " => "
																+ ex,
														true);

											}
											for (NGXPriProperty __NGXPriProperty : _NGXPriProperty) {
												try {
													success = 1;
													// rack is always written as 0, and rsuid comes from
													// the stored card row, not from the PRI file. Each
													// insert has its own catch, so one failure does not
													// stop the remaining rows.
													_prepareSql = "INSERT INTO coralnms.t_ngxpridetails(nodeid, ngxipaddress, rack, rsuid,slot, databasenumber, protocoltable, linkstatus, los, red, rai,slip, ais, lap, net, maintenance) values(?,?,0,?,?,?,?,?,?,?,?,?,?,?,?,?)";
													if (!_prepareSql.isEmpty()) {
														success = _NGXDataCollectorObj.executeSqlCommand(_prepareSql,
																true, _nodeid, _ipAddress, _priData.getRsuid(), slotno,
																__NGXPriProperty.getDatabasenumber(), __NGXPriProperty.getProtocoltable(),
																__NGXPriProperty.getLinkstatus(), __NGXPriProperty.getLos(),
																__NGXPriProperty.getRed(), __NGXPriProperty.getRai(), __NGXPriProperty.getSlip(),
																__NGXPriProperty.getAis(), __NGXPriProperty.getLap(), __NGXPriProperty.getNet(),
																__NGXPriProperty.getMaintenance());
													}

													if (success == 1) {
														createSystemLogs("ManagePriCardStatus",
																"Error in Executing Sql Command => " + _prepareSql,
																true);
													}
												} catch (Exception ex) {
													createSystemLogs("ManagePriCardStatus",
															"Error in Executing Sql Command => " + _prepareSql + " => "
																	+ ex,
															true);
													logger.error(CollectNGXDataThread.Log4jPrintStackTrace(ex));
												}
											}
										} else {
											// Write in Log
											createSystemLogs("ManagePriCardStatus",
													"No PRI Details Found in PRI Card For Slot  => " + _filePath
															+ " => " + slotno,
													false);
										}
									} catch (Exception ex) {
										createSystemLogs("ManagePriCardStatus",
												"Error in ManagePriCardStatus =>  => " + ex, true);
										logger.error(CollectNGXDataThread.Log4jPrintStackTrace(ex));
									}
								}
							}
						}
					} catch (Exception ex) {
						createSystemLogs("ManagePriCardStatus", "Error in ManagePriCardStatus =>  => " + ex, true);
						logger.error(CollectNGXDataThread.Log4jPrintStackTrace(ex));
					}
				}
			} else {
				createSystemLogs("ManagePriCardStatus", "No PRI Card Found for Further Processing => ", false);
			}
			// Every exception inside the slot loop is caught per slot, so this is reached and true
			// is returned unless a failure escapes those per-slot handlers.
			returnValue = true;
		} catch (Exception ex) {
			createSystemLogs("ManagePriCardStatus", "Error in ManagePriCardStatus =>  => " + ex, true);
			logger.error(CollectNGXDataThread.Log4jPrintStackTrace(ex));
		}
		createSystemLogs("ManagePriCardStatus", "ManagePriCardStatus Process Ended", false);
		return returnValue;
	}

	private boolean ManageFlexCardStatus(int _nodeid, String _ipAddress) {
		createSystemLogs("ManageFlexCardStatus", "ManageFlexCardStatus Process Started", false);
		boolean returnValue = false;
		String _filePath = "";
		String _cmdVariable = "";
		String _ngxCommand = "";
		boolean _isValidFile = true;
		String _prepareSql = "";
		int success = 1;
		int _Output = 1;
		int filefoundtry = 0;
		try {

			// One file per node, /root/<nodeid>_flex.txt, written by <type>_flex.sh with #IP
			// filled in.
			_filePath = "/root/" + _nodeid + "_flex.txt";
			_cmdVariable = "s/#IP/" + sedReplacement(_ipAddress) + "/g";
			_ngxCommand = "sed  " + shellQuote(_cmdVariable) + " "
					+ shellQuote("/root/" + this.NGXNodeDetails.getMediagatewaytype().trim() + "_flex.sh")
					+ " | /usr/bin/expect | ";

			_cmdVariable = "s/";
			_ngxCommand = _ngxCommand + " sed -E \"" + _cmdVariable + "\"$'";
			_cmdVariable = "\\E'";
			_ngxCommand = _ngxCommand + _cmdVariable;

			_cmdVariable = "\\[([0-9]{1,3}((;[0-9]{1,3})*)?)?[m|K]//g";
			_ngxCommand = _ngxCommand + "\"" + _cmdVariable + "\"";

			_ngxCommand = _ngxCommand + "> " + shellQuote(_filePath);
			createSystemLogs("ManageFlexCardStatus", "NGX Flex Card Command => " + _ngxCommand, false);
			try {
				_Output = _NGXDataCollectorObj.executeSystemCommand(_ngxCommand);
				if (_Output == 0) {
					createSystemLogs("ManageFlexCardStatus", "NGX Flex Command Executed Successfully => " + _Output,
							false);
					Thread.sleep(2000);
					File _NGXFlexFile = new File(_filePath);
					filefoundtry = 0;
					while (!_NGXFlexFile.exists() && filefoundtry <= this.fileFoundTry) {
						Thread.sleep(5000);
						filefoundtry = filefoundtry + 1;
						if (_NGXFlexFile.exists())
							break;
					}
					if (_NGXFlexFile.exists()) {

						_isValidFile = true;
						if (_isValidFile) {
							try {
								// Uses the same "ngx" test as the base stage: NGX output gives
								// rsuid and shelf, while the section-header parser leaves both at
								// 0.
								List<NGXFlexDetails> _NGXFlexDetails = (this.NGXNodeDetails.getMediagatewaytype().trim()
										.equalsIgnoreCase("ngx")) ? this.ReadFlexFiles(_filePath)
												: this.ReadFlexFilesSBDX(_filePath);
								Thread.sleep(2000);
								_prepareSql = "";
								success = 1;
								if (_NGXFlexDetails.size() > 0) {
									try {
										// Deletes all flex rows of the node at once, then inserts
										// each parsed entry. Rows that failed to parse are still
										// inserted, carrying zeros or empty values.
										_prepareSql = "Delete from coralnms.t_ngxflexdetails"
												+ " where nodeid = " + _nodeid;

										if (!_prepareSql.isEmpty()) {
											success = _NGXDataCollectorObj.executeSqlCommand(_prepareSql, true);
										}

										if (success == 1) {
											createSystemLogs("ManageFlexCardStatus",
													"Error in Executing Sql Command => " + _prepareSql, true);
										}
									} catch (Exception ex) {
										createSystemLogs("ManageFlexCardStatus",
												"Error in Executing Sql Command => " + _prepareSql + " => " + ex,
												true);
										logger.error(CollectNGXDataThread.Log4jPrintStackTrace(ex));
									}
									for (NGXFlexDetails _data : _NGXFlexDetails) {
										try {
											success = 1;
											_prepareSql = "INSERT INTO coralnms.t_ngxflexdetails(nodeid, ngxipaddress, rsuid,shelf, slot, port, flex) values(?,?,?,?,?,?,?)";

											if (!_prepareSql.isEmpty()) {
												success = _NGXDataCollectorObj.executeSqlCommand(_prepareSql, false, _nodeid, _ipAddress,
														_data.getRsuid(), _data.getShelf(), _data.getSlotno(), _data.getPort(), _data.getFlex());
											}

											if (success == 1) {
												createSystemLogs("ManageFlexCardStatus",
														"Error in Executing Sql Command => " + _prepareSql, true);
											}
										} catch (Exception ex) {
											createSystemLogs("ManageFlexCardStatus",
													"Error in Executing Sql Command => " + _prepareSql + " => " + ex,
													true);
											logger.error(CollectNGXDataThread.Log4jPrintStackTrace(ex));
										}
									}
								} else {
									// Write in Log
									createSystemLogs("ManageFlexCardStatus",
											"No Flex Details Found  => " + _filePath + " => " + "", false);
								}
							} catch (Exception ex) {
								createSystemLogs("ManageFlexCardStatus",
										"Error in Executing Sql Command => " + _prepareSql + " => " + ex, true);
								logger.error(CollectNGXDataThread.Log4jPrintStackTrace(ex));
							}
						}
					}
				}
			} catch (Exception ex) {
				createSystemLogs("ManageFlexCardStatus", "Error in ManageFlexCardStatus =>  => " + ex, true);
				logger.error(CollectNGXDataThread.Log4jPrintStackTrace(ex));
			}
			returnValue = true;
		} catch (Exception ex) {
			createSystemLogs("ManageFlexCardStatus", "Error in ManageFlexCardStatus =>  => " + ex, true);
			logger.error(CollectNGXDataThread.Log4jPrintStackTrace(ex));
		}
		createSystemLogs("ManageFlexCardStatus", "ManageFlexCardStatus Process Ended", false);
		return returnValue;
	}

	private boolean ManageFlexPortStatus(int _nodeid, String _ipAddress) {
		createSystemLogs("ManageFlexPortStatus", "ManageFlexPortStatus Process Started", false);
		boolean returnValue = false;
		String _filePath = "";
		String _cmdVariable = "";
		String _ngxCommand = "";
		boolean _isValidFile = true;
		String _prepareSql = "";
		int success = 1;
		int _Output = 1;
		int filefoundtry = 0;
		try {

			// One file per node, /root/<nodeid>_flexstatus.txt. The same ReadFlexStatusFiles
			// parser is used for every gateway type.
			_filePath = "/root/" + _nodeid + "_flexstatus.txt";
			_cmdVariable = "s/#IP/" + sedReplacement(_ipAddress) + "/g";
			_ngxCommand = "sed  " + shellQuote(_cmdVariable) + " "
					+ shellQuote("/root/" + this.NGXNodeDetails.getMediagatewaytype().trim() + "_flexstatus.sh")
					+ " | /usr/bin/expect | ";

			_cmdVariable = "s/";
			_ngxCommand = _ngxCommand + " sed -E \"" + _cmdVariable + "\"$'";
			_cmdVariable = "\\E'";
			_ngxCommand = _ngxCommand + _cmdVariable;

			_cmdVariable = "\\[([0-9]{1,3}((;[0-9]{1,3})*)?)?[m|K]//g";
			_ngxCommand = _ngxCommand + "\"" + _cmdVariable + "\"";

			_ngxCommand = _ngxCommand + "> " + shellQuote(_filePath);
			createSystemLogs("ManageFlexPortStatus", "NGX Port Status Command => " + _ngxCommand, false);
			try {
				_Output = _NGXDataCollectorObj.executeSystemCommand(_ngxCommand);
				if (_Output == 0) {
					createSystemLogs("ManageFlexPortStatus",
							"NGX Port Status Command Executed Successfully => " + _Output, false);
					Thread.sleep(2000);
					File _NGXFlexFile = new File(_filePath);
					filefoundtry = 0;
					while (!_NGXFlexFile.exists() && filefoundtry <= this.fileFoundTry) {
						Thread.sleep(5000);
						filefoundtry = filefoundtry + 1;
						if (_NGXFlexFile.exists())
							break;
					}
					if (_NGXFlexFile.exists()) {

						_isValidFile = true;
						if (_isValidFile) {
							try {
								List<NGXFlexStatusDetails> _NGXFlexStatusDetails = this.ReadFlexStatusFiles(_filePath);
								Thread.sleep(2000);
								_prepareSql = "";
								success = 1;
								// -1 never matches a parsed slot number, so the first entry always
								// triggers a delete. The scheme needs each slot's entries to be
								// adjacent: if a slot came back after another slot, the rows just
								// inserted for it would be deleted again.
								int __slotno = -1;
								if (_NGXFlexStatusDetails.size() > 0) {
									for (NGXFlexStatusDetails _data : _NGXFlexStatusDetails) {
										// clear the stored rows of a slot once, when the slot changes
										if (__slotno != _data.getSlotno()) {
											try {
												success = 1;
												_prepareSql = "Delete from coralnms.t_ngxflexstatusdetails"
														+ " where nodeid = " + _nodeid + " and slot = "
														+ _data.getSlotno() + ";";

												if (!_prepareSql.isEmpty()) {
													success = _NGXDataCollectorObj.executeSqlCommand(_prepareSql,
															true);
												}

												if (success == 1) {
													createSystemLogs("ManageFlexPortStatus",
															"Error in Executing Sql Command => " + _prepareSql, true);
												}
											} catch (Exception ex) {
												createSystemLogs("ManageFlexPortStatus",
														"Error in Executing Sql Command => " + _prepareSql + " => "
																+ ex,
														true);
												logger.error(CollectNGXDataThread.Log4jPrintStackTrace(ex));
											}
										}
										// Updated after the delete check so that the following
										// entries of the same slot skip the delete.
										__slotno = _data.getSlotno();
										try {
											success = 1;
											// flexstatusupdatedon is set by the database's now(),
											// so all rows carry the database server's time rather
											// than the time of the poll.
											_prepareSql = "INSERT INTO coralnms.t_ngxflexstatusdetails(nodeid, ngxipaddress, rsuid,shelf, slot, card, flex, flextype,flexstatus,flexstatusupdatedon) values(?,?,?,?,?,?,?,?,?,now())";

											if (!_prepareSql.isEmpty()) {
												success = _NGXDataCollectorObj.executeSqlCommand(_prepareSql, false, _nodeid, _ipAddress,
														_data.getRsuid(), _data.getShelf(), _data.getSlotno(), _data.getCard(), _data.getFlex(),
														_data.getFlextype(), _data.getFlexstatus());
											}

											if (success == 1) {
												createSystemLogs("ManageFlexPortStatus",
														"Error in Executing Sql Command => " + _prepareSql, true);
											}
										} catch (Exception ex) {
											createSystemLogs("ManageFlexPortStatus",
													"Error in Executing Sql Command => " + _prepareSql + " => " + ex,
													true);
											logger.error(CollectNGXDataThread.Log4jPrintStackTrace(ex));
										}
									}
								} else {
									// Write in Log
									createSystemLogs("ManageFlexPortStatus",
											"No Flex Details Found  => " + _filePath + " => " + "", false);
								}
							} catch (Exception ex) {
								createSystemLogs("ManageFlexPortStatus",
										"Error in ManageFlexPortStatus =>  => " + ex, true);
								logger.error(CollectNGXDataThread.Log4jPrintStackTrace(ex));
							}
						}
					}
				}
			} catch (Exception ex) {
				createSystemLogs("ManageFlexPortStatus", "Error in ManageFlexPortStatus =>  => " + ex, true);
				logger.error(CollectNGXDataThread.Log4jPrintStackTrace(ex));
			}
			returnValue = true;
		} catch (Exception ex) {
			createSystemLogs("ManageFlexPortStatus", "Error in ManageFlexPortStatus =>  => " + ex, true);
			logger.error(CollectNGXDataThread.Log4jPrintStackTrace(ex));
		}
		createSystemLogs("ManageFlexPortStatus", "ManageFlexCardStatus Process Ended", false);
		return returnValue;
	}

	/**
	 * Builds one property set from the whole file. A later line with the same prefix overwrites an
	 * earlier value, and a field whose prefix never appears stays "".
	 */
	private List<NGXPriProperty> ReadPRIFiles(String fileName) {
		List<NGXPriProperty> _returnValue = new ArrayList<NGXPriProperty>();

		try {
			String databasenumber = "";
			String protocoltable = "";
			String linkstatus = "";
			String los = "";
			String red = "";
			String rai = "";
			String slip = "";
			String ais = "";
			String lap = "";
			String net = "";
			String maintenance = "";

			List<String> lines = Files.readAllLines(Paths.get(fileName), Charset.defaultCharset());

			// Only the start of the line selects a field. replace then removes the exact prefix
			// text including its dashes and padding; for example "LOS            - OK" gives "OK".
			// A line that starts with the key but has other spacing keeps its full text.
			for (String line : lines) {
				if (line.length() > 0) {
					if (line.startsWith("Database Number")) {
						databasenumber = line.replace("Database Number ", "");
					} else if (line.startsWith("Protocol Table")) {
						protocoltable = line.replace("Protocol Table - ", "");
					} else if (line.startsWith("Link Status")) {
						linkstatus = line.replace("Link Status    - ", "");
					} else if (line.startsWith("LOS")) {
						los = line.replace("LOS            - ", "");
					} else if (line.startsWith("RED")) {
						red = line.replace("RED            - ", "");
					} else if (line.startsWith("RAI")) {
						rai = line.replace("RAI            - ", "");
					} else if (line.startsWith("SLIP")) {
						slip = line.replace("SLIP           - ", "");
					} else if (line.startsWith("AIS")) {
						ais = line.replace("AIS            - ", "");
					} else if (line.startsWith("LAP")) {
						lap = line.replace("LAP (Q921)     - ", "");
					} else if (line.startsWith("NET")) {
						net = line.replace("NET (Q931)     - ", "");
					} else if (line.startsWith("MAINTENANCE")) {
						maintenance = line.replace("MAINTENANCE    - ", "");
					}
				}
			}
			NGXPriProperty _NGXPriProperty = new NGXPriProperty();
			_NGXPriProperty.setDatabasenumber(databasenumber);
			_NGXPriProperty.setProtocoltable(protocoltable);
			_NGXPriProperty.setLinkstatus(linkstatus);
			_NGXPriProperty.setLos(los);
			_NGXPriProperty.setRed(red);
			_NGXPriProperty.setRai(rai);
			_NGXPriProperty.setSlip(slip);
			_NGXPriProperty.setAis(ais);
			_NGXPriProperty.setLap(lap);
			_NGXPriProperty.setNet(net);
			_NGXPriProperty.setMaintenance(maintenance);

			_returnValue.add(_NGXPriProperty);

			return _returnValue;
		} catch (IOException ex) {
			ex.printStackTrace();
			logger.error(CollectNGXDataThread.Log4jPrintStackTrace(ex));
		}
		return _returnValue;
	}

	/**
	 * Parses NGX flex output. Only lines starting with "[RSU" are used, and each "]"-separated
	 * chunk of such a line becomes one entry.
	 */
	private List<NGXFlexDetails> ReadFlexFiles(String fileName) {
		List<NGXFlexDetails> _returnValue = new ArrayList<NGXFlexDetails>();
		int state = 0;
		try {

			List<String> lines = Files.readAllLines(Paths.get(fileName), Charset.defaultCharset());
			for (String line : lines) {

				int rsuid = 0;
				int shelf = 0;
				int slotno = 0;
				int port = 0;
				String flex = "";
				ArrayList<String> items;
				if (line.length() == 0) {
					state = 0;
				}

				if (line.startsWith("[RSU")) {
					state = 1;
				} else {
					state = 0;
				}
				if (state == 1) {
					items = new ArrayList<String>(Arrays.asList(line.split("]")));

					for (String item : items) {
						rsuid = 0;
						shelf = 0;
						slotno = 0;
						port = 0;
						flex = "";

						item = item.replace("[", "");
						item = item.replace("]", "");
						item = item.replace("\"", "");
						// Replacing each whitespace character with "_" keeps runs of spaces as
						// empty tokens, so the fields stay at fixed positions after the split
						// below.
						item = item.replaceAll("\\s", "_");

						ArrayList<String> finalitem = new ArrayList<String>(Arrays.asList(item.split("_")));

						try {
							// The fields are read at positions 1, 3, 5 and 7. For example, "[RSU 1
							// Shelf 2 Slot 3 Port 4 Flex  17" becomes
							// RSU,1,Shelf,2,Slot,3,Port,4,Flex,"",17, which gives rsuid 1, shelf
							// 2, slot 3 and port 4.
							rsuid = Integer.parseInt(finalitem.get(1).replace(":", "").trim());
							shelf = Integer.parseInt(finalitem.get(3).replace(":", "").trim());
							slotno = Integer.parseInt(finalitem.get(5).replace(":", "").trim());
							port = Integer.parseInt(finalitem.get(7).replace(":", "").trim());
							// Takes the first non-empty token from position 9 onward. In the
							// example above, position 9 is "" because of the double space, so flex
							// becomes "17".
							for (int cnt = 9; flex.isEmpty() && cnt < finalitem.size(); cnt++) {
								flex = finalitem.get(cnt).replace(":", "").trim();
							}

						} catch (Exception ex) {
							logger.error(CollectNGXDataThread.Log4jPrintStackTrace(ex));
						}
						// The entry is added even when parsing threw, keeping the values set
						// before the failure and zeros for the rest.
						NGXFlexDetails _NGXFlexDetails = new NGXFlexDetails(0, 0, 0, 0, null);
						_NGXFlexDetails.setRsuid(rsuid);
						_NGXFlexDetails.setShelf(shelf);
						_NGXFlexDetails.setSlotno(slotno);
						_NGXFlexDetails.setPort(port);
						_NGXFlexDetails.setFlex(flex);

						_returnValue.add(_NGXFlexDetails);
					}
				}
			}

			return _returnValue;
		}

		catch (IOException ex) {
			ex.printStackTrace();
			logger.error(CollectNGXDataThread.Log4jPrintStackTrace(ex));
		}
		return _returnValue;
	}

	/**
	 * Same chunk parsing as ReadFlexFiles, but for lines starting with "[Slot". Slot is read at
	 * position 1, port at 3 and flex from 5 onward, while rsuid and shelf stay 0.
	 */
	private List<NGXFlexDetails> ReadFlexFilesSBDX(String fileName) {
		List<NGXFlexDetails> _returnValue = new ArrayList<NGXFlexDetails>();
		int state = 0;
		try {

			List<String> lines = Files.readAllLines(Paths.get(fileName), Charset.defaultCharset());
			for (String line : lines) {

				int rsuid = 0;
				int shelf = 0;
				int slotno = 0;
				int port = 0;
				String flex = "";
				ArrayList<String> items;
				if (line.length() == 0) {
					state = 0;
				}

				if (line.startsWith("[Slot")) {
					state = 1;
				} else {
					state = 0;
				}
				if (state == 1) {
					items = new ArrayList<String>(Arrays.asList(line.split("]")));

					for (String item : items) {
						rsuid = 0;
						shelf = 0;
						slotno = 0;
						port = 0;
						flex = "";

						item = item.replace("[", "");
						item = item.replace("]", "");
						item = item.replace("\"", "");
						item = item.replaceAll("\\s", "_");

						ArrayList<String> finalitem = new ArrayList<String>(Arrays.asList(item.split("_")));

						try {
							slotno = Integer.parseInt(finalitem.get(1).replace(":", "").trim());
							port = Integer.parseInt(finalitem.get(3).replace(":", "").trim());
							for (int cnt = 5; flex.isEmpty() && cnt < finalitem.size(); cnt++) {
								flex = finalitem.get(cnt).replace(":", "").trim();
							}

						} catch (Exception ex) {
							logger.error(CollectNGXDataThread.Log4jPrintStackTrace(ex));
						}
						NGXFlexDetails _NGXFlexDetails = new NGXFlexDetails(0, 0, 0, 0, null);
						_NGXFlexDetails.setRsuid(rsuid);
						_NGXFlexDetails.setShelf(shelf);
						_NGXFlexDetails.setSlotno(slotno);
						_NGXFlexDetails.setPort(port);
						_NGXFlexDetails.setFlex(flex);

						_returnValue.add(_NGXFlexDetails);
					}
				}
			}

			return _returnValue;
		}

		catch (IOException ex) {
			ex.printStackTrace();
			logger.error(CollectNGXDataThread.Log4jPrintStackTrace(ex));
		}
		return _returnValue;
	}

	/**
	 * Header lines made of underscores set the shelf, slot and card. Each later row starting with
	 * "[(" becomes an entry carrying the values of the most recent header, and rows before any
	 * header carry 0, 0 and "".
	 */
	private List<NGXFlexStatusDetails> ReadFlexStatusFiles(String fileName) {
		List<NGXFlexStatusDetails> _returnValue = new ArrayList<NGXFlexStatusDetails>();
		int state = 0;
		int rsuid = 0;
		int shelf = 0;
		int slotno = 0;
		String card = "";
		try {

			List<String> lines = Files.readAllLines(Paths.get(fileName), Charset.defaultCharset());
			for (String line : lines) {
				String flex = "";
				String flextype = "";
				String flexstatus = "";

				ArrayList<String> items;
				if (line.length() == 0) {
					state = 0;
				}

				if (line.startsWith("[(")) {
					state = 1;
				} else if (line.startsWith("_______________")) {
					state = 2;
				} else {
					state = 0;
				}

				// header line: shelf, slot and card of the following flex rows
				if (state == 2) {

					items = new ArrayList<String>(Arrays.asList(line.split("]")));

					for (String item : items) {
						item = item.replace("[", "");
						item = item.replace("]", "");
						item = item.replace("\"", "");
						// Underscores are removed first so that the header's rule line does not
						// add tokens. Then whitespace becomes "_" and the values are read at
						// positions 5, 7 and 9. rsuid is always reset to 0 here.
						item = item.replaceAll("\\_", "");
						item = item.replaceAll("\\s", "_");

						ArrayList<String> finalitem = new ArrayList<String>(Arrays.asList(item.split("_")));

						try {
							rsuid = 0;
							shelf = Integer.parseInt(finalitem.get(5).replace(":", "").trim());
							slotno = Integer.parseInt(finalitem.get(7).replace(":", "").trim());
							card = finalitem.get(9).replace(":", "").trim();

						} catch (Exception ex) {
							logger.error(CollectNGXDataThread.Log4jPrintStackTrace(ex));
						}

					}

				}

				if (state == 1) {
					items = new ArrayList<String>(Arrays.asList(line.split("]")));

					for (String item : items) {
						flex = "";
						flextype = "";
						flexstatus = "";

						item = item.replace("[", "");
						item = item.replace("]", "");
						item = item.replace("\"", "");
						// Each whitespace character becomes "__" and the text is split on "__", so
						// one space separates two tokens and each extra space adds an empty token.
						item = item.replaceAll("\\s", "__");

						ArrayList<String> finalitem = new ArrayList<String>(Arrays.asList(item.split("__")));

						String _flex = "";
						try {
							_flex = finalitem.get(0).trim();
							_flex = _flex.replace("(", "");
							_flex = _flex.replace(")", "");
							_flex = _flex.replace("\"", "");

							// The last three characters of the first token are the flex type and
							// the rest is the flex. For example, "(1234567)" gives flex "1234" and
							// type "567". A token shorter than three characters throws, which is
							// caught, and the entry is added with empty values.
							flex = _flex.substring(0, _flex.length() - 3);
							flextype = _flex.substring(_flex.length() - 3, _flex.length());
							for (int cnt = 1; flexstatus.isEmpty() && cnt < finalitem.size(); cnt++) {
								flexstatus = finalitem.get(cnt).replace(":", "").trim();
							}

						} catch (Exception ex) {
							logger.error(CollectNGXDataThread.Log4jPrintStackTrace(ex));
						}
						// rsuid, shelf, slot and card are kept across lines, so every row after a
						// header gets that header's values until the next header line.
						NGXFlexStatusDetails _NGXFlexStatusDetails = new NGXFlexStatusDetails(0, 0, 0, null, null, null,
								null);
						_NGXFlexStatusDetails.setRsuid(rsuid);
						_NGXFlexStatusDetails.setShelf(shelf);
						_NGXFlexStatusDetails.setSlotno(slotno);
						_NGXFlexStatusDetails.setCard(card);
						_NGXFlexStatusDetails.setFlex(flex);
						_NGXFlexStatusDetails.setFlextype(flextype);
						_NGXFlexStatusDetails.setFlexstatus(flexstatus);

						_returnValue.add(_NGXFlexStatusDetails);
					}
				}
			}

			return _returnValue;
		}

		catch (IOException ex) {
			ex.printStackTrace();
			logger.error(CollectNGXDataThread.Log4jPrintStackTrace(ex));
		}
		return _returnValue;
	}

	/**
	 * Parses NGX card output. A line containing "_____" and "Rack 0" starts a section and
	 * increments rsuId, so the first section gets 0. Rows are read from the second line after the
	 * header until a blank line.
	 */
	private List<remoteShelfDetails> ReadFiles(String fileName) {
		List<remoteShelfDetails> _returnValue = new ArrayList<remoteShelfDetails>();
		int state = 0;

		int rowid = 0;
		int arraySize = 0;
		int rsuId = -1;
		try {

			List<String> lines = Files.readAllLines(Paths.get(fileName), Charset.defaultCharset());
			for (String line : lines) {

				ArrayList<String> items;
				if (line.length() == 0) {
					state = 0;
				}

				// If no blank line comes before the next header, the header line itself is still
				// parsed as a row before the state is reset.
				if (state == 2) {

					items = new ArrayList<String>(Arrays.asList(line.split("]")));

					for (String item : items) {
						item = item.replace("[", "");
						item = item.replace("]", "");
						item = item.replace("\"", "");
						item = item.replaceAll("\\s", "_");

						ArrayList<String> finalitem = new ArrayList<String>(Arrays.asList(item.split("_")));
						arraySize = finalitem.size();
						// rowid counts the chunks with more than three tokens across the whole
						// file. It is not reset for each section.
						if (arraySize > 3) {
							rowid = rowid + 1;
						}
						String _Slot = "";
						// The slot is the first numeric token among positions 2, 1 and 0, falling
						// back to position 2. For example, "01 02 PRI Active" splits into
						// 01,02,PRI,Active, which gives slot "02". Each non-numeric probe logs a
						// stack trace via isNumber.
						if (finalitem.get(2).length() > 0 && isNumber(finalitem.get(2))) {
							_Slot = finalitem.get(2);
						} else if (finalitem.get(1).length() > 0 && isNumber(finalitem.get(1))) {
							_Slot = finalitem.get(1);
						} else if (finalitem.get(0).length() > 0 && isNumber(finalitem.get(0))) {
							_Slot = finalitem.get(0);
						} else {
							_Slot = finalitem.get(2);
						}

						remoteShelfDetails _remoteShelf = new remoteShelfDetails();
						_remoteShelf.setRsuid(rsuId);
						_remoteShelf.setRowid(rowid);
						_remoteShelf.setSlot(_Slot);
						// The card is the second-to-last token and the status is the last. A chunk
						// with fewer than three tokens throws IndexOutOfBoundsException, which is
						// not an IOException, so it reaches performAction and is logged there as a
						// file processing error.
						_remoteShelf.setCard(finalitem.get(arraySize - 2));
						_remoteShelf.setStatus(finalitem.get(arraySize - 1));
						_remoteShelf.setPicid(finalitem.get(arraySize - 1));

						_returnValue.add(_remoteShelf);
					}
				}
				// the line after a rack header is skipped, card rows follow it
				if (state == 1) {
					state = 2;
				}

				if (line.contains("_____") && line.contains("Rack 0")) {
					state = 1;
					rsuId = rsuId + 1;
				}
			}

			return _returnValue;
		}

		catch (IOException ex) {
			ex.printStackTrace();
			logger.error(CollectNGXDataThread.Log4jPrintStackTrace(ex));
		}
		return _returnValue;
	}

	/**
	 * Same row parsing as ReadFiles. Here a section starts on a "_____" line that names on-board
	 * or plug-in cards, and each such header increments rsuId.
	 */
	private List<remoteShelfDetails> ReadFilesSBDX(String fileName) {
		List<remoteShelfDetails> _returnValue = new ArrayList<remoteShelfDetails>();
		int state = 0;

		int rowid = 0;
		int arraySize = 0;
		int rsuId = -1;
		try {

			List<String> lines = Files.readAllLines(Paths.get(fileName), Charset.defaultCharset());
			for (String line : lines) {

				ArrayList<String> items;
				if (line.length() == 0) {
					state = 0;
				}

				if (state == 2) {

					items = new ArrayList<String>(Arrays.asList(line.split("]")));

					for (String item : items) {
						item = item.replace("[", "");
						item = item.replace("]", "");
						item = item.replace("\"", "");
						item = item.replaceAll("\\s", "_");

						ArrayList<String> finalitem = new ArrayList<String>(Arrays.asList(item.split("_")));
						arraySize = finalitem.size();
						if (arraySize > 3) {
							rowid = rowid + 1;
						}
						String _Slot = "";
						if (finalitem.get(2).length() > 0 && isNumber(finalitem.get(2))) {
							_Slot = finalitem.get(2);
						} else if (finalitem.get(1).length() > 0 && isNumber(finalitem.get(1))) {
							_Slot = finalitem.get(1);
						} else if (finalitem.get(0).length() > 0 && isNumber(finalitem.get(0))) {
							_Slot = finalitem.get(0);
						} else {
							_Slot = finalitem.get(2);
						}

						remoteShelfDetails _remoteShelf = new remoteShelfDetails();
						_remoteShelf.setRsuid(rsuId);
						_remoteShelf.setRowid(rowid);
						_remoteShelf.setSlot(_Slot);
						_remoteShelf.setCard(finalitem.get(arraySize - 2));
						_remoteShelf.setStatus(finalitem.get(arraySize - 1));
						_remoteShelf.setPicid(finalitem.get(arraySize - 1));

						_returnValue.add(_remoteShelf);
					}
				}
				if (state == 1) {
					state = 2;
				}

				if (line.contains("_____")
						&& (line.contains("On-Board Cards") || line.contains("Plug-in Cards"))) {
					state = 1;
					rsuId = rsuId + 1;
				}
			}

			return _returnValue;
		}

		catch (IOException ex) {
			ex.printStackTrace();
			logger.error(CollectNGXDataThread.Log4jPrintStackTrace(ex));
		}
		return _returnValue;
	}

	/**
	 * Reads the node's PRI and UPRI card slots from the base table that performAction has just
	 * refreshed. Any failure returns the rows collected so far, or an empty list.
	 */
	private List<NGXPRiCardDetails> getNGXPRiCardDetails(int nodeid) {

		List<NGXPRiCardDetails> returnValue = new ArrayList<NGXPRiCardDetails>();
		try {

			Connection conn = null;
			ResultSet rs = null;
			PreparedStatement query = null;
			String qry = "select nodeid,ngxipaddress,rsuid,slot from coralnms.t_ngxnodedetails "
					+ "where lower(card) in('pri','upri') and nodeid = " + nodeid;
			conn = NGXDataCollector.getdbConnection();
			try {
				// The catalog is logged before the null check, so a null connection throws here,
				// the outer catch handles it, and the list comes back empty.
				createSystemLogs("getNGXPRiCardDetails", "Connection => " + conn.getCatalog().toString(), false);
			} catch (SQLException ex) {
				ex.printStackTrace();
				logger.error(CollectNGXDataThread.Log4jPrintStackTrace(ex));
			}

			if (conn != null) {
				try {
					query = conn.prepareStatement(qry);
					rs = query.executeQuery();
					while (rs.next()) {
						// The columns are read as strings and parsed. A non-integer rsuid or slot
						// throws NumberFormatException, which skips the inner SQLException catch.
						// The finally below still closes the connection, and the outer catch
						// returns the list built so far.
						NGXPRiCardDetails _NGXPRiCardDetails = new NGXPRiCardDetails(
								Integer.parseInt(rs.getString("nodeid")), rs.getString("ngxipaddress"),
								Integer.parseInt(rs.getString("rsuid")), Integer.parseInt(rs.getString("slot")));
						returnValue.add(_NGXPRiCardDetails);
					}
					if (query != null) {
						query.close();
					}
					if (rs != null) {
						rs.close();
					}
				} catch (SQLException ex) {
					ex.printStackTrace();
					logger.error(CollectNGXDataThread.Log4jPrintStackTrace(ex));
				} finally {
					try {
						conn.close();
					} catch (SQLException ex) {
						ex.printStackTrace();
						logger.error(CollectNGXDataThread.Log4jPrintStackTrace(ex));
					}
				}
			}
		} catch (Exception ex) {
			createSystemLogs("getNGXNodeDetails", "Error in Getting NGX Node Details => " + ex, true);
			logger.error(CollectNGXDataThread.Log4jPrintStackTrace(ex));
		}

		return returnValue;
	}

	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell reads
	 * it literally. For example, it's becomes 'it'\''s'.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Escapes backslash first, then "/", "&" and newline, so the value is literal inside a sed
	 * replacement that uses "/" as its delimiter. For example, a/b becomes a\/b. Backslash goes
	 * first so the escapes added later are not doubled.
	 */
	private static String sedReplacement(String value) {
		return value.replace("\\", "\\\\").replace("/", "\\/").replace("&", "\\&").replace("\n", "\\n");
	}

	/**
	 * Returns true only for text that Integer.parseInt accepts, so values outside the int range
	 * also return false. Every false result also writes the parse exception at error level.
	 */
	private static boolean isNumber(String input) {
		boolean _ret = false;
		try {
			Integer.parseInt(input);
			_ret = true;
		} catch (Exception ex) {
			_ret = false;
			logger.error(CollectNGXDataThread.Log4jPrintStackTrace(ex));
		}
		return _ret;
	}

	/**
	 * Errors go to log4j at error level and everything else at info level. When printlogs is set,
	 * the same text is also printed to standard output, with a shorter prefix for info messages.
	 */
	private void createSystemLogs(String method, String message, boolean iserror) {
		if (iserror == true) {
			logger.error("Error in[" + method + "] => " + message);

		} else {
			logger.info("Info Message : [" + method + "] => " + message);
		}

		if (this.printlogs) {
			if (iserror == true) {
				System.out.println("Error in[" + method + "] => " + message);

			} else {
				System.out.println("[" + method + "] => " + message);
			}

		}
	}

}
