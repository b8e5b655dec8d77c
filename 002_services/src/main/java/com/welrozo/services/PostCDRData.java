package com.welrozo.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.springframework.jdbc.core.JdbcTemplate;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * CDR daemon: subscribes to SM.DirectCDR on the CDR broker the call servers publish finished call
 * legs to, and stores each leg through SubmitDataToDB. MessageSubscriber also hands it the other
 * CDR, voicemail and alarm messages: SQL to run on the local databases, CDRs to post to the
 * billing API, voicemail files to write.
 */
public class PostCDRData {
	private static Logger logger = Logger.getLogger(PostCDRData.class);
	// Host of the billing API that PushCDRToAPI posts to; empty means nothing is posted.
	static String billing_Ip = "";
	private static String __serverCode = "";
	private static String __activeMQServer = "";
	private static int __pcapFileConversionMode = 0;
	/**
	 * These two are fixed here and are not read from the config file.
	 */
	private static long __waitformessage = 30000;
	private static long __readmessagebatch = 5000;
	private static long __exceptiondelay = 30000;
	private static long __nomessagedelay = 3000;
	private static ObjectMapper mapper = new ObjectMapper();

	public static void main(String[] args) {
		// If the log setup fails, the error is ignored and the daemon runs on without that
		// configuration.
		try {
			DOMConfigurator.configure("/etc/coraltelecom/PostCDRDatalog4j.xml");
		} catch (Exception ex) {
		}
		// A missing file, or a delay that is not a number, ends main before any subscribing
		// starts.
		try (InputStream input = new FileInputStream("/etc/coraltelecom/callserver.manager.conf")) {
			Properties prop = new Properties();
			prop.load(input);
			__serverCode = prop.getProperty("servercode", "");
			__activeMQServer = prop.getProperty("activeamqurlforcdr", "");
			billing_Ip = prop.getProperty("billing.ip", "");
			__pcapFileConversionMode = Integer.parseInt(prop.getProperty("pcapfileconversionmode", "0"));
			__exceptiondelay = Long.parseLong(prop.getProperty("exceptiondelay", "30000"));
			__nomessagedelay = Long.parseLong(prop.getProperty("nomessagedelay", "3000"));
		} catch (Exception ex) {
			logger.error("Error to read config parameter : " + ex.getMessage(), ex);
			return;
		}
		new allDataSources("PostCDRData", "cdr");
		// Never returns; status 0 sleeps nomessagedelay, status 1 sleeps exceptiondelay.
		while (true) {
			try {
				// If this pass throws, the error is only logged and the loop retries at once,
				// without either sleep.
				MessageSubscriber subscriber = new MessageSubscriber("PostCDRDatalog4j");
				actionInfo _actionInfo = subscriber.subscribMessage(__activeMQServer, "SM.DirectCDR", "PostDirectCDR", __waitformessage, __readmessagebatch);
				Thread.sleep(_actionInfo.getStatus() == 1 ? __exceptiondelay : __nomessagedelay);
			} catch (Exception ex) {
				logger.error("Error in Subscribing Message : " + ex.getMessage(), ex);
			}
		}
	}

	/** Posts a SIP CDR (acc row) to the billing API. */
	public static void postCDRToIriscloud(String p_message) {
		actionInfo _actionInfo = new PushCDRToAPI().postCDRToAPI(p_message, __serverCode, "acc");
		logger.info("postCDRToIriscloud : " + _actionInfo.getStatus() + ", " + _actionInfo.getMessage());
	}

	/** Runs a received SBC, switch, trunk or feature CDR statement on the billing database. */
	public static void executeSqlCommand(String p_sql) {
		execute(allDataSources.dataSourceBilling, p_sql);
	}

	/** Runs a received alarm statement on the local coralapps database. */
	public static void executeAlarmSqlCommand(String p_sql) {
		execute(allDataSources.dataSourceCoralapps, p_sql);
	}

	/** Runs a received voicemail statement on the local switch database and the billing database. */
	public static void executeVMSqlCommand(String p_sql) {
		// The switch run comes first and the billing run second, and each goes ahead whatever the
		// other's outcome.
		execute(allDataSources.dataSourceSwitch, p_sql);
		execute(allDataSources.dataSourceBilling, p_sql);
	}

	/** Runs a received voicemail statement on the billing database only. */
	public static void executeBillingVMSqlCommand(String p_sql) {
		execute(allDataSources.dataSourceBilling, p_sql);
	}

	/** Runs a received call center CDR statement on the billing coralapps database. */
	public static void executeSqlCommandForCallCenterCDR(String p_sql) {
		execute(allDataSources.dataSourceBillingCallCenter, p_sql);
	}

	/**
	 * Writes the voicemail file carried in a voicemail_msgs JSON message (voicemailfile, Base64) to
	 * its file_path on this server.
	 */
	public static void downloadVoiceMailFile(String p_message) throws Exception {
		voicemail_msgs _vm = mapper.readValue(p_message, voicemail_msgs.class);
		File _file = new File(_vm.getFile_path());
		// getParentFile is null for a bare file name, so file_path must include a directory.
		_file.getParentFile().mkdirs();
		// The MIME decoder skips line breaks in the Base64 text, and Files.write replaces an
		// existing file at that path.
		Files.write(_file.toPath(), Base64.getMimeDecoder().decode(_vm.getVoicemailfile()));
		logger.info("Voice Mail File Saved : " + _file.getPath());
	}

	/** Stores a finished call leg (ActiveChannels JSON from SM.DirectCDR) in the direct billing database. */
	public static void performActionOnDirectCDR(String p_message) throws Exception {
		submitDirectCDR(p_message, __pcapFileConversionMode);
	}

	/**
	 * Stores a finished call leg sent on by another server; its packet capture is not on this
	 * server, so no audio conversion is run.
	 */
	public static void performActionOnDirectCDRFromOtherServer(String p_message) throws Exception {
		submitDirectCDR(p_message, 0);
	}

	private static void submitDirectCDR(String p_message, int p_pcapFileConversionMode) throws Exception {
		ActiveChannels _channel = mapper.readValue(p_message, ActiveChannels.class);
		actionInfo _actionInfo = SubmitDataToDB.SubmitDataToDBMethod(_channel, __serverCode, __serverCode,
				new JdbcTemplate(allDataSources.dataSourceDirectBilling), p_pcapFileConversionMode);
		// Status 1 is only logged and nothing is thrown, so the message does not fail in the
		// caller.
		if (_actionInfo.getStatus() == 1) {
			logger.error("Error in storing Direct CDR : " + _actionInfo.getMessage());
		}
	}

	/**
	 * Failures are logged and swallowed, so one failing statement never stops the next call, as in
	 * executeVMSqlCommand.
	 */
	private static void execute(DataSource p_dataSource, String p_sql) {
		logger.info("Executing Sql Statement in DB => " + p_sql);
		try {
			new JdbcTemplate(p_dataSource).execute(p_sql);
		} catch (Exception ex) {
			logger.error("Error in Executing Sql Statement => " + ex.getMessage(), ex);
		}
	}
}
