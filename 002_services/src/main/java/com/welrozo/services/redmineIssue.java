/*
 * Wraps a single redmineProject value under a field named issue.
 */
package com.welrozo.services;

public class redmineIssue {
	public redmineProject issue;

	public redmineProject getIssue() {
		return issue;
	}

	public void setIssue(redmineProject issue) {
		this.issue = issue;
	}
}
