/*
 * Turns decoded SIP requests and responses into updates of call and registration state. Each
 * handler reads From, Call-ID and, in some handlers, To or Contact, and logs one debug line. Most
 * then fill a new Channel with the call id, entity, a state string and the last packet name and
 * source IP, and pass it to activeChannelsService.updateDataV2. REGISTER responses go to
 * extensionService and hold changes to updateHoldUnHold. Whether the source IP is in
 * Switch.cscfIPList decides the direction, which header counts as local and which state is
 * written.
 */
package com.welrozo.services;

import com.welrozo.helper.HEPStructure;
import com.welrozo.helper.Switch;
import com.welrozo.models.Channel;

import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.apache.log4j.Logger;

public class ChannelHelper  {	
	
	 /**
	  * Not injected in this class. The caller must set it before responseRegister200 runs, because
	  * that method dereferences it.
	  */
	 public ExtensionService extensionService;
	 /**
	  * Must be set by the caller before any call or hold handler runs, since each of them writes
	  * through it.
	  */
	 public ActiveChannelsService activeChannelsService;
	
	private static final Logger logger = Logger.getLogger(ChannelHelper.class);
	
	/**
	 * Number of octets that ipToString emits.
	 */
	public static final int WIDTH  = 4;
    public static final int ECHO_MAX = 4096;
    
    // supports only ipv4 at present
	public String ipToString(int address) {
		 StringBuilder sa = new StringBuilder();
		 int i;

		 for (i = 0; i < WIDTH; i++) {
		     sa.append(Integer.toString(0xff & (address >> 24)));
		     address = address << 8;
			// Puts a dot after every octet except the last, so four octets give three dots.
			if (i != WIDTH - 1) {
				sa.append(".");
			}
		 }
		 
		 return sa.toString();
	}
	
	/**
	 * Registration status is keyed by the From URI. A response without a Contact header marks it
	 * UnRegistered with an empty contact; otherwise it becomes Registered with the Contact URI.
	 * The status code is only logged, not checked.
	 */
	public void responseRegister200(Response sipResponse, CSeqHeader sequence, String sourceIPAddress) {
		FromHeader fromHeader = (FromHeader) sipResponse.getHeader(FromHeader.NAME);
		ContactHeader contactHeader = (ContactHeader) sipResponse.getHeader(ContactHeader.NAME);
		CallIdHeader requestCallId = (CallIdHeader)sipResponse.getHeader(CallIdHeader.NAME);
		
		if (contactHeader == null) {
			logger.debug(String.format("Response : %s : Register : %d : %s : %s", sourceIPAddress, sipResponse.getStatusCode(), requestCallId.getCallId(),"Un Register"));
			extensionService.updateRegistrationStatus(fromHeader.getAddress().getURI().toString(), "UnRegistered","");
		} else {
			logger.debug(String.format("Response : %s : Register : %d : %s : %s", sourceIPAddress, sipResponse.getStatusCode(), requestCallId.getCallId(), contactHeader.getAddress().getURI().toString()));
			extensionService.updateRegistrationStatus(fromHeader.getAddress().getURI().toString(), "Registered",contactHeader.getAddress().getURI().toString());
		}		
	}
	
	/**
	 * Records a provisional INVITE response as state "early". Local and remote sides depend on
	 * where the packet came from. From a CSCF or of type "external", From is local and To is
	 * remote. Otherwise the roles swap. Only the CSCF branch reads Contact, when there is one.
	 */
	public void responseInvite100(String entity, Response sipResponse, CSeqHeader sequence, String sourceIPAddress, String packetType) {
		FromHeader fromHeader = (FromHeader) sipResponse.getHeader(FromHeader.NAME);
		ToHeader toHeader = (ToHeader)sipResponse.getHeader(ToHeader.NAME);		
		CallIdHeader requestCallId = (CallIdHeader)sipResponse.getHeader(CallIdHeader.NAME);
		ContactHeader contactHeader = (ContactHeader) sipResponse.getHeader(ContactHeader.NAME);
	
		logger.debug(String.format("Response : %s : %s : %d : %s : %s", sourceIPAddress, sequence.getMethod(), sipResponse.getStatusCode(), requestCallId.getCallId(), fromHeader.getAddress().getURI().toString()));
		
		Channel channel = new Channel();
		channel.callId = requestCallId.getCallId();
		channel.entity = entity;				
		channel.state = "early";
		channel.lastPacket = "responseInvite100";
		channel.lastPacketIP = sourceIPAddress;
	
		//if this packet is come from known CSCF
		if(Switch.cscfIPList.contains(sourceIPAddress)) {
			channel.localNumber = fromHeader.getAddress().getURI().toString();
			channel.localTag = fromHeader.getTag();
			channel.remoteNumber = toHeader.getAddress().getURI().toString();
			channel.remoteTag = toHeader.getTag();
			// Contact is optional here. Without it, alternateContact keeps whatever a new Channel
			// holds.
			if (contactHeader != null)
				channel.alternateContact = contactHeader.getAddress().getURI().toString();	
		}else if (packetType.equals("external")) {		
			channel.localNumber = fromHeader.getAddress().getURI().toString();
			channel.localTag = fromHeader.getTag();
			channel.remoteNumber = toHeader.getAddress().getURI().toString();
			channel.remoteTag = toHeader.getTag();					
		} else {				
			channel.localNumber = toHeader.getAddress().getURI().toString();
			channel.localTag = toHeader.getTag();
			channel.remoteNumber = fromHeader.getAddress().getURI().toString();
			channel.remoteTag = fromHeader.getTag();		
		}	
		
		activeChannelsService.updateDataV2(channel);
	}
	
	/**
	 * Uses the same local and remote choice as responseInvite100 but writes state "confirmed". The
	 * CSCF branch also copies the Contact URI into alternateContact.
	 */
	public void responseInvite200(String entity, Response sipResponse, CSeqHeader sequence, String sourceIPAddress,String packetType) {
		
		FromHeader fromHeader = (FromHeader) sipResponse.getHeader(FromHeader.NAME);	
		CallIdHeader requestCallId = (CallIdHeader)sipResponse.getHeader(CallIdHeader.NAME);
		ToHeader toHeader = (ToHeader)sipResponse.getHeader(ToHeader.NAME);
		ContactHeader contactHeader = (ContactHeader) sipResponse.getHeader(ContactHeader.NAME);
	
		logger.debug(String.format("Response : %s : %s : %d : %s : %s", sourceIPAddress, sequence.getMethod(), sipResponse.getStatusCode(), requestCallId.getCallId(), fromHeader.getAddress().getURI().toString()));				
		Channel channel = new Channel();
		channel.callId = requestCallId.getCallId();
		channel.entity = entity;				
		channel.state = "confirmed";
		channel.lastPacket = "responseInvite200";
		channel.lastPacketIP = sourceIPAddress;
		
		//if this packet is come from known CSCF
		if(Switch.cscfIPList.contains(sourceIPAddress)) {
			channel.localNumber = fromHeader.getAddress().getURI().toString();
			channel.localTag = fromHeader.getTag();
			channel.remoteNumber = toHeader.getAddress().getURI().toString();
			channel.remoteTag = toHeader.getTag();
			channel.alternateContact = contactHeader.getAddress().getURI().toString();
		}else if (packetType.equals("external")) {					
			channel.localNumber = fromHeader.getAddress().getURI().toString();
			channel.localTag = fromHeader.getTag();
			channel.remoteNumber = toHeader.getAddress().getURI().toString();
			channel.remoteTag = toHeader.getTag();					
		} else {						
			channel.localNumber = toHeader.getAddress().getURI().toString();
			channel.localTag = toHeader.getTag();
			channel.remoteNumber = fromHeader.getAddress().getURI().toString();
			channel.remoteTag = fromHeader.getTag();					
		}	
		
		activeChannelsService.updateDataV2(channel);
	}
	
	/**
	 * Handles INVITE failure responses. From a CSCF the call becomes "terminated"; from anywhere
	 * else it becomes "stale". Only call id, entity, state and last packet fields are filled.
	 */
	public void responseInvite400(String entity, Response sipResponse, CSeqHeader sequence, String sourceIPAddress) {	
		FromHeader fromHeader = (FromHeader) sipResponse.getHeader(FromHeader.NAME);	
		CallIdHeader requestCallId = (CallIdHeader)sipResponse.getHeader(CallIdHeader.NAME);
		
		logger.debug(String.format("Response : %s : %s : %d : %s : %s", sourceIPAddress, sequence.getMethod(), sipResponse.getStatusCode(), requestCallId.getCallId(), fromHeader.getAddress().getURI().toString()));
		// A 407 is logged but returns before any Channel is built, so the stored call keeps its
		// current state.
		if (sipResponse.getStatusCode()==Response.PROXY_AUTHENTICATION_REQUIRED) return;
		
		//if this packet is come from known CSCF , update terminate
		if(Switch.cscfIPList.contains(sourceIPAddress)) {
			Channel channel = new Channel();
			channel.callId = requestCallId.getCallId(); 
			channel.entity = entity;				
			channel.state = "terminated";
			channel.lastPacket = "responseInvite400";
			channel.lastPacketIP = sourceIPAddress;
			activeChannelsService.updateDataV2(channel);				
		} else {
			Channel channel = new Channel();
			channel.callId = requestCallId.getCallId(); 
			channel.entity = entity;				
			channel.state = "stale";
			channel.lastPacket = "responseInvite400";
			channel.lastPacketIP = sourceIPAddress;
			activeChannelsService.updateDataV2(channel);	
		}
	}
	
	/**
	 * hold is unboxed in the log line and compared with ==, so it must not be null. For a hold,
	 * the detail string is "hold" when the source is a CSCF and "held" otherwise. An unhold sends
	 * "" in both cases.
	 */
	public void requestInviteHoldUnHold(String entity, Request sipRequest, String sourceIPAddress,Boolean hold) {
		FromHeader requestFrom = (FromHeader) sipRequest.getHeader("From");
		CallIdHeader requestCallId = (CallIdHeader)sipRequest.getHeader(CallIdHeader.NAME);
		logger.debug(String.format("Request : %s : %s-%s : %s : %s", sourceIPAddress, sipRequest.getMethod(), (hold)?"Hold" : "Un Hold" , requestCallId.getCallId(), requestFrom.getAddress().getURI().toString()));
		
		//if this packet is come from known CSCF , update state changes to hold
		if(Switch.cscfIPList.contains(sourceIPAddress)) {
			activeChannelsService.updateHoldUnHold(requestCallId.getCallId(), entity,hold,(hold==true) ? "hold" : "");
		} else {
			activeChannelsService.updateHoldUnHold(requestCallId.getCallId(), entity,hold,(hold==true) ? "held" : "");
		}
	}
	
	/**
	 * Creates the channel for a new INVITE and copies the connection info from packetInfo, turning
	 * ports and captureId into strings. From a CSCF, this leg is the recipient in state "Trying"
	 * with both tags empty. Otherwise it is the initiator in state "early", with the From tag as
	 * its local tag and no remote contact yet.
	 */
	public void requestInvite(String entity,Request sipRequest, String sourceIPAddress,HEPStructure packetInfo,String packetType)  {	
		FromHeader requestFrom = (FromHeader) sipRequest.getHeader("From");
		ToHeader requestTo = (ToHeader) sipRequest.getHeader("To");
		CallIdHeader requestCallId = (CallIdHeader)sipRequest.getHeader(CallIdHeader.NAME);
		ContactHeader contactHeader = (ContactHeader) sipRequest.getHeader(ContactHeader.NAME);
		// Optional header. It is null when the INVITE does not carry it, and then no link is made.
		Header linkCallId=sipRequest.getHeader("X-coral_sbc_callid");
		
		logger.debug(String.format("Request : %s : %s : %s : %s", sourceIPAddress, sipRequest.getMethod(), requestCallId.getCallId(), requestFrom.getAddress().getURI().toString()));
		Channel channel = new Channel();
		//Connection Info
		channel.sourceIp = packetInfo.sourceIPAddress;
		channel.sourcePort = Integer.toString(packetInfo.sourcePort);
		channel.destinationIp = packetInfo.destinationIPAddress;
		channel.destinationPort = Integer.toString(packetInfo.destinationPort);			
		channel.traceId = Integer.toString(packetInfo.captureId);					
		channel.channelType=packetType;
		//if this packet is come from known CSCF , this side is the recipient
		if(Switch.cscfIPList.contains(sourceIPAddress)) {	
			channel.callId = requestCallId.getCallId();
			channel.direction = "recipient";		
			channel.lastPacket = "requestInvite";
			channel.lastPacketIP = sourceIPAddress;
			channel.entity = entity;		
			channel.localContact=sipRequest.getRequestURI().toString();
			channel.localNumber=requestTo.getAddress().getURI().toString();
			channel.localTag = "";
			// Keeps only the part before the first ';', which drops URI parameters:
			// "sip:a@h;transport=udp" becomes "sip:a@h".
			channel.remoteContact=contactHeader.getAddress().getURI().toString().split(";")[0];
			channel.remoteNumber=requestFrom.getAddress().getURI().toString();
			channel.remoteTag = "";	
			
			// link this call to the call id carried in the X-coral_sbc_callid header
			if (linkCallId!=null) {
				// Takes the text after the first ':' of the header string as the linked call id.
				String tmpLinkCallId=linkCallId.toString().split(":", 2)[1].trim();
				
				// A header that names this same call id is not treated as a link. Otherwise
				// updateLinkedCallId runs before the channel itself is stored by updateDataV2. The
				// split limit of 2 keeps any further ':' inside the value, so "X-coral_sbc_callid:
				// a:b" yields "a:b".
				if (!channel.callId.equals(tmpLinkCallId)) {
					channel.linkCallId = tmpLinkCallId;						
					activeChannelsService.updateLinkedCallId(channel.linkCallId, channel.callId);
				 }
			}
			
			channel.state = "Trying";
			activeChannelsService.updateDataV2(channel);
			// Runs after updateDataV2 has stored the channel, and hands over the Request-URI that
			// was taken as this leg's local contact.
			activeChannelsService.updateInitiatorRemoteContact(channel.callId,channel.localContact);
		}else {
			// otherwise this side is the initiator
			channel.callId = requestCallId.getCallId();
			channel.direction = "initiator";		
			channel.lastPacket = "requestInvite";
			channel.lastPacketIP = sourceIPAddress;
			channel.entity = entity;	
			// Applies the same ';' stripping to the initiator's own Contact URI.
			channel.localContact=contactHeader.getAddress().getURI().toString().split(";")[0];
			channel.localNumber=requestFrom.getAddress().getURI().toString();
			channel.localTag = requestFrom.getTag();		
			channel.remoteContact="";
			channel.remoteNumber=requestTo.getAddress().getURI().toString();
			channel.remoteTag = "";
			channel.state = "early";
			activeChannelsService.updateDataV2(channel);
		}				
	}
	
	/**
	 * A BYE ends the call whichever side sends it. The state is "terminated" for any source, and
	 * direction is set to empty.
	 */
	public void requestBye(String entity, Request sipRequest,String sourceIPAddress) {	
		FromHeader requestFrom = (FromHeader) sipRequest.getHeader("From");		
		CallIdHeader requestCallId = (CallIdHeader)sipRequest.getHeader(CallIdHeader.NAME);
		logger.debug(String.format("Request : %s : %s : %s : %s", sourceIPAddress, sipRequest.getMethod(), requestCallId.getCallId(), requestFrom.getAddress().getURI().toString()));
		Channel channel = new Channel();
		channel.callId = requestCallId.getCallId(); 
		channel.direction = "";
		channel.entity = entity;				
		channel.state = "terminated";
		channel.lastPacket = "requestBye";
		channel.lastPacketIP = sourceIPAddress;
		activeChannelsService.updateDataV2(channel);
		
	}
	
		/**
		 * Maps the source the opposite way to responseInvite400. A CANCEL from a CSCF makes the
		 * call "stale"; one from anywhere else makes it "terminated".
		 */
		public void requestCancel(String entity, Request sipRequest,String sourceIPAddress) {	
			FromHeader requestFrom = (FromHeader) sipRequest.getHeader("From");		
			CallIdHeader requestCallId = (CallIdHeader)sipRequest.getHeader(CallIdHeader.NAME);
			logger.debug(String.format("Request : %s : %s : %s : %s", sourceIPAddress, sipRequest.getMethod(), requestCallId.getCallId(), requestFrom.getAddress().getURI().toString()));
			
			//if this packet is come from known CSCF , update state to stale
			if(Switch.cscfIPList.contains(sourceIPAddress)) {
				Channel channel = new Channel();
				channel.callId = requestCallId.getCallId(); 
				channel.entity = entity;					
				channel.lastPacket = "requestCancel";
				channel.lastPacketIP = sourceIPAddress;
				channel.state = "stale";		
				activeChannelsService.updateDataV2(channel);
			} else {
				Channel channel = new Channel();
				channel.callId = requestCallId.getCallId(); 
				channel.entity = entity;					
				channel.lastPacket = "requestCancel";
				channel.lastPacketIP = sourceIPAddress;
				channel.state = "terminated";		
				activeChannelsService.updateDataV2(channel);				
			}				
		}
	
}
