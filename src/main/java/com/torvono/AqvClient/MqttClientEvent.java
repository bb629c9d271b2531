/*
 * Carries one MQTT client event to listeners. Its source is the EwonMqtt client, and it holds a
 * byte code from MqttClientEventType plus an optional topic and message.
 */
package com.torvono.AqvClient;

import com.ewon.ewonitf.MqttMessage;

import java.util.EventObject;

public class MqttClientEvent extends EventObject {

	private static final long serialVersionUID = 1867028094793129012L;

	private String topic = null;
	private MqttMessage message = null;
	private byte eventType;
	
	MqttClientEvent(EwonMqtt mqttClient, byte eventType) {
		super(mqttClient);
		setEventType(eventType);
	}
	
	MqttClientEvent(EwonMqtt mqttClient, byte eventType, String topic) {
		this(mqttClient, eventType);
		setTopic(topic);
	}
	
	MqttClientEvent(EwonMqtt mqttClient, byte eventType, MqttMessage message) {
		this(mqttClient, eventType);
		setMessage(message);
	}
	
	/**
	 * The message is set after the topic, so when the two topics differ, the message's topic wins.
	 */
	MqttClientEvent(EwonMqtt mqttClient, byte eventType, MqttMessage message, String topic) {
		this(mqttClient, eventType);
		setTopic(topic);
		setMessage(message);
	}

	/**
	 * With no explicit topic, this falls back to the message's topic, or to null if there is no
	 * message.
	 */
	public String getTopic() {
		if(topic == null) {
			if(message == null)
				return null;
			else return message.getTopic();
		}
		else return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public MqttMessage getMessage() {
		return message;
	}

	public void setMessage(MqttMessage message) {
		this.message = message;
		if(topic != null && !topic.equals(message.getTopic()))
			setTopic(message.getTopic());
	}

	public byte getEventType() {
		return eventType;
	}

	public void setEventType(byte eventType) {
		this.eventType = eventType;
	}
	
}
