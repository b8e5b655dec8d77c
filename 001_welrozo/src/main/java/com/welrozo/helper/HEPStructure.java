package com.welrozo.helper;

import java.nio.ByteBuffer;

/**
 * The fields of one HEP v3 packet that the SIP capture uses.
 */
public class HEPStructure {
	/**
	 * Empty strings rather than null, so toString works when a chunk is absent.
	 */
	public String sourceIPAddress = "";
	public String destinationIPAddress = "";
	public int sourcePort;
	public int destinationPort;
	public int captureId;
	/**
	 * A packet without a payload chunk reports 0 bytes.
	 */
	public ByteBuffer payloadByteMessage = ByteBuffer.allocate(0);

	@Override
	public String toString() {
		return "HEP " + sourceIPAddress + ":" + sourcePort + " -> " + destinationIPAddress + ":" + destinationPort
				+ " capture id " + captureId + ", payload " + payloadByteMessage.capacity() + " bytes";
	}
}
