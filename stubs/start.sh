#!/bin/bash
# Starts the stand-ins of this folder in the background and puts its commands on the PATH.
# Source it: . stubs/start.sh
STUBS="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
export PATH="$STUBS/bin:$PATH"
# the SIP switch's XML-RPC freeswitch.api on 127.0.0.1:8089 (server)
(echo > /dev/tcp/127.0.0.1/8089) 2>/dev/null || (nohup python3 "$STUBS/switch_xmlrpc.py" >/dev/null 2>&1 &)
# a peer call server's fax file service on 127.0.0.1:8060 (FileSyncService)
(echo > /dev/tcp/127.0.0.1/8060) 2>/dev/null || (nohup python3 "$STUBS/peer_faxfiles.py" >/dev/null 2>&1 &)
# the issue tracker's REST API on 127.0.0.1:8790 (AlertSubscriberAMQ, tracker mode)
(echo > /dev/tcp/127.0.0.1/8790) 2>/dev/null || (nohup python3 "$STUBS/tracker.py" >/dev/null 2>&1 &)
# the Twilio (WhatsApp) and push HTTPS APIs on 127.0.0.1:443 (AlertSubscriberAMQ)
(echo > /dev/tcp/127.0.0.1/443) 2>/dev/null || (nohup python3 "$STUBS/push_whatsapp.py" >/dev/null 2>&1 &)
# SMTP over implicit TLS on 127.0.0.1:465, Debian's aiosmtpd, mails kept in the Maildir /var/log/coraltelecom/mail
(echo > /dev/tcp/127.0.0.1/465) 2>/dev/null || (nohup /usr/bin/python3 -m aiosmtpd -n -l 127.0.0.1:465 --smtpscert /etc/welrozo/stubs/stubs.crt \
	--smtpskey /etc/welrozo/stubs/stubs.key -c aiosmtpd.handlers.Mailbox /var/log/coraltelecom/mail >/dev/null 2>&1 &)
# the media gateways' telnet CLI: NGX on 127.0.0.1:2323, SBDX on 127.0.0.1:2324 (NGXDataCollector's expect scripts)
(echo > /dev/tcp/127.0.0.1/2323) 2>/dev/null || (nohup python3 "$STUBS/mgw_cli.py" >/dev/null 2>&1 &)
# the SIP switch's event socket on 127.0.0.1:8021 (GatewayTesting, confblffinal.pl)
(echo > /dev/tcp/127.0.0.1/8021) 2>/dev/null || (nohup python3 "$STUBS/switch_esl.py" >/dev/null 2>&1 &)
# a peer call server's /dialplan page on 127.0.0.1:8071 (pullRealTimeData, read with w3m)
(echo > /dev/tcp/127.0.0.1/8071) 2>/dev/null || (nohup python3 "$STUBS/peer_dialplan.py" >/dev/null 2>&1 &)
