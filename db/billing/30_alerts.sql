-- billing database, NMS alerts (AlertSubscriberAMQ): history of the complaints raised and closed from alerts
create table complaint.m_complainthistory (
	id bigserial primary key,
	complaintno bigint not null,
	actor varchar(100),
	action varchar(100),
	actiondate timestamp,
	remarks text
);
