/*
 * Public holder for one registration's fields. Text fields start empty, counters and flags start
 * at zero and q starts at -1, so an untouched text field is never null.
 */
package com.welrozo.models;

public class Registration {
	
	public String rUid = "";
	public String userName = "";
	public String domain = "";
	public String contact = "";
	public String received = "";
	public String path = "";
	public String expires = "";
	public float q = -1f;
	public String callId = "";
	public int cSeq = 0;
	public String lastModified = "";
	public int flags = 0;
	public int cFlags = 0;
	public String userAgent = "";
	public String socket = "";
	public int methods = 0;
	public String instance = "";
	public int regId = 0;
	public int serverId = 0;
	public int connectionId = 0;
	public int keepalive = 0;
	public int partition = 0;
}
