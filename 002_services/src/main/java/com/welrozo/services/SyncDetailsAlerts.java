/*
 * Carries one alert's data between callers as a plain mutable holder: thirty fields, each with a
 * getter and setter, and no logic of its own. Values go in through the full constructor, or field
 * by field after the empty constructor. They come out through the getters unchanged. Nothing ties
 * related fields together, so whoever sets them must keep the open and close flags consistent with
 * their matching time strings.
 */
package com.welrozo.services;

/**
 * Package-private, so only code in com.welrozo.services can create or read these objects. No
 * equals, hashCode or toString is defined, so two instances holding the same values still compare
 * by identity.
 */
class SyncDetailsAlerts {
    private long id;
    private String complainttext;
    private String smstext;
    private String emailtext;
    private String outageid;
    /**
     * Kept as a raw long, while every other time-like field is a String; the class never converts
     * between them or checks any format.
     */
    private long epoch;
    /**
     * Each open or close state is spread over a flag, a second flag and a time string. The setters
     * change them one at a time, so a record can hold, for example, alertclosed true while
     * alertclosedtime is still null.
     */
    private boolean alertopened;
    private boolean openstatussenttoamq;
    private String openstatussenttime;
    private boolean alertclosed;
    private boolean closestatussenttoamq;
    private String closestatussenttime;
    private String cmd;
    private String service;
    private String smsurl;
    private String downtime;
    /**
     * Numeric ids are primitives, so an unset id reads as 0 rather than null and cannot be told
     * apart from a real 0.
     */
    private long categoryid;
    private String categoryname;
    private long nodeid;
    private String nodelabel;
    private long serviceid;
    private String servicename;
    private String ipaddr;
    private String iflostservice;
    private String ifregainedservice;
    private String alertclosedtime;
    private String whatsapptext;
    private String rlucode;
	private int trackId;
    private String location;

    /**
     * Leaves every field at its Java default until setters fill it in: 0 for the numbers, false
     * for the flags and null for the strings.
     */
    public SyncDetailsAlerts(){

    }

    /**
     * Assigns all thirty arguments by position. Many neighbouring parameters share a type, so
     * swapping two Strings or two longs at a call site still compiles and silently stores values
     * in the wrong fields.
     */
    public SyncDetailsAlerts(long _id, String _complainttext, String _smstext, String _emailtext, String _outageid,
                             long _epoch, boolean _alertopened, boolean _openstatussenttoamq, String _openstatussenttime,
                             boolean _alertclosed, boolean _closestatussenttoamq, String _closestatussenttime,
                             String _cmd, String _service, String _smsurl, String _downtime, long _categoryid, String _categoryname,
                             long _nodeid, String _nodelabel, long _serviceid, String _servicename, String _ipaddr,
                             String _iflostservice, String _ifregainedservice, String _alertclosedtime, String _whatsapptext, String _rlucode, int trackId, String _location){
        this.id = _id;
        this.complainttext = _complainttext;
        this.smstext = _smstext;
        this.emailtext = _emailtext;
        this.outageid = _outageid;
        this.epoch = _epoch;
        this.alertopened = _alertopened;
        this.openstatussenttoamq = _openstatussenttoamq;
        this.openstatussenttime =_openstatussenttime;
        this.alertclosed=_alertclosed;
        this.closestatussenttoamq=_closestatussenttoamq;
        this.closestatussenttime=_closestatussenttime;
        this.cmd=_cmd;
        this.service=_service;
        this.smsurl=_smsurl;
        this.downtime=_downtime;
        this.categoryid=_categoryid;
        this.categoryname=_categoryname;
        this.nodeid=_nodeid;
        this.nodelabel=_nodelabel;
        this.serviceid=_serviceid;
        this.servicename=_servicename;
        this.ipaddr=_ipaddr;
        this.iflostservice=_iflostservice;
        this.ifregainedservice=_ifregainedservice;
        this.alertclosedtime=_alertclosedtime;
        this.whatsapptext = _whatsapptext;
        this.rlucode = _rlucode;
		// This parameter has no underscore and shadows the field, so the explicit this. is what
		// makes the value reach the field. Without it the parameter would be assigned to itself
		// and trackId would stay 0.
		this.trackId  = trackId;
        this.location = _location;
    }

    public long getId(){
        return this.id;
    }
    public void setId(long id){
        this.id = id;
    }

    /**
     * Accessors store and return references exactly as given, with no null check, trimming or
     * validation.
     */
    public String getComplainttext(){
        return this.complainttext;
    }
    public void setComplainttext(String complainttext){
        this.complainttext = complainttext;
    }

    public String getSmstext(){
        return this.smstext;
    }
    public void setSmstext(String smstext){
        this.smstext = smstext;
    }

    public String getEmailtext(){
        return this.emailtext;
    }
    public void setEmailtext(String emailtext){
        this.emailtext = emailtext;
    }

    public String getOutageid(){
        return this.outageid;
    }
    public void setOutageid(String outageid){
        this.outageid = outageid;
    }

    public long getEpoch(){
        return this.epoch;
    }
    public void setEpoch(long epoch){
        this.epoch = epoch;
    }

    /**
     * Boolean properties use the is prefix of the JavaBeans convention, so property-name based
     * mapping sees this one as alertopened; renaming the method changes that name.
     */
    public boolean isAlertopened(){
        return this.alertopened;
    }
    public void setAlertopened(boolean alertopened){
        this.alertopened = alertopened;
    }

    public boolean isOpenstatussenttoamq(){
        return this.openstatussenttoamq;
    }
    public void setOpenstatussenttoamq(boolean openstatussenttoamq){
        this.openstatussenttoamq = openstatussenttoamq;
    }

    public String getOpenstatussenttime(){
        return this.openstatussenttime;
    }
    public void setOpenstatussenttime(String openstatussenttime){
        this.openstatussenttime = openstatussenttime;
    }

    public boolean isAlertclosed(){
        return this.alertclosed;
    }
    public void setAlertclosed(boolean alertclosed){
        this.alertclosed = alertclosed;
    }

    public boolean isClosestatussenttoamq(){
        return this.closestatussenttoamq;
    }
    public void setClosestatussenttoamq(boolean closestatussenttoamq){
        this.closestatussenttoamq = closestatussenttoamq;
    }

    public String getClosestatussenttime(){
        return this.closestatussenttime;
    }
    public void setClosestatussenttime(String closestatussenttime){
        this.closestatussenttime = closestatussenttime;
    }

    public String getCmd(){
        return this.cmd;
    }
    public void setCmd(String cmd){
        this.cmd = cmd;
    }

    public String getService(){
        return this.service;
    }
    public void setService(String service){
    	this.service = service;
    }

    public String getSmsurl(){
        return this.smsurl;
    }
    public void setSmsurl(String smsurl){
    	this.smsurl = smsurl;
    }

    public String getDowntime(){
        return this.downtime;
    }
    public void setDowntime(String downtime){
    	this.downtime = downtime;
    }

    public long getCategoryid(){
        return this.categoryid;
    }
    public void setCategoryid(long categoryid){
        this.categoryid = categoryid;
    }

    public String getCategoryname(){
        return this.categoryname;
    }
    public void setCategoryname(String categoryname){
    	this.categoryname = categoryname;
    }

    public long getNodeid(){
        return this.nodeid;
    }
    public void setNodeid(long nodeid){
    	this.nodeid = nodeid;
    }

    public String getNodelabel(){
        return this.nodelabel;
    }
    public void setNodelabel(String nodelabel){
    	this.nodelabel = nodelabel;
    }

    public long getServiceid(){
        return this.serviceid;
    }
    public void setServiceid(long serviceid){
    	this.serviceid = serviceid;
    }

    public String getServicename(){
        return this.servicename;
    }
    public void setServicename(String servicename){
    	this.servicename = servicename;
    }

    public String getIpaddr(){
        return this.ipaddr;
    }
    public void setIpaddr(String ipaddr){
    	this.ipaddr = ipaddr;
    }

    public String getIflostservice(){
        return this.iflostservice;
    }
    public void setIflostservice(String iflostservice){
    	this.iflostservice = iflostservice;
    }

    public String getIfregainedservice(){
        return this.ifregainedservice;
    }
    public void setIfregainedservice(String ifregainedservice){
    	this.ifregainedservice = ifregainedservice;
    }

    public String getAlertclosedtime(){
        return this.alertclosedtime;
    }
    public void setAlertclosedtime(String alertclosedtime){
    	this.alertclosedtime = alertclosedtime;
    }
    
    public String getWhatsapptext(){
        return this.whatsapptext;
    }
    public void setWhatsapptext(String whatsapptext){
    	this.whatsapptext = whatsapptext;
    }

    public String getRlucode(){
        return this.rlucode;
    }
    public void setRlucode(String rlucode){
    	this.rlucode = rlucode;
    }
	
	/**
	 * trackId is the only int field, so it cannot hold values beyond the int range, unlike the
	 * long ids.
	 */
	public int getTrackId(){
        return this.trackId;
    }
    public void setTrackId(int trackId){
    	this.trackId = trackId;
    }

    public String getLocation(){
        return this.location;
    }
    public void setLocation(String location){
    	this.location = location;
    }


}
