/*
 * Collects the values for one outgoing notification: participant and moderator, a date with from
 * and to times, a conference access code and password, the recipient address, subject, greeting,
 * body, signature and a separate SMS body. Only getters and setters exist, so the class does no
 * formatting or sending of its own.
 */
package com.welrozo.services;

/**
 * With only the implicit constructor, every field starts null until a setter runs.
 */
class rowEmailMailer {
    private String participant;
    private String fromtime;
    private String totime;
    /**
     * date, fromtime and totime are plain Strings; nothing here parses them or checks that
     * fromtime comes before totime.
     */
    private String date;
    private String moderator;
    private String accesscode;
    private String conferencepassword;
    private String toemail;
    private String emailbody;
	private String subject;
	private String emailgreeting;
	private String emailsignature;
	/**
	 * smsbody is held apart from emailbody, and neither is derived from the other here.
	 */
	private String smsbody;
	
	public String getParticipant() {
		return participant;
	}
	public void setParticipant(String participant) {
		this.participant = participant;
	}
	public String getFromtime() {
		return fromtime;
	}
	public void setFromtime(String fromtime) {
		this.fromtime = fromtime;
	}
	public String getTotime() {
		return totime;
	}
	public void setTotime(String totime) {
		this.totime = totime;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getModerator() {
		return moderator;
	}
	public void setModerator(String moderator) {
		this.moderator = moderator;
	}
	public String getAccesscode() {
		return accesscode;
	}
	public void setAccesscode(String accesscode) {
		this.accesscode = accesscode;
	}
	public String getConferencepassword() {
		return conferencepassword;
	}
	public void setConferencepassword(String conferencepassword) {
		this.conferencepassword = conferencepassword;
	}
	public String getToemail() {
		return toemail;
	}
	public void setToemail(String toemail) {
		this.toemail = toemail;
	}
	public String getEmailbody() {
		return emailbody;
	}
	public void setEmailbody(String emailbody) {
		this.emailbody = emailbody;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getEmailgreeting() {
		return emailgreeting;
	}
	public void setEmailgreeting(String emailgreeting) {
		this.emailgreeting = emailgreeting;
	}
	public String getEmailsignature() {
		return emailsignature;
	}
	public void setEmailsignature(String emailsignature) {
		this.emailsignature = emailsignature;
	}
	public String getSmsbody() {
		return smsbody;
	}
	public void setSmsbody(String smsbody) {
		this.smsbody = smsbody;
	}
	
	
}
