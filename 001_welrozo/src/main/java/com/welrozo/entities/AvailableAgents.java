package com.welrozo.entities;

/**
 * Request and reply item of POST /agentStatus: an agent's contact and whether it is free.
 */
public class AvailableAgents {
	private String contact;
	/**
	 * Stays 0 unless set; in the /agentStatus reply 1 marks a free agent.
	 */
	private int isAgentFree = 0;

	public String getContact() {
		return contact;
	}
	public void setContact(String contact) {
		this.contact = contact;
	}
	public int getIsAgentFree() {
		return isAgentFree;
	}
	public void setIsAgentFree(int isAgentFree) {
		this.isAgentFree = isAgentFree;
	}
}
