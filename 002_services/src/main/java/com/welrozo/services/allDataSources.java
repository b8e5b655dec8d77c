/*
 * Builds six Tomcat JDBC connection pools at construction and publishes them through public static
 * fields for the rest of the program. The constructor first loads one properties file into env,
 * then calls one private builder per pool. Each builder reads driver, URL, user, password and pool
 * sizes from env under its own key prefix, falling back to fixed defaults, appends the caller's
 * application name to the URL and stores the pool in its static field. Every builder depends on
 * env having been loaded first.
 */
package com.welrozo.services;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.tomcat.jdbc.pool.DataSource;

public class allDataSources {
	private static final Logger logger = Logger.getLogger(allDataSources.class);
	/**
	 * Filled once by the constructor and read by every builder; for a key missing here,
	 * getProperty returns the default given at that call.
	 */
	Properties env=new Properties();
	/**
	 * Set by createDataSourceUser; each new instance reassigns this field and the other five
	 * static pools, so callers see the pools of whichever instance was built last.
	 */
	public static DataSource dataSourceUser;
	public static DataSource dataSourceCoralapps;
	public static DataSource dataSourceSwitch;
	public static DataSource dataSourceBilling;
	public static DataSource dataSourceBillingCallCenter;
	public static DataSource dataSourceDirectBilling;
	/**
	 * p_applicationName is appended to every pool URL as the ApplicationName parameter; p_dbType
	 * is the key prefix only for the users, coralapps and switch pools, because the three billing
	 * builders use fixed prefixes.
	 */
	public allDataSources(String p_applicationName,String p_dbType)
	{
		InputStream input = null;
		String fileName="/etc/coraltelecom/callserver.manager.conf";
		   try {

				input = new FileInputStream(fileName);

				// load a properties file
				
				env.load(input);

			} catch (Exception ex) {
				// A missing or unreadable file is only logged; construction continues and every
				// pool is built from the defaults.
				logger.error("error in Environment Variable Loading " + ex.getMessage(),ex);
			} finally {
				try {
					if (input != null) input.close();
				} catch (Exception ex) {
				}
			}

		
		// These calls must run after env is loaded. A non-numeric pool size in the file makes
		// Integer.parseInt throw NumberFormatException out of the constructor, so fields assigned
		// by earlier builders stay set and later ones are not assigned.
		createDataSourceUser(p_applicationName,p_dbType);
		createDataSourceCoralapps(p_applicationName,p_dbType);
		createDataSourceSwitch(p_applicationName,p_dbType);
		createDataSourceBilling(p_applicationName,p_dbType);
		createDataSourceBillingCallCenter(p_applicationName,p_dbType);
		createDataSourceDirectBilling(p_applicationName,p_dbType);
	}
	
	private void createDataSourceUser(String p_applicationName,String p_dbType)
	{
			// Builds the key prefix, e.g. dbType "prod" gives "prod.users.", so the URL key
			// becomes "prod.users.jdbc.url".
			p_dbType=p_dbType+".users.";	
			logger.info("Connecting users db to "+env.getProperty(p_dbType+"jdbc.url", "jdbc:postgresql://127.0.0.1:5432/users"+ "?ApplicationName="+p_applicationName)+" with dbType = "+p_dbType);
			org.apache.tomcat.jdbc.pool.DataSource ds = new org.apache.tomcat.jdbc.pool.DataSource();
			ds.setDriverClassName(env.getProperty(p_dbType+"jdbc.driver", "org.postgresql.Driver"));
			ds.setUrl(env.getProperty(p_dbType+"jdbc.url", "jdbc:postgresql://127.0.0.1:5432/users")+ "?ApplicationName="+p_applicationName);
			ds.setUsername(env.getProperty(p_dbType+"jdbc.user", "postgres"));
			ds.setPassword(env.getProperty(p_dbType+"jdbc.password", ""));
			ds.setInitialSize(Integer.parseInt(env.getProperty(p_dbType+"jdbc.pool.initial", "2")));
			ds.setMaxActive(Integer.parseInt(env.getProperty(p_dbType+"jdbc.pool.max", "5")));
			ds.setMaxIdle(Integer.parseInt(env.getProperty(p_dbType+"jdbc.pool.maxidle", "2")));
			ds.setMinIdle(Integer.parseInt(env.getProperty(p_dbType+"jdbc.pool.minidle", "1")));
			// Connections are checked with "select 1" on borrow and while idle, but at most once
			// per 30000 ms validation interval per connection; returned connections are not
			// checked.
			ds.setTestWhileIdle(true);
			ds.setTestOnBorrow(true);
			ds.setTestOnReturn(false);
			ds.setValidationQuery("select 1");
			ds.setValidationInterval(30*1000);
			// The evictor runs every 5000 ms and closes idle connections unused for more than
			// 30000 ms, keeping at least minIdle; a connection held longer than 60 seconds is
			// reclaimed as abandoned.
			ds.setTimeBetweenEvictionRunsMillis(5000);
			ds.setRemoveAbandoned(true);
			ds.setRemoveAbandonedTimeout(60);
			ds.setMinEvictableIdleTimeMillis(30*1000);
			// Registers the pool with JMX so its counters can be read at runtime.
			ds.setJmxEnabled(true);
			dataSourceUser=ds;
	}
	private void createDataSourceCoralapps(String p_applicationName,String p_dbType)
	{
		// Same pool settings as the users pool, read under the "<dbType>.coralapps." prefix with a
		// coralapps default URL.
		p_dbType=p_dbType+".coralapps.";
		logger.info("Connecting coralapps db to "+env.getProperty(p_dbType+"jdbc.url", "jdbc:postgresql://127.0.0.1:5432/coralapps"+ "?ApplicationName="+p_applicationName)+" with dbType = "+p_dbType);
		org.apache.tomcat.jdbc.pool.DataSource ds = new org.apache.tomcat.jdbc.pool.DataSource();
		ds.setDriverClassName(env.getProperty(p_dbType+"jdbc.driver", "org.postgresql.Driver"));
		ds.setUrl(env.getProperty(p_dbType+"jdbc.url", "jdbc:postgresql://127.0.0.1:5432/coralapps")+ "?ApplicationName="+p_applicationName);
		ds.setUsername(env.getProperty(p_dbType+"jdbc.user", "postgres"));
		ds.setPassword(env.getProperty(p_dbType+"jdbc.password", ""));
		ds.setInitialSize(Integer.parseInt(env.getProperty(p_dbType+"jdbc.pool.initial", "2")));
		ds.setMaxActive(Integer.parseInt(env.getProperty(p_dbType+"jdbc.pool.max", "5")));
		ds.setMaxIdle(Integer.parseInt(env.getProperty(p_dbType+"jdbc.pool.maxidle", "2")));
		ds.setMinIdle(Integer.parseInt(env.getProperty(p_dbType+"jdbc.pool.minidle", "1")));
		ds.setTestWhileIdle(true);
		ds.setTestOnBorrow(true);
		ds.setTestOnReturn(false);
		ds.setValidationQuery("select 1");
		ds.setValidationInterval(30*1000);
		ds.setTimeBetweenEvictionRunsMillis(5000);
		ds.setRemoveAbandoned(true);
		ds.setRemoveAbandonedTimeout(60);
		ds.setMinEvictableIdleTimeMillis(30*1000);
		ds.setJmxEnabled(true);
		dataSourceCoralapps=ds;
		
	}
	private void createDataSourceSwitch(String p_applicationName,String p_dbType)
	{
		p_dbType=p_dbType+".switch.";
		logger.info("Connecting switch db to "+env.getProperty(p_dbType+"jdbc.url", "jdbc:postgresql://127.0.0.1:5432/switch"+ "?ApplicationName="+p_applicationName)+" with dbType = "+p_dbType);
		org.apache.tomcat.jdbc.pool.DataSource ds = new org.apache.tomcat.jdbc.pool.DataSource();
		ds.setDriverClassName(env.getProperty(p_dbType+"jdbc.driver", "org.postgresql.Driver"));
		ds.setUrl(env.getProperty(p_dbType+"jdbc.url", "jdbc:postgresql://127.0.0.1:5432/switch")+ "?ApplicationName="+p_applicationName);
		ds.setUsername(env.getProperty(p_dbType+"jdbc.user", "postgres"));
		ds.setPassword(env.getProperty(p_dbType+"jdbc.password", ""));
		// Switch defaults are larger: 10 initial and 20 maximum connections, against 2 and 5 for
		// the users and coralapps pools.
		ds.setInitialSize(Integer.parseInt(env.getProperty(p_dbType+"jdbc.pool.initial", "10")));
		ds.setMaxActive(Integer.parseInt(env.getProperty(p_dbType+"jdbc.pool.max", "20")));
		ds.setMaxIdle(Integer.parseInt(env.getProperty(p_dbType+"jdbc.pool.maxidle", "2")));
		ds.setMinIdle(Integer.parseInt(env.getProperty(p_dbType+"jdbc.pool.minidle", "1")));
		ds.setTestWhileIdle(true);
		ds.setTestOnBorrow(true);
		ds.setTestOnReturn(false);
		ds.setValidationQuery("select 1");
		ds.setValidationInterval(30*1000);
		ds.setTimeBetweenEvictionRunsMillis(5000);
		ds.setRemoveAbandoned(true);
		ds.setRemoveAbandonedTimeout(60);
		ds.setMinEvictableIdleTimeMillis(30*1000);
		ds.setJmxEnabled(true);
		dataSourceSwitch=ds;
		
	}
	
	private void createDataSourceBilling(String p_applicationName,String p_dbType)
	{
		// Overwrites the parameter with the fixed prefix "billing.", so the caller's dbType has no
		// effect on this pool; its default URL points at the switch database.
		p_dbType="billing.";
		String dbURL=env.getProperty(p_dbType+"jdbc.url", "jdbc:postgresql://127.0.0.1:5432/switch");
		logger.info("Connecting switch db to "+dbURL+" with dbType = "+p_dbType);
		org.apache.tomcat.jdbc.pool.DataSource ds = new org.apache.tomcat.jdbc.pool.DataSource();
		ds.setDriverClassName(env.getProperty(p_dbType+"jdbc.driver", "org.postgresql.Driver"));
		ds.setUrl(dbURL + "?ApplicationName="+p_applicationName);
		ds.setUsername(env.getProperty(p_dbType+"jdbc.user", "postgres"));
		ds.setPassword(env.getProperty(p_dbType+"jdbc.password", ""));
		ds.setInitialSize(Integer.parseInt(env.getProperty(p_dbType+"jdbc.pool.initial", "10")));
		ds.setMaxActive(Integer.parseInt(env.getProperty(p_dbType+"jdbc.pool.max", "10")));
		ds.setMaxIdle(Integer.parseInt(env.getProperty(p_dbType+"jdbc.pool.maxidle", "2")));
		ds.setMinIdle(Integer.parseInt(env.getProperty(p_dbType+"jdbc.pool.minidle", "1")));
		ds.setTestWhileIdle(true);
		ds.setTestOnBorrow(true);
		ds.setTestOnReturn(false);
		ds.setValidationQuery("select 1");
		ds.setValidationInterval(30*1000);
		ds.setTimeBetweenEvictionRunsMillis(5000);
		ds.setRemoveAbandoned(true);
		ds.setRemoveAbandonedTimeout(60);
		ds.setMinEvictableIdleTimeMillis(30*1000);
		ds.setJmxEnabled(true);
		dataSourceBilling=ds;
		
	}
	
	private void createDataSourceBillingCallCenter(String p_applicationName,String p_dbType)
	{
		// Reads the same "billing." keys as createDataSourceBilling, including user, password and
		// pool sizes, so both pools share those settings and differ only in URL.
		p_dbType="billing.";
		String dbURL=env.getProperty(p_dbType+"jdbc.url", "jdbc:postgresql://127.0.0.1:5432/switch");
		dbURL=dbURL.replace("switch","coralapps");
		logger.info("Connecting switch db to "+dbURL+" with dbType = "+p_dbType);
		org.apache.tomcat.jdbc.pool.DataSource ds = new org.apache.tomcat.jdbc.pool.DataSource();
		ds.setDriverClassName(env.getProperty(p_dbType+"jdbc.driver", "org.postgresql.Driver"));
		ds.setUrl(dbURL + "?ApplicationName="+p_applicationName);
		ds.setUsername(env.getProperty(p_dbType+"jdbc.user", "postgres"));
		ds.setPassword(env.getProperty(p_dbType+"jdbc.password", ""));
		ds.setInitialSize(Integer.parseInt(env.getProperty(p_dbType+"jdbc.pool.initial", "10")));
		ds.setMaxActive(Integer.parseInt(env.getProperty(p_dbType+"jdbc.pool.max", "10")));
		ds.setMaxIdle(Integer.parseInt(env.getProperty(p_dbType+"jdbc.pool.maxidle", "2")));
		ds.setMinIdle(Integer.parseInt(env.getProperty(p_dbType+"jdbc.pool.minidle", "1")));
		ds.setTestWhileIdle(true);
		ds.setTestOnBorrow(true);
		ds.setTestOnReturn(false);
		ds.setValidationQuery("select 1");
		ds.setValidationInterval(30*1000);
		ds.setTimeBetweenEvictionRunsMillis(5000);
		ds.setRemoveAbandoned(true);
		ds.setRemoveAbandonedTimeout(60);
		ds.setMinEvictableIdleTimeMillis(30*1000);
		ds.setJmxEnabled(true);
		dataSourceBillingCallCenter=ds;
		
	}
	
	private void createDataSourceDirectBilling(String p_applicationName,String p_dbType)
	{
		// Uses the fixed prefix "sm.billing.", which is separate from "billing.", with a
		// billing-database default URL and 10 initial and 10 maximum connections.
		p_dbType="sm.billing.";
		String dbURL=env.getProperty(p_dbType+"jdbc.url", "jdbc:postgresql://127.0.0.1:5432/billing");
		logger.info("Connecting switch db to "+dbURL+" with dbType = "+p_dbType);
		org.apache.tomcat.jdbc.pool.DataSource ds = new org.apache.tomcat.jdbc.pool.DataSource();
		ds.setDriverClassName(env.getProperty(p_dbType+"jdbc.driver", "org.postgresql.Driver"));
		ds.setUrl(dbURL + "?ApplicationName="+p_applicationName);
		ds.setUsername(env.getProperty(p_dbType+"jdbc.user", "postgres"));
		ds.setPassword(env.getProperty(p_dbType+"jdbc.password", ""));
		ds.setInitialSize(Integer.parseInt(env.getProperty(p_dbType+"jdbc.pool.initial", "10")));
		ds.setMaxActive(Integer.parseInt(env.getProperty(p_dbType+"jdbc.pool.max", "10")));
		ds.setMaxIdle(Integer.parseInt(env.getProperty(p_dbType+"jdbc.pool.maxidle", "2")));
		ds.setMinIdle(Integer.parseInt(env.getProperty(p_dbType+"jdbc.pool.minidle", "1")));
		ds.setTestWhileIdle(true);
		ds.setTestOnBorrow(true);
		ds.setTestOnReturn(false);
		ds.setValidationQuery("select 1");
		ds.setValidationInterval(30*1000);
		ds.setTimeBetweenEvictionRunsMillis(5000);
		ds.setRemoveAbandoned(true);
		ds.setRemoveAbandonedTimeout(60);
		ds.setMinEvictableIdleTimeMillis(30*1000);
		ds.setJmxEnabled(true);
		dataSourceDirectBilling=ds;
		
	}
}
