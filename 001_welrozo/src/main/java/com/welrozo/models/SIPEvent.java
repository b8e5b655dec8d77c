/*
 * Event record in getter and setter style, with every field private. Every field starts non-null,
 * the text fields as empty strings and stateTime as zero, so a new event can be read without null
 * checks until a setter stores null.
 */
package com.welrozo.models;

public class SIPEvent {
	private String uuid = "";
	private String topic = "";
	private String subTopic = "";
	private String number = "";
	private String name = "";
	private String state = "";
	private String talkingToNumber = "";
	private String talkingToName = "";
	
	/**
	 * 0l is a long literal boxed to Long. setStateTime(null) is accepted, and getStateTime then
	 * returns null, so unboxing that result would throw NullPointerException.
	 */
	private Long stateTime = 0l;
	private String direction = "";
	private String uuidOnHold = "";

	public Long getStateTime() {
		return stateTime;
	}

	public String getUuidOnHold() {
		return uuidOnHold;
	}

	public void setUuidOnHold(String uuidOnHold) {
		this.uuidOnHold = uuidOnHold;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public String getSubTopic() {
		return subTopic;
	}

	public void setSubTopic(String subTopic) {
		this.subTopic = subTopic;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * Takes the boxed Long, so it stores null as readily as a number.
	 */
	public void setStateTime(Long stateTime) {
		this.stateTime = stateTime;
	}

	public String getTalkingToName() {
		return talkingToName;
	}

	public void setTalkingToName(String talkingToName) {
		this.talkingToName = talkingToName;
	}

	public String getTalkingToNumber() {
		return talkingToNumber;
	}

	public void setTalkingToNumber(String talkingToNumber) {
		this.talkingToNumber = talkingToNumber;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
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

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}
}
