/*
 * Holds one subscription record as 22 mutable properties, set together through a positional
 * constructor and afterwards read or replaced singly through getters and setters. No accessor
 * validates or transforms its value. The class is package-private and keeps Object's identity
 * equality, so equal field values do not make two instances equal.
 */
package com.welrozo.services;

class sipsubscriptionDetails {

	private String proto;
	private String sip_user;
	private String sip_host;
	private String sub_to_user;
	private String sub_to_host;
	private String presence_hosts;
	private String event;
	private String contact;
	private String call_id;
	private String full_from;
	private String full_via;
	/**
	 * expires and version are the only non-String fields, both primitive longs, so neither can be
	 * null.
	 */
	private long expires;
	private String user_agent;
	private String accept;
	private String profile_name;
	private String hostname;
	/**
	 * network_port comes before network_ip here, and the constructor takes them in that order too,
	 * the reverse of the two registration classes. Mixing the orders when copying between them
	 * would swap the two String values without any compile error.
	 */
	private String network_port;
	private String network_ip;
	private long version;
	private String orig_proto;
	private String full_to;
	private String servercode;

	/**
	 * Copies each argument into the matching field with no checks. Since 20 of the 22 parameters
	 * are Strings, argument order is the only thing tying each value to its field.
	 */
	public sipsubscriptionDetails(String _proto, String _sip_user, String _sip_host, String _sub_to_user, String _sub_to_host,
			String _presence_hosts, String _event, String _contact, String _call_id, String _full_from, String _full_via, long _expires,
			String _user_agent, String _accept, String _profile_name, String _hostname, String _network_port, String _network_ip, long _version, String _orig_proto,
			String _full_to, String _servercode) {
		proto = _proto;
		sip_user = _sip_user;
		sip_host = _sip_host;
		sub_to_user = _sub_to_user;
		sub_to_host = _sub_to_host;
		presence_hosts = _presence_hosts;
		event = _event;
		contact = _contact;
		call_id = _call_id;
		full_from = _full_from;
		full_via = _full_via;
		expires = _expires;
		user_agent = _user_agent;
		accept = _accept;
		profile_name = _profile_name;
		hostname = _hostname;
		profile_name = _profile_name;
		hostname = _hostname;
		network_port = _network_port;
		network_ip = _network_ip;
		version = _version;
		orig_proto = _orig_proto;
		full_to = _full_to;
		servercode = _servercode;
	}

	public String getProto() {
		return proto;
	}

	public void setProto(String proto) {
		this.proto = proto;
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

	public String getSub_to_user() {
		return sub_to_user;
	}

	public void setSub_to_user(String sub_to_user) {
		this.sub_to_user = sub_to_user;
	}

	public String getSub_to_host() {
		return sub_to_host;
	}

	public void setSub_to_host(String sub_to_host) {
		this.sub_to_host = sub_to_host;
	}

	public String getPresence_hosts() {
		return presence_hosts;
	}

	public void setPresence_hosts(String presence_hosts) {
		this.presence_hosts = presence_hosts;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getCall_id() {
		return call_id;
	}

	public void setCall_id(String call_id) {
		this.call_id = call_id;
	}

	public String getFull_from() {
		return full_from;
	}

	public void setFull_from(String full_from) {
		this.full_from = full_from;
	}

	public String getFull_via() {
		return full_via;
	}

	public void setFull_via(String full_via) {
		this.full_via = full_via;
	}

	public long getExpires() {
		return expires;
	}

	public void setExpires(long expires) {
		this.expires = expires;
	}

	public String getUser_agent() {
		return user_agent;
	}

	public void setUser_agent(String user_agent) {
		this.user_agent = user_agent;
	}

	public String getAccept() {
		return accept;
	}

	public void setAccept(String accept) {
		this.accept = accept;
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

	public String getNetwork_port() {
		return network_port;
	}

	public void setNetwork_port(String network_port) {
		this.network_port = network_port;
	}

	public String getNetwork_ip() {
		return network_ip;
	}

	public void setNetwork_ip(String network_ip) {
		this.network_ip = network_ip;
	}

	public long getVersion() {
		return version;
	}

	/**
	 * Any long is accepted; nothing here increments or compares version, so any ordering between
	 * updates is left to the callers.
	 */
	public void setVersion(long version) {
		this.version = version;
	}

	public String getOrig_proto() {
		return orig_proto;
	}

	public void setOrig_proto(String orig_proto) {
		this.orig_proto = orig_proto;
	}

	public String getFull_to() {
		return full_to;
	}

	public void setFull_to(String full_to) {
		this.full_to = full_to;
	}

	public String getServercode() {
		return servercode;
	}

	/**
	 * Like the other setters, a plain overwrite with no locking.
	 */
	public void setServercode(String servercode) {
		this.servercode = servercode;
	}
}
