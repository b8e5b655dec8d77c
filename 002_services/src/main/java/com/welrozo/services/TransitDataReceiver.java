/*
 * Listens on UDP port 7200 and logs each received datagram at debug level with the sender's IP
 * address and a fresh random UUID. main binds the socket, then loops, receiving into a 65535-byte
 * buffer and turning it into text with data().
 */
package com.welrozo.services;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class TransitDataReceiver {
    private static final Logger logger = Logger.getLogger(TransitDataReceiver.class);

	/**
	 * Configuration errors are swallowed without any log entry.
	 */
	public static void Log4jPropertyConfigurator() {
	    try  {
            DOMConfigurator.configure("/etc/coraltelecom/TMGReceiverlog4j.xml");
	    } catch (Exception e) {
	    }
	}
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
	 * Any exception, including a failure to bind port 7200, ends the loop; it is logged with its
	 * full stack trace and main returns.
	 */
	public static void main (String []args) throws IOException{
		Log4jPropertyConfigurator();
		createSystemLogs("main","main in While Loop : , Version : "+new VersionInfo().getVersioninfo(),false);
		createSystemLogs("main","*****************************************************************************************",false);

		try {
			DatagramSocket ds = new DatagramSocket(7200);
			createSystemLogs("main","Listener Started On Port 7200",false);
			byte[] receive = new byte[65535];
			DatagramPacket DpReceive = null;

			while (true){
				// Step 2 : create a DatgramPacket to receive the data.
				DpReceive = new DatagramPacket(receive, receive.length);
				// Step 3 : revieve the data in byte buffer.
				ds.receive(DpReceive); 

				InetAddress IPAddress = DpReceive.getAddress();
				String hostIP = IPAddress.getHostAddress().toString();
				StringBuilder clientdata = data(receive);

				String uuid = UUID.randomUUID().toString();
				logger.debug(hostIP + " " + uuid + " " + clientdata);
				// A new zero-filled buffer each time means the bytes after the current packet are
				// zero. data() therefore stops at the end of this packet instead of running into a
				// longer earlier one.
				receive = new byte[65535];
			}
			
		}
		catch (Exception ex) {
			createSystemLogs("main","Error :"+Log4jPrintStackTrace(ex),true);
		}

	}
	/**
	 * Copies bytes until the first zero byte or the end of the array, returning null for a null
	 * array. Each byte becomes one char, so multi-byte text is not decoded.
	 */
	public static StringBuilder data(byte[] bytes){
		if(bytes == null){
			return null;
		}
		StringBuilder ret = new StringBuilder();

		for(int i = 0; i < bytes.length && bytes[i] != '\0'; i++){
			ret.append((char)bytes[i]);
		}
		return ret;
	}
}
