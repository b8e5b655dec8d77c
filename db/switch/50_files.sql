-- switch database, complaint SMS and recording files (ComplaintSMSService, ManageSBCRecordingFile)

-- VIP callers' alternate numbers: SMS number of a complaint whose extension has none in pbx.extensions
create table pbx.m_vipmaster (
	id serial primary key,
	officeext varchar(50),
	alternatenumber varchar(50)
);

-- voice picker entries of calls; dropped when the call's SBC recording is filed
create table pbx.t_epvoicepicker (
	id serial primary key,
	uuid varchar(255)
);
