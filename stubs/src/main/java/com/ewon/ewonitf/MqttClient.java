/*
 * Stand-in for the eWON Flexy device's MQTT client: not eWON's code. No
 * broker is contacted: connect() only checks the port option, and publish()
 * prints one line with the topic and the payload.
 */
package com.ewon.ewonitf;

import java.util.HashMap;

public abstract class MqttClient {

	private String clientId;
	private String host;
	private HashMap options = new HashMap();
	private volatile int status = 4; // 5 connected, 4 not

	public MqttClient(String clientId, String host) {
		this.clientId = clientId;
		this.host = host;
	}

	public void setOption(String name, String value) throws EWException {
		options.put(name, value);
	}

	public void connect() throws EWException {
		int port;
		try {
			port = Integer.parseInt((String) options.get("port"));
		} catch (NumberFormatException e) {
			port = 0;
		}
		if (port < 1 || port > 65535) {
			throw new EWException("Connection refused: " + options.get("port") + " is not a port number");
		}
		status = 5;
		System.out.println("MQTT stand-in: " + clientId + " connected to " + host + ":" + port + " (no broker contacted)");
	}

	public int getStatus() throws EWException {
		return status;
	}

	public void publish(MqttMessage message, int qos, boolean retain) throws EWException {
		if (status != 5) {
			throw new EWException("Not connected");
		}
		System.out.println("MQTT publish to " + message.getTopic() + ": " + new String(message.getPayload()));
	}

	public void close() {
		status = 4;
	}

	public abstract void callMqttEvent(int event);
}
