/*
 * Holds the state of one call leg in public fields and copies itself through clone. Every field is
 * a String except virtual, a boolean that starts false, so a copy shares no object that could be
 * changed through it.
 */
package com.welrozo.models;

public class Channel implements Cloneable {
	public String callId;
	public String direction;
	public String entity;
	public String localTag;
	public String remoteTag;
	public String localNumber;
	public String remoteNumber;
	public String state;
	public String updateType;
	public String replaceTag;
	public String via;
	public String holdState;
	public String contact;
	/**
	 * Held as a String, not a boolean, so it has no default and stays null until assigned, unlike
	 * virtual below.
	 */
	public String isSingleLeg;
	public String remoteContact;
	public String localContact;
	public String hostName;
	public String eventId;
	public String featureType;	//	cpp, vpp, ph
	public String parkedBy;
	public String parkingSlot;
	public String referTo;
	/**
	 * The only primitive field: a new Channel starts as not virtual, while every other field
	 * starts null.
	 */
	public boolean virtual = false;
	public String referToActualNumber;
	public String localRpid;
	public String remoteRpid;
	
	public String destinationURI;
	public String alternateContact;
	public String linkCallId;
	public String lastPacket;
	public String lastPacketIP;
	public String sourceIp;
	/**
	 * Ports are held as text, like the addresses beside them, not as numbers.
	 */
	public String sourcePort;
	public String destinationIp;
	public String destinationPort;
	
	public String traceId;

	public String channelType;
	
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// The hand copy names each field, so a field added to the class must also be added
			// here, or this branch leaves it null, or false for a boolean.
			Channel returnValue = new Channel();
			returnValue.callId = this.callId;
			returnValue.direction = this.direction;
			returnValue.entity = this.entity;
			returnValue.localTag = this.localTag;
			returnValue.remoteTag = this.remoteTag;
			returnValue.localNumber = this.localNumber;
			returnValue.remoteNumber = this.remoteNumber;
			returnValue.state = this.state;
			returnValue.updateType = this.updateType;
			returnValue.replaceTag = this.replaceTag;
			returnValue.via = this.via;
			returnValue.holdState = this.holdState;
			returnValue.contact = this.contact;
			returnValue.isSingleLeg = this.isSingleLeg;
			returnValue.remoteContact = this.remoteContact;
			returnValue.localContact = this.localContact;
			returnValue.hostName = this.hostName;
			returnValue.eventId = this.eventId;
			returnValue.featureType = this.featureType;
			returnValue.parkedBy = this.parkedBy;
			returnValue.parkingSlot = this.parkingSlot;
			returnValue.referTo = this.referTo;
			returnValue.virtual = this.virtual;
			returnValue.referToActualNumber = this.referToActualNumber;
			returnValue.localRpid = this.localRpid;
			returnValue.remoteRpid = this.remoteRpid;
			returnValue.destinationURI = this.destinationURI;
			returnValue.alternateContact = this.alternateContact;
			returnValue.linkCallId = this.linkCallId;
			returnValue.lastPacket = this.lastPacket;
			returnValue.lastPacketIP = this.lastPacketIP;
			returnValue.sourceIp = this.sourceIp;
			returnValue.sourcePort = this.sourcePort;
			returnValue.destinationIp = this.destinationIp;
			returnValue.destinationPort = this.destinationPort;
			returnValue.traceId = this.traceId;
			returnValue.channelType = this.channelType;			
			return returnValue;
		}
	}
}
