/*
 * Groups eleven string properties: databasenumber, protocoltable, linkstatus, los, red, rai, slip,
 * ais, lap, net and maintenance. The class declares no constructor, so Java supplies the implicit
 * no-argument one, and every field stays null until its setter is called. Values are stored
 * exactly as given, with no parsing or checks, so a caller that needs a number or flag must
 * convert the text itself.
 */
package com.welrozo.services;

class NGXPriProperty {

    /**
     * All fields are strings even where they might hold numbers or flags, so the values are kept
     * exactly as they are set.
     */
    private String databasenumber;
    private String protocoltable;
    private String linkstatus;
    private String los;
    private String red;
    private String rai;
    private String slip;
    private String ais;
    private String lap;
    private String net;
    private String maintenance;

    public String getDatabasenumber() {
        return databasenumber;
    }

    public void setDatabasenumber(String databasenumber) {
        this.databasenumber = databasenumber;
    }

    public String getProtocoltable() {
        return protocoltable;
    }

    public void setProtocoltable(String protocoltable) {
        this.protocoltable = protocoltable;
    }

    public String getLinkstatus() {
        return linkstatus;
    }

    public void setLinkstatus(String linkstatus) {
        this.linkstatus = linkstatus;
    }

    public String getLos() {
        return los;
    }

    public void setLos(String los) {
        this.los = los;
    }

    public String getRed() {
        return red;
    }

    public void setRed(String red) {
        this.red = red;
    }

    public String getRai() {
        return rai;
    }

    public void setRai(String rai) {
        this.rai = rai;
    }

    public String getSlip() {
        return slip;
    }

    public void setSlip(String slip) {
        this.slip = slip;
    }

    public String getAis() {
        return ais;
    }

    public void setAis(String ais) {
        this.ais = ais;
    }

    public String getLap() {
        return lap;
    }

    public void setLap(String lap) {
        this.lap = lap;
    }

    public String getNet() {
        return net;
    }

    public void setNet(String net) {
        this.net = net;
    }

    public String getMaintenance() {
        return maintenance;
    }

    public void setMaintenance(String maintenance) {
        this.maintenance = maintenance;
    }

}
