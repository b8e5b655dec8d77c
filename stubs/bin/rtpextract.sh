#!/usr/bin/env python3
# Stand-in for the recording server's rtpextract.sh, run by RecodingServiceSipRec (002_services) once a SIPREC
# capture stops: rtpextract.sh <pcap> <work folder> <recording name> <source port> <destination port>.
# Takes the RTP sent from either port out of the tcpdump capture, decodes G.711 (PCMU/PCMA), mixes both legs
# by RTP timestamp and writes an 8 kHz mono WAV: <recording name> if it is a path, else <work folder>/<name>,
# with .wav added when it has no extension. Exits 1 when the capture holds no G.711 RTP of those ports.
import os, struct, sys, wave

pcap, work, name, sport, dport = sys.argv[1:6]
ports = {int(sport): 0, int(dport): 1}


def ulaw(b):
	b = ~b & 0xff
	s = (((b & 0x0f) << 3) + 0x84 << ((b >> 4) & 7)) - 0x84
	return -s if b & 0x80 else s


def alaw(b):
	b ^= 0x55
	e, m = (b >> 4) & 7, b & 0x0f
	s = (m << 4) + 8 if e == 0 else ((m << 4) + 0x108) << (e - 1)
	return s if b & 0x80 else -s


data = open(pcap, 'rb').read()
end = '<' if data[:4] in (b'\xd4\xc3\xb2\xa1', b'\x4d\x3c\xb2\xa1') else '>'
link = struct.unpack(end + 'I', data[20:24])[0]
legs = [{}, {}]  # leg -> {rtp timestamp: samples}
pos = 24
while pos + 16 <= len(data):
	incl = struct.unpack(end + 'I', data[pos + 8:pos + 12])[0]
	pkt = data[pos + 16:pos + 16 + incl]
	pos += 16 + incl
	off = {1: 14, 113: 16, 276: 20}.get(link)
	if off is None or len(pkt) < off + 28 or pkt[off - 2:off] != b'\x08\x00' and link != 276:
		continue
	ip = pkt[off:]
	if ip[9] != 17:
		continue
	udp = ip[(ip[0] & 0x0f) * 4:]
	src = struct.unpack('>H', udp[0:2])[0]
	rtp = udp[8:]
	if src not in ports or len(rtp) < 12 or rtp[0] >> 6 != 2 or rtp[1] & 0x7f not in (0, 8):
		continue
	body = rtp[12 + 4 * (rtp[0] & 0x0f):]
	decode = ulaw if rtp[1] & 0x7f == 0 else alaw
	legs[ports[src]][struct.unpack('>I', rtp[4:8])[0]] = [decode(x) for x in body]

if not any(legs):
	print('no G.711 RTP from port %s or %s in %s' % (sport, dport, pcap), file=sys.stderr)
	sys.exit(1)
mix = {}
for leg in legs:
	if leg:
		first = min(leg)
		for ts, samples in leg.items():
			for i, v in enumerate(samples):
				mix[ts - first + i] = mix.get(ts - first + i, 0) + v
out = name if '/' in name else os.path.join(work, name)
if not os.path.splitext(out)[1]:
	out += '.wav'
os.makedirs(os.path.dirname(out) or '.', exist_ok=True)
w = wave.open(out, 'wb')
w.setnchannels(1)
w.setsampwidth(2)
w.setframerate(8000)
w.writeframes(b''.join(struct.pack('<h', max(-32768, min(32767, mix.get(i, 0)))) for i in range(max(mix) + 1)))
w.close()
print(out)
