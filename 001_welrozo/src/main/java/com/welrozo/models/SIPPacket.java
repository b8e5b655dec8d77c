/*
 * Wraps a packet length as an int that starts at zero and changes only through setPacketLength.
 */
package com.welrozo.models;

import java.net.DatagramPacket;

public class SIPPacket {
	
	private int packetLength;
	
	public SIPPacket(DatagramPacket message) {
		
	}

	public int getPacketLength() {
		return packetLength;
	}

	public void setPacketLength(int packetLength) {
		this.packetLength = packetLength;
	}	
}
