/*
 * Holds a call id and an entity user as one serializable key. Equality and hash use both fields,
 * so the pair can key hash-based maps and sets.
 */
package com.welrozo.services;

import java.io.Serializable;

public class ChannelKey implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	private String	callId;
	private String entityUser;
	
	public ChannelKey(){
		this.callId="";
		this.entityUser="";
	}
	
	public ChannelKey(String uniqueid, String entityuser){
		this.callId = uniqueid;
		this.entityUser=entityuser;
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

        /**
         * Needs the exact same class, so subclasses never compare equal. A null field set through
         * a setter makes this throw a NullPointerException.
         */
        @Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		ChannelKey that = (ChannelKey) o;

		if (!callId.equals(that.callId))
			return false;
		return entityUser.equals(that.entityUser);

	}

        /**
         * 31 * hash(callId) + hash(entityUser) matches equals, so equal keys give equal hashes.
         */
        @Override
	public int hashCode() {
		int result = callId.hashCode();
		result = 31 * result + entityUser.hashCode();
		return result;
	}

}
