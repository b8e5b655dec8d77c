/*
 * Holds one voicemail message record as 18 mutable properties. They can be filled at once through
 * the full constructor, or set one at a time after the empty constructor. Accessors store and
 * return values unchanged, and the class is package-private with identity-based equality.
 */
package com.welrozo.services;

class voicemail_msgs {

	/**
	 * Leaves every int field at 0 and every String field null, so a caller using this constructor
	 * must call the setters for each value it needs; a read before that returns 0 or null.
	 */
	public voicemail_msgs() {
	}
	
	/**
	 * Assigns its 18 arguments by position. The int parameters cannot be null, so a missing source
	 * value has to be turned into some number by the caller before this call.
	 */
	public voicemail_msgs(int created_epoch, int read_epoch, String username, String domain, String uuid, String cid_name, String cid_number,  String in_folder, String file_path, int message_len, String flags, String read_flags, String forwarded_by, int isslavedata, int nooftry, int mailsent, int coralid, String voicemailfile) {
		this.created_epoch = created_epoch;
		this.read_epoch = read_epoch;
		this.username = username;
		this.domain = domain;
		this.uuid = uuid;
		this.cid_name = cid_name;
		this.cid_number = cid_number;
		this.in_folder = in_folder;
		this.file_path = file_path;
		this.message_len = message_len;
		this.flags = flags;
		this.read_flags = read_flags;
		this.forwarded_by = forwarded_by;
		this.isslavedata = isslavedata;
		this.nooftry = nooftry;
		this.mailsent = mailsent;
		this.coralid = coralid;
		this.voicemailfile = voicemailfile;
	}

	/**
	 * Declared int, as is read_epoch, so any number stored here must fit in 32 bits, that is at
	 * most 2147483647.
	 */
	private int created_epoch;

	private int read_epoch;

	private String username;

	private String domain;

	private String uuid;

	private String cid_name;

	private String cid_number;

	private String in_folder;

	private String file_path;

	private int message_len;

	private String flags;

	private String read_flags;

	private String forwarded_by;
	
	private int isslavedata;
	
	/**
	 * isslavedata, nooftry, mailsent and coralid are plain ints with no range check; their setters
	 * accept any int, negative ones included, and nothing in this class increments them.
	 */
	private int nooftry;
	
	private int mailsent;
	
	private int coralid;
	
	private String voicemailfile;

	public int getCreated_epoch() {
		return created_epoch;
	}

	public void setCreated_epoch(int created_epoch) {
		this.created_epoch = created_epoch;
	}

	public int getRead_epoch() {
		return read_epoch;
	}

	public void setRead_epoch(int read_epoch) {
		this.read_epoch = read_epoch;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getCid_name() {
		return cid_name;
	}

	public void setCid_name(String cid_name) {
		this.cid_name = cid_name;
	}

	public String getCid_number() {
		return cid_number;
	}

	public void setCid_number(String cid_number) {
		this.cid_number = cid_number;
	}

	public String getIn_folder() {
		return in_folder;
	}

	public void setIn_folder(String in_folder) {
		this.in_folder = in_folder;
	}

	public String getFile_path() {
		return file_path;
	}

	public void setFile_path(String file_path) {
		this.file_path = file_path;
	}

	public int getMessage_len() {
		return message_len;
	}

	public void setMessage_len(int message_len) {
		this.message_len = message_len;
	}

	public String getFlags() {
		return flags;
	}

	public void setFlags(String flags) {
		this.flags = flags;
	}

	public String getRead_flags() {
		return read_flags;
	}

	public void setRead_flags(String read_flags) {
		this.read_flags = read_flags;
	}

	public String getForwarded_by() {
		return forwarded_by;
	}

	public void setForwarded_by(String forwarded_by) {
		this.forwarded_by = forwarded_by;
	}

	public int getIsslavedata() {
		return isslavedata;
	}

	public void setIsslavedata(int isslavedata) {
		this.isslavedata = isslavedata;
	}

	public int getNooftry() {
		return nooftry;
	}

	public void setNooftry(int nooftry) {
		this.nooftry = nooftry;
	}

	public int getMailsent() {
		return mailsent;
	}

	public void setMailsent(int mailsent) {
		this.mailsent = mailsent;
	}

	public int getCoralid() {
		return coralid;
	}

	public void setCoralid(int coralid) {
		this.coralid = coralid;
	}

	public String getVoicemailfile() {
		return voicemailfile;
	}

	/**
	 * Overwrites without locking, like every setter in this class.
	 */
	public void setVoicemailfile(String voicemailfile) {
		this.voicemailfile = voicemailfile;
	}

}
