#!/usr/bin/env python3
# Stand-in for a peer call server's fax file service on port 8060, used by FileSyncService (002_services):
# GET /api/getfile/fax?filepath=<path, URL-safe Base64 without padding> answers the bytes of the file the peer
# holds at that path (kept under PEER_FAX_ROOT, default /var/lib/welrozo-peer, so it is not the fetching node's
# own copy), 404 "File not Found" when it has none.
import base64, os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

ROOT = os.environ.get('PEER_FAX_ROOT', '/var/lib/welrozo-peer')


class Handler(BaseHTTPRequestHandler):
	def do_GET(self):
		u = urlparse(self.path)
		value = parse_qs(u.query).get('filepath', [''])[0]
		path = base64.urlsafe_b64decode(value + '=' * (-len(value) % 4)).decode() if value else ''
		full = os.path.normpath(ROOT + '/' + path)
		if u.path != '/api/getfile/fax' or not path or not full.startswith(ROOT + '/') or not os.path.isfile(full):
			self.send_response(404)
			self.end_headers()
			self.wfile.write(b'File not Found')
			return
		data = open(full, 'rb').read()
		self.send_response(200)
		self.send_header('Content-Type', 'application/octet-stream')
		self.send_header('Content-Length', str(len(data)))
		self.end_headers()
		self.wfile.write(data)


ThreadingHTTPServer(('127.0.0.1', 8060), Handler).serve_forever()
