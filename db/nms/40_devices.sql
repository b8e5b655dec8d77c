-- NMS database: device inventory and status (NGXDataCollector + CollectNGXDataThread, TMGPRIStatus)

-- media gateways to collect from: node, address, output file name and model (ngx or sbdx) of its CLI
create table coralnms.getngxip (
	childnodeid int primary key,
	ipaddress text not null default '',
	filename text not null default '',
	mediagatewaytype text not null default ''
);

-- cards per rack/shelf and slot, as the gateway lists them
create table coralnms.t_ngxnodedetails (
	nodeid int,
	ngxipaddress text,
	rsuid int,
	slot int,
	card text,
	status text,
	imageid text
);

-- PRI link state of each PRI card
create table coralnms.t_ngxpridetails (
	nodeid int,
	ngxipaddress text,
	rack int,
	rsuid int,
	slot int,
	databasenumber text,
	protocoltable text,
	linkstatus text,
	los text,
	red text,
	rai text,
	slip text,
	ais text,
	lap text,
	net text,
	maintenance text
);

-- flex (E1 stream) assigned to each port
create table coralnms.t_ngxflexdetails (
	nodeid int,
	ngxipaddress text,
	rsuid int,
	shelf int,
	slot int,
	port int,
	flex text
);

-- state of each flex per card
create table coralnms.t_ngxflexstatusdetails (
	nodeid int,
	ngxipaddress text,
	rsuid int,
	shelf int,
	slot int,
	card text,
	flex text,
	flextype text,
	flexstatus text,
	flexstatusupdatedon timestamp
);

-- TMG nodes polled over SNMP, and the PRI state of each of their slots
create table coralnms.m_tmgnodesdetails (
	nodeid int,
	ipaddr text
);

create table coralnms.t_tmgpridetails (
	nodeid int,
	ipaddress text,
	slot int,
	status text
);
