/*
 * Pairs a server code with an IP address string in a mutable holder; the constructor sets both and
 * the accessors read or replace them.
 */
package com.welrozo.services;

class generateNodeDetails {
     private String servercode;
     private String eth1ip;
	 public generateNodeDetails(String servercode,String eth1ip) {
		this.servercode = servercode;
		this.eth1ip = eth1ip;
	}
	public String getServercode() {
		return servercode;
	}
	public void setServercode(String servercode) {
		this.servercode = servercode;
	}
	public String getEth1ip() {
		return eth1ip;
	}
	public void setEth1ip(String eth1ip) {
		this.eth1ip = eth1ip;
	}
}
