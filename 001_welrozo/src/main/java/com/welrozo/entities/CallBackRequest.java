/*
 * Carries one callback request as a plain, non-persisted object: users, a response code, a
 * callback id, a host name and an updateRecord counter that starts at 0.
 */
package com.welrozo.entities;

public class CallBackRequest {
	private String fromUser;
	private String toUser;
	
	private String responseCode;
	private String callBackId;
	/**
	 * A primitive int, so it reads as 0 rather than null when the sender does not set it.
	 */
	private int updateRecord = 0;
	private String hostName;
		
	public String getFromUser() {
		return fromUser;
	}
	public void setFromUser(String fromUser) {
		this.fromUser = fromUser;
	}
	public String getToUser() {
		return toUser;
	}
	public void setToUser(String toUser) {
		this.toUser = toUser;
	}
	
	
	public String getResponseCode() {
		return responseCode;
	}
	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}
	public String getCallBackId() {
		return callBackId;
	}
	public void setCallBackId(String callBackId) {
		this.callBackId = callBackId;
	}
	public int getUpdateRecord() {
		return updateRecord;
	}
	public void setUpdateRecord(int updateRecord) {
		this.updateRecord = updateRecord;
	}
	public String getHostName() {
		return hostName;
	}
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
		
}
