#!/usr/bin/env python3
# Stand-in for the SIP switch's XML-RPC API (freeswitch.api on /RPC2), used by the server (001_welrozo:
# XmlRPCClient from Switch.cleanChannels and CallBackService). Address and basic-auth credentials come from
# the XML-RPC keys of /etc/coraltelecom/callserver.manager.conf. Every call is appended to
# /var/log/coraltelecom/switch_xmlrpc.log; uuid_kill hangs up the channel, i.e. removes its row from the
# switch database's channels table, as the switch does.
import base64, subprocess, time
from xmlrpc.server import SimpleXMLRPCServer, SimpleXMLRPCRequestHandler

conf = {}
for line in open('/etc/coraltelecom/callserver.manager.conf'):
	if '=' in line and not line.lstrip().startswith('#'):
		k, v = line.split('=', 1)
		conf[k.strip()] = v.strip()
LOG = '/var/log/coraltelecom/switch_xmlrpc.log'
AUTH = 'Basic ' + base64.b64encode((conf.get('xmlrpcserverusername', 'freeswitch') + ':' + conf.get('xmlrpcserverpwd', 'works')).encode()).decode()


class Handler(SimpleXMLRPCRequestHandler):
	rpc_paths = ('/RPC2',)

	def parse_request(self):
		if not super().parse_request():
			return False
		if self.headers.get('Authorization') != AUTH:
			self.send_error(401, 'Unauthorized')
			return False
		return True


def psql(sql, *args):
	cmd = ['psql', '-h', '127.0.0.1', '-U', 'postgres', '-d', 'switch', '-Atq']
	cmd += ['-v', 'a1=' + (args[0] if args else '')]
	return subprocess.run(cmd, input=sql, capture_output=True, text=True).stdout.strip()


def api(command, args=''):
	with open(LOG, 'a') as f:
		f.write('%s %s %s\n' % (time.strftime('%Y-%m-%d %H:%M:%S'), command, args))
	if command == 'uuid_kill':
		gone = psql("delete from channels where uuid = :'a1' returning uuid;", args.split(' ')[0])
		return '+OK\n' if gone else '-ERR No such channel!\n'
	return '-ERR %s Command not found!\n' % command


server = SimpleXMLRPCServer((conf.get('xmlrpcserverip', '127.0.0.1'), int(conf.get('xmlrpcserverport', '8089'))),
	requestHandler=Handler, logRequests=False, allow_none=True)
server.register_function(api, 'freeswitch.api')
server.serve_forever()
