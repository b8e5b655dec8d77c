/*
 * Files recordings left in a fixed incoming folder. About once a minute, main scans that folder
 * for .wav and .mp3 files. For each file, updateDBRecord finds the acc row whose call id prefixes
 * the decoded file name and moves the file to recordings/<year>/<month>/<day>/<extension>/ under a
 * per-server folder, naming it caller-callee-time-name. It then stores the new path in that acc
 * row. The static db JdbcTemplate and serverCode are set once in main before the loop and read
 * later by updateDBRecord. A file with no matching, unfiled INVITE row stays where it is and is
 * picked up again on the next scan.
 */
package com.welrozo.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.springframework.jdbc.core.JdbcTemplate;

public class ManageSBCRecordingFile {
	private static final Logger logger = Logger.getLogger(ManageSBCRecordingFile.class);
	/**
	 * Created from allDataSources.dataSourceSwitch in main; it stays null when that source is
	 * null, and each updateDBRecord call then fails inside its own catch and logs the error.
	 */
	static JdbcTemplate db;
	/**
	 * Defaults to "s1" and is replaced only when the config file loads; a file without a
	 * servercode key sets it to "", and main then exits.
	 */
	private static String serverCode = "s1";
	/**
	 * Throttle batch size: after this many files in one scan, main pauses before going on.
	 */
	private static int fileToBeProcessed = 100;
	static allDataSources allDB;

	public static void Log4jPropertyConfigurator() {
		try {
			DOMConfigurator.configure("/etc/coraltelecom/ManageSBCRecordingFilelog4j.xml");
		} catch (Exception ex) {
		}
	}

	public static void main(String[] args) {
		Log4jPropertyConfigurator();
		logger.info(String.format("Version : %s", new VersionInfo().getVersioninfo()));
		
		try {
			allDB = new allDataSources("ManageSBCRecordingFile", "sbcrec");

			if (allDataSources.dataSourceSwitch != null) {
				db = new JdbcTemplate(allDataSources.dataSourceSwitch);
			}
		} catch (Exception ex) {
			logger.error(String.format("Error in Setting allDataSources %s", ex.getMessage()), ex);
		}

		try {
			// The return value is ignored because getservercode writes serverCode itself.
			getservercode();
		} catch (Exception ex) {
			logger.error("Error in getting Server Ip & Server Code", ex);
		}
		// Exit code 0 is used even for this configuration error.
		if (serverCode.isEmpty()) {
			logger.error("Server code is not defined, so exiting");
			System.exit(0);
		}
		while (true) {
			logger.info("Processing ManageSBCRecordingFile.");
			try {
				try {
					long totalFileFound = 0, fileProcessed = 0;
					List<Path> pathOfRecordingFiles = new ArrayList<>();
					long start = System.currentTimeMillis();
					int i = 0;
					// Only the top level of this folder is read; subfolders are not scanned.
					Path dir = FileSystems.getDefault().getPath("/home/coralswitch/sbcrecordings/");
					try {
						pathOfRecordingFiles = getPendingRecordingFile(dir, "*.{wav,mp3}");
						if (pathOfRecordingFiles != null) {
							totalFileFound = pathOfRecordingFiles.size();
							if (totalFileFound > 0) {
								logger.info(pathOfRecordingFiles.size() + " Recording file(s) found for further processing.");
								for (Path path : pathOfRecordingFiles) {
									fileProcessed += 1;
									i++;
									logger.info("Total File Processed Till Now => " + fileProcessed);
									BasicFileAttributes attr = Files.readAttributes(path, BasicFileAttributes.class);
									// FileTime.toString gives ISO-8601 text, so the first ten
									// characters are the year-month-day part; the replace below
									// turns its hyphens into slashes to form nested year/month/day
									// folders.
									String filePath = attr.creationTime().toString().substring(0, 10);

									logger.info("filePath : " + filePath);
									if (!filePath.isEmpty()) {
										filePath = filePath.replace("-", "/");
										logger.info(filePath);
										updateDBRecord(path.toFile(), filePath);
									}
									// i counts files since the last pause, while fileProcessed
									// counts the whole scan; with 250 files the loop pauses 60000
									// ms after the 100th and again after the 200th.
									if (i >= fileToBeProcessed) {
										logger.info("=>" + i);
										i = 0;
										logger.info("Thread is going to sleep for 10000 ms after processing : " + fileToBeProcessed + " file(s)");
										Thread.sleep(60000);
									}
								}
							} else {
								logger.info("ZERO(0) File Found for further processing.");
							}
						}
					} catch (Exception ex) {
						logger.info("Failed in Retrieving/Processing file");
						logger.error(ex);
					}
					long stop = System.currentTimeMillis();
					logger.info("Total Elapsed Time to Process : " + totalFileFound + " Files. => " + (stop - start) + " ms");
				} catch (Exception ex) {
					logger.info("Filed to read file");
					logger.error(ex);
				}
				// The minute-long wait between scans also runs after a failed scan.
				Thread.sleep(60000);
			} catch (Exception e) {
				logger.error(e);
			}
		}
	}

	/**
	 * Reads servercode from a properties file, stores it in serverCode and also returns it; if the
	 * file cannot be read, the error is logged, serverCode keeps its value and "" is returned.
	 */
	private static String getservercode() {

		Properties prop = new Properties();
		InputStream input = null;
		String _ret = "";
		try {
			String _filepath = "/etc/coraltelecom/callserver.manager.conf";
			input = new FileInputStream(_filepath);
			prop.load(input);
			_ret = prop.getProperty("servercode", "");
			serverCode = _ret;
		} catch (Exception ex) {
			logger.error(ex);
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
	 * Lists the entries in dir that match glob; for example, "*.{wav,mp3}" matches names ending in
	 * .wav or .mp3. An IOException is logged rather than thrown, so the caller gets the entries
	 * gathered so far, possibly none, and never null.
	 */
	public static List<Path> getPendingRecordingFile(Path dir, String glob) throws IOException {
		logger.info("In Function getPendingRecordingFile. For getting xml");
		List<Path> entries = new ArrayList<>();
		long start = System.currentTimeMillis();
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

	/**
	 * Files one recording: it looks up the call, picks the target folder, moves the file, then
	 * records the new path. Every failure is logged and swallowed, so main goes on to the next
	 * file.
	 */
	private static void updateDBRecord(File file, String filePath) {
		logger.info("In updateDBRecord method");
		String qry = "";
		int id = 0;
		String caller = "X";
		String callee = "Y";
		String recordTime = "0";
		boolean callerRecordingOn = false;
		boolean calleeRecordingOn = false;
		String recordingFolder = "";
		String callId = "";
		String fileName = file.getName();
		try {
			// Decoding turns escapes such as %40 into characters and '+' into a space; the decoded
			// name is both matched against call ids and appended to the target name. A decoding
			// error leaves the raw name.
			fileName = URLDecoder.decode(fileName, "UTF-8");
			logger.info("File Name after decode : " + fileName);
		} catch (Exception ex) {
			logger.error("Error in decoding file name : " + fileName + ", Error : " + ex.getMessage(), ex);
		}
		// Matches the lowest-id INVITE row whose callid is a prefix of the file name, whose
		// recordingfilename is still empty and whose call has at least one BYE row. recordtime
		// comes from the INVITE epoch as date-time with colons replaced by hyphens, so 10:15:30
		// becomes 10-15-30. Missing users become X and Y.
		qry=	 "select a.id,coalesce(a.src_user,'X') as caller,coalesce(a.dst_user,'Y') as callee \r\n"
				+ ",coalesce(to_timestamp(a.epoch)::date || '-' || replace(to_timestamp(a.epoch)::time::text,':','-'),'') as recordtime\r\n"
				+ ",coalesce(caller.record,false) as callerrecrodingon\r\n"
				+ ",coalesce(callee.record,false) as calleerecrodingon,coalesce(a.callid,'') callid \r\n"
				+ "from acc a\r\n"
				+ "inner join lateral(select b.epoch,b.time from acc b where a.callid = b.callid and lower(b.method) = 'bye' order by id desc limit 1)b on 1=1\r\n"
				+ "left join pbx.extensions caller on a.src_user = caller.extension\r\n"
				+ "left join pbx.extensions callee on a.dst_user = callee.extension\r\n"
				+ "where ? like a.callid  || '%' and coalesce(a.recordingfilename,'') = ''\r\n"
				+ "and coalesce(a.method,'') = 'INVITE' /*and coalesce(a.sip_reason,'') <> 'Session Progress'*/ order by a.id limit 1";
	

		try {
			List<Map<String, Object>> accData = db.queryForList(qry, new Object[] { fileName });
			// The query has limit 1, so this runs at most once; with no row, id stays 0 and
			// nothing further is done.
			for (Map<String, Object> data : accData) {
				id = Integer.parseInt(data.get("id").toString());
				caller = data.get("caller").toString();
				callee = data.get("callee").toString();
				recordTime = data.get("recordtime").toString();
				callerRecordingOn = Boolean.parseBoolean(data.get("callerrecrodingon").toString());
				calleeRecordingOn = Boolean.parseBoolean(data.get("calleerecrodingon").toString());
				callId = data.get("callid").toString();
			}
			logger.info(String.format("id : %d, caller : %s, callee : %s, recordTime : %s, callerRecordingOn : %s, calleeRecordingOn : %s", id, caller, callee, recordTime, callerRecordingOn, calleeRecordingOn));
			if (id > 0) {
				try {
					// The folder is the caller's extension unless only the callee has recording
					// on; when neither has it, the caller is still used.
					if (callerRecordingOn) {
						recordingFolder = caller;
					} else if (calleeRecordingOn) {
						recordingFolder = callee;
					} else {
						recordingFolder = caller;
					}

					String recordingBase = String.format("/home/coralswitch/%s/recordings/", serverCode);
					filePath = recordingBase + filePath + "/" + recordingFolder;
					Path basePath = Paths.get(recordingBase).toAbsolutePath().normalize();
					Path targetFile = Paths.get(filePath + "/" + caller + "-" + callee + "-" + recordTime + "-" + fileName).toAbsolutePath().normalize();
					// Both the folder and the final file path are normalized and must lie under
					// the per-server recordings folder. A caller of "../../../../tmp" climbs above
					// that folder, so the file is left in place and no row is updated.
					if (!Paths.get(filePath).toAbsolutePath().normalize().startsWith(basePath) || !targetFile.startsWith(basePath)) {
						logger.error("Recording destination is outside the recordings folder : " + targetFile);
						return;
					}
					File dir = new File(filePath);

					try {
						if (!dir.exists()) {
							// mkdirs creates any missing year, month, day and extension levels;
							// its result is not checked, so a failure surfaces as a move error
							// below.
							dir.mkdirs();
							logger.info("Directory Created : " + dir.getAbsolutePath());
						}
					} catch (Exception ex) {
						logger.error("Error in creating Directory : " + dir, ex);
					}
					
					// File Movement
					try {
						// Drop the voice picker entry of this call before moving its recording
						if (!callId.isEmpty()) {
							qry = "delete from pbx.t_epvoicepicker where uuid = ?";
							db.update(qry, new Object[] { callId});
						}						

						// Files.move without options throws if the target already exists; the acc
						// row is then left unchanged, and the file stays in the incoming folder
						// for later scans.
						Path movedPath = Files.move(Paths.get(file.getAbsolutePath()), Paths.get(filePath + "/" + caller + "-" + callee + "-" + recordTime + "-" + fileName));
						if (movedPath != null) {
							filePath = filePath + "/" + caller + "-" + callee + "-" + recordTime + "-" + fileName;
							logger.info("File " + fileName + " moved successfully to => " + filePath);
							// The full target path is stored, which also makes this row fail the
							// empty-recordingfilename test on later lookups.
							qry = "update acc set recordingfilename = ? where id = ?";
							db.update(qry, new Object[] { filePath, id });
						} else {
							logger.info("Unable to move the File " + fileName + " to => " + filePath);
						}
					} catch (Exception ex) {
						logger.error("Error in File Movement : " + dir, ex);
					}

				} catch (Exception e) {
					logger.error("File Move Process: " + e);
				}

				logger.info("Record File Name updated for id, filePath : " + id + ", " + filePath);
			}
		} catch (Exception ex) {
			logger.error("Error in updating DB Record : " + ex.getMessage(), ex);
		}
	}
}
