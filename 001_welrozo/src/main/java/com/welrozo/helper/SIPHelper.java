/*
 * Holds shared JAIN SIP factories for addresses, headers and messages, created once when the class
 * loads, plus enums that name packet kinds, request methods, response classes and call direction.
 * Each factory comes from the SipFactory singleton, and a field is null if no SIP implementation
 * could be loaded, so callers need a null check.
 */
package com.welrozo.helper;

import javax.sip.PeerUnavailableException;
import javax.sip.SipFactory;
import javax.sip.address.AddressFactory;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;

/**
 * Helper class for SIP related queries
 */
public class SIPHelper {
	
	public enum PacketType {REQUEST, RESPONSE}
	public enum RequestType {
		REGISTER, INVITE, SUBSCRIBE, NOTIFY, INFO, OPTIONS, PUBLISH, MESSAGE, REFER, UPDATE, ACK, BYE, CANCEL, KDMQ, PRACK
	};
	public enum ResponseType {INFORMATION, SUCCESS, REDIRECTION, CLIENT_ERROR, SERVER_ERROR, OTHER};
	public enum Direction { INITIATOR, RECIPIENT };

	//Factories
	public static final AddressFactory addressFactory = initAddress();
	public static final HeaderFactory headerFactory = initHeader();
	public static final MessageFactory messageFactory = initMessage();

	/**
	 * Catches PeerUnavailableException and returns null, so class loading never fails on a missing
	 * SIP stack.
	 */
	public static AddressFactory initAddress() {
		try {
			return SipFactory.getInstance().createAddressFactory();
		} catch (PeerUnavailableException e) {
			return null;
		}
	}

	public static HeaderFactory initHeader() {
		try {
			return SipFactory.getInstance().createHeaderFactory();
		} catch (PeerUnavailableException e) {
			return null;
		}
	}

	public static MessageFactory initMessage() {
		try {
			return SipFactory.getInstance().createMessageFactory();
		} catch (PeerUnavailableException e) {
			return null;
		}
	}
	
}
