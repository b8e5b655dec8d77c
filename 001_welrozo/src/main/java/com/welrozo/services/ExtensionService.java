/*
 * Keeps Extension rows in step with SIP events. Registration, hook state, active channels and
 * gateway channel counts each arrive through a public method, which loads the first Extension
 * found by number, changes some fields and saves it through the repository. updateCallStatus is
 * the core: it reads the number's active channels and then either clears the call fields and may
 * mark the extension available, or copies call id, state, remote party and direction from the
 * first channel. Registration changes are also synced to a partner through HASyncServiceV2 when
 * Switch.amqMode is non-zero, and agent states can be posted as JSON to a local HTTP endpoint.
 */
package com.welrozo.services;

import com.welrozo.entities.ActiveChannels;
import com.welrozo.entities.Extension;
import com.welrozo.helper.SipUri;
import com.welrozo.helper.Switch;
import com.welrozo.models.SIPEvent;
import com.welrozo.repositories.ActiveChannelsRepository;
import com.welrozo.repositories.ExtensionRepository;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.MessageFormat;
import java.util.List;
import java.util.Optional;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExtensionService {
	private static final Logger logger = Logger.getLogger(ExtensionService.class);

	@Autowired
	public ExtensionRepository dataRepository;

	@Autowired
	public ActiveChannelsRepository channelRepository;

	@Autowired
	public CallBackService callBackService;

	/**
	 * Creates and saves an Extension with no call in progress: on-hook, not available, and with
	 * empty direction, remote party and call status. A null name, number or type becomes an empty
	 * string, and every other value is stored as passed. Registration status is derived from
	 * contact: a non-empty contact gives "Registered" and an empty one gives "UnRegistered".
	 */
	public void addNew(String number, String name, String extensionType, int featureCode, String groupCode,
			String rluCode, String didNumber, String dodNumber, int dnd, int vm, int intercom, int local, int std,
			int isd, long fwd_no_ans, long fwd_busy, long fwd_all, String contact, String registrationIP,
			int registrationPort, String extraData, int maxChannel, String company, String department,
			String designation, String accountcode, String location) {
		Extension data = new Extension();
		data.setName(name != null ? name : "");
		data.setNumber(number != null ? number : "");
		data.setExtensionType(extensionType != null ? extensionType : "");
		data.setFeatureCode(featureCode);
		data.setGroupCode(groupCode);
		data.setOnHook(true);
		data.setDirection("");
		data.setRemoteParty("");
		data.setCallStatus("");
		data.setRluCode(rluCode);
		data.setAvailable(false);
		data.setDidNumber(didNumber);
		data.setDodNumber(dodNumber);
		data.setDnd(dnd);
		data.setVm(vm);
		data.setIntercom(intercom);
		data.setLocal(local);
		data.setStd(std);
		data.setIsd(isd);
		data.setFwd_no_ans(fwd_no_ans);
		data.setFwd_busy(fwd_busy);
		data.setFwd_all(fwd_all);
		data.setContact(contact);
		data.setRegistrationStatus((!contact.isEmpty() ? "Registered" : "UnRegistered"));
		data.setRegistrationIP(registrationIP);
		data.setRegistrationPort(registrationPort);
		data.setData(extraData);
		data.setMaxChannel(maxChannel);
		data.setCompany(company);
		data.setDepartment(department);
		data.setDesignation(designation);
		data.setAccountcode(accountcode);
		data.setLocation(location);
		dataRepository.save(data);
	}

	public void updateRegistrationStatus(String number, String status, String contact) {
		SipUri sip = new SipUri(number);
		// Number is parsed as a SIP URI and only its user part is looked up, so a number such as
		// sip:101@host matches the extension numbered 101. Unknown users are ignored.
		Optional<Extension> localUser = dataRepository.findByNumber(sip.getUser()).stream().findFirst();
		if (localUser.isPresent()) {
			// A non-empty contact is treated as a registration, and IP, port and contact are taken
			// from it. An empty contact clears all three.
			if (!contact.isEmpty()) {
				SipUri contactURI = new SipUri(contact.replaceAll("[\\<\\>]", ""));
				// The host may still carry a port, so only the text before the first colon is kept
				// as the IP.
				String registrationIP = contactURI.getHost().split(":")[0];
				String message = MessageFormat.format("Updated registration status {0} {1} {2} {3}", number, status, registrationIP, contactURI.getPort());
				localUser.get().setRegistrationStatus(status);
				localUser.get().setRegistrationIP(registrationIP);
				// A contact with no explicit port stores 0 instead of reaching parseInt with an
				// empty string.
				localUser.get().setRegistrationPort(contactURI.getPort().isEmpty() ? 0 : Integer.parseInt(contactURI.getPort()));
				// The stored contact is rebuilt as sip:user@host, with ":port" appended only when
				// a port was given.
				localUser.get().setContact(
						new StringBuilder("sip:").append(contactURI.getUser()).append("@").append(contactURI.getHost())
								.append(contactURI.getPort().isEmpty() ? "" : ":" + contactURI.getPort()).toString());
				// This is the only update path here that goes through partner sync. Hook and
				// default status updates save locally only.
				syncCustomExtensionUpdate(localUser.get());
				logger.info(message);
			} else {
				String message = MessageFormat.format("Marking Number {0} as {1}", number, status);
				localUser.get().setRegistrationStatus(status);
				localUser.get().setRegistrationIP("");
				localUser.get().setRegistrationPort(0);
				localUser.get().setContact("");
				syncCustomExtensionUpdate(localUser.get());
				logger.info(message);
			}
		}
	}

	public void updateHookStatus(String number, String status) {
		Optional<Extension> localUser = dataRepository.findByNumber(number).stream().findFirst();
		if (localUser.isPresent()) {
			String message = MessageFormat.format("Updated hook status {0} {1}", number, status);
			// Any status other than the exact string "off_hook" leaves the extension on-hook.
			localUser.get().setOnHook(!status.equals("off_hook"));
			dataRepository.save(localUser.get());
			logger.info(message);
		}
	}

	/**
	 * Changes only the registration status and leaves IP, port and contact as they are. Saves
	 * locally, without partner sync.
	 */
	public void updateDefaultRegistrationStatus(String number, String status) {
		Optional<Extension> localUser = dataRepository.findByNumber(number).stream().findFirst();
		if (localUser.isPresent()) {
			String message = MessageFormat.format("Extension found  {0} ", number);
			logger.info(message);
			localUser.get().setRegistrationStatus(status);
			dataRepository.save(localUser.get());
			message = MessageFormat.format("Extension Updated  {0} ", number);
			logger.info(message);
		}
	}

	/**
	 * Posts the JSON body to a fixed local HTTP endpoint and logs the response body.
	 * Try-with-resources closes both the client and the response. Errors while executing or
	 * reading the response are logged here and not rethrown.
	 */
	private void sendPost(String data) throws Exception {
		String sendEventURL = "http://127.0.0.1:8989/sendEvent";
		HttpPost post = new HttpPost(sendEventURL);
		StringEntity requestEntity = new StringEntity(data, ContentType.APPLICATION_JSON);
		post.setEntity(requestEntity);
		try (CloseableHttpClient httpClient = HttpClients.createDefault();
				CloseableHttpResponse response = httpClient.execute(post);) {
			logger.info(EntityUtils.toString(response.getEntity()));
		} catch (Exception ex) {
			logger.error("Error while sending data to websocket server", ex);
		}
	}

	/**
	 * Builds a SIPEvent with topic "agentrealtime_" plus the agent number, uses that number as
	 * both number and name, and sets the current epoch milliseconds as state time. It then
	 * serializes the event with Jackson and posts it. Exceptions are logged and swallowed, so the
	 * caller's database update still proceeds.
	 */
	private void generateAgentRealTimeData(String agentNumber, String agentState) {
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			SIPEvent message = new SIPEvent();
			message.setUuid("");
			message.setTopic("agentrealtime_" + agentNumber);
			message.setSubTopic("");
			message.setState(agentState);
			message.setNumber(agentNumber);
			message.setName(agentNumber);
			message.setTalkingToName("");
			message.setTalkingToNumber("");
			message.setStateTime(System.currentTimeMillis());
			// The else branch is reached only when the agent number passed in is null, and it only
			// logs.
			if (message.getNumber() != null) {
				String json = objectMapper.writeValueAsString(message);
				logger.info(String.format("=====Send Event Action===== %s===== %s===%s", agentNumber, agentState, agentNumber));
				logger.info(json);
				sendPost(json);
			} else {
				logger.info(String.format("=====Send Event Action===== %s===== %s===%s. Number is not there.", agentNumber, agentState,
						agentNumber));
			}
		} catch (Exception ex) {
			logger.error(new StringBuilder("Error in generateAgentRealTimeData ").append(ex.getMessage()).toString(), ex);
		}
	}

	/**
	 * Recomputes an extension's call fields from its active channels and saves them. With no
	 * channels, the call is treated as over: availability is derived from the last direction and
	 * status, callbacks between the two parties of a confirmed call may be settled, and the call
	 * fields are cleared. With channels, the first one supplies the call fields and the extension
	 * becomes unavailable. checkPendingCallBack runs only after the save, and only when the
	 * no-channel branch made the user available.
	 */
	public void updateCallStatus(String number) {
		Optional<Extension> data = dataRepository.findByNumber(number).stream().findFirst();
		String message = "";
		boolean isUserAvailable = false;
		if (data.isPresent()) {
			List<ActiveChannels> channels = channelRepository.findActiveChannels(number);
			if (channels.isEmpty()) {
				message = MessageFormat.format(
						"callback : No active channel found so updating available flag for User {0} on the basis of last status {1} and direction {2}.",
						number, data.get().getCallStatus(), data.get().getDirection());
				logger.info(message);
				try {
					// Events go out only when Switch.enableAgentRealTime is 1. The state sent here
					// is "terminated" because no channel remains.
					if (Switch.enableAgentRealTime == 1) {
						generateAgentRealTimeData(data.get().getNumber(), "terminated");
					}
				} catch (Exception ex) {
					logger.error(new StringBuilder("Error in generateAgentRealTimeData ").append(ex.getMessage()).toString(), ex);
				}
				// update it as available...
				if (data.get().getAvailabilityState() != 1) {
					// availabilityState 1 prevents the extension from becoming available at all.
					// State 2 is reset to 0, with its epoch cleared, before the direction check.
					// For example, state 2 with last direction "initiator" ends with state 0 and
					// available true.
					if (data.get().getAvailabilityState() == 2) {
						data.get().setAvailabilityState(0);
						data.get().setAvailabilityStateEpoch(0L);
						message = MessageFormat.format("callback : Number {0} was in busy state, so now marking it as free.", number);
						logger.info(message);
					}
					// After an outgoing call the extension is freed. For any other direction, a
					// last status of early or ringing (any case) keeps it unavailable, and any
					// other status, including empty, frees it.
					if (data.get().getDirection().equals("initiator")) {
						data.get().setAvailable(true);
						isUserAvailable = true;
					} else {
						// Call is remaining in Early state, so need to check it for active call records...
						if (data.get().getCallStatus().equalsIgnoreCase("early") || data.get().getCallStatus().equalsIgnoreCase("ringing")) {
							data.get().setAvailable(false);
						} else {
							data.get().setAvailable(true);
							isUserAvailable = true;
						}
					}
				} else {
					// user is in progress state so don't mark it free or change its flag...
					data.get().setAvailable(false);
					message = MessageFormat.format("callback : Number {0} is in progress state, so can not mark it as available.", number);
					logger.info(message);
				}
				try {
					// Both parties of a confirmed call are available again, so settle pending callbacks between them...
					if (data.get().getCallStatus().equals("confirmed") && !data.get().getRemoteParty().isEmpty()) {
						// The remote party's availability comes from its saved row. Callbacks are
						// therefore settled only once that extension has already been freed by its
						// own update.
						Optional<Extension> remotePartyData = dataRepository.findByNumber(data.get().getRemoteParty()).stream().findFirst();
						if (remotePartyData.isPresent()) {
							if (remotePartyData.get().isAvailable() && data.get().isAvailable()) {
								message = MessageFormat.format(
										"callback : Let`s update all pending CallBack Calls if scheduled party already talked to {0}.", number);
								logger.info(message);
								callBackService.updateCallBackStatusForceFully(number, data.get().getRemoteParty());
							}
						}
					}
				} catch (Exception ex) {
					logger.error(new StringBuilder("callback : Error in updateCallBackStatusForceFully. ").append(ex.getMessage()).toString(),
							ex);
				}
				// Call fields are cleared only after the checks above, because those checks read
				// the status, remote party and direction of the finished call.
				data.get().setActiveCallId("");
				data.get().setCallStatus("");
				data.get().setRemoteParty("");
				data.get().setDirection("");
			} else {
				// User availability state is updated from Progress to Busy once a call is active...
				if (data.get().getAvailabilityState() == 1) {
					data.get().setAvailabilityState(2);
					data.get().setAvailabilityStateEpoch(0L);
					message = MessageFormat.format("callback : Number {0} was in progress state, so now marking it as busy.", number);
					logger.info(message);
				}
				// When several channels exist, only the first one returned by findActiveChannels
				// is used.
				data.get().setActiveCallId(channels.get(0).getChannelKey().getCallId());
				data.get().setCallStatus(channels.get(0).getState());
				// Remote party prefers the number that answered, and falls back to the remote user
				// when that number is null or empty.
				data.get().setRemoteParty(
						channels.get(0).getRespondedByNumber() != null && !channels.get(0).getRespondedByNumber().isEmpty()
								? channels.get(0).getRespondedByNumber()
								: channels.get(0).getRemoteUser());
				try {
					if (Switch.enableAgentRealTime == 1 && channels.get(0).getState() != null) {
						// Real time data should be send only for Agent's...
						if (data.get().getExtensionType().equals("agent")) {
							// States are compared in lower case, so "Confirmed" and "confirmed"
							// both trigger an event. States outside these four send nothing.
							if (channels.get(0).getState().toLowerCase().equals("early")
									|| channels.get(0).getState().toLowerCase().equals("ringing")
									|| channels.get(0).getState().toLowerCase().equals("confirmed")
									|| channels.get(0).getState().toLowerCase().equals("terminated")) {
								generateAgentRealTimeData(data.get().getNumber(), channels.get(0).getState().toLowerCase());
							}
						}
					}
				} catch (Exception ex) {
					logger.error(new StringBuilder("Error in generateAgentRealTimeData.").append(ex.getMessage()).toString(), ex);
				}
				String remoteUser = channels.get(0).getRemoteUser() != null ? channels.get(0).getRemoteUser() : "";
				if (!remoteUser.isEmpty()) {
					// Manage history only when dialed number is not empty...
					if (channels.get(0).getDirection().equals("initiator")) {
						Optional<Extension> remoteUserExtension = dataRepository.findByNumber(remoteUser).stream().findFirst();
						if (remoteUserExtension.isPresent()) {
							data.get().setLastNumberDialedInternal(remoteUser);
						} else {
							data.get().setLastNumberDialedExternal(remoteUser);
						}
					} else {
						data.get().setLastReceivedCall(remoteUser);
					}
				}
				// Direction is stored here so that the next update with no channels can decide
				// availability from it.
				data.get().setDirection(channels.get(0).getDirection());
				data.get().setAvailable(false);
			}
			// Both branches save here, so the freed state is stored before checkPendingCallBack is
			// called.
			dataRepository.save(data.get());
			message = MessageFormat.format("Update status extension {0} {1} {2} {3}", number, data.get().getActiveCallId(),
					data.get().getCallStatus(), data.get().getRemoteParty());
			logger.info(message);
			if (isUserAvailable) {
				message = MessageFormat.format("callback : User {0} is available so let`s check for any pending callback.", number);
				logger.info(message);
				callBackService.checkPendingCallBack(number);
			}
		}
	}

	/**
	 * Overwrites an existing extension's configuration and resets its call state as addNew
	 * initializes it: on-hook, unavailable, and with empty direction, remote party and call
	 * status. Number, registration, contact and channel fields are left untouched. An unknown
	 * number does nothing, and errors are logged, not thrown.
	 */
	public void updateExtension(String number, String name, String extensionType, int featureCode, String groupCode, String rluCode,
			String didNumber, String dodNumber, int dnd, int vm, int intercom, int local, int std, int isd, long fwd_no_ans, long fwd_busy,
			long fwd_all) {
		try {
			Optional<Extension> data = dataRepository.findByNumber(number).stream().findFirst();
			if (data.isPresent()) {
				logger.info(MessageFormat.format("Extension data found for number {0}", number));
				data.get().setName(name != null ? name : "");
				data.get().setExtensionType(extensionType != null ? extensionType : "");
				data.get().setFeatureCode(featureCode);
				data.get().setGroupCode(groupCode);
				data.get().setOnHook(true);
				data.get().setDirection("");
				data.get().setRemoteParty("");
				data.get().setCallStatus("");
				data.get().setRluCode(rluCode);
				data.get().setAvailable(false);
				data.get().setDidNumber(didNumber);
				data.get().setDodNumber(dodNumber);
				data.get().setDnd(dnd);
				data.get().setVm(vm);
				data.get().setIntercom(intercom);
				data.get().setLocal(local);
				data.get().setStd(std);
				data.get().setIsd(isd);
				data.get().setFwd_no_ans(fwd_no_ans);
				data.get().setFwd_busy(fwd_busy);
				data.get().setFwd_all(fwd_all);
				dataRepository.save(data.get());
			}
		} catch (Exception ex) {
			logger.error(new StringBuilder("Error in updateExtension ").append(ex.getMessage()).toString(), ex);
		}
	}

	// Sync Extension data with HA Partner also...
	private void syncCustomExtensionUpdate(Extension extensionData) {
		// The local save comes first. If it throws, control jumps to the catch and no partner sync
		// starts.
		try {
			// Let`s update it in local data first...
			dataRepository.save(extensionData);
			// If deployment mode is not HA then no need to sync...
			if (Switch.amqMode != 0) {
				// Sync Extension data with partner...
				if (Switch.amqMode == 1) {
					// amqMode values 1 and 2 both start a HASyncServiceV2 for the extension, and
					// the new object is not kept.
					new HASyncServiceV2(extensionData);
				}
				else if (Switch.amqMode == 2) {
					new HASyncServiceV2(extensionData);
				}
			}
		} catch (Exception ex) {
			logger.error(MessageFormat.format("Error in syncCustomExtensionUpdate. Error : {0})", ex.getMessage()), ex);
		}
	}

	// Save Extension data locally only...
	public void updateDataExtension(Extension objExtension) {
		// Saves a complete Extension without partner sync, and only logs failures.
		try {
			dataRepository.save(objExtension);
		} catch (Exception ex) {
			logger.error(MessageFormat.format("Error in updateDataExtension. Error : {0})", ex.getMessage()), ex);
		}
	}

	/**
	 * Reads a gateway channel report. subTopic is the gateway code, looked up as an extension
	 * number; number holds the available channel count and name holds the consumed count. A
	 * non-numeric count throws NumberFormatException before the lookup, which is logged and leaves
	 * the row unchanged.
	 */
	public void updateBLFStatus(SIPEvent event) {
		try {
			String gwCode = event.getSubTopic();
			int availableChannel = Integer.parseInt(event.getNumber());
			int consumedChannel = Integer.parseInt(event.getName());
			Optional<Extension> data = dataRepository.findByNumber(gwCode).stream().findFirst();
			if (data.isPresent()) {
				data.get().setConsumedChannel(consumedChannel);
				data.get().setAvailableChannel(availableChannel);
				dataRepository.save(data.get());
			}
		} catch (Exception ex) {
			logger.error(new StringBuilder("Error in updateBLFStatus. ").append(ex.getMessage()).toString(), ex);
		}
	}
}
