/*
 * An EventObject whose source is an EwonMqtt client, holding a byte event type plus either a topic
 * or a message. Whenever a message is present, its topic overrides any topic given separately.
 */
package com.torvono.AqvClient;

import com.ewon.ewonitf.MqttMessage;

import java.util.EventObject;

public class MqttEvent extends EventObject {
	private static final long serialVersionUID = 3927639454169742214L;
	private byte eventType;
	private MqttMessage message;
	private String topic;
	
	public MqttEvent(EwonMqtt mqttClient, byte eventType){
		super(mqttClient);
		this.setEventType(eventType);
	}
	
	public MqttEvent(EwonMqtt mqttClient, byte eventType, String topic){
		this(mqttClient, eventType);
		this.setMessage(null);
		this.setTopic(topic);
	}
	
	public MqttEvent(EwonMqtt mqttClient, byte eventType, MqttMessage message){
		this(mqttClient, eventType);
		this.setMessage(message);
		this.setTopic(null);
	}
	
	public byte getEventType() {
		return eventType;
	}

	public void setEventType(byte eventType) {
		this.eventType = eventType;
	}

	public MqttMessage getMessage() {
		return message;
	}

	public void setMessage(MqttMessage message) {
		this.message = message;
		this.topic = (message == null) ? null : message.getTopic();
	}

	/**
	 * Returns an empty string, not null, when neither a topic nor a message is set.
	 */
	public String getTopic() {
		if(topic != null){
			return topic;
		}
		else if(message != null){
			return this.getMessage().getTopic();
		}
		else return "";
	}

	/**
	 * The argument is ignored while a message is held, so the topic-only constructor clears the
	 * message first in order to keep the given topic.
	 */
	public void setTopic(String topic) {
		if(this.hasMessage()){
			this.topic = this.getMessage().getTopic();
		}
		else{
			this.topic = topic;
		}
	}
	
	public boolean hasTopic(){
		if(this.getTopic() != null)
			return true;  
		return false;
	}
	
	public boolean hasMessage(){
		if(getMessage() == null){
			return false;
		}
		return true;
	}
	
}
