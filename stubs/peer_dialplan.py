#!/usr/bin/env python3
# Stand-in for the /dialplan page of a peer call server (its web status page), used by pullRealTimeData, which reads it
# with w3m at http://<virtualip of pbx.view_getpullinforealtime>:<port>/dialplan and takes the "eth1" line as the
# node's management address. The page lists the address the request came in on as eth1, as the node would.
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Handler(BaseHTTPRequestHandler):
	def do_GET(self):
		if self.path.split('?')[0] != '/dialplan':
			self.send_error(404)
			return
		ip = self.connection.getsockname()[0]
		body = ('<html><body><h3>Dialplan</h3><pre>\nlo: 127.0.0.1\neth1: %s\n</pre></body></html>\n' % ip).encode()
		self.send_response(200)
		self.send_header('Content-Type', 'text/html')
		self.send_header('Content-Length', str(len(body)))
		self.end_headers()
		self.wfile.write(body)


ThreadingHTTPServer(('127.0.0.1', 8071), Handler).serve_forever()
