/*
 * Starts the application on the device. main first checks the firmware and device Java versions
 * against the minimums in VERSION, and returns early if either is too old or cannot be read. It
 * then builds an AqvClient and continues only if the client reports ready. From there it checks
 * every five seconds until the WAN or VPN interface has an address, probes the Internet, starts
 * the client, sets the next-run command and enters DefaultEventHandler.runEventManager. An
 * OutOfMemoryError raised anywhere in that path is caught, and the JVM memory counters are
 * printed.
 */
package com.torvono.AqvClient;

import com.ewon.ewonitf.DefaultEventHandler;
import com.ewon.ewonitf.EWException;
import com.ewon.ewonitf.NetManager;
import com.ewon.ewonitf.RuntimeControl;
import com.ewon.ewonitf.SysControlBlock;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.StringTokenizer;

public class Loader {

	/**
	 * Checks for available Internet connection via HttpURLConnection
	 * 
	 * @return true: Internet Connection is available
	 * 		   false: Internet Connection is not available
	 */
	public static boolean isInternetAvailable() {
		// Any failure while connecting or reading the status ends in the empty catch below, so the
		// method returns false instead of throwing.
		try {
			final URL url = new URL("http://8.8.8.8");
			final HttpURLConnection urlConn = (HttpURLConnection) url
					.openConnection();
			urlConn.setRequestMethod("HEAD");
			final int responseCode = urlConn.getResponseCode();
			// Any 2xx or 3xx status counts as available; for example, 404 or 500 falls through to
			// false.
			if (200 <= responseCode && responseCode <= 399) {
				System.out.println("Internet is available");
				return true;
			}
		} catch (final Exception e) {
		}
		return false;
	}

	public static boolean checkFirmwareVersions() {
		int i;
		
		System.out.println("Checking for correct firmware versions...");
		
		//variables to get data from sysControlBlock
		String codeName;
		String firmwareMajorVer;
		String firmwareMinorVer;
		String javaVer;
		try {
			SysControlBlock scb = new SysControlBlock(6);
			codeName = scb.getItem("CodeName");
			firmwareMajorVer = scb.getItem("FwrVerHi");
			firmwareMinorVer = scb.getItem("FwrVerLo");
			javaVer = scb.getItem("javaVersion");
		} catch (EWException e) {
			System.out.println("Unable to obtain SysControlBlock object to query device information. Exiting.");
			e.printStackTrace();
			return false;
		}

		try {
			// Both items must be plain integers; a value such as "14a" throws
			// NumberFormatException, which the catch below turns into a failed check.
			int major = Integer.parseInt(firmwareMajorVer);
			int minor = Integer.parseInt(firmwareMinorVer);
			// The minor number is compared only when the majors are equal: against a 14.0 minimum,
			// 13.9 fails while 14.0 and 15.0 pass.
			if (major < VERSION.firmwareMajor || (major == VERSION.firmwareMajor && minor < VERSION.firmwareMinor)) {
				System.out.println("Firmware version " + codeName + " is incorrect."
						+ " The application requires firmware " + VERSION.codeName + " or higher. Exiting.");
				return false;
			}

			// Parts missing from the string stay 0, so "1.4" becomes [1,4,0] and fails the release
			// comparison against 4.
			int[] javaVersionNums = new int[3];
			StringTokenizer st = new StringTokenizer(javaVer, ".");
			for (i = 0; st.hasMoreTokens(); i++) {
				javaVersionNums[i] = Integer.parseInt(st.nextToken());
			}
			boolean javaOk = true;
			// Against 1.4.4, "1.4.3" fails on the release, while "1.5.0" passes because the later
			// branches apply only when the minor is equal.
			if (javaVersionNums[0] < VERSION.javaMajor) {
				javaOk = false;
			} else if (javaVersionNums[0] == VERSION.javaMajor && javaVersionNums[1] < VERSION.javaMinor) {
				javaOk = false;
			} else if (javaVersionNums[0] == VERSION.javaMajor && javaVersionNums[1] == VERSION.javaMinor && javaVersionNums[2] < VERSION.javaRelease) {
				javaOk = false;
			}

			if (!javaOk) {
				System.out.println("Incorrect eWON Java version " + javaVer + ". Application requires eWON Java version"
						+ VERSION.javaMajor + "." + VERSION.javaMinor + "." + VERSION.javaRelease + ". Exiting.");
				return false;
			}
		} catch (NumberFormatException e) {
			System.out.println("Unable to understand Firmware or Java version numbers. Exiting.");
			e.printStackTrace();
			return false;
		}

		System.out.println("Firmware versions OK.");
		return true;
	}

	public static void main(final String args[]) {

		try {
			System.out.println("Starting AqvClient app...");

			if(!checkFirmwareVersions()) {
				return;
			}
			
			AqvClient client = new AqvClient();
			
			if (client.isReady()) {
				// The loop below keeps running only while both flags are false, so it ends as soon
				// as either interface has an address.
				boolean wanConnected = false;
				boolean vpnConnected = false;

				/* Waits for the WAN or the VPN link to be up before starting MQTT Client */
				while (!wanConnected && !vpnConnected) {
					// The sleep comes before each check, so startup waits at least five seconds
					// even when a link is already up.
					Thread.sleep(5000);

					if (NetManager.getWanIp().equals("0.0.0.0")) {
						System.out.println("No IP address on WAN interface yet. Waiting...");
					} else {
						wanConnected = true;
					}

					if (NetManager.getVpnIp().equals("0.0.0.0")) {
						System.out.println("No IP address on VPN interface yet. Waiting...");
					} else {
						vpnConnected = true;
					}

					if (wanConnected && vpnConnected)
						System.out.println("WAN and VPN links are up.");
				}

				isInternetAvailable();
				client.startClient();

				// Sets the command for the next start: a 15 MB heap, the application jar on the
				// classpath, and this class as the entry point.
				RuntimeControl.configureNextRunCommand("-heapsize 15M -classpath /usr/AqvClient.jar -emain com.torvono.AqvClient.Loader");

				DefaultEventHandler.runEventManager();
			}
		} catch (OutOfMemoryError mem_e) {
			// Prints the JVM memory counters as they stand when the error is caught, followed by
			// its stack trace.
			System.out.println("Free memory (bytes): " + Runtime.getRuntime().freeMemory());
			System.out.println("Maximum memory (bytes): " + Runtime.getRuntime().maxMemory());
			System.out.println("Total memory (bytes): " + Runtime.getRuntime().totalMemory());
			mem_e.printStackTrace();
		} catch (final Exception e) {
			e.printStackTrace();
		}

	}

}
