/*
 * Composite key made of a call id and an entity user, embeddable in a JPA entity. Two keys are
 * equal only when both parts match and both are of exactly the same class.
 */
package com.welrozo.models;

import java.io.Serializable;

import javax.persistence.Embeddable;

@Embeddable
public class ChannelKey implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both parts default to empty, not null, because equals and hashCode call methods on them. A
	 * null passed to the constructor or a setter makes those calls throw NullPointerException.
	 */
	private String callId = "";

	private String entityUser = "";

	public ChannelKey() {
	}

	public ChannelKey(String callId, String entityUser) {
		this.callId = callId;
		this.entityUser = entityUser;
	}

	public String getEntityUser() {
		return entityUser;
	}

	public void setEntityUser(String entityUser) {
		this.entityUser = entityUser;
	}

	public String getCallId() {
		return callId;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ChannelKey that = (ChannelKey) o;
		if (!callId.equals(that.callId)) return false;
		return entityUser.equals(that.entityUser);
	}

	@Override
	public int hashCode() {
		int result = callId.hashCode();
		result = 31 * result + entityUser.hashCode();
		return result;
	}
}
