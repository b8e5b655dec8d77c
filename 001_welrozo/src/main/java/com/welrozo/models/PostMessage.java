package com.welrozo.models;

/**
 * JSON reply of the REST endpoints; an untouched one (status 0) means success.
 */
public class PostMessage {
	/**
	 * Stays 0 unless an endpoint sets a failure status.
	 */
	private int status = 0;
	private String message = "";

	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
}
