-- switch database: what only the server (001_welrozo) reads and writes.

-- extensions as the server's state machine loads them (Switch.loadExtensions, updateExtensionData)
create view pbx.v_extensionforstatemachine as
select extension, name, extension_type, ext_groupid, featurecode, rlucode, did_number, dod_number,
	dnd, vm, intercom, local, std, isd, fwd_no_ans, fwd_busy, fwd_all, contact, registeredip, registeredport,
	datavalue, maxchannel, company, department, designation, accountcode, location
from pbx.extensions;

-- live channels of the SIP switch (Switch.cleanChannels, billing record)
create table channels (
	uuid varchar(256) primary key,
	name varchar(1024)
);
