/*
 * Keeps an in-memory picture of the switch in step with the local PostgreSQL databases, the
 * cluster INI file and the running SIP services. loadExtensions is the startup path. It empties
 * four service repositories, reads app.config into static fields, and copies extensions, nodes,
 * RLU servers, priority holders and callback limits from the switch database. It then marks
 * extensions online from kamctl output and reads the cluster file. Other methods read the static
 * fields it fills, so LoadAppConfig must run before anything that compares against serverCode.
 * Most other methods open their own connection to the local switch database for one query or
 * write, and the SNMP and INI helpers resolve this host's name and addresses.
 */
package com.welrozo.helper;

import com.welrozo.WebSocketServer;
import com.welrozo.entities.ActiveChannels;
import com.welrozo.entities.ControlRluServer;
import com.welrozo.entities.Extension;
import com.welrozo.models.Channel;
import com.welrozo.models.PostMessage;
import com.welrozo.models.Registration;
import com.welrozo.services.ActiveChannelsService;
import com.welrozo.services.CallBackService;
import com.welrozo.services.ControlRluServerService;
import com.welrozo.services.ExtensionService;
import com.welrozo.services.NodeConfigurationService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;
import org.ini4j.Ini;
import org.ini4j.IniPreferences;
import org.ini4j.Profile;
import org.snmp4j.CommunityTarget;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.stereotype.Service;

/**
 * Spring manages this as a bean; instance methods use the injected services, while static methods
 * can touch only the static fields and their own database connections.
 */
@Service
public class Switch {

    //region Local Variables
    public static String defaultIP;
    /**
     * Written only in the failure branch of updateLastVia, where it is reset to empty text.
     */
    public static String lastViaPublicIP;
    public static String lastVia;
    /**
     * Taken from CLUSTER/SBC_USERS_PORT, with "5060" used when that key is missing or empty.
     */
    public static String port;
    /**
     * Maps each value of the INI PUBLICIP section to its key; loadProperties only adds to it, so a
     * repeated load keeps old entries and a repeated value keeps the last key seen.
     */
    public static Map<String, String> listPublicIP = new HashMap<>();
    /**
     * Node IPs of peer servers that share a profile with this server; allIpForSync sets it to null
     * when there are none, so readers must check for null before the array is used.
     */
    public static String[] listETH1;
    /**
     * Both callback limits come from pbx.m_systemconfigs during loadExtensions; when that table
     * has several rows the last row read wins.
     */
    public static int __maxCallBackTry = 0;
    public static int __noOfOldDayCallBack = 1;
    /**
     * Read from app.config with "s1" as fallback; loadExtensions compares node rows against it and
     * allIpForSync binds it into its query, so it must be loaded first.
     */
    public static String serverCode = "";
    public static String sipserverinfo = "";
    public static String sbcip = "";
    public static int callbackport = 0;
    /**
     * Starts true here, but LoadAppConfig assigns false when the rlumode key is absent, so after a
     * successful config load the default is false.
     */
    public static boolean rlumode = true;
    /**
     * True only when the hasMultipleIP property is exactly "1".
     */
    public static boolean hasMultipleIP = false;
    public static boolean sbcgateway = false;
    public static String myETH1 = "";
    /**
     * Both come from the CLUSTER section of the cluster file, read in LoadNodes.
     */
    public static int amqMode = 0;
    public static int apiReadTimeout = 0;
    /**
     * Set from the local host in LoadNodes; it stays empty until then.
     */
    public static String hostName = "";
    /**
     * Null until LoadAppConfig runs; the property fallback is 900000.
     */
    public static Long checkBackupStatusInterval;
    public static String myETH0 = "";
    public static int keepCallBackFor = 3;
    public static String domain = "";
    public static int enableCallBackHA = 0;
    public static long cleanConfirmedChannelsAfter = 120;
    /**
     * The three lists are rebuilt on each load as comma-joined, dash-wrapped IPs; the loop that
     * builds them shows an example.
     */
    public static String cscfIPList = "";
    public static String trunkIPList = "";
    public static String featureIPList = "";
    public static int enableAgentRealTime = 0;
    /**
     * When empty, creatingBillingRecord skips publishing and only deletes the channel row.
     */
    public static String activeAMQUrlForCDR = "";
    public static int parallelThreads = 0;
    public static int dbThreads = 0;
    //endregion
    // Initialize Log4j logs
    private final static Logger logger = Logger.getLogger(Switch.class);
    /**
     * The four injected services expose dataRepository, which loadExtensions clears and then
     * refills through the services' addNew methods.
     */
    @Autowired
    ExtensionService extensions;
    @Autowired
    ActiveChannelsService channelsService;
    @Autowired
    CallBackService callBackService;
    @Autowired
    ControlRluServerService rluServer;
    @Autowired
    NodeConfigurationService nodeConfiguration;

    /**
     * Deserialises a JSON channel message and hands it to the channel service; any parse or update
     * error is logged and swallowed, so the caller never sees a failure.
     */
    public void handleChannelMessage(String _decodeMessage) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            logger.info(MessageFormat.format("Received channel message from own queue {0}. Going to call update data method.", _decodeMessage));
            // readValue throws rather than returning null on bad JSON, so such input goes straight
            // to the catch.
            Channel objChannel = mapper.readValue(_decodeMessage, Channel.class);
            if (objChannel != null) {
                channelsService.updateData(objChannel);
            }

        } catch (Exception ex) {
            logger.error(MessageFormat.format("Error in processing channel message. Error {0}.", ex.getLocalizedMessage()), ex);

        }
    }

    /**
     * Runs an update on recovery that sets profile_name to its own value for rows of the given
     * profile, so no stored value changes; the affected row count is not returned.
     */
    public void sendProfileData(String profileName) {
        // DriverManagerDataSource opens a fresh connection per query and does not pool, and every
        // method in this class builds its own instance the same way.
        DriverManagerDataSource dsSwitch = new DriverManagerDataSource();
        dsSwitch.setDriverClassName("org.postgresql.Driver");
        dsSwitch.setUrl("jdbc:postgresql://127.0.0.1:5432/switch");
        dsSwitch.setUsername("postgres");
        dsSwitch.setPassword("");
        logger.info(MessageFormat.format("Sending Channels for rlu:{0} ", profileName));
        JdbcTemplate jdbcSwitch = new JdbcTemplate(dsSwitch);
        jdbcSwitch.update("update  recovery set profile_name = profile_name where profile_name=?", profileName);

    }

    /**
     * Returns registration rows from the location table for the extensions that belong to each RLU
     * code, in code order and sorted by username within each code.
     */
    public List<Registration> getRegistrations(String[] rluCodes) {
        List<Registration> registrations = new ArrayList<>();
        try {
            DriverManagerDataSource dsSwitch = new DriverManagerDataSource();
            dsSwitch.setDriverClassName("org.postgresql.Driver");
            dsSwitch.setUrl("jdbc:postgresql://127.0.0.1:5432/switch");
            dsSwitch.setUsername("postgres");
            dsSwitch.setPassword("");

            JdbcTemplate jdbcSwitch = new JdbcTemplate(dsSwitch);

            // Counts only non-empty codes, so the first real code gets the wider query even when
            // empty entries precede it.
            int i = 0;
            for (String rlu : rluCodes) {
                if (rlu.isEmpty())
                    continue;
                String sql = "";
                Object[] params;
                // For codes ["", "rlu1", "rlu2"], "" is skipped, rlu1 uses COALESCE(rlucode,
                // 'rlu1') so extensions with no rlucode also join it, and rlu2 uses the '----'
                // fallback so null rlucode rows no longer match.
                if (i == 0) {
                    sql = "select a.* from location a inner join pbx.extensions b on a.username = b.extension where COALESCE(b.rlucode,?) = ? order by a.username";
                    params = new Object[]{rlu, rlu};
                } else {
                    sql = "select a.* from location a inner join pbx.extensions b on a.username = b.extension where COALESCE(b.rlucode,'----') = ? order by a.username";
                    params = new Object[]{rlu};
                }

                i++;
                logger.info(sql);
                // queryForList returns one map per row keyed by column name.
                List<Map<String, Object>> registrationData = jdbcSwitch.queryForList(sql, params);

                for (Map<String, Object> row : registrationData) {
                    Registration data = new Registration();
                    // Text columns that are null in the database become empty strings.
                    data.rUid = row.get("ruid") != null ? row.get("ruid").toString() : "";
                    data.userName = row.get("username") != null ? row.get("username").toString() : "";
                    data.domain = row.get("domain") != null ? row.get("domain").toString() : "";
                    data.contact = row.get("contact") != null ? row.get("contact").toString() : "";
                    data.received = row.get("received") != null ? row.get("received").toString() : "";

                    data.path = row.get("path") != null ? row.get("path").toString() : "";
                    data.expires = row.get("expires") != null ? row.get("expires").toString() : "";
                    // A null q becomes -1.0 rather than 0.
                    data.q = Float.parseFloat(row.get("q") != null ? row.get("q").toString() : "-1");
                    data.callId = row.get("callid") != null ? row.get("callid").toString() : "";

                    data.cSeq = Integer.parseInt(row.get("cseq") != null ? row.get("cseq").toString() : "");
                    data.lastModified = row.get("last_modified") != null ? row.get("last_modified").toString() : "";
                    // The integer flag columns fall back to 0 when null.
                    data.flags = Integer.parseInt(row.get("flags") != null ? row.get("flags").toString() : "0");
                    data.cFlags = Integer.parseInt(row.get("cflags") != null ? row.get("cflags").toString() : "0");

                    data.userAgent = row.get("user_agent") != null ? row.get("user_agent").toString() : "";
                    // The socket column is never copied; every Registration gets empty text here.
                    data.socket = "";
                    data.methods = Integer.parseInt(row.get("methods") != null ? row.get("methods").toString() : "0");
                    data.instance = row.get("instance") != null ? row.get("instance").toString() : "";

                    data.regId = Integer.parseInt(row.get("reg_id") != null ? row.get("reg_id").toString() : "0");
                    data.serverId = Integer.parseInt(row.get("server_id") != null ? row.get("server_id").toString() : "0");
                    data.connectionId = Integer.parseInt(row.get("connection_id") != null ? row.get("connection_id").toString() : "0");
                    data.keepalive = Integer.parseInt(row.get("keepalive") != null ? row.get("keepalive").toString() : "0");
                    data.partition = Integer.parseInt(row.get("partition") != null ? row.get("partition").toString() : "0");

                    registrations.add(data);
                }
            }

            // Any exception stops the loop and the catch returns whatever rows were gathered
            // before it.
            return registrations;
        } catch (Exception e) {
            logger.error(e);
        }
        return registrations;
    }

    /**
     * Ends all calls on one SIP profile: it finds matching channels, asks the SIP server to kill
     * each, waits, then removes their rows from switch.channels and coralapps.members.
     */
    public void cleanChannels(String profileName) {

        try {
            DriverManagerDataSource dsSwitch = new DriverManagerDataSource();
            dsSwitch.setDriverClassName("org.postgresql.Driver");
            dsSwitch.setUrl("jdbc:postgresql://127.0.0.1:5432/switch");
            dsSwitch.setUsername("postgres");
            dsSwitch.setPassword("");

            // Membership rows live in a second local database, so a separate template is needed
            // for the members delete.
            DriverManagerDataSource dsCoralApps = new DriverManagerDataSource();
            dsCoralApps.setDriverClassName("org.postgresql.Driver");
            dsCoralApps.setUrl("jdbc:postgresql://127.0.0.1:5432/coralapps");
            dsCoralApps.setUsername("postgres");
            dsCoralApps.setPassword("");

            JdbcTemplate jdbcSwitch = new JdbcTemplate(dsSwitch);
            JdbcTemplate jdbcCoralApps = new JdbcTemplate(dsCoralApps);

            // Both patterns are bound as parameters; the query returns every column of each
            // matching channel.
            String sql = "select * from channels where name like ? or name like ? ";

            // For profile "rlu1" the patterns are "%internal_rlu1/%" and "%external_rlu1/%". In
            // LIKE, the underscore matches any single character.
            List<Map<String, Object>> channels = jdbcSwitch.queryForList(sql,
                    new StringBuilder("%internal_").append(profileName).append("/%").toString(),
                    new StringBuilder("%external_").append(profileName).append("/%").toString());
            // One client serves every kill request in this call.
            XmlRPCClient sipServerAPI = new XmlRPCClient();
            for (Map<String, Object> channel : channels) {
                String uuid = channel.get("uuid").toString();
                String name = channel.get("name").toString();

                // executeCommandAsync returns without waiting, so the loop only queues the
                // uuid_kill requests.
                sipServerAPI.executeCommandAsync("freeswitch.api", "uuid_kill", uuid);
                logger.info(MessageFormat.format("Dropping Channel rlu:{0}, uuid:{1}, name:{2} ", profileName, uuid, name));
            }

            // The database rows are deleted only after a fixed 3000 ms pause that follows the last
            // queued kill.
            Thread.sleep(3000);
            // This loop reuses the list read before the kills, so channels that appear during the
            // pause are left alone.
            for (Map<String, Object> channel : channels) {
                String uuid = channel.get("uuid").toString();
                String name = channel.get("name").toString();

                jdbcSwitch.update("delete from channels where uuid = ?", uuid);
                // members.session_uuid is matched against the channel uuid, linking the two
                // databases.
                jdbcCoralApps.update("delete from members where session_uuid = ?", uuid);

                logger.info(MessageFormat.format("Cleaning Channel rlu:{0}, uuid:{1}, name:{2} ", profileName, uuid, name));
            }

        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Startup synchronisation: every step is wrapped so a failure is logged and later steps still
     * run, except that a failure while loading extensions skips the nested node, RLU, priority and
     * system-config steps too.
     */
    public void loadExtensions() {

//=======================removed all persits data while initialization==============================================
        logger.info("Starting data synchronization");
        // All four in-memory repositories are emptied first, so everything after this point
        // reloads from scratch.
        channelsService.dataRepository.deleteAll();
        extensions.dataRepository.deleteAll();
        callBackService.dataRepository.deleteAll();
        rluServer.dataRepository.deleteAll();

        logger.info("Existing data cleaned");
        //======================Load App config detail  in memory===========================================================
        try {
            logger.info("Starting load app config information");
            // Must come before the node loop and LoadNodes, which read serverCode and other fields
            // it sets.
            LoadAppConfig();
            logger.info("Ending load app config information");

        } catch (Exception ex) {
            logger.error(new StringBuilder("Error in loading app config file.").append(ex.getMessage()).toString(), ex);
        }

        //=====================Load Extension Details========================================================
        try {
            DriverManagerDataSource dataSource = new DriverManagerDataSource();
            dataSource.setDriverClassName("org.postgresql.Driver");
            dataSource.setUrl("jdbc:postgresql://127.0.0.1:5432/switch");
            dataSource.setUsername("postgres");
            dataSource.setPassword("");
            JdbcTemplate data = new JdbcTemplate(dataSource);
            // The view row includes contact, registration and profile columns; nulls in the
            // coalesced ones become empty text or zero.
            List<Map<String, Object>> rows = data.queryForList("select extension,name,extension_type,ext_groupid,featurecode,coalesce(rlucode,'') rlucode,did_number,dod_number \r\n" +
                    ",dnd,vm,intercom,local,std,isd,fwd_no_ans,fwd_busy,fwd_all,coalesce(contact,'') contact,coalesce(REGISTEREDIP,'') REGISTEREDIP,coalesce(registeredport,'0') registeredport,coalesce(datavalue,'') datavalue,coalesce(maxchannel,0) maxchannel,coalesce(company,'') as company,coalesce(department,'') as department,coalesce(designation,'') as designation,\r\n" +
                    "coalesce(accountcode,'') as accountcode,coalesce(location,'') as location from pbx.v_extensionforstatemachine");

            for (Map<String, Object> row : rows) {
                // Rows without an extension number are skipped.
                if (row.get("extension") != null) {
                    String message = MessageFormat.format("Configuration loaded for extension : {0} ", row.get("extension").toString());
                    logger.info(message);
                    // Arguments are positional and must match the order of
                    // ExtensionService.addNew; numeric columns that are not coalesced are parsed
                    // directly from their text.
                    extensions.addNew(row.get("extension") != null ? row.get("extension").toString() : "",
                            row.get("name") != null ? row.get("name").toString() : "",
                            row.get("extension_type") != null ? row.get("extension_type").toString() : "",
                            (row.get("featurecode") != null ? Integer.parseInt(row.get("featurecode").toString()) : 0),
                            row.get("ext_groupid") != null ? row.get("ext_groupid").toString() : "",
                            row.get("rlucode").toString(),
                            row.get("did_number").toString(), row.get("dod_number").toString(),
                            Integer.parseInt(row.get("dnd").toString()),
                            Integer.parseInt(row.get("vm").toString()), Integer.parseInt(row.get("intercom").toString()),
                            Integer.parseInt(row.get("local").toString()), Integer.parseInt(row.get("std").toString()),
                            Integer.parseInt(row.get("isd").toString()),
                            Long.parseLong(row.get("fwd_no_ans").toString()), Long.parseLong(row.get("fwd_busy").toString()),
                            Long.parseLong(row.get("fwd_all").toString()), row.get("contact").toString(), row.get("REGISTEREDIP").toString(), Integer.parseInt(row.get("registeredport").toString()), row.get("datavalue").toString(), Integer.parseInt(row.get("maxchannel").toString()), row.get("company").toString(), row.get("department").toString(), row.get("designation").toString(), row.get("accountcode").toString(), row.get("location").toString());
                }
            }
            //=====================Load Node Details======================================================
            try {
                // One row per cluster node; coalesce turns missing codes and IPs into empty text
                // and nodeid into 0.
                List<Map<String, Object>> nodeData = data.queryForList("select id,coalesce(servercode,'')servercode,coalesce(nodeid,0) nodeid,\r\n" +
                        "coalesce(nodeip,'') nodeip,coalesce(nodename,'') nodename,\r\n" +
                        "coalesce(ipaddress,'')ipaddress from pbx.m_nodeconfiguration");

                for (Map<String, Object> node : nodeData) {
                    nodeConfiguration.addNew(Long.parseLong(node.get("id").toString()),
                            node.get("servercode").toString(), Integer.parseInt(node.get("nodeid").toString()),
                            node.get("nodeip").toString(), node.get("nodename").toString(), node.get("ipaddress").toString());

                    // The row whose servercode equals this server's code supplies its own
                    // addresses: ipaddress becomes myETH0 and nodeip becomes myETH1.
                    if (node.get("servercode").toString().equals(serverCode)) {
                        myETH0 = node.get("ipaddress").toString();
                        myETH1 = node.get("nodeip").toString();
                        logger.info(MessageFormat.format("My ETH1 Ip : {0} & ETH0 Ip is : {1}", myETH1, myETH0));
                    }
                }
            } catch (Exception ex) {
                logger.error(new StringBuilder("Error in loading node details ").append(ex.getMessage()).toString(), ex);
            }
            //=====================Load Rlu Server Details======================================================
            try {
                // Each list is reset to a single comma so a reload does not append to the previous
                // contents.
                cscfIPList = ",";
                trunkIPList = ",";
                featureIPList = ",";
                // Rows with a null or empty rlucode are excluded by the where clause.
                List<Map<String, Object>> rluServerData = data.queryForList("select id,coalesce(rlucode,'') rlucode,coalesce(ctrlwithcurrentserver,false) ctrlwithcurrentserver,\r\n" +
                        "coalesce(currentstatus,'') currentstatus,\r\n" +
                        "coalesce(virtualip,'') virtualip,coalesce(ipaddress,'') ipaddress,routerid,\r\n" +
                        "coalesce(preempt,false) preempt,\r\n" +
                        "coalesce(updateflag,false) updateflag,coalesce(rlutype,'') rlutype,coalesce(sgwip,'') sgwip,coalesce(extraip,'') extraip,\r\n" +
                        "coalesce(subnet,'') subnet,coalesce(msf_ip,'') msf_ip,\r\n" +
                        "coalesce(msf_sgwip,'') msf_sgwip,coalesce(rlu_status_ip,'') rlu_status_ip,coalesce(msf_ip_port,0) msf_ip_port,\r\n" +
                        "coalesce(msf_sgwip_port,0) msf_sgwip_port,recordupdatedon\r\n" +
                        "from pbx.m_control_rluserver where coalesce(rlucode,'') <> ''");

                for (Map<String, Object> rlu : rluServerData) {
                    // Spring's row maps look keys up without regard to case, so mixed-case keys
                    // such as rluCode match the lowercase column names.
                    rluServer.addNew(Long.parseLong(rlu.get("id").toString()), rlu.get("rluCode").toString(),
                            rlu.get("currentStatus").toString(), rlu.get("virtualIp").toString(),
                            rlu.get("ipAddress").toString(), Integer.parseInt(rlu.get("routerid").toString()),
                            Boolean.parseBoolean(rlu.get("preempt").toString()), Boolean.parseBoolean(rlu.get("ctrlwithcurrentserver").toString()),
                            Boolean.parseBoolean(rlu.get("updateflag").toString()), rlu.get("rlutype").toString(),
                            rlu.get("sgwip").toString(), rlu.get("extraip").toString(), rlu.get("subnet").toString(),
                            rlu.get("msf_ip").toString(), rlu.get("msf_sgwip").toString(), rlu.get("rlu_status_ip").toString(),
                            Integer.parseInt(rlu.get("msf_ip_port").toString()), Integer.parseInt(rlu.get("msf_sgwip_port").toString()),
                            rlu.get("recordupdatedon") != null ? rlu.get("recordupdatedon").toString() : "");

                    // With two servers whose virtual IPs are A and B, cscfIPList becomes
                    // ",,-A-,-B-"; an empty virtualIp still adds ",--".
                    cscfIPList += ",-" + rlu.get("virtualIp").toString() + "-";
                    featureIPList += ",-" + rlu.get("sgwip").toString() + "-";

                    // msf_ip and msf_sgwip go into the trunk list only when non-empty, so one
                    // server can add zero, one or two entries.
                    if (!rlu.get("msf_ip").toString().isEmpty())
                        trunkIPList += ",-" + rlu.get("msf_ip").toString() + "-";
                    if (!rlu.get("msf_sgwip").toString().isEmpty())
                        trunkIPList += ",-" + rlu.get("msf_sgwip").toString() + "-";
                }
            } catch (Exception ex) {
                logger.error(new StringBuilder("Error in loading rlu server ").append(ex.getMessage()).toString(), ex);
            }
            //=====================Find rlu server priority holder======================================================
            try {
                // For each profile, row_number ranks mappings by ascending priority and sno = 1
                // keeps the lowest number, giving that profile's server IP as the priority holder.
                List<Map<String, Object>> priorityData = data.queryForList("with cte as(\r\n" +
                        "select a.priority,coalesce(b.ipaddress,'')priorityHolder,a.servercode,coalesce(a.profile_name,'') rlucode,\r\n" +
                        "row_number() over(partition by a.profile_name order by priority asc) sno\r\n" +
                        "from pbx.m_profilemapping a\r\n" +
                        "inner join pbx.m_nodeconfiguration b on a.servercode = b.servercode\r\n" +
                        ")select * from cte where sno = 1;");

                for (Map<String, Object> priority : priorityData) {
                    String rluCode = priority.get("rlucode").toString();
                    // PostgreSQL folds the unquoted alias to lowercase, and the case-insensitive
                    // map lets this key still find it.
                    String priorityHolder = priority.get("priorityHolder").toString();

                    // Only the first stored RLU server with the code is updated; a profile with no
                    // loaded RLU server is skipped.
                    Optional<ControlRluServer> rluServerDetails = rluServer.dataRepository.findByRluCode(rluCode).stream().findFirst();
                    if (rluServerDetails.isPresent()) {
                        rluServerDetails.get().setPriorityHolder(priorityHolder);
                        rluServer.dataRepository.save(rluServerDetails.get());
                    }
                }
            } catch (Exception ex) {
                logger.error(new StringBuilder("Error in updating priority holder ").append(ex.getMessage()).toString(), ex);
            }
            //=====================Call Back try detail======================================================
            try {
                // Every row is applied in turn, so with several rows the last one's values remain.
                List<Map<String, Object>> systemConfig = data.queryForList("select maxtry_callback,noofoldday_callback from pbx.m_systemconfigs");

                for (Map<String, Object> config : systemConfig) {
                    int maxCallBackTry = Integer.parseInt(config.get("maxtry_callback").toString());
                    int noOfOldDayCallBack = Integer.parseInt(config.get("noofoldday_callback").toString());
                    String message = MessageFormat.format("System configuration loaded maxtry_callback : {0}, noofoldday_callback : {1} ", maxCallBackTry, noOfOldDayCallBack);
                    logger.info(message);
                    __maxCallBackTry = maxCallBackTry;
                    __noOfOldDayCallBack = noOfOldDayCallBack;
                }

            } catch (Exception ex) {

                logger.error(new StringBuilder("Error in loading system config ").append(ex.getMessage()).toString(), ex);
            }

        } catch (Exception ex) {
            logger.error(new StringBuilder("Error in loading extension data ").append(ex.getMessage()).toString(), ex);
        }

        //=====================Load Registration Status==========================================================
        logger.info("Starting load registration");
        // Runs after extensions are loaded, because it updates their registration status by
        // number.
        FindOnLineNumbers();
        logger.info("Ending load registration");

        // get cluster configuration data.

        try {
            // The cluster INI path comes from WebSocketServer; an IOException here only prints the
            // stack trace.
            Ini ini = new Ini(new File(WebSocketServer.clusterConfiguration));
            Preferences configuration = new IniPreferences(ini);

            logger.info("Starting load node information");
            LoadNodes(configuration);
            logger.info("Ending load node information");

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads key=value pairs from the app config file into the static settings, using the fallback
     * shown when a key is missing.
     */
    private static void LoadAppConfig() {
        //Create Properties object
        Properties configuration = new Properties();
        InputStream input = null;

        try {
            //Create InputStream object
            input = new FileInputStream("/etc/welrozo/conf/app.config");

            //Load all the properties from this file
            configuration.load(input);
            // Assignments run in order, so a value that fails to parse stops the rest and later
            // fields keep their earlier values.
            serverCode = configuration.getProperty("servercode", "s1");
            callbackport = Integer.parseInt(configuration.getProperty("callbackport", "0"));
            // Boolean.parseBoolean yields true only for "true" in any case; anything else is
            // false.
            rlumode = Boolean.parseBoolean(configuration.getProperty("rlumode", "false"));
            sipserverinfo = configuration.getProperty("sipserverinfo", "");
            sbcgateway = Boolean.parseBoolean(configuration.getProperty("voipgateway", "false"));
            sbcip = configuration.getProperty("sbcip", "");
            hasMultipleIP = configuration.getProperty("hasMultipleIP", "0").equals("1");
            apiReadTimeout = Integer.parseInt(configuration.getProperty("apireadtimeout", "1000"));
            logger.info(new StringBuilder("promote : Load App Config() checkBackupStatus :").append(configuration.getProperty("checkBackupStatus", "900000")).toString());
            // Logged before parsing, so the raw text appears even when it fails to parse.
            checkBackupStatusInterval = Long.parseLong(configuration.getProperty("checkBackupStatus", "900000"));
            keepCallBackFor = Integer.parseInt(configuration.getProperty("keepCallBackFor", "3"));
            enableCallBackHA = Integer.parseInt(configuration.getProperty("enableCallBackHA", "0"));
            cleanConfirmedChannelsAfter = Long.parseLong(configuration.getProperty("cleanConfirmedChannelsAfter", "120"));
            enableAgentRealTime = Integer.parseInt(configuration.getProperty("enableAgentRealTime", "0"));
            activeAMQUrlForCDR = configuration.getProperty("activeamqurlforcdr", "");

        } catch (IOException ex) {
            logger.error(new StringBuilder("Error in loading app config file.").append(ex.getMessage()).toString(), ex);

        } catch (Exception ex) {
            logger.error(new StringBuilder("Error in loading app config file.").append(ex.getMessage()).toString(), ex);
        }

    }

    /**
     * Records the local host name and cluster-wide settings, refreshes the peer IP list, then
     * pushes each CSCF section's management virtual IP to the RLU server service.
     */
    private void LoadNodes(Preferences configuration) {
        try {
            // The host name comes from the local machine, not from the cluster file.
            InetAddress ip = InetAddress.getLocalHost();
            hostName = ip.getHostName();
            logger.info(MessageFormat.format("Current Host name : {0} ", hostName));

            int nodeCount = Integer.parseInt(configuration.node("CLUSTER").get("Nodes", "0"));
            amqMode = Integer.parseInt(configuration.node("CLUSTER").get("AMQ", "0"));
            domain = configuration.node("CLUSTER").get("DOMAIN", "");
            // Uses serverCode, so LoadAppConfig must already have run.
            allIpForSync();
            try {
                String key = "";
                String rluCode = "";
                String managementVirtualIp = "";
                // The number of CSCF sections to read; 0 or a missing key skips the loop.
                Long cscfCount = Long.parseLong(configuration.node("CLUSTER").get("CSCF", "0"));
                logger.info(new StringBuilder("CSCF Count : ").append(cscfCount).toString());
                // With CSCF=2 the sections read are CSCF-1 and CSCF-2, numbered from 1.
                for (Long i = 1L; i <= cscfCount; i++) {
                    key = String.format("CSCF-%d", i);
                    // Names are lowercased before the lookup, so the stored RLU codes are expected
                    // in lowercase.
                    rluCode = configuration.node(key).get("NAME", "").toLowerCase();
                    managementVirtualIp = configuration.node(key).get("IP", "");
                    logger.info(MessageFormat.format("RluCode : {0} & Management Virtual Ip Found {1}", rluCode, managementVirtualIp));
                    rluServer.updateManagementVirtualIp(managementVirtualIp, rluCode);

                }
            } catch (Exception ex) {
                logger.error(new StringBuilder("Error in Load Management Virtual Ip : ").append(ex.getMessage()).toString(), ex);
            }

        } catch (UnknownHostException ex) {
            logger.error(new StringBuilder("Error in LoadNodes : ").append(ex.getMessage()).toString(), ex);
        } catch (Exception ex) {
            logger.error(new StringBuilder("Error in LoadNodes : ").append(ex.getMessage()).toString(), ex);
        }
    }

    /**
     * Collects the node IPs of other servers that share any profile with this server and stores
     * them in listETH1.
     */
    public static void allIpForSync() {
        try {
            String ips = "";
            DriverManagerDataSource dataSource = new DriverManagerDataSource();
            dataSource.setDriverClassName("org.postgresql.Driver");
            dataSource.setUrl("jdbc:postgresql://127.0.0.1:5432/switch");
            dataSource.setUsername("postgres");
            dataSource.setPassword("");
            JdbcTemplate data = new JdbcTemplate(dataSource);

            // Self-joins profile mappings on profile name with a different server code, then takes
            // that other server's non-empty nodeip; a peer sharing two profiles appears twice.
            List<Map<String, Object>> systemConfig = data.queryForList("select c.nodeip\r\n" +
                            "from pbx.m_profilemapping a\r\n" +
                            "inner join pbx.m_profilemapping b on a.profile_name = b.profile_name and coalesce(a.servercode,'X') <> coalesce(b.servercode,'Y')\r\n" +
                            "inner join pbx.m_nodeconfiguration c on b.servercode = c.servercode\r\n" +
                            "where coalesce(a.servercode,'') = ? and coalesce(c.nodeip,'') <> ''",
                    new Object[]{serverCode});

            for (Map<String, Object> config : systemConfig) {

                // Commas go only between entries, so "A" then "B" gives "A,B".
                if (!ips.isEmpty()) {
                    ips += ",";
                }

                ips += config.get("nodeip");
                logger.info(MessageFormat.format("Adding to node list for realtime sync : {0} ", config.get("nodeip")));

            }

            // Splitting empty text gives one empty element, which is turned into null; on an
            // exception the previous array is kept.
            listETH1 = ips.split(",");
            if (listETH1.length == 1 && listETH1[0].isEmpty())
                listETH1 = null;

        } catch (Exception ex) {

            logger.error(new StringBuilder("Error in loading system config ").append(ex.getMessage()).toString(), ex);
        }
    }

    /**
     * Looks up a node's HOSTIP0 by matching NAME across the NODE-n sections; returns empty text
     * when nothing matches or the file cannot be read.
     */
    public static String getHostETH0IpByHostName(String hostName) {
        String eth0Ip = "";
        try {
            logger.info(MessageFormat.format("promote : Trying to find out eth0ip for host name {0}", hostName));
            Ini ini = new Ini(new File(WebSocketServer.clusterConfiguration));
            Preferences configuration = new IniPreferences(ini);

            int nodeCount = Integer.parseInt(configuration.node("CLUSTER").get("Nodes", "0"));
            // Sections are numbered from 1, so Nodes=3 checks NODE-1 to NODE-3.
            for (int i = 0; i < nodeCount; i++) {
                String key = String.format("NODE-%d", i + 1);
                String nodeName = configuration.node(key).get("NAME", "");
                // The loop does not stop on a match, so with duplicate names the last one wins.
                if (nodeName.equals(hostName)) {
                    eth0Ip = configuration.node(key).get("HOSTIP0", "");
                    logger.info(MessageFormat.format("promote : eth0Ip : {0} ", eth0Ip));
                }
            }

        } catch (Exception ex) {
            logger.error(new StringBuilder("promote : Error in getting eth0Ip.").append(ex.getMessage()).toString(), ex);
        }
        return eth0Ip;
    }

    /**
     * Runs the kamctl online listing through a shell and marks each reported number Registered in
     * the extension service.
     */
    public List<String> FindOnLineNumbers() {
        List<String> listOnlineNumbers = new ArrayList<>();
        String cmd = "sudo kamctl online";
        logger.info(new StringBuilder("Executing command : ").append(cmd).toString());
        String[] finalCommand;
        Process p;
        String str = "";
        String message;
        try {
            // The command is wrapped as /bin/sh -c so the whole string, including sudo, is parsed
            // by the shell.
            finalCommand = readFullCommand(cmd);

            p = Runtime.getRuntime().exec(finalCommand);
            logger.info(new StringBuilder("Executing command : ").append(finalCommand).toString());
            // The output is read while the process runs. Each output line is taken as
            // one registered extension number.
            logger.info("Starting to read data");
            BufferedReader buffer = new BufferedReader(
                    new InputStreamReader(p.getInputStream()));
            logger.info("Starting to read data");
            // Each line of standard output is treated as one extension number, in the order
            // printed.
            while ((str = buffer.readLine()) != null) {
                message = MessageFormat.format("Updating Status {0} Registered", str);
                logger.info(message);
                extensions.updateDefaultRegistrationStatus(str, "Registered");
                message = MessageFormat.format("extension {0} Registered", str);
                logger.info(message);
            }
            // Waits for the process to exit only after its output has been read to the end.
            p.waitFor();
        } catch (IOException ex) {
            logger.error(new StringBuilder("Error in FindSBCOnlineNumbers() ").append(ex.getMessage()).toString(), ex);
        } catch (InterruptedException e) {
            logger.error(new StringBuilder("Error in FindSBCOnlineNumbers() ").append(e.getMessage()).toString(), e);
        }
        return listOnlineNumbers;
    }

    /**
     * Returns the three-element argument array that makes the shell run the given command string.
     */
    public String[] readFullCommand(String cmd) {
        return new String[]{"/bin/sh", "-c", cmd};
    }

    //region Helper method to process RLU ByePass and Public IP mapping requests

    //Utility method to update Last Via IP for API
    public static synchronized void updateLastVia(String via) {
        // Sets the last Via address; synchronized so concurrent callers replace it one at a time.
        // The failure branch restores lastVia to defaultIP and clears lastViaPublicIP.
        try {
            lastVia = via;
            String message = MessageFormat.format("Public IP Updated to {0}", lastVia);
            logger.info(message);

        } catch (Exception E) {
            lastViaPublicIP = "";
            lastVia = defaultIP;
            String message = MessageFormat.format("Unable to update Public IP Updated {0}. Data reset to default {1}", via, lastVia);
            logger.error(message);
        }
    }

    //Utility method to load information from property file
    public static void loadProperties(String propertyFilePath, String hostIP) {
        // Loads SBC port, this host's default RLU IP and the public IP map from the cluster INI
        // file, using SNMP to learn this host's name from hostIP.
        Boolean hasPublicIP = false;
        try {
            //Load Properties from Cluster Configuration
            String hostName = getHostName(hostIP);
            // An unreadable file ends in the IOException catch, leaving port and defaultIP as they
            // were.
            Ini ini = new Ini(new File(propertyFilePath));
            // lastVia starts at loopback and stays there if no host name is found.
            lastVia = "127.0.0.1";
            Preferences configuration = new IniPreferences(ini);
            port = configuration.node("CLUSTER").get("SBC_USERS_PORT", "");
            // An empty SBC_USERS_PORT falls back to 5060.
            if (port.isEmpty()) {
                port = "5060";
            }

            //Identify default IP from current server
            if (hostName != null && !hostName.isEmpty()) {
                // The host name is used as an INI section name; a section without RLUVIP yields
                // empty text for both defaultIP and lastVia.
                defaultIP = configuration.node(hostName).get("RLUVIP", "");
                lastVia = defaultIP;
            } else {
                logger.error("Unable to retrieve hostname, exiting the application");
                // Without a host name the method logs an error and continues with loopback as
                // defaultIP.
                defaultIP = "127.0.0.1";
            }

            //Load Public IP mapping if defined
            try {
                // An absent or unreadable PUBLICIP section is handled by the catch, which only
                // logs it.
                Profile.Section section = ini.get("PUBLICIP");
                for (String optionKey : section.keySet()) {
                    hasPublicIP = true;
                    logger.info(MessageFormat.format("Mapping IP {0} to {1}", section.get(optionKey), optionKey));
                    // The value becomes the map key and the option name its value, so each
                    // configured address maps back to its label.
                    listPublicIP.put(section.get(optionKey), optionKey);
                }
            } catch (Exception E) {
                logger.info("No Public IP Defined");
            }

            if (!hasPublicIP) {
                logger.info("No public IP mapping found");
            }

        } catch (IOException e) {
            logger.error(e);

        }

    }

    //Fetch RLU Host name by IP
    private static String getHostName(String hostIP) {

        // Queries hostIP over SNMP and returns the sysName value; it returns null when the walk
        // yields no such entry and empty text when the walk throws.
        String hostName = "";
        CommunityTarget target = new CommunityTarget();
        target.setCommunity(new OctetString("public"));
        // SNMP goes to UDP port 161 with community "public", as SNMPv2c.
        // Two retries at 1.5 s allow about 4.5 s per request.
        target.setAddress(GenericAddress.parse(String.format("udp:%s/161", hostIP)));
        target.setRetries(2); // number of retries
        target.setTimeout(1500); // timeout in ms
        target.setVersion(SnmpConstants.version2c);
        try {

            // Walks the MIB-II system group and then picks sysName.0 from it; keys in the result
            // carry a leading dot.
            Map<String, String> result = doWalk("1.3.6.1.2.1.1", target);
            hostName = result.get(".1.3.6.1.2.1.1.5.0");

        } catch (IOException e) {
            logger.info(String.format("Unable to fetch hostname for : %s", hostIP), e);
        }
        return hostName;
    }

    // To Walk the SNMP Table.
    public static Map<String, String> doWalk(String tableOid, Target target) throws IOException {
        // Variable to store SNMP Table results
        Map<String, String> result = new TreeMap<>();
        // Establish transport mapping of SNMP
        TransportMapping<? extends Address> transport = new DefaultUdpTransportMapping();
        // A fresh UDP transport and session are made for each walk; listen must be called before
        // requests go out so replies are received.
        Snmp snmp = new Snmp(transport);
        transport.listen();
        // Create TreeUtils
        TreeUtils treeUtils = new TreeUtils(snmp, new DefaultPDUFactory());
        // Send SNMP requests
        List<TreeEvent> events = treeUtils.getSubtree(target, new OID(tableOid));
        // No events means nothing came back, and an empty map is returned.
        if (events == null || events.size() == 0) {
            logger.info("Unable to read data from SNMP Table");
            return result;
        }
        // Process events
        for (TreeEvent event : events) {
            if (event == null) {
                continue;
            }
            // Error events and empty or null bindings are skipped, so the result holds only values
            // that arrived.
            if (event.isError()) {
                String message = String.format("Error: table OID [%s] ", event.getErrorMessage());
                logger.info(message);
                continue;
            }
            VariableBinding[] varBindings = event.getVariableBindings();
            if (varBindings == null || varBindings.length == 0) {
                continue;
            }
            for (VariableBinding varBinding : varBindings) {
                if (varBinding == null) {
                    continue;
                }
                // The leading dot is added to each OID so keys read like ".1.3.6.1.2.1.1.5.0";
                // TreeMap keeps them in string order.
                result.put("." + varBinding.getOid().toString(), varBinding.getVariable().toString());
            }
        }
        // Closes the session and its transport once the results are collected.
        snmp.close();
        return result;
    }
    //endregion

    //region Utility Methods
    public int isDNDOpted(String number) {
        // Returns the DND flag of the final target of a call-forward-all chain starting at number,
        // or -1 when no extension is found or an error occurs.
        int isDNDOpted = -1;
        String lastCFANumber = "";
        DriverManagerDataSource dsSwitch = new DriverManagerDataSource();
        dsSwitch.setDriverClassName("org.postgresql.Driver");
        dsSwitch.setUrl("jdbc:postgresql://127.0.0.1:5432/switch");
        dsSwitch.setUsername("postgres");
        dsSwitch.setPassword("");

        try {
            JdbcTemplate jdbcSwitch = new JdbcTemplate(dsSwitch);
            // The recursive query follows fwd-all hops, lowering level by 1 at each hop; ordering
            // by level and taking one row picks the deepest hop, and the CYCLE clause stops loops.
            String sql = "With RECURSIVE rec(data,level) as(\r\n" +
                    " select data,0::int sno from pbx.extensions_services where service_code = 'fwd-all' and extension = ?\r\n" +
                    " UNION ALL select a.data,(level - 1)::int sno from pbx.extensions_services a\r\n" +
                    " JOIN rec ON a.extension = rec.data where a.service_code = 'fwd-all'\r\n" +
                    ") CYCLE data SET is_cycle USING path select data from rec order by level limit 1;";

            // If 100 forwards to 200 and 200 to 300, the rows are (200, 0) and (300, -1), so 300
            // is returned; with no fwd-all row the result is empty text.
            lastCFANumber = jdbcSwitch.query(sql, new Object[]{number}, new ResultSetExtractor<String>() {
                @Override
                public String extractData(ResultSet rs) throws SQLException, DataAccessException {
                    return rs.next() ? rs.getString("data") : "";
                }
            });

            // No forwarding means the original number is checked itself.
            if (lastCFANumber.isEmpty()) lastCFANumber = number;

            logger.info(MessageFormat.format("callback : checking dnd for number/forwaded number {0}.", lastCFANumber));

            // The DND value is read from the in-memory repository, not from the database, so it
            // reflects what loadExtensions or updateExtensionData last stored.
            Optional<Extension> extensionData = extensions.dataRepository.findByNumber(lastCFANumber).stream().findFirst();
            if (extensionData.isPresent()) {
                isDNDOpted = extensionData.get().getDnd();
            }

        } catch (Exception ex) {
            logger.error(new StringBuilder("Error in getting isDNDOpted data. Error -> ").append(ex.getMessage()).toString(), ex);
        }
        return isDNDOpted;
    }

    /**
     * Reloads one extension's routing and class-of-service fields from the database into the
     * extension service; the returned PostMessage is the freshly created one in every path.
     */
    public PostMessage updateExtensionData(String number) {
        PostMessage returnValue = new PostMessage();
        try {

            DriverManagerDataSource dataSource = new DriverManagerDataSource();
            dataSource.setDriverClassName("org.postgresql.Driver");
            dataSource.setUrl("jdbc:postgresql://127.0.0.1:5432/switch");
            dataSource.setUsername("postgres");
            dataSource.setPassword("");
            JdbcTemplate data = new JdbcTemplate(dataSource);

            // A narrower column set than loadExtensions uses; contact, registration and profile
            // fields are not refreshed.
            List<Map<String, Object>> rows = data.queryForList("select extension,name,extension_type,ext_groupid,featurecode,coalesce(rlucode,'') rlucode,did_number,dod_number \r\n" +
                    ",dnd,vm,intercom,local,std,isd,fwd_no_ans,fwd_busy,fwd_all\r\n" +
                    "from pbx.v_extensionforstatemachine where extension = ?", new Object[]{number});

            for (Map<String, Object> row : rows) {
                if (row.get("extension") != null) {
                    String message = MessageFormat.format("Updating data for extension : {0} ", row.get("extension").toString());
                    logger.info(message);
                    extensions.updateExtension(row.get("extension") != null ? row.get("extension").toString() : "",
                            row.get("name") != null ? row.get("name").toString() : "",
                            row.get("extension_type") != null ? row.get("extension_type").toString() : "",
                            (row.get("featurecode") != null ? Integer.parseInt(row.get("featurecode").toString()) : 0),
                            row.get("ext_groupid") != null ? row.get("ext_groupid").toString() : "",
                            row.get("rlucode").toString(),
                            row.get("did_number").toString(), row.get("dod_number").toString(),
                            Integer.parseInt(row.get("dnd").toString()),
                            Integer.parseInt(row.get("vm").toString()), Integer.parseInt(row.get("intercom").toString()),
                            Integer.parseInt(row.get("local").toString()), Integer.parseInt(row.get("std").toString()),
                            Integer.parseInt(row.get("isd").toString()),
                            Long.parseLong(row.get("fwd_no_ans").toString()), Long.parseLong(row.get("fwd_busy").toString()),
                            Long.parseLong(row.get("fwd_all").toString()));
                }
            }

            return returnValue;
        } catch (Exception ex) {
            logger.error(new StringBuilder("Error in updateExtensionData. ").append(ex.getMessage()).toString(), ex);
        }

        return returnValue;
    }

    /**
     * Clears ctrlwithcurrentserver for one RLU code in the database; returns "OK" on success and
     * empty text if the update throws.
     */
    public String updateControlWithCurrentServer(String rluCode) {
        String returnValue = "";
        try {
            DriverManagerDataSource dataSource = new DriverManagerDataSource();
            dataSource.setDriverClassName("org.postgresql.Driver");
            dataSource.setUrl("jdbc:postgresql://127.0.0.1:5432/switch");
            dataSource.setUsername("postgres");
            dataSource.setPassword("");
            JdbcTemplate db = new JdbcTemplate(dataSource);
            // Returns "OK" even when no row matches the code.
            db.update("update pbx.m_control_rluserver set ctrlwithcurrentserver = false where rlucode = ?", new Object[]{rluCode});
            return "OK";
        } catch (Exception ex) {
            logger.error(new StringBuilder("Error in updateControlWithCurrentServer. ").append(ex.getMessage()).toString(), ex);
        }
        return returnValue;
    }

    /**
     * Marks one RLU code as 'promoting to master' in the database; returns "OK" on success, empty
     * text on failure.
     */
    public static String updateCurrentStatus(String rluCode) {
        String returnValue = "";
        try {
            DriverManagerDataSource dataSource = new DriverManagerDataSource();
            dataSource.setDriverClassName("org.postgresql.Driver");
            dataSource.setUrl("jdbc:postgresql://127.0.0.1:5432/switch");
            dataSource.setUsername("postgres");
            dataSource.setPassword("");
            JdbcTemplate db = new JdbcTemplate(dataSource);
            db.update("update pbx.m_control_rluserver set currentstatus = 'promoting to master' where rlucode = ?", new Object[]{rluCode});
            logger.info(MessageFormat.format("Current status got updated for rlu Code {0}.", rluCode));
            return "OK";
        } catch (Exception ex) {
            logger.error(new StringBuilder("Error in updateControlWithCurrentServer. ").append(ex.getMessage()).toString(), ex);
        }
        return returnValue;
    }

    /**
     * Sets updatedby to '183' on the registration status rows of one SIP user; errors are logged
     * only.
     */
    public void update183Status(String sipUser) {

        try {

            DriverManagerDataSource dataSource = new DriverManagerDataSource();
            dataSource.setDriverClassName("org.postgresql.Driver");
            dataSource.setUrl("jdbc:postgresql://127.0.0.1:5432/switch");
            dataSource.setUsername("postgres");
            dataSource.setPassword("");
            JdbcTemplate db = new JdbcTemplate(dataSource);
            // The parameter is cast to text on the database side before comparison with sip_user.
            db.update("update pbx.t_registrationstatus set updatedby = '183' where sip_user = ?::text", new Object[]{sipUser});
            logger.info(MessageFormat.format("Registration updatedby 183 for sipUser : {0}.", sipUser));

        } catch (Exception ex) {
            logger.error(new StringBuilder("Error in update183Status. ").append(ex.getMessage()).toString(), ex);
        }
    }

    /**
     * Publishes an initiator leg's JSON record to the CDR message broker when a broker URL is
     * configured, then deletes its row from switch.channels by call ID.
     */
    public static void creatingBillingRecord(ActiveChannels channel) {
        if (channel == null) {
            return;
        }
        // A channel without a key has no call ID, so nothing is done.
        if (channel.getChannelKey() == null) {
            return;
        }

        logger.info(MessageFormat.format("creating billing record in Activemq for callid {0} , Last Packet {1} From IP {2} ", channel.getChannelKey().getCallId(), channel.getLastPacket(), channel.getLastPacketIP()));

        try {

            if (!activeAMQUrlForCDR.isEmpty()) {

                try {

                    // only the initiator leg publishes the CDR, and only once
                    ObjectMapper obj = new ObjectMapper();
                    String message = !channel.getDirection().equalsIgnoreCase("initiator") || channel.isBillingSent() ? "" : obj.writeValueAsString(channel);

                    if (!message.isEmpty()) {

                        // Messages go to the SM.DirectCDR destination on the configured broker.
                        String activeMQServer = activeAMQUrlForCDR;
                        String activeMQTypeDirectCDR = "SM.DirectCDR";
                        // An expiry of 0 is passed as the message expiry value.
                        long messageExpiryTime = 0L;

                        MessagePublisher msgPublisher = new MessagePublisher();
                        msgPublisher.publishMessage(activeMQServer, activeMQTypeDirectCDR, message, messageExpiryTime);
                    }

                } catch (Exception ex) {

                    // A publish failure is caught here, so the channel row is still deleted below.
                    logger.error(new StringBuilder("sync : Error in sending direct cdr to activemq : ").append(ex.getLocalizedMessage()).toString(), ex);
                }

            } else {
                logger.debug("CreatingBillingRecord : unbale to find activeAMQUrlForCDR");
            }

            DriverManagerDataSource dsSwitch = new DriverManagerDataSource();
            dsSwitch.setDriverClassName("org.postgresql.Driver");
            dsSwitch.setUrl("jdbc:postgresql://127.0.0.1:5432/switch");
            dsSwitch.setUsername("postgres");
            dsSwitch.setPassword("");

            JdbcTemplate jdbcSwitch = new JdbcTemplate(dsSwitch);

            // Empty call IDs skip the delete, so no channel row is removed.
            String callId = channel.getChannelKey().getCallId();
            if (!callId.isEmpty())
                jdbcSwitch.update("delete from channels where uuid = ?;", new Object[]{callId});

        } catch (Exception ex) {
            logger.error(new StringBuilder("Error in CreatingBillingRecord. ").append(ex.getMessage()).toString(), ex);
        }
    }

    /**
     * Writes a BYE entry with code 200 OK into the acc table for a channel, then deletes the
     * channel row by call ID.
     */
    public static void CreatingBillingRecordDB(Channel channel) {
        try {
            DriverManagerDataSource dsSwitch = new DriverManagerDataSource();
            dsSwitch.setDriverClassName("org.postgresql.Driver");
            dsSwitch.setUrl("jdbc:postgresql://127.0.0.1:5432/switch");
            dsSwitch.setUsername("postgres");
            dsSwitch.setPassword("");


            logger.info(MessageFormat.format("creating bye entry in acc table for callid {0} ", channel.callId));

            String fromTag = "";
            String toTag = "";
            String src_user = "";
            String dst_user = "";
            String callId = "";

            // An initiator owns the local side, so local tag and number become from and source;
            // for the other direction the roles swap.
            if (channel.direction.equalsIgnoreCase("initiator")) {
                fromTag = channel.localTag;
                toTag = channel.remoteTag;
                src_user = channel.localNumber;
                dst_user = channel.remoteNumber;
            } else {
                fromTag = channel.remoteTag;
                toTag = channel.localTag;
                src_user = channel.remoteNumber;
                dst_user = channel.localNumber;
            }
            callId = channel.callId;

            if (fromTag == null)
                fromTag = "";
            if (toTag == null)
                toTag = "";
            if (src_user == null)
                src_user = "";
            if (dst_user == null)
                dst_user = "";
            if (callId == null)
                callId = "";

            // "sip:1001@host" becomes "1001": the part before "@" is kept and "sip:" is removed.
            if (!src_user.isEmpty())
                src_user = src_user.split("@")[0].replace("sip:", "").trim();
            if (!dst_user.isEmpty())
                dst_user = dst_user.split("@")[0].replace("sip:", "").trim();

            JdbcTemplate jdbcSwitch = new JdbcTemplate(dsSwitch);

            String qry = "insert into acc(method,from_tag,to_tag,callid,sip_code,sip_reason,time,src_user,dst_user,epoch,cdrsource)\r\n" +
                    "values(?,?,?,?,?,?,now(),?,?,extract(epoch from now()),?)";
            // The insert uses channel.callId as given, while the delete below uses the
            // null-to-empty copy.
            jdbcSwitch.update(qry, new Object[]{"BYE", fromTag, toTag, channel.callId, "200", "OK", src_user, dst_user, "SM"});

            if (!callId.isEmpty())
                jdbcSwitch.update("delete from channels where uuid = ?;", new Object[]{callId});
        } catch (Exception ex) {
            logger.error(new StringBuilder("Error in CreatingBillingRecord. ").append(ex.getMessage()).toString(), ex);

        }
    }

    /**
     * Builds one Extension per known gateway code in a comma-separated list, filled with channel
     * limit, used and free channel counts and a state label.
     */
    public ArrayList<Extension> gatewayBLFStatus(String blfList) {
        ArrayList<Extension> returnValue = new ArrayList<Extension>();

        try {
            DriverManagerDataSource dsSwitch = new DriverManagerDataSource();
            dsSwitch.setDriverClassName("org.postgresql.Driver");
            dsSwitch.setUrl("jdbc:postgresql://127.0.0.1:5432/switch");
            dsSwitch.setUsername("postgres");
            dsSwitch.setPassword("");

            logger.info(MessageFormat.format("Getting gateway blf status for blfList {0} ", blfList));

            JdbcTemplate jdbcSwitch = new JdbcTemplate(dsSwitch);
            List<Map<String, Object>> allBlfList = null;

            String qry = "";

            // Empty entries, as in "gw1,,gw2", are skipped; an unknown code returns no row and
            // adds nothing.
            String[] _blfList = blfList.split(",");
            for (String gwCode : _blfList) {

                if (gwCode.isEmpty())
                    continue;

                // States are checked in order: faulty when summed failovermaxtry is at most
                // failovertry, then fullyconsumed when none are free, then partly or almost
                // consumed around 90% of the limit, then fullyavailable. With a limit of 10, 9
                // used gives 9 <= 9, almostconsumed; 5 used gives partlyconsumed; 0 used gives
                // fullyavailable.
                qry = "select coalesce(a.gatewaycode,'') gwcode, coalesce(a.description,'') gwname,\r\n" +
                        "coalesce(max(channellimit),0) maxchannel, coalesce(count(b.uuid),0) consumedchannel,\r\n" +
                        "coalesce((max(channellimit) - count(b.uuid)),0) availablechannel, coalesce((case \r\n" +
                        "when (max(c.failovermaxtry) <= max(c.failovertry)) then 'faulty' \r\n" +
                        "else case when (coalesce((max(channellimit) - count(b.uuid)),0) = 0 or coalesce((max(channellimit) - count(b.uuid)),0) < 0)then 'fullyconsumed'\r\n" +
                        "else case when count(b.uuid) > 0 and max(channellimit) > 0 and (max(channellimit)*90)/100 > count(b.uuid) then 'partlyconsumed'\r\n" +
                        "else case when count(b.uuid) > 0 and max(channellimit) > 0 and (max(channellimit)*90)/100 <= count(b.uuid) then 'almostconsumed'\r\n" +
                        "else case when (max(channellimit) - count(b.uuid)) = max(channellimit) and count(b.uuid) = 0 then 'fullyavailable'\r\n" +
                        "else '' end end end end end),'') currentstate from pbx.m_gatewaycontroller a\r\n" +
                        "left join limit_data b on a.gatewaycode = b.realm\r\n" +
                        "left join (select gatewaycontrollercode, sum(failovermaxtry) failovermaxtry, sum(failovertry) failovertry from pbx.m_gatewaymaster group by gatewaycontrollercode) c on a.gatewaycode = c.gatewaycontrollercode\r\n" +
                        " where a.gatewaycode = ? " +
                        "group by a.gatewaycode,a.description";

                // Used channels are the rows in limit_data whose realm equals the gateway code.
                allBlfList = jdbcSwitch.queryForList(qry, new Object[]{gwCode});

                for (Map<String, Object> data : allBlfList) {

                    Extension obj = new Extension();
                    obj.setNumber(data.get("gwcode").toString());
                    obj.setName(data.get("gwname").toString());
                    obj.setMaxChannel(Integer.parseInt(data.get("maxchannel").toString()));
                    obj.setConsumedChannel(Integer.parseInt(data.get("consumedchannel").toString()));
                    obj.setAvailableChannel(Integer.parseInt(data.get("availablechannel").toString()));
                    obj.setGatewayState(data.get("currentstate").toString());

                    if (obj != null)
                        returnValue.add(obj);

                }

            }

        } catch (Exception ex) {
            logger.error(new StringBuilder("Error in gatewayBLFStatus. ").append(ex.getMessage()).toString(), ex);
        }
        return returnValue;
    }

    //endregion

}
