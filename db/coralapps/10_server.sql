-- apps database: what only the server (001_welrozo) reads and writes.

-- conference members by switch session (Switch.cleanChannels)
create table members (
	id serial primary key,
	session_uuid varchar(256)
);
