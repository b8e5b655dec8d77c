/*
 * Holds one mapping of a profile name to a server code and a remote IP string; the constructor
 * sets all three together and setters replace them one at a time.
 */
package com.welrozo.services;

class generateProfileMapping {
     private String profile_name;
     private String servercode;
     private String remoteip;
     
     /**
      * Arguments are stored as given, with no check for null or format.
      */
     public generateProfileMapping(String _profile_name,String _servercode,String _remoteip) {
    	 profile_name = _profile_name;
    	 servercode = _servercode;
    	 remoteip = _remoteip;
     }
     
	public String getProfile_name() {
		return profile_name;
	}
	public void setProfile_name(String profile_name) {
		this.profile_name = profile_name;
	}
	public String getServercode() {
		return servercode;
	}
	public void setServercode(String servercode) {
		this.servercode = servercode;
	}
	public String getRemoteip() {
		return remoteip;
	}
	public void setRemoteip(String remoteip) {
		this.remoteip = remoteip;
	}
     
}
