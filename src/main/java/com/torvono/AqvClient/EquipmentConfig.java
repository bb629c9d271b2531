package com.torvono.AqvClient;

import jregex.Matcher;
import jregex.Pattern;

class EquipmentConfig {
	private String equipmentID;
	private String server;
	private String topic;
	private String controllerPrefix;
	private String equipmentPrefix;
	
	String getEquipmentID() {
		return equipmentID;
	}
	
	void setEquipmentID(String equipmentID) {
		this.equipmentID = equipmentID;
	}
	
	String getServer() {
		return server;
	}
	
	void setServer(String server) {
		this.server = server;
	}
	
	String getTopic() {
		return topic;
	}
	
	void setTopic(String topic) {
		this.topic = topic;
	}
	
	public String getControllerPrefix() {
		return controllerPrefix;
	}
	
	// Make sure a valid controller prefix is saved
	public void setControllerPrefix(String controllerPrefix) {
		String cp = verifyControllerPrefix(controllerPrefix);
		if (cp != null) {
			this.controllerPrefix = cp;
		}
	}
	
	public String getEquipmentPrefix() {
		return equipmentPrefix;
	}

	// Make sure a valid equipment prefix is saved
	public void setEquipmentPrefix(String equipmentPrefix) {
		String ep = verifyEquipmentPrefix(equipmentPrefix);
		if (ep != null) {
			this.equipmentPrefix = ep;
		}
	}

	// Verify that a controller or equipment prefix is valid
	private boolean verifyPrefix(String prefix, String which) {
		Pattern p;
		
		if (which.toLowerCase().equals("controller")) {
			p = new Pattern("^[Cc]\\d+_?$");	
		} else if (which.toLowerCase().equals("equipment")) {
			p = new Pattern("^_?[Ee]\\d+_?$");
		} else {
			return false;
		}

		Matcher m = p.matcher(prefix);

		if (m.matches()) {
			return true;
		}
		
		return false;
	}
	
	// Verify a controller prefix
	private String verifyControllerPrefix(String prefix) {
		if (verifyPrefix(prefix, "controller")) {
			// For example, c3_ becomes c3, then c03, then C03.
			return padNumber(stripUnderScores(prefix)).toUpperCase();
		} else {
			return null;
		}
	}
	
	// Verify an equipment prefix
	private String verifyEquipmentPrefix(String prefix){
		if (verifyPrefix(prefix, "equipment")) {
			return padNumber(stripUnderScores(prefix)).toUpperCase();
		} else {
			return null;
		}
	}
	
	// Strip underscores on the left and right of the prefix
	private String stripUnderScores(String string) {
		if (string == null) {
			return null;
		}
		
		StringBuffer sb = new StringBuffer(string);
		
		// The patterns allow at most one underscore at each end, so removing every underscore
		// strips only the ends.
		for (int i = 0; i < sb.length(); i++) {
			int index = sb.indexOf("_");
			
			if (index == -1) {
				break;
			} else {
				sb.deleteCharAt(index);
			}
		}
		
		return sb.toString();
	}
	
	// Add a leading zero to a controller or equipment prefix that
	// has a single digit, e.g. 'E1' becomes 'E01'. Assume strings
	// have been formatted by stripUnderScores() first.
	private String padNumber(String prefix) {
		if(prefix == null) {
			return prefix;
		}
		
		// Only a single digit is padded, so E12 stays E12.
		Pattern p = new Pattern("^([Ee]|[Cc])\\d$");
		Matcher m = p.matcher(prefix);
		
		if(m.matches()) {
			StringBuffer sb = new StringBuffer(prefix);
			sb.insert(1, '0');
			return sb.toString();
		}
		
		return prefix;
	}

}
