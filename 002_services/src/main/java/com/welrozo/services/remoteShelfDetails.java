/*
 * Mutable bean filled through setters after the empty constructor. The int fields default to 0 and
 * the String fields to null until set. slot, card, status and picid are kept as text, so they hold
 * exactly what was parsed.
 */
package com.welrozo.services;

/**
 * One card row of a remote shelf read from an NGX node's output file, stored in
 * coralnms.t_ngxnodedetails.
 */
class remoteShelfDetails {
	private int rsuid;
	private int rowid;
	/**
	 * A String rather than an int, so a slot label that is not a plain number still fits.
	 */
	private String slot;
	private String card;
	private String status;
	private String picid;

	public remoteShelfDetails() {
	}

	public int getRsuid() {
		return this.rsuid;
	}

	public void setRsuid(int rsuid) {
		this.rsuid = rsuid;
	}

	public void setRowid(int rowid) {
		this.rowid = rowid;
	}

	public String getSlot() {
		return this.slot;
	}

	public void setSlot(String slot) {
		this.slot = slot;
	}

	public String getCard() {
		return this.card;
	}

	public void setCard(String card) {
		this.card = card;
	}

	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getPicid() {
		return this.picid;
	}

	public void setPicid(String picid) {
		this.picid = picid;
	}
}
