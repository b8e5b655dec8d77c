-- billing database (sm.billing.jdbc.url): call legs stored by the CDR poster (PostCDRData).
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
