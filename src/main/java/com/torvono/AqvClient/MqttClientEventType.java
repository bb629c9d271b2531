/*
 * Byte codes for the kind of event stored in an MqttClientEvent; NONE is 0, and the nine real
 * kinds run from 1 to 9.
 */
package com.torvono.AqvClient;

class MqttClientEventType{
	public static final byte NONE = 0;
	
	public static final byte CONNECT = 1;
	
	public static final byte DISCONNECT = 2;
	
	public static final byte SHUTDOWN = 3;
	
	public static final byte PUBLISH = 4;
	
	public static final byte SUBSCRIBE = 5;
	
	public static final byte CON_FAIL = 6;
	
	public static final byte PUB_FAIL = 7;
	
	public static final byte SUB_FAIL = 8;
	
	public static final byte ERROR = 9;
	
}
