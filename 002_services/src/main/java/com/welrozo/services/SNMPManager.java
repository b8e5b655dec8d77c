package com.welrozo.services;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.snmp4j.CommunityTarget;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OctetString;

import com.welrozo.helper.Switch;

/**
 * SNMP v2c client for the daemons: walks an OID subtree of one device through the server's
 * Switch.doWalk.
 */
public class SNMPManager {

	public SNMPManager() {
	}

	/**
	 * Walks the subtree under oid on ipAddress:port (UDP) and returns one "<oid> : <value>" entry
	 * per variable. Two retries at 1.5 s are allowed per request, as in Switch.getHostName.
	 */
	public List<String> walk(String oid, String community, String ipAddress, int port) throws Exception {
		CommunityTarget target = new CommunityTarget();
		target.setCommunity(new OctetString(community));
		target.setAddress(GenericAddress.parse("udp:" + ipAddress + "/" + port));
		// Two retries follow the first try, so an unreachable device costs about 3 × 1.5 s = 4.5 s
		// per request.
		target.setRetries(2);
		target.setTimeout(1500);
		target.setVersion(SnmpConstants.version2c);
		List<String> result = new ArrayList<String>();
		// The entries keep the order of the map that Switch.doWalk returns.
		for (Map.Entry<String, String> entry : Switch.doWalk(oid, target).entrySet()) {
			result.add(entry.getKey() + " : " + entry.getValue());
		}
		return result;
	}
}
