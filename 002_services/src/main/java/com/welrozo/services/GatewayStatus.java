/*
 * Carries one result row of GatewayBLFService's gateway channel queries: the service builds one
 * instance per row with all seven columns, and its main loop reads them through the getters to
 * log, compare, build events and build commands.
 */
package com.welrozo.services;

class GatewayStatus {

    private String gwcode;
    private String gwname;
    private int maxchannel;
    private int consumedchannel;
    /**
     * As computed by the query, this is the channel limit minus the matched row count, so it can
     * be negative when the rows exceed the limit. Main compares it between passes to decide
     * whether to send an event.
     */
    private int availablechannel;
    /**
     * Holds 'confirmed', 'terminated' or '' as set by the query. The filtered query never returns
     * '', but the unfiltered one can.
     */
    private String currentstate;
    private String laststate;
	
	

    /**
     * The argument order must match the column order read in the service; swapping two int
     * arguments would still compile but mix up the counts.
     */
    public GatewayStatus(String gwcode, String gwname, int maxchannel, int consumedchannel, int availablechannel, String currentstate, String laststate) {
        this.gwcode = gwcode;
        this.gwname = gwname;
        this.maxchannel = maxchannel;
        this.consumedchannel = consumedchannel;
        this.availablechannel = availablechannel;
        this.currentstate = currentstate;
        this.laststate = laststate;
    }

    public String getLaststate() {
        return laststate;
    }

    public void setLaststate(String laststate) {
        this.laststate = laststate;
    }

    public String getGwcode() {
        return gwcode;
    }

    public void setGwcode(String gwcode) {
        this.gwcode = gwcode;
    }

    public String getGwname() {
        return gwname;
    }

    public void setGwname(String gwname) {
        this.gwname = gwname;
    }

    public int getMaxchannel() {
        return maxchannel;
    }

    public void setMaxchannel(int maxchannel) {
        this.maxchannel = maxchannel;
    }

    public int getConsumedchannel() {
        return consumedchannel;
    }

    public void setConsumedchannel(int consumedchannel) {
        this.consumedchannel = consumedchannel;
    }

    public int getAvailablechannel() {
        return availablechannel;
    }

    public void setAvailablechannel(int availablechannel) {
        this.availablechannel = availablechannel;
    }

    public String getCurrentstate() {
        return currentstate;
    }

    public void setCurrentstate(String currentstate) {
        this.currentstate = currentstate;
    }

}
