#!/bin/bash
# Install step (as root): the hosts the programs need, the databases with their schema,
# and the settings at the fixed paths the code reads. Safe to run again: it resets the databases.
set -e
cd "$(dirname "$0")"
export DEBIAN_FRONTEND=noninteractive
pkgs="postgresql activemq snmpd snmp expect python3-aiosmtpd w3m sudo telnet iptables tcpdump"
if ! dpkg -s $pkgs >/dev/null 2>&1; then
	apt-get update -q
	apt-get install -y -q $pkgs
fi

# PostgreSQL on 127.0.0.1:5432, user postgres
pg_isready -q -h 127.0.0.1 || pg_ctlcluster --skip-systemctl-redirect "$(ls /etc/postgresql | head -1)" main start
for i in $(seq 30); do pg_isready -q -h 127.0.0.1 && break; sleep 1; done

# ActiveMQ with its OpenWire connector on 127.0.0.1:9890
sed -i 's|uri="tcp://127.0.0.1:61616"|uri="tcp://127.0.0.1:9890"|' /etc/activemq/instances-available/main/activemq.xml
ln -sfn /etc/activemq/instances-available/main /etc/activemq/instances-enabled/main
(echo > /dev/tcp/127.0.0.1/9890) 2>/dev/null || /etc/init.d/activemq start

# settings at the paths the code reads
cp -r etc/. /etc/
cp -r root/. /root/  # expect scripts run by NGXDataCollector
mkdir -p /var/log/coraltelecom
# stand-ins reached by host name over TLS (AlertSubscriberAMQ: Twilio API, push service, SMTP): the names point
# here; one self-signed certificate, and the trust store given to the JVM (-Djavax.net.ssl.trustStore=...)
grep -q ' api.twilio.com' /etc/hosts || echo '127.0.0.1 api.twilio.com fcm.googleapis.com' >> /etc/hosts
if [ ! -f /etc/welrozo/stubs/truststore.jks ]; then
	mkdir -p /etc/welrozo/stubs
	openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost -keyout /etc/welrozo/stubs/stubs.key \
		-out /etc/welrozo/stubs/stubs.crt -addext subjectAltName=DNS:localhost,DNS:api.twilio.com,DNS:fcm.googleapis.com,IP:127.0.0.1 2>/dev/null
	keytool -importcert -noprompt -alias stubs -file /etc/welrozo/stubs/stubs.crt -keystore /etc/welrozo/stubs/truststore.jks \
		-storetype JKS -storepass changeit >/dev/null 2>&1
fi
/etc/init.d/snmpd restart >/dev/null 2>&1 || (pkill -x snmpd; /usr/sbin/snmpd -Lsd -c /etc/snmp/snmpd.conf)

# one database per folder of db/, its files applied in name order
for dir in db/*/; do
	name=$(basename "$dir")
	psql -q -h 127.0.0.1 -U postgres -c "drop database if exists $name with (force)" -c "create database $name" postgres
	for f in "$dir"*.sql; do
		psql -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -U postgres -d "$name" -f "$f"
	done
done
for i in $(seq 60); do (echo > /dev/tcp/127.0.0.1/9890) 2>/dev/null && break; sleep 1; done
