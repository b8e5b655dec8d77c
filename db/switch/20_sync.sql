-- switch database: recovery and command sync between nodes (RecoveryPublisherAMQ, CommandSync)

-- recovery changes staged by the switch (requesttype inserted/uinserted/deleted/udeleted), read and deleted by the publisher
create table pbx.t_recoverystatus (
	id serial primary key,
	requesttype varchar(20),
	runtime_uuid varchar(255),
	technology varchar(255),
	profile_name varchar(255),
	hostname varchar(255),
	uuid varchar(255),
	metadata text,
	datasynced boolean not null default false,
	datasyncedtoip varchar(50),
	createdon timestamp not null default now()
);

-- CLI commands run on a node; rows of this node are published to peers, peers' rows are inserted here
create table pbx.t_cliservercommandslog (
	id serial primary key,
	recordid bigint,
	recordcreatedby varchar(100),
	outputfilename varchar(255),
	clicommand text,
	servercode varchar(20),
	outputfilepath varchar(255),
	executed varchar(1) not null default 'N',
	commandexecutedby_clientip varchar(50),
	commandexecutedon_serverip varchar(50),
	remarks text,
	sourceservercode varchar(20),
	iscommandsynced boolean not null default false,
	remoteusertype varchar(50)
);
