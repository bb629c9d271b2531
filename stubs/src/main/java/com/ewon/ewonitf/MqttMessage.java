/*
 * Stand-in for the eWON Flexy device's Java toolkit: not eWON's code.
 */
package com.ewon.ewonitf;

public class MqttMessage {

	private String topic;
	private String payload;

	public MqttMessage(String topic, String payload) {
		this.topic = topic;
		this.payload = payload;
	}

	public String getTopic() {
		return topic;
	}

	public byte[] getPayload() {
		return payload.getBytes();
	}
}
