/*
 * Runs forever as a gateway test scheduler. Each pass, getGatewayData queries the gateway master
 * table, cross-joined with system configs, for gateways due a test and builds a ready dial string
 * for each. main then hands each GatewayData to commandDialer.testGateway and sleeps 30 seconds.
 * The only shared state is the data source reached through the static
 * allDataSources.dataSourceSwitch, which main reads only after constructing allDataSources before
 * the loop; getdbConnection returns null while that field is null.
 */
package com.welrozo.services;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class GatewayTesting {
	static allDataSources allDB;

	private static final Logger logger = Logger.getLogger(GatewayTesting.class);

	/**
	 * Loads log4j settings from a fixed XML path; any exception is swallowed, so the service still
	 * starts without that configuration.
	 */
	public static void Log4jPropertyConfigurator() {
		try {
			DOMConfigurator.configure("/etc/coraltelecom/GatewayTestinglog4j.xml");
		} catch (Exception ex) {
		}
	}

	/**
	 * Renders the full stack trace of ex as text for a single log entry; if printing fails, the
	 * message of that second exception is returned instead.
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
	 * Picks error or info level and adds a fixed prefix, e.g. ("main", "x", false) logs "Info
	 * Message : [main] => x".
	 */
	private static void createSystemLogs(String method, String message, boolean iserror) {
		if (iserror) {
			logger.error(String.format("Error in[%s] => %s", method, message));
		} else {
			logger.info(String.format("Info Message : [%s] => %s", method, message));
		}
	}

	/**
	 * Takes a new connection from the shared data source on each call, and the caller must close
	 * it; on SQLException the error is logged and null is returned.
	 */
	private static Connection getdbConnection() {
		Connection conn = null;
		try {
			if (allDataSources.dataSourceSwitch != null) {
				conn = allDataSources.dataSourceSwitch.getConnection();
			}
		} catch (SQLException ex) {
			logger.error(Log4jPrintStackTrace(ex));
			createSystemLogs("getdbConnection",
					String.format("Exception at Create DbConnection() Error:%s", ex.getMessage()),true);
		}
		return conn;
	}

	private static List<GatewayData> getGatewayData() {
		List<GatewayData> _ret = new ArrayList<GatewayData>();
		try {
			Connection conn = null;
			ResultSet userData = null;
			PreparedStatement query = null;
			// Selects gateways whose failover try count has reached failovermaxtry and whose last
			// test epoch plus the configured gatewaytestingafter_sc is not after now, skipping
			// those with no dial string or test number. The dial string is prefixed with
			// {origination_caller_id_number=CLI}, using '0000' when the test CLI is blank, and $1
			// in it is replaced by the test number. The cause list has '-' changed to '_' and is
			// wrapped in underscores, so "16-17" becomes "_16_17_".
			String sql = "Select gwcode,  ('{origination_caller_id_number='|| case when coalesce(gatewaytestingcli,'') = '' then '0000' else gatewaytestingcli end ||'}' || replace(dialstring,'$1',gatewaytestingnumber)) dialstring, ('_' || replace(failoverisdncause,'-','_') || '_') failoverisdncause "
					+ "from  pbx.m_gatewaymaster a cross join pbx.m_systemconfigs b where " + " failovermaxtry <= failovertry and gatewaytestinglasttry_epoch + b.gatewaytestingafter_sc <= "
					+ " extract(epoch from now())::int and coalesce(a.dialstring,'') <> ''" + " and coalesce(gatewaytestingnumber,'') <> ''";
			try {
				try {
					conn = getdbConnection();
				} catch (Exception ex) {
					createSystemLogs("getGatewayData", String.format("Error in get database connection %s", ex.getMessage()),true);
					logger.error(Log4jPrintStackTrace(ex));
				}
				query = conn.prepareStatement(sql);
				logger.info("Execute Query:- " + sql);
				userData = query.executeQuery();
				while (userData.next()) {
					_ret.add(new GatewayData(userData.getString("gwcode"), userData.getString("dialstring"), userData.getString("failoverisdncause")));
				}
			} catch (Exception exception) {
				logger.error("Exception in getGatewayData :- " + exception);
				exception.printStackTrace();
				// On any failure while querying or reading rows, the partial list is dropped and
				// null is returned.
				_ret = null;
			} finally {
				if (conn != null) {
					// Runs whether or not the query failed; an exception from close itself goes to
					// the outer handler, which logs it and leaves the result as it was.
					conn.close();
				}
			}
		} catch (Exception ex) {
			createSystemLogs("getGatewayData", String.format("Error in getGatewayData() %s", ex.getMessage()),true);
			logger.error(Log4jPrintStackTrace(ex));
		}
		return _ret;
	}

	
	public static void main(String[] args) {
		try {
			Log4jPropertyConfigurator();
			DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Date date = new Date();
			createSystemLogs("main", "#####################################################################################################", false);
			createSystemLogs("main", String.format("Gateway Testing, Version : %s, Started At : %s",new VersionInfo().getVersioninfo(), dateFormat.format(date)), false);
			createSystemLogs("main", "#####################################################################################################", false);
			try {
				// Built before the loop because getdbConnection reads
				// allDataSources.dataSourceSwitch; a failure here is only logged, and the loop
				// still starts.
				allDB = new allDataSources("GatewayTesting", "gtw");
			} catch (Exception ex) {
				logger.error(String.format("Error in Setting allDataSources %s", ex.getMessage()), ex);
			}
			// Each pass tests every due gateway and then waits 30 * 1000 = 30000 ms; an exception
			// within a pass is logged and the next pass still runs.
			while (true) {
				try {
					createSystemLogs("main", String.format("main in While Loop : , Version : %s",new VersionInfo().getVersioninfo()), false);
					createSystemLogs("main", "*****************************************************************************************", false);
					List<GatewayData> _GatewayDataList = getGatewayData();
					if (_GatewayDataList.size() > 0) {
						createSystemLogs("main", String.format("%s, Gateway Need(s) to be tested", _GatewayDataList.size()), false);
						for (GatewayData data : _GatewayDataList) {
							createSystemLogs("main", data.getGwcode() + " : " + data.getDialstring() + " : " + data.getFailoverisdncause(), false);
							commandDialer.testGateway(data);
						}
					} else {
						createSystemLogs("main", "No Gateway Need to be tested", false);
					}
				} catch (Exception ex) {
					createSystemLogs("main", "\tError in Main Function -> " + ex.getMessage(), true);
					logger.error(Log4jPrintStackTrace(ex));
				}

				date = new Date();
				createSystemLogs("main", String.format("Done, Finished at : %s", dateFormat.format(date)), false);
				logger.info(String.format("Done, Finished at : %s", dateFormat.format(date)));
				final int iMilliDuration = 30 * 1000;
				Thread.sleep(iMilliDuration);
				createSystemLogs("main", String.format("Thread was Slept for => %s",Integer.toString(iMilliDuration)), false);
			}
		} catch (Exception ex) {
			createSystemLogs("main", "\tError in Main Function -> " + ex.getMessage(), true);
			logger.error(Log4jPrintStackTrace(ex));
			// Reached only for an exception outside the per-pass handler, such as an
			// InterruptedException from the sleep; returning ends the service.
			return;
		}
	}
}
