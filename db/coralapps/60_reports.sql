-- apps database: report requests of the call center (ReportGeneratorServiceCallcenter; reportquery is the query exported).
create table t_reportrequest (
	id serial primary key,
	reporttype varchar(50),
	reportfrom varchar(50),
	reportto varchar(50),
	reportquery text,
	reportstatus int,
	reportfilepath varchar(512),
	createdon timestamp not null default now()
);
