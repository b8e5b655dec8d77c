-- NMS alerts (AlertsPublisherAMQ, AlertSubscriberAMQ): alert rows, the alert switches, the complaint generator
create table coralnms.m_alertdetails (
	id bigserial primary key,
	complainttext text not null default '',
	smstext text not null default '',
	emailtext text not null default '',
	whatsapptext text not null default '',
	outageid text not null default '',
	epoch bigint not null default extract(epoch from now())::bigint,
	alertopened boolean not null default true,
	openstatussenttoamq boolean not null default false,
	openstatussenttime timestamp,
	alertclosed boolean not null default false,
	closestatussenttoamq boolean not null default false,
	closestatussenttime timestamp,
	service text not null default '',
	smsurl text not null default '',
	downtime text not null default '',
	categoryid bigint not null default 0,
	categoryname text not null default '',
	nodeid bigint not null default 0,
	nodelabel text not null default '',
	serviceid bigint not null default 0,
	servicename text not null default '',
	ipaddr text not null default '',
	iflostservice text not null default '',
	ifregainedservice text not null default '',
	alertclosedtime text not null default '',
	rlucode text not null default '',
	trackid integer not null default 0,
	location text not null default '',
	publishersremarks text,
	publisherslastaction text,
	publisherslastactiontime timestamp
);

create table coralnms.m_systemconfig (
	id serial primary key,
	sendalertwhatsapp boolean not null default false,
	whatsappusername text,
	whatsapppassword text,
	whatsappsourcenumber text,
	whatsappmessage text,
	sendalertfcm boolean not null default false
);

-- plainest form: alert rows are written into m_alertdetails directly; reports success
create function coralnms.fn_generatecomplaints(out __status integer, out __errormessage text)
language sql as $$ select 0, ''::text $$;
