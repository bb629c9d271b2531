/*
 * Stand-in for the eWON Flexy device's Java toolkit: not eWON's code.
 */
package com.ewon.ewonitf;

public class IOManager {

	// The number of tags in the device file; 0 when it can't be read
	public static int getNbTags() {
		try {
			return DeviceFile.tagNames().size();
		} catch (EWException e) {
			return 0;
		}
	}
}
