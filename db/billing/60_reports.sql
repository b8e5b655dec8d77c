-- billing database: report requests and report functions (ReportGeneratorService), call legs stored by the CDR poster (PostCDRData).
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
-- finished call legs from SM.DirectCDR (PostCDRData through SubmitDataToDB): initiator legs upserted on keyfield
create table channels (
	callid text, entityuser text, direction text, entity text, localuser text, remoteuser text,
	localtag text, remotetag text, epoch bigint, localnumber text, remotenumber text, localname text,
	remotename text, state text, entitynumber text, updatetype text, epochdate text, groupcode text,
	replacetag text, via text, holdstate text, uuid text, respondedbynumber text, respondedbyname text,
	topic text, subtopic text, issingleleg text, lastpacket text, lastpacketip text, localcontact text,
	remotecontact text, featuretype text, parkedby text, parkingslot text, referto text, refertoentity text,
	refertoreplace text, refertoactualnumber text, virtual boolean, localrpid text, remoterpid text, linkcallid text,
	ringepoch bigint, answerepoch bigint, endepoch bigint, company text, department text, designation text,
	accountcode text, location text, hangupcause text, sourceip text, sourceport text, destinationip text,
	destinationport text, traceid text, channeltype text, extensiontype text, rlucode text, isanswered text,
	servercode text, billingsent boolean, transfertype text, transferredby text, transferredto text, callassistedby text,
	actuallocaluser text, actualremoteuser text, calldirection text, fsuuid text, inboundgateway text, outboundgateway text,
	keyfield text unique, ucmissedcall int, ucvm int, ucfax int, uccallback int, ucfileupload int,
	ucmessage int, ucuser text, hostname text, unreachablecall int, hungupcause text, did_number text,
	dod_number text, call_type text, coral_inboundgateway text, coral_inboundgatewayname text, coral_gateway text, coral_gatewayname text,
	pulse int, pulserate double precision, call_cost double precision, transferredbyname text, billing_uuid text
);

-- recipient legs, one row per notification
create table channels_recipient (like channels);

-- missed-call counts of UC users
create table uc_notification (
	ucuser text,
	missedcall int, voicemail int, fax int, messages int, callback int, fileupload int
);
