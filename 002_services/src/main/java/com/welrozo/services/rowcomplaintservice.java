/*
 * Holds one complaint row: a numeric cdrid, the complaint type and number, an extension, a faulty
 * number, a coral_balance value and SMS text with its URL, each with a getter and setter.
 */
package com.welrozo.services;

class rowcomplaintservice {
     /**
      * cdrid is a primitive int, so an unset row reads as 0, while every other field reads as
      * null.
      */
     private int cdrid;
     private String complainttype ;
     private String complaintno;
     private String ext;
     private String faultynumber;
     /**
      * coral_balance is kept as a String, so no numeric parsing happens in this class.
      */
     private String coral_balance;
     private String smstext;
     private String smsurl;
     
    public int getCdrid() {
		return cdrid;
	}
	public void setCdrid(int cdrid) {
		this.cdrid = cdrid;
	}
	public String getComplainttype() {
		return complainttype;
	}
	public void setComplainttype(String complainttype) {
		this.complainttype = complainttype;
	}
	public String getComplaintno() {
		return complaintno;
	}
	public void setComplaintno(String complaintno) {
		this.complaintno = complaintno;
	}
	public String getExt() {
		return ext;
	}
	public void setExt(String ext) {
		this.ext = ext;
	}
	public String getFaultynumber() {
		return faultynumber;
	}
	public void setFaultynumber(String faultynumber) {
		this.faultynumber = faultynumber;
	}
	public String getCoral_balance() {
		return coral_balance;
	}
	public void setCoral_balance(String coral_balance) {
		this.coral_balance = coral_balance;
	}
	public String getSmstext() {
		return smstext;
	}
	public void setSmstext(String smstext) {
		this.smstext = smstext;
	}
	public String getSmsurl() {
		return smsurl;
	}
	public void setSmsurl(String smsurl) {
		this.smsurl = smsurl;
	}
     
}
