/*
 * Holds servercode, eth1ip and isbillingenabled, all set together by the constructor and each
 * exposed through a getter and setter. isbillingenabled is kept as an int rather than a boolean,
 * so its meaning depends on the numeric value the caller stores.
 */
package com.welrozo.services;

class NodeDetailsForSyncing {
	private String servercode;
	private String eth1ip;
	private int isbillingenabled;
	
	public NodeDetailsForSyncing(String servercode, String eth1ip, int isbillingenabled) {
		this.servercode = servercode;
		this.eth1ip = eth1ip;
		this.isbillingenabled = isbillingenabled;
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

	public int getIsbillingenabled() {
		return isbillingenabled;
	}

	public void setIsbillingenabled(int isbillingenabled) {
		this.isbillingenabled = isbillingenabled;
	}

	
}
