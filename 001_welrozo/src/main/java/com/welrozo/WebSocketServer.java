/*
 * Boots the service: takes a cluster configuration path and host IP from the arguments, or
 * defaults when they are not given, and copies the CLUSTER section's PARALLEL-THREAD value into
 * both Switch thread counts. It then starts the Spring context with scheduling enabled and
 * afterwards passes the path and IP to Switch.loadProperties.
 */
package com.welrozo;

import com.welrozo.helper.Switch;
import com.welrozo.services.SIPService;

import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

import org.ini4j.Ini;
import org.ini4j.IniPreferences;
import org.ini4j.InvalidFileFormatException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class WebSocketServer extends SpringBootServletInitializer {
	@Autowired
	static SIPService sipService;
	
	public static String clusterConfiguration;
	public static String hostIP;
	public static int state = 0;
	
	public static void main(String[] args) throws InvalidFileFormatException, IOException {
		clusterConfiguration = args.length >= 1 ? args[0] : "/etc/default/coral";
		hostIP = args.length >= 2 ? args[1] : "127.0.0.1";
		
		// A file that does not exist or is not valid INI throws here, so Spring never starts.
		Ini ini = new Ini(new File(clusterConfiguration));
		Preferences configuration = new IniPreferences(ini);
		// Falls back to 1 when the section or key is absent or is not an integer.
		Switch.parallelThreads = configuration.node("CLUSTER").getInt("PARALLEL-THREAD", 1);
		Switch.dbThreads = configuration.node("CLUSTER").getInt("PARALLEL-THREAD", 1);
		SpringApplication.run(WebSocketServer.class, args);
		Switch.loadProperties(clusterConfiguration, hostIP);
	}
	
    
}
