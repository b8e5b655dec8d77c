/*
 * Exposes the HTTP endpoints of a WebSocket and telephony state server. It relays SIP events to
 * subscribed topic clients, stores channel, registration, hook and BLF updates, answers lookups of
 * extensions and of active, parked and group channels, and records callback requests. Reads and
 * writes go through the injected services and repositories, while the shared Switch holder
 * supplies the host name, HA mode, peer list and limits, and the static WebSocketServer.state
 * holds this node's HA role. Write paths that must reach peer nodes check Switch.amqMode: mode 0
 * acts only locally, and modes 1 and 2 first hand a copy to HASyncService and then apply the
 * change locally. The haSync and haSyncDropChannel endpoints take synced data and apply it locally
 * without calling HASyncService.
 */
package com.welrozo.websockets;

import com.welrozo.WebSocketServer;
import com.welrozo.entities.ActiveChannels;
import com.welrozo.entities.AvailableAgents;
import com.welrozo.entities.CallBackDetails;
import com.welrozo.entities.ControlRluServer;
import com.welrozo.entities.Extension;
import com.welrozo.entities.FailedCallBackDetails;
import com.welrozo.helper.Switch;
import com.welrozo.models.Channel;
import com.welrozo.models.NodeData;
import com.welrozo.models.PostMessage;
import com.welrozo.models.SIPEvent;
import com.welrozo.repositories.CallBackDetailsRepository;
import com.welrozo.repositories.ControlRluServerRepository;
import com.welrozo.repositories.ExtensionRepository;
import com.welrozo.repositories.FailedCallBackDetailsRepository;
import com.welrozo.services.ActiveChannelsService;
import com.welrozo.services.CallBackService;
import com.welrozo.services.ControlRluServerService;
import com.welrozo.services.ExtensionService;
import com.welrozo.services.HASyncService;
import com.welrozo.services.HttpService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.MessageFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Spring controller whose one instance serves every request. The constructor receives the
 * messaging template, and the other collaborators are field-injected afterwards, so none of them
 * can be used inside the constructor.
 */
@RestController
public class MessageController {
    private final static Logger logger = Logger.getLogger(MessageController.class);
    /**
     * Sends payloads to STOMP destinations; sendEvent uses it to push each SIP event to "/topic/"
     * followed by the event's topic.
     */
    private final SimpMessagingTemplate simpMessagingTemplate;
    
    /**
     * Shared Switch component used for extension loading, 183 status, profile pushes, channel
     * cleanup, registrations and per-extension reloads. Its static fields (hostName, amqMode,
     * listETH1, timeouts and callback limits) are read directly on the class elsewhere in this
     * controller.
     */
    @Autowired
    Switch cache;
    @Autowired
    ExtensionService extensionService;
    @Autowired
    ActiveChannelsService activeChannelsService;
    /**
     * Extension repository used directly by agentStatus; the other endpoints reach extensions
     * through extensionService.dataRepository.
     */
    @Autowired
    public ExtensionRepository dataRepository;
    @Autowired
    public CallBackService callBackService;

    /**
     * Used only for its dataRepository in resyncData and rluMaster, while updateState reads and
     * saves control rows through rluServerRepository directly.
     */
    @Autowired
    ControlRluServerService rluService;

    @Autowired
    public CallBackDetailsRepository callBackRepository;   

    @Autowired
    public FailedCallBackDetailsRepository failedCallBackRepository;    
   
    @Autowired
    public ControlRluServerRepository rluServerRepository;

    /**
     * Spring injects a proxy here that resolves to the request being handled, so dropChannel can
     * read the caller's address even though the controller is shared across requests.
     */
    @Autowired
    HttpServletRequest request;
    
    /**
     * Configures logging before anything else is stored, so log output from this point on follows
     * the XML configuration.
     */
    public MessageController(SimpMessagingTemplate simpMessagingTemplate) {
        this.Log4jPropertyConfigurator();
        this.simpMessagingTemplate = simpMessagingTemplate;
    }

    /**
     * Publishes the event to subscribers of its topic, then updates 183 and BLF state on a new
     * thread so the HTTP reply does not wait for cache or database work. The reply always carries
     * status 0, even when logging, publishing or starting the thread failed.
     */
    @PostMapping("/sendEvent")
    public PostMessage sendEvent(@RequestBody SIPEvent event) {
        PostMessage returnValue = new PostMessage();
        try {
            ObjectMapper obj = new ObjectMapper();
            // Serialising for the log comes first; if it throws, the event is neither published
            // nor processed.
            logger.info("In sendEvent " + obj.writeValueAsString(event));
            // Example: an event with topic "BLF_200" goes to destination "/topic/BLF_200".
            this.simpMessagingTemplate.convertAndSend("/topic/" + event.getTopic(), event);
            
            // One thread is created per event and never joined; its exceptions are caught and
            // logged inside process183ForApps.
            Thread update183 = new Thread(new Runnable() {
               public void run() {
                   process183ForApps(event);
               }
            });
           update183.start();
        }
        catch (Exception ex) {
            logger.error("In sendEvent. Error : " + ex.getMessage(), ex);
        }
        
        returnValue.setStatus(0);
        return returnValue;
    }
    
    
    /**
     * Runs on the thread started by sendEvent. A topic beginning with "ucappalerts_" whose event
     * has a non-empty talking-to number and the name ringing (any case) marks that SIP user's 183
     * session progress in the cache. A topic beginning with "BLF" with a non-empty subtopic is
     * handed to the extension service as a BLF update. A null topic throws into the catch and is
     * only logged.
     */
    private void process183ForApps(SIPEvent event) {
        try {
            if (event == null) {
                return;
            }
            //Check type and topic name
            if (event.getTopic().startsWith("ucappalerts_")) {
                if (event.getTalkingToNumber() != null && event.getName() != null) {
                    String sipUser = event.getTalkingToNumber();
                    String status = event.getName();
                    
                    if (!sipUser.isEmpty() && status.equalsIgnoreCase("ringing")) {
                        //Process 183Session progress;
                        cache.update183Status(sipUser);
                    }
                }
            }
            
            if (event.getTopic().startsWith("BLF")) {
                //We need to check if subtopic does exist or not
                if (event.getSubTopic() != null && !event.getSubTopic().isEmpty()) {
                    extensionService.updateBLFStatus(event);
                }
            }
        }
        catch (Exception ex) {
            logger.error("In process183ForApps. Error : " + ex.getMessage(), ex);
        }
    }

    /**
     * Loads log4j settings from the fixed XML path; any exception is swallowed so the controller
     * can still be constructed.
     */
    public void Log4jPropertyConfigurator() {
        try {
            DOMConfigurator.configure("/etc/coraltelecom/WebSocketServerLog4j.xml");
        }
        catch (Exception e) {
        }
    }
    
    /**
     * Applies channel data received from syncing through updateData as it arrived. Unlike
     * updateChannel, it neither filters callback legs nor stamps this host's name and a new event
     * id, and it never calls HASyncService. If the channel cannot be serialised, an empty string
     * is logged and the update still runs.
     */
    @PostMapping("/haSync")
    public PostMessage haSync(@RequestBody Channel channel) { 
        ObjectMapper obj = new ObjectMapper(); 
        String request = "";
        
        try {
            request = obj.writeValueAsString(channel);                     
        }
        catch (Exception ex) {
            logger.error("sync : In haSync. Error : " + ex.getMessage(), ex);
        }        
        
        logger.info(MessageFormat.format("sync : Channel data from syncing received : {0}", request));
        
        return this.activeChannelsService.updateData(channel);        
    }

    @PostMapping("/updateChannel")
    public PostMessage updateChannel(@RequestBody Channel channel) {        
        PostMessage returnValue = new PostMessage();
        Channel syncChannel;
        
        if (channel == null) {
            logger.info("Empty channel. No need to process.");
            return returnValue;
        }         
        
        //Filtering entity or remot number contains CallBackCall@127.0.0.1 strictly
        try {
            // remoteNumber is read only when entity is non-null. An exception here, such as one
            // from a null remoteNumber, is logged and processing continues as if the filter had
            // not matched.
            if (channel.entity != null && (channel.entity.contains("CallBackCall@127.0.0.1") || channel.remoteNumber.contains("CallBackCall@127.0.0.1"))) {
                logger.info(MessageFormat.format("Entity : {0} /Remote Number : {1} contain CallBackCall@127.0.0.1. So ignoring this packet.", channel.entity, channel.remoteNumber));
                return returnValue;
            }                        
        }
        catch (Exception ex) {
            logger.error("Error in updateChannel : " + ex.getMessage(), ex);
        }
        
        // The copy for syncing is taken before hostName and eventId are assigned below, so a
        // separate copy keeps the values the caller sent while the local record gets this node's
        // host name and a fresh UUID.
        syncChannel = (Channel) channel.clone();
        channel.hostName = Switch.hostName;
        channel.eventId = UUID.randomUUID().toString();

        // Mode 0 stores locally only. Modes 1 and 2 behave the same: the copy is handed to the
        // HASyncService constructor, which is the only call made on it, and then the local store
        // runs.
        if (Switch.amqMode == 0) {
            return this.activeChannelsService.updateData(channel);
        }
        else if (Switch.amqMode == 1) {
            //Channel Sync code
            new HASyncService(syncChannel);                        
            return this.activeChannelsService.updateData(channel);
        }
        else if (Switch.amqMode == 2) {
            //Channel Sync code
            new HASyncService(syncChannel);                        
            return this.activeChannelsService.updateData(channel);
        }
        return returnValue;
    }
    
    /**
     * Stores a registration state and contact for the number taken from localNumber. Any
     * exception, including one from a null localNumber, is returned as status -1 with the
     * exception message instead of being thrown.
     */
    @PostMapping("/updateRegistration")
    public PostMessage updateRegistrationMessage(@RequestBody Channel channel) {
        PostMessage returnValue = new PostMessage();
        try {
            ObjectMapper obj = new ObjectMapper();
            logger.info("In Update Registration Status " + obj.writeValueAsString(channel));                        
            // Keeps everything after the first character of "<sip:". For "Ext <sip:100@pbx>",
            // indexOf gives 4, so substring(5) yields "sip:100@pbx>". When "<sip:" is absent,
            // indexOf gives -1 and the whole string is kept.
            channel.localNumber = channel.localNumber.substring(channel.localNumber.indexOf("<sip:") + 1);
            
            extensionService.updateRegistrationStatus(channel.localNumber, channel.state, channel.contact);
            returnValue.setStatus(0);
        }
        catch (Exception E) {
            returnValue.setMessage(E.getMessage());
            returnValue.setStatus(-1);
        }
        return returnValue;
    }
    
    /**
     * Reloads extensions into the cache and sets state 1, which /hastate then reports as "master".
     */
    @GetMapping("/configure")
    public String configure() {
        logger.info("In configure");
        cache.loadExtensions();
        WebSocketServer.state = 1;
        return "OK";
    }  

    /**
     * Records a new HA state for one RLU code, using the first matching control row. The value
     * "reload" changes no state and only resends profile data when that row is currently master.
     * Any other state is saved with the current epoch and its local date string, and a move from
     * fault to backup also pulls data from every peer through getSyncData. For every state except
     * master, the RLU's channels are then cleaned from the cache, even when no control row exists.
     */
    @GetMapping("/updateState/{rluCode}/{state}")
    public String setStateMaster(@PathVariable String rluCode,@PathVariable String state) {
        Optional<ControlRluServer> dataControl;
        String message = MessageFormat.format("Updating state {0} {1}", rluCode, state);
        logger.info(message);
        dataControl = this.rluServerRepository.findByRluCode(rluCode).stream().findFirst();
        
        // Null-checks the current status before comparing, so a row without a status sends
        // nothing.
        if (state.equals("reload")) {
            if (dataControl.isPresent() && dataControl.get().getCurrentStatus() != null && dataControl.get().getCurrentStatus().equals("master")) {
                cache.sendProfileData(rluCode);                
            }
        }
        else {
            // Example: a row in "fault" receiving "backup" is saved as backup and then synced; a
            // row in "backup" receiving "master" takes only the plain save below.
            if (dataControl.isPresent()) {
                //Sync Master data from hot
                if (dataControl.get().getCurrentStatus().equalsIgnoreCase("fault") && state.equalsIgnoreCase("backup")) {
                    //Change the state to backup
                    dataControl.get().setCurrentStatus(state);
                    dataControl.get().setEpoch(Instant.now().toEpochMilli());
                    // The epoch is stored first, so the date string is built from exactly the same
                    // millisecond value.
                    dataControl.get().setEpochDate(new Date(dataControl.get().getEpoch()).toLocaleString());
                    this.rluServerRepository.save(dataControl.get());
                    message = MessageFormat.format("Starting sync from fault to backup {0} ", rluCode);    
                    logger.info(message);
                    // The backup state is saved before the peer fetch starts, so the row already
                    // reads backup while data is being pulled.
                    getSyncData();
                }
                else {
                    //Change the state now
                    dataControl.get().setCurrentStatus(state);
                    dataControl.get().setEpoch(Instant.now().toEpochMilli());
                    dataControl.get().setEpochDate(new Date(dataControl.get().getEpoch()).toLocaleString());
                    this.rluServerRepository.save(dataControl.get());
                }
            }
            
            // This comparison is case-sensitive: only the exact string "master" keeps the RLU's
            // channels.
            if (!state.equals("master")) {
                this.cache.cleanChannels(rluCode);
            }
        }
        return "OK";
    }         
    
    @GetMapping("/backup")
    public String setStateBackup() {
        logger.info("Demoted to backup");
        cache.loadExtensions();
        WebSocketServer.state = 0;
        return "OK";
    }  
    
    @GetMapping("/fault")
    public String setStateFault() {
        logger.info("Moved to fault");
        WebSocketServer.state = -1;
        return "OK";
    }    
    
    /**
     * Builds a snapshot for a peer. Profile data is sent through the cache for each RLU whose
     * control row is master, and the comma-joined list of those codes selects the registrations
     * returned.
     */
    @PostMapping("/sendResyncData") 
    public NodeData resyncData() {
        NodeData nodeData = new NodeData();
        logger.info("Resync Data Called");
        List<ControlRluServer> masterRLU = rluService.dataRepository.findAllByCurrentStatus("master");

        String rlus = "";
        // Example: masters "R1" and "R2" give "R1,R2", which is split back into two codes. With no
        // master rows the string stays empty, and split returns one empty string, so
        // getRegistrations receives [""].
        for(ControlRluServer controlRluServer : masterRLU) {
            if(!rlus.isEmpty())
            {
                rlus = rlus + ",";
            }
            rlus = rlus + controlRluServer.getRluCode();
            cache.sendProfileData(controlRluServer.getRluCode());
        }
        nodeData.registrations = this.cache.getRegistrations(rlus.split(","));
        logger.info("Data Generated");
        return nodeData;
    }       
    
    /**
     * Asks each non-empty peer address in Switch.listETH1 for its data, one after another in list
     * order; a null list only logs that there is no node. It returns OK once the loop ends.
     */
    @GetMapping("/getSyncData")
    public String getSyncData() {
        String message;
        logger.info("Get Sync Data called");        
        //Check if list is having data
        if (!(Switch.listETH1 == null)) {
            for (String peersIp : Switch.listETH1) {
                if (!peersIp.isEmpty()) {
                    message = MessageFormat.format("Fetching data from {0}", peersIp);
                    logger.info(message);
                    HttpService.fetchDataFromNode(peersIp);
                }
            }            
        }
        else {
            logger.info("No node found for syncing.");
        }
        return "OK";
    }    
    
    /**
     * Maps WebSocketServer.state to its role name: 1 is master, 0 is backup, -1 is fault, and any
     * other value is unknown.
     */
    @GetMapping("/hastate")
    public String GetHAState() {
        if(WebSocketServer.state == 1) {
            return "master";
        }
        if(WebSocketServer.state == 0) {
            return "backup";
        }
        if(WebSocketServer.state == -1) {
            return "fault";
        }
        return "unknown";        
    }

    /**
     * When the extension exists, channels are looked up by its number together with the DID of the
     * first matching row. The first channel's entity number, local user and, when present, the
     * key's entity user are then set to the requested extension before returning. When no
     * extension row exists, the plain active-channel lookup is used. Any exception is logged and
     * null is returned.
     */
    @GetMapping("/extensionPickup/{extensionNumber}")
    public List<ActiveChannels> extensionPickup(@PathVariable String extensionNumber) {
        try {
            List<Extension> extension = extensionService.dataRepository.findByNumber(extensionNumber);
            if (extension.size() > 0) {
                
                String didNumber = extension.get(0).getDidNumber();
                
                List<ActiveChannels> activeChannels = activeChannelsService.dataRepository.findChannelForExtensionDID(extensionNumber, didNumber);
                // Only the first channel is rewritten; any further channels are returned as the
                // repository gave them.
                if (activeChannels.size() > 0) {
                    //Fix for correcting entity & entityUser
                    if (activeChannels.get(0).getChannelKey() != null) {
                        activeChannels.get(0).getChannelKey().setEntityUser(extensionNumber);  
                    }
                    activeChannels.get(0).setEntityNumber(extensionNumber);
                    activeChannels.get(0).setLocalUser(extensionNumber);
                }                                
                return activeChannels;
            }
            // Fallback when the number matches no extension row.
            return activeChannelsService.dataRepository.findActiveChannels(extensionNumber);
        }
        catch (Exception ex) {
            logger.error(MessageFormat.format("Error in extensionPickup API. Error : {0}", ex.getMessage()), ex);
        }
        return null;
    }
    
    /**
     * Returns null instead of an empty list when the query throws.
     */
    @GetMapping("/findAllActiveChannels/{extensionNumber}")
    public List<ActiveChannels> findAllActiveChannels(@PathVariable String extensionNumber) {
        try {
            return activeChannelsService.dataRepository.findActiveChannels(extensionNumber);
        }
        catch (Exception ex) {
            logger.error(MessageFormat.format("Error in findAllActiveChannels API. Error : {0}", ex.getMessage()), ex);
        }
        return null;
    }    

    /**
     * Returns every extension row unfiltered, with no paging.
     */
    @GetMapping("/extension")
    public List<Extension> extensions() {
        return extensionService.dataRepository.findAll();        
    } 
    
    @GetMapping("/extensionStatus/{extensionNumber}")
    public List<Extension> extensionStatus(@PathVariable String extensionNumber) {   
        return extensionService.dataRepository.findByNumber(extensionNumber);
    }       

    @GetMapping("/channels")
    public List<ActiveChannels> channels() {   
        return activeChannelsService.dataRepository.findAll();
    }    
    
    /**
     * Polls for the group's channels until some appear or Switch.apiReadTimeout milliseconds are
     * used up, so a pickup can wait for a channel that is about to be stored. The random id ties
     * together the log lines of one attempt. Example: with a timeout of 1000, queries run at 1000,
     * 800, 600, 400, 200 and 0 remaining, which is six queries with five 200 ms sleeps. A negative
     * timeout makes no query and returns null.
     */
    @GetMapping("/groupChannels/{groupCode}")
    public List<ActiveChannels> groupChannels(@PathVariable String groupCode){
        List<ActiveChannels> returnValue = null;
        String pickupAttemptId;
        logger.info(MessageFormat.format("Request for Group Channels : {0}", groupCode));
        pickupAttemptId = UUID.randomUUID().toString();
        try {            
            // Only sleep time is subtracted, so slow queries lengthen the real wait beyond the
            // timeout.
            int timeRemaining = Switch.apiReadTimeout;
            int count = 0;
            //Poll every 200 ms until channels are found or the read timeout runs out
            while ((returnValue == null || returnValue.isEmpty()) && timeRemaining >= 0) {
                if (count > 0) {
                    // The first query runs at once; sleeps come only before retries.
                    Thread.sleep(200);
                }
                ++count;
                returnValue = activeChannelsService.dataRepository.findByChannels(groupCode);
                ObjectMapper obj = new ObjectMapper();
                logger.info(MessageFormat.format("UUID - {0} Loop {1} Active Channels for Group : {2} - {3}", pickupAttemptId, count, groupCode, obj.writeValueAsString(returnValue)));
                timeRemaining -= 200;
            }
        }
        catch (JsonProcessingException e) {
            logger.error(e);
        }
        catch (InterruptedException e) {
            logger.error(e);
            // Restores the interrupt flag so the calling thread can still see the interruption;
            // whatever the last query returned is still sent back.
            Thread.currentThread().interrupt();
        }
        catch (Exception e) {
            logger.error(e);
        }
        // Null when no query ran or the first query failed, and an empty list when the timeout ran
        // out without results.
        return returnValue;
    }
    
    /**
     * Joins the last Via host and port held by Switch with a colon; for example, "h" and 7000 give
     * "h:7000".
     */
    @GetMapping("/lastVia")
    public String lastVia() {
        return Switch.lastVia + ":" + Switch.port;
    }
    
    /**
     * Passes the hook status straight to the extension service. The reply is status 0 whenever
     * that call returns, and exceptions are not caught here.
     */
    @GetMapping("/hookStatus/{extension}/{status}")
    public PostMessage updateCradleStatus(@PathVariable String extension,@PathVariable String status) {
        PostMessage returnValue = new PostMessage();
        String message = MessageFormat.format("Updating hook status {0} {1}", extension, status);
        logger.info(message);
        extensionService.updateHookStatus(extension, status);
        returnValue.setStatus(0);
        return returnValue;
    }

    /**
     * Marks each listed agent as free when the first extension row for its contact exists and has
     * an empty remote party. Agents with no row, or with a non-empty remote party, keep the
     * isAgentFree value they were sent with. Every agent is returned in input order, and if
     * anything throws, only the agents processed so far are returned.
     */
    @PostMapping("/agentStatus")
    public List<AvailableAgents> agentStaus(@RequestBody List<AvailableAgents> agentList) {
        List<AvailableAgents> returnValue = new ArrayList<AvailableAgents>();
        ObjectMapper obj = new ObjectMapper();
        
        try {
            String message = MessageFormat.format("Fetching agent status {0}", obj.writeValueAsString(agentList));
            logger.info(message);
            Optional<Extension> data;
            for(AvailableAgents agents : agentList) 
            {
                data = this.dataRepository.findByNumber(agents.getContact()).stream().findFirst();
                if (data.isPresent()) {
                    //We need to check remote party now. If this is blank, agent is free
                    if (data.get().getRemoteParty().isEmpty()) {
                        agents.setIsAgentFree(1);
                    }                    
                }                
                returnValue.add(agents);
            }
            message = MessageFormat.format("Response agent status {0}", obj.writeValueAsString(returnValue));
            logger.info(message);
            
            return returnValue;
        }
        catch (Exception ex) {
            logger.error("Error in requesting agent status api : " + ex.getMessage(), ex);
        }
        return returnValue;
    }    
    
    /**
     * Registers a callback from fromUser to toUser. Equality is checked first, so two empty users
     * get the same-user refusal; either case gets status 1. Otherwise older callbacks for the pair
     * are forcibly updated first, and a failure there is logged but does not stop the request. A
     * new UUID and this host's name then identify the request, and syncCallBack stores it. An
     * amqMode outside 0 to 2 returns an empty PostMessage without storing anything.
     */
    @GetMapping("/callBack/{fromUser}/{toUser}") 
    public PostMessage setCallBack(@PathVariable String fromUser,@PathVariable String toUser) {
        String callBackId = "";
        String hostName = "";
        logger.info(MessageFormat.format("callback : API Call fromUser & toUser call back request received. {0} & {1}", fromUser, toUser));
        PostMessage returnValue = new PostMessage();        
        if (fromUser.equals(toUser)) {
            logger.info(MessageFormat.format("callback : Same fromUser & toUser call back request received. {0} & {1}", fromUser, toUser));
            returnValue.setStatus(1);
            returnValue.setMessage(MessageFormat.format("callback : Same fromUser & toUser call back request received. {0} & {1}", fromUser, toUser));
            return returnValue;
        }
        
        if (!fromUser.isEmpty() && !toUser.isEmpty()) {
            logger.info(MessageFormat.format("Updating all old callback for combination of FromUser : {0} & ToUser : {1}", fromUser, toUser));            
            try {
               this.callBackService.updateDuplicateCallBackForceFully(fromUser, toUser);   
            }
            catch(Exception ex) {
                logger.error("Error in updateDuplicateCallBackForceFully : " + ex.getMessage(), ex);
            }
                
            callBackId = UUID.randomUUID().toString();
            hostName = Switch.hostName;
            if (Switch.amqMode == 0) {
                return this.callBackService.syncCallBack(fromUser, toUser, callBackId, hostName);
            }
            else if (Switch.amqMode == 1) {
                // The HA hand-off for callbacks depends on enableCallBackHA, whereas channel
                // updates always sync in modes 1 and 2.
                if (Switch.enableCallBackHA == 1) {
                    new HASyncService(fromUser, toUser, callBackId, hostName);                        
                }
                return this.callBackService.syncCallBack(fromUser, toUser, callBackId, hostName);
            }
            else if (Switch.amqMode == 2) {
                if (Switch.enableCallBackHA == 1) {
                  new HASyncService(fromUser, toUser, callBackId, hostName);                        
                }
                return this.callBackService.syncCallBack(fromUser, toUser, callBackId, hostName);
            }
        }
        else {            
            logger.info(MessageFormat.format("callback : Invalid fromUser & toUser call back request received. {0} & {1}", fromUser, toUser));            
            returnValue.setStatus(1);
            returnValue.setMessage(MessageFormat.format("callback : Invalid fromUser & toUser call back request received. {0} & {1}", fromUser, toUser));
        }
        return returnValue;
    } 
    
    /**
     * The repository filters the pair's callbacks by the maximum try count and the age in days
     * held on Switch.
     */
    @GetMapping("/getCallBack/{fromUser}/{toUser}")
    public List<CallBackDetails> getCallBack(@PathVariable String fromUser,@PathVariable String toUser) {
        String message = MessageFormat.format("Request for getting call back details {0} {1}", fromUser, toUser);
        logger.info(message);
        
        return this.callBackRepository.findFromToCallBack(fromUser, toUser, Switch.__maxCallBackTry, Switch.__noOfOldDayCallBack);
    }
    
    @GetMapping("/getAllCallBack")
    public List<CallBackDetails> getCallBackByFromUser() {
        String message = MessageFormat.format("Request for getting all call back details", "");
        logger.info(message);
        
        return this.callBackRepository.findAll();
    }    
    
    @GetMapping("/getAllCallBackByNumber/{number}")
    public List<CallBackDetails> getAllCallBackByFromUser(@PathVariable String number) {
        String message = MessageFormat.format("Request for getting all call back details for number : {0}", number);
        logger.info(message);
        
        return this.callBackRepository.findAllCallBackByNumber(number);
    }        
    
    /**
     * Returns all RLU control rows, which hold each RLU's current HA status and the epoch of its
     * last change as written by updateState.
     */
    @GetMapping("/rluMaster")
    public List<ControlRluServer> rluMaster() {
        
        return rluService.dataRepository.findAll();        
    }    
    
    /**
     * Reloads one extension's data through the cache and returns its result; on an exception, the
     * default PostMessage created above is returned.
     */
    @GetMapping("/updateExtension/{number}")
    public PostMessage updateExtension(@PathVariable String number) {
        PostMessage returnValue = new PostMessage();
        
        try {
            String message = MessageFormat.format("Request for updating extension data for number : {0}", number);
            logger.info(message);

            returnValue = this.cache.updateExtensionData(number);                              
        }
        catch (Exception ex) {
            logger.error("Error in requesting updating extension data : " + ex.getMessage(), ex);
        }
        
        return returnValue;        
    }       

    /**
     * An empty number returns an empty list without a query. A failed query also yields an empty
     * list, so callers cannot tell the two apart from the result.
     */
    @GetMapping("/getPrivateParkedByNumber/{number}")
    public List<ActiveChannels> getPrivateParkedByNumber(@PathVariable String number) {
        List<ActiveChannels> returnValue = new ArrayList<ActiveChannels>();
        
        String message = MessageFormat.format("Request for getting all private parked member(s) for number : {0}", number);
        logger.info(message);
        
        if (number.isEmpty()) {
            return returnValue;
        }
        
        try {
            returnValue = this.activeChannelsService.dataRepository.findPrivateParkedChannels(number);          
        }
        catch (Exception ex) {
            logger.error("Error in requesting private parked member(s) data : " + ex.getMessage(), ex);
        }
        
        return returnValue;         
    }  
    
    /**
     * Query failures yield an empty list rather than an error.
     */
    @GetMapping("/getPublicParkedNumbers")
    public List<ActiveChannels> getPublicParkedNumbers() {
        List<ActiveChannels> returnValue = new ArrayList<ActiveChannels>();
        
        String message = MessageFormat.format("Request for getting all public parked member(s).{0}",  "");
        logger.info(message);
        
        try {
            returnValue = this.activeChannelsService.dataRepository.findPublicParkedChannels();          
        }
        catch (Exception ex) {
            logger.error("Error in requesting public parked member(s) data : " + ex.getMessage(), ex);
        }
        
        return returnValue;         
    }
    
    /**
     * Both number and slot must be non-empty, or an empty list is returned without querying.
     */
    @GetMapping("/getParkedConferenceMember/{number}/{slot}")
    public List<ActiveChannels> getParkedConferenceMember(@PathVariable String number, @PathVariable String slot) {
        List<ActiveChannels> returnValue = new ArrayList<ActiveChannels>();
        
        String message = MessageFormat.format("Request for getting conference parked member(s) for number : {0} & slot : {1}.", number, slot);
        logger.info(message);
        
        if (number.isEmpty() || slot.isEmpty()) {
            return returnValue;
        }          
        
        try {
            returnValue = this.activeChannelsService.dataRepository.findParkedConferenceMember(number, slot);          
        }
        catch (Exception ex) {
            logger.error("Error in getting conference parked member(s) : " + ex.getMessage(), ex);
        }                
        return returnValue;         
    }     
    
    /**
     * Drops the channel locally for the syncing peer, without the address check or HASyncService
     * call that dropChannel makes. The reply is always HTTP 200 with an empty PostMessage, even
     * when the drop fails.
     */
    @PostMapping("/haSyncDropChannel")
    public ResponseEntity<PostMessage> haSyncDropChannel(@RequestParam("callId") String callId) {
        PostMessage returnValue = new PostMessage();                
        logger.info(MessageFormat.format("sync : Drop Channel data from syncing received for callid -> {0}.", callId));
        try {
            activeChannelsService.dropChannel(callId);
        }
        catch (Exception ex) {
            logger.error("Error in droping channel : " + ex.getMessage(), ex);
        }
        return ResponseEntity.status(HttpStatus.OK).body(returnValue);
    }    
    
    @PostMapping(path = "/dropChannel", produces = "application/json")
    public ResponseEntity<PostMessage> dropChannel(@RequestParam("callId") String callId) {
        PostMessage returnValue = new PostMessage();
        logger.info("Request come for drop channel from server : " + getClientIpAddress(request));
        
        String remoteAddress = request.getRemoteAddr() == null ? "" : request.getRemoteAddr().trim();
        if (!remoteAddress.equalsIgnoreCase("127.0.0.1") && !remoteAddress.equalsIgnoreCase("localhost")) {
            logger.error("Request from local server is allowed only");
            returnValue.setStatus(1);
            returnValue.setMessage("Request from local server is allowed only");
            return ResponseEntity.status(HttpStatus.OK).body(returnValue);
        }
        
        try {
            if (Switch.amqMode == 0) {
                activeChannelsService.dropChannel(callId);
                return ResponseEntity.status(HttpStatus.OK).body(returnValue);
            }
            else if (Switch.amqMode == 1) {
                Channel syncChannel = new Channel();
                syncChannel.callId = callId;
                syncChannel.updateType = "dropChannel";
                new HASyncService(syncChannel);
                activeChannelsService.dropChannel(callId);
                return ResponseEntity.status(HttpStatus.OK).body(returnValue);
            }
            else if (Switch.amqMode == 2) {
                Channel syncChannel = new Channel();
                syncChannel.callId = callId;
                syncChannel.updateType = "dropChannel";
                new HASyncService(syncChannel);
                activeChannelsService.dropChannel(callId);
                return ResponseEntity.status(HttpStatus.OK).body(returnValue);
            }
        }
        catch (Exception ex) {
            logger.error("Error in droping channel : " + ex.getMessage(), ex);
        }               
        
        // Reached after an exception, or when amqMode is outside 0 to 2, in which case nothing is
        // dropped.
        return ResponseEntity.status(HttpStatus.OK).body(returnValue);
    }
    
    /**
     * Schedules a callback after the called user was busy and keeps the response code. Unlike
     * setCallBack, it does not update older callbacks for the pair first. The same-user and empty
     * checks and the mode handling match setCallBack, but the HA hand-off uses the HASyncService
     * constructor that takes the response code and a true flag.
     */
    @PostMapping(path = "/addCallBackUserBusy", produces = "application/json")
    public PostMessage addCallBackUserBusy(@RequestParam("fromUser") String fromUser, @RequestParam("toUser") String toUser, @RequestParam("responseCode") String responseCode) {
        PostMessage returnValue = new PostMessage();
        String callBackId = "";
        String hostName = "";
        
        if (fromUser.equals(toUser)) {
            logger.info(MessageFormat.format("callback : Same fromUser & toUser call back request received. {0} & {1}", fromUser, toUser));
            returnValue.setStatus(1);
            returnValue.setMessage(MessageFormat.format("callback : Same fromUser & toUser call back request received. {0} & {1}", fromUser, toUser));
            return returnValue;
        }
                
        if ((!fromUser.isEmpty() && !toUser.isEmpty())) {
            logger.info(MessageFormat.format("callback : Rescheduled call back request received. {0}, {1} & {2}", fromUser, toUser, responseCode));
            callBackId = UUID.randomUUID().toString();
            hostName = Switch.hostName;
            if (Switch.amqMode == 0) {
                return this.callBackService.syncCallBackUserBusy(fromUser, toUser, callBackId, hostName, responseCode, callBackService);
            }
            else if (Switch.amqMode == 1) {
                if (Switch.enableCallBackHA == 1) {
                    new HASyncService(fromUser, toUser, callBackId, hostName, responseCode, true);
                }
                return this.callBackService.syncCallBackUserBusy(fromUser, toUser, callBackId, hostName, responseCode, callBackService);
            }
            else if (Switch.amqMode == 2){
                if (Switch.enableCallBackHA == 1) {
                new HASyncService(fromUser, toUser, callBackId, hostName, responseCode, true);
                }
                return this.callBackService.syncCallBackUserBusy(fromUser, toUser, callBackId, hostName, responseCode, callBackService);
            } 
        }
        else {
            logger.info(MessageFormat.format("callback : Invalid fromUser & toUser call back request received. {0} & {1}", fromUser, toUser));
            returnValue.setStatus(1);
            returnValue.setMessage(MessageFormat.format("callback : Invalid fromUser & toUser call back request received. {0} & {1}", fromUser, toUser));
        }                
        return returnValue;
    }
    
    /**
     * Picks the first usable value from x-forwarded-for, then Proxy-Client-IP, then
     * WL-Proxy-Client-IP, then the socket's remote address. A header is skipped when it is
     * missing, empty or "unknown" in any case. x-forwarded-for is returned whole, so a chain such
     * as "a, b" comes back as that full string, trimmed.
     */
    public String getClientIpAddress(HttpServletRequest request) {
        String ip = request.getHeader("x-forwarded-for");
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("Proxy-Client-IP");
        }
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("WL-Proxy-Client-IP");
        }
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getRemoteAddr();
        }
        return ip.trim();
    }
    
    /**
     * An empty code returns an empty string and success returns OK. An exception is logged and
     * also returns an empty string, so callers should treat anything other than OK as not done.
     */
    @GetMapping("/updateControlWithCurrentServer/{rluCode}")
    public String updateControlWithCurrentServer(@PathVariable String rluCode) {
        logger.info("In updateControlWithCurrentServer for rluCode " + rluCode);        
        try {            
            if (rluCode.isEmpty()) {
                return "";
            }
            this.cache.updateControlWithCurrentServer(rluCode);
            return "OK";
        }
        catch (Exception ex) {
            logger.error("Error in updateControlWithCurrentServer(). " + ex.getMessage(), ex);
        }
        return "";
    }    
    
    @GetMapping("/getAllFailedCallBack")
    public List<FailedCallBackDetails> getAllFailedCallBack() {
        String message = MessageFormat.format("Request for getting all failed call back details", "");
        logger.info(message);
        
        return this.failedCallBackRepository.findAll();
    }         
    
    /**
     * Splits the comma-separated numbers and asks the repository for their extension rows. An
     * empty parameter returns null, while a failed query returns an empty list.
     */
    @PostMapping(path = "/getBLF", produces = "application/json")
    public List<Extension> getBLF(@RequestParam("blfList") String blfList) {
        List<Extension> returnValue = new ArrayList<>();
        logger.info(MessageFormat.format("getBLF : Request for getBLF with blfList list passed {0}.", blfList));
        if (blfList.isEmpty()) {
            logger.info(MessageFormat.format("getBLF : Empty blfList list passed {0}.", blfList));
            return null;
        }
        
        try {
            List<String> numList = new ArrayList<>();
            // Items are not trimmed, so "100, 101" asks for "100" and " 101".
            String[] blfListArray = blfList.split(",");
            
            for (String s : blfListArray) {
                numList.add(s);
            }
            
            returnValue = this.extensionService.dataRepository.getBLF(numList);
        }
        catch(Exception ex) {
            logger.error("Error in getBLF(). " + ex.getMessage(), ex);
        }
        
        return returnValue;
    }     
}
