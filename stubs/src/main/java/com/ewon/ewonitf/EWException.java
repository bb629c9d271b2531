/*
 * Stand-in for the eWON Flexy device's Java toolkit (com.ewon.ewonitf): the
 * error the device raises. Not eWON's code; see DeviceFile.
 */
package com.ewon.ewonitf;

public class EWException extends Exception {

	private static final long serialVersionUID = 1L;

	public EWException(String message) {
		super(message);
	}
}
