/*
 * Handles one captured UDP datagram that wraps a SIP message in an envelope parsed by ParserHEPv3.
 * It checks the leading marker, parses the envelope, rebuilds the SIP request or response, and
 * works out whether the packet belongs to a known extension, an external trunk party or neither. A
 * packet with an identified entity is handed to a ChannelHelper method chosen by SIP method,
 * status code and To tag, and the helper gets this handler's two services. The handler runs once
 * per datagram through run(), and any failure inside the processing ends in the catch block as a
 * log entry.
 */
package com.welrozo.services;

import com.welrozo.entities.Extension;
import com.welrozo.helper.HEPStructure;
import com.welrozo.helper.ParserHEPv3;
import com.welrozo.helper.SIPHelper;
import com.welrozo.helper.SIPHelper.RequestType;
import com.welrozo.helper.Switch;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;

import static com.welrozo.helper.SIPHelper.RequestType.BYE;
import static com.welrozo.helper.SIPHelper.RequestType.CANCEL;
import static com.welrozo.helper.SIPHelper.RequestType.INVITE;
import static com.welrozo.helper.SIPHelper.RequestType.REGISTER;

public class PacketHandler implements DisposableBean, Runnable  {
    
    private final static Logger logger = Logger.getLogger(PacketHandler.class);

    /**
     * This buffer is reused on every call to handlePacket, so one instance must not handle two
     * packets at the same time.
     */
    byte[] header = new byte[4];
    /**
     * The first four bytes must match this marker. Anything else is ignored without any log beyond
     * the first line.
     */
    byte[] expectedHeader = {72, 69, 80, 51};
    
    DatagramPacket packet;
    ExtensionService extensionService;
    ActiveChannelsService activeChannelsService;
    String remoteIPAddress;
    
    /**
     * Leaves the packet and both services null, so run() then fails inside handlePacket and only
     * logs the error.
     */
    public PacketHandler()
    {

    } 
    
    public PacketHandler(DatagramPacket _packet, ExtensionService _extensionService, ActiveChannelsService _activeChannelsService, String _remoteIPAddress)
    {
        packet = _packet;
        activeChannelsService = _activeChannelsService;
        extensionService = _extensionService;
        remoteIPAddress = _remoteIPAddress;
    }    
    
    @Override
    public void run() { 
        handlePacket(packet);
    }
    
    public void handlePacket(DatagramPacket packet)
    {
        String requestMsg = "";
        try {
            logger.info("Packet received : In Processing");

            // A fresh ChannelHelper is made for each packet and shares the handler's services, so
            // the helper object keeps no state between packets.
            ChannelHelper channelHelper = new ChannelHelper();
            channelHelper.activeChannelsService = activeChannelsService;
            channelHelper.extensionService = extensionService;

            DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet.getData(), packet.getOffset(), packet.getLength()));
            // in.read may fill fewer than four bytes for a short datagram; only an exact match
            // with the marker lets processing continue.
            in.read(header);                      
            
            if (!Arrays.equals(header, expectedHeader)) {
                return;
            }

            // The two bytes after the marker give the length of the rest. A datagram may hold
            // fewer bytes than that, so the parser sees only the bytes actually read.
            int len = in.readUnsignedShort();
            // The length ranges from 0 to 65535. For example, a datagram holding only the marker
            // and a length of 20 makes read return -1, and Math.max turns that into a zero-length
            // view instead of a negative length, which ByteBuffer.wrap would reject.
            byte[] bytes = new byte[len];
            int read = in.read(bytes);
            ParserHEPv3 parser = new ParserHEPv3();

            HEPStructure hepStructure = parser.parse(ByteBuffer.wrap(bytes, 0, Math.max(read, 0)), len, remoteIPAddress);
            logger.info("Packet received : Parsed");

            // Decodes the whole backing array of the payload buffer with the platform default
            // charset, not just its position-to-limit range.
            requestMsg = new String(hepStructure.payloadByteMessage.array());
            // Payloads starting with this prefix are skipped before any SIP parsing and get no
            // final log line.
            if(requestMsg.startsWith("KDMQ")) {
                return;
            }

            // The dash-wrapped forms are used only against the Switch lists, so entries there must
            // be stored in the same form. The repository lookups below use the bare address.
            String sourceIPAddress  = "-" + hepStructure.sourceIPAddress + "-";
            String destinationIPAddress  = "-" + hepStructure.destinationIPAddress + "-"; 
            Response sipResponse = null;
            Request sipRequest = null;            
            String fromNumber = "";
            String entity = ""; 
            String message = "";
            CallIdHeader requestCallId;
            String packetType = "";


            List<Extension> sourceEntity = channelHelper.extensionService.dataRepository.findByIpAndPort(hepStructure.sourceIPAddress, hepStructure.sourcePort);
            List<Extension> destinationEntity = channelHelper.extensionService.dataRepository.findByIpAndPort(hepStructure.destinationIPAddress, hepStructure.destinationPort);

            Boolean handled = true;
            if(requestMsg.startsWith("SIP/2.0")) {
                // A status line marks a response, and anything else is parsed as a request. A From
                // URI that is not a SIP URI throws ClassCastException here, which ends in the
                // catch block.
                sipResponse = SIPHelper.messageFactory.createResponse(requestMsg);
                fromNumber = ((SipURI) ((FromHeader) sipResponse.getHeader("From")).getAddress().getURI()).getUser();  
                requestCallId = ((CallIdHeader) sipResponse.getHeader("Call-ID"));
            } else {
                sipRequest = SIPHelper.messageFactory.createRequest(requestMsg);     
                fromNumber = ((SipURI) ((FromHeader) sipRequest.getHeader("From")).getAddress().getURI()).getUser();  
                requestCallId = ((CallIdHeader) sipRequest.getHeader("Call-ID"));
            }
            packetType = "proxy-b2bua-unknown";

            // A registered extension at the source wins, then one at the destination. The trunk
            // rules are tried only when neither matches, and the entity takes the extension number
            // or the From user.
            if(!sourceEntity.isEmpty()) {
                packetType = "user";
                entity = "sip:" + sourceEntity.get(0).getNumber() + "@" + "user.sbc.telco.example";
            } else if (!destinationEntity.isEmpty()) {
                packetType = "user";
                entity = "sip:" + destinationEntity.get(0).getNumber() + "@" + "user.sbc.telco.example";
            } else {
                Boolean isDestinationExternal = !(Switch.cscfIPList.contains(destinationIPAddress) || Switch.featureIPList.contains(destinationIPAddress)  || Switch.trunkIPList.contains(destinationIPAddress)); //Not proxy      
                Boolean isSourceExternal = !(Switch.cscfIPList.contains(sourceIPAddress) || Switch.featureIPList.contains(sourceIPAddress) || Switch.trunkIPList.contains(sourceIPAddress)); // not proxy
                  
                // Example: a source in the trunk list and a destination in none of the three lists
                // gives external. A trunk source with a CSCF destination fails both checks, so the
                // type stays proxy-b2bua-unknown and the packet is dropped below. When both checks
                // hold, the second one just rewrites the same values.
                if(Switch.trunkIPList.contains(sourceIPAddress) && isDestinationExternal) {
                    packetType = "external";
                    entity = "sip:" + fromNumber + "@" + "external.sbc.telco.example";                      
                }

                if(Switch.trunkIPList.contains(destinationIPAddress) && isSourceExternal) {
                    packetType = "external";
                    entity = "sip:" + fromNumber + "@" + "external.sbc.telco.example";
                }
            }  

            // Setting message here skips all dispatch below, and the final log reports this text
            // instead of Processed.
            if(packetType.startsWith("proxy-b2bua")) {
                message = String.format("Dropping packet travelling from trunk to sbc for call id %s as CSCF will be re-generating the packet", requestCallId.getCallId());
            }

            logger.info("Packet received : Entity Identified");
            if(message.isEmpty()) {
                if(!entity.isEmpty()) {                
                    logger.info("Packet received : Entity Processed");
                    if(requestMsg.startsWith("SIP/2.0") && sipResponse != null) {

                        CSeqHeader sequence = (CSeqHeader) sipResponse.getHeader("CSeq");
                        ToHeader toHeader = (ToHeader) sipResponse.getHeader("To");
                        // RequestType.valueOf throws IllegalArgumentException for a CSeq method
                        // missing from the enum, and that is logged as an error rather than
                        // ignored.
                        RequestType requestType = RequestType.valueOf(sequence.getMethod());                
                        if (requestType.equals(REGISTER) && sipResponse.getStatusCode() == Response.OK) { 
                            channelHelper.responseRegister200(sipResponse, sequence, sourceIPAddress);                
                        } else if (requestType.equals(INVITE) && (sipResponse.getStatusCode() == Response.TRYING || sipResponse.getStatusCode() == Response.RINGING || sipResponse.getStatusCode() == Response.SESSION_PROGRESS) && toHeader.getTag() != null) {
                            channelHelper.responseInvite100(entity, sipResponse, sequence, sourceIPAddress, packetType);
                        } else if ( requestType.equals(INVITE) && sipResponse.getStatusCode() == Response.OK) { 
                            channelHelper.responseInvite200(entity, sipResponse, sequence, sourceIPAddress, packetType);
                        } else if ( requestType.equals(INVITE) && sipResponse.getStatusCode() >= Response.BAD_REQUEST) {  
                            channelHelper.responseInvite400(entity, sipResponse, sequence, sourceIPAddress);
                        }                  

                    } else if (sipRequest !=null) {

                        RequestType requestType = RequestType.valueOf(sipRequest.getMethod());

                        ToHeader requestTo = (ToHeader) sipRequest.getHeader("To");

                        // An INVITE without a To tag starts a call; with a tag, it is a re-INVITE
                        // whose SDP direction decides hold (true) or resume (false). sendrecv is
                        // checked first, so a message containing both sendrecv and sendonly counts
                        // as resume. A re-INVITE with none of the three attributes does nothing.
                        if ( requestType.equals(INVITE)) {
                            if(requestTo.getTag() == null) {
                                channelHelper.requestInvite(entity, sipRequest, sourceIPAddress, hepStructure, packetType);
                            } else if(requestMsg.contains("a=sendrecv")) {
                                channelHelper.requestInviteHoldUnHold(entity, sipRequest, sourceIPAddress, false);
                            } else if(requestMsg.contains("a=sendonly") || requestMsg.contains("a=inactive")) {
                                channelHelper.requestInviteHoldUnHold(entity, sipRequest, sourceIPAddress, true);
                            }
                        } else if (requestType.equals(BYE)) {
                            channelHelper.requestBye(entity, sipRequest, sourceIPAddress);
                        } else if (requestType.equals(CANCEL)) {
                            channelHelper.requestCancel(entity, sipRequest, sourceIPAddress);
                        }
                    }

                } else {
                    logger.info("Packet received : Non Entity Packet");
                    if(requestMsg.startsWith("SIP/2.0") && sipResponse != null) {
                        CSeqHeader sequence = (CSeqHeader) sipResponse.getHeader("CSeq");
                        RequestType requestType = RequestType.valueOf(sequence.getMethod());                
                        if (requestType.equals(REGISTER) && sipResponse.getStatusCode() == Response.OK) { 
                            channelHelper.responseRegister200(sipResponse, sequence, sourceIPAddress);
                        }
                    } else {
                        handled = false;
                    }   
                }
            }

            // handled is cleared only for a request with no entity, so any response that reaches
            // this point is reported as Processed even when no helper was called.
            if(message.isEmpty())
            {
                message = handled ? "Processed" : "Dropped";
            }

            logger.info("Packet received : Processed");
            // requestCallId is set by both parse branches, so it is present here. The summary line
            // includes the call id, the status, the whole HEP structure and the raw SIP text.
            logger.info(String.format("Call ID ==> %s  %s, status ==> %s  %s %s %s %s",
                                    requestCallId.getCallId(),
                                    System.lineSeparator(),
                                    message,
                                    System.lineSeparator(),
                                    hepStructure,
                                    System.lineSeparator(),
                                    requestMsg));

        } catch (Exception e) {            
            // requestMsg is still empty here when the failure happened before the payload was
            // decoded, so an empty line between the separators can point to an envelope-stage
            // error.
            logger.error("============================================================================================================");
            logger.error(requestMsg);
            logger.error(e.getMessage(), e);
            logger.error("============================================================================================================");
        }
    }

    /**
     * Nothing to release here, because each call creates and drops its own streams and helper.
     */
    @Override
    public void destroy() throws Exception{
    
    }
}
