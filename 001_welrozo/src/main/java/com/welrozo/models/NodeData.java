/*
 * Carries a list of Registration records, null until assigned.
 */
package com.welrozo.models;

import java.util.List;

public class NodeData {
	
	public List<Registration> registrations;
}
