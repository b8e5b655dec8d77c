#!/usr/bin/env python3
# Stand-in for the Twilio messages API (api.twilio.com, WhatsApp messages) and the push service's send
# endpoint (fcm.googleapis.com/fcm/send), used by AlertSubscriberAMQ (Twilio SDK, Jersey client). Both names
# point at 127.0.0.1 (/etc/hosts, install.sh); HTTPS on 127.0.0.1:443 with the certificate of
# /etc/welrozo/stubs (install.sh), which the JVM trusts through -Djavax.net.ssl.trustStore.
# Twilio: POST /2010-04-01/Accounts/<sid>/Messages.json, basic auth <sid>:<token>, form To/From/Body -> 201 message.
# Push: POST /fcm/send, Authorization key=..., JSON body with "to" -> 200 result; a body that is not JSON -> 400.
# Every request is appended to /var/log/coraltelecom/push_whatsapp.jsonl.
import base64, json, ssl, time, uuid, re
from email.utils import formatdate
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

LOG = '/var/log/coraltelecom/push_whatsapp.jsonl'


class Handler(BaseHTTPRequestHandler):
	def answer(self, code, obj):
		body = json.dumps(obj).encode()
		self.send_response(code)
		self.send_header('Content-Type', 'application/json')
		self.send_header('Content-Length', str(len(body)))
		self.end_headers()
		self.wfile.write(body)

	def do_POST(self):
		raw = self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode()
		host = (self.headers.get('Host') or '').split(':')[0]
		with open(LOG, 'a') as f:
			f.write(json.dumps({'time': time.time(), 'host': host, 'path': self.path,
				'authorization': self.headers.get('Authorization'), 'body': raw}) + '\n')
		m = re.fullmatch(r'/2010-04-01/Accounts/(\w+)/Messages\.json', self.path)
		if host == 'api.twilio.com' and m:
			return self.twilio(m.group(1), raw)
		if host == 'fcm.googleapis.com' and self.path == '/fcm/send':
			return self.push(raw)
		self.answer(404, {'message': 'The requested resource ' + self.path + ' was not found', 'status': 404})

	def twilio(self, sid, raw):
		auth = self.headers.get('Authorization') or ''
		user, _, token = base64.b64decode(auth[6:]).decode().partition(':') if auth.startswith('Basic ') else ('', '', '')
		if user != sid or not token:
			return self.answer(401, {'code': 20003, 'message': 'Authenticate', 'status': 401})
		form = {k: v[0] for k, v in parse_qs(raw).items()}
		if not form.get('To') or not form.get('From') or not form.get('Body'):
			return self.answer(400, {'code': 21604, 'message': 'A To, From and Body are required', 'status': 400})
		msid, now = 'SM' + uuid.uuid4().hex, formatdate(usegmt=True).replace('GMT', '+0000')
		uri = '/2010-04-01/Accounts/%s/Messages/%s.json' % (sid, msid)
		self.answer(201, {'sid': msid, 'account_sid': sid, 'api_version': '2010-04-01', 'to': form['To'],
			'from': form['From'], 'body': form['Body'], 'status': 'queued', 'direction': 'outbound-api',
			'num_segments': '1', 'num_media': '0', 'date_created': now, 'date_updated': now, 'uri': uri,
			'subresource_uris': {'media': uri[:-5] + '/Media.json'}})

	def push(self, raw):
		if not (self.headers.get('Authorization') or '').startswith('key='):
			return self.answer(401, {'error': 'Unauthorized'})
		try:
			to = json.loads(raw)['to']
		except (ValueError, KeyError, TypeError):
			return self.answer(400, {'error': 'JSON_PARSING_ERROR'})
		self.answer(200, {'multicast_id': uuid.uuid4().int >> 65, 'success': 1, 'failure': 0, 'canonical_ids': 0,
			'results': [{'message_id': '0:%d%%%s' % (time.time() * 1000, to[:8])}]})

	def log_message(self, *args):
		pass


server = ThreadingHTTPServer(('127.0.0.1', 443), Handler)
ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
ctx.load_cert_chain('/etc/welrozo/stubs/stubs.crt', '/etc/welrozo/stubs/stubs.key')
server.socket = ctx.wrap_socket(server.socket, server_side=True)
server.serve_forever()
