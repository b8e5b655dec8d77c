/*
 * Holds values for one email record in mutable fields with getters and setters. Five constructors
 * each fill their own subset of fields and leave the rest at Java defaults (0, null or false), so
 * which fields carry data depends on the constructor that built an instance. Setters can later
 * fill or replace any field.
 */
package com.welrozo.services;

/**
 * Package-private, so only classes in com.welrozo.services can use it.
 */
class EmailData {
    private long id;
    private String email;
    private String username;
    private int emailsent;
    private int emailsentforvarificationforforgotpassword;
    private String verifytext;
    private String name;
    private long pin;
    private long duration;
    private String moderatoremailid;
    private String moderatorpassword;
    private int roomtype;
    private String bookingtiming;
    private String sharedemialids;
    private boolean sharehostcredential;

    /**
     * Sets id, email, username, the two int fields emailsent and
     * emailsentforvarificationforforgotpassword, and verifytext; every other field keeps its
     * default.
     */
    public EmailData(long id, String email, String username, int emailsent, int emailsentforvarificationforforgotpassword, String verifytext) {
        this.id = id;
        this.email = email;
        this.username = username;
        this.emailsent = emailsent;
        this.emailsentforvarificationforforgotpassword = emailsentforvarificationforforgotpassword;
        this.verifytext = verifytext;
    }
    
    /**
     * Sets the ten fields from id through bookingtiming; sharedemialids stays null,
     * sharehostcredential false, and emailsent, emailsentforvarificationforforgotpassword and
     * verifytext keep their defaults.
     */
    public EmailData(long id, String email, String name, long pin, long duration, String username, String moderatoremailid, String moderatorpassword, int roomtype, String bookingtiming) {
        this.id = id;
        this.email = email;
        this.name = name;
        this.pin = pin;
        this.duration = duration;
        this.username = username;
        this.moderatoremailid = moderatoremailid;
        this.moderatorpassword = moderatorpassword;
        this.roomtype = roomtype;
        this.bookingtiming = bookingtiming;
    }
    
    /**
     * Same assignments as the ten-argument constructor plus sharedemialids and
     * sharehostcredential, the only constructor that sets those two.
     */
    public EmailData(long id, String email, String name, long pin, long duration, String username, String moderatoremailid, String moderatorpassword, int roomtype, String bookingtiming, String sharedemialids, boolean sharehostcredential) {
        this.id = id;
        this.email = email;
        this.name = name;
        this.pin = pin;
        this.duration = duration;
        this.username = username;
        this.moderatoremailid = moderatoremailid;
        this.moderatorpassword = moderatorpassword;
        this.roomtype = roomtype;
        this.bookingtiming = bookingtiming;
        this.sharedemialids = sharedemialids;
        this.sharehostcredential = sharehostcredential;
    }

    /**
     * Sets only id, email and username; name, pin, duration and the rest keep their defaults.
     */
    public EmailData(long id, String email, String username) {
        this.id = id;
        this.email = email;
        this.username = username;
    }
    
    /**
     * Sets only id and name; email and username stay null here.
     */
    public EmailData(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getEmailsent() {
        return emailsent;
    }

    public void setEmailsent(int emailsent) {
        this.emailsent = emailsent;
    }

    public int getEmailsentforvarificationforforgotpassword() {
        return emailsentforvarificationforforgotpassword;
    }

    public void setEmailsentforvarificationforforgotpassword(int emailsentforvarificationforforgotpassword) {
        this.emailsentforvarificationforforgotpassword = emailsentforvarificationforforgotpassword;
    }

    public String getVerifytext() {
        return verifytext;
    }

    public void setVerifytext(String verifytext) {
        this.verifytext = verifytext;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getPin() {
        return pin;
    }

    public void setPin(long pin) {
        this.pin = pin;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getModeratoremailid() {
        return moderatoremailid;
    }

    public void setModeratoremailid(String moderatoremailid) {
        this.moderatoremailid = moderatoremailid;
    }

    public String getModeratorpassword() {
        return moderatorpassword;
    }

    public void setModeratorpassword(String moderatorpassword) {
        this.moderatorpassword = moderatorpassword;
    }

    public int getRoomtype() {
        return roomtype;
    }

    public void setRoomtype(int roomtype) {
        this.roomtype = roomtype;
    }

    public String getBookingtiming() {
        return bookingtiming;
    }

    public void setBookingtiming(String bookingtiming) {
        this.bookingtiming = bookingtiming;
    }

    public String getSharedemialids() {
        return sharedemialids;
    }

    public void setSharedemialids(String sharedemialids) {
        this.sharedemialids = sharedemialids;
    }

    /**
     * The boolean getter uses the is prefix, following the JavaBeans convention for boolean
     * properties.
     */
    public boolean isSharehostcredential() {
        return sharehostcredential;
    }

    public void setSharehostcredential(boolean sharehostcredential) {
        this.sharehostcredential = sharehostcredential;
    }
}
