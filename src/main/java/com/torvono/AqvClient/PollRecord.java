/*
 * Holds one poll of tag values as a list of DataValue objects, with a millisecond timestamp taken
 * when the record is built. The timestamp comes from the system clock, shifted by the device's
 * time zone offset unless the device exports UTC. toJSON renders the record as a JSON object with
 * the timestamp as a string and the values as an array. getMessageSize measures that text in
 * bytes, and validateRecord checks that received JSON has both keys.
 */
package com.torvono.AqvClient;

import com.ewon.ewonitf.EWException;
import com.ewon.ewonitf.SysControlBlock;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

class PollRecord {
	
	private long timeStamp;
	private ArrayList record;
	
	public PollRecord() {
		this.record = new ArrayList();
    	this.setTimeStamp();
    }
	
	public PollRecord(ArrayList data) {
    	// The list is stored as given, not copied, so later changes made by the caller show up in
    	// this record.
    	this.setRecord(data);
    	this.setTimeStamp();
    }
	
	public PollRecord(String tagName, float value) {
		this(new DataValue(tagName, value));
    }
	
	public PollRecord(DataValue dataValue) {
		ArrayList data = new ArrayList();
		data.add(dataValue);
    	this.setRecord(data);
    	this.setTimeStamp();
    }
	
	/**
	 * Requires a "timestamp" string and a "data" array: {"timestamp":"5","data":[]} passes, while
	 * a missing key or malformed text returns false.
	 */
	public static boolean validateRecord(String json) {
		JSONParser parser = new JSONParser();
		
		try {
			JSONObject jso = (JSONObject)parser.parse(json);
			
			// Validate timeStamp
			String timeStamp= (String) jso.get("timestamp");
			if(timeStamp == null)
				return false;
			
			// Validate record JSON Array
			JSONArray data = (JSONArray) jso.get("data");
			if(data != null) {
				return true;
			}
		} catch (ParseException e) {
			return false;
		}
		
		return false;
	}
	
	public void addValue(DataValue dataValue) {
		// Creates a list if none is held, for example after setRecord(null); null values are then
		// skipped.
		if(record == null) {
			this.record = new ArrayList();
		}
		
		if(dataValue == null)
			return;
        
    	record.add(dataValue);
    }

	long getTimeStamp() { return timeStamp; }
	String getUTCTimeStamp() { return Long.toString(this.getTimeStamp()); }
    void setTimeStamp(long timeStamp) { this.timeStamp = timeStamp; }
    
    void setTimeStamp() {
		long currentMillis = System.currentTimeMillis();

		try {
			SysControlBlock scb = new SysControlBlock(2);
			String utcExport = scb.getItem("UTCExport");
			// Only "0" triggers the shift, and the offset is in seconds, so "3600" adds 3,600,000
			// ms. If the block cannot be read, the unshifted clock value is kept.
			if (utcExport.equals("0")) { // system is not UTC, apply the time zone offset
				String timeZoneOffset = scb.getItem("TimeZoneOffset");
				long tzo = Long.parseLong(timeZoneOffset);
				currentMillis += (tzo * 1000);
			}

		} catch (EWException e) {
			System.out.println("PollRecord.setTimeStamp(): Failed to aquire SysControlBlock object");
			e.printStackTrace();
		}
		
		this.setTimeStamp(currentMillis);
	}
    
    ArrayList getRecord() { return record; }
    void setRecord(ArrayList record) { this.record = record; }
    
    public String toJSON()
    {
    	String json;

    	//  build timestamp data
    	json = "{\"timestamp\":\"" + this.getUTCTimeStamp() + "\",";
    	json += "\"data\":[";
    	
    	// build record array data
    	for(Iterator iterate = this.getRecord().iterator(); iterate.hasNext();) {
    		DataValue dv = (DataValue)iterate.next();
    		json += dv.toJSON();
    		if (iterate.hasNext()) {
    			json += ",";
    		}
    	}
    	
		json += "]}";
    	
    	return json;
    }
    
    public String toString()
    {
    	String s = "";
    	
    	s += "Timestamp: " + this.getTimeStamp() + ", ";
    	
    	for (Iterator iterate = this.getRecord().iterator(); iterate.hasNext();) {
    		DataValue dv = (DataValue) iterate.next();
    		s += dv.getValue() + ", ";
    	}
    	
    	return s;
    }

	public int getMessageSize() {

		// Counts bytes in the platform default charset, so non-ASCII content makes this larger
		// than the string length.
		return this.toJSON().getBytes().length;	
		
	}
}
