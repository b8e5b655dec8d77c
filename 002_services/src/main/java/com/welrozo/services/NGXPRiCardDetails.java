/*
 * Holds the nodeid, ipaddress, rsuid and slotno values, all set together by the constructor. Three
 * of them are ints, so they always hold a number. Only ipaddress can be null, and only when a null
 * is passed for it.
 */
package com.welrozo.services;

class NGXPRiCardDetails {
    private int nodeid;
    private String ipaddress;
    private int rsuid;
    private int slotno;

    public int getNodeid() {
        return nodeid;
    }

    public void setNodeid(int nodeid) {
        this.nodeid = nodeid;
    }

    public String getIpaddress() {
        return ipaddress;
    }

    public void setIpaddress(String ipaddress) {
        this.ipaddress = ipaddress;
    }

    public int getRsuid() {
        return rsuid;
    }

    public void setRsuid(int rsuid) {
        this.rsuid = rsuid;
    }

    public int getSlotno() {
        return slotno;
    }

    public void setSlotno(int slotno) {
        this.slotno = slotno;
    }
    
    public NGXPRiCardDetails(int _nodeid, String _ipaddress, int _rsuid, int _slotno){
        this.nodeid = _nodeid;
        this.ipaddress = _ipaddress;
        this.rsuid = _rsuid;
        this.slotno = _slotno;
    }
}
