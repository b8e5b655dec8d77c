/*
 * Sends API commands over XML-RPC. The constructor sets a local endpoint and basic-auth
 * credentials on the client's config. executeCommand then sends the command and its argument
 * string as a two-element parameter array and logs the reply. Errors in either step are logged but
 * not rethrown, so callers cannot tell success from failure.
 */
package com.welrozo.services;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class XmlRPCClient {
	
	XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
	XmlRpcClient client = new XmlRpcClient();
	
	private static final Logger logger = Logger.getLogger(XmlRPCClient.class);
	
	private static void printErrorMessage(String errorMessage){
		logger.error(errorMessage);
	}
	
	/**
	 * Writes the full stack trace through a PrintWriter into a StringWriter and returns it as
	 * text. If that itself throws, the second exception's message is returned instead, and that
	 * message can be null.
	 */
	public static String Log4jPrintStackTrace(Exception ex){
		String _ret = "";
		try{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			_ret = sw.toString();
		}
		catch(Exception e){
			_ret = e.getMessage();
		}
		return _ret;
	}
	
	public XmlRPCClient(){
		try{
			config.setServerURL(new URL("http://127.0.0.1:8089/RPC2"));
			config.setBasicUserName("freeswitch");
			config.setBasicPassword("<password>");
			client.setConfig(config);
		}
		catch (MalformedURLException ex) {
			logger.error("Error in XmlRPCClient() "+ex.getMessage(), ex);
			
            printErrorMessage(Log4jPrintStackTrace(ex));
        }
	}
	
	public void executeCommand(String apiCommand, String arguments){		
		try {
			logger.info("arg1 : " + apiCommand + ", command : " + arguments);
			
			// Both strings must be non-empty or nothing is sent. A null argument throws here and
			// is caught below.
			if(apiCommand.isEmpty()==false && arguments.isEmpty()==false) {
				
			    if(client!=null) {			    
					String resp = (String) client.execute("freeswitch.api", new Object[] {apiCommand,arguments});
					logger.info(resp);
					
			    } else {
			    	logger.error("Unable to create Xml Rpc Client");
			    }
				
				
			}
			
		} catch (Exception ex) {
			logger.error("Error in executeCommand() "+ex.getMessage(), ex);
			
			printErrorMessage(Log4jPrintStackTrace(ex));
		}
	}
}
