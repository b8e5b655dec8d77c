/*
 * Holds the details of one channel as a mutable record: its key, the local and remote parties,
 * timing values, transfer and park details, gateway names, counters and billing figures. Each
 * getter returns its field exactly as stored, and each setter overwrites its field with no check,
 * conversion or update to any other field, so related values agree only when callers set them
 * together. The no-argument constructor leaves every field at its declared default, and no method
 * depends on another having been called first. Six fields are public, so they can also be read and
 * written directly without their accessors.
 */
package com.welrozo.services;

/**
 * No equals or hashCode is declared, so identity comes from Object: two instances holding
 * identical field values are still different entries in a set or different keys in a map.
 */
public class ActiveChannels {

    /**
     * The setter stores the ChannelKey reference it is given, so later changes made to that same
     * key object show through getChannelKey; null is accepted and returned as is.
     */
    private ChannelKey channelKey;
    private String direction;
    private String entity;
    private String localUser;
    private String remoteUser;
    private String localTag;
    private String remoteTag;
    /**
     * Unlike ringEpoch, answerEpoch and endEpoch, this has no initializer and stays null until
     * setEpoch is called; unboxing getEpoch() into a primitive long before then throws
     * NullPointerException.
     */
    private Long epoch;
    private String localNumber;
    private String remoteNumber;
    private String localName;
    private String remoteName;
    private String state;
    private String entityNumber;
    private String updateType;
    /**
     * Stored apart from epoch with nothing linking the two, so after setEpoch(1000L) this still
     * reads null until setEpochDate is called.
     */
    private String epochDate;
    private String groupCode;
    private String replaceTag;
    private String via;
    private String holdState;
    private String uuid;
    private String respondedByNumber;
    private String respondedByName;
    private String topic;
    private String subTopic;
    /**
     * Held as text rather than a boolean and null until set, so callers compare its string value
     * instead of testing it directly.
     */
    private String isSingleLeg;
    private String lastPacket;
    private String lastPacketIP;
    private String localContact;
    private String remoteContact;
    private String featureType;
    private String parkedBy;
    /**
     * This field and the four referTo fields below are public, so a direct write such as
     * obj.referTo = "a" and a call to setReferTo("a") change the same value, and the getter sees
     * either one.
     */
    public String parkingSlot;
    public String referTo;
    public String referToEntity;
    public String referToReplace;
    public String referToActualNumber;
    /**
     * Public like the fields above and false on a new object; setVirtual and a direct assignment
     * write the same flag.
     */
    public boolean virtual = false;
    private String localRpid;
    private String remoteRpid;
    private String linkCallId;
    /**
     * These three timing values start at 0 rather than null, so each getter returns 0 on a fresh
     * object; passing null to a setter replaces that default, and the getter then returns null.
     */
    private Long ringEpoch = 0l;
    private Long answerEpoch = 0l;
    private Long endEpoch = 0l;
    private String company;
    private String department;
    private String designation;
    private String accountcode;
    private String location;
    /**
     * Separate from hungupCause further down: this one starts null, that one starts as an empty
     * string, and each pair of accessors reads and writes only its own field.
     */
    private String hangupCause;
    private String sourceIp;
    private String sourcePort;
    private String destinationIp;
    private String destinationPort;
    private String traceId;
    private String channelType;
    private String extensionType;
    /**
     * These three start as empty strings, so their getters return "" rather than null on a new
     * object; isAnswered holds text, not a boolean.
     */
    private String rluCode = "";
    private String isAnswered ="";  
    private String serverCode ="";
    /**
     * Starts false, and only setBillingSent changes it.
     */
    private boolean billingSent = false;
    private String transferType;
    private String transferredBy;
    private String transferredTo;
    private String callAssistedBy;
    private String actualLocalUser;
    private String actualRemoteUser;
    private String callDirection;
    private String fsUuid;
    private String inboundGateway;
    private String outboundGateway;
    private String keyfield;
    /**
     * The six uc counters have no initializer and so start at the int default of 0; their setters
     * replace the value rather than adding to it, so a caller counting events must read, add and
     * set back.
     */
    private int ucMissedCall;
    private int ucVm;
    private int ucFax;
    private int ucCallBack;
    private int ucFileUpload;
    private int ucMessage;
    private String ucUser;
    private String hostName;
    /**
     * Explicitly 0, the same value an uninitialized int field would get.
     */
    private int unReachableCall = 0;
    /**
     * Starts as an empty string, unlike hangupCause above, which starts null; the two fields never
     * copy from each other.
     */
    private String hungupCause = "";
    private String did_number;
    private String dod_number;
    private String call_type;
    private String coral_inboundgateway;
    private String coral_inboundgatewayname;
    private String coral_gatewayname;
    private String coral_gateway;

    /**
     * None of these three is worked out from the others: after setPulse(3) and setPulseRate(0.5),
     * getCall_cost() still returns 0.0 until setCall_cost is given a figure.
     */
    private int pulse = 0;
    private double pulseRate = 0;
    private double call_cost = 0;
    private String transferredByName;
    
    /**
     * Kept apart from uuid and fsUuid; nothing in the class creates or copies an identifier into
     * any of the three.
     */
    private String billing_UUID;
    
    

    /**
     * Assigns nothing itself, so each field keeps its declaration default: an empty string, 0,
     * 0.0, false or null depending on the field.
     */
    public ActiveChannels() {
    }

    /**
     * Reads the same field that setState writes further down; state has no initializer and is null
     * until set.
     */
    public String getState() {
        return state;
    }

    public String getLastPacketIP() {
        return lastPacketIP;
    }

    public void setLastPacketIP(String lastPacketIP) {
        this.lastPacketIP = lastPacketIP;
    }

    public String getLastPacket() {
        return lastPacket;
    }

    public void setLastPacket(String lastPacket) {
        this.lastPacket = lastPacket;
    }

    /**
     * Returns false until setBillingSent(true) is called, since no other method in the class
     * writes this flag.
     */
    public boolean isBillingSent() {
        return billingSent;
    }

    public void setBillingSent(boolean billingSent) {
        this.billingSent = billingSent;
    }       

    /**
     * Returns null on a new object, while getHungupCause returns "" then; the two getters read
     * different fields.
     */
    public String getHangupCause() {
        return hangupCause;
    }

    public void setHangupCause(String hangupCause) {
        this.hangupCause = hangupCause;
    }

    public String getLinkCallId() {
        return linkCallId;
    }

    public void setLinkCallId(String linkCallId) {
        this.linkCallId = linkCallId;
    }

    public String getRemoteContact() {
        return remoteContact;
    }

    public void setRemoteContact(String remoteContact) {
        this.remoteContact = remoteContact;
    }

    public String getLocalContact() {
        return localContact;
    }

    public void setLocalContact(String localContact) {
        this.localContact = localContact;
    }

    public String getSubTopic() {
        return subTopic;
    }

    public void setSubTopic(String subTopic) {
        this.subTopic = subTopic;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getRespondedByNumber() {
        return respondedByNumber;
    }

    public void setRespondedByNumber(String respondedByNumber) {
        this.respondedByNumber = respondedByNumber;
    }

    public String getRespondedByName() {
        return respondedByName;
    }

    public void setRespondedByName(String respondedByName) {
        this.respondedByName = respondedByName;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getHoldState() {
        return holdState;
    }

    public void setHoldState(String holdState) {
        this.holdState = holdState;
    }

    public String getVia() {
        return via;
    }

    public void setVia(String via) {
        this.via = via;
    }

    public String getReplaceTag() {
        return replaceTag;
    }

    public void setReplaceTag(String replaceTag) {
        this.replaceTag = replaceTag;
    }

    public String getGroupCode() {
        return groupCode;
    }

    public void setGroupCode(String groupCode) {
        this.groupCode = groupCode;
    }

    public String getEpochDate() {
        return epochDate;
    }

    public void setEpochDate(String epochDate) {
        this.epochDate = epochDate;
    }

    public String getUpdateType() {
        return updateType;
    }

    public void setUpdateType(String updateType) {
        this.updateType = updateType;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * Returns the exact reference last passed to setChannelKey, or null if none was set.
     */
    public ChannelKey getChannelKey() {
        return channelKey;
    }

    public void setChannelKey(ChannelKey channelKey) {
        this.channelKey = channelKey;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getRemoteName() {
        return remoteName;
    }

    public void setRemoteName(String remoteName) {
        this.remoteName = remoteName;
    }

    public String getLocalName() {
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public String getRemoteNumber() {
        return remoteNumber;
    }

    public void setRemoteNumber(String remoteNumber) {
        this.remoteNumber = remoteNumber;
    }

    public String getLocalNumber() {
        return localNumber;
    }

    public void setLocalNumber(String localNumber) {
        this.localNumber = localNumber;
    }

    /**
     * Returns the boxed value; a caller comparing two results with == compares Long references,
     * not numbers, so equals or longValue is needed.
     */
    public Long getEpoch() {
        return epoch;
    }

    /**
     * Accepts null, which puts epoch back into its never-set state.
     */
    public void setEpoch(Long epoch) {
        this.epoch = epoch;
    }

    public String getRemoteTag() {
        return remoteTag;
    }

    public void setRemoteTag(String remoteTag) {
        this.remoteTag = remoteTag;
    }

    public String getLocalTag() {
        return localTag;
    }

    public void setLocalTag(String localTag) {
        this.localTag = localTag;
    }

    public String getRemoteUser() {
        return remoteUser;
    }

    public void setRemoteUser(String remoteUser) {
        this.remoteUser = remoteUser;
    }

    public String getLocalUser() {
        return localUser;
    }

    public void setLocalUser(String localUser) {
        this.localUser = localUser;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getIsSingleLeg() {
        return isSingleLeg;
    }

    public void setIsSingleLeg(String isSingleLeg) {
        this.isSingleLeg = isSingleLeg;
    }

    public String getFeatureType() {
        return featureType;
    }

    public void setFeatureType(String featureType) {
        this.featureType = featureType;
    }

    public String getParkedBy() {
        return parkedBy;
    }

    public void setParkedBy(String parkedBy) {
        this.parkedBy = parkedBy;
    }

    /**
     * Returns the public field, so it also reflects any direct assignment made without the setter.
     */
    public String getParkingSlot() {
        return parkingSlot;
    }

    public void setParkingSlot(String parkingSlot) {
        this.parkingSlot = parkingSlot;
    }
    public String getReferTo() {
        return referTo;
    }

    public void setReferTo(String referTo) {
        this.referTo = referTo;
    }

    public String getReferToEntity() {
        return referToEntity;
    }

    public void setReferToEntity(String referToEntity) {
        this.referToEntity = referToEntity;
    }

    public String getReferToReplace() {
        return referToReplace;
    }

    public void setReferToReplace(String referToReplace) {
        this.referToReplace = referToReplace;
    }

    public String getReferToActualNumber() {
        return referToActualNumber;
    }

    public void setReferToActualNumber(String referToActualNumber) {
        this.referToActualNumber = referToActualNumber;
    }
    
    /**
     * Reads the public flag, which may have been set by direct assignment as well as by
     * setVirtual.
     */
    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }
    public String getLocalRpid() {
        return localRpid;
    }

    public void setLocalRpid(String localRpid) {
        this.localRpid = localRpid;
    }

    public String getRemoteRpid() {
        return remoteRpid;
    }

    public void setRemoteRpid(String remoteRpid) {
        this.remoteRpid = remoteRpid;
    }

    /**
     * Can return null only if setRingEpoch(null) was called, since the field otherwise starts at
     * 0.
     */
    public Long getRingEpoch() {
        return ringEpoch;
    }

    /**
     * Overwrites the 0 default; no check ties the ring, answer and end values to each other or to
     * epoch.
     */
    public void setRingEpoch(Long ringEpoch) {
        this.ringEpoch = ringEpoch;
    }

    public Long getAnswerEpoch() {
        return answerEpoch;
    }

    public void setAnswerEpoch(Long answerEpoch) {
        this.answerEpoch = answerEpoch;
    }

    public Long getEndEpoch() {
        return endEpoch;
    }

    public void setEndEpoch(Long endEpoch) {
        this.endEpoch = endEpoch;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getDesignation() {
        return designation;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public String getAccountcode() {
        return accountcode;
    }

    public void setAccountcode(String accountcode) {
        this.accountcode = accountcode;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getSourceIp() {
        return sourceIp;
    }

    public void setSourceIp(String sourceIp) {
        this.sourceIp = sourceIp;
    }

    public String getSourcePort() {
        return sourcePort;
    }

    public void setSourcePort(String sourcePort) {
        this.sourcePort = sourcePort;
    }

    public String getDestinationIp() {
        return destinationIp;
    }

    public void setDestinationIp(String destinationIp) {
        this.destinationIp = destinationIp;
    }

    public String getDestinationPort() {
        return destinationPort;
    }

    public void setDestinationPort(String destinationPort) {
        this.destinationPort = destinationPort;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getChannelType() {
        return channelType;
    }

    public void setChannelType(String channelType) {
        this.channelType = channelType;
    }

    public String getExtensionType() {
        return extensionType;
    }

    public void setExtensionType(String extensionType) {
        this.extensionType = extensionType;
    }

    public String getRluCode() {
        return rluCode;
    }

    public void setRluCode(String rluCode) {
        this.rluCode = rluCode;
    }
    
    /**
     * Returns "" on a new object, so a check for null alone does not tell a set value from an
     * unset one.
     */
    public String getIsAnswered() {
        return isAnswered;
    }

    public void setIsAnswered(String isAnswered) {
        this.isAnswered = isAnswered;
    }    

    public String getServerCode() {
        return serverCode;
    }

    public void setServerCode(String serverCode) {
        this.serverCode = serverCode;
    }

    public String getTransferType() {
        return transferType;
    }

    public void setTransferType(String transferType) {
        this.transferType = transferType;
    }

    public String getTransferredBy() {
        return transferredBy;
    }

    public void setTransferredBy(String transferredBy) {
        this.transferredBy = transferredBy;
    }

    public String getTransferredTo() {
        return transferredTo;
    }

    public void setTransferredTo(String transferredTo) {
        this.transferredTo = transferredTo;
    }

    public String getCallAssistedBy() {
        return callAssistedBy;
    }

    public void setCallAssistedBy(String callAssistedBy) {
        this.callAssistedBy = callAssistedBy;
    }

    public String getActualLocalUser() {
        return actualLocalUser;
    }

    public void setActualLocalUser(String actualLocalUser) {
        this.actualLocalUser = actualLocalUser;
    }

    public String getActualRemoteUser() {
        return actualRemoteUser;
    }

    public void setActualRemoteUser(String actualRemoteUser) {
        this.actualRemoteUser = actualRemoteUser;
    }

    public String getCallDirection() {
        return callDirection;
    }

    public void setCallDirection(String callDirection) {
        this.callDirection = callDirection;
    }

    public String getFsUuid() {
        return fsUuid;
    }

    public void setFsUuid(String fsUuid) {
        this.fsUuid = fsUuid;
    }

    public String getInboundGateway() {
        return inboundGateway;
    }

    public void setInboundGateway(String inboundGateway) {
        this.inboundGateway = inboundGateway;
    }

    public String getOutboundGateway() {
        return outboundGateway;
    }

    public void setOutboundGateway(String outboundGateway) {
        this.outboundGateway = outboundGateway;
    }

    public String getKeyfield() {
        return keyfield;
    }

    public void setKeyfield(String keyfield) {
        this.keyfield = keyfield;
    }

    /**
     * Returns 0 until setUcMissedCall stores another value; the other uc getters behave the same
     * way.
     */
    public int getUcMissedCall() {
        return ucMissedCall;
    }

    /**
     * Replaces the count rather than adding to it: a current 2 followed by setUcMissedCall(1)
     * leaves 1.
     */
    public void setUcMissedCall(int ucMissedCall) {
        this.ucMissedCall = ucMissedCall;
    }

    public int getUcVm() {
        return ucVm;
    }

    public void setUcVm(int ucVm) {
        this.ucVm = ucVm;
    }

    public int getUcFax() {
        return ucFax;
    }

    public void setUcFax(int ucFax) {
        this.ucFax = ucFax;
    }

    public int getUcCallBack() {
        return ucCallBack;
    }

    public void setUcCallBack(int ucCallBack) {
        this.ucCallBack = ucCallBack;
    }

    public int getUcFileUpload() {
        return ucFileUpload;
    }

    public void setUcFileUpload(int ucFileUpload) {
        this.ucFileUpload = ucFileUpload;
    }

    public int getUcMessage() {
        return ucMessage;
    }

    public void setUcMessage(int ucMessage) {
        this.ucMessage = ucMessage;
    }

    public String getUcUser() {
        return ucUser;
    }

    public void setUcUser(String ucUser) {
        this.ucUser = ucUser;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * Returns 0 on a new object because of the explicit initializer.
     */
    public int getUnReachableCall() {
        return unReachableCall;
    }

    public void setUnReachableCall(int unReachableCall) {
        this.unReachableCall = unReachableCall;
    }

    /**
     * Returns "" on a new object; getHangupCause returns null in the same case.
     */
    public String getHungupCause() {
        return hungupCause;
    }

    public void setHungupCause(String hungupCause) {
        this.hungupCause = hungupCause;
    }

    public String getDid_number() {
        return did_number;
    }

    public void setDid_number(String did_number) {
        this.did_number = did_number;
    }

    public String getDod_number() {
        return dod_number;
    }

    public void setDod_number(String dod_number) {
        this.dod_number = dod_number;
    }

    public String getCall_type() {
        return call_type;
    }

    public void setCall_type(String call_type) {
        this.call_type = call_type;
    }

    public String getCoral_inboundgateway() {
        return coral_inboundgateway;
    }

    public void setCoral_inboundgateway(String coral_inboundgateway) {
        this.coral_inboundgateway = coral_inboundgateway;
    }

    public String getCoral_inboundgatewayname() {
        return coral_inboundgatewayname;
    }

    public void setCoral_inboundgatewayname(String coral_inboundgatewayname) {
        this.coral_inboundgatewayname = coral_inboundgatewayname;
    }

    public String getCoral_gatewayname() {
        return coral_gatewayname;
    }

    public void setCoral_gatewayname(String coral_gatewayname) {
        this.coral_gatewayname = coral_gatewayname;
    }

    public String getCoral_gateway() {
        return coral_gateway;
    }

    public void setCoral_gateway(String coral_gateway) {
        this.coral_gateway = coral_gateway;
    }

    /**
     * Returns the stored int as last set, 0 by default; it is not derived from the timing values.
     */
    public int getPulse() {
        return pulse;
    }

    public void setPulse(int pulse) {
        this.pulse = pulse;
    }

    public double getPulseRate() {
        return pulseRate;
    }

    /**
     * Stores the rate without changing call_cost, so that figure must be set on its own.
     */
    public void setPulseRate(double pulseRate) {
        this.pulseRate = pulseRate;
    }

    /**
     * Returns 0.0 until setCall_cost is called, whatever pulse and pulseRate hold.
     */
    public double getCall_cost() {
        return call_cost;
    }

    /**
     * Stores any double unchecked, including negative numbers and NaN, and affects no other field.
     */
    public void setCall_cost(double call_cost) {
        this.call_cost = call_cost;
    }

    public String getTransferredByName() {
        return transferredByName;
    }

    public void setTransferredByName(String transferredByName) {
        this.transferredByName = transferredByName;
    }

    public String getBilling_UUID() {
        return billing_UUID;
    }

    /**
     * Stores the given string unchanged, null included; uuid and fsUuid keep their own values.
     */
    public void setBilling_UUID(String billing_UUID) {
        this.billing_UUID = billing_UUID;
    }

   
}
