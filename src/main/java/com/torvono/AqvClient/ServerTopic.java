/*
 * Maps the topic codes 1 to 3 to the strings "A", "B" and "C" and back; unknown codes give null,
 * and unknown or null strings give 0.
 */
package com.torvono.AqvClient;

class ServerTopic{
	public static final byte A = 1;
	
	public static final byte B = 2;
	
	public static final byte C = 3;

	public static String getTopicString(byte topic){
		if(topic == A){
			return new String("A");
		}
		else if(topic == B){
			return new String("B");
		}
		else if(topic == C){
			return new String("C");
		}
		else{
			return null;
		}
	}
	
	public static byte getTopicConst(String topic){
		if("A".equals(topic)){
			return ServerTopic.A;
		}
		else if("B".equals(topic)){
			return ServerTopic.B;
		}
		else if("C".equals(topic)){
			return ServerTopic.C;
		}
		else{
			return 0;
		}
	}
}
