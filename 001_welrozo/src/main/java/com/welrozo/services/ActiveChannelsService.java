package com.welrozo.services;

import com.welrozo.entities.ActiveChannels;
import com.welrozo.entities.Extension;
import com.welrozo.helper.SipUri;
import com.welrozo.helper.Switch;
import com.welrozo.models.Channel;
import com.welrozo.models.ChannelKey;
import com.welrozo.models.PostMessage;
import com.welrozo.repositories.ActiveChannelsRepository;
import com.welrozo.repositories.ExtensionRepository;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLDecoder;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service bean holding no per-call state of its own. Everything about a call lives in the
 * repository rows, so two events for the same call id meet only through what the first one saved.
 */
@Service
public class ActiveChannelsService {
    private static final Logger logger = Logger.getLogger(ActiveChannelsService.class);

    /**
     * Store of call-leg rows. findById takes a ChannelKey built from the call id and the entity's
     * SIP user part. findByUuid returns every leg of one call, because each row's uuid is set to
     * its key's call id.
     */
    @Autowired
    public ActiveChannelsRepository dataRepository;

    /**
     * Extension lookups by number and by DID number. They supply display names, group code and the
     * company, department, designation, account code and location copied onto a leg.
     */
    @Autowired
    public ExtensionRepository extensionRepository;

    /**
     * updateCallStatus is called with an entity user after almost every save so the extension's
     * call status follows the legs. Its own repository is also used directly in updateData and
     * updateDataV2 to look up star-code numbers.
     */
    @Autowired
    public ExtensionService extensionService;

    /**
     * Reference to this same service bean, used by addNew to re-enter addNew when it records a
     * dummy recipient leg for a single-leg call.
     */
    @Autowired
    public ActiveChannelsService activeChannelsService;

    /**
     * Applies one channel event to the leg keyed by (callId, entity user). Star, unpark and
     * feature-code events are ignored unless they terminate. Terminated or single-leg events only
     * mark legs stale, and everything else creates or updates the leg. channel.state, isSingleLeg
     * and updateType must be non-null; updateData defaults the last two to "" but not state, so a
     * null state throws at the first check and is only logged. The method may rewrite the caller's
     * Channel (see the single-leg branch).
     */
    public void addNew(Channel channel) {
        try {
            // The mapper serializes the incoming channel for the log line only.
            ObjectMapper obj = new ObjectMapper();
            logger.info("In addNew() method." + obj.writeValueAsString(channel));

            // All three numbers are resolved to extensions before any filter runs. findFirst takes
            // whichever row the repository lists first when a number matches more than one
            // extension.
            SipUri sipLocal = new SipUri(channel.localNumber);
            Optional<Extension> localUser = extensionRepository.findByNumber(sipLocal.getUser()).stream().findFirst();

            SipUri sipRemote = new SipUri(channel.remoteNumber);
            Optional<Extension> remoteUser = extensionRepository.findByNumber(sipRemote.getUser()).stream().findFirst();

            SipUri entity = new SipUri(channel.entity);
            Optional<Extension> entityUser = extensionRepository.findByNumber(entity.getUser()).stream().findFirst();
            // Looked up by DID number so a call to a DID can still carry a group code when the
            // entity user is not itself an extension number (see the fallback when the group code
            // is empty).
            Optional<Extension> didUser = extensionRepository.findByDidNumber(entity.getUser()).stream().findFirst();

            // Events whose entity or remote user contains '*' are dropped while the call is live.
            // Terminated ones go on, so such calls can still be closed and billed. updateData
            // replaces '*' with '!' in remote numbers that are not park codes precisely so they
            // get past this check.
            if (!channel.state.equals("terminated")
                    && (entity.getUser().contains("*") || sipRemote.getUser().contains("*"))) {
                logger.info(MessageFormat.format("In addNew() method. Exiting method as {0} channel", "*"));
                return;
            }

            // Same rule as above for entity or remote users containing "unpark": live updates are
            // skipped, terminations pass.
            if (!channel.state.equals("terminated")
                    && (entity.getUser().contains("unpark") || sipRemote.getUser().contains("unpark"))) {
                logger.info(MessageFormat.format("In addNew() method. Exiting method as {0} channel", "unpark"));
                return;
            }

            // An entity that is an extension with a nonzero feature code gets no leg of its own
            // while live. A zero code, or an entity that is not an extension, passes.
            if (!channel.state.equals("terminated") && entityUser.isPresent() && entityUser.get().getFeatureCode() != 0) {
                logger.info(MessageFormat.format("In addNew() method. Exiting method as {0} channel", "feature code"));
                return;
            }

            // Both cases end in this branch and return; neither creates or refreshes a live leg.
            // Only a terminated event writes the billing record, not a single-leg one.
            if (channel.state.equals("terminated") || channel.isSingleLeg.equals("true")) {
                logger.info(MessageFormat.format("In addNew() method. Will not create channel as state is {0} || isSingleLeg is {1}", channel.state, channel.isSingleLeg));
                if (channel.state.equals("terminated")) {
                    logger.info("In addNew() method : Call terminated, so creating bye entry in acc table");
                    Switch.CreatingBillingRecordDB(channel);
                }
                // A null, empty, "cpg", "cpe" or "pr" update type closes every leg of the call id.
                // Any other type, for example "hold", closes only the row keyed by this event's
                // entity (the else branch).
                if (channel.updateType == null || channel.updateType.isEmpty() || channel.updateType.equals("cpg") || channel.updateType.equals("cpe") || channel.updateType.equals("pr")) {
                    List<ActiveChannels> channels = dataRepository.findByUuid(channel.callId);
                    // An empty result is only logged; the loop below does nothing, but the
                    // single-leg dummy logic after it still runs.
                    if (channels.size() == 0) {
                        String message = MessageFormat.format("No channel found for marking as stale for callid {0}", channel.callId);
                        logger.info(message);
                    }

                    for (ActiveChannels activeChannel : channels) {
                        // For a single-leg event the initiator leg is kept open and only the other
                        // legs of the call are closed.
                        if (channel.isSingleLeg.equals("true") && activeChannel.getDirection().equals("initiator")) {
                            String message = MessageFormat.format("Ignoring Initiator Channel {0} {1}, for single channel call.", activeChannel.getChannelKey().getCallId(), activeChannel.getChannelKey().getEntityUser());
                            logger.info(message);
                            continue;
                        }
                        String message = MessageFormat.format("Deleting Channel {0} {1}", activeChannel.getChannelKey().getCallId(), activeChannel.getChannelKey().getEntityUser());
                        logger.info(message);
                        // Legs that are already stale are skipped, so their epoch keeps the time
                        // they first closed and the extension status is not refreshed again for
                        // them.
                        if (!activeChannel.getState().equals("stale")) {
                            activeChannel.setState("stale");
                            activeChannel.setEpoch(Instant.now().toEpochMilli());
                            // Date.toLocaleString formats the epoch with the JVM's default locale
                            // and time zone, so epochDate text depends on the server settings
                            // while epoch stays in UTC milliseconds.
                            activeChannel.setEpochDate(new Date(activeChannel.getEpoch()).toLocaleString());
                            dataRepository.save(activeChannel);
                            extensionService.updateCallStatus(activeChannel.getChannelKey().getEntityUser());
                        }
                    }
                    // A single-leg call that has no stale leg yet gets a dummy recipient leg
                    // written straight into the stale state. This leaves a closed opposite leg on
                    // record even though only one side was ever reported.
                    if (channel.isSingleLeg.equals("true")) {
                        List<ActiveChannels> staleChannel = dataRepository.findIsAnyStaleChannel(channel.callId);
                        if (staleChannel.size() == 0) {
                            String message = MessageFormat.format("No stale channel found for Channel {0}. So creating dummy stale channel.", channel.callId);
                            logger.info(message);
                            // Swap of the two sides. With local L, remote R and tags a/b, the
                            // result is entity R, remoteNumber L, localNumber R, localTag b,
                            // remoteTag a. This changes the caller's Channel object itself, so
                            // updateData sees these swapped fields and state "stale" once addNew
                            // returns.
                            String localTag = channel.localTag;
                            channel.entity = channel.remoteNumber;
                            channel.remoteNumber = channel.localNumber;
                            channel.localNumber = channel.entity;
                            channel.localTag = channel.remoteTag;
                            channel.remoteTag = localTag;
                            channel.direction = "recipient";
                            // With state "stale" and isSingleLeg "false" the re-entered addNew
                            // skips the terminated branch and goes to the upsert. That writes the
                            // row for (callId, R's user) with state stale, or returns if that row
                            // is already stale.
                            channel.state = "stale";
                            channel.isSingleLeg = "false";
                            activeChannelsService.addNew(channel);
                            extensionService.updateCallStatus(channel.entity);
                        } else {
                            String message = MessageFormat.format("Stale channel found for Channel {0}. So no need to create dummy stale channel.", channel.callId);
                            logger.info(message);
                        }
                    }
                } else {
                    // Closes just the one leg this event's entity owns. A missing or already stale
                    // row is left alone and only the log line records the attempt.
                    ChannelKey channelKey = new ChannelKey(channel.callId, entity.getUser());
                    Optional<ActiveChannels> record = dataRepository.findById(channelKey);
                    String message = MessageFormat.format("Deleting single  Channel {0} {1} {2}", channelKey.getCallId(), channelKey.getEntityUser(), channel.updateType);
                    logger.info(message);
                    if (record.isPresent() && !record.get().getState().equals("stale")) {
                        ActiveChannels data = record.get();
                        data.setState("stale");
                        data.setEpoch(Instant.now().toEpochMilli());
                        data.setEpochDate(new Date(data.getEpoch()).toLocaleString());
                        dataRepository.save(data);
                        extensionService.updateCallStatus(record.get().getChannelKey().getEntityUser());
                    }
                }
                // Terminated and single-leg events always stop here, so they never reach the
                // upsert below.
                return;
            }
            logger.info(MessageFormat.format("In addNew() method. May create channel as state is {0} || isSingleLeg is {1}", channel.state, channel.isSingleLeg));
            // Repeated events for the same leg land on the same row because the key is the call id
            // plus the entity's user part.
            ChannelKey channelKey = new ChannelKey(channel.callId, entity.getUser());
            Optional<ActiveChannels> record = dataRepository.findById(channelKey);
            ActiveChannels data = record.isPresent() ? record.get() : new ActiveChannels();
            String message;
            if (record.isPresent()) {
                message = MessageFormat.format("Updating  Channel {0} {1}", channelKey.getCallId(), channelKey.getEntityUser());
                logger.info(message);

                // A stale row is final for addNew. Later events for that key are logged and
                // dropped, so a closed leg cannot be reopened through this path.
                if (record.get().getState().equals("stale")) {
                    message = MessageFormat.format("Channel is marked stale {0} {1}", channelKey.getCallId(), channelKey.getEntityUser());
                    logger.info(message);
                    return;
                }
            } else {
                message = MessageFormat.format("Creating  Channel {0} {1}", channelKey.getCallId(), channelKey.getEntityUser());
                logger.info(message);
            }
            // The key is written again on existing rows too; it is the same key they were loaded
            // by.
            data.setChannelKey(channelKey);
            // A hold event touches only holdState and only on an existing row; a hold for an
            // unknown leg creates nothing. The row's updateType is not changed here, so the "pr"
            // check after the save reads whatever type the row already had.
            if (channel.updateType.equals("hold")) {
                if (!record.isPresent()) {
                    return;
                }
                data.setHoldState(channel.holdState);
            } else {
                data.setUuid(channelKey.getCallId());
                // Direction is taken from the first event that creates the row and is kept
                // afterwards. Later events, including the swapped recipient copies, cannot flip a
                // leg from initiator to recipient.
                if (data.getDirection() == null || data.getDirection().isEmpty()) {
                    data.setDirection(channel.direction);
                }
                data.setEntity(channel.entity);
                data.setEntityNumber(entity.getUser());
                // Group code comes from the entity's extension and, when that gives "", from an
                // extension whose DID number matches the entity user. With neither it is "".
                data.setGroupCode(entityUser.isPresent() ? entityUser.get().getGroupCode() : "");
                if (data.getGroupCode().isEmpty()) {
                    data.setGroupCode(didUser.isPresent() ? didUser.get().getGroupCode() : "");
                }
                // Fields guarded by null or empty checks keep their stored value when an event
                // omits them. localName, remoteName, updateType, via and state are overwritten on
                // every non-hold event, with "" for names when no extension matches.
                if (channel.localTag != null) {
                    data.setLocalTag(channel.localTag);
                }
                if (channel.localNumber != null) {
                    data.setLocalNumber(channel.localNumber);
                }
                if (sipLocal.getUser() != null && !sipLocal.getUser().isEmpty()) {
                    data.setLocalUser(sipLocal.getUser());
                }
                data.setLocalName(localUser.isPresent() ? localUser.get().getName() : "");
                data.setUpdateType(channel.updateType);
                if (channel.remoteTag != null) {
                    data.setRemoteTag(channel.remoteTag);
                }
                if (channel.remoteNumber != null) {
                    data.setRemoteNumber(channel.remoteNumber);
                }
                if (sipRemote.getUser() != null && !sipRemote.getUser().isEmpty()) {
                    data.setRemoteUser(sipRemote.getUser());
                }
                data.setRemoteName(remoteUser.isPresent() ? remoteUser.get().getName() : "");
                data.setVia(channel.via);
                data.setState(channel.state);
                // isSingleLeg is never null here (both entry paths default or check it), so only
                // an empty value is filtered.
                if (!channel.isSingleLeg.isEmpty()) {
                    data.setIsSingleLeg(channel.isSingleLeg);
                }
                if (channel.replaceTag != null) {
                    data.setReplaceTag(channel.replaceTag);
                }
                if (channel.localContact != null && !channel.localContact.isEmpty()) {
                    data.setLocalContact(channel.localContact);
                }
                if (channel.remoteContact != null && !channel.remoteContact.isEmpty()) {
                    data.setRemoteContact(channel.remoteContact);
                }
                if (channel.featureType != null && !channel.featureType.isEmpty()) {
                    data.setFeatureType(channel.featureType);
                }
                if (channel.parkedBy != null && !channel.parkedBy.isEmpty()) {
                    data.setParkedBy(channel.parkedBy);
                }
                if (channel.parkingSlot != null && !channel.parkingSlot.isEmpty()) {
                    data.setParkingSlot(channel.parkingSlot);
                }
                if (channel.referTo != null && !channel.referTo.isEmpty()) {
                    data.setReferTo(channel.referTo);
                }
                if (channel.referToActualNumber != null && !channel.referToActualNumber.isEmpty()) {
                    data.setReferToActualNumber(channel.referToActualNumber);
                }
                // virtual is sticky. Once a leg has been marked virtual, a later event with
                // virtual false does not clear it.
                if (!data.virtual) {
                    data.setVirtual(channel.virtual);
                }
            }
            // Every successful write refreshes epoch, so the timestamp is the time of the latest
            // event for the leg, not its creation time.
            data.setEpoch(Instant.now().toEpochMilli());
            data.setEpochDate(new Date(data.getEpoch()).toLocaleString());
            dataRepository.save(data);
            extensionService.updateCallStatus(data.getChannelKey().getEntityUser());
            // A "pr" leg is the one that responded. Every other leg of the call not itself marked
            // "pr" is updated. Example: initiator A rings recipients B and C; a "pr" event from B
            // closes C and stores B's user and name on A as respondedBy.
            if (data.getUpdateType().equals("pr")) {
                List<ActiveChannels> channels = dataRepository.findByUuid(channel.callId);
                message = MessageFormat.format("Updating Responded By : {0} {1}", channelKey.getCallId(), channelKey.getEntityUser());
                logger.info(message);
                for (ActiveChannels activeChannel : channels) {
                    if (!activeChannel.getUpdateType().equals("pr")) {
                        // The two direction checks are independent. A row whose direction is
                        // neither "initiator" nor "recipient" is left unchanged.
                        if (activeChannel.getDirection().equals("recipient")) {
                            message = MessageFormat.format("Deleting Channel  Channel {0} {1}", activeChannel.getChannelKey().getCallId(), activeChannel.getChannelKey().getEntityUser());
                            logger.info(message);

                            if (!activeChannel.getState().equals("stale")) {
                                activeChannel.setState("stale");
                                activeChannel.setEpoch(Instant.now().toEpochMilli());
                                activeChannel.setEpochDate(new Date(activeChannel.getEpoch()).toLocaleString());
                                dataRepository.save(activeChannel);
                                extensionService.updateCallStatus(activeChannel.getChannelKey().getEntityUser());
                            }
                        }
                        if (activeChannel.getDirection().equals("initiator")) {
                            message = MessageFormat.format("Updating talking to for initiator Channel {0} {1}", activeChannel.getChannelKey().getCallId(), activeChannel.getChannelKey().getEntityUser());
                            logger.info(message);
                            // The responder's name comes from the entity's extension; "" when the
                            // entity user is not an extension.
                            activeChannel.setRespondedByNumber(entity.getUser());
                            activeChannel.setRespondedByName(entityUser.isPresent() ? entityUser.get().getName() : "");
                            activeChannel.setEpoch(Instant.now().toEpochMilli());
                            activeChannel.setEpochDate(new Date(activeChannel.getEpoch()).toLocaleString());
                            dataRepository.save(activeChannel);
                            extensionService.updateCallStatus(activeChannel.getChannelKey().getEntityUser());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure is only logged. Rows already saved before the exception stay saved, so a
            // leg can end up updated while the "pr" follow-up or the status refresh did not run.
            logger.error("Error in adding new channel. Error : " + ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Parses a Refer-To value and closes the leg it names. The row key comes from the call id
     * inside the Replaces part and the user of the refer-to URI, not from this event's own leg. It
     * stores the raw header part, the refer-to URI and the stripped Replaces value on that row. It
     * saves without refreshing epoch or the extension status.
     */
    public void updateReferToOld(final Channel channel) {
        try {
            String message = "";
            // Refer-To arrives URL-encoded. URLDecoder also turns '+' into a space, and a
            // malformed '%' sequence throws, which ends in the catch below.
            String referToDecoded = URLDecoder.decode(channel.referTo, "UTF-8");
            message = MessageFormat.format("Decoded referTo {0} from Tag {1}", referToDecoded, channel.referTo);
            logger.info(message);

            // The decoded value must split on '?' into exactly two parts, the target URI and its
            // header part. Example: "<sip:200@h?Replaces=c1@h;to-tag=t;from-tag=f>" gives entity
            // "sip:200@h" and Replaces value "c1@h;to-tag=t;from-tag=f", which splits on ';' into
            // the three parts required below.
            String[] referTo = referToDecoded.split("\\?");
            if (referTo.length != 2) {
                message = MessageFormat.format("Invalid referTo Tag {0}", channel.referTo);
                logger.info(message);
                return;
            }
            String referToEntity = referTo[0].replaceAll("<", "").trim();
            String referToReplace = referTo[1].replaceAll("Replaces=", "").replaceAll(">", "").trim();
            String[] replaceTagArray = referToReplace.split(";");
            // Exactly three ';' parts are accepted, so a Replaces value carrying any extra
            // parameter is rejected as invalid.
            if (replaceTagArray.length != 3) {
                message = MessageFormat.format("Invalid referTo Tag {0}", channel.referTo);
                logger.info(message);
                return;
            }
            String replaceTagCallId = replaceTagArray[0].trim();
            message = MessageFormat.format("referToEntity : {0} , replaceTagCallId : {1} & referToReplace : {2}", referToEntity, replaceTagCallId, referToReplace);
            logger.info(message);

            SipUri entity = new SipUri(referToEntity);
            ChannelKey channelKey = new ChannelKey(replaceTagCallId, entity.getUser());
            Optional<ActiveChannels> record = dataRepository.findById(channelKey);
            message = MessageFormat.format("Updating referTo for Channel {0} {1}", channelKey.getCallId(), channelKey.getEntityUser());
            logger.info(message);
            if (record.isPresent()) {
                // referTo[1] still contains "Replaces=" and the closing '>'; only referToReplace
                // has them stripped.
                record.get().setReferTo(referTo[1]);
                record.get().setReferToEntity(referToEntity);
                record.get().setReferToReplace(referToReplace);
                record.get().setState("stale");
                dataRepository.save(record.get());
            } else {
                message = MessageFormat.format("No record found for updating referTo for {0} {1}.", channelKey.getCallId(), channelKey.getEntityUser());
                logger.info(message);
            }
        } catch (Exception ex) {
            logger.error("Error in updateReferTo. Error : " + ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Checks the Refer-To value in the same way but updates the sender's own leg, keyed by this
     * event's call id and entity user. It stores the raw encoded referTo, the event's entity and
     * the stripped Replaces value there, then sets the leg stale so addNew ignores its later
     * events. It saves directly, without an epoch update, a status refresh or HA sync.
     */
    public void updateReferTo(final Channel channel) {
        try {
            String message = "";
            String referToDecoded = URLDecoder.decode(channel.referTo, "UTF-8");
            message = MessageFormat.format("Decoded referTo {0} from Tag {1}", referToDecoded, channel.referTo);
            logger.info(message);

            String[] referTo = referToDecoded.split("\\?");
            if (referTo.length != 2) {
                message = MessageFormat.format("Invalid referTo Tag {0}", channel.referTo);
                logger.info(message);
                return;
            }
            String referToEntity = referTo[0].replaceAll("<", "").trim();
            String referToReplace = referTo[1].replaceAll("Replaces=", "").replaceAll(">", "").trim();
            String[] replaceTagArray = referToReplace.split(";");
            if (replaceTagArray.length != 3) {
                message = MessageFormat.format("Invalid referTo Tag {0}", channel.referTo);
                logger.info(message);
                return;
            }
            String replaceTagCallId = replaceTagArray[0].trim();
            message = MessageFormat.format("referToEntity : {0} , replaceTagCallId : {1} & referToReplace : {2}", referToEntity, replaceTagCallId, referToReplace);
            logger.info(message);

            // The parsed refer-to entity and Replaces call id only decide whether the value is
            // well formed and are logged; they do not choose the row.
            SipUri entity = new SipUri(channel.entity);
            ChannelKey channelKey = new ChannelKey(channel.callId, entity.getUser());
            Optional<ActiveChannels> record = dataRepository.findById(channelKey);
            message = MessageFormat.format("Updating referTo for Channel {0} {1}", channelKey.getCallId(), channelKey.getEntityUser());
            logger.info(message);
            if (record.isPresent()) {
                record.get().setReferTo(channel.referTo);
                record.get().setReferToEntity(channel.entity);
                record.get().setReferToReplace(referToReplace);
                record.get().setState("stale");
                dataRepository.save(record.get());
            } else {
                message = MessageFormat.format("No record found for updating referTo for {0} {1}.", channelKey.getCallId(), channelKey.getEntityUser());
                logger.info(message);
            }
        } catch (Exception ex) {
            logger.error("Error in updateReferTo. Error : " + ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Returns the remote user of the first row the replace-tag query yields. It returns "" when no
     * row matches or the lookup fails, and updateData treats "" as "not found".
     */
    public String findActualReferToNumber(final String replaceTag) {
        String returnValue = "";
        String message = "";
        try {
            Optional<ActiveChannels> record = dataRepository.findReplaceTagOfReferredChannel(replaceTag).stream().findFirst();
            if (record.isPresent()) {
                returnValue = record.get().getRemoteUser();
                message = MessageFormat.format("Remote user {0} found as referToActualNumber for Channel {1} {2}",
                        returnValue, record.get().getChannelKey().getCallId(), record.get().getReferToReplace());
                logger.info(message);
            } else {
                message = MessageFormat.format("No referToActualNumber found for replace tag {0}", replaceTag);
                logger.info(message);
            }
        } catch (Exception ex) {
            logger.error("Error in findActualReferToNumber. Error : " + ex.getLocalizedMessage(), ex);
        }
        return returnValue;
    }

    /**
     * Marks the first extension with this number as available and refreshes its call status. A
     * number with no extension does nothing, and nothing in this service sets available back to
     * false.
     */
    public void updateUserAvailableStatus(final String localNumber) {
        try {
            String message = "";
            message = MessageFormat.format("In updateUserAvailableStatus. updating localNumber {0} available status", localNumber);
            logger.info(message);

            Optional<Extension> localUser = extensionRepository.findByNumber(localNumber).stream().findFirst();

            if (localUser.isPresent()) {
                localUser.get().setAvailable(true);
                extensionRepository.save(localUser.get());
                extensionService.updateCallStatus(localNumber);
            }
        } catch (Exception ex) {
            logger.error("Error in updateReferTo. Error : " + ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Stores the user part of a remote-party contact on every leg of the call: as localRpid on
     * initiator legs and remoteRpid on all others. These saves bypass the epoch and status
     * refresh.
     */
    public void updateRemotePartyId(final String contact, final String callId) {
        try {
            String message = "";
            List<ActiveChannels> channels = dataRepository.findByUuid(callId);
            if (channels.size() == 0) {
                message = MessageFormat.format("updateRemotePartyId : No channel found for update for callid {0}", callId);
                logger.info(message);
                return;
            }
            // The user part is taken between ':' and '@'. Example: "sip:101@h" gives "101". A
            // contact with no ':' before its '@' throws an index error, which the catch logs.
            String localNumber = contact.split("@")[0].split(":")[1];
            for (ActiveChannels activeChannel : channels) {
                if (activeChannel.getDirection().equals("initiator")) {
                    message = MessageFormat.format("updateRemotePartyId : updating data for initiator.", activeChannel.getChannelKey().getCallId(), activeChannel.getChannelKey().getEntityUser());
                    logger.info(message);
                    activeChannel.setLocalRpid(localNumber);
                    dataRepository.save(activeChannel);
                } else {
                    message = MessageFormat.format("updateRemotePartyId : updating data for recipient.", activeChannel.getChannelKey().getCallId(), activeChannel.getChannelKey().getEntityUser());
                    logger.info(message);
                    activeChannel.setRemoteRpid(localNumber);
                    dataRepository.save(activeChannel);
                }

            }
        } catch (Exception ex) {
            logger.error("Error in updateRemotePartyId. Error : " + ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Closes the legs the active-channel query returns for a number, the same way termination
     * does: each non-stale row becomes stale with a fresh epoch and its extension status is
     * refreshed.
     */
    public void releaseOldStuckChannels(final String contact) {
        try {
            String message = "";
            List<ActiveChannels> channels = dataRepository.findActiveChannels(contact);
            if (channels.size() == 0) {
                message = MessageFormat.format("releaseChannel : No stuck channel found for number {0}", contact);
                logger.info(message);
                return;
            }
            for (ActiveChannels activeChannel : channels) {
                message = MessageFormat.format("releaseChannel : Deleting Channel  Channel {0} {1}", activeChannel.getChannelKey().getCallId(), activeChannel.getChannelKey().getEntityUser());
                logger.info(message);
                if (!activeChannel.getState().equals("stale")) {
                    activeChannel.setState("stale");
                    activeChannel.setEpoch(Instant.now().toEpochMilli());
                    activeChannel.setEpochDate(new Date(activeChannel.getEpoch()).toLocaleString());
                    dataRepository.save(activeChannel);
                    extensionService.updateCallStatus(activeChannel.getChannelKey().getEntityUser());
                }
            }
        } catch (Exception ex) {
            logger.error("releaseChannel : Error in releaseOldStuckChannels. Error : " + ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Entry point for channel events. Special update types are checked in a fixed order
     * (releaseChannel, remotePartyId, userAvailable, then any referTo), and the first that matches
     * handles the event and returns status unset. Otherwise replace-tag and referred-call data are
     * merged in, star and park codes are rewritten, "sip:" is prefixed, and addNew runs once or
     * twice. Each early check has its own try, so if one throws (say a null localNumber) the next
     * check still runs.
     */
    public PostMessage updateData(Channel channel) {
        PostMessage returnValue = new PostMessage();
        try {
            try{
                // releaseChannel, like the remotePartyId and userAvailable checks below, is
                // compared without regard to case, unlike the exact matches used later.
                if (channel.updateType != null && channel.updateType.equalsIgnoreCase("releaseChannel") && !channel.localNumber.isEmpty()) {
                    logger.info(MessageFormat.format("releaseChannel : Packet for number {0} received. So checking stuck channels for number {1}", channel.localNumber, channel.localNumber));
                    releaseOldStuckChannels(channel.localNumber);
                    return returnValue;
                }
            } catch(Exception ex){
                logger.error("Error in releasing old stuck channels : " + ex.getMessage(), ex);
            }
            try{
                if (channel.updateType != null && channel.updateType.equalsIgnoreCase("remotePartyId") && !channel.callId.isEmpty() && !channel.contact.isEmpty()) {
                    logger.info(MessageFormat
                            .format("Packet for remote party id {0} received. So updating local number for initiator and remote number for receipient for callid {1}.", channel.contact, channel.callId));
                    updateRemotePartyId(channel.contact, channel.callId);
                    return returnValue;
                }
            } catch(Exception ex){
                logger.error("Error in update Remote Party id status : " + ex.getMessage(), ex);
            }
            try{
                if (channel.updateType != null && channel.updateType.equalsIgnoreCase("userAvailable") && !channel.localNumber.isEmpty()) {
                    logger.info(MessageFormat.format("Packet for user {0} availability received. So updating user available status and process pending callback if any.", channel.localNumber));
                    updateUserAvailableStatus(channel.localNumber);
                    return returnValue;
                }
            } catch(Exception ex){
                logger.error("Error in update user available status : " + ex.getMessage(), ex);
            }
            try{
                // Any referTo other than null or "0" is handled only by updateReferTo; such an
                // event never reaches addNew. A "0" referTo counts as absent.
                if (channel.referTo != null && !channel.referTo.equals("0")) {
                    logger.info(MessageFormat.format("Packet for entity : {0} with referTo : {1} received. So updating referToEntity, referToReplaces and marking channel as stale & exit.", channel.entity, channel.referTo));
                    updateReferTo(channel);
                    return returnValue;
                }
            } catch(Exception ex){
                logger.error("Error in update referTo : " + ex.getMessage(), ex);
            }

            try{
                // When the replace tag leads to a referred leg, this event is marked virtual and
                // given that leg's remote user as referToActualNumber. The same number is also
                // copied onto other legs of this call that have a different entity and an empty
                // referToActualNumber.
                if (channel.replaceTag != null && !channel.replaceTag.isEmpty()) {
                    logger.info(MessageFormat.format("Replace tag : {0} found for entity : {1}, let`s check any referTo record is available in database for updating referToActualNumber.", channel.replaceTag, channel.entity));
                    String remoteParty = findActualReferToNumber(channel.replaceTag);
                    if (!remoteParty.isEmpty()) {
                        channel.referToActualNumber = remoteParty;
                        channel.virtual = true;

                        List<ActiveChannels> record = dataRepository.findActualNumberForReferredCall(channel.callId);
                        if (record.size() > 0) {
                            for (ActiveChannels records : record) {
                                if (!records.getEntity().equalsIgnoreCase(channel.entity)) {
                                    // A row whose referToActualNumber is null throws here, which
                                    // the surrounding catch logs, leaving later rows in the list
                                    // unvisited.
                                    if (records.referToActualNumber.isEmpty()) {
                                        records.setReferToActualNumber(remoteParty);
                                        dataRepository.save(records);
                                        logger.info(MessageFormat.format("Updated old channel for referToActualNumber for Channel {0} {1}",
                                                records.getChannelKey(), records.getReferToReplace()));
                                    }
                                }
                            }
                        }
                    }
                }
            } catch(Exception ex){
                logger.error("Error in update referTo : " + ex.getMessage(), ex);
            }

            try{
                // This runs even after the block above. When another leg of the call with a
                // different entity exists, its referToActualNumber replaces whatever value was set
                // there, including an empty one.
                if (channel.callId != null && !channel.callId.isEmpty()) {
                    Optional<ActiveChannels> record = dataRepository.findActualNumberForReferredCall(channel.callId).stream().findFirst();
                    if (record.isPresent()) {
                        if (!record.get().getEntity().equalsIgnoreCase(channel.entity)) {
                            channel.referToActualNumber = record.get().getReferToActualNumber();
                            logger.info(MessageFormat.format("Remote user {0} found as referToActualNumber for Channel {1} {2}",
                                    record.get().getEntity(), record.get().getChannelKey().getCallId(), record.get().getReferToReplace()));
                        }
                    }
                }
            } catch(Exception ex){
                logger.error("Error in update referToActualNumber : " + ex.getMessage(), ex);
            }
            // createChannel is set only for star entities and later asks for the opposite leg.
            // transformChannel only decides whether the rewritten channel is logged.
            Boolean createChannel = false;
            Boolean transformChannel = false;
            ObjectMapper obj = new ObjectMapper();
            logger.info("In updateData " + obj.writeValueAsString(channel));
            // Defaults that addNew relies on for its equals calls; state is not defaulted, so a
            // null state still fails inside addNew.
            if (channel.isSingleLeg == null) {
                channel.isSingleLeg = "";
            }
            if (channel.updateType == null) {
                channel.updateType = "";
            }
            // pgNotify only rewrites the stored tags of the call. The initiator leg gets
            // (localTag, remoteTag) and recipient legs the same pair reversed. No leg is created
            // or closed.
            if (channel.updateType.equals("pgNotify")) {
                logger.info(MessageFormat.format("Updating channel from pgNotify for Callid {0}, from_tag {1} & to_tag {2}.", channel.callId, channel.localTag, channel.remoteTag));
                try{
                    dataRepository.updateTagsForInitiator(channel.localTag, channel.remoteTag, channel.callId);
                    dataRepository.updateTagsForRecipient(channel.remoteTag, channel.localTag, channel.callId);
                    logger.info(MessageFormat.format("Update done for channel from pgNotify for Callid {0}, from_tag {1} & to_tag {2}.", channel.callId, channel.localTag, channel.remoteTag));
                } catch(Exception ex){
                    logger.error(MessageFormat.format("Error in updating channel from pgNotify for Callid {0}, from_tag {1} & to_tag {2}. Error {3}", channel.callId, channel.localTag, channel.remoteTag, ex.getMessage()), ex);
                }
                return returnValue;
            }
            // An entity with '*' keeps only its last '*' segment, and the first segment without
            // "sip:" is treated as a code. Example: "sip:70*101@h" gives entity "101@h" and code
            // "70". A park-type code (cpp, vpp, ph) drops the event, as does any known code on a
            // recipient event. Otherwise both legs are recorded later.
            if (channel.entity.contains("*")) {
                String[] entity = channel.entity.split("\\*");
                channel.entity = entity[entity.length - 1];
                createChannel = true;
                transformChannel = true;
                String code = entity[0].replace("sip:", "");
                logger.info(MessageFormat.format("callId : {0} Code Call : {1}", channel.callId, code));
                List<Extension> parkExtensionList = extensionService.dataRepository.findByNumber(code);
                // Only the first extension returned for the code is examined.
                if (!parkExtensionList.isEmpty() && (parkExtensionList.get(0).getExtensionType().equals("cpp")
                        || parkExtensionList.get(0).getExtensionType().equals("vpp") || parkExtensionList.get(0).getExtensionType().equals("ph"))) {
                    logger.info(MessageFormat.format("callId : {0} Identified {1} Code for remote party {2} Exiting the channel flow", channel.callId,
                            parkExtensionList.get(0).getExtensionType(), channel.remoteNumber));
                    returnValue.setStatus(0);
                    return returnValue;
                } else if (!parkExtensionList.isEmpty() && channel.direction.equals("recipient")) {
                    logger.info(MessageFormat.format(
                            "callId : {0} Identified {1} Extension for code and remote party {2} with direction recipient Exiting the channel flow", channel.callId,
                            parkExtensionList.get(0).getExtensionType(), channel.remoteNumber));
                    returnValue.setStatus(0);
                    return returnValue;
                }
            }
            // Remote numbers with '*' are rewritten here. With more than two segments, for example
            // "sip:70*5*101@h" with park code 70, the result is parkingSlot "5", parkedBy "101",
            // remoteContact keeping the original, and remoteNumber "sip:70@h". Codes that are not
            // park codes have every '*' turned into '!' so addNew's star filter does not drop the
            // event.
            if (channel.remoteNumber.contains("*")) {
                String[] entity = channel.remoteNumber.split("\\*");
                if (entity.length > 2) {
                    String code = entity[0].replace("sip:", "");
                    logger.info(MessageFormat.format("callId : {0} Code Call : {1}", channel.callId, code));
                    List<Extension> parkExtensionList = extensionService.dataRepository.findByNumber(code);
                    if (!parkExtensionList.isEmpty() && (parkExtensionList.get(0).getExtensionType().equals("cpp")
                            || parkExtensionList.get(0).getExtensionType().equals("vpp")
                            || parkExtensionList.get(0).getExtensionType().equals("ph"))) {
                        logger.info(MessageFormat.format("callId : {0} Identified Parked Call Code Setting remote number {1}, Remote party {2}", channel.callId, code,
                                channel.remoteNumber));
                        try {
                            channel.parkingSlot = channel.remoteNumber.split("@")[0].split("\\*")[1];
                            channel.parkedBy = channel.remoteNumber.split("@")[0].split("\\*")[2];
                        } catch (Exception ex) {
                            logger.error(MessageFormat.format("callId : {0} Identified Parked Call Code Setting remote number {1}, Remote party {2}. Error : {3}", channel.callId,
                                    code, channel.remoteNumber, ex.getMessage()), ex);
                            // A parse failure clears parkedBy only; a parkingSlot already taken
                            // from the first split stays set.
                            channel.parkedBy = "";
                        }
                        channel.remoteContact = channel.remoteNumber;
                        channel.remoteNumber = "sip:" + code + "@" + channel.remoteNumber.split("@")[1];
                        channel.featureType = parkExtensionList.get(0).getExtensionType();
                    } else {
                        channel.remoteNumber = channel.remoteNumber.replace("*", "!");
                    }
                } else {
                    // Two segments carry no slot. Example: "sip:70*101@h" with park code 70 gives
                    // parkedBy "101" and remoteNumber "sip:70@h".
                    String code = entity[0].replace("sip:", "");
                    logger.info(MessageFormat.format("callId : {0} Code Call : {1}", channel.callId, code));
                    List<Extension> parkExtensionList = extensionService.dataRepository.findByNumber(code);
                    if (!parkExtensionList.isEmpty() && (parkExtensionList.get(0).getExtensionType().equals("cpp")
                            || parkExtensionList.get(0).getExtensionType().equals("vpp")
                            || parkExtensionList.get(0).getExtensionType().equals("ph"))) {
                        logger.info(MessageFormat.format("callId : {0} Identified Parked Call Code Setting remote number {1}, Remote party {2}", channel.callId, code,
                                channel.remoteNumber));
                        try {
                            channel.parkedBy = channel.remoteNumber.split("@")[0].split("\\*")[1];
                        } catch (Exception ex) {
                            logger.error(MessageFormat.format("callId : {0} Identified Parked Call Code Setting remote number {1}, Remote party {2}. Error : {3}", channel.callId,
                                    code, channel.remoteNumber, ex.getMessage()), ex);
                            channel.parkedBy = "";
                        }
                        channel.remoteContact = channel.remoteNumber;
                        channel.remoteNumber = "sip:" + code + "@" + channel.remoteNumber.split("@")[1];
                        channel.featureType = parkExtensionList.get(0).getExtensionType();
                    } else {
                        channel.remoteNumber = channel.remoteNumber.replace("*", "!");
                    }
                }
                transformChannel = true;
            }
            // A starred local number keeps only its last '*' segment. Example: "sip:70*101@h"
            // becomes "101@h" before the prefix step below.
            if (channel.localNumber.contains("*")) {
                String[] entity = channel.localNumber.split("\\*");
                channel.localNumber = entity[entity.length - 1];
                transformChannel = true;
            }

            // All three numbers leave this step with the "sip:" scheme. Example: "101@h" becomes
            // "sip:101@h", while a value that already has it is left as is.
            if (!channel.entity.startsWith("sip:")) {
                channel.entity = "sip:" + channel.entity;
            }
            if (!channel.localNumber.startsWith("sip:")) {
                channel.localNumber = "sip:" + channel.localNumber;
            }
            if (!channel.remoteNumber.startsWith("sip:")) {
                channel.remoteNumber = "sip:" + channel.remoteNumber;
            }
            if (transformChannel) {
                logger.info("In Transform Channel " + obj.writeValueAsString(channel));
            }
            // ipUpdate passes the remote number to Switch.updateLastVia and stops; no leg is
            // written.
            if (channel.updateType.equals("ipUpdate")) {
                Switch.updateLastVia(channel.remoteNumber);
                return returnValue;
            }

            // addNew may swap the channel's fields and set its state to "stale" (single-leg
            // dummy), so the checks below see the channel as addNew left it.
            addNew(channel);
            // The opposite leg is added for "cpg", "cpe", "unpark" and "csbe" events, and for
            // star-entity events whose channel is not stale after the first addNew. The swap is
            // the same as in addNew: with local L and remote R, the second call has entity R,
            // local R and remote L, with the tags exchanged and direction "recipient".
            if ((channel.updateType != null
                    && (channel.updateType.equals("cpg") || channel.updateType.equals("cpe") || channel.updateType.equals("unpark") || channel.updateType.equals("csbe")))
                    || (createChannel && !channel.state.equals("stale"))) {
                // create entry one for opposite direction
                String localTag = channel.localTag;

                channel.entity = channel.remoteNumber;
                channel.remoteNumber = channel.localNumber;
                channel.localNumber = channel.entity;
                channel.localTag = channel.remoteTag;
                channel.remoteTag = localTag;
                channel.direction = "recipient";
                addNew(channel);
            }
            // Status 0 is set only when the whole path ran; the early returns above leave it as
            // PostMessage's default.
            returnValue.setStatus(0);
        } catch (Exception ex) {
            // Only exceptions outside the inner try blocks get here; the exception message is
            // returned with status -1.
            returnValue.setMessage(ex.getMessage());
            returnValue.setStatus(-1);
            logger.error("Error in update data. Error : " + ex.getLocalizedMessage(), ex);
        }

        return returnValue;
    }

    /**
     * Second event path. It only extracts park data (parkingSlot, parkedBy and featureType when
     * the code is a cpp, vpp or ph extension) and hands the channel to addNewV2. Unlike updateData
     * it keeps remoteNumber and remoteContact as received, does no sip: prefixing and adds no
     * opposite leg. Status is set only on failure (-1).
     */
    public PostMessage updateDataV2(Channel channel) {
        PostMessage returnValue = new PostMessage();
        try {
            if (channel.remoteNumber != null && channel.remoteNumber.contains("*")) {
                String[] entity = channel.remoteNumber.split("\\*");
                // Example: "sip:70*5*101@h" with park code 70 gives parkingSlot "5" and parkedBy
                // "101"; a code that is not a park type leaves the channel untouched.
                if (entity.length > 2) {
                    String code = entity[0].replace("sip:", "");
                    logger.info(MessageFormat.format("callId : {0} Code Call : {1}", channel.callId, code));
                    List<Extension> parkExtensionList = extensionService.dataRepository.findByNumber(code);
                    if (!parkExtensionList.isEmpty() && (parkExtensionList.get(0).getExtensionType().equals("cpp")
                            || parkExtensionList.get(0).getExtensionType().equals("vpp")
                            || parkExtensionList.get(0).getExtensionType().equals("ph"))) {
                        logger.info(MessageFormat.format("callId : {0} Identified Parked Call Code Setting remote number {1}, Remote party {2}", channel.callId, code,
                                channel.remoteNumber));
                        try {
                            channel.parkingSlot = channel.remoteNumber.split("@")[0].split("\\*")[1];
                            channel.parkedBy = channel.remoteNumber.split("@")[0].split("\\*")[2];
                        } catch (Exception ex) {
                            logger.error(MessageFormat.format("callId : {0} Identified Parked Call Code Setting remote number {1}, Remote party {2}. Error : {3}", channel.callId,
                                    code, channel.remoteNumber, ex.getMessage()), ex);
                            channel.parkedBy = "";
                        }
                        channel.featureType = parkExtensionList.get(0).getExtensionType();
                    }
                } else {
                    String code = entity[0].replace("sip:", "");
                    logger.info(MessageFormat.format("callId : {0} Code Call : {1}", channel.callId, code));
                    List<Extension> parkExtensionList = extensionService.dataRepository.findByNumber(code);
                    if (!parkExtensionList.isEmpty() && (parkExtensionList.get(0).getExtensionType().equals("cpp")
                            || parkExtensionList.get(0).getExtensionType().equals("vpp")
                            || parkExtensionList.get(0).getExtensionType().equals("ph"))) {
                        logger.info(MessageFormat.format("callId : {0} Identified Parked Call Code Setting remote number {1}, Remote party {2}", channel.callId, code,
                                channel.remoteNumber));
                        try {
                            channel.parkedBy = channel.remoteNumber.split("@")[0].split("\\*")[1];
                        } catch (Exception ex) {
                            logger.error(MessageFormat.format("callId : {0} Identified Parked Call Code Setting remote number {1}, Remote party {2}. Error : {3}", channel.callId,
                                    code, channel.remoteNumber, ex.getMessage()), ex);
                            channel.parkedBy = "";
                        }
                        channel.featureType = parkExtensionList.get(0).getExtensionType();
                    }
                }
            }
            addNewV2(channel);
        } catch (Exception ex) {
            returnValue.setMessage(ex.getMessage());
            returnValue.setStatus(-1);
            logger.error("Error in update data v2. Error : " + ex.getLocalizedMessage(), ex);
        }
        return returnValue;
    }

    /**
     * Upserts one leg for the V2 path. Nulls in state, isSingleLeg, updateType, callId and
     * direction are turned into "". A terminated event closes every leg of the call; any other
     * event writes the leg keyed by (callId, entity user). Incoming values are trimmed and
     * overwrite stored ones only when non-empty. All writes go through syncCustomChannelUpdate, so
     * a leg saved as stale also triggers its billing record.
     */
    public void addNewV2(Channel channel) {
        try {
            ObjectMapper obj = new ObjectMapper();
            logger.info("In addNewV2() method." + obj.writeValueAsString(channel));

            if (channel.state == null) {
                channel.state = "";
            }

            if (channel.isSingleLeg == null) {
                channel.isSingleLeg = "";
            }

            if (channel.updateType == null) {
                channel.updateType = "";
            }

            if (channel.callId == null) {
                channel.callId = "";
            }

            if (channel.direction == null) {
                channel.direction = "";
            }

            SipUri entity = new SipUri(channel.entity);
            Optional<Extension> entityUser = extensionRepository.findByNumber(entity.getUser()).stream()
                    .findFirst();
            Optional<Extension> didUser = extensionRepository.findByDidNumber(entity.getUser()).stream()
                    .findFirst();

            // Unlike addNew, termination here always closes every leg of the call, whatever the
            // update type or single-leg flag, and records the end time and the last packet on
            // each.
            if (channel.state.equals("terminated")) {
                logger.info(MessageFormat.format("In addNewV2() method. Will not create channel as state is {0} || isSingleLeg is {1}", channel.state, channel.isSingleLeg));
                List<ActiveChannels> channels = dataRepository.findByUuid(channel.callId);
                if (channels.size() == 0) {
                    String message = MessageFormat.format("No channel found for marking as stale for callid {0}", channel.callId);
                    logger.info(message);
                }

                for (ActiveChannels activeChannel : channels) {
                    String message = MessageFormat.format("Deleting Channel {0} {1}", activeChannel.getChannelKey().getCallId(),
                            activeChannel.getChannelKey().getEntityUser());
                    logger.info(message);
                    if (!activeChannel.getState().equals("stale")) {
                        activeChannel.setState("stale");
                        activeChannel.setEpoch(Instant.now().toEpochMilli());
                        activeChannel.setEpochDate(new Date(activeChannel.getEpoch()).toLocaleString());
                        // endEpoch is set on every closing leg here, whereas the upsert below only
                        // fills it when still zero.
                        activeChannel.setEndEpoch(Instant.now().toEpochMilli());
                        activeChannel.setLastPacket(channel.lastPacket);
                        activeChannel.setLastPacketIP(channel.lastPacketIP);
                        syncCustomChannelUpdate(activeChannel);
                    }
                }
                return;
            }
            logger.info(MessageFormat.format("In addNewV2() method. May create channel as state is {0} || isSingleLeg is {1}", channel.state, channel.isSingleLeg));
            ChannelKey channelKey = new ChannelKey(channel.callId, entity.getUser());
            Optional<ActiveChannels> record = dataRepository.findById(channelKey);
            ActiveChannels data = record.isPresent() ? record.get() : new ActiveChannels();
            if (record.isPresent()) {
                String message = MessageFormat.format("Updating  Channel {0} {1}", channelKey.getCallId(), channelKey.getEntityUser());
                logger.info(message);

                // As in addNew, a stale leg is final and later events for it are dropped.
                if (record.get().getState().equals("stale")) {
                    message = MessageFormat.format("Channel is marked stale {0} {1}", channelKey.getCallId(), channelKey.getEntityUser());
                    logger.info(message);
                    return;
                }
            } else {
                String message = MessageFormat.format("Creating  Channel {0} {1}", channelKey.getCallId(), channelKey.getEntityUser());
                logger.info(message);
            }
            data.setChannelKey(channelKey);

            data.setUuid(channelKey.getCallId());
            // Direction is overwritten by any later non-empty value, so here a leg can change
            // direction after it is created.
            if (channel.direction != null && !channel.direction.isEmpty()) {
                data.setDirection(channel.direction.trim());
            }
            if (channel.entity != null && !channel.entity.isEmpty()) {
                data.setEntity(channel.entity);
                data.setEntityNumber(entity.getUser());
                data.setGroupCode(entityUser.isPresent() ? entityUser.get().getGroupCode() : "");
            }
            if (data.getGroupCode().isEmpty()) {
                data.setGroupCode(didUser.isPresent() ? didUser.get().getGroupCode() : "");
            }
            if (channel.localTag != null && !channel.localTag.isEmpty()) {
                data.setLocalTag(channel.localTag.trim());
            }
            if (channel.localNumber != null && !channel.localNumber.isEmpty()) {
                data.setLocalNumber(channel.localNumber.trim());
            }
            // Names are reset on each event that carries the number: "" when the user is not an
            // extension.
            if (channel.localNumber != null) {
                SipUri sipLocal = new SipUri(channel.localNumber);
                Optional<Extension> localUser = extensionRepository.findByNumber(sipLocal.getUser()).stream()
                        .findFirst();
                if (sipLocal.getUser() != null && !sipLocal.getUser().isEmpty()) {
                    data.setLocalUser(sipLocal.getUser());
                }
                data.setLocalName(localUser.isPresent() ? localUser.get().getName() : "");
            }
            if (channel.remoteNumber != null) {
                SipUri sipRemote = new SipUri(channel.remoteNumber);
                Optional<Extension> remoteUser = extensionRepository.findByNumber(sipRemote.getUser()).stream()
                        .findFirst();
                if (sipRemote.getUser() != null && !sipRemote.getUser().isEmpty()) {
                    data.setRemoteUser(sipRemote.getUser());
                }
                data.setRemoteName(remoteUser.isPresent() ? remoteUser.get().getName() : "");
            }
            if (channel.updateType != null && !channel.updateType.isEmpty()) {
                data.setUpdateType(channel.updateType.trim());
            }

            if (channel.remoteTag != null && !channel.remoteTag.isEmpty()) {
                data.setRemoteTag(channel.remoteTag.trim());
            }
            if (channel.remoteNumber != null && !channel.remoteNumber.isEmpty()) {
                data.setRemoteNumber(channel.remoteNumber.trim());
            }

            if (channel.via != null && !channel.via.isEmpty()) {
                data.setVia(channel.via.trim());
            }
            if (channel.state != null && !channel.state.isEmpty()) {
                data.setState(channel.state.trim());
            }
            if (channel.isSingleLeg != null && !channel.isSingleLeg.isEmpty()) {
                data.setIsSingleLeg(channel.isSingleLeg.trim());
            }

            if (channel.replaceTag != null && !channel.replaceTag.isEmpty()) {
                data.setReplaceTag(channel.replaceTag.trim());
            }
            if (channel.localContact != null && !channel.localContact.isEmpty()) {
                data.setLocalContact(channel.localContact.trim());
            }
            if (channel.remoteContact != null && !channel.remoteContact.isEmpty()) {
                data.setRemoteContact(channel.remoteContact.trim());
            }
            // alternateContact fills the remote contact only while it is still null; an empty
            // string already stored blocks it.
            if (data.getRemoteContact() == null && channel.alternateContact != null && !channel.alternateContact.isEmpty()) {
                data.setRemoteContact(channel.alternateContact.trim());
            }

            if (channel.featureType != null && !channel.featureType.isEmpty()) {
                data.setFeatureType(channel.featureType.trim());
            }
            if (channel.parkedBy != null && !channel.parkedBy.isEmpty()) {
                data.setParkedBy(channel.parkedBy.trim());
            }
            if (channel.parkingSlot != null && !channel.parkingSlot.isEmpty()) {
                data.setParkingSlot(channel.parkingSlot.trim());
            }
            if (channel.referTo != null && !channel.referTo.isEmpty()) {
                data.setReferTo(channel.referTo.trim());
            }
            if (channel.referToActualNumber != null && !channel.referToActualNumber.isEmpty()) {
                data.setReferToActualNumber(channel.referToActualNumber.trim());
            }
            if (channel.linkCallId != null && !channel.linkCallId.isEmpty()) {
                data.setLinkCallId(channel.linkCallId);
            }
            // Same sticky rule as in addNew: a virtual leg stays virtual.
            if (!data.virtual) {
                data.setVirtual(channel.virtual);
            }
            // Each timing field keeps its first value, with 0 meaning unset. Example: "ringing" at
            // t1 and again at t2 leaves ringEpoch at t1. "early" and "ringing" share ringEpoch,
            // "confirmed" sets answerEpoch and "stale" sets endEpoch.
            if (channel.state != null && !channel.state.isEmpty()) {
                if (channel.state.equalsIgnoreCase("early") || channel.state.equalsIgnoreCase("ringing")) {
                    data.setRingEpoch((data.getRingEpoch() == 0) ? Instant.now().toEpochMilli() : data.getRingEpoch());
                }
                else if (channel.state.equalsIgnoreCase("confirmed")) {
                    data.setAnswerEpoch((data.getAnswerEpoch() == 0) ? Instant.now().toEpochMilli() : data.getAnswerEpoch());
                }
                else if (channel.state.equalsIgnoreCase("stale")) {
                    data.setEndEpoch((data.getEndEpoch() == 0) ? Instant.now().toEpochMilli() : data.getEndEpoch());
                }
            }

            data.setEpoch(Instant.now().toEpochMilli());
            data.setEpochDate(new Date(data.getEpoch()).toLocaleString());
            // Extension details are rewritten on every event and become "" when the entity user is
            // not an extension.
            data.setCompany(entityUser.isPresent() ? entityUser.get().getCompany() : "");
            data.setDepartment(entityUser.isPresent() ? entityUser.get().getDepartment() : "");
            data.setDesignation(entityUser.isPresent() ? entityUser.get().getDesignation() : "");
            data.setAccountcode(entityUser.isPresent() ? entityUser.get().getAccountcode() : "");
            data.setLocation(entityUser.isPresent() ? entityUser.get().getLocation() : "");
            // The last packet fields are copied as received, null included.
            data.setLastPacket(channel.lastPacket);
            data.setLastPacketIP(channel.lastPacketIP);
            if (channel.traceId != null && !channel.traceId.isEmpty()) {
                data.setTraceId(channel.traceId);
            }
            if (channel.sourceIp != null && !channel.sourceIp.isEmpty()) {
                data.setSourceIp(channel.sourceIp);
            }
            if (channel.sourcePort != null && !channel.sourcePort.isEmpty()) {
                data.setSourcePort(channel.sourcePort);
            }
            if (channel.destinationIp != null && !channel.destinationIp.isEmpty()) {
                data.setDestinationIp(channel.destinationIp);
            }
            if (channel.destinationPort != null && !channel.destinationPort.isEmpty()) {
                data.setDestinationPort(channel.destinationPort);
            }
            if (channel.channelType != null && !channel.channelType.isEmpty()) {
                data.setChannelType(channel.channelType);
            }

            syncCustomChannelUpdate(data);
        } catch (Exception ex) {
            logger.error("Error in adding new channel v2. Error : " + ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Closes every non-stale leg of a call through syncCustomChannelUpdate, so each leg closed
     * here also triggers its single billing record and HA sync.
     */
    public void dropChannel(String callId) {
        try {
            List<ActiveChannels> channels = dataRepository.findByUuid(callId);
            String message = MessageFormat.format("Dropping channel for callId : {0}", callId);
            logger.info(message);
            if (channels.size() == 0) {
                message = MessageFormat.format("No channel found to drop for callId : {0}", callId);
                logger.info(message);
                return;
            }
            for (ActiveChannels activeChannel : channels) {
                if (!activeChannel.getState().equals("stale")) {
                    activeChannel.setState("stale");
                    activeChannel.setEpoch(Instant.now().toEpochMilli());
                    activeChannel.setEpochDate(new Date(activeChannel.getEpoch()).toLocaleString());
                    syncCustomChannelUpdate(activeChannel);
                }
            }
        } catch (Exception ex) {
            logger.error(MessageFormat.format("Error in dropping channel. Error : {0})", ex.getMessage()), ex);
        }
    }

    /**
     * Sets the remote contact on initiator legs only, in any state, stale included; other legs of
     * the call are left as they are.
     */
    public void updateInitiatorRemoteContact(String callId, String remoteContact) {
        try {
            logger.info(MessageFormat.format("Request for updating Initiator Remote Contact: {0}, {1}", callId, remoteContact));
            List<ActiveChannels> channels = dataRepository.findByUuid(callId);
            String message = "";
            if (channels.isEmpty()) {
                message = MessageFormat.format("No channel found to drop for callId : {0}", callId);
                logger.info(message);
                return;
            }
            for (ActiveChannels activeChannel : channels) {
                if (activeChannel.getDirection().equals("initiator")) {
                    activeChannel.setRemoteContact(remoteContact);
                    syncCustomChannelUpdate(activeChannel);
                }
            }
        } catch (Exception ex) {
            logger.error(MessageFormat.format("Error in updateInitiatorRemoteContact. Error : {0})", ex.getMessage()), ex);
        }
    }

    /**
     * Writes the linked call id on every leg of the call, stale ones included. An unknown call id
     * does nothing.
     */
    public void updateLinkedCallId(String callId, String linkedCallId) {
        try {
            logger.info(MessageFormat.format("Request for updating Linked Call Id: {0}, {1}", callId, linkedCallId));
            List<ActiveChannels> channels = dataRepository.findByUuid(callId);
            for (ActiveChannels activeChannel : channels) {
                activeChannel.setLinkCallId(linkedCallId);
                syncCustomChannelUpdate(activeChannel);
            }
        } catch (Exception ex) {
            logger.error(MessageFormat.format("Error in updateInitiatorRemoteContact. Error : {0})", ex.getMessage()), ex);
        }
    }

    /**
     * Sets or clears holdState on legs of callId whose entity equals the given entity string
     * exactly and whose state is "confirmed". The link id is read from the last such leg, and
     * confirmed legs of that linked call get the mirrored state. The mirror uses holdState even
     * when hold is false: hold false with "hold" clears the own leg but sets "held" on the linked
     * legs.
     */
    public void updateHoldUnHold(String callId, String entity, Boolean hold, String holdState) {
        try {
            logger.info(MessageFormat.format("Request for updating Hold: {0}, {1}", callId, entity));
            List<ActiveChannels> channels = dataRepository.findByUuid(callId);
            String linkCallId = "";
            for (ActiveChannels activeChannel : channels) {
                if (activeChannel.getEntity().equals(entity) && activeChannel.getState().equals("confirmed")) {
                    // hold false clears the state to "" whatever holdState holds.
                    activeChannel.setHoldState(hold ? holdState : "");
                    linkCallId = activeChannel.getLinkCallId();
                    syncCustomChannelUpdate(activeChannel);
                }
            }

            // Nothing is mirrored when no matching confirmed leg carries a link id.
            if(linkCallId!=null && !linkCallId.isEmpty()){
                logger.info(MessageFormat.format("Found Linked call {0} for updating Hold: {1}", linkCallId, callId));
                channels = dataRepository.findByUuid(linkCallId);
                for (ActiveChannels activeChannel : channels) {
                    logger.info(MessageFormat.format("Linked located call {0} for updating Hold: {1}", linkCallId, callId));
                    if (activeChannel.getState().equals("confirmed")) {
                        // A linked call's leg sees the opposite side of the hold: "hold" becomes
                        // "held" and back again. Every confirmed linked row gets the same flipped
                        // value.
                        String linkedHoldState = holdState;
                        if(holdState.equals("hold")){
                            linkedHoldState = "held";
                        } else if(holdState.equals("held")){
                            linkedHoldState = "hold";
                        }
                        activeChannel.setHoldState(linkedHoldState);
                        syncCustomChannelUpdate(activeChannel);
                    }
                }
            }
        } catch (Exception ex) {
            logger.error(MessageFormat.format("Error in updateInitiatorRemoteContact. Error : {0})", ex.getMessage()), ex);
        }
    }

    /**
     * Shared write path for the V2 updates. A stale leg gets exactly one billing record, guarded
     * by its billingSent flag. The leg is then saved and its extension status refreshed, and a
     * HASyncServiceV2 is constructed with the leg when Switch.amqMode is 1 or 2; other nonzero
     * values and 0 do no sync.
     */
    private void syncCustomChannelUpdate(ActiveChannels activeChannel){
        try {
            if(!activeChannel.isBillingSent() && activeChannel.getState().equals("stale")){
                Switch.creatingBillingRecord(activeChannel);
                // The flag is set before the save so it is stored with the row. If
                // creatingBillingRecord throws, the flag stays false and the row is not saved
                // here, so a later stale write tries the billing record again.
                activeChannel.setBillingSent(true);
            }
            dataRepository.save(activeChannel);
            extensionService.updateCallStatus(activeChannel.getChannelKey().getEntityUser());
            if (Switch.amqMode != 0) {
                if (Switch.amqMode == 1) {
                    new HASyncServiceV2(activeChannel);
                } else if (Switch.amqMode == 2) {
                    new HASyncServiceV2(activeChannel);
                }
            }
        } catch (Exception ex) {
            logger.error(MessageFormat.format("Error in syncCustomChannelUpdate. Error : {0})", ex.getMessage()), ex);
        }
    }
    
    /**
     * Saves a caller-built leg and refreshes its extension status. It does not send billing or HA
     * sync the way syncCustomChannelUpdate does.
     */
    public void updateDataActiveChannel(ActiveChannels activeChannel){
        try {
            dataRepository.save(activeChannel);
            extensionService.updateCallStatus(activeChannel.getChannelKey().getEntityUser());
        } catch (Exception ex) {
            logger.error(MessageFormat.format("Error in updateDataActiveChannel. Error : {0})", ex.getMessage()), ex);
        }
    }
}
