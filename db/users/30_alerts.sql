-- users database, NMS alerts (AlertSubscriberAMQ): app users and their push (FCM) key
create table m_user (
	id serial primary key,
	username varchar(100) not null,
	jwtauthkey text
);
