/*
 * Holds one scheduled alarm record as a mutable bean. Its fields cover creation and update stamps,
 * a phone number, a schedule with per-weekday flags, a language code and file path, processing
 * results and retry counters. It is filled either through the 41-argument constructor or field by
 * field via setters after the empty constructor, and read back through plain getters. Nothing is
 * parsed, checked or derived, and dates and times are kept as caller-supplied strings.
 */
package com.welrozo.services;

/**
 * Package-private. Unlike accTable, every numeric field here is a primitive, so no getter in this
 * class can return null for a number.
 */
class alarmTable {
    private int id;
    private String createdby;
    /**
     * Timestamps are Strings, so their format is whatever the code filling the record chose;
     * nothing here converts or compares them.
     */
    private String createdon;
    private String lastupdatedby;
    private String lastupdatedon;
    private String alarmsource;
    private int alarmtypeid;
    private String alarmtypecode;
    private String phonenumber;
    private String alarmfor;
    /**
     * Schedule date, time and the fromtime/totime window are plain Strings too, stored exactly as
     * given.
     */
    private String scheduleddate;
    private String scheduledtime;
    private String fromtime;
    private String totime;
    private int repeatalarm;
    /**
     * One int per weekday, mon through sun. The class gives them no meaning of its own and accepts
     * any int, not just 0 or 1.
     */
    private int mon;
    private int tue;
    private int wed;
    private int thu;
    private int fri;
    private int sat;
    private int sun;
    private String languagecode;
    private String filepath;
    private boolean isactive;
    private String deactivatedby;
    private String deactivatedon;
    private String status;
    private String remarks;
    private String hangup_cause;
    /**
     * An int rather than a boolean, so any value may be stored; the class does not restrict it to
     * 0 and 1.
     */
    private int isprocessed;
    private String processstartat;
    private String processendat;
    private String switchcmdresponse;
    private String calleridnumber;
    private String calleridname;
    /**
     * Held in an int, so it cannot exceed 2,147,483,647; a larger epoch value would have to be
     * narrowed before it could be set.
     */
    private int scheduleddatetime_epoch;
    /**
     * nooftry, retrycount and retrydelay are independent ints with no bounds; the class never
     * increments or compares them.
     */
    private int nooftry;
    private int retrycount;
	private int retrydelay;
    private String sourceservercode;
    
    /**
     * Leaves ints at 0, isactive false and every String null.
     */
    public alarmTable() {
    	
    }
    
    /**
     * Takes all 41 fields by position. Long runs of same-typed parameters, such as the seven
     * weekday ints after repeatalarm, mean a swapped argument compiles and lands in the wrong
     * field, so callers must match the declared order.
     */
    public alarmTable(
    int id,String createdby,String createdon,String lastupdatedby,String lastupdatedon,String alarmsource,int alarmtypeid,String alarmtypecode,
    String phonenumber,String alarmfor,String scheduleddate,String scheduledtime,String fromtime,String totime,int repeatalarm,int mon,int tue,int wed,
    int thu,int fri,int sat,int sun,String languagecode,String filepath,boolean isactive,String deactivatedby,String deactivatedon,String status,
    String remarks,String hangup_cause,int isprocessed,String processstartat,String processendat,String switchcmdresponse,String calleridnumber,
    String calleridname,int scheduleddatetime_epoch,int nooftry,int retrycount,int retrydelay,String sourceservercode) {
	
	this.id=id;
	this.createdby=createdby;
	this.createdon=createdon;
	this.lastupdatedby=lastupdatedby;
	this.lastupdatedon=lastupdatedon;
	this.alarmsource=alarmsource;
	this.alarmtypeid=alarmtypeid;
	this.alarmtypecode=alarmtypecode;
	this.phonenumber=phonenumber;	
	this.alarmfor=alarmfor;
	this.scheduleddate=scheduleddate;
	this.scheduledtime=scheduledtime;
	this.fromtime=fromtime;
	this.totime=totime;
	this.repeatalarm=repeatalarm;
	this.mon=mon;
	this.tue=tue;
	this.wed=wed;
	this.thu=thu;
	this.fri=fri;
	this.sat=sat;
	this.sun=sun;
	this.languagecode=languagecode;
	this.filepath=filepath;
	// The boolean is stored straight in; a record built here is active only if the caller passes
	// true.
	this.isactive=isactive;
	this.deactivatedby=deactivatedby;
	this.deactivatedon=deactivatedon;
	this.status=status;
	this.remarks=remarks;
	this.hangup_cause=hangup_cause;
	this.isprocessed=isprocessed;
	this.processstartat=processstartat;
	this.processendat=processendat;
	this.switchcmdresponse=switchcmdresponse;
	this.calleridnumber=calleridnumber;
	this.calleridname=calleridname;
	this.scheduleddatetime_epoch=scheduleddatetime_epoch;
	this.nooftry=nooftry;
	this.retrycount=retrycount;
	this.retrydelay=retrydelay;
	// Every field is assigned exactly once, so this constructor leaves no field at its default.
	this.sourceservercode=sourceservercode;
    }

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCreatedby() {
		return createdby;
	}

	public void setCreatedby(String createdby) {
		this.createdby = createdby;
	}

	public String getCreatedon() {
		return createdon;
	}

	public void setCreatedon(String createdon) {
		this.createdon = createdon;
	}

	public String getLastupdatedby() {
		return lastupdatedby;
	}

	public void setLastupdatedby(String lastupdatedby) {
		this.lastupdatedby = lastupdatedby;
	}

	public String getLastupdatedon() {
		return lastupdatedon;
	}

	public void setLastupdatedon(String lastupdatedon) {
		this.lastupdatedon = lastupdatedon;
	}

	public String getAlarmsource() {
		return alarmsource;
	}

	public void setAlarmsource(String alarmsource) {
		this.alarmsource = alarmsource;
	}

	public int getAlarmtypeid() {
		return alarmtypeid;
	}

	public void setAlarmtypeid(int alarmtypeid) {
		this.alarmtypeid = alarmtypeid;
	}

	public String getAlarmtypecode() {
		return alarmtypecode;
	}

	public void setAlarmtypecode(String alarmtypecode) {
		this.alarmtypecode = alarmtypecode;
	}

	public String getPhonenumber() {
		return phonenumber;
	}

	public void setPhonenumber(String phonenumber) {
		this.phonenumber = phonenumber;
	}

	public String getAlarmfor() {
		return alarmfor;
	}

	public void setAlarmfor(String alarmfor) {
		this.alarmfor = alarmfor;
	}

	public String getScheduleddate() {
		return scheduleddate;
	}

	public void setScheduleddate(String scheduleddate) {
		this.scheduleddate = scheduleddate;
	}

	public String getScheduledtime() {
		return scheduledtime;
	}

	public void setScheduledtime(String scheduledtime) {
		this.scheduledtime = scheduledtime;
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

	public int getRepeatalarm() {
		return repeatalarm;
	}

	public void setRepeatalarm(int repeatalarm) {
		this.repeatalarm = repeatalarm;
	}

	public int getMon() {
		return mon;
	}

	public void setMon(int mon) {
		this.mon = mon;
	}

	public int getTue() {
		return tue;
	}

	public void setTue(int tue) {
		this.tue = tue;
	}

	public int getWed() {
		return wed;
	}

	public void setWed(int wed) {
		this.wed = wed;
	}

	public int getThu() {
		return thu;
	}

	public void setThu(int thu) {
		this.thu = thu;
	}

	public int getFri() {
		return fri;
	}

	public void setFri(int fri) {
		this.fri = fri;
	}

	public int getSat() {
		return sat;
	}

	public void setSat(int sat) {
		this.sat = sat;
	}

	public int getSun() {
		return sun;
	}

	public void setSun(int sun) {
		this.sun = sun;
	}

	public String getLanguagecode() {
		return languagecode;
	}

	public void setLanguagecode(String languagecode) {
		this.languagecode = languagecode;
	}

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	/**
	 * The only boolean getter, named with the JavaBeans is-prefix. That is why it reads isIsactive
	 * rather than getIsactive, and bean introspection maps it to a property called isactive.
	 */
	public boolean isIsactive() {
		return isactive;
	}

	public void setIsactive(boolean isactive) {
		this.isactive = isactive;
	}

	public String getDeactivatedby() {
		return deactivatedby;
	}

	public void setDeactivatedby(String deactivatedby) {
		this.deactivatedby = deactivatedby;
	}

	public String getDeactivatedon() {
		return deactivatedon;
	}

	public void setDeactivatedon(String deactivatedon) {
		this.deactivatedon = deactivatedon;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getHangup_cause() {
		return hangup_cause;
	}

	public void setHangup_cause(String hangup_cause) {
		this.hangup_cause = hangup_cause;
	}

	public int getIsprocessed() {
		return isprocessed;
	}

	public void setIsprocessed(int isprocessed) {
		this.isprocessed = isprocessed;
	}

	public String getProcessstartat() {
		return processstartat;
	}

	public void setProcessstartat(String processstartat) {
		this.processstartat = processstartat;
	}

	public String getProcessendat() {
		return processendat;
	}

	public void setProcessendat(String processendat) {
		this.processendat = processendat;
	}

	public String getSwitchcmdresponse() {
		return switchcmdresponse;
	}

	public void setSwitchcmdresponse(String switchcmdresponse) {
		this.switchcmdresponse = switchcmdresponse;
	}

	public String getCalleridnumber() {
		return calleridnumber;
	}

	public void setCalleridnumber(String calleridnumber) {
		this.calleridnumber = calleridnumber;
	}

	public String getCalleridname() {
		return calleridname;
	}

	public void setCalleridname(String calleridname) {
		this.calleridname = calleridname;
	}

	/**
	 * Returns the int as stored; widening to long for date arithmetic is left to the caller.
	 */
	public int getScheduleddatetime_epoch() {
		return scheduleddatetime_epoch;
	}

	/**
	 * Stores the value as given. A caller converting from a long epoch must narrow it first, which
	 * silently wraps values above the int maximum.
	 */
	public void setScheduleddatetime_epoch(int scheduleddatetime_epoch) {
		this.scheduleddatetime_epoch = scheduleddatetime_epoch;
	}

	public int getNooftry() {
		return nooftry;
	}

	public void setNooftry(int nooftry) {
		this.nooftry = nooftry;
	}

	public int getRetrycount() {
		return retrycount;
	}

	public void setRetrycount(int retrycount) {
		this.retrycount = retrycount;
	}

	public int getRetrydelay() {
		return retrydelay;
	}

	/**
	 * The delay is stored without unit conversion; its unit is set by whoever fills the record.
	 */
	public void setRetrydelay(int retrydelay) {
		this.retrydelay = retrydelay;
	}

	public String getSourceservercode() {
		return sourceservercode;
	}

	/**
	 * Like the other setters, it stores the argument unchanged, including null.
	 */
	public void setSourceservercode(String sourceservercode) {
		this.sourceservercode = sourceservercode;
	}    
}
