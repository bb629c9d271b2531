/*
 * Stand-in for the eWON Flexy device's Java toolkit: not eWON's code. Block 6
 * (device info) and block 2 (system settings) read their items from the
 * device file; block 3 with an index is the tag at that index (item Name).
 */
package com.ewon.ewonitf;

import java.util.ArrayList;

public class SysControlBlock {

	private int block;
	private String tagName;

	public SysControlBlock(int block) throws EWException {
		this.block = block;
	}

	public SysControlBlock(int block, int subBlock, int index) throws EWException {
		this(block);
		if (block == 3) {
			ArrayList names = DeviceFile.tagNames();
			if (index < 0 || index >= names.size()) {
				throw new EWException("The device has no tag at index " + index);
			}
			this.tagName = (String) names.get(index);
		}
	}

	public String getItem(String name) throws EWException {
		if (block != 3) {
			return DeviceFile.item(name);
		}
		if (tagName == null || !name.equals("Name")) {
			throw new EWException("The tag block has no item " + name);
		}
		return tagName;
	}
}
