/*
 * Two-way mapping between thirteen byte codes, 1 to 13, and protocol name strings; 0 and null are
 * the not-found values in each direction.
 */
package com.torvono.AqvClient;

class ServerType{
	public static final byte EWON = 1;
	
	public static final byte MODBUS = 2;
	
	public static final byte OPCUA = 3;
	
	public static final byte DF1 = 4;
	
	public static final byte ABLOGIX = 5;
	
	public static final byte S73_400 = 6;
	
	public static final byte S7200 = 7;
	
	public static final byte MELSEC = 8;
	
	public static final byte FINS = 9;
	
	public static final byte HITACHI = 10;
	
	public static final byte BACNET = 11;
	
	public static final byte SNMP = 12;
	
	public static final byte NETMPI = 13;
	
	/**
	 * The constant sits on the left of equals, so a null name matches nothing and returns 0
	 * instead of throwing.
	 */
	public static byte getServerConst(String serverName){
		if("EWON".equals(serverName)){
			return ServerType.EWON;
		}
		else if("MODBUS".equals(serverName)){
			return ServerType.MODBUS;
		}
		else if("OPCUA".equals(serverName)){
			return ServerType.OPCUA;
		}
		else if("DF1".equals(serverName)){
			return ServerType.DF1;
		}
		else if("ABLOGIX".equals(serverName)){
			return ServerType.ABLOGIX;
		}
		else if("S73&400".equals(serverName)){
			return ServerType.S73_400;
		}
		else if("S7200".equals(serverName)){
			return ServerType.S7200;
		}
		else if("MELSEC".equals(serverName)){
			return ServerType.MELSEC;
		}
		else if("FINS".equals(serverName)){
			return ServerType.FINS;
		}
		else if("HITACHI".equals(serverName)){
			return ServerType.HITACHI;
		}
		else if("BACNET".equals(serverName)){
			return ServerType.BACNET;
		}
		else if("SNMP".equals(serverName)){
			return ServerType.SNMP;
		}
		else if("NETMPI".equals(serverName)){
			return ServerType.NETMPI;
		}
		else return 0;
	}
	
	/**
	 * Returns a new String instance on each call, so compare results with equals rather than ==;
	 * any code outside 1 to 13, including 0, gives null.
	 */
	public static String getServerString(byte serverConst){
		if(serverConst == ServerType.EWON){
			return new String("EWON");
		}
		else if(serverConst == ServerType.MODBUS){
			return new String("MODBUS");
		}
		else if(serverConst == ServerType.OPCUA){
			return new String("OPCUA");
		}
		else if(serverConst == ServerType.DF1){
			return new String("DF1");
		}
		else if(serverConst == ServerType.ABLOGIX){
			return new String("ABLOGIX");
		}
		else if(serverConst == ServerType.S73_400){
			return new String("S73&400");
		}
		else if(serverConst == ServerType.S7200){
			return new String("S7200");
		}
		else if(serverConst == ServerType.MELSEC){
			return new String("MELSEC");
		}
		else if(serverConst == ServerType.FINS){
			return new String("FINS");
		}
		else if(serverConst == ServerType.HITACHI){
			return new String("HITACHI");
		}
		else if(serverConst == ServerType.BACNET){
			return new String("BACNET");
		}
		else if(serverConst == ServerType.SNMP){
			return new String("SNMP");
		}
		else if(serverConst == ServerType.NETMPI){
			return new String("NETMPI");
		}
		else
			return null;
	}
	
}
