/*
 * Plain mutable holder for one gateway's code, dial string and failoverisdncause, all strings set
 * by the constructor and changeable through setters. It does no checking, so null or empty values
 * are stored as given.
 */
package com.welrozo.services;

class GatewayData {
    private String gwcode;
    private String dialstring;
    private String failoverisdncause;

    public GatewayData(String gwcode,String dialstring,String failoverisdncause) {
        this.gwcode = gwcode;
        this.dialstring = dialstring;
        this.failoverisdncause = failoverisdncause;
      } 

    public String getGwcode() {
        return gwcode;
    }

    public void setGwcode(String gwcode) {
        this.gwcode = gwcode;
    }

    public String getDialstring() {
        return dialstring;
    }

    public void setDialstring(String dialstring) {
        this.dialstring = dialstring;
    }

    public String getFailoverisdncause() {
        return failoverisdncause;
    }

    public void setFailoverisdncause(String failoverisdncause) {
        this.failoverisdncause = failoverisdncause;
    }

}
