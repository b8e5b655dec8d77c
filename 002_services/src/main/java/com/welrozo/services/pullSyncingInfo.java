/*
 * Holds an id, a code, a virtual IP string and a port number as one record; the constructor sets
 * all four and setters replace them singly.
 */
package com.welrozo.services;

class pullSyncingInfo {
      private long id;
      private String rlucode;
      private String virtualip;
      /**
       * port is a plain int with no range check, so 0 or negative values are kept as given.
       */
      private int port;
      
      public pullSyncingInfo(long _id,String _rlucode,String _virtualip,int _port) {
    	this.id = _id;  
      	this.rlucode = _rlucode;
      	this.virtualip = _virtualip;
      	this.port = _port;
      }
      
      public String getRlucode() {
		return rlucode;
	}
	public void setRlucode(String rlucode) {
		this.rlucode = rlucode;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getVirtualip() {
		return virtualip;
	}
	public void setVirtualip(String virtualip) {
		this.virtualip = virtualip;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
}
