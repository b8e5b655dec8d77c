/*
 * Holds one node's record, which is a numeric id plus profile name, virtual IP and status strings,
 * set together by the constructor and read or changed through plain getters and setters.
 */
package com.welrozo.services;

public class NodeInformation
{
	private long id; 
    private String profile_name;
    private String virtualip;
    private String rlustatus;
	
	/**
	 * Arguments are stored as given, with no null or format checks.
	 */
	public NodeInformation(long _id,String _profile_name,String _virtualip,String _rlustatus)
	{
		this.id=_id;
		this.profile_name = _profile_name;
		this.virtualip = _virtualip;
		this.rlustatus = _rlustatus;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getProfile_name() {
		return profile_name;
	}

	public void setProfile_name(String profile_name) {
		this.profile_name = profile_name;
	}

	public String getVirtualip() {
		return virtualip;
	}

	public void setVirtualip(String virtualip) {
		this.virtualip = virtualip;
	}

	public String getRlustatus() {
		return rlustatus;
	}

	public void setRlustatus(String rlustatus) {
		this.rlustatus = rlustatus;
	}
}
