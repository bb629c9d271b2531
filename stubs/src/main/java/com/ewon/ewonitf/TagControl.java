/*
 * Stand-in for the eWON Flexy device's Java toolkit: not eWON's code. Reads
 * a tag's current value from the device file.
 */
package com.ewon.ewonitf;

public class TagControl {

	private String tagName;

	public TagControl() {
	}

	public TagControl(String tagName) {
		setTagName(tagName);
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	// Throws EWException when the device has no such tag
	public double getTagValueAsDouble() throws EWException {
		return DeviceFile.tagValue(tagName);
	}
}
