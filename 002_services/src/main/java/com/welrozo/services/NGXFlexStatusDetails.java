/*
 * Carries one status record: three int values (rsuid, shelf and slotno) and four strings (card,
 * flex, flextype and flexstatus). The constructor takes all seven in that order, and each value
 * has a matching getter and setter. The int fields always hold a number, while any of the four
 * strings may be null if the caller passes null.
 */
package com.welrozo.services;

class NGXFlexStatusDetails {

    private int rsuid;
    private int shelf;
    private int slotno;
    private String card;
    private String flex;
    private String flextype;
    private String flexstatus;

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

    public String getCard() {
        return card;
    }

    public void setCard(String card) {
        this.card = card;
    }

    public String getFlex() {
        return flex;
    }

    public void setFlex(String flex) {
        this.flex = flex;
    }

    public String getFlextype() {
        return flextype;
    }

    public void setFlextype(String flextype) {
        this.flextype = flextype;
    }

    public String getFlexstatus() {
        return flexstatus;
    }

    public void setFlexstatus(String flexstatus) {
        this.flexstatus = flexstatus;
    }

    /**
     * The argument order matches the field order, so callers must pass card before flex, then
     * flextype and finally flexstatus.
     */
    public NGXFlexStatusDetails(int _rsuid, int _shelf, int _slotno, String _card, String _flex, String _flextype, String _flexstatus) {
        this.rsuid = _rsuid;
        this.shelf = _shelf;
        this.slotno = _slotno;
        this.card = _card;
        this.flex = _flex;
        this.flextype = _flextype;
        this.flexstatus = _flexstatus;
    }
}
