/*
 * Mutable bean with a get/set pair per field. The four string fields start empty rather than null,
 * so reading an unset one, or calling toString, yields an empty string. recordingState starts at 0
 * until set.
 */
package com.welrozo.services;

/**
 * SIPREC recording request carried as JSON (Jackson 1.x) on the recording queues: the call, its
 * RTP ports, the recording file name and the step reached (recordingState).
 */
public class RecordingInfo {
	private String callid = "";
	/**
	 * Primitive int, so it reads 0 when never set and can never be null.
	 */
	private int recordingState;
	/**
	 * Ports are kept as text, not numbers, so they hold whatever form the sender gave.
	 */
	private String sourcePort = "";
	private String destinationPort = "";
	private String recordingFileName = "";

	public String getCallid() {
		return this.callid;
	}

	public void setCallid(String callid) {
		this.callid = callid;
	}

	public int getRecordingState() {
		return this.recordingState;
	}

	public void setRecordingState(int recordingState) {
		this.recordingState = recordingState;
	}

	public String getSourcePort() {
		return this.sourcePort;
	}

	public void setSourcePort(String sourcePort) {
		this.sourcePort = sourcePort;
	}

	public String getDestinationPort() {
		return this.destinationPort;
	}

	public void setDestinationPort(String destinationPort) {
		this.destinationPort = destinationPort;
	}

	public String getRecordingFileName() {
		return this.recordingFileName;
	}

	public void setRecordingFileName(String recordingFileName) {
		this.recordingFileName = recordingFileName;
	}

	@Override
	public String toString() {
		// Lists all five fields in declaration order; an unset string field prints as nothing
		// after its equals sign.
		return "RecordingInfo [callid=" + callid + ", recordingState=" + recordingState + ", sourcePort=" + sourcePort
				+ ", destinationPort=" + destinationPort + ", recordingFileName=" + recordingFileName + "]";
	}
}
