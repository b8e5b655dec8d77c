-- apps database
create schema if not exists pbx;
