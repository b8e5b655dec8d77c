/*
 * Holds one row of a call-accounting table as a mutable bean, with fields named after SIP columns
 * plus caller, callee and organisation details. Values go in either all at once through the full
 * constructor, or one by one through setters after the empty constructor. Nothing is validated or
 * derived, and every getter returns exactly what was last stored.
 */
package com.welrozo.services;

/**
 * Package-private, so only classes in the same package can build or read these records.
 */
class accTable {
	
	private long id;
	private String method;
	private String from_tag;
	private String to_tag;
	private String callid;
	private String sip_code;
	private String sip_reason;
	private String time;
	private String src_user;
	private String src_domain;
	private String src_ip;
	private String dst_ouser;
	private String dst_user;
	private String dst_domain;
	/**
	 * Boxed Long, unlike id. It stays null when the empty constructor is used and the setter is
	 * never called, so unboxing getMax_id() into a long then throws NullPointerException.
	 */
	private Long max_id;
	private String src_user_name;
	private String dst_user_name;
	private String company;
	private String department;
	private String designation;
	private String accountcode;
	private String rlucode;
	private String replace;
	/**
	 * Plain int flags with no range check; any value the caller passes is kept as is.
	 */
	private int islocalcaller;
	private int islocalcallee;
	/**
	 * Also a boxed Long, with the same null default as max_id under the empty constructor.
	 */
	private Long epoch;
	private String remotepartyid;
	
	/**
	 * Leaves id and the int flags at 0, and every String and Long field null.
	 */
	public accTable() {
		
	}
	
	/**
	 * Positional constructor with 27 parameters, most of them Strings in a row. Swapping two
	 * arguments still compiles and silently fills the wrong fields, so callers must follow the
	 * declared order exactly.
	 */
	public accTable(long id,String method,String from_tag,String to_tag,String callid,String sip_code,String sip_reason,String time,
	String src_user,String src_domain,String src_ip,String dst_ouser,String dst_user,String dst_domain,long max_id,
	String src_user_name,String dst_user_name,String company,String department,String designation,String accountcode,String rlucode,String replace,
	int islocalcaller,int islocalcallee,long epoch, String remotepartyid) {
	this.id=id;
	this.method=method;
	this.from_tag=from_tag;
	this.to_tag=to_tag;
	this.callid=callid;
	this.sip_code=sip_code;
	this.sip_reason=sip_reason;
	this.time=time;
	this.src_user=src_user;
	this.src_domain=src_domain;
	this.src_ip=src_ip;
	this.dst_ouser=dst_ouser;
	this.dst_user=dst_user;
	this.dst_domain=dst_domain;
	// The long parameter is autoboxed into the Long field, so records built here never hold a null
	// max_id.
	this.max_id=max_id;
	this.src_user_name=src_user_name;
	this.dst_user_name=dst_user_name;
	this.company=company;
	this.department=department;
	this.designation=designation;
	this.accountcode=accountcode;
	this.rlucode=rlucode;
	this.replace=replace;
	this.islocalcaller=islocalcaller;
	this.islocalcallee=islocalcallee;
	// Same autoboxing as max_id, so epoch is non-null for every record built through this
	// constructor.
	this.epoch=epoch;
	this.remotepartyid=remotepartyid;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getFrom_tag() {
		return from_tag;
	}

	public void setFrom_tag(String from_tag) {
		this.from_tag = from_tag;
	}

	public String getTo_tag() {
		return to_tag;
	}

	public void setTo_tag(String to_tag) {
		this.to_tag = to_tag;
	}

	public String getCallid() {
		return callid;
	}

	public void setCallid(String callid) {
		this.callid = callid;
	}

	public String getSip_code() {
		return sip_code;
	}

	public void setSip_code(String sip_code) {
		this.sip_code = sip_code;
	}

	public String getSip_reason() {
		return sip_reason;
	}

	public void setSip_reason(String sip_reason) {
		this.sip_reason = sip_reason;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getSrc_user() {
		return src_user;
	}

	public void setSrc_user(String src_user) {
		this.src_user = src_user;
	}

	public String getSrc_domain() {
		return src_domain;
	}

	public void setSrc_domain(String src_domain) {
		this.src_domain = src_domain;
	}

	public String getSrc_ip() {
		return src_ip;
	}

	public void setSrc_ip(String src_ip) {
		this.src_ip = src_ip;
	}

	public String getDst_ouser() {
		return dst_ouser;
	}

	public void setDst_ouser(String dst_ouser) {
		this.dst_ouser = dst_ouser;
	}

	public String getDst_user() {
		return dst_user;
	}

	public void setDst_user(String dst_user) {
		this.dst_user = dst_user;
	}

	public String getDst_domain() {
		return dst_domain;
	}

	public void setDst_domain(String dst_domain) {
		this.dst_domain = dst_domain;
	}

	public Long getMax_id() {
		return max_id;
	}

	/**
	 * Accepts null, which restores the same state the empty constructor leaves.
	 */
	public void setMax_id(Long max_id) {
		this.max_id = max_id;
	}

	public String getSrc_user_name() {
		return src_user_name;
	}

	public void setSrc_user_name(String src_user_name) {
		this.src_user_name = src_user_name;
	}

	public String getDst_user_name() {
		return dst_user_name;
	}

	public void setDst_user_name(String dst_user_name) {
		this.dst_user_name = dst_user_name;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getDesignation() {
		return designation;
	}

	public void setDesignation(String designation) {
		this.designation = designation;
	}

	public String getAccountcode() {
		return accountcode;
	}

	public void setAccountcode(String accountcode) {
		this.accountcode = accountcode;
	}

	public String getRlucode() {
		return rlucode;
	}

	public void setRlucode(String rlucode) {
		this.rlucode = rlucode;
	}

	public String getReplace() {
		return replace;
	}

	public void setReplace(String replace) {
		this.replace = replace;
	}

	public int getIslocalcaller() {
		return islocalcaller;
	}

	public void setIslocalcaller(int islocalcaller) {
		this.islocalcaller = islocalcaller;
	}

	public int getIslocalcallee() {
		return islocalcallee;
	}

	public void setIslocalcallee(int islocalcallee) {
		this.islocalcallee = islocalcallee;
	}

	/**
	 * Returns the boxed value; a caller reading it into a long must first check for null.
	 */
	public Long getEpoch() {
		return epoch;
	}

	public void setEpoch(Long epoch) {
		this.epoch = epoch;
	}

	public String getRemotepartyid() {
		return remotepartyid;
	}

	/**
	 * Like the other setters, it stores the value unchanged, with no validation.
	 */
	public void setRemotepartyid(String remotepartyid) {
		this.remotepartyid = remotepartyid;
	}
}
