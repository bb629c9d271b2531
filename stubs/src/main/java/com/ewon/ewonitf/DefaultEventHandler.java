/*
 * Stand-in for the eWON Flexy device's event manager: not eWON's code. About
 * once a second it calls callTagChanged() on each listener whose tag's value
 * changed since it last looked, and callMqttEvent(1) on each MQTT client
 * whose status changed (a client starts not connected).
 */
package com.ewon.ewonitf;

import java.util.ArrayList;
import java.util.HashMap;

public class DefaultEventHandler {

	private static ArrayList tagListeners = new ArrayList();
	private static ArrayList mqttClients = new ArrayList();

	public static synchronized void addTagValueListener(EvtTagValueListener listener) {
		tagListeners.add(listener);
	}

	public static synchronized void addMqttListener(MqttClient client) {
		mqttClients.add(client);
	}

	// Blocks: runs the device's events
	public static void runEventManager() {
		HashMap lastSeen = new HashMap();
		while (true) {
			Object[] listeners;
			Object[] clients;
			synchronized (DefaultEventHandler.class) {
				listeners = tagListeners.toArray();
				clients = mqttClients.toArray();
			}
			for (int i = 0; i < listeners.length; i++) {
				EvtTagValueListener listener = (EvtTagValueListener) listeners[i];
				try {
					Double value = new Double(listener.getTagValueAsDouble());
					Object last = lastSeen.put(listener, value);
					if (last != null && !last.equals(value)) {
						listener.callTagChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			for (int i = 0; i < clients.length; i++) {
				MqttClient client = (MqttClient) clients[i];
				try {
					Integer status = new Integer(client.getStatus());
					Object last = lastSeen.put(client, status);
					if (!status.equals(last == null ? new Integer(4) : last)) {
						client.callMqttEvent(1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
