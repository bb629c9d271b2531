/*
 * Callback interface for MqttClientEvent; its nine methods match by name the nine non-NONE codes
 * in MqttClientEventType, such as connect, publish failure and error.
 */
package com.torvono.AqvClient;

public interface MqttClientEventListener {
	
	public void onMqttClientShutdown(MqttClientEvent e);
	
	public void onMqttClientDisconnect(MqttClientEvent e);
	
	public void onMqttClientConnect(MqttClientEvent e);
	
	public void onMqttClientPublish(MqttClientEvent e);
	
	public void onMqttClientSubscribe(MqttClientEvent e);
	
	public void onMqttClientError(MqttClientEvent e);
	
	public void onMqttClientPublishFail(MqttClientEvent e);
	
	public void onMqttClientSubscribeFail(MqttClientEvent e);
	
	public void onMqttClientConnectFail(MqttClientEvent e);
	
}
