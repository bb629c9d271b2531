/*
 * Stand-in for the eWON Flexy device: not eWON's code. The device's info,
 * settings, WAN/VPN addresses and tags come from one plain text file,
 * name=value a line, whose path the system property ewon.device gives.
 * A tag's line is "tag.<name>=<value>", tags in their order; a line that
 * starts with # is a comment. The file is read afresh at every access, so
 * editing a tag's value while the program runs is a change on the device.
 */
package com.ewon.ewonitf;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

class DeviceFile {

	static final String TAG = "tag.";

	// Every name=value line of the device file, in order, as String[] {name, value}
	static ArrayList read() throws EWException {
		String path = System.getProperty("ewon.device");
		if (path == null) {
			throw new EWException("No device file: set -Dewon.device=<file>");
		}
		ArrayList lines = new ArrayList();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(path));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					int eq = line.indexOf('=');
					if (eq > 0 && !line.startsWith("#")) {
						lines.add(new String[] {line.substring(0, eq).trim(), line.substring(eq + 1).trim()});
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			throw new EWException("Unable to read the device file " + path);
		}
		return lines;
	}

	static String item(String name) throws EWException {
		Iterator it = read().iterator();
		while (it.hasNext()) {
			String[] nameValue = (String[]) it.next();
			if (nameValue[0].equals(name)) {
				return nameValue[1];
			}
		}
		throw new EWException("The device has no item " + name);
	}

	static ArrayList tagNames() throws EWException {
		ArrayList names = new ArrayList();
		Iterator it = read().iterator();
		while (it.hasNext()) {
			String name = ((String[]) it.next())[0];
			if (name.startsWith(TAG)) {
				names.add(name.substring(TAG.length()));
			}
		}
		return names;
	}

	static double tagValue(String tagName) throws EWException {
		String value = item(TAG + tagName);
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			throw new EWException("Tag " + tagName + " has no numeric value: " + value);
		}
	}
}
