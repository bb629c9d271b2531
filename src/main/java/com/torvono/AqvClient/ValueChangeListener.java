package com.torvono.AqvClient;

import com.ewon.ewonitf.EvtTagValueListener;
import com.ewon.ewonitf.MqttMessage;

/**
 * Watches one eWON tag and, on change, publishes an MQTT message chosen by tag type, followed by a
 * fresh data record.
 */
public class ValueChangeListener extends EvtTagValueListener {
	
	private Equipment equipment;
	private EwonMqtt client;
	private DataTag dataTag;
	private byte tagType;
	
	public ValueChangeListener(DataTag dataTag, Equipment equipment,
			EwonMqtt client, byte tagType) {
    	super();
    	
    	// setTagName selects the watched tag, taken from the DataTag's eWON name.
    	this.setTagName(dataTag.getEwonTagName());
    	this.setDataTag(dataTag);
    	this.setEquipment(equipment);
    	this.setClient(client);
    	this.setTagType(tagType);
	}
	
	// tag types: 3 = setpoint, 4 = status, 2 = alarm, 0 = none
	public void callTagChanged() {
		// Tags of any other type produce no message.
		if(this.getTagType() == DataSet.CONFIG ||
				this.getTagType() == DataSet.STATUS ||
				this.getTagType() == DataSet.ALARM) {
			
			// The tag value is narrowed from double to float.
			this.sendEvent((float) this.getTagValueAsDouble());
		}
	}
	
	/*
	 * This method checks the type of tag (tag type is passed in from the Equipment object during listener construction)
	 * and sends a message over MQTT depending on this value. It then triggers a data poll and publishes the
	 * resulting record list message.
	 */
	private void sendEvent(float value) {
		DataValue dataValue = new DataValue(this.getDataTag().getIotTagName(), value);
		MqttMessage msg = null;
		
		if(this.getTagType() == DataSet.CONFIG) {
        	msg = this.getEquipment().getSetpointChangeMessage(dataValue);
		}
		else if(this.getTagType() == DataSet.STATUS) {
        	msg = this.getEquipment().getStatusChangeMessage(dataValue);
		}
		else if(this.getTagType() == DataSet.ALARM) {
			msg = this.getEquipment().getAlarmMessage(dataValue);
		}
		else
			return;
		
		// Nothing is published, and no poll is made, when the client or the message is null.
		if(this.getClient() != null && msg != null) {
			this.getClient().publishMqttMessage(msg);
	
			// now send a data record to the server
			this.getEquipment().pollData(DataSet.DATA);
			msg = this.getEquipment().getRecordListMessage(DataSet.DATA, 10);
			this.getClient().publishMqttMessage(msg);
		}
	}

	public Equipment getEquipment() {
		return equipment;
	}

	public void setEquipment(Equipment equipment) {
		this.equipment = equipment;
	}

	public EwonMqtt getClient() {
		return client;
	}

	public void setClient(EwonMqtt client) {
		this.client = client;
	}

	public DataTag getDataTag() {
		return dataTag;
	}

	public void setDataTag(DataTag dataTag) {
		this.dataTag = dataTag;
	}
	
	public void setTagType(byte tagType){
		if(tagType != DataSet.CONFIG &&
				tagType != DataSet.STATUS &&
				tagType != DataSet.ALARM){
				this.tagType = DataSet.NONE;
		}
		this.tagType = tagType;
	}
	
	/**
	 * Any code other than CONFIG, STATUS or ALARM reads back as NONE.
	 */
	public byte getTagType() {
		if(tagType != DataSet.STATUS && 
				tagType != DataSet.CONFIG &&
				tagType != DataSet.ALARM){
			return DataSet.NONE;
		}
		return tagType;
	}
	
}
