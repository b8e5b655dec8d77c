/*
 * Persistent record of one extension, mapped by JPA to the Extension table, combining directory
 * details such as name, number, company, department and contact with live telephony state such as
 * registration address and port, call status, remote party, availability and channel counts. It
 * holds no logic: every field has a plain getter and setter, so keeping related fields consistent
 * is left to the code that writes them. Because the @Id annotation sits on a field, the provider
 * reads and writes the fields directly rather than going through these accessors.
 */
package com.welrozo.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "Extension")
public class Extension {

	/**
	 * The database identity column fills in the primary key on insert, so on a new instance it
	 * stays null until the row has been inserted; code must not rely on it before persisting.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String number;
	private String name;
	private String extensionType;
	private String registrationStatus;
	private String activeCallId;
	private String callStatus;
	/**
	 * featureCode is a primitive int, so an unset value reads as 0 rather than null; the same
	 * holds for every int and boolean field in this class.
	 */
	private int featureCode;
	private String remoteParty;
	private String groupCode;
	private boolean onHook;
	private String registrationIP;
	private String lastNumberDialedExternal;
	private String lastNumberDialedInternal;
	private String lastReceivedCall;
	private String direction;
	private String rluCode;
	/**
	 * With field access the mapping follows the field name isAvailable, while the accessor pair
	 * isAvailable/setAvailable exposes a bean property named available, so renaming the field and
	 * renaming the accessors affect different layers.
	 */
	private boolean isAvailable = false;
	/**
	 * A freshly constructed extension starts with availability state 2 and epoch 0L; these
	 * defaults are what gets stored if nothing overrides them before the insert.
	 */
	private int availabilityState = 2;
	private Long availabilityStateEpoch = 0L;
	private String didNumber;
	private String dodNumber;

	private int dnd;
	private int vm;
	private int intercom;
	private int local;
	private int std;
	private int isd;
	/**
	 * The three forwarding fields are Long objects, so unlike the int fields above they can be
	 * null when no value is stored; callers that unbox them must check for null first.
	 */
	private Long fwd_no_ans;
	private Long fwd_busy;
	private Long fwd_all;
	/**
	 * Registration port, the channel counts and gateway state start at 0 or an empty string
	 * instead of null.
	 */
	private int registrationPort = 0;
	private String data;
	private int maxChannel = 0;
	private int consumedChannel = 0;
	/**
	 * availableChannel is a separately stored value; nothing in this class derives it from the
	 * other two channel counts, so each one must be set explicitly.
	 */
	private int availableChannel = 0;
	private String gatewayState = "";
	private String company;
	private String department;
	private String designation;
	private String accountcode;
	private String location;

	/**
	 * The TEXT column type lets contact hold values longer than the default string column length
	 * of 255 that the other String fields receive.
	 */
	@Column(columnDefinition = "TEXT")
	private String contact;

	public Long getId() {
		return id;
	}

	public String getDodNumber() {
		return dodNumber;
	}

	public void setDodNumber(String dodNumber) {
		this.dodNumber = dodNumber;
	}

	public String getDidNumber() {
		return didNumber;
	}

	public void setDidNumber(String didNumber) {
		this.didNumber = didNumber;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public String getLastNumberDialedExternal() {
		return lastNumberDialedExternal;
	}

	public void setLastNumberDialedExternal(String lastNumberDialedExternal) {
		this.lastNumberDialedExternal = lastNumberDialedExternal;
	}

	public String getLastNumberDialedInternal() {
		return lastNumberDialedInternal;
	}

	public void setLastNumberDialedInternal(String lastNumberDialedInternal) {
		this.lastNumberDialedInternal = lastNumberDialedInternal;
	}

	public String getLastReceivedCall() {
		return lastReceivedCall;
	}

	public void setLastReceivedCall(String lastReceivedCall) {
		this.lastReceivedCall = lastReceivedCall;
	}

	public String getRegistrationIP() {
		return registrationIP;
	}

	public void setRegistrationIP(String registrationIP) {
		this.registrationIP = registrationIP;
	}

	public boolean isOnHook() {
		return onHook;
	}

	public void setOnHook(boolean onHook) {
		this.onHook = onHook;
	}

	public String getRemoteParty() {
		return remoteParty;
	}

	public void setRemoteParty(String remoteParty) {
		this.remoteParty = remoteParty;
	}

	public String getGroupCode() {
		return groupCode;
	}

	public void setGroupCode(String groupCode) {
		this.groupCode = groupCode;
	}

	public int getFeatureCode() {
		return featureCode;
	}

	public void setFeatureCode(int featureCode) {
		this.featureCode = featureCode;
	}

	public String getCallStatus() {
		return callStatus;
	}

	public void setCallStatus(String callStatus) {
		this.callStatus = callStatus;
	}

	public String getActiveCallId() {
		return activeCallId;
	}

	public void setActiveCallId(String activeCallId) {
		this.activeCallId = activeCallId;
	}

	public String getRegistrationStatus() {
		return registrationStatus;
	}

	public void setRegistrationStatus(String registrationStatus) {
		this.registrationStatus = registrationStatus;
	}

	public String getExtensionType() {
		return extensionType;
	}

	public void setExtensionType(String extensionType) {
		this.extensionType = extensionType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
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

	public boolean isAvailable() {
		return isAvailable;
	}

	public void setAvailable(boolean isAvailable) {
		this.isAvailable = isAvailable;
	}

	public int getAvailabilityState() {
		return availabilityState;
	}

	public void setAvailabilityState(int availabilityState) {
		this.availabilityState = availabilityState;
	}

	/**
	 * Returns an object, so it can be null if a caller has stored null through the setter;
	 * unboxing it directly would then throw.
	 */
	public Long getAvailabilityStateEpoch() {
		return availabilityStateEpoch;
	}

	/**
	 * Accepts null, which replaces the 0L default on this instance.
	 */
	public void setAvailabilityStateEpoch(Long availabilityStateEpoch) {
		this.availabilityStateEpoch = availabilityStateEpoch;
	}

	public int getDnd() {
		return dnd;
	}

	public void setDnd(int dnd) {
		this.dnd = dnd;
	}

	public int getVm() {
		return vm;
	}

	public void setVm(int vm) {
		this.vm = vm;
	}

	public int getIntercom() {
		return intercom;
	}

	public void setIntercom(int intercom) {
		this.intercom = intercom;
	}

	public int getLocal() {
		return local;
	}

	public void setLocal(int local) {
		this.local = local;
	}

	public int getStd() {
		return std;
	}

	public void setStd(int std) {
		this.std = std;
	}

	public int getIsd() {
		return isd;
	}

	public void setIsd(int isd) {
		this.isd = isd;
	}

	public Long getFwd_no_ans() {
		return fwd_no_ans;
	}

	public void setFwd_no_ans(Long fwd_no_ans) {
		this.fwd_no_ans = fwd_no_ans;
	}

	public Long getFwd_busy() {
		return fwd_busy;
	}

	public void setFwd_busy(Long fwd_busy) {
		this.fwd_busy = fwd_busy;
	}

	public Long getFwd_all() {
		return fwd_all;
	}

	public void setFwd_all(Long fwd_all) {
		this.fwd_all = fwd_all;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public int getRegistrationPort() {
		return registrationPort;
	}

	public void setRegistrationPort(int registrationPort) {
		this.registrationPort = registrationPort;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public int getMaxChannel() {
		return maxChannel;
	}

	public void setMaxChannel(int maxChannel) {
		this.maxChannel = maxChannel;
	}

	public int getConsumedChannel() {
		return consumedChannel;
	}

	public void setConsumedChannel(int consumedChannel) {
		this.consumedChannel = consumedChannel;
	}

	public int getAvailableChannel() {
		return availableChannel;
	}

	public void setAvailableChannel(int availableChannel) {
		this.availableChannel = availableChannel;
	}

	public String getGatewayState() {
		return gatewayState;
	}

	public void setGatewayState(String gatewayState) {
		this.gatewayState = gatewayState;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getDesignation() {
		return designation;
	}

	public void setDesignation(String designation) {
		this.designation = designation;
	}

	public String getAccountcode() {
		return accountcode;
	}

	public void setAccountcode(String accountcode) {
		this.accountcode = accountcode;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

}
