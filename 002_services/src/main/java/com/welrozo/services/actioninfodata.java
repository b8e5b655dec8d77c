package com.welrozo.services;

/**
 * Result of a report step (a shell command or a CSV export) with its output in data: status 0
 * means done, 1 means failed. A new instance starts at -1, so a step that did nothing never reads
 * as done.
 */
public class actioninfodata {
	private int status = -1;
	/**
	 * message and data start empty, so getData returns null only after setData(null).
	 */
	private String message = "";
	private String data = "";

	public actioninfodata() {
	}

	public int getStatus() {
		return this.status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * The name is spelled setMesage, and callers must use it that way. message has no getter here.
	 */
	public void setMesage(String message) {
		this.message = message;
	}

	public String getData() {
		return this.data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
