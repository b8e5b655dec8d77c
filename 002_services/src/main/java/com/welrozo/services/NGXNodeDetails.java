/*
 * Holds one row read by NGXDataCollector.getNGXNodeDetails, taken from the columns childnodeid,
 * ipaddress, filename and mediagatewaytype. main passes both getChildnodeid and the whole object
 * to each collector thread it starts. Because every field comes from ResultSet.getString, a SQL
 * NULL in a column becomes a null field.
 */
package com.welrozo.services;

class NGXNodeDetails {

    private String childnodeid;
    private String ipaddress;
    private String filename;
    private String mediagatewaytype;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getChildnodeid() {
        return childnodeid;
    }

    public void setChildnodeid(String childnodeid) {
        this.childnodeid = childnodeid;
    }

    public String getIpaddress() {
        return ipaddress;
    }

    public void setIpaddress(String ipaddress) {
        this.ipaddress = ipaddress;
    }

    public String getMediagatewaytype() {
        return mediagatewaytype;
    }

    public void setMediagatewaytype(String mediagatewaytype) {
        this.mediagatewaytype = mediagatewaytype;
    }

    public NGXNodeDetails(String _childnodeid, String _ipaddress, String _filename, String _mediagatewaytype) {
        this.childnodeid = _childnodeid;
        this.ipaddress = _ipaddress;
        this.filename = _filename;
        this.mediagatewaytype = _mediagatewaytype;
    }
}
