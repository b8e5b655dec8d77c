package com.welrozo.services;

/**
 * One pbx.t_cdr row whose recorded fax file (cc_record_filename) still has to be downloaded from
 * the call server at ipaddress.
 */
class rowfileupdateservice {
	private long id;
	private String ipaddress;
	/**
	 * The file name only makes sense together with ipaddress, the call server that holds the file.
	 */
	private String cc_record_filename;
	private String uuid;
	private String servercode;

	public long getId() {
		return this.id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getIpaddress() {
		return this.ipaddress;
	}

	public void setIpaddress(String ipaddress) {
		this.ipaddress = ipaddress;
	}

	public String getCc_record_filename() {
		return this.cc_record_filename;
	}

	public void setCc_record_filename(String cc_record_filename) {
		this.cc_record_filename = cc_record_filename;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setServercode(String servercode) {
		this.servercode = servercode;
	}
}
