-- NMS database (named in etc/coraltelecom/nmsapp.config): the NMS schema shared by the NMS daemons
create schema if not exists coralnms;
