/*
 * Holds one persisted row per call channel, keyed by the composite ChannelKey. Each row carries
 * the parties' numbers, names, tags and contacts, state strings, transfer and parking details,
 * timing epochs, a billing flag and network endpoints. Every column is a plain field with a
 * matching getter and setter and no logic. Callers read and write it as a mutable record, and JPA
 * maps each field to a column of the ActiveChannels table.
 */
package com.welrozo.entities;

import com.welrozo.models.ChannelKey;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * The id annotation sits on a field, so JPA uses field access: every non-transient field below,
 * public or private, becomes a column, and getters are not consulted for mapping.
 */
@Entity
@Table(name = "ActiveChannels")
public class ActiveChannels {
	/**
	 * The fields of ChannelKey together form the primary key, so two rows are distinct only when
	 * at least one key field differs.
	 */
	@EmbeddedId
	private ChannelKey channelKey;
	private String direction;
	private String entity;
	private String localUser;
	private String remoteUser;
	private String localTag;
	private String remoteTag;
	/**
	 * This is a nullable wrapper that stays null until set, unlike the three epochs below.
	 * epochDate is a separate string column, and nothing here keeps it in step with this value.
	 */
	private Long epoch;
	private String localNumber;
	private String remoteNumber;
	private String localName;
	private String remoteName;
	private String state;
	private String entityNumber;
	private String updateType;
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
	 * Stored as text, not as a boolean, so callers compare string values and null means unset.
	 */
	private String isSingleLeg;
	private String lastPacket;
	private String lastPacketIP;
	/**
	 * The TEXT column definition applies to both contact columns; without it each would get JPA's
	 * default string length of 255.
	 */
	@Column(columnDefinition = "TEXT")
	private String localContact;
	@Column(columnDefinition = "TEXT")
	private String remoteContact;
	private String featureType;
	private String parkedBy;
	/**
	 * These five fields and virtual are public, so code can assign them directly without the
	 * setters; with field access, JPA persists them the same way either way.
	 */
	public String parkingSlot;
	public String referTo;
	public String referToEntity;
	public String referToReplace;
	public String referToActualNumber;
	/**
	 * Initialized to false, so a new entity persists false unless setVirtual is called.
	 */
	public boolean virtual = false;
	private String localRpid;
	private String remoteRpid;
	private String linkCallId;
	/**
	 * All three start at 0 rather than null, so a channel that never rang, was never answered or
	 * has not ended stores 0 until the matching setter is called. Passing null to a setter still
	 * stores null.
	 */
	private Long ringEpoch = 0l, answerEpoch = 0l, endEpoch = 0l;
	private String company;
	private String department;
	private String designation;
	private String accountcode;
	private String location;
	private String hangupCause;
	private String sourceIp;
	private String sourcePort;
	private String destinationIp;
	private String destinationPort;
	private String traceId;
	private String channelType;
	/**
	 * The default only shapes the generated DDL for rows inserted outside JPA. Entities created
	 * here already carry Java's false, and that value is what gets written.
	 */
	@Column(columnDefinition = "boolean default false")
	private boolean billingSent;

	/**
	 * Returns the raw state string; nothing here restricts which values it may hold.
	 */
	public String getState() {
		return state;
	}

	public String getLastPacketIP() {
		return lastPacketIP;
	}

	/**
	 * Like every setter in this class, it stores the argument as given, including null or empty
	 * strings, with no validation.
	 */
	public void setLastPacketIP(String lastPacketIP) {
		this.lastPacketIP = lastPacketIP;
	}

	public String getLastPacket() {
		return lastPacket;
	}

	public void setLastPacket(String lastPacket) {
		this.lastPacket = lastPacket;
	}

	public boolean isBillingSent() {
		return billingSent;
	}

	/**
	 * Changes only the in-memory flag; the row reflects it after JPA flushes the managed entity or
	 * the entity is saved.
	 */
	public void setBillingSent(boolean billingSent) {
		this.billingSent = billingSent;
	}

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
	 * Returns the stored key object itself rather than a copy, so mutating the returned object
	 * alters this entity's key.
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
	 * May return null when epoch was never set; unboxing that result into a long would throw a
	 * NullPointerException.
	 */
	public Long getEpoch() {
		return epoch;
	}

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

	public String getParkingSlot() {
		return parkingSlot;
	}

	/**
	 * Has the same effect as assigning the public parkingSlot field directly.
	 */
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

	public boolean isVirtual() {
		return virtual;
	}

	/**
	 * Takes a primitive boolean, so unlike the Long epochs it can never be null.
	 */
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
	 * Returns 0, not null, for an unset ring time; the same holds for getAnswerEpoch and
	 * getEndEpoch.
	 */
	public Long getRingEpoch() {
		return ringEpoch;
	}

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

	/**
	 * Accepts null, which replaces the initial value of 0.
	 */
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

	/**
	 * Ports are kept as strings alongside their IPs, so no numeric range check happens when they
	 * are set.
	 */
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

	/**
	 * Returns the string as stored, not a parsed number.
	 */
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

}
