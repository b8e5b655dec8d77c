-- switch database, NMS alerts (AlertSubscriberAMQ): complaint counter, alert receivers, engineer locations,
-- the alert mail/SMS template
create schema if not exists complaint;

-- daily complaint counter (generateComplaintNo)
create table pbx.generatecmsno (
	created_on timestamp not null default now(),
	varnum int not null default 0
);

-- who gets an alert of a category: SMS/WhatsApp number, e-mail, user name (push)
create table m_alertsmsreceivers (
	id serial primary key,
	username varchar(100) not null default '',
	destinationname varchar(100) not null default '',
	destinationnumber varchar(50) not null default '',
	email_id varchar(200) not null default '',
	categoryid bigint,
	active boolean not null default true
);

-- engineers' locations (comma-separated RLU codes), narrowing receivers when the alert has an rlucode
create table complaint.m_location_engineer_tagging (
	id serial primary key,
	userid varchar(100) not null,
	locationname text not null default ''
);

-- mail/SMS templates; the alert one is type 'alerts'
create table pbx.m_conferenceremailtext (
	id serial primary key,
	type varchar(50) not null,
	subject text not null default '',
	emailgreeting text not null default '',
	emailbody text not null default '',
	emailsignature text not null default '',
	smsbody text not null default ''
);
insert into pbx.m_conferenceremailtext (type, subject, emailgreeting, emailbody, emailsignature, smsbody) values
	('alerts', 'NMS Alert', 'Dear ##Participant', '##alerttext<br/>Service: ##service<br/>Down since: ##downtime<br/>RLU: ##rlucode',
	 'NMS', 'NMS Alert: ##alerttext, ##service down since ##downtime');

-- NMS alerts (AlertSubscriberAMQ): history of the complaints raised and closed from alerts
create table complaint.m_complainthistory (
	id bigserial primary key,
	complaintno bigint not null,
	actor varchar(100),
	action varchar(100),
	actiondate timestamp,
	remarks text
);
