/*
 * Sends one raw CDR payload to a billing API over HTTPS and reports the outcome in an actionInfo.
 * postCDRToAPI Base64-encodes the text with encodeMessage, builds the endpoint from the static
 * PostCDRData.billing_Ip and an optional server code, and posts a form whose TLS context is set up
 * from getTrustManager. Success is decided only by the response body.
 */
package com.welrozo.services;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.client.urlconnection.HTTPSProperties;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.log4j.Logger;
import org.apache.tomcat.util.codec.binary.Base64;

public class PushCDRToAPI extends Thread
{
	private static Logger logger = Logger.getLogger(PushCDRToAPI.class);	
	
	/**
	 * Initialising the factory with a null KeyStore makes it use the JVM's default trust store; on
	 * any failure the error is logged and null is returned.
	 */
	private TrustManager[] getTrustManager()
	{
		TrustManager[] trustManagers = null;
		try
		{
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			trustManagers = tmf.getTrustManagers();
		}
		catch(Exception ex)
		{
			logger.error("Error in getTrustManager() :" + ex.getMessage(), ex);
		}
		
		return trustManagers;
	}
	
	
	/**
	 * Expects non-null arguments; if the message or the billing IP is empty, no request is made
	 * and the untouched actionInfo is returned. Status 0 means the body was exactly OK; status 1
	 * means any other body or an exception, whose message is copied in.
	 */
	public actionInfo postCDRToAPI(String p_message, String serverCode, String table) 
	{
		logger.info("In postCDRToAPI() Method.");
		actionInfo _actionInfo = new actionInfo();
		if(p_message.isEmpty() == false && PostCDRData.billing_Ip.isEmpty() == false)
		{
			try
			{
				String message = encodeMessage(p_message);
				String _finalUrl = "https://"+PostCDRData.billing_Ip + "/sysconfig/api/billing/processrawcdr";
				
				if(serverCode.isEmpty() == false)
				{
					// A non-empty code becomes one more path segment, e.g. server code S1 gives
					// .../processrawcdr/S1.
					_finalUrl += "/" + serverCode;
				}
				logger.info("Final Posting URL : " + _finalUrl);
				MultivaluedMap formData = new MultivaluedMapImpl();
			    formData.add("table", table);
			    formData.add("rawcdr", message);
			    
			    HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
				     
				ClientConfig config = new DefaultClientConfig();
				SSLContext ctx = SSLContext.getInstance("SSL");
				ctx.init(null, getTrustManager(), null);
				config.getProperties().put(
				       HTTPSProperties.PROPERTY_HTTPS_PROPERTIES, new HTTPSProperties(defaultHostnameVerifier, ctx));
				// A new client and SSL context are built on every call, so nothing is shared
				// between posts.
				Client client = Client.create(config);
				WebResource webResource = client.resource(_finalUrl);
				ClientResponse response = webResource.type("application/x-www-form-urlencoded").post(ClientResponse.class, formData);
				
				// A non-200 status is only logged; the body is still read and decides the result.
				if (response.getStatus() != 200) 
				{
					logger.error("postCDRToAPI : Failed : HTTP error code : "	+ response.getStatus());
				}
				String output = response.getEntity(String.class);
				logger.info("postCDRToAPI : CDR API Response : " + output);		
					
				if(output.equals("OK"))
				{
					_actionInfo.setStatus(0);
					_actionInfo.setMessage("Data Posted");
				}
				else
				{
					_actionInfo.setStatus(1);
					_actionInfo.setMessage("Failed");
				}
			}
			catch(Exception ex)
			{
				_actionInfo.setStatus(1);
				_actionInfo.setMessage(ex.getMessage());
				logger.error("Error in postCDRToAPI() :" + ex.getMessage(), ex);
			}
		}
		
		return _actionInfo;
	}
	
	private String  encodeMessage(String p_message)
	{
		String _ret = "";
		
		try
		{
			// getBytes uses the platform default charset; for example abc encodes to YWJj. If
			// encoding throws, the raw text is sent instead.
			byte[] bytesEncoded = Base64.encodeBase64(p_message.getBytes());
			_ret = new String (bytesEncoded);
		}
		catch(Exception ex)
        {
        	_ret = p_message;
            logger.error("Error in encodeMessage() : " + ex.getMessage(),ex);
        }
		
		return _ret;
	}
	
	
}
