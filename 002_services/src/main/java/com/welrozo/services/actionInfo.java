package com.welrozo.services;

/**
 * Result of one action (publish, subscribe, post, database write): status 0 means done, 1 means
 * failed. A new instance starts at -1, so an action that did nothing never reads as done.
 */
public class actionInfo {
	private int status = -1;
	/**
	 * message and data start empty, so they are null only if a setter is given null.
	 */
	private String message = "";
	private String data = "";

	public actionInfo() {
	}

	public int getStatus() {
		return this.status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMessage() {
		return this.message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setData(String data) {
		this.data = data;
	}
}
