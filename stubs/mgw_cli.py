#!/usr/bin/env python3
# Stand-in for the media gateways' telnet CLI, used by NGXDataCollector/CollectNGXDataThread through the expect
# scripts /root/<type>*.sh (repo root/). An NGX chassis answers on 127.0.0.1:2323, an SBDX on 127.0.0.1:2324
# (login admin/admin). Each holds its own cards, PRI links and flexes below and prints them in its model's layout
# for: show cards | show pri <slot> | show flex | show flex status | exit. Commands go to /var/log/coraltelecom/mgw_cli.log.
import socketserver, threading, time

PRI = {'UP': dict(los='OFF', red='OFF', rai='OFF', slip='0', ais='OFF', lap='MF_EST', net='ACTIVE'),
	'DOWN': dict(los='ON', red='ON', rai='OFF', slip='3', ais='ON', lap='TEI_ASSIGNED', net='NULL')}
GW = {
	2323: dict(model='NGX', shelves=[('Rack 0 Shelf 0', [(1, 'CPU', 'Active'), (2, 'PRI', 'Active'), (3, 'PRI', 'Active'), (4, 'ANALOG', 'Standby')]),
			('Rack 0 Shelf 1', [(1, 'CPU', 'Active'), (5, 'UPRI', 'Active')])],
		pri={2: 'UP', 3: 'DOWN', 5: 'UP'},
		flex=[(0, 0, 2, 1, 'F01'), (0, 0, 2, 2, 'F02'), (0, 0, 3, 1, 'F03'), (1, 1, 5, 1, 'F04')],
		flexstatus={(0, 2, 'PRI'): [('F01PRI', 'Up'), ('F02PRI', 'Up')], (0, 3, 'PRI'): [('F03PRI', 'Down')], (1, 5, 'UPRI'): [('F04PRI', 'Up')]}),
	2324: dict(model='SBDX', shelves=[('On-Board Cards', [(0, 'CPU', 'Active'), (1, 'VOIP', 'Active')]),
			('Plug-in Cards', [(2, 'PRI', 'Active'), (3, 'UPRI', 'Active')])],
		pri={2: 'UP', 3: 'UP'},
		flex=[(0, 0, 2, 1, 'F11'), (0, 0, 3, 1, 'F12')],
		flexstatus={(0, 2, 'PRI'): [('F11PRI', 'Up')], (0, 3, 'UPRI'): [('F12PRI', 'Up')]}),
}
lock = threading.Lock()


def show(gw, args):
	out = []
	if args[:1] == ['cards']:
		for title, cards in gw['shelves']:
			out += ['_____ %s _____' % title, ' Slot Card Status']
			out += [''.join('[ %d %s %s]' % c for c in cards[i:i + 2]) for i in range(0, len(cards), 2)] + ['']
	elif args[:1] == ['pri'] and len(args) > 1 and args[1].isdigit() and int(args[1]) in gw['pri']:
		slot = int(args[1]); s = PRI[gw['pri'][slot]]
		out = ['Database Number %d' % slot, 'Protocol Table - EURO-ISDN', 'Link Status    - ' + gw['pri'][slot],
			'LOS            - ' + s['los'], 'RED            - ' + s['red'], 'RAI            - ' + s['rai'],
			'SLIP           - ' + s['slip'], 'AIS            - ' + s['ais'], 'LAP (Q921)     - ' + s['lap'],
			'NET (Q931)     - ' + s['net'], 'MAINTENANCE    - NO', '']
	elif args == ['flex']:
		out = [('[RSU %d Shelf %d Slot %d Port %d : %s]' % f) if gw['model'] == 'NGX' else ('[Slot %d Port %d : %s]' % f[2:]) for f in gw['flex']] + ['']
	elif args == ['flex', 'status']:
		for (shelf, slot, card), flexes in gw['flexstatus'].items():
			out += ['_______________ Flex Status : Shelf %d Slot %d Card %s _______________' % (shelf, slot, card),
				''.join('[(%s) %s]' % f for f in flexes), '']
	else:
		out = ['% Invalid command', '']
	return out


class Session(socketserver.StreamRequestHandler):
	def line(self):
		data = self.rfile.readline()
		if not data:
			raise EOFError
		return data.decode(errors='replace').replace('\0', '').strip()

	def say(self, text):
		self.wfile.write(text.encode())

	def handle(self):
		gw = GW[self.server.server_address[1]]
		try:
			self.say('%s media gateway\nlogin: ' % gw['model'])
			user = self.line()
			self.say('Password: ')
			if (user, self.line()) != ('admin', 'admin'):
				self.say('Login incorrect\n')
				return
			while True:
				self.say('%s> ' % gw['model'])
				cmd = self.line()
				with lock, open('/var/log/coraltelecom/mgw_cli.log', 'a') as log:
					log.write('%s %s %s\n' % (time.strftime('%F %T'), gw['model'], cmd))
				if cmd == 'exit':
					return
				if cmd.startswith('show '):
					self.say('\n'.join(show(gw, cmd.split()[1:])) + '\n')
				elif cmd:
					self.say('% Invalid command\n')
		except (EOFError, OSError):
			pass


socketserver.ThreadingTCPServer.allow_reuse_address = True
for port in GW:
	threading.Thread(target=socketserver.ThreadingTCPServer(('127.0.0.1', port), Session).serve_forever).start()
