/*
 * Stand-in for the eWON Flexy device's Java toolkit: not eWON's code.
 */
package com.ewon.ewonitf;

public class RuntimeControl {

	public static void configureNextRunCommand(String command) {
		System.out.println("Flexy stand-in: next run command: " + command);
	}
}
