/*
 * Runs as an endless polling service. Each round reads the list of gateway nodes from a database,
 * walks a fixed SNMP OID on each node, parses each returned line into a status and slot number,
 * and writes those into a status table. main drives the loop: getTMGNodeInfo, then
 * getTMGPRIStatusData per node, then Parseandsavetodb, which hands the parsed rows to savetodb.
 * Every database step opens a fresh connection through getNMSconnection. That call also rereads
 * the config file and may change the two static sleep intervals main uses between rounds.
 */
package com.welrozo.services;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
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
import org.snmp4j.mp.SnmpConstants;

public class TMGPRIStatus {
	/**
	 * OID walked on every node; it is not final, but nothing in this class reassigns it.
	 */
	private static 	String pristatusOID = ".1.3.6.1.4.1.42419.1.322.1.3.1.4.1.2";
	private static final Logger logger = Logger.getLogger(TMGPRIStatus.class);
	/**
	 * Sleep in ms after a round that got no node list, defaulting to 300000 (five minutes).
	 * Overwritten from the config key threadsleeptmgnonode whenever getNMSconnection runs.
	 */
	private static int _threadsleeptmgnonode = 300000;
	/**
	 * Sleep in ms after every normal round, defaulting to 10000 (ten seconds). Overwritten from
	 * threadsleeptmg each time the config is read.
	 */
	private static int _threadsleeptmg = 10000;

	/**
	 * Loads the logging setup from a fixed XML path; a failure is only logged and the service
	 * carries on.
	 */
	public static void Log4jPropertyConfigurator() {
	    try  {
	        DOMConfigurator.configure("/etc/coraltelecom/TMGPRIStatuslog4j.xml");
	    } catch (Exception ex) {
	    	logger.error("Error at Log4jPropertyConfigurator ==> ",ex);
	    }
	}

	/**
	 * Renders the full stack trace of ex into a string; if that itself throws, the new exception's
	 * message is returned instead.
	 */
	public static String Log4jPrintStackTrace(Exception ex) {
	    String _ret="";
	    try {
	        StringWriter sw = new StringWriter();
	        ex.printStackTrace(new PrintWriter(sw));
	        _ret=sw.toString();
	    } catch (Exception e) {
	        _ret=e.getMessage();
	    }
	    return _ret;
	}

	private static void createSystemLogs(String method,String message,boolean iserror){
	    if(iserror){
			logger.error("Error in["+method+"] => "+message);
	    } else {
			logger.info("Info Message : ["+method+"] => "+message);
	    }
	}
	/**
	 * Reads JDBC settings and loop intervals from a fixed properties file, loads the driver class
	 * and opens a new connection on every call. The caller owns the connection and must close it.
	 */
	private static Connection getNMSconnection() {
		Properties prop = new Properties();
		InputStream input = null;
		String url = "";
		String user = "";
		String password = "";
		String dbdriver = "";

		try {
			logger.info("in getNMSconnection, Config File Path => /etc/coraltelecom/nmsapp.config ");
            String _filepath = "/etc/coraltelecom/nmsapp.config";
			input = new FileInputStream(_filepath);
			// load a properties file
			prop.load(input);
			// get the property
			url = prop.getProperty("jdbc.url");
			user = prop.getProperty("jdbc.user");
			password = prop.getProperty("jdbc.password");
			dbdriver = prop.getProperty("jdbc.driver");

			// A non-numeric value throws NumberFormatException here. That skips the remaining
			// interval and Class.forName, but the connection attempt below still runs with the url
			// and credentials already read.
			if(prop.getProperty("threadsleeptmgnonode")!=null){
				_threadsleeptmgnonode = Integer.parseInt(prop.getProperty("threadsleeptmgnonode"));
			}
			if(prop.getProperty("threadsleeptmg")!=null){
				_threadsleeptmg = Integer.parseInt(prop.getProperty("threadsleeptmg"));
			}
			Class.forName(dbdriver);
		} catch (Exception e) {
			logger.error("Error at getNMSconnection : reading nmsapp.conf file",e);
			e.printStackTrace();
		} finally {
			try {
				if(input!=null) input.close();
			} catch (Exception e) {
			}
		}

		// Returns null rather than throwing when the connection fails, so callers test for null.
		Connection connection = null;
		try {
			connection = DriverManager.getConnection(url, user, password);
		} catch (SQLException e) {
			logger.info("Failed to make connection!: "+url);
		}

		if (connection != null) {
			logger.debug("Connected Sucessfully with "+url);
		} else {
			logger.debug("Failed to make connection :"+url);
		}
		return connection;
	}

	/**
	 * Loops forever. An exception in one round is logged and the loop still reaches the regular
	 * sleep, so one bad node or database error does not stop the service.
	 */
	public static void main (String []args){
		Log4jPropertyConfigurator();
		while (true) {
			try {
				createSystemLogs("main","TMGPRIStatus Service Started **********************************************",false);
				//get all nodes of tmg
				List<nodeipinfo> _nodeipinfo = getTMGNodeInfo();
				// null means the node query could not run at all, because there was no connection
				// or the query failed. That case waits the longer interval and starts the next
				// round, while an empty list falls through to the normal short sleep.
				if(_nodeipinfo==null){
					logger.info("No node defined of Transit Meadia Gateway.");
					try
					{
						logger.info("No Node Found, sleep initiated For => "+_threadsleeptmgnonode);
						Thread.sleep(_threadsleeptmgnonode);
						logger.info("No Node Found, sleep resumed After => "+_threadsleeptmgnonode);
						continue ;
					}catch(InterruptedException ex) {
					logger.error("InterruptedException => ",ex); }
				}
				for (nodeipinfo nodeipinfo : _nodeipinfo) {
					// Nodes without an address are skipped. Nodes whose walk returns null or
					// nothing keep their stored rows untouched.
					if(nodeipinfo.getIpaddress()!=null && !nodeipinfo.getIpaddress().isEmpty()){
						logger.info("fetching data for : "+nodeipinfo.getNodeid()+", "+nodeipinfo.getIpaddress());
						//get node PRI status data from snmp
						List<String> _tmgstatusdata = getTMGPRIStatusData(nodeipinfo.getIpaddress());
						if(_tmgstatusdata !=null && _tmgstatusdata.size()>0){
							//parse data and save to DB
							Parseandsavetodb(_tmgstatusdata,nodeipinfo);
						}
					}
				}
			} catch(Exception ex) {
				logger.error("Error at TMGPRIStatus Main loop : "+ex);
			}
			try
			{
				logger.info("Loop Ended, sleep initiated For => "+_threadsleeptmg);
				Thread.sleep(_threadsleeptmg);
				logger.info("sleep resumed After => "+_threadsleeptmg);
			}catch(InterruptedException ex) {
			logger.error("InterruptedException => ",ex); }
		}
	}

	/**
	 * Builds the node list from distinct nodeid/ipaddr pairs ordered by nodeid. The list is
	 * created only after the query succeeds, so null signals failure and an empty list signals no
	 * rows.
	 */
	private static List<nodeipinfo> getTMGNodeInfo(){
		logger.info("in getTMGNodeInfo");
		List<nodeipinfo> _nodeipinfo = null;
		Connection conn = null;
        PreparedStatement query = null;
        ResultSet rs = null;
		try{
			conn = getNMSconnection();
			if(conn!=null){
				String _sql = "select distinct nodeid,ipaddr from coralnms.m_tmgnodesdetails order by nodeid";
				query = conn.prepareStatement(_sql);
				rs = query.executeQuery();
				_nodeipinfo = new ArrayList<>();
				while (rs.next()) {
					nodeipinfo _nodeip = new nodeipinfo();
					_nodeip.setNodeid(rs.getInt("nodeid"));
					_nodeip.setIpaddress(rs.getString("ipaddr"));
					_nodeipinfo.add(_nodeip);
				}
			}
		} catch (Exception ex) {
			logger.error("Error at getTMGNodeInfo: ",ex); 
		}
		finally{
			try {
				if(conn!=null) conn.close();
				if(query!=null) query.close();
				if(rs!=null) rs.close();
			} catch (SQLException e) {
				logger.error("Error at closing connection ==> "+e);
				e.printStackTrace();
			}
		}
		return _nodeipinfo;
	}
	
	/**
	 * Walks the status OID with community string public on snmp4j's default agent port. Any
	 * exception, including a null result failing on toString, is logged and null is returned.
	 */
	private static List<String> getTMGPRIStatusData(String _ipaddr){
		logger.info("in getTMGPRIStatusData, fetching status of ipaddress ==> "+_ipaddr);
		List<String> resultdata = null;
		try{
			SNMPManager objsnmpmanager = new SNMPManager();
			resultdata = objsnmpmanager.walk(pristatusOID,"public",_ipaddr,SnmpConstants.DEFAULT_COMMAND_RESPONDER_PORT);
			logger.info("PRI Status Data: "+resultdata.toString());
		} catch (Exception e) {
			logger.error("Error at getTMGPRIStatusData: ",e);
		}
		return resultdata;
	}

	/**
	 * Keeps only the text after the last colon of each line and splits it on commas. The first
	 * piece becomes the status and the last space-separated word of the second piece becomes the
	 * slot. For example, a line ending in ": Active, Slot 4" gives status " Active" (trimmed on
	 * insert) and slot 4. Lines with no comma are dropped. Returns true on error.
	 */
	private static boolean Parseandsavetodb(List<String> _tmgstatusdata,nodeipinfo _nodeipinfo){
		boolean _iserror = true;
		List<nodeipinfo> _listnodeipstatus = new ArrayList<nodeipinfo>();
		try{
			for (String _tmgstatus : _tmgstatusdata) {
				nodeipinfo _savenodeip = new nodeipinfo();
				_savenodeip.setNodeid(_nodeipinfo.getNodeid());
				_savenodeip.setIpaddress(_nodeipinfo.getIpaddress());
				String _value = _tmgstatus.substring(_tmgstatus.lastIndexOf(':')+1,_tmgstatus.length());
				String[] _itemarr = _value.split(",");
				if(_itemarr.length > 1){
					_savenodeip.setStatus(_itemarr[0]);
					String _slot = _itemarr[1].substring(_itemarr[1].lastIndexOf(' ')+1);
					// A non-numeric slot throws here, which abandons the whole batch for this node
					// before savetodb runs.
					_savenodeip.setSlot(Integer.parseInt(_slot));
					_listnodeipstatus.add(_savenodeip);
				}
			}
			_iserror = savetodb(_listnodeipstatus);
		} catch (Exception e) {
			logger.error("Error at Parseandsavetodb while parsing status data ==> ", e);
		}
		return _iserror;
	}

	/**
	 * For each row, deletes any existing row with the same nodeid and slot and then inserts the
	 * new one, so the table keeps one current row per node and slot. A failure on one row is
	 * logged and the loop moves on to the next.
	 */
	private static boolean savetodb(List<nodeipinfo> _statusdata){
		boolean _iserror = true;
		Connection conn = null;
        PreparedStatement query = null;
		try{
			logger.info("DB Insert Started ");
			conn = getNMSconnection();
			if(conn != null){
				for (nodeipinfo nodeipinfo : _statusdata) {
					try{
						String _sql = "delete from coralnms.t_tmgpridetails where nodeid=? and slot=?";
						query = conn.prepareStatement(_sql);
						query.setInt(1, nodeipinfo.getNodeid());
						query.setInt(2, nodeipinfo.getSlot());
						query.executeUpdate();
						query.close();
	
						_sql = "insert into  coralnms.t_tmgpridetails (nodeid,ipaddress,slot,status) values (?,?,?,?)";
						query = conn.prepareStatement(_sql);
						query.setInt(1, nodeipinfo.getNodeid());
						query.setString(2, nodeipinfo.getIpaddress());
						query.setInt(3, nodeipinfo.getSlot());
						query.setString(4, nodeipinfo.getStatus().trim());
						query.executeUpdate();
						query.close();
					} catch (Exception e) {
						logger.error("Error at savetodb ==> "+e);
					}
					finally{
						if(query!=null) query.close();
					}
				}
			}
			// An error is reported only when no connection could be made, even if individual rows
			// failed above.
			_iserror = (conn == null);
		} catch (Exception e) {
			logger.error("Error at savetodb ==> "+e);
		}
		finally {
			try {
				if(conn!=null) conn.close();
			} catch (Exception e) {
				logger.error("Error at savetodb closing connection ==> "+e);
			}
		}
		return _iserror;
	}
}
