/*
 * Carries one set of rsuid, shelf, slotno, port and flex values. The constructor sets all five at
 * once, and the setters can change any of them later. The class holds no logic beyond storing and
 * returning these values, and flex is the only field that may be null.
 */
package com.welrozo.services;

class NGXFlexDetails {
    private int rsuid;
    private int shelf;
    private int slotno;
    private int port;
    private String flex;

    public int getRsuid() {
        return rsuid;
    }

    public void setRsuid(int rsuid) {
        this.rsuid = rsuid;
    }

    public int getShelf() {
        return shelf;
    }

    public void setShelf(int shelf) {
        this.shelf = shelf;
    }

    public int getSlotno() {
        return slotno;
    }

    public void setSlotno(int slotno) {
        this.slotno = slotno;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getFlex() {
        return flex;
    }

    public void setFlex(String flex) {
        this.flex = flex;
    }
    
    /**
     * Arguments are assigned to fields in the same order they are declared.
     */
    public NGXFlexDetails(int _rsuid, int _shelf, int _slotno, int _port, String _flex){
        this.rsuid = _rsuid;
        this.shelf = _shelf;
        this.slotno = _slotno;
        this.port = _port;
        this.flex = _flex;
    }
}
