/*
 * Stores one call-channel record in the switch database, optionally converts its packet capture to
 * audio, and keeps a per-user missed-call counter. SubmitDataToDBMethod is the entry point: it
 * derives date, time and extension values from the channel, writes the row, then may launch a
 * shell tool through executePcapCommand and finally updates uc_notification. The SQL strings are
 * shared static state, and each bound value must sit at the same position as its column. Failures
 * are caught and reported through the returned actionInfo rather than thrown, and shellQuote
 * protects each value placed into the shell command.
 */
package com.welrozo.services;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

public class SubmitDataToDB {
    private static Logger logger = Logger.getLogger(SubmitDataToDB.class);

    /**
     * Upsert into public.channels keyed on keyfield: a new keyfield inserts a row, and a repeated
     * keyfield overwrites every listed column with the incoming values, so the latest notification
     * for a call leg wins. PostgreSQL's ON CONFLICT (keyfield) needs a unique index or constraint
     * on that column. Adding a column means changing the column list, the placeholders, the SET
     * list and the argument array in SubmitDataToDBMethod, all in the same position.
     */
    private static String insertQuery = "INSERT INTO public.channels(\r\n" + 
    		"	callid, entityuser, direction, entity, localuser, remoteuser, localtag, remotetag, epoch, localnumber, remotenumber, localname, remotename, state, entitynumber, updatetype, epochdate, groupcode, replacetag, via, holdstate, uuid, respondedbynumber, respondedbyname, topic, subtopic, issingleleg, lastpacket, lastpacketip, localcontact, remotecontact, featuretype, parkedby, parkingslot, referto, refertoentity, refertoreplace, refertoactualnumber, virtual, localrpid, remoterpid, linkcallid, ringepoch, answerepoch, endepoch, company, department, designation, accountcode, location, hangupcause, sourceip, sourceport, destinationip, destinationport, traceid, channeltype, extensiontype, rlucode, isanswered, servercode,billingsent,transferType,transferredBy,transferredTo,callAssistedBy,actuallocaluser,actualremoteuser,callDirection,fsUuid,inboundGateway,outboundGateway,keyfield,ucMissedCall,ucVm,ucFax,ucCallBack,ucFileUpload,ucMessage,ucUser,hostname,unReachableCall,hungupCause,did_number,dod_number,call_type,coral_inboundgateway,coral_inboundgatewayname,coral_gateway,coral_gatewayname,pulse,pulserate,call_cost,transferredByName,billing_uuid)" + 
			"\tVALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"+
			"ON CONFLICT (keyfield)\r\n" + 
    		"DO UPDATE SET\r\n" + 
    		"callid  = EXCLUDED.callid ,\r\n" + 
    		"entityuser  = EXCLUDED.entityuser ,\r\n" + 
    		"direction  = EXCLUDED.direction ,\r\n" + 
    		"entity  = EXCLUDED.entity ,\r\n" + 
    		"localuser  = EXCLUDED.localuser ,\r\n" + 
    		"remoteuser   = EXCLUDED.remoteuser  ,\r\n" + 
    		"localtag  = EXCLUDED.localtag ,\r\n" + 
    		"remotetag  = EXCLUDED.remotetag ,\r\n" + 
    		"epoch  = EXCLUDED.epoch ,\r\n" + 
    		"localnumber  = EXCLUDED.localnumber ,\r\n" + 
    		"remotenumber  = EXCLUDED.remotenumber ,\r\n" + 
    		"localname  = EXCLUDED.localname ,\r\n" + 
    		"remotename  = EXCLUDED.remotename ,\r\n" + 
    		"state   = EXCLUDED.state  ,\r\n" + 
    		"entitynumber  = EXCLUDED.entitynumber ,\r\n" + 
    		"updatetype  = EXCLUDED.updatetype ,\r\n" + 
    		"epochdate  = EXCLUDED.epochdate ,\r\n" + 
    		"groupcode  = EXCLUDED.groupcode ,\r\n" + 
    		"replacetag  = EXCLUDED.replacetag ,\r\n" + 
    		"via  = EXCLUDED.via ,\r\n" + 
    		"holdstate  = EXCLUDED.holdstate ,\r\n" + 
    		"uuid   = EXCLUDED.uuid  ,\r\n" + 
    		"respondedbynumber  = EXCLUDED.respondedbynumber ,\r\n" + 
    		"respondedbyname  = EXCLUDED.respondedbyname ,\r\n" + 
    		"topic  = EXCLUDED.topic ,\r\n" + 
    		"subtopic  = EXCLUDED.subtopic ,\r\n" + 
    		"issingleleg  = EXCLUDED.issingleleg ,\r\n" + 
    		"lastpacket  = EXCLUDED.lastpacket ,\r\n" + 
    		"lastpacketip  = EXCLUDED.lastpacketip ,\r\n" + 
    		"localcontact  = EXCLUDED.localcontact ,\r\n" + 
    		"remotecontact  = EXCLUDED.remotecontact ,\r\n" + 
    		"featuretype  = EXCLUDED.featuretype ,\r\n" + 
    		"parkedby  = EXCLUDED.parkedby ,\r\n" + 
    		"parkingslot   = EXCLUDED.parkingslot  ,\r\n" + 
    		"referto  = EXCLUDED.referto ,\r\n" + 
    		"refertoentity  = EXCLUDED.refertoentity ,\r\n" + 
    		"refertoreplace  = EXCLUDED.refertoreplace ,\r\n" + 
    		"refertoactualnumber  = EXCLUDED.refertoactualnumber ,\r\n" + 
    		"virtual  = EXCLUDED.virtual ,\r\n" + 
    		"localrpid  = EXCLUDED.localrpid ,\r\n" + 
    		"remoterpid   = EXCLUDED.remoterpid  ,\r\n" + 
    		"linkcallid  = EXCLUDED.linkcallid ,\r\n" + 
    		"ringepoch  = EXCLUDED.ringepoch ,\r\n" + 
    		"answerepoch  = EXCLUDED.answerepoch ,\r\n" + 
    		"endepoch  = EXCLUDED.endepoch ,\r\n" + 
    		"company  = EXCLUDED.company ,\r\n" + 
    		"department  = EXCLUDED.department ,\r\n" + 
    		"designation  = EXCLUDED.designation ,\r\n" + 
    		"accountcode   = EXCLUDED.accountcode  ,\r\n" + 
    		"location  = EXCLUDED.location ,\r\n" + 
    		"hangupcause  = EXCLUDED.hangupcause ,\r\n" + 
    		"sourceip  = EXCLUDED.sourceip ,\r\n" + 
    		"sourceport  = EXCLUDED.sourceport ,\r\n" + 
    		"destinationip  = EXCLUDED.destinationip ,\r\n" + 
    		"destinationport  = EXCLUDED.destinationport ,\r\n" + 
    		"traceid  = EXCLUDED.traceid ,\r\n" + 
    		"channeltype  = EXCLUDED.channeltype ,\r\n" + 
    		"extensiontype  = EXCLUDED.extensiontype ,\r\n" + 
    		"rlucode  = EXCLUDED.rlucode ,\r\n" + 
    		"isanswered  = EXCLUDED.isanswered ,\r\n" + 
    		"servercode = EXCLUDED.servercode,\r\n"+
    		"billingsent = EXCLUDED.billingsent,\r\n"+
    		"transferType = EXCLUDED.transferType,\r\n"+
    		"transferredBy = EXCLUDED.transferredBy,\r\n"+
    		"transferredTo = EXCLUDED.transferredTo,\r\n"+
    		"callAssistedBy = EXCLUDED.callAssistedBy,\r\n"+
    		"actuallocaluser = EXCLUDED.actuallocaluser,\r\n"+
    		"actualremoteuser = EXCLUDED.actualremoteuser,\r\n"+
    		"callDirection = EXCLUDED.callDirection,\r\n"+
    		"fsUuid = EXCLUDED.fsUuid,\r\n"+
    		"inboundGateway = EXCLUDED.inboundGateway,\r\n"+
    		"outboundGateway = EXCLUDED.outboundGateway," +
    		"ucMissedCall = EXCLUDED.ucMissedCall," +
    		"ucVm = EXCLUDED.ucVm," +
    		"ucFax = EXCLUDED.ucFax," +
    		"ucCallBack = EXCLUDED.ucCallBack," +
    		"ucFileUpload = EXCLUDED.ucFileUpload," +
    		"ucMessage = EXCLUDED.ucMessage," +
    		"ucUser = EXCLUDED.ucUser," +
    		"hostname = EXCLUDED.hostname," +
    		"unReachableCall = EXCLUDED.unReachableCall, " + 
    		"hungupCause  = EXCLUDED.hungupCause," +
    		"did_number = EXCLUDED.did_number,\r\n" +
    		"dod_number = EXCLUDED.dod_number,\r\n" +
    		"call_type = EXCLUDED.call_type,\r\n" +
    		"coral_inboundgateway = EXCLUDED.coral_inboundgateway,\r\n" +
    		"coral_inboundgatewayname = EXCLUDED.coral_inboundgatewayname,\r\n" + 
    		"coral_gatewayname = EXCLUDED.coral_gatewayname,\r\n"+ 
    		"coral_gateway = EXCLUDED.coral_gateway\r\n" + 
			",pulse = EXCLUDED.pulse, pulserate=EXCLUDED.pulserate, call_cost=EXCLUDED.call_cost, transferredByName = EXCLUDED.transferredByName, billing_uuid = EXCLUDED.billing_uuid;";				
			
    /**
     * Same column list and placeholders as insertQuery, but a plain INSERT into
     * public.channels_recipient with no conflict clause, so each call adds a row unless a table
     * constraint rejects it.
     */
    private static String insertQueryRecipient = "INSERT INTO public.channels_recipient(\r\n" + 
    		"	callid, entityuser, direction, entity, localuser, remoteuser, localtag, remotetag, epoch, localnumber, remotenumber, localname, remotename, state, entitynumber, updatetype, epochdate, groupcode, replacetag, via, holdstate, uuid, respondedbynumber, respondedbyname, topic, subtopic, issingleleg, lastpacket, lastpacketip, localcontact, remotecontact, featuretype, parkedby, parkingslot, referto, refertoentity, refertoreplace, refertoactualnumber, virtual, localrpid, remoterpid, linkcallid, ringepoch, answerepoch, endepoch, company, department, designation, accountcode, location, hangupcause, sourceip, sourceport, destinationip, destinationport, traceid, channeltype, extensiontype, rlucode, isanswered, servercode,billingsent,transferType,transferredBy,transferredTo,callAssistedBy,actuallocaluser,actualremoteuser,callDirection,fsUuid,inboundGateway,outboundGateway,keyfield,ucMissedCall,ucVm,ucFax,ucCallBack,ucFileUpload,ucMessage,ucUser,hostname,unReachableCall,hungupCause,did_number,dod_number,call_type,coral_inboundgateway,coral_inboundgatewayname,coral_gateway,coral_gatewayname,pulse,pulserate,call_cost,transferredByName,billing_uuid)\r\n" + 
			"\tVALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";  
    
    /**
     * Returns a fresh actionInfo. It is set to status 1 with the exception message on any failure
     * inside the try block. If data or the template is null, it only logs and returns the object
     * untouched. A row already written stays in the table even when a later step fails and status
     * 1 is reported.
     */
    public static actionInfo SubmitDataToDBMethod(ActiveChannels data, String serverCode, String billingServerCode, JdbcTemplate switchJDBCTemplate, int pcapFileConversionMode) {
    	logger.info("In SubmitDataToDB() Method. V2 Notification");
    	actionInfo _actionInfo = new actionInfo();
    	if(data != null  && switchJDBCTemplate != null) {
    		try {
    			// Timestamp(long) reads ringEpoch as milliseconds since the epoch, and
    			// toLocalDateTime applies the JVM's default time zone, so the year, month, day and
    			// time passed to the tool depend on that zone.
    			LocalDateTime localDateTime = (new Timestamp(data.getRingEpoch())).toLocalDateTime();
    			String callId = data.getUuid(); 
    			String fromNumber = data.getActualLocalUser();
    			String toNumber = data.getActualRemoteUser();
                int year = localDateTime.getYear();
                int month = localDateTime.getMonthValue();
                int day = localDateTime.getDayOfMonth();
                // Uses dashes rather than colons, e.g. 9:05:07 becomes "09-05-07".
                String time = String.format("%02d-%02d-%02d", localDateTime.getHour(), localDateTime.getMinute(), localDateTime.getSecond());
                String extensionType = data.getExtensionType();
                String extensionNumber = "";
                
                // Picks the extension from the actual users when actualRemoteUser is present,
                // otherwise from the plain local/remote users; an "external" channel takes the
                // remote side, any other type the local side. A null channel type throws here and
                // ends in status 1 before anything is stored.
                if(data.getActualRemoteUser() != null && !data.getActualRemoteUser().isEmpty()) {
					extensionNumber = (data.getChannelType().equals("external")) ? data.getActualRemoteUser() : data.getActualLocalUser();
                } else {
                	extensionNumber = (data.getChannelType().equals("external")) ? data.getRemoteUser() : data.getLocalUser();
                }
				// Done before the database write, so a null uuid stops the method before any
				// insert. URL-encoding as UTF-8 turns, for example, a space into "+" and "/" into
				// "%2F".
				String encodedCallId =	URLEncoder.encode(callId, "UTF-8");		
				// A direction of "initiator", in any letter case, goes through the upsert into
				// channels; every other direction is inserted into channels_recipient. The array
				// is bound positionally, so its order must match the column list exactly
				// (keyfield, for instance, sits right after outboundGateway in both).
				switchJDBCTemplate.update((data.getDirection().equalsIgnoreCase("initiator") ? insertQuery : insertQueryRecipient), 
						new Object[] { 
								data.getChannelKey().getCallId(),
								data.getChannelKey().getEntityUser(),
								
								data.getDirection(),
								data.getEntity(),
								data.getLocalUser(),
								data.getRemoteUser(),
								data.getLocalTag(),
								data.getRemoteTag(),
								data.getEpoch(),
								data.getLocalNumber(),
								data.getRemoteNumber(),
								data.getLocalName(),
								data.getRemoteName(),
								data.getState(),
								data.getEntityNumber(),
								data.getUpdateType(),
								data.getEpochDate(),
								data.getGroupCode(),
								data.getReplaceTag(),
								data.getVia(),
								data.getHoldState(),
								data.getUuid(),
								data.getRespondedByNumber(),
								data.getRespondedByName(),
								data.getTopic(),
								data.getSubTopic(),
								data.getIsSingleLeg(),
								data.getLastPacket(),
								data.getLastPacketIP(),
								data.getLocalContact(),
								data.getRemoteContact(),
								data.getFeatureType(),
								data.getParkedBy(),
								data.getParkingSlot(),
								data.getReferTo(),
								data.getReferToEntity(),
								data.getReferToReplace(),
								data.getReferToActualNumber(),
								data.isVirtual(),
								data.getLocalRpid(),
								data.getRemoteRpid(),
								data.getLinkCallId(),
								data.getRingEpoch(),
								data.getAnswerEpoch(),
								data.getEndEpoch(),
								data.getCompany(),
								data.getDepartment(),
								data.getDesignation(),
								data.getAccountcode(),
								data.getLocation(),
								data.getHangupCause(),
								data.getSourceIp(),
								data.getSourcePort(),
								data.getDestinationIp(),
								data.getDestinationPort(),
								data.getTraceId(),
								data.getChannelType(),
								data.getExtensionType(),
								data.getRluCode(),
								data.getIsAnswered(),
								data.getServerCode(),
								data.isBillingSent(),
								data.getTransferType(),
								data.getTransferredBy(),
								data.getTransferredTo(),
								data.getCallAssistedBy(),
								data.getActualLocalUser(),
								data.getActualRemoteUser(),
								data.getCallDirection(),
								data.getFsUuid(),
								data.getInboundGateway(),
								data.getOutboundGateway(),
								data.getKeyfield(),
								data.getUcMissedCall(),
								data.getUcVm(),
								data.getUcFax(),
								data.getUcCallBack(),
								data.getUcFileUpload(),
								data.getUcMessage(),
								data.getUcUser(),
								data.getHostName(),
								data.getUnReachableCall(),
								data.getHungupCause(),
								data.getDid_number(),
								data.getDod_number(),
								data.getCall_type(),
								data.getCoral_inboundgateway(),
								data.getCoral_inboundgatewayname(),
								data.getCoral_gateway(),
								data.getCoral_gatewayname(),
								data.getPulse(),
								data.getPulseRate(),
								data.getCall_cost(),
								data.getTransferredByName(),
								data.getBilling_UUID()
								});
				// Runs only after the row is written, and only for initiator legs with a non-null
				// extension. Mode 1 runs pcap2mp3 and mode 2 runs pcap2mp3v2 with the same
				// arguments, and any other mode skips conversion. Each call blocks this thread
				// until the tool exits.
				switch(pcapFileConversionMode){
					case 1:	if(data.getDirection().equalsIgnoreCase("initiator") && extensionNumber != null) {
								logger.info("command started. - pcap2mp3 - " + callId);
								// Argument order: call id, from number, to number, billing server
								// code, year, month, day, time, extension type, extension number,
								// encoded call id. Numbers are zero-padded, e.g. month 3 and day 7
								// give "03 07". Every string is shell-quoted so spaces or quotes
								// in a value stay inside one argument.
								executePcapCommand(String.format("pcap2mp3 %s %s %s %s %04d %02d %02d %s %s %s %s",shellQuote(callId),shellQuote(fromNumber), shellQuote(toNumber), shellQuote(billingServerCode),
												year, month, day, shellQuote(time), shellQuote(extensionType), shellQuote(extensionNumber), shellQuote(encodedCallId)));
								logger.info("command end - pcap2mp3 - " + callId);
							}
							// executePcapCommand catches its own errors, so a failed conversion is
							// only logged and does not change the returned status.
							break;
       
					case 2: if(data.getDirection().equalsIgnoreCase("initiator") && extensionNumber != null) {
								logger.info("command started. - pcap2mp3v2 - " + callId);
								executePcapCommand(String.format("pcap2mp3v2 %s %s %s %s %04d %02d %02d %s %s %s %s",shellQuote(callId),shellQuote(fromNumber), shellQuote(toNumber), shellQuote(billingServerCode),
												year, month, day, shellQuote(time), shellQuote(extensionType), shellQuote(extensionNumber), shellQuote(encodedCallId)));
								logger.info("command end - pcap2mp3v2 - " + callId);
							}
							break;
				}
				
				
				// Counts missed calls per ucUser only when ucUser is non-empty and ucMissedCall is
				// non-zero. The count query decides between incrementing the existing
				// uc_notification row and creating one with missedcall 1 and every other counter
				// 0.
				if(data.getUcUser() != null && !data.getUcUser().isEmpty() && data.getUcMissedCall() != 0) {
					Object[] parameteres = {data.getUcUser()};
					// count(*) always yields a row, so the null check only guards the Integer
					// unboxing in the next comparison.
					Integer ucNotificationCount = switchJDBCTemplate.queryForObject("select count(*) from uc_notification where ucuser=?", Integer.class, parameteres);
					if(ucNotificationCount != null && ucNotificationCount != 0) {
						switchJDBCTemplate.update("update uc_notification set missedcall = missedcall + 1 where ucuser=?", parameteres);
					} else {
						switchJDBCTemplate.update("insert into uc_notification(ucuser,missedcall,voicemail,fax,messages,callback,fileupload) values(?,1,0,0,0,0,0)", parameteres);
					}
				}
				
    		} catch(Exception ex) {
    			// Status 1 marks failure for the caller. The message may be null for exceptions
    			// that carry none, such as a NullPointerException from a missing field.
    			_actionInfo.setStatus(1);
    			_actionInfo.setMessage(ex.getMessage());
    			logger.error("Error in SubmitDataToDB() :" + ex.getMessage(), ex);
    		}    		
    	} else {
    		// No status is set on this path, so the caller sees whatever actionInfo holds by
    		// default.
    		logger.error("Invalid channel details or null switchJDBCTemplate");
    	}
    	return _actionInfo;
    }
    
    // Wraps a value in single quotes so bash passes it as one literal argument
    private static String shellQuote(String value) {
    	// For example, O'Neil becomes 'O'\''Neil': the quote closes, an escaped quote follows, and
    	// the quote reopens, which bash joins back into O'Neil. A null value becomes the literal
    	// text 'null' through String.valueOf.
    	return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }
    
    /**
     * Runs the string through bash -c, logging before and after, and collects non-blank stdout
     * lines into a local buffer. Stderr is not read, and the method returns once stdout reaches
     * end-of-stream without waiting for the exit code. Exceptions are logged, never thrown.
     */
    public static void executeCommand(String command) {
    	ProcessBuilder processBuilder = new ProcessBuilder();
    	String message = String.format("%s : Executing", command);
        logger.info(message);
    	StringBuilder output = new StringBuilder();
        // The whole string is parsed by bash, so callers must quote any variable parts themselves,
        // as SubmitDataToDBMethod does with shellQuote.
        processBuilder.command("/bin/bash", "-c", command);
    	try {
	    	Process process = processBuilder.start();
	    	BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	    	String line;
	    	
            while ((line = reader.readLine()) != null) {
            	// Lines that are blank after trimming are dropped, so the buffer holds only lines
            	// with content.
            	if (!line.trim().isEmpty()) {
                    output.append(line + "\n");
                }
            }
            message = String.format("%s : Executed", command);
            logger.info(message);
    	} catch(Exception e) {
    		logger.error("Error while executing command", e);
    	}
    }
    
    /**
     * Runs the capture command through bash and logs its stdout and stderr. The call blocks this
     * thread until the tool finishes.
     */
    public static void executePcapCommand(String command) {
	   	String line = "";
	   	String pstr = "";
    	try {
			logger.info("Executing executePcapCommand");
			String[] cmd={"/bin/bash","-c",command};
			logger.info("executePcapCommand cmd :" + Arrays.toString(cmd));
			// Creating Process
			Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		    //Obtaining process InputStream (stdout and stderr), drained while the tool runs
			BufferedReader outbuf=new BufferedReader(new InputStreamReader(proc.getInputStream()));
		    // Stdout, merged with stderr by redirectErrorStream, is read to end-of-stream before
		    // waitFor. A tool writing more than the pipe buffer would otherwise stall on a full
		    // pipe, and waitFor would never return.
		    while((line= outbuf.readLine())!=null)                  //Reading Output line by line
		    {
		    	pstr+=line;
		    	pstr+="\n";
		    }
		   	// By this point stdout has closed; waitFor then holds the thread until the process
		   	// itself exits.
		   	proc.waitFor();
		    logger.info("executePcapCommand Result :" + pstr);
    		} catch (IOException e) {
    			logger.error("Error while executing executePcapCommand ", e);
		} catch (InterruptedException e) {
			logger.error("Error while executing executePcapCommand ", e);
		} catch (Exception ex) {
			logger.error("Error while executing executePcapCommand ", ex);
		}   	
    }


}
