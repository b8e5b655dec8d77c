#!/usr/bin/env python3
# Stand-in for the SIP switch's event socket (127.0.0.1:8021, password ClueCon), used by GatewayTesting through
# commandDialer.testGateway and by the confblffinal.pl stand-in. Serves the exchange: auth/request, "auth <pwd>",
# "api <cmd>" answered with a Content-Length reply, "sendevent <name>" with headers; commands are logged to /var/log/coraltelecom/switch_esl.log. "api luarun gatewaytest.lua
# <gwcode> <dialstring> <_causes_>" answers +OK and runs the test like the switch's script: the test call over the
# dial string's gateway ends with that gateway's cause below (16 = answered, 34 = no circuit); a cause not in the
# failover causes puts the gateway back in service (failovertry 0); the test time is stored either way.
import re, socketserver, uuid, subprocess, threading, time

GATEWAYS = {'gw1': 16, 'gw2': 34}
LOG = '/var/log/coraltelecom/switch_esl.log'


def log(text):
	with open(LOG, 'a') as f:
		f.write('%s %s\n' % (time.strftime('%F %T'), text))


def gatewaytest(gwcode, dialstring, causes):
	m = re.search(r'gateway/([^/]+)/', dialstring)
	cause = GATEWAYS.get(m.group(1) if m else '', 3)
	ok = ('_%d_' % cause) not in causes
	log('gatewaytest.lua %s: call %s ended with cause %d -> %s' % (gwcode, dialstring, cause, 'up' if ok else 'still failed'))
	subprocess.run(['psql', '-q', '-h', '127.0.0.1', '-U', 'postgres', '-d', 'switch', '-v', 'gw=' + gwcode, '-v', 'ok=' + str(ok)],
		input="update pbx.m_gatewaymaster set failovertry = case when :'ok'::boolean then 0 else failovertry end, "
		"gatewaytestinglasttry_epoch = extract(epoch from now())::int where gwcode = :'gw';", text=True)


class Session(socketserver.StreamRequestHandler):
	def reply(self, headers, body=''):
		text = ''.join('%s: %s\n' % h for h in headers)
		if body:
			text += 'Content-Length: %d\n' % len(body.encode())
		self.wfile.write((text + '\n' + body).encode())

	def command(self):
		lines = []
		while True:
			line = self.rfile.readline()
			if not line:
				return None
			line = line.decode(errors='replace').rstrip('\r\n')
			if not line and lines:
				return lines
			if line:
				lines.append(line)

	def handle(self):
		self.reply([('Content-Type', 'auth/request')])
		authed = False
		while True:
			lines = self.command()
			if lines is None:
				return
			cmd = lines[0]
			log(' | '.join(lines) if not cmd.startswith('auth ') else 'auth ****')
			if cmd.startswith('auth '):
				authed = cmd[5:] == 'ClueCon'
				self.reply([('Content-Type', 'command/reply'), ('Reply-Text', '+OK accepted' if authed else '-ERR invalid')])
				if not authed:
					return
			elif not authed:
				self.reply([('Content-Type', 'command/reply'), ('Reply-Text', '-ERR command not found')])
			elif cmd in ('exit', 'quit'):
				self.reply([('Content-Type', 'command/reply'), ('Reply-Text', '+OK bye')])
				return
			elif cmd.startswith('sendevent '):
				self.reply([('Content-Type', 'command/reply'), ('Reply-Text', '+OK %s' % uuid.uuid4())])
			elif cmd.startswith('api '):
				args = cmd[4:].split()
				if args[:2] == ['luarun', 'gatewaytest.lua'] and len(args) == 5:
					threading.Thread(target=gatewaytest, args=args[2:]).start()
					self.reply([('Content-Type', 'api/response')], '+OK\n')
				elif args[:1] == ['luarun']:
					self.reply([('Content-Type', 'api/response')], '-ERR no reply\n')
				else:
					self.reply([('Content-Type', 'api/response')], '-ERR %s Command not found!\n' % (args[0] if args else ''))
			else:
				self.reply([('Content-Type', 'command/reply'), ('Reply-Text', '-ERR command not found')])


socketserver.ThreadingTCPServer.allow_reuse_address = True
socketserver.ThreadingTCPServer(('127.0.0.1', 8021), Session).serve_forever()
