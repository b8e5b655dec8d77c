package com.welrozo.services;

/**
 * One Transit Media Gateway node (nodeid, ipaddress) and, once parsed, the status of one of its
 * PRI slots, as kept in coralnms.t_tmgpridetails.
 */
class nodeipinfo {
	private int nodeid;
	private String ipaddress;
	/**
	 * slot and status stay 0 and null until a slot's status is parsed. A node row alone fills only
	 * nodeid and ipaddress.
	 */
	private int slot;
	private String status;

	public int getNodeid() {
		return this.nodeid;
	}

	public void setNodeid(int nodeid) {
		this.nodeid = nodeid;
	}

	public String getIpaddress() {
		return this.ipaddress;
	}

	public void setIpaddress(String ipaddress) {
		this.ipaddress = ipaddress;
	}

	public int getSlot() {
		return this.slot;
	}

	public void setSlot(int slot) {
		this.slot = slot;
	}

	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
