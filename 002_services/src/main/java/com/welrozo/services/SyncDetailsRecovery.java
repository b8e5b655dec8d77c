/*
 * Holds one recovery record of eleven values, set through the constructor and replaceable
 * afterwards one field at a time.
 */
package com.welrozo.services;

/**
 * Package-private and without a no-argument constructor, so every instance must be built with all
 * eleven values at once. No validation is done, so nulls are stored as given.
 */
class SyncDetailsRecovery {
	/**
	 * Only the id is a primitive; it cannot be null and reads as whatever long was passed in.
	 */
	private long id;
	private String uniquecallid;
	private String requesttype;
	private String runtime_uuid;
	private String technology;
	private String profile_name;
	private String hostname;
	private String uuid;
	private String metadata;
	private String remoteip;
	private String servercode;

	/**
	 * Arguments are taken in declaration order. Ten of them are Strings in a row, so passing
	 * them in the wrong order still compiles and mixes up the fields.
	 */
	public SyncDetailsRecovery(long _id, String _uniquecallid, String _requesttype, String _runtime_uuid, 
			String _technology, String _profile_name, String _hostname, String _uuid, String _metadata, 
			String _remoteip,String _servercode) {
		this.id = _id;
		this.uniquecallid = _uniquecallid;
		this.requesttype = _requesttype;
		this.runtime_uuid = _runtime_uuid;
		this.technology = _technology;
		this.profile_name = _profile_name;
		this.hostname = _hostname;
		this.uuid = _uuid;
		this.metadata = _metadata;
		this.remoteip = _remoteip;
		this.servercode = _servercode;
	}

	/**
	 * Each setter replaces one field and leaves the others untouched. Getters and setters appear
	 * in no fixed order, so look accessors up by name.
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Returns the stored string as is, with no trimming or case change.
	 */
	public String getRequesttype() {
		return this.requesttype;
	}

	public String getUniquecallid() {
		return this.uniquecallid;
	}

	public void setUniquecallid(String uniquecallid) {
		this.uniquecallid = uniquecallid;
	}

	public long getId() {
		return this.id;
	}

	public void setRequesttype(String requesttype) {
		this.requesttype = requesttype;
	}

	public String getRemoteip(){
		return this.remoteip;
	}

	public void setRemoteip(String remoteip){
		this.remoteip = remoteip;
	}

	public String getServercode(){
		return this.servercode;
	}

	public void setServercode(String servercode){
		this.servercode = servercode;
	}

	public String getRuntime_uuid(){
		return this.runtime_uuid;
	}

	public void setRuntime_uuid(String runtime_uuid){
		this.runtime_uuid = runtime_uuid;
	}

	public String getTechnology(){
		return this.technology;
	}

	public void setTechnology(String technology){
		this.technology = technology;
	}

	public String getProfile_name() {
		return this.profile_name;
	}

	public void setProfile_name(String profile_name){
		this.profile_name = profile_name;
	}

	public String getHostname(){
		return this.hostname;
	}

	public void setHostname(String hostname){
		this.hostname = hostname;
	}

	public String getUuid(){
		return this.uuid;
	}

	public void setUuid(String uuid){
		this.uuid = uuid;
	}

	public String getMetadata(){
		return this.metadata;
	}

	public void setMetadata(String metadata){
		this.metadata = metadata;
	}
}
