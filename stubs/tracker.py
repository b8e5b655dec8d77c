#!/usr/bin/env python3
# Stand-in for the issue tracker's REST API (Redmine style), used by AlertSubscriberAMQ in tracker mode
# (crm.* of /etc/welrozo/conf/app.config, crm.url = http://127.0.0.1:8790). POST /issues.json creates an issue
# and answers its id; PUT /issues/<id>.json updates it (status_id closes it; custom fields merge by id);
# GET /issues/<id>.json shows it.
# Every call must carry the X-Redmine-API-Key of crm.api_access_key. Requests are appended to
# /var/log/coraltelecom/tracker.jsonl, the issues are kept in /var/log/coraltelecom/tracker_issues.json.
import json, os, re, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

conf = {}
for line in open('/etc/welrozo/conf/app.config'):
	if '=' in line and not line.lstrip().startswith('#'):
		k, v = line.split('=', 1)
		conf[k.strip()] = v.strip()
KEY = conf.get('crm.api_access_key', '')
LOG = '/var/log/coraltelecom/tracker.jsonl'
STORE = '/var/log/coraltelecom/tracker_issues.json'
issues = json.load(open(STORE)) if os.path.exists(STORE) else {}


class Handler(BaseHTTPRequestHandler):
	def answer(self, code, obj=None):
		body = json.dumps(obj).encode() if obj is not None else b''
		self.send_response(code)
		self.send_header('Content-Type', 'application/json')
		self.send_header('Content-Length', str(len(body)))
		self.end_headers()
		self.wfile.write(body)

	def handle_call(self):
		raw = self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode()
		with open(LOG, 'a') as f:
			f.write(json.dumps({'time': time.time(), 'method': self.command, 'path': self.path,
				'key': self.headers.get('X-Redmine-API-Key'), 'body': raw}) + '\n')
		if not KEY or self.headers.get('X-Redmine-API-Key') != KEY:
			return self.answer(401)
		m = re.fullmatch(r'/issues(?:/(\d+))?\.json', self.path)
		if not m or (self.command == 'POST') == bool(m.group(1)):
			return self.answer(404)
		if self.command == 'GET':
			return self.answer(200, {'issue': issues[m.group(1)]}) if m.group(1) in issues else self.answer(404)
		try:
			fields = json.loads(raw)['issue']
		except (ValueError, KeyError, TypeError):
			return self.answer(422, {'errors': ['invalid issue']})
		if self.command == 'POST':
			if not fields.get('project_id') or not fields.get('subject'):
				return self.answer(422, {'errors': ['Project and Subject cannot be blank']})
			issue = dict(fields, id=len(issues) + 1, created_on=time.strftime('%Y-%m-%dT%H:%M:%SZ', time.gmtime()))
			code = 201
		elif m.group(1) in issues:
			issue = dict(issues[m.group(1)], **fields)
			issue['custom_fields'] = list({f['id']: f for f in issues[m.group(1)].get('custom_fields', []) + fields.get('custom_fields', [])}.values())
			code = 200
		else:
			return self.answer(404)
		issues[str(issue['id'])] = issue
		json.dump(issues, open(STORE, 'w'))
		self.answer(code, {'issue': issue})

	do_GET = do_POST = do_PUT = handle_call

	def log_message(self, *args):
		pass


ThreadingHTTPServer(('127.0.0.1', 8790), Handler).serve_forever()
