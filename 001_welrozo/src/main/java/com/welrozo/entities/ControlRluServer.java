/*
 * Persists one row per controlled server in the ControlRluServer table. Each row holds a generated
 * id, a code, a status string, virtual, management and real addresses, and a router id. It also
 * holds preemption and control flags, secondary addresses with their ports, and update timestamps.
 * It is a plain mutable record with a getter and setter per field and no logic, so any rule about
 * status changes or address consistency is kept by its callers.
 */
package com.welrozo.entities;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "ControlRluServer")
public class ControlRluServer {
	/**
	 * The database assigns the id on insert, so it is null on a new object until JPA persists it.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String rluCode;
	private String currentStatus;
	private String virtualIp;
	private String ipAddress;
	/**
	 * A primitive int that is 0 until set; nothing here checks its range.
	 */
	private int routerId;
	/**
	 * These three flags are primitive booleans: false by default and never null.
	 */
	private boolean preempt;
	private boolean ctrlwithcurrentserver;
	private boolean updateflag;
	private String rlutype;
	private String sgwip;
	private String extraip;
	private String subnet;
	/**
	 * Addresses are plain strings and are not validated. Each port below is a separate int that is
	 * 0 until set.
	 */
	private String msf_ip;
	private String msf_sgwip;
	private String rlu_status_ip;
	/**
	 * Primitive int ports default to 0 and accept any int, including values outside the TCP/UDP
	 * port range.
	 */
	private int msf_ip_port;
	private int msf_sgwip_port;
	/**
	 * recordupdatedon and epochDate are strings set independently of the numeric epoch; no setter
	 * keeps them in step.
	 */
	private String recordupdatedon;
	/**
	 * A nullable Long that stays null until set.
	 */
	private Long epoch;
	private String epochDate;
	private String priorityHolder;
	private String managementVirtualIp;

	

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getRluCode() {
		return rluCode;
	}

	public void setRluCode(String rluCode) {
		this.rluCode = rluCode;
	}

	public String getCurrentStatus() {
		return currentStatus;
	}

	public void setCurrentStatus(String currentStatus) {
		this.currentStatus = currentStatus;
	}

	public String getVirtualIp() {
		return virtualIp;
	}

	public void setVirtualIp(String virtualIp) {
		this.virtualIp = virtualIp;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getRouterId() {
		return routerId;
	}

	public void setRouterId(int routerId) {
		this.routerId = routerId;
	}

	public boolean isPreempt() {
		return preempt;
	}

	public void setPreempt(boolean preempt) {
		this.preempt = preempt;
	}

	public boolean isCtrlwithcurrentserver() {
		return ctrlwithcurrentserver;
	}

	public void setCtrlwithcurrentserver(boolean ctrlwithcurrentserver) {
		this.ctrlwithcurrentserver = ctrlwithcurrentserver;
	}

	public boolean isUpdateflag() {
		return updateflag;
	}

	public void setUpdateflag(boolean updateflag) {
		this.updateflag = updateflag;
	}

	public String getRlutype() {
		return rlutype;
	}

	public void setRlutype(String rlutype) {
		this.rlutype = rlutype;
	}

	public String getSgwip() {
		return sgwip;
	}

	public void setSgwip(String sgwip) {
		this.sgwip = sgwip;
	}

	public String getExtraip() {
		return extraip;
	}

	public void setExtraip(String extraip) {
		this.extraip = extraip;
	}

	public String getSubnet() {
		return subnet;
	}

	public void setSubnet(String subnet) {
		this.subnet = subnet;
	}

	public String getMsf_ip() {
		return msf_ip;
	}

	public void setMsf_ip(String msf_ip) {
		this.msf_ip = msf_ip;
	}

	public String getMsf_sgwip() {
		return msf_sgwip;
	}

	public void setMsf_sgwip(String msf_sgwip) {
		this.msf_sgwip = msf_sgwip;
	}

	public String getRlu_status_ip() {
		return rlu_status_ip;
	}

	public void setRlu_status_ip(String rlu_status_ip) {
		this.rlu_status_ip = rlu_status_ip;
	}

	public int getMsf_ip_port() {
		return msf_ip_port;
	}

	public void setMsf_ip_port(int msf_ip_port) {
		this.msf_ip_port = msf_ip_port;
	}

	public int getMsf_sgwip_port() {
		return msf_sgwip_port;
	}

	public void setMsf_sgwip_port(int msf_sgwip_port) {
		this.msf_sgwip_port = msf_sgwip_port;
	}

	public String getRecordupdatedon() {
		return recordupdatedon;
	}

	public void setRecordupdatedon(String recordupdatedon) {
		this.recordupdatedon = recordupdatedon;
	}

	public Long getEpoch() {
		return epoch;
	}

	public void setEpoch(Long epoch) {
		this.epoch = epoch;
	}

	public String getEpochDate() {
		return epochDate;
	}

	public void setEpochDate(String epochDate) {
		this.epochDate = epochDate;
	}

	public String getPriorityHolder() {
		return priorityHolder;
	}

	public void setPriorityHolder(String priorityHolder) {
		this.priorityHolder = priorityHolder;
	}

	/**
	 * Returns the stored value as is; like every getter here, it may return null for a row whose
	 * column was never filled.
	 */
	public String getManagementVirtualIp() {
		return managementVirtualIp;
	}

	public void setManagementVirtualIp(String managementVirtualIp) {
		this.managementVirtualIp = managementVirtualIp;
	}

}
