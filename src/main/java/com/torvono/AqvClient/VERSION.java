/*
 * Minimum firmware and device Java versions that Loader.checkFirmwareVersions requires.
 */
package com.torvono.AqvClient;

class VERSION {

	private VERSION(){};
	
	// Firmware version info
	public static final byte firmwareMajor = 14;
	public static final byte firmwareMinor = 0;
	/**
	 * Concatenating a byte with strings gives "14.0s0", the name printed when the firmware is too
	 * old.
	 */
	public static final String codeName = firmwareMajor + "." + firmwareMinor +"s0";
	
	// Java version info
	public static final byte javaMajor = 1;
	public static final byte javaMinor = 4;
	public static final byte javaRelease = 4;
	
}
