/*
 * Mutable bean whose private fields are reached only through get/set pairs. Their snake_case names
 * are the property names a bean-based JSON mapper reads and writes, so renaming a pair changes the
 * wire field. The four id fields are primitive int and default to 0. subject, description and
 * custom_fields stay null until set.
 */
package com.welrozo.services;

import java.util.List;

/**
 * Body of an issue sent to the Redmine tracker (POST /issues.json, PUT /issues/{id}.json),
 * wrapped by redmineIssue and written by Jackson 1.x.
 */
public class redmineProject {
	private int project_id;
	private int tracker_id;
	private int status_id;
	private int priority_id;
	private String subject;
	private String description;
	/**
	 * Starts null, not empty, so a reader must handle a missing list.
	 */
	private List<redmineComplaint> custom_fields;

	public int getProject_id() {
		return this.project_id;
	}

	public void setProject_id(int project_id) {
		this.project_id = project_id;
	}

	public int getTracker_id() {
		return this.tracker_id;
	}

	public void setTracker_id(int tracker_id) {
		this.tracker_id = tracker_id;
	}

	public int getStatus_id() {
		return this.status_id;
	}

	public void setStatus_id(int status_id) {
		this.status_id = status_id;
	}

	public int getPriority_id() {
		return this.priority_id;
	}

	public void setPriority_id(int priority_id) {
		this.priority_id = priority_id;
	}

	public String getSubject() {
		return this.subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<redmineComplaint> getCustom_fields() {
		return this.custom_fields;
	}

	/**
	 * Stores the caller's list reference itself, so later changes to that list show through
	 * getCustom_fields.
	 */
	public void setCustom_fields(List<redmineComplaint> custom_fields) {
		this.custom_fields = custom_fields;
	}
}
