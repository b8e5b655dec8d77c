package com.welrozo.helper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * Decodes the chunks of a HEP v3 packet whose 6-byte header ("HEP3" and the length) was already read.
 * Each chunk is vendor id (2 bytes), type (2), length including these 6 bytes (2), then its data.
 */
public class ParserHEPv3 {

	public HEPStructure parse(ByteBuffer buf, int len, String remoteIp) throws UnknownHostException {
		HEPStructure hep = new HEPStructure();
		// The sender's address is kept when no source-address chunk is present.
		hep.sourceIPAddress = remoteIp;
		// Never read past the declared length or the buffer, whichever is shorter.
		int end = Math.min(len, buf.limit());
		while (buf.position() + 6 <= end) {
			// Vendor id, not used.
			buf.getShort();
			int type = buf.getShort() & 0xFFFF;
			int chunkLength = buf.getShort() & 0xFFFF;
			// A length under 6, or one past the end, stops the walk and returns what was decoded
			// so far.
			if (chunkLength < 6 || buf.position() + chunkLength - 6 > end) {
				break;
			}
			byte[] data = new byte[chunkLength - 6];
			buf.get(data);
			ByteBuffer value = ByteBuffer.wrap(data);
			switch (type) {
				case 3:
				case 5:
					// The data must be 4 or 16 bytes; getByAddress throws UnknownHostException on
					// other sizes.
					hep.sourceIPAddress = InetAddress.getByAddress(data).getHostAddress();
					break;
				case 4:
				case 6:
					hep.destinationIPAddress = InetAddress.getByAddress(data).getHostAddress();
					break;
				case 7:
					// Mask to an unsigned 16-bit value, e.g. 0xFFFF gives 65535.
					hep.sourcePort = value.getShort() & 0xFFFF;
					break;
				case 8:
					hep.destinationPort = value.getShort() & 0xFFFF;
					break;
				case 12:
					hep.captureId = value.getInt();
					break;
				case 15:
					hep.payloadByteMessage = value;
					break;
				default:
					break;
			}
		}
		return hep;
	}
}
