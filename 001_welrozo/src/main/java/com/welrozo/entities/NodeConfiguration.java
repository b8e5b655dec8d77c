/*
 * JPA entity for one cluster node's identity and addresses. It has only plain getters and setters
 * and no behaviour of its own.
 */
package com.welrozo.entities;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One node of the cluster, loaded from pbx.m_nodeconfiguration into table NodeConfiguration.
 */
@Entity
@Table(name = "NodeConfiguration")
public class NodeConfiguration {
	/**
	 * There is no generation annotation, so whatever loads the rows must set each id before
	 * persisting.
	 */
	@Id
	private Long id;
	private String serverCode;
	/**
	 * A primitive int, so a new instance holds 0 until it is set.
	 */
	private int nodeId;
	private String nodeIp;
	private String nodeName;
	private String ipAddress;

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getServerCode() {
		return serverCode;
	}
	public void setServerCode(String serverCode) {
		this.serverCode = serverCode;
	}
	public int getNodeId() {
		return nodeId;
	}
	public void setNodeId(int nodeId) {
		this.nodeId = nodeId;
	}
	public String getNodeIp() {
		return nodeIp;
	}
	public void setNodeIp(String nodeIp) {
		this.nodeIp = nodeIp;
	}
	public String getNodeName() {
		return nodeName;
	}
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}
	public String getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
}
