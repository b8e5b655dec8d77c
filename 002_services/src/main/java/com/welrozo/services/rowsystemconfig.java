/*
 * Holds two settings, an SMS URL and an SMS number, both Strings that stay null until set.
 */
package com.welrozo.services;

class rowsystemconfig {
     private String smsurl;
     private String smsnumber;
     
     public String getSmsurl() {
		return smsurl;
	}

	public void setSmsurl(String smsurl) {
		this.smsurl = smsurl;
	}

	public String getSmsnumber() {
		return smsnumber;
	}

	public void setSmsnumber(String smsnumber) {
		this.smsnumber = smsnumber;
	}

     
}
