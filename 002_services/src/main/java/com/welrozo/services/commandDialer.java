/*
 * Runs a gateway test. It loads connection settings from a fixed properties file, opens a TCP
 * connection to the configured server and answers the server's auth request with the configured
 * password. It then sends one api command and reads back the reply body, whose size the
 * Content-Length header gives. testGateway drives this sequence, and readConfig must succeed first
 * because it fills the static host, port and password fields that the socket and command steps
 * read. All state lives in static fields shared by every caller, and readConfig rewrites them on
 * each test.
 */
package com.welrozo.services;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class commandDialer {

	/**
	 * sipserver, sipport and pwd hold the target host, port and auth password; only readConfig
	 * assigns them, and pwd alone falls back to an empty string when its key is missing.
	 */
	private static String sipserver;
	private static int sipport;
	private static String pwd = "";
	
	private static final Logger logger = Logger.getLogger(commandDialer.class);
	
	//-------------------------------------
	static String _infoMessage = "";
	static String _debugMessage = "";
	static String _errorMessage = "";
	private static String jdbcDriver = "";
	private static String jdbcUrl = "";
	private static String jdbcUser = "";
	private static String jdbcPassword = "";
	private static String extcreationpath = "";
	private static String extsippassword = "";
	private static String extcallgroup = "";
	private static String originatestring= "";
	//-------------------------------------
	public static String Log4jPrintStackTrace(Exception ex) {
		// Renders the whole stack trace into one string so it can be logged as a single message;
		// if rendering itself throws, that exception's message is returned instead.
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
	//-------------Printing Info Message ----------------------
	private static void printInfoMessage(String infoMessage) {
		logger.info(infoMessage);
	}
	//-------------Printing Debug Message ----------------------
	private static void printDebugMessage(String debugMessage) {
		logger.debug(debugMessage);
	}
	//-------------Printing Error Message----------------------
	private static void printErrorMessage(String errorMessage) {
		logger.error(errorMessage);
	}
	/**
	 * Returns true only when the file opened and every property was read; any key other than
	 * sippassword that is missing comes back as null.
	 */
	private static boolean readConfig() {
		Properties prop = new Properties();
		InputStream input = null;
		boolean sucess = false;
		String fileName = "/etc/welrozo/conf/app.config";
		try {
		    input = new FileInputStream(fileName);
		    // load a properties file
		    prop.load(input);
		    //Now read the properties file
		    jdbcDriver = prop.getProperty("jdbcdriver");
		    jdbcUrl = prop.getProperty("jdbcUrl");
		    jdbcUser = prop.getProperty("jdbcuser");
		    jdbcPassword = prop.getProperty("jdbcpassword");
		    sipserver = prop.getProperty("sipserver");
		    // A missing or non-numeric sipport throws NumberFormatException, which the IOException
		    // handler here does not catch, so it passes up to the caller.
		    sipport = Integer.parseInt(prop.getProperty("sipport"));
		    pwd = prop.getProperty("sippassword", "");
		    extcreationpath = prop.getProperty("extcreationpath");
		    extsippassword = prop.getProperty("extsippassword");
		    extcallgroup = prop.getProperty("extcallgroup");
		    sucess=true;
		} catch (IOException ex) {
		    printErrorMessage("Error in readConfig" + ex.getMessage());
		    printErrorMessage(commandDialer.Log4jPrintStackTrace(ex));
		}
		finally {
			// Closing in finally releases the file handle whether loading succeeded or failed.
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					printErrorMessage("Exception at loading config Error:"
							+ e.getMessage());
				}
			}
		}
		return sucess;
	}
		/**
		 * Connects to ip:port and reads lines until the server sends Content-Type: auth/request,
		 * then answers with auth, the password and a blank line; the reply to the auth is not read
		 * here. If the constructor fails, null comes back; if a later step fails, the already
		 * created socket is still returned.
		 */
		private static Socket create_Socket_stream(String ip,int port,String pwd) {
			Socket sSocket = null;
			String inputLine = "";
		   // The early null return happens only when the host is empty and the port is 0 together.
		   if(ip.isEmpty()&&port==0 ) {
			   logger.info("Error at ip: "+ip+" and port: "+Integer.toString(port));
			   return sSocket;
		   }
			   try {
				   
				   sSocket = new Socket(ip,port);
	               if(!sSocket.isConnected())
	                    logger.info("socket_stream not connected");
	                PrintWriter out = new PrintWriter(sSocket.getOutputStream(),true);
	                BufferedReader in = new BufferedReader(new InputStreamReader(sSocket.getInputStream()));
	                Thread.sleep(500);
	                
	                // If the stream ends before the auth request arrives, the loop exits without
	                // sending the password.
	                while((inputLine = in.readLine()) != null) {
	                	
	                	if(inputLine.equalsIgnoreCase("Content-Type: auth/request")) {
	                		out.write("auth "+pwd+"\n\n");
	                		out.flush();
	                		break;
	                	}
	                }
			   }catch (SocketException e) {
				    printErrorMessage("SocketException at create_Socket_stream message");
	                printErrorMessage(commandDialer.Log4jPrintStackTrace(e));
	                
	            }catch (UnknownHostException e) {
	            	printErrorMessage("UnknownHostException at create_Socket_stream message : ");
	                printErrorMessage(commandDialer.Log4jPrintStackTrace(e));
	            }catch (IOException e) {
	            	printErrorMessage("IOException at create_Socket_stream message : ");
	                printErrorMessage(commandDialer.Log4jPrintStackTrace(e));
	            }catch	(InterruptedException e)  {
		    	   printErrorMessage("InterruptedException at create_Socket_stream message : ");
	                printErrorMessage(commandDialer.Log4jPrintStackTrace(e));
		   }
			   return sSocket;	
		}
	
		/**
		 * Writes cmd ended by a blank line, then reads the reply until the collected body reaches
		 * the Content-Length value; returns an empty string when the socket is not connected or an
		 * IOException occurs.
		 */
		private static String send_socket_stream(Socket sock,String cmd){
			String data = "";
			String[] values;
	        int content_length = 0;
	        try {
	        	printInfoMessage("received command: "+cmd);
	            String inputLine="";
		        if(sock.isConnected()) {
		        	data = "";
	                PrintWriter out = new PrintWriter(sock.getOutputStream(),true);
	                BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
	                out.write(cmd+"\n\n");
	                out.flush();
	       
	            // collect the reply body once Content-Length is known, until that many characters are read
	            while((inputLine = in.readLine()) != null) {
	                	// This check runs before the Content-Length parse below, so the
	                	// Content-Length line itself and any header lines before it are left out
	                	// of data.
	                	if(content_length>0)
	                		data = data+inputLine+"\n";
	                
		                if(inputLine.contains("Content-Length") ) {
		                	// For Content-Length: 12 the split gives " 12", trimmed to 12. A
		                	// matching line with no colon or a non-numeric value throws a runtime
		                	// exception that is not caught here.
		                	values = inputLine.split(":");
		                	content_length = Integer.parseInt(values[1].trim());
		                }
		                if(content_length>0) {
		                	// With length 12, a blank separator line adds 1 character and a body
		                	// line of 12 characters adds 13 more, so data reaches 14 and the loop
		                	// stops.
		                	if(data.length()>=content_length)
		                		break;
		                }
	            	}
	        	}else {
	        		logger.info("socket not connected (may be die)");
	        	}
	      }catch (IOException e) {
	    	  printErrorMessage("IOException at send_socket_stream message : ");
	          printErrorMessage(commandDialer.Log4jPrintStackTrace(e));
	          data="";
	      }
	       return data;
	    }
		
		/**
		 * Commands end with a blank line in send_socket_stream, so a CR or LF inside a parameter
		 * would split or end the command early; a null value counts as having no break.
		 */
		private static boolean hasLineBreak(String value) {
			return value != null && (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0);
		}
		
		/**
		 * Any exception is logged instead of propagated, including the NullPointerException a null
		 * socket causes.
		 */
		private static void socketclose(Socket sock) {
			try {
				sock.close();
			} catch (Exception ex) {
				printErrorMessage(commandDialer.Log4jPrintStackTrace(ex));
			}
		}
		/**
		 * Reloads the config on every call, rejects parameters containing line breaks, connects
		 * and authenticates, sends the luarun command and logs success or the error reply; the
		 * outcome is only logged, never returned.
		 */
		public static void testGateway(GatewayData gatewaydata) {
			Socket serverSocket = null;
			String data = "";
			String gwcode = gatewaydata.getGwcode();
			String dialstring = gatewaydata.getDialstring();
			String failoverisdncause = gatewaydata.getFailoverisdncause();
			printInfoMessage("testGateway Command for Gateway Code -> " + gwcode + ", dialstring -> " + dialstring+", failoverisdncause -> "+failoverisdncause);
			try {
				if (!readConfig()) {
					logger.error("Error to read config parameter");
					return;
				}
				if (hasLineBreak(gwcode) || hasLineBreak(dialstring) || hasLineBreak(failoverisdncause)) {
					logger.error("Invalid gateway parameter: line breaks are not allowed");
					return;
				}
				serverSocket = commandDialer.create_Socket_stream(sipserver, sipport, pwd);
				// For gwcode GW1, dialstring 1234 and cause 17 this gives api luarun
				// gatewaytest.lua GW1 1234 17; a null value appears as the text null.
				String command = "api luarun gatewaytest.lua "+gwcode+" "+dialstring+" "+failoverisdncause;
				if (serverSocket != null && !command.isEmpty()) {
					data = commandDialer.send_socket_stream(serverSocket, command);
					// Failure is judged only by the reply containing "-ERR"; an empty reply counts
					// as success.
					if(data.contains("-ERR")){
						logger.error("Err : " + data);
					}else {
						logger.info("Success : Command Executed");
					}
				} else {
					logger.error("Socket is not opened");
				}
				commandDialer.socketclose(serverSocket);
			} catch (Exception ex) {
				logger.error(ex.getMessage());
				printErrorMessage(commandDialer.Log4jPrintStackTrace(ex));
			}
		}
		/**
		 * Runs fs_cli -x with cmd passed as one array element, so no shell splits it, waits for
		 * exit, then joins stdout lines with no separator, turning output lines a and b into ab.
		 * Returns an empty string if starting, waiting or reading fails.
		 */
		private static String getswitchIPinfo(String cmd) {
			String rtrval = "";
			String line = "";
			String output = "";
			String[] fsCliCommand = {"fs_cli", "-x",cmd };
			try {
				Process p = Runtime.getRuntime().exec(fsCliCommand);
				p.waitFor();
				BufferedReader outbuf = new BufferedReader(new InputStreamReader(p.getInputStream()));
				while ((line = outbuf.readLine()) != null) {
					output += line;
				}
				rtrval = output;
			} catch (IOException e) {
				logger.error("Exception at getswitchIPinfo at getswitchIPinfo error:"+e.getMessage());
			}catch (InterruptedException e) {
				logger.error("Exception at getswitchIPinfo at getswitchIPinfo error:"+e.getMessage());
			}
			return rtrval;
		}
		/**
		 * Returns 0 once the process has exited with status 0, and 1 if it exited with another
		 * status or starting or waiting failed.
		 */
		public static int executecommand(String command) {
			int _ret = 1;
		    try {
	              // exec(String) splits the command on whitespace and runs it without a shell, so
	              // quotes, pipes and redirection are not interpreted.
	              Process p = Runtime.getRuntime().exec(command);
	              _ret = p.waitFor() == 0 ? 0 : 1;
	          } 
		      catch (InterruptedException ie) {
	              logger.error("InterruptedException to executecommand for creating rec directory error:"+ie.getMessage());
	          }
	          catch (Exception ex) {
	              logger.error("Exception to executecommand for creating rec directory error:"+ex.getMessage());
	          }
		    return _ret;
		}
}
