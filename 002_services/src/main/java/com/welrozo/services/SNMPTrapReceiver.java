/*
 * Receives SNMP v1, v2c and v3 traps and forwards a port-state event as JSON over HTTP POST. main
 * sets up logging and loads a properties file into static fields, exits if no target URL is set,
 * then calls run. run calls init to build a thread pool, dispatcher, transport, USM security and
 * the Snmp session, and then registers this object as the responder. Each received PDU reaches
 * processPdu on a pool thread, which scans its variable bindings for a port number and a status.
 * Only when both are found does it build a SIPEvent, serialize it with Jackson and hand it to
 * sendPost.
 */
package com.welrozo.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welrozo.models.SIPEvent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.MultiThreadedMessageDispatcher;
import org.snmp4j.util.ThreadPool;

/**
 *
 * Class Responsible for Reciving SNMP Traps And Sending websocket server
 *
 */
public class SNMPTrapReceiver implements CommandResponder {

    private final static Logger logger = Logger.getLogger(SNMPTrapReceiver.class);
    private MultiThreadedMessageDispatcher dispatcher;
    private Snmp snmp = null;
    private Address listenAddress;
    private ThreadPool threadPool;
    /**
     * Static defaults that readConfig overwrites. If the config file cannot be opened they stay as
     * they are, so websocketURL remains empty and main exits.
     */
    private static String serverCode = "";
    private static String websocketURL = "";
    /**
     * Size of the pool created in init; each incoming PDU is processed on one of these threads.
     */
    private static int threadCount = 10;
    private static String callTopic = "nmsalerts";
    
    /**
     * Parsed by GenericAddress.parse in init, where the resulting address type (UDP or otherwise)
     * decides which transport is built.
     */
    private static String listenAddressURL = "";
        
    /**
     * Order matters: logging is configured before readConfig so that its errors reach the log, and
     * the URL check needs readConfig to have run. An empty URL, which also results when the config
     * file cannot be read, ends the process with status 0.
     */
    public static void main(String[] args) {
        Log4jPropertyConfigurator();
        readConfig();
        logger.info("main in While Loop : , Version : " + new VersionInfo().getVersioninfo());
        logger.info("*****************************************************************************************");   
        if(websocketURL.isEmpty()){
            logger.warn("No Websocket Server Address defined");
            System.exit(0);
        }
        new SNMPTrapReceiver().run();
    }
    
    /**
     * Any failure, such as a missing XML file, is ignored, and log4j keeps whatever configuration
     * it already had.
     */
    public static void Log4jPropertyConfigurator() {
        try {
            DOMConfigurator.configure("/etc/coraltelecom/SNMPTrapReceiverLog4j.xml");
        } catch (Exception ex) {
        }
    }
    
    /**
     * Each property falls back to its default when absent, e.g. a file without
     * snmp.receiverthreads gives 10 threads. A non-numeric thread count throws at parseInt, so
     * snmp.topic is never read and callTopic keeps its earlier value; the exception is only
     * logged.
     */
    private static void readConfig() {
        Properties prop = new Properties();
        InputStream input = null;
        try {
            String filePath = "/etc/coraltelecom/callserver.manager.conf";
            input = new FileInputStream(filePath);
            prop.load(input);
            serverCode = prop.getProperty("servercode", "");
            listenAddressURL = prop.getProperty("snmp.listenaddressurl", "udp:0.0.0.0/162");
            websocketURL = prop.getProperty("snmp.websocketaddress", "http://127.0.0.1:8989/sendEvent");
            threadCount = Integer.parseInt(prop.getProperty("snmp.receiverthreads", "10"));
            callTopic = prop.getProperty("snmp.topic", "nmsalerts");
        } catch (Exception ex) {
            logger.error(ex);
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception ex) {
                logger.error(ex);
            }
        }
    }

    /**
     * This method will listen for traps and response pdu's from SNMP agent.
     */
    private void run() {
        // init catches its own exceptions, so if it fails before snmp is assigned, snmp is still
        // null and the call below throws. This catch logs that case, and no responder is
        // registered.
        try {
            init();
            /*
             * The "snmp" object is created and listening (in init) before
             * the CommandResponder is added.
             */
            snmp.addCommandResponder(this);
        } catch (Exception ex) {
            logger.error("Error in run " + ex.getMessage(), ex);
        }//end of catch
    }//end of run

    /**
     * This method will do the majority of work on creating Snmp object and
     * threadPool object.
     */
    private void init() {
        try {
            /*
             * The threadPool is passed to MultiThreadedMessageDispatcher, so
             * PDU's are processed in the pool's threads.
             */
            threadPool = ThreadPool.create("Trap", threadCount);
            // Wrapping a plain dispatcher makes message decoding and processPdu calls run on the
            // pool threads rather than on the transport's own thread.
            dispatcher = new MultiThreadedMessageDispatcher(threadPool, new MessageDispatcherImpl());

            /*
             * To change the port on which the SNMP agent listens add /port at
             * the end of the address.
             */
            listenAddress = GenericAddress.parse(listenAddressURL);

            // A TCP address reaches the else branch; an address of any other type fails the cast
            // there and is logged by the generic catch.
            TransportMapping<?> transportMapping = null;
            /**
             * The type of the listen address decides the type of Transport:
             * UDP addresses use DefaultUdpTransportMapping, anything else
             * DefaultTcpTransportMapping
             */
            if (listenAddress instanceof UdpAddress) {
                transportMapping = new DefaultUdpTransportMapping((UdpAddress) listenAddress);
            } else {
                transportMapping = new DefaultTcpTransportMapping((TcpAddress) listenAddress);
            }
            // The USM gets a freshly generated local engine ID and engine boots of 0.
            // addDefaultProtocols returns the shared SecurityProtocols singleton, so the privacy
            // protocols added below on that same instance are visible to this USM.
            USM usm = new USM(SecurityProtocols.getInstance().addDefaultProtocols(), new OctetString(MPv3.createLocalEngineID()), 0);
            // All USM supported privacy protocols must be added to SecurityProtocols
            SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES192());
            SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES256());
            SecurityProtocols.getInstance().addPrivacyProtocol(new Priv3DES());
            // Enable engine discovery on the USM
            usm.setEngineDiscoveryEnabled(true);
            // Register the USM as a security model
            SecurityModels.getInstance().addSecurityModel(usm);
            /*
             * Now create Snmp object on the transport
             */
            snmp = new Snmp(dispatcher, transportMapping);
            // Registering all three models lets the session decode v1, v2c and v3 messages; MPv3
            // is bound to the USM built above.
            snmp.getMessageDispatcher().addMessageProcessingModel(new MPv1());
            snmp.getMessageDispatcher().addMessageProcessingModel(new MPv2c());
            snmp.getMessageDispatcher().addMessageProcessingModel(new MPv3(usm));
            String username = "<SNMP_USERNAME>";
            String authpassphrase = "<SNMP_AUTH_PASSPHRASE>";
            String privacypassphrase = "<SNMP_PRIVACY_PASSPHRASE>";
            // Registers one v3 user with MD5 authentication and AES-128 privacy, so v3 traps sent
            // under this user name with matching keys can be authenticated and decrypted.
            snmp.getUSM().addUser(new OctetString(username),
                    new UsmUser(new OctetString(username),
                            AuthMD5.ID,
                            new OctetString(authpassphrase),
                            PrivAES128.ID,
                            new OctetString(privacypassphrase)));
            // Called last, after the dispatcher, models and user are in place, so no message
            // arrives before the session is able to decode it.
            snmp.listen();
        } catch (UnknownHostException ex) {
            logger.error("Error in init() " + ex.getMessage(), ex);
        } catch (IOException ex) {
            logger.error("Error in init() " + ex.getMessage(), ex);
        } catch (Exception ex) {
            logger.error("Error in init() " + ex.getMessage(), ex);
        }
    }//end of init

    /**
     * This method will be called whenever a PDU is received on the given port
     * specified in the listen() method
     */
    @Override
    public void processPdu(CommandResponderEvent crEvent) {
        try {
            // -1 marks "not found yet"; an event is posted only if both values are above -1 once
            // all bindings are scanned. These are locals, so concurrent calls on different pool
            // threads share no per-trap state.
            int switchPortNumber = -1;
            int portStatus = -1;
            PDU pdu = crEvent.getPDU();
            String sourceAddress = (crEvent.getPeerAddress() != null) ? crEvent.getPeerAddress().toString() : "";
            if (!sourceAddress.isEmpty()) {
                sourceAddress = sourceAddress.split("/")[0];
            }
            // The version-specific blocks only log header fields; the extraction below is the same
            // for every PDU type.
            if (pdu.getType() == PDU.V1TRAP) {
                PDUv1 pduV1 = (PDUv1) pdu;
                logger.info("");
                logger.info("===== NEW SNMP 1 TRAP RECEIVED ====");
                logger.info("agentAddr " + pduV1.getAgentAddress().toString());
                logger.info("enterprise " + pduV1.getEnterprise().toString());
                logger.info("timeStam" + String.valueOf(pduV1.getTimestamp()));
                logger.info("genericTrap" + String.valueOf(pduV1.getGenericTrap()));
                logger.info("specificTrap " + String.valueOf(pduV1.getSpecificTrap()));
                logger.info("snmpVersion " + String.valueOf(PDU.V1TRAP));
                logger.info("communityString ****");
            } else if (pdu.getType() == PDU.TRAP) {
                logger.info("");
                logger.info("===== NEW SNMP 2/3 TRAP RECEIVED ====");
                logger.info("errorStatus " + String.valueOf(pdu.getErrorStatus()));
                logger.info("errorIndex " + String.valueOf(pdu.getErrorIndex()));
                logger.info("requestID " + String.valueOf(pdu.getRequestID()));
                logger.info("snmpVersion " + String.valueOf(PDU.TRAP));
                logger.info("communityString ****");
            }
            Vector<? extends VariableBinding> varBinds = pdu.getVariableBindings();
            // A trap with no bindings logs only its header and ends in the "Unable To Catch Trap"
            // branch.
            if (varBinds != null && !varBinds.isEmpty()) {
                Iterator<? extends VariableBinding> varIter = varBinds.iterator();
                StringBuilder resultset = new StringBuilder();
                resultset.append("-----");
                while (varIter.hasNext()) {
                    VariableBinding vb = varIter.next();
                    String syntaxstr = vb.getVariable().getSyntaxString();
                    int syntax = vb.getVariable().getSyntax();
                    logger.info("OID: " + vb.getOid());
                    logger.info("Value: " + vb.getVariable());
                    logger.info("syntaxstring: " + syntaxstr);
                    logger.info("syntax: " + syntax);
                    logger.info("------");
                    try {
                        // The length test requires more than the 19-character prefix, i.e. an
                        // instance suffix: ...2.2.1.1.3 has length 21 and passes. Its value is
                        // taken as the port number, and continue skips the status checks for this
                        // binding.
                        if (vb.getOid().toString().startsWith("1.3.6.1.2.1.2.2.1.1") && vb.getOid().toString().length() > 20) {
                            if (!vb.getVariable().toString().isEmpty()) {
                                switchPortNumber = Integer.parseInt(vb.getVariable().toString());
                                logger.info("switchPortNumber : " + switchPortNumber);
                                continue;
                            }
                        }
                    } catch (Exception ex) {
                        logger.error("Error in processPdu(), Fetching Port Number" + ex.getMessage(), ex);
                    }
                    try {
                        // A status is only taken after a port number was seen, so the port binding
                        // must come earlier in the trap. With switchPortNumber 3, OID ...2.2.1.8.3
                        // matches, and its value, e.g. 2, becomes portStatus.
                        if (vb.getOid().toString().startsWith("1.3.6.1.2.1.2.2.1.8") && vb.getOid().toString().length() > 20) {
                            if (switchPortNumber > -1) {
                                if(vb.getOid().toString().startsWith("1.3.6.1.2.1.2.2.1.8." + Integer.toString(switchPortNumber))){
                                    portStatus = Integer.parseInt(vb.getVariable().toString());
                                    logger.info("portStatus : " + portStatus);
                                    continue;
                                }else{
                                    // A status OID for a different port is only logged here, and
                                    // the binding then still goes through the enterprise checks
                                    // below.
                                    logger.info("Unable To Found portStatus : " + portStatus);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        logger.error("Error in processPdu(), Fetching Port Status" + ex.getMessage(), ex);
                    }
                    // The enterprise branch runs only while no status has been found. It takes the
                    // port number from the value and fixes the status from the OID: 0 for the
                    // ...28 prefix, 1 for the ...36 prefix. A later matching binding can overwrite
                    // a port number set earlier.
                    if(portStatus == -1){
                        try {
                            if (vb.getOid().toString().startsWith("1.3.6.1.4.1.46634.1.3.1.1.28")) {
                                if (vb.getOid().toString().length() > 20) {
                                    if (!vb.getVariable().toString().isEmpty()) {
                                        switchPortNumber = Integer.parseInt(vb.getVariable().toString());
                                        portStatus = 0;
                                        logger.info("switchPortNumber : " + switchPortNumber + ", portStatus : " + portStatus);
                                    }
                                }
                            } else if (vb.getOid().toString().startsWith("1.3.6.1.4.1.46634.1.3.1.1.36")) {
                                if (vb.getOid().toString().length() > 20) {
                                    if (!vb.getVariable().toString().isEmpty()) {
                                        switchPortNumber = Integer.parseInt(vb.getVariable().toString());
                                        portStatus = 1;
                                        logger.info("switchPortNumber : " + switchPortNumber + ", portStatus : " + portStatus);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            logger.error("Error in processPdu(), Fetching Port Number" + ex.getMessage(), ex);
                        }
                    }
                }//end of while
            }
            logger.info("==== TRAP END ===");
            logger.info("");
            // Example: bindings giving port 3 and status 1 produce an event with number "3", state
            // "1" and the sender's host as name.
            if (switchPortNumber > -1  && portStatus > -1) {
                logger.info("Switch port number & port status found.");
                ObjectMapper objectMapper = new ObjectMapper();
                try {
                    SIPEvent message = new SIPEvent();
                    // Fields with no source in a trap are set to empty strings; stateTime is the
                    // local receive time in milliseconds.
                    message.setUuid("");
                    message.setTopic(callTopic);
                    message.setSubTopic("");
                    message.setNumber(Integer.toString(switchPortNumber));
                    message.setName(sourceAddress);
                    message.setState(Integer.toString(portStatus));
                    message.setTalkingToName("");
                    message.setTalkingToNumber("");
                    message.setStateTime(System.currentTimeMillis());
                    String json = objectMapper.writeValueAsString(message);
                    logger.info(json);
                    sendPost(json);               
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                logger.info("Unable To Catch Trap");
            }
        } catch (Exception ex) {
            logger.error("Error in processPdu() " + ex.getMessage(), ex);
        }
    }//end of processPDU

    /**
     * Posts to the configured URL with a new default client per call; try-with-resources closes
     * the response and the client even when reading the body fails. The response body is only
     * logged, and errors are logged and not rethrown, so processPdu carries on.
     */
    private void sendPost(String data) {
        try {
            HttpPost post = new HttpPost(websocketURL);
            StringEntity requestEntity = new StringEntity(data, ContentType.APPLICATION_JSON);
            post.setEntity(requestEntity);
            try(CloseableHttpClient httpClient = HttpClients.createDefault();
                CloseableHttpResponse response = httpClient.execute(post)) {
                logger.info(EntityUtils.toString(response.getEntity()));
            } catch (Exception ex) {
                logger.error("Error while sending data to websocket server " + ex.getMessage(), ex);
            }
        } catch (Exception ex) {
            logger.error("Error in sendPost() " + ex.getMessage(), ex);
        }
    }
}
