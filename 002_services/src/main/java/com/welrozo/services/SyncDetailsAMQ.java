/*
 * Holds eight values in a mutable object, all set through one positional constructor and each
 * reachable through a getter and setter pair, with no validation, so nulls and any strings are
 * kept as given.
 */
package com.welrozo.services;

/**
 * Package-private, so only classes in com.welrozo.services can refer to it.
 */
class SyncDetailsAMQ {
	private long id;
	private String uniquecallid;
	private String requesttype;
	private String registeredip;
	private String sip_user;
	private String remoteip;
	private String servercode;
	private String profile_name;
	
	/**
	 * Arguments are assigned in order. Several adjacent String parameters share a type, so
	 * swapping two of them still compiles and stores each value in the wrong field.
	 */
	public SyncDetailsAMQ(long _id, String _uniquecallid, String _requesttype, String _registeredip, String _sip_user, String _remoteip, String _servercode, String _profile_name) {
		super();
		id = _id;
		uniquecallid = _uniquecallid;
		requesttype = _requesttype;
		registeredip = _registeredip;
		sip_user = _sip_user;
		remoteip = _remoteip;
		servercode = _servercode;
		profile_name = _profile_name;	
	}
	
	public void setId(long id) {
		this.id = id;
	}
	public String getRequesttype() {
		return requesttype;
	}
	
	public String getUniquecallid() {
		return uniquecallid;
	}

	public void setUniquecallid(String uniquecallid) {
		this.uniquecallid = uniquecallid;
	}

	public long getId() {
		return id;
	}
	
	public void setRequesttype(String requesttype) {
		this.requesttype = requesttype;
	}
	
	public String getRegisteredip() {
		return registeredip;
	}
	public void setRegisteredip(String registeredip) {
		this.registeredip = registeredip;
	}
	
	public String getSip_user() {
		return sip_user;
	}
	public void setSip_user(String sip_user) {
		this.sip_user = sip_user;
	}
	
	public String getRemoteip() {
		return remoteip;
	}
	public void setRemoteip(String remoteip) {
		this.remoteip = remoteip;
	}
	
	public String getServercode() {
		return servercode;
	}
	public void setServercode(String servercode) {
		this.servercode = servercode;
	}
	
	public String getProfile_name() {
		return profile_name;
	}
	public void setProfile_name(String profile_name) {
		this.profile_name = profile_name;
	}
}
