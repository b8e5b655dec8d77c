/*
 * Sends API commands to an XML-RPC server over HTTP with basic authentication. Host, port and
 * credentials live in static fields that start at defaults and are overwritten from a properties
 * file by readConfig on each construction; the constructor then builds the /RPC2 URL and installs
 * the configuration on this instance's client. executeCommand waits for and logs the string reply,
 * while executeCommandAsync returns at once and reports only failures through its callback.
 */
package com.welrozo.helper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.AsyncCallback;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class XmlRPCClient {

	/**
	 * Static, so a constructor run that reads the file changes these values for every later
	 * instance; instances already built keep the URL and credentials they set.
	 */
	private static String xmlrpcserverip = "127.0.0.1";
	private static int xmlrpcserverport = 8089;
	private static String xmlrpcserverusername = "freeswitch";
	private static String xmlrpcserverpwd = "works";

	XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
	XmlRpcClient client = new XmlRpcClient();
	private final static Logger logger = Logger
			.getLogger(XmlRPCClient.class);

	private static void printErrorMessage(String errorMessage) {

		logger.error(errorMessage);

	}

	/**
	 * Writes the full stack trace into a StringWriter and returns it as text; if that fails, the
	 * message of the new exception is returned instead.
	 */
	public static String Log4jPrintStackTrace(Exception ex) {

		String _ret = "";

		try {

			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			_ret = sw.toString();

		} catch (Exception e) {

			_ret = e.getMessage();

		}

		return _ret;
	}

	/**
	 * Returns true only when the file was opened and loaded; each key that is missing or
	 * unparsable falls back to its own default, and on an IOException the fields keep their
	 * earlier values.
	 */
	private static boolean readConfig() {
		boolean sucess = false;

		Properties prop = new Properties();
		InputStream input = null;

		String fileName = "/etc/coraltelecom/callserver.manager.conf";

		try {

			input = new FileInputStream(fileName);
			prop.load(input);

			try {

				xmlrpcserverip = prop.getProperty("xmlrpcserverip") != null ? prop.getProperty("xmlrpcserverip")
						: "127.0.0.1";
			}

			catch (Exception ex) {

				xmlrpcserverip = "127.0.0.1";
			}

			try {

				// Example: a port value of abc makes parseInt throw NumberFormatException, so the
				// port returns to its default while the other keys still come from the file.
				xmlrpcserverport = prop.getProperty("xmlrpcserverport") != null ? Integer.parseInt(prop
						.getProperty("xmlrpcserverport")) : 8089;
			}

			catch (Exception ex) {

				xmlrpcserverport = 8089;
			}

			try {

				xmlrpcserverusername = prop.getProperty("xmlrpcserverusername") != null ? prop
						.getProperty("xmlrpcserverusername") : "freeswitch";
			}

			catch (Exception ex) {

				xmlrpcserverusername = "freeswitch";
			}

			try {

				xmlrpcserverpwd = prop.getProperty("xmlrpcserverpwd") != null ? prop.getProperty("xmlrpcserverpwd")
						: "works";
			}

			catch (Exception ex) {

				xmlrpcserverpwd = "works";
			}

			sucess = true;

		} catch (IOException ex) {

			logger.error("Exception at loading config Error:"
					+ ex.getMessage(), ex);
		} finally {

			// Closes the stream on every path, whether loading succeeded or not.
			if (input != null) {
				try {
					input.close();
				} catch (IOException ex) {

					logger.error("Exception at loading config Error:"
							+ ex.getMessage(), ex);
				}
			}
		}

		return sucess;

	}

	/**
	 * The host is trimmed before it goes into the URL, so a host of " myhost " with port 9000
	 * yields myhost:9000 under http with the /RPC2 path. A malformed URL is logged twice, with the
	 * stack trace, and leaves the client without this configuration.
	 */
	public XmlRPCClient() {
		try {

			if (readConfig()) {

				config.setServerURL(new URL("http://" + xmlrpcserverip.trim() + ":" + xmlrpcserverport
						+ "/RPC2"));
				config.setBasicUserName(xmlrpcserverusername);
				config.setBasicPassword(xmlrpcserverpwd);

				client.setConfig(config);

			} else {

				config.setServerURL(new URL("http://127.0.0.1:8089/RPC2"));
				config.setBasicUserName("freeswitch");
				config.setBasicPassword("works");

				client.setConfig(config);
			}

			logger.info(config.getServerURL());

		} catch (MalformedURLException ex) {
			logger.error("Error in XmlRPCClient() " + ex.getMessage(),
					ex);
			printErrorMessage(Log4jPrintStackTrace(ex));
		}
	}

	/**
	 * An empty method name defaults to "freeswitch.api". An empty apiCommand or arguments sends nothing,
	 * and a null for any argument is caught and logged.
	 */
	public void executeCommand(String method, String apiCommand, String arguments) {
		
		try {
			
			if (method.isEmpty())
				method = "freeswitch.api";

			logger.info("arg1 : " + apiCommand + ", command : " + arguments);

			if (!(apiCommand.isEmpty() == true || arguments.isEmpty() == true)) {
				if (client != null) {
					// execute blocks until the server replies; the reply is cast to String, so a
					// non-string result throws ClassCastException, which the catch below logs.
					String resp = (String) client.execute(method, new Object[] {
							apiCommand, arguments });
					logger.info(resp);
				}

				else
					logger.error("Unable to create Xml Rpc Client");
			}
		} catch (Exception ex) {
			logger.error("Error in executeCommand() " + ex.getMessage(),
					ex);
			printErrorMessage(Log4jPrintStackTrace(ex));
		}
	}
	
	/**
	 * Applies the same defaults and empty checks as executeCommand, but queues the call and
	 * returns; the callback runs later on another thread, discards any result and logs only the
	 * failed request.
	 */
	public void executeCommandAsync(String method, String apiCommand, String arguments) {
		
		try {
			
			if (method.isEmpty())
				method = "freeswitch.api";

			logger.info("arg1 : " + apiCommand + ", command : " + arguments);

			if (!(apiCommand.isEmpty() == true || arguments.isEmpty() == true)) {
				if (client != null) {
					
					client.executeAsync(method, new Object[] {apiCommand, arguments }, new AsyncCallback() {
						
			            @Override
			            public void handleError(XmlRpcRequest pRequest, Throwable pError) {
			            	logger.error("Unable to execute -> " + pRequest);
			            }

			            @Override
			            public void handleResult(XmlRpcRequest pRequest, Object pResult) {
			            	// result is ignored
			            }
			        });
				}

				else
					logger.error("Unable to create Xml Rpc Client");
			}
		} catch (Exception ex) {
			logger.error("Error in executeCommand() " + ex.getMessage(),
					ex);
			printErrorMessage(Log4jPrintStackTrace(ex));
		}
	}

}
