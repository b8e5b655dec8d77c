-- switch database: what only the TMG CDR parser and the real-time pull read and write (TransitDataParser, pullRealTimeData).

-- CDR lines of the TMG media gateways, received on UDP 7200 (TransitDataParser, on the billing server's switch database)
create table pbx.t_tmgcdr (
	id bigserial primary key,
	caller_id_number varchar(100),
	destination_number varchar(100),
	start_stamp timestamp,
	answer_stamp timestamp,
	end_stamp timestamp,
	duration int,
	uuid uuid,
	remote_server_ip varchar(50),
	slot int,
	channel int,
	dataformat varchar(100),
	packetdata text,
	filename varchar(255),
	column1 text, column2 text, column3 text, column4 text, column5 text
);

-- peers to pull real-time data from: the RLUs with their virtual ip and the port of their /dialplan page (pullRealTimeData)
create view pbx.view_getpullinforealtime as
select id, rlucode, virtualip, 8071 as port, id as orderby from pbx.m_control_rluserver;

-- SIP subscriptions of the switch (pullRealTimeData)
create table sip_subscriptions (
	proto varchar(255),
	sip_user varchar(255),
	sip_host varchar(255),
	sub_to_user varchar(255),
	sub_to_host varchar(255),
	presence_hosts varchar(255),
	event varchar(255),
	contact varchar(1024),
	call_id varchar(255),
	full_from varchar(255),
	full_via varchar(255),
	expires bigint,
	user_agent varchar(255),
	accept varchar(255),
	profile_name varchar(255),
	hostname varchar(255),
	network_port varchar(6),
	network_ip varchar(255),
	version bigint not null default 0,
	orig_proto varchar(255),
	full_to varchar(255),
	servercode varchar(20)
);

-- report requests and report functions of ReportGeneratorService (billing.jdbc.url)
create schema if not exists billing;

-- report requests: reporttype billing, cdr or ACD (reportquery), reportfrom/reportto the period; status 0 pending, 1 running, 2 done
create table billing.t_reportrequest (
	id serial primary key,
	reporttype varchar(50),
	reportfrom varchar(50),
	reportto varchar(50),
	reportquery text,
	reportstatus int,
	reportfilepath varchar(512),
	createdon timestamp not null default now()
);

-- calls that started in the period
create function billing.fn_gethistoricalcdrdata(p_from text, p_to text) returns setof pbx.t_cdr language sql stable as $$
	select * from pbx.t_cdr where start_stamp between p_from::timestamp and p_to::timestamp order by start_stamp;
$$;

-- answered calls that started in the period, with their billed seconds
create function billing.fn_gethistoricalbillingdata(p_from text, p_to text)
returns table (uuid uuid, start_stamp timestamptz, caller_id_number varchar, destination_number varchar, billsec int)
language sql stable as $$
	select uuid, start_stamp, caller_id_number, destination_number, billsec from pbx.t_cdr
	where billsec > 0 and start_stamp between p_from::timestamp and p_to::timestamp order by start_stamp;
$$;
