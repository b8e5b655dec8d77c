-- switch database: tables used by more than one area. Each area adds its columns to these create statements.

-- nodes of the cluster (server: Switch.loadExtensions / allIpForSync)
create table pbx.m_nodeconfiguration (
	id serial primary key,
	servercode varchar(20),
	nodeid int,
	nodeip varchar(50),
	nodename varchar(100),
	ipaddress varchar(50)
);

-- which node serves which profile (RLU), by priority (server: priority holder, peers for sync)
create table pbx.m_profilemapping (
	id serial primary key,
	servercode varchar(20),
	profile_name varchar(50),
	priority int
);

-- RLUs and their HA state (server: /configure, /updateControlWithCurrentServer, promotion)
create table pbx.m_control_rluserver (
	id serial primary key,
	rlucode varchar(50),
	ctrlwithcurrentserver boolean,
	currentstatus varchar(50),
	virtualip varchar(50),
	ipaddress varchar(50),
	routerid int not null default 0,
	preempt boolean,
	updateflag boolean,
	rlutype varchar(50),
	sgwip varchar(50),
	extraip varchar(50),
	subnet varchar(50),
	msf_ip varchar(50),
	msf_sgwip varchar(50),
	rlu_status_ip varchar(50),
	msf_ip_port int,
	msf_sgwip_port int,
	recordupdatedon timestamp,
	-- RegistrationSubscriberAMQ / RecoverySubscriberAMQ: epoch of their last pass
	lastregistartionepoch bigint,
	lastrecoveryepoch bigint
);

-- system settings (server: call-back tries and age)
create table pbx.m_systemconfigs (
	id serial primary key,
	maxtry_callback int not null default 0,
	noofoldday_callback int not null default 1,
	smsurl text not null default '',
	-- GatewayTesting: seconds between tests of a failed-over gateway
	gatewaytestingafter_sc int not null default 0,
	-- TransitDataParser: the billing server whose database stores TMG CDRs (empty: this node)
	billing_server_ip varchar(50)
);

-- gateways and their channel limits (server: gateway BLF; GatewayBLFService: laststate)
create table pbx.m_gatewaycontroller (
	id serial primary key,
	gatewaycode varchar(50) not null,
	description varchar(100),
	channellimit int not null default 0,
	laststate varchar(20) not null default '',
	laststatechanged timestamp
);

-- the switch's channel counters per limit realm, one row per call (server, GatewayBLFService)
create table limit_data (
	hostname varchar(255),
	realm varchar(255),
	id varchar(255),
	uuid varchar(255)
);

-- gateway routes and their failover counters (server: faulty state; GatewayTesting: tests)
create table pbx.m_gatewaymaster (
	id serial primary key,
	gwcode varchar(50) not null,
	gatewaycontrollercode varchar(50),
	dialstring varchar(255),
	failoverisdncause varchar(100) not null default '',
	failovermaxtry int not null default 0,
	failovertry int not null default 0,
	gatewaytestingnumber varchar(50),
	gatewaytestingcli varchar(50),
	gatewaytestinglasttry_epoch int not null default 0
);

-- extensions of the switch (server: loaded through pbx.v_extensionforstatemachine)
create table pbx.extensions (
	id serial primary key,
	extension varchar(50) not null,
	name varchar(100) not null default '',
	extension_type varchar(20) not null default 'phone',
	ext_groupid varchar(50) not null default '',
	featurecode int not null default 0,
	rlucode varchar(50),
	did_number varchar(50) not null default '',
	dod_number varchar(50) not null default '',
	dnd int not null default 0,
	vm int not null default 0,
	intercom int not null default 0,
	local int not null default 0,
	std int not null default 0,
	isd int not null default 0,
	fwd_no_ans int not null default 0,
	fwd_busy int not null default 0,
	fwd_all int not null default 0,
	contact varchar(255),
	registeredip varchar(50),
	registeredport int,
	datavalue varchar(255),
	maxchannel int,
	company varchar(100),
	department varchar(100),
	designation varchar(100),
	accountcode varchar(50),
	location varchar(100),
	smsnumber varchar(50),
	record boolean
);

-- registration changes of SIP users (server: 183 marks updatedby)
create table pbx.t_registrationstatus (
	id serial primary key,
	sip_user varchar(50),
	updatedby varchar(50),
	-- RegistrationPublisherAMQ: staged register/unregister of the switch, synced to peers
	call_id varchar(255),
	requesttype varchar(20),
	registeredip varchar(50),
	profile_name varchar(255),
	datasynced boolean not null default false,
	datasyncedtoip varchar(50),
	createdon timestamp not null default now()
);

-- call recovery rows of the switch per profile (server: /sendResyncData touches them)
create table recovery (
	id serial primary key,
	profile_name varchar(100),
	-- RecoveryPublisherAMQ / RecoverySubscriberAMQ: the switch's recovery row, synced to peers
	runtime_uuid varchar(255),
	technology varchar(255),
	hostname varchar(255),
	uuid varchar(255),
	metadata text,
	servercode varchar(20)
);

-- SIP registrations of the switch (RegistrationPublisherAMQ / RegistrationSubscriberAMQ sync them, pullRealTimeData)
create table sip_registrations (
	call_id varchar(255),
	sip_user varchar(255),
	sip_host varchar(255),
	presence_hosts varchar(255),
	contact varchar(1024),
	status varchar(255),
	ping_status varchar(255),
	ping_count int,
	ping_time bigint,
	force_ping int,
	rpid varchar(255),
	expires bigint,
	ping_expires int not null default 0,
	user_agent varchar(255),
	server_user varchar(255),
	server_host varchar(255),
	profile_name varchar(255),
	hostname varchar(255),
	network_ip varchar(255),
	network_port varchar(6),
	sip_username varchar(255),
	sip_realm varchar(255),
	mwi_user varchar(255),
	mwi_host varchar(255),
	orig_server_host varchar(255),
	orig_hostname varchar(255),
	sub_host varchar(255)
);

-- accounting of the SIP proxy (server: BYE rows of ended calls)
create table acc (
	id serial primary key,
	method varchar(16) not null default '',
	from_tag varchar(128) not null default '',
	to_tag varchar(128) not null default '',
	callid varchar(255) not null default '',
	sip_code varchar(3) not null default '',
	sip_reason varchar(128) not null default '',
	time timestamp not null,
	src_user varchar(64),
	dst_user varchar(64),
	epoch bigint,
	cdrsource varchar(20),
	recordingfilename text
);

-- registered contacts of the SIP proxy (server: kamctl online, /sendResyncData, /getSyncData)
create table location (
	id serial primary key,
	ruid varchar(64) not null default '',
	username varchar(64) not null default '',
	domain varchar(64),
	contact varchar(512) not null default '',
	received varchar(128),
	path varchar(512),
	expires timestamp not null default '2030-05-28 21:32:15',
	q real not null default 1.0,
	callid varchar(255) not null default 'Default-Call-ID',
	cseq int not null default 1,
	last_modified timestamp not null default '2000-01-01 00:00:01',
	flags int not null default 0,
	cflags int not null default 0,
	user_agent varchar(255) not null default '',
	socket varchar(64),
	methods int,
	instance varchar(255),
	reg_id int not null default 0,
	server_id int not null default 0,
	connection_id int not null default 0,
	keepalive int not null default 0,
	partition int not null default 0
);

-- queued SMS/WhatsApp messages (AlertSubscriberAMQ: cli 'alert' and 'whatsappalert', accesscode = alert epoch)
create table pbx.smsdetails (
	id bigserial primary key,
	createdon timestamp not null default now(),
	cli varchar(50),
	accesscode varchar(50),
	codetype varchar(50),
	smstext text,
	destination varchar(50),
	smsurl text,
	issent boolean not null default false,
	status text
);

-- call records of the switch, also the billing server's (billing.jdbc.url) (ComplaintSMSService: IVR complaints, coral_app 'ivrsupport'; FileSyncService: received
-- faxes, coral_app 'RecFax', file fetched from the node of servercode)
create table pbx.t_cdr (
	id bigserial primary key,
	uuid uuid,
	start_stamp timestamptz not null default now(),
	servercode varchar(20),
	coral_app varchar(50),
	coral_dialid bigint,
	coral_billaccount varchar(100),
	coral_balance bigint,
	-- AlertSubscriberAMQ (NMS complaints, cc_queue 'nmsalerts') and the report functions of ReportGeneratorService
	cc_queue varchar(100),
	cc_agent_type varchar(100),
	caller_id_number varchar(100),
	destination_number varchar(100),
	billsec int,
	column1 text, column2 text, column3 text, column4 text, column5 text, column6 text, column7 text,
	column8 text, column9 text, column10 text, column11 text, column12 text, column13 text, column14 text,
	cc_record_filename text,
	complaintsmsstatus varchar(1),
	complaintsmsremarks text,
	isfiledownloaded varchar(1) not null default 'N',
	filedownloadingerror text
);
