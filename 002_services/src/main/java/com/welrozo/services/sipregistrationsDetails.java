/*
 * Carries one registration record as 27 mutable properties, filled in one step by a positional
 * constructor and afterwards read or overwritten individually through getters and setters. Nothing
 * is validated, computed or copied defensively; each accessor passes the stored value straight
 * through. Being package-private, it is visible only inside com.welrozo.services, and without its
 * own equals or hashCode it compares by identity.
 */
package com.welrozo.services;

/**
 * Field names, types and constructor order are identical to sipregistrationsDataAMQ, so the two
 * can be converted into each other value for value. A change to either field list has to be
 * mirrored in the other.
 */
class sipregistrationsDetails {

	private String call_id;
	private String sip_user;
	private String sip_host;
	private String presence_hosts;
	private String contact;
	private String status;
	private String ping_status;
	/**
	 * ping_count, force_ping and ping_expires are boxed Integers and so may be null, while
	 * ping_time and expires are primitive longs that always hold a number.
	 */
	private Integer ping_count;
	private long ping_time;
	private Integer force_ping;
	private String rpid;
	private long expires;
	private Integer ping_expires;
	private String user_agent;
	private String server_user;
	private String server_host;
	private String profile_name;
	private String hostname;
	private String network_ip;
	private String network_port;
	private String sip_username;
	private String sip_realm;
	private String mwi_user;
	private String mwi_host;
	private String orig_server_host;
	private String orig_hostname;
	private String sub_host;

	/**
	 * Stores every argument unchecked in the same-named field. With 27 positional parameters, most
	 * of them String, a caller that swaps two adjacent arguments of the same type gets no compile
	 * error, only misplaced values.
	 */
	public sipregistrationsDetails(String _call_id, String _sip_user, String _sip_host, String _presence_hosts, String _contact, String _status, String _ping_status,
			Integer _ping_count, long _ping_time, Integer _force_ping, String _rpid, long _expires, Integer _ping_expires, String _user_agent, String _server_user,
			String _server_host, String _profile_name, String _hostname, String _network_ip, String _network_port, String _sip_username, String _sip_realm, String _mwi_user,
			String _mwi_host, String _orig_server_host, String _orig_hostname, String _sub_host) {
		call_id = _call_id;
		sip_user = _sip_user;
		sip_host = _sip_host;
		presence_hosts = _presence_hosts;
		contact = _contact;
		status = _status;
		ping_status = _ping_status;
		ping_count = _ping_count;
		ping_time = _ping_time;
		force_ping = _force_ping;
		rpid = _rpid;
		// Taken as a plain long with no unit or reference point fixed by this class, so how the
		// number is read is left to the callers.
		expires = _expires;
		ping_expires = _ping_expires;
		user_agent = _user_agent;
		server_user = _server_user;
		server_host = _server_host;
		profile_name = _profile_name;
		hostname = _hostname;
		network_ip = _network_ip;
		network_port = _network_port;
		sip_username = _sip_username;
		sip_realm = _sip_realm;
		mwi_user = _mwi_user;
		mwi_host = _mwi_host;
		orig_server_host = _orig_server_host;
		orig_hostname = _orig_hostname;
		sub_host = _sub_host;
	}

	public String getCall_id() {
		return call_id;
	}

	public void setCall_id(String call_id) {
		this.call_id = call_id;
	}

	public String getSip_user() {
		return sip_user;
	}

	public void setSip_user(String sip_user) {
		this.sip_user = sip_user;
	}

	public String getSip_host() {
		return sip_host;
	}

	public void setSip_host(String sip_host) {
		this.sip_host = sip_host;
	}

	public String getPresence_hosts() {
		return presence_hosts;
	}

	public void setPresence_hosts(String presence_hosts) {
		this.presence_hosts = presence_hosts;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getPing_status() {
		return ping_status;
	}

	public void setPing_status(String ping_status) {
		this.ping_status = ping_status;
	}

	public Integer getPing_count() {
		return ping_count;
	}

	public void setPing_count(Integer ping_count) {
		this.ping_count = ping_count;
	}

	public long getPing_time() {
		return ping_time;
	}

	public void setPing_time(long ping_time) {
		this.ping_time = ping_time;
	}

	/**
	 * May return null; unboxing the result into an int then throws NullPointerException.
	 */
	public Integer getForce_ping() {
		return force_ping;
	}

	public void setForce_ping(Integer force_ping) {
		this.force_ping = force_ping;
	}

	public String getRpid() {
		return rpid;
	}

	public void setRpid(String rpid) {
		this.rpid = rpid;
	}

	public long getExpires() {
		return expires;
	}

	public void setExpires(long expires) {
		this.expires = expires;
	}

	public Integer getPing_expires() {
		return ping_expires;
	}

	/**
	 * Accepts null, which getPing_expires later returns unchanged.
	 */
	public void setPing_expires(Integer ping_expires) {
		this.ping_expires = ping_expires;
	}

	public String getUser_agent() {
		return user_agent;
	}

	public void setUser_agent(String user_agent) {
		this.user_agent = user_agent;
	}

	public String getServer_user() {
		return server_user;
	}

	public void setServer_user(String server_user) {
		this.server_user = server_user;
	}

	public String getServer_host() {
		return server_host;
	}

	public void setServer_host(String server_host) {
		this.server_host = server_host;
	}

	public String getProfile_name() {
		return profile_name;
	}

	public void setProfile_name(String profile_name) {
		this.profile_name = profile_name;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getNetwork_ip() {
		return network_ip;
	}

	public void setNetwork_ip(String network_ip) {
		this.network_ip = network_ip;
	}

	public String getNetwork_port() {
		return network_port;
	}

	public void setNetwork_port(String network_port) {
		this.network_port = network_port;
	}

	public String getSip_username() {
		return sip_username;
	}

	public void setSip_username(String sip_username) {
		this.sip_username = sip_username;
	}

	public String getSip_realm() {
		return sip_realm;
	}

	public void setSip_realm(String sip_realm) {
		this.sip_realm = sip_realm;
	}

	public String getMwi_user() {
		return mwi_user;
	}

	public void setMwi_user(String mwi_user) {
		this.mwi_user = mwi_user;
	}

	public String getMwi_host() {
		return mwi_host;
	}

	public void setMwi_host(String mwi_host) {
		this.mwi_host = mwi_host;
	}

	public String getOrig_server_host() {
		return orig_server_host;
	}

	public void setOrig_server_host(String orig_server_host) {
		this.orig_server_host = orig_server_host;
	}

	public String getOrig_hostname() {
		return orig_hostname;
	}

	public void setOrig_hostname(String orig_hostname) {
		this.orig_hostname = orig_hostname;
	}

	public String getSub_host() {
		return sub_host;
	}

	/**
	 * Like every setter here, overwrites the field without locking, so use across threads relies
	 * on the callers' own synchronization.
	 */
	public void setSub_host(String sub_host) {
		this.sub_host = sub_host;
	}
}
