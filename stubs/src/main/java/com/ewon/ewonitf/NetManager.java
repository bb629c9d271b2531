/*
 * Stand-in for the eWON Flexy device's Java toolkit: not eWON's code. The
 * addresses are the device file's WanIp and VpnIp items.
 */
package com.ewon.ewonitf;

public class NetManager {

	public static String getWanIp() {
		return address("WanIp");
	}

	public static String getVpnIp() {
		return address("VpnIp");
	}

	// "0.0.0.0" when the interface has no address
	private static String address(String item) {
		try {
			return DeviceFile.item(item);
		} catch (EWException e) {
			return "0.0.0.0";
		}
	}
}
