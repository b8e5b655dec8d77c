package com.welrozo.services;

/**
 * One custom field (id and value) of a Redmine tracker issue, listed in
 * redmineProject.custom_fields.
 */
public class redmineComplaint {
	private int id;
	/**
	 * value is kept as text, whatever type the tracker field has.
	 */
	private String value;

	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
