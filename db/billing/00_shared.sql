-- billing database: schemas and tables used by more than one area. Each area adds its columns to these create statements.
create schema if not exists pbx;
create schema if not exists complaint;

-- call and complaint records (AlertSubscriberAMQ: NMS complaints, coral_app 'ivrsupport', cc_queue 'nmsalerts')
create table pbx.t_cdr (
	id bigserial primary key,
	uuid uuid,
	coral_dialid bigint,
	coral_billaccount varchar(100),
	coral_balance bigint,
	coral_app varchar(50),
	cc_queue varchar(100),
	cc_agent_type varchar(100),
	-- ReportGeneratorService: the report functions read these
	start_stamp timestamptz not null default now(),
	caller_id_number varchar(100),
	destination_number varchar(100),
	billsec int,
	column1 text, column2 text, column3 text, column4 text, column5 text, column6 text, column7 text,
	column8 text, column9 text, column10 text, column11 text, column12 text, column13 text, column14 text
);
