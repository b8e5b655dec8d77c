-- switch database (server tables: see server.sql)
create schema if not exists pbx;
