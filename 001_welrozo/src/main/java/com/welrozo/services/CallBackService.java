/*
 * Stores pending callback requests between two numbers, and later places one callback call when
 * one of those numbers becomes eligible. addNew and syncCallBack save a fresh CallBackDetails row
 * and mark the callee extension unavailable. checkPendingCallBack picks the first pending row
 * whose two extensions pass the DND, remote-party and availability checks, resolves a virtual IP
 * from ControlRluServer rows, and hands the row to prepareCallBackCall on a new thread.
 * prepareCallBackCall records the attempt, then runs a kamcmd bridge command or sends a dial
 * string as an XML-RPC originate. Busy results go through syncCallBackUserBusy; a 486 reaches
 * generateRescheduledCallBack through ReschedulingCallBackService. The three synchronized methods
 * share this instance's lock, so they never run concurrently on one service instance.
 */
package com.welrozo.services;

import com.welrozo.entities.ActiveChannels;
import com.welrozo.entities.CallBackDetails;
import com.welrozo.entities.ControlRluServer;
import com.welrozo.entities.Extension;
import com.welrozo.helper.Switch;
import com.welrozo.helper.XmlRPCClient;
import com.welrozo.models.PostMessage;
import com.welrozo.repositories.ActiveChannelsRepository;
import com.welrozo.repositories.CallBackDetailsRepository;
import com.welrozo.repositories.ControlRluServerRepository;
import com.welrozo.repositories.ExtensionRepository;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CallBackService {
	private static final Logger logger = Logger.getLogger(CallBackService.class);
	/**
	 * Private and never reassigned in this class, so while it stays 1, prepareCallBackCall always
	 * takes the kamcmd bridge branch instead of generateDialString and makeCall.
	 */
	private static int useDlgBridge = 1;
	/**
	 * Private and never reassigned here, so the Switch.isDNDOpted block in checkPendingCallBack is
	 * skipped, and DND comes only from the extension's dnd column.
	 */
	private static int checkCallForwardAll = 0;
	
	@Autowired
	public CallBackDetailsRepository dataRepository;
	
	@Autowired
	public ExtensionRepository extensionRepository;
	
	@Autowired
	public ControlRluServerRepository rluRepository;
	
	@Autowired
	public ActiveChannelsRepository channelRepository;
	
	@Autowired
	public FailedCallBackService failedCallBackService;
	
	/**
	 * Saves a new pending record with zero tries, schedule epoch 0 and every flag false, then
	 * marks only the callee extension unavailable. Exceptions are logged and swallowed, so callers
	 * cannot tell whether the save happened. If the save throws, the extension is left untouched.
	 */
	public void addNew(String fromUser, String toUser, String callBackId, String hostName) {
		try {
			CallBackDetails data = new CallBackDetails();
			data.setFromUser(fromUser);
			data.setToUser(toUser);
			data.setSchedule_Epoch(0L);
			// Timestamp.toString gives the JDBC escape format (yyyy-mm-dd hh:mm:ss.fffffffff) in
			// the JVM's default time zone, stored as text.
			data.setCreatedOn(Timestamp.from(Instant.now()).toString());
			data.setExpired(false);
			data.setInitiated(false);
			data.setNoOfTry(0);
			data.setWaitForActivity(false);
			data.setDetected(false);
			data.setCallBackId(callBackId);
			data.setHostName(hostName);
			dataRepository.save(data);
			
			// Only the first extension row returned for the number is updated. The caller's
			// extension is not changed here.
			Optional<Extension> toUserdata = extensionRepository.findByNumber(toUser).stream().findFirst();
			if(toUserdata.isPresent()) {
				toUserdata.get().setAvailable(false);
				extensionRepository.save(toUserdata.get());
			}
			
			String message = MessageFormat.format("callback : New callback data saved. fromUser : {0}, toUser : {1} & isAvailable flag set to false for user : {2}", fromUser, toUser, toUser);
			logger.info(message);
		} catch(Exception ex) {
			logger.error(new StringBuilder("callback : Error in adding callback. ").append(ex.getMessage()).toString(), ex);
		}
	}
	
	/**
	 * Counts one attempt on the first record with this callBackId and expires it once the count
	 * reaches Switch.__maxCallBackTry. With a max of 3, noOfTry 2 becomes 3, expired true and
	 * reason "MAX CALLBACK ATTEMPT". noOfTry 0 becomes 1, expired false and reason "". An unknown
	 * id saves nothing but still logs "updated".
	 */
	public void updatetryattempt(String callBackId) {
		String message = MessageFormat.format("callback : Callback data updatetryattempt for callBackId : {0}", callBackId);
		logger.info(message); 
		
		try {
			Optional<CallBackDetails> callBackData = dataRepository.findByCallId(callBackId).stream().findFirst();
			if(callBackData.isPresent()) {
				callBackData.get().setNoOfTry(callBackData.get().getNoOfTry() + 1);
				callBackData.get().setInitiated(true);
				callBackData.get().setUpdatettime_Attemptcallback(Timestamp.from(Instant.now()).toString());
				callBackData.get().setSchedule_Epoch(Instant.now().toEpochMilli());
				// Both the expiry flag and the reason are computed from the already incremented
				// count, so the attempt that reaches the max is the one that expires the record.
				callBackData.get().setExpired(callBackData.get().getNoOfTry() >= Switch.__maxCallBackTry);
				callBackData.get().setExpiredReason(callBackData.get().getNoOfTry() >= Switch.__maxCallBackTry ? "MAX CALLBACK ATTEMPT" : "");
				dataRepository.save(callBackData.get());
			}
			message = MessageFormat.format("callback : Callback data updated for callBackId : {0}", callBackId);
			logger.info(message);
		} catch(Exception ex) {
			logger.error(new StringBuilder("callback : Error in updatetryattempt callback. ").append(ex.getMessage()).toString(), ex);
		}
	}
	
	/**
	 * Restamps the schedule epoch with the current time on every record that the repository
	 * returns for this pair under the same try and age limits that the other queries use. An empty
	 * list changes nothing.
	 */
	public void updateConsicutivedialingRecords(String fromUser, String toUser) {
		String message = MessageFormat.format("callback : Callback data updateConsicutivedialingRecords for FromUser : {0} & ToUser : {1}", fromUser, toUser);
		logger.info(message);
		
		try {
			List<CallBackDetails> callBackData = dataRepository.findAnyCallBackByFromTo(fromUser, toUser, Switch.__maxCallBackTry, Switch.__noOfOldDayCallBack);
			if(callBackData.size() > 0) {
				for (CallBackDetails data : callBackData) {
					data.setSchedule_Epoch(Instant.now().toEpochMilli());
					dataRepository.save(data);
				}
			}
		} catch(Exception ex) {
			logger.error(new StringBuilder("callback : Error in updateConsicutivedialingRecords callback. ").append(ex.getMessage()).toString(), ex);
		}
	}
	
	/**
	 * Handles at most one callback per call. Records are walked in repository order, any failed
	 * check moves on to the next record, and the method returns right after the first launch. The
	 * number may appear on either side of a record, but the checks always treat fromUser as the
	 * caller.
	 */
	public synchronized void checkPendingCallBack(String number) {
		try {
			String message = MessageFormat.format("callback : Cheking pending call back for user {0}, max call back try {1} & call back old days {2}", number, Switch.__maxCallBackTry, Switch.__noOfOldDayCallBack);
			logger.info(message);

			List<ControlRluServer> rluVirtualIp = new ArrayList<ControlRluServer>();
			
			List<CallBackDetails> callBackData = dataRepository.findAnyCallBackByNumber(number, Switch.__maxCallBackTry, Switch.__noOfOldDayCallBack);
			if(callBackData == null) {
				message = MessageFormat.format("callback : No scheduled callback found for user : {0}", number);
				logger.info(message);
				return;
			}
			
			if (callBackData.size() > 0) {
				for (CallBackDetails data : callBackData) {
					String fromUser = data.getFromUser();
					String toUser = data.getToUser();
					String otherUser = fromUser.equalsIgnoreCase(number) ? toUser : fromUser;
					String callerRluCode = "";
					String calleeRluCode = "";
					boolean callerAvailable = false;
					boolean calleeAvailable = false;
					String rluIP = "";
					int isCallerOptedForDND = 0;
					int isCalleeOptedForDND = 0;

					// The caller is checked first, in order: dnd equal to 1, a non-empty
					// remoteParty, then isAvailable false. A missing extension also skips the
					// record. The callee lookup happens only after the caller passes.
					Optional<Extension> firstUserData = extensionRepository.findByNumber(fromUser).stream().findFirst();
					if (firstUserData.isPresent()) {
						callerRluCode = firstUserData.get().getRluCode();

						logger.info(MessageFormat.format("callback : RLU Code for User {0} is {1}", fromUser, callerRluCode));

						isCallerOptedForDND = firstUserData.get().getDnd();
						if (isCallerOptedForDND == 1) {
							logger.info(MessageFormat.format("callback : Number {0} has been opted for dnd. So ignoring this record and looking for next scheduled call back.", fromUser));
							continue;
						}

						if (!firstUserData.get().getRemoteParty().isEmpty()) {
							logger.info(MessageFormat.format("callback : User {0} is not available as remote party is available in channel.", fromUser));
							continue;
						}

						if (!firstUserData.get().isAvailable()) {
							logger.info(MessageFormat.format("callback : User {0} is not available.", fromUser));
							continue;
						}
						callerAvailable = true;

						Optional<Extension> secondUserdata = extensionRepository.findByNumber(toUser).stream().findFirst();
						if (secondUserdata.isPresent()) {
							calleeRluCode = secondUserdata.get().getRluCode();

							logger.info(MessageFormat.format("callback : RLU Code for User {0} is {1}", toUser, calleeRluCode));

							isCalleeOptedForDND = secondUserdata.get().getDnd();
							if (isCalleeOptedForDND == 1) {
								logger.info(MessageFormat.format("callback : Number {0} has been opted for dnd. So ignoring this record and looking for next scheduled call back.", toUser));
								continue;
							}

							if (!secondUserdata.get().getRemoteParty().isEmpty()) {
								logger.info(MessageFormat.format("callback : User {0} is not available as remote party is available in channel.", toUser));
								continue;
							}

							if (!secondUserdata.get().isAvailable()) {
								logger.info(MessageFormat.format("callback : User {0} is not available.", toUser));
								continue;
							}
							calleeAvailable = true;

							// A caller with an RLU code gets that code's virtual IP, and the
							// record is skipped unless findCurrentStatusByRluCode returns rows.
							// With no code, any virtual IP is taken and this status check does not
							// run.
							if(!callerRluCode.isEmpty()) {
								rluVirtualIp = rluRepository.findVirtualIpByRluCode(callerRluCode);
								
								List<ControlRluServer> rluDetails = rluRepository.findCurrentStatusByRluCode(callerRluCode);
								if(rluDetails.size() == 0) {
									message = MessageFormat.format("callback : I am not master of rlucode : {0} for number {1}. So ignoring this data.", callerRluCode, fromUser);
									logger.info(message);
									continue;
								}
							}
							else {
								rluVirtualIp = rluRepository.findAnyVirtualIp();
							}
							// If the caller's RLU row has a blank virtual IP, the lookup falls
							// back to any available virtual IP. An empty fallback leaves rluIP
							// empty.
							if (rluVirtualIp.size() > 0) {
								if(rluVirtualIp.get(0).getVirtualIp().isEmpty()) {
									rluVirtualIp = rluRepository.findAnyVirtualIp();
								}
								if (rluVirtualIp.size() > 0)
									rluIP = rluVirtualIp.get(0).getVirtualIp();
							}

							// A record without a usable IP is skipped, and the next record in the
							// list is still tried.
							if (rluIP.isEmpty()) {
								message = MessageFormat.format("callback : Unable to find virtual ip of caller {0} having rlucode {1} to initiate callback call so ignoring this record.", data.getFromUser(), callerRluCode);
								logger.info(message);
								continue;
							}

							message = MessageFormat.format("callback : Variables values. caller : {0}, callee : {1}, callerAvailable : {2}, calleeAvailable : {3}, rluIp : {4}", fromUser, toUser, callerAvailable, calleeAvailable, rluIP);
							logger.info(message);

							if ((!callerAvailable) || (!calleeAvailable)) {
								message = MessageFormat.format("callback : Callback can not be attempted as user is busy. caller : {0}, callee : {1}, callerAvailable : {2}, calleeAvailable : {3}", fromUser, toUser, callerAvailable, calleeAvailable);
								logger.info(message);
								continue;
							}

							if(checkCallForwardAll == 1) {
								logger.info(MessageFormat.format("callback : Let`s check is dnd opted by either of number i.e. {0} or {1}", fromUser, toUser));
								int isCallerOptedDND = new Switch().isDNDOpted(fromUser);
								// A result of -1 (check failed) only logs and lets the callback go
								// ahead. Only 1 stops it.
								if(isCallerOptedDND == -1) {
									logger.info(MessageFormat.format("callback : unable to check either dnd opted by number/call forwarded number i.e. {0}", fromUser));
								} else if(isCallerOptedDND == 1) {
									logger.info(MessageFormat.format("callback : dnd is opted by number/call forwarded number i.e. {0}. So can not execute call back. Let's check other call back data.", fromUser));
									continue;
								}

								int isCalleeOptedDND = new Switch().isDNDOpted(toUser);
								if(isCalleeOptedDND == -1) {
									logger.info(MessageFormat.format("callback : unable to check either dnd opted by number/call forwarded number i.e. {0}", toUser));
								} else if(isCalleeOptedDND == 1) {
									logger.info(MessageFormat.format("callback : dnd is opted by number/call forwarded number i.e. {0}. So can not execute call back. Let's check other call back data.", fromUser));
									continue;
								}
								logger.info(MessageFormat.format("callback : dnd is not opted by either of number/call forwarded number i.e. {0} or {1}", fromUser, toUser));
							}
							
							// Both parties are marked unavailable with state 1 and the current
							// epoch before the call thread starts, so a concurrent scan or
							// checkuserStatus sees them as busy. In the shown code,
							// generateRescheduledCallBack resets these fields when no active
							// channels remain.
							if(firstUserData.isPresent()) {
								firstUserData.get().setAvailable(false);
								firstUserData.get().setAvailabilityState(1);
								firstUserData.get().setAvailabilityStateEpoch(Instant.now().toEpochMilli());
								extensionRepository.save(firstUserData.get());
							}
							if(secondUserdata.isPresent()) {
								secondUserdata.get().setAvailable(false);
								secondUserdata.get().setAvailabilityState(1);
								secondUserdata.get().setAvailabilityStateEpoch(Instant.now().toEpochMilli());
								extensionRepository.save(secondUserdata.get());
							}
							
							// rluIP is reassigned above, so the anonymous Runnable needs this
							// effectively final copy to capture it.
							String _rluIP = rluIP;
							// prepareCallBackCall is synchronized on this same instance, so the
							// new thread blocks until this method returns and releases the lock.
							Thread callBackThred = new Thread(new Runnable() {
								@Override
								public void run() {
									prepareCallBackCall(data.getId(), data.getFromUser(), data.getToUser(), Switch.__maxCallBackTry, Switch.__noOfOldDayCallBack, _rluIP, data.getCallBackId());
								}
							});
							callBackThred.start();
							// Returns after the first launch; any other eligible records wait for
							// a later call.
							return;
						}
						else {
							logger.info(MessageFormat.format("callback : User {0} is not present in extension.", toUser));
							continue;
						}
					} else {
						logger.info(MessageFormat.format("callback : User {0} is not present in extension.", fromUser));
						continue;
					}
				}
			} else {
				// A null list and an empty list both end the scan, with slightly different log
				// text.
				message = MessageFormat.format("No scheduled callback found for user : {0}", number);
				logger.info(message);
				return;
			}
		} catch(Exception ex) {
			logger.error(new StringBuilder("callback : Error in checkPendingCallBack callback. ").append(ex.getMessage()).toString(), ex);
		}
	}
	
	/**
	 * Runs the bulk expiry only when at least one pending record for the pair exists under the
	 * current try and age limits. A null or empty result leaves the data unchanged.
	 */
	public void updateCallBackStatusForceFully(String fromUser, String toUser) {
		String message = MessageFormat.format("callback : Cheking all pending call back scheduled between {0} and {1} and marking them as expired as no need to execute callback now.", fromUser, toUser);
		logger.info(message);

		try {
			List<CallBackDetails> callBackData = dataRepository.findAnyCallBackByFromTo(fromUser, toUser, Switch.__maxCallBackTry, Switch.__noOfOldDayCallBack);
			if(callBackData == null) {
				message = MessageFormat.format("callback : No scheduled callback between {0} and {1}", fromUser, toUser);
				logger.info(message);
				return;
			}

			if (callBackData.size() > 0) {
				dataRepository.updateAllCallBackByFromUserToUser(fromUser, toUser);
				message = MessageFormat.format("callback : All scheduled callback between {0} and {1} marked as expired.", fromUser, toUser);
				logger.info(message);
			}
		} catch(Exception ex) {
			logger.error(new StringBuilder("callback : Error in updateCallBackStatusForceFully. ").append(ex.getMessage()).toString(), ex);
		}
	}
	
	/**
	 * Unlike updateCallBackStatusForceFully, there is no pending-record check; the repository
	 * update always runs.
	 */
	public void updateDuplicateCallBackForceFully(String fromUser, String toUser) {
		String message = MessageFormat.format("callback : Cheking all pending call back scheduled between {0} and {1} and marking them as expired as duplicate data come again.", fromUser, toUser);
		logger.info(message);

		try {
			dataRepository.updateDuplicateCallBackByFromUserToUser(fromUser, toUser);
		} catch(Exception ex) {
			logger.error(new StringBuilder("callback : Error in updateDuplicateCallBackForceFully. ").append(ex.getMessage()).toString(), ex);
		}
	}

	
	/**
	 * Counts the attempt on this callBackId first, then runs the pair-wide repository update keyed
	 * by the same id. updatetryattempt catches its own errors, so the bulk update still runs if
	 * counting fails.
	 */
	public void updateCallBackStatus(String callBackId, String fromUser, String toUser) {
		try {
			String message = MessageFormat.format("callback : Updating status of callback for {0} and {1} & callBackId {2}.", fromUser, toUser, callBackId);
			logger.info(message);

			updatetryattempt(callBackId);
			dataRepository.updateOldCallBackByFromUserToUser(fromUser, toUser, callBackId);
		} catch(Exception ex) {
			logger.error(new StringBuilder("callback : Error in updateCallBackStatus. ").append(ex.getMessage()).toString(), ex);
		}
	}
    
	/**
	 * A positive id marks a stored record, so the attempt is counted and an HASyncService is built
	 * when Switch.enableCallBackHA is 1. generateRescheduledCallBack passes 0 and an empty id, so
	 * no record changes on that path.
	 */
	public synchronized void prepareCallBackCall(Long id, String fromUser, String toUser, int cbid, int noOfTry, String rluIP, String callBackId) {
		try {
			String message = MessageFormat.format("callback : Preparing callbackcall fromuser: {0} touser: {1} & rluIP : {2}", fromUser, toUser, rluIP);
			logger.info(message);
            
			if(id > 0) {
				updateCallBackStatus(callBackId, fromUser, toUser);
				
				String hostName = Switch.hostName;
				if(Switch.enableCallBackHA == 1) {
					new HASyncService(fromUser, toUser, callBackId, hostName, true);
				}
			}

			if(useDlgBridge == 1) {
				// The caller URI host is rluIP, or Switch.myETH0 when rluIP is empty. The callee
				// URI host is Switch.domain, or rluIP when the domain is empty. Each URI is
				// single-quoted so that the ';' in the caller URI reaches kamcmd inside the
				// argument instead of ending the shell command.
				String command = MessageFormat.format("sudo kamcmd dlg.bridge_dlg {0} {1}",
						shellQuote("sip:" + fromUser + "@" + (!rluIP.isEmpty() ? rluIP : Switch.myETH0) + ";callback=" + toUser),
						shellQuote("sip:" + toUser + "@" + (Switch.domain.isEmpty() ? rluIP : Switch.domain)));
				if (!command.isEmpty())
					makeCallBackCall(command);
			} else {
				String dialString = generateDialString(fromUser, toUser, cbid, noOfTry, rluIP);
				if (!dialString.isEmpty())
					makeCall(dialString);
			}
		} catch(Exception ex) {
			logger.error(new StringBuilder("callback : Error in initiateCallBackCall. ").append(ex.getMessage()).toString(), ex);
		}
	}
	
	/**
	 * Runs the command through /bin/sh -c and blocks until it exits. The exit status and output
	 * are not examined, and failures are only logged.
	 */
	private void makeCallBackCall(String command) {
        try {
            logger.info(new StringBuilder("callback : Executing command : ").append(command).toString());
            try {

                String[] finalcommand = readFullCommand(command);
                logger.info(new StringBuilder("callback : cmd : ").append(Arrays.toString(finalcommand)).toString());
                Process p = Runtime.getRuntime().exec(finalcommand);
                p.waitFor();
            } catch (InterruptedException ie) {
                logger.error(new StringBuilder("callback : Error in makeCallBackCall(); Error").append(ie.getMessage()).toString());
            } catch (Exception ex) {
                logger.error(new StringBuilder("callback : Error in makeCallBackCall(); Error").append(ex.getMessage()).toString());
            }
        } catch (Exception e) {
            logger.error(new StringBuilder("callback : Exception at makeCallBackCall() :").append(e.getMessage()).toString());
        }
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen). For example, a'b becomes 'a'\''b'. A null value becomes 'null' through
     * String.valueOf.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * The whole command is passed as the single -c argument, so the shell, not Runtime.exec
     * tokenizing, handles the quoting added by shellQuote.
     */
    public String[] readFullCommand(String cmd) {
        return new String[]{"/bin/sh", "-c", cmd};
    }
    
    /**
     * Builds the originate argument as a {…} block of channel variables, then a sofia endpoint,
     * then the destination number and "XML callback". The callee name falls back to the number
     * when there is no extension, and the RLU code comes from the caller's extension. Returns ""
     * if anything throws, and callers skip an empty result.
     */
    public String generateDialString(String fromUser, String toUser, int cbid, int noOfTry, String rluIP) {
    	String dialString = "";
    	try {
    		String caller_parameters ="";
            String calleeName = toUser;
            String rluCode = "";
            
            Optional<Extension> toUserdata = extensionRepository.findByNumber(toUser).stream().findFirst();
			if(toUserdata.isPresent()) {
				calleeName = toUserdata.get().getName();
			}
            
            Optional<Extension> fromUserdata = extensionRepository.findByNumber(fromUser).stream().findFirst();
			if(fromUserdata.isPresent()) {
				rluCode = fromUserdata.get().getRluCode();
			}
			
			// In rlumode the passed IP is dropped, which forces the local branch below.
			if(Switch.rlumode) {
				rluIP="";
			}

            // Overwrites the shared static Switch.sbcip with lastVia + ":" + port. This affects
            // every later dial string, not just this one.
            if(Switch.hasMultipleIP) {
				String stateMachineSbcIp=Switch.lastVia+":"+Switch.port;
				logger.info("callback : Get SBCIP form State Machine:"+stateMachineSbcIp);
				if(!stateMachineSbcIp.isEmpty()) {
					logger.info("callback : Update SBCIP new:"+stateMachineSbcIp+",oldip:"+Switch.sbcip);
					Switch.sbcip = stateMachineSbcIp;
				}
            }
            // Local branch. Spaces in the callee name become %20 only here. With a non-empty sbcip
            // the endpoint is sofia/internal/<from>@<sbcip>. Otherwise it is sofia/<rluCode or
            // internal>/<from>@<sipserverinfo or switch ip>, plus :callbackport only when
            // sipserverinfo is empty and the port is nonzero. For example, with sbcip, rluCode and
            // sipserverinfo empty and port 5080, this gives sofia/internal/1001@<switch ip>:5080
            // 1002 XML callback.
            if (rluIP.isEmpty()) {
                // Runs fs_cli on every pass through this branch, even when sbcip makes the result
                // unused.
                String switchip = getswitchIPinfo();
                caller_parameters = "{ringback=\\'%(2000,4000,440.0,480.0)\\',origination_caller_id_name=CB-" + calleeName.trim().replace(" ","%20") + ",origination_caller_id_number=" + toUser + ",ignore_early_media=true,originate_timeout=30,hangup_after_bridge=true,coral_dialid=" + cbid + ",coral_app=callbackcall,nooftry=" + noOfTry + ",callbackuser=" + fromUser + ",sip_h_X-coral_callbackcall=true,sip_h_X-coral_callbackid=" + cbid + ",sip_h_X-coral_fromuser=" + fromUser + ",sip_h_X-coral_touser=" + toUser + "}";
                if (rluCode.isEmpty()) rluCode = "internal";
                dialString = caller_parameters + (!Switch.sbcip.isEmpty() ? "sofia/internal/" + fromUser + "@" + Switch.sbcip : "sofia/" + rluCode + "/" + fromUser + "@" + (!Switch.sipserverinfo.isEmpty() ? Switch.sipserverinfo : switchip) + (Switch.sipserverinfo.isEmpty() ? (Switch.callbackport != 0 ? ":" + Integer.toString(Switch.callbackport) : "") : "")) + " " + toUser + " XML callback";
            } else {
            	// Remote branch. The callbackrlu header takes rluCode before it defaults to
            	// "internal", so an empty code sends an empty header value while the profile
            	// becomes internal. The port is always 9090, giving for example
            	// sofia/internal/1001@<rluIP>:9090 1002 XML callback.
            	caller_parameters = "{ringback=\\'%(2000,4000,440.0,480.0)\\',origination_caller_id_name=CB-" + calleeName.trim() + ",origination_caller_id_number=" + toUser + ",ignore_early_media=true,originate_timeout=30,hangup_after_bridge=true,coral_dialid=" + cbid + ",coral_app=callbackcall,nooftry=" + noOfTry + ",callbackuser=" + fromUser + ",sip_h_X-coral_callbackcall=true,sip_h_X-coral_callbackid=" + cbid + ",sip_h_X-coral_callbackrlu=" + rluCode + ",sip_h_X-coral_fromuser=" + fromUser + ",sip_h_X-coral_touser=" + toUser + "}";
            	logger.info("from calling rlu node:"+rluIP+",rlucode="+rluCode);
                if (rluCode.isEmpty()) rluCode = "internal";
                dialString = caller_parameters + "sofia/" + rluCode + "/" + fromUser + "@" + rluIP + ":9090 " + toUser + " XML callback";
            }
		} catch (Exception ex) {
			logger.error(new StringBuilder("callback : Error in generateDialString(). ").append(ex.getMessage()).toString(), ex);
		}
    	
    	return dialString;
    }
    
	/**
	 * Sends the dial string as the argument of the originate command through XmlRPCClient's
	 * asynchronous "freeswitch.api" call. Errors are only logged.
	 */
	private void makeCall(String command) {
        try {
        	logger.info(new StringBuilder("callback : Execute Command: ").append(command).toString());
            XmlRPCClient obj = new XmlRPCClient();
            if (!command.isEmpty()) obj.executeCommandAsync("freeswitch.api", "originate", command);
        } catch (Exception e) {
            logger.error(new StringBuilder("callback : exception at makecall () :").append(e.getMessage()).toString());
        }
    }
	
	/**
	 * Runs fs_cli -x "global_getvar local_ip_v4", waits for it to exit, then joins all output
	 * lines with no separator. Returns "" on an I/O error or an interrupt.
	 */
	private static String getswitchIPinfo() {
        String returnValue = "";
        String line = "";
        String output = "";
        String cmd = "global_getvar local_ip_v4";
        try {
                String[] command = {"fs_cli", "-x", cmd};
                Process p = Runtime.getRuntime().exec(command);
                p.waitFor();
                BufferedReader outbuf = new BufferedReader(new InputStreamReader(p.getInputStream()));
                while ((line = outbuf.readLine()) != null) {
                        output = output + line;
                }
                returnValue = output;
        } catch (IOException e) {
        	logger.error(new StringBuilder("callback : IOException at getswitchIPinfo() :").append(e.getMessage()).toString());
        } catch (InterruptedException e) {
        	logger.error(new StringBuilder("callback : InterruptedException at getswitchIpinfo() :").append(e.getMessage()).toString());
        }
        return returnValue;
	}
	
	/**
	 * Always reports status 0, because addNew logs and swallows its own failures.
	 */
	public PostMessage syncCallBack(String fromUser, String toUser, String callBackId, String hostName) {
		PostMessage returnValue = new PostMessage();
		String message = MessageFormat.format("callback : Request for setting call back {0} {1} & callBackId : {2} & hostName {3}", fromUser, toUser, callBackId, hostName);
		logger.info(message);
		
		addNew(fromUser, toUser, callBackId, hostName);
		
		returnValue.setStatus(0);
		returnValue.setMessage("callback : Call back got scheduled");
		return returnValue;
	}
	
	/**
	 * Applies the same three checks that checkPendingCallBack uses. Returns true only when an
	 * extension exists, dnd is not 1, remoteParty is empty and the available flag is set. Any
	 * exception yields false.
	 */
	public boolean checkuserStatus(String number) {
		boolean isAvailable = false;
		int isCallerOptedForDND = 0;
		
		try {
			Optional<Extension> firstUserData = extensionRepository.findByNumber(number).stream().findFirst();
			if (firstUserData.isPresent()) {
				isCallerOptedForDND = firstUserData.get().getDnd();
				if (isCallerOptedForDND == 1) {
					logger.info(MessageFormat.format("callback : Number {0} has been opted for dnd. So rescheduling call back.", number));
					return isAvailable;
				}

				if (!firstUserData.get().getRemoteParty().isEmpty()) {
					logger.info(MessageFormat.format("callback : User {0} is not available as remote party is available in channel.", number));
					return isAvailable;
				}

				if (!firstUserData.get().isAvailable()) {
					logger.info(MessageFormat.format("callback : User {0} is not available.", number));
					return isAvailable;
				} else {
					return !isAvailable;
				}
			}
			else {
				logger.info(MessageFormat.format("callback : User {0} is not present in extension.", number));
				return isAvailable;
			}
		} catch(Exception ex) {
			logger.error(new StringBuilder("callback : Error in checking user status : ").append(ex.getMessage()).toString(), ex);
			return isAvailable;
		}
	}
	
	/**
	 * The failed-callback row is saved first for every response code. Any code other than 486
	 * immediately re-adds a pending record. A 486 is handed, together with the service the caller
	 * passed in, to a new ReschedulingCallBackService.
	 */
	public PostMessage syncCallBackUserBusy(String fromUser, String toUser, String callBackId, String hostName, String responseCode, CallBackService callBackService) {
		PostMessage returnValue = new PostMessage();
		String message = MessageFormat.format("callback : Checking user status for rescheduling call back {0} {1} & {2}", fromUser, toUser, responseCode); 
		logger.info(message);
		
		try {
			failedCallBackService.addNew(fromUser, toUser, callBackId, hostName, responseCode);
		} catch(Exception ex) {
			logger.error(new StringBuilder("callback : Error in saving failed callback data : ").append(ex.getMessage()).toString(), ex);
		}
		
		// responseCode must be non-null; this equals call sits outside any try block.
		if(!responseCode.equals("486")) {
			addNew(fromUser, toUser, callBackId, hostName);
		
			returnValue.setStatus(0);
			returnValue.setMessage("callback : Call back got rescheduling");
			return returnValue;
		}
		
		new ReschedulingCallBackService(fromUser, toUser, callBackId, hostName, callBackService);
		
		returnValue.setStatus(0);
		returnValue.setMessage(MessageFormat.format("callback : System will try to generate call back for {0} & {1} after 10 seconds.", fromUser, toUser));
		return returnValue;
	}


	/**
	 * First sets each party back to available when it has no active channel rows, then re-checks
	 * both. If either party is still busy, a new pending record is added and nothing is dialed.
	 * Otherwise the IP is resolved as in checkPendingCallBack, and the call is prepared on this
	 * same thread.
	 */
	public synchronized void generateRescheduledCallBack(String fromUser, String toUser, String callBackId, String hostName) {
		String message = "";
		List<ControlRluServer> rluVirtualIp = new ArrayList<ControlRluServer>();
		String callerRluCode = "";
		String rluIP = "";
		
		try {
			Optional<Extension> data = extensionRepository.findByNumber(fromUser).stream().findFirst();
			
			List<ActiveChannels> channels = channelRepository.findActiveChannels(fromUser);
			if(channels.isEmpty()) {
				if(data.isPresent()) {
					message = MessageFormat.format("callback : No active channel found so updating available flag for User {0} on the basis of last status {1} and direction {2}.", fromUser, data.get().getCallStatus(), data.get().getDirection());
					logger.info(message);
					
					data.get().setAvailable(true);
					data.get().setAvailabilityState(0);
					data.get().setAvailabilityStateEpoch(0L);
					extensionRepository.save(data.get());
				}
			}
			
			data = extensionRepository.findByNumber(toUser).stream().findFirst();
			
			channels = channelRepository.findActiveChannels(toUser);
			if(channels.isEmpty()) {
				if(data.isPresent()) {
					message = MessageFormat.format("callback : No active channel found so updating available flag for User {0} on the basis of last status {1} and direction {2}.", toUser, data.get().getCallStatus(), data.get().getDirection());
					logger.info(message);
					
					data.get().setAvailable(true);
					data.get().setAvailabilityState(0);
					data.get().setAvailabilityStateEpoch(0L);
					extensionRepository.save(data.get());
				}
			}
			
			// The || short-circuits, so the callee is checked only when the caller passes. The log
			// line queries both statuses again.
			if((checkuserStatus(fromUser) == false) || (checkuserStatus(toUser) == false)) {
				logger.info(MessageFormat.format("callback : As user is busy so re-scheduling new callback for {0} : {1} & {2} : {3}", fromUser, checkuserStatus(fromUser), toUser, checkuserStatus(toUser)));
				
				addNew(fromUser, toUser, callBackId, hostName);
				return;
			}
			
			Optional<Extension> firstUserData = extensionRepository.findByNumber(fromUser).stream().findFirst();
			if (firstUserData.isPresent()) {
				callerRluCode = firstUserData.get().getRluCode();

				logger.info(MessageFormat.format("callback : RLU Code for User {0} is {1}", fromUser, callerRluCode));
			}
			
			if(!callerRluCode.isEmpty()) {
				rluVirtualIp = rluRepository.findVirtualIpByRluCode(callerRluCode);
				
				List<ControlRluServer> rluDetails = rluRepository.findCurrentStatusByRluCode(callerRluCode);
				if(rluDetails.size() == 0) {
					message = MessageFormat.format("callback : I am not master of rlucode : {0} for number {1}. So ignoring this data.", callerRluCode, fromUser);
					logger.info(message);
					return;
				}
			}
			else {
				rluVirtualIp = rluRepository.findAnyVirtualIp();
			}
			if (rluVirtualIp.size() > 0) {
				if(rluVirtualIp.get(0).getVirtualIp().isEmpty()) {
					rluVirtualIp = rluRepository.findAnyVirtualIp();
				}
				// Unlike checkPendingCallBack, this path also requires the chosen row's
				// currentStatus to be "master" (ignoring case) before its IP is used.
				if((rluVirtualIp.size() > 0) && (rluVirtualIp.get(0).getCurrentStatus().equalsIgnoreCase("master")))
				rluIP = rluVirtualIp.get(0).getVirtualIp();
			}
			
			if (rluIP.isEmpty()) {
				message = MessageFormat.format("callback : Unable to find virtual ip of caller {0} having rlucode {1} to initiate callback call so ignoring this record.", fromUser, callerRluCode);
				logger.info(message);
				return;
			}
			
			// Id 0 and an empty callBackId skip the attempt counting and HA sync. The lock is
			// reentrant, so this nested synchronized call does not block.
			prepareCallBackCall(0L, fromUser, toUser, Switch.__maxCallBackTry, Switch.__noOfOldDayCallBack, rluIP, "");
		} catch(Exception ex) {
			logger.error(new StringBuilder("callback : Error in generateRescheduledCallBack : ").append(ex.getMessage()).toString(), ex);
		}
	}
}
