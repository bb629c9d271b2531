/*
 * Holds one piece of equipment's settings and its data, maintenance and alarm tag lists. It polls
 * tag values through TagControl and buffers each poll as a JSON .dat file under
 * /usr/data/<prefix>/ or /usr/maint/<prefix>/. getRecordListMessage later drains those files into
 * one MQTT message kept under 262144 bytes, deleting each file it consumed. Alarm, setpoint and
 * status values skip the disk and become single-record messages at once. Topics come from the
 * liveTopics map, looked up by name, so the map must be set and the tag lists filled through the
 * add methods before polling or publishing.
 */
package com.torvono.AqvClient;

import com.ewon.ewonitf.MqttMessage;
import com.ewon.ewonitf.TagControl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class Equipment {
	private String equipmentNumber;
	private String ioServer;
	private String ioTopic;
	private String controllerPrefix;
	private String equipmentPrefix;
	private String location;
	/**
	 * Per-equipment paths, /usr/<equipmentPrefix>_DataBuffer.txt and _MaintBuffer.txt; only
	 * getBufferFile returns them, while pollData writes into the /usr/data and /usr/maint folders.
	 */
	private String dataBufferFile;
	private String maintBufferFile;
	/**
	 * Raw lists of DataTag that pollData locks while reading. All three are created in the
	 * constructor, so getTagList never returns null for DATA, MAINTENANCE or ALARM.
	 */
	private ArrayList dataTags;
	private ArrayList maintenanceTags;
	private ArrayList alarmTags;
	/**
	 * Maps the keys data, alarms, setpoints, maintenance and status to MQTT topics; getTopic calls
	 * containsKey on it, so it must not be null.
	 */
	private HashMap liveTopics;
	private boolean hasMoreMessages;
	private boolean debug;

	public Equipment(String equipmentNumber, 
					 String server, 
					 String topic, 
					 String controllerPrefix,
					 String equipmentPrefix,
					 String location,
					 HashMap liveTopics,
					 boolean debug) {
		
		this.setEquipmentNumber(equipmentNumber);
		this.setIoServer(server);
		this.setIoTopic(topic);
		this.setControllerPrefix(controllerPrefix);
		this.setEquipmentPrefix(equipmentPrefix);
		this.setLocation(location);
		this.setLiveTopics(liveTopics);
		this.setDebug(debug);
		
		// With equipmentPrefix E01 this yields /usr/E01_DataBuffer.txt; the prefix setter above
		// must run first, or the path would contain null.
		dataBufferFile = new StringBuffer("/usr/")
							.append(this.getEquipmentPrefix())
							.append("_DataBuffer.txt")
							.toString();
		
		maintBufferFile = new StringBuffer("/usr/")
							.append(this.getEquipmentPrefix())
							.append("_MaintBuffer.txt")
							.toString();
		
		hasMoreMessages = false;
		
		dataTags = new ArrayList();
		maintenanceTags = new ArrayList();
		alarmTags = new ArrayList();
	}
	
	/**
	 * Polls the equipment data and writes it to disk.
	 *
	 */
	public void pollData(byte dataSet) {
		if (getDebug()) {
			System.out.println(new StringBuffer("Equipment.pollData(): dataset=").append(dataSet).toString());
		}
		
		if (dataSet == DataSet.NONE) {
			return; // Don't poll data if no dataset specified
		}
		
		// getTagList returns null for any dataset other than DATA, MAINTENANCE or ALARM, which the
		// next check catches.
		ArrayList tags = getTagList(dataSet);
		
		if (tags == null) {
			System.out.println(new StringBuffer("The tag list for equipment ")
								.append(this.getFullPrefix())
								.append(" is null")
								.toString());
			return;
		}
		
		if (tags.isEmpty()) {
			System.out.println(new StringBuffer("The tag list for equipment ")
								.append(this.getFullPrefix())
					 			.append(" is empty")
					 			.toString());
			return;
		}
		
		PollRecord r = new PollRecord();
		
		// Lock the tag list while its values are read.
		synchronized (tags) {
			Iterator i = tags.iterator();
			DataTag tag = null;
			DataValue newValue = null;
			// One TagControl is reused for every tag, re-pointed at each tag's Ewon name before
			// reading; the double value is narrowed to float.
			TagControl tc = new TagControl();
	
			while (i.hasNext()) {
				tag = (DataTag)i.next();
				newValue = new DataValue(tag.getIotTagName());
				
				try {
					tc.setTagName(tag.getEwonTagName());
					newValue.setValue((float)tc.getTagValueAsDouble()); // Getting value everytime from IO data server. is there a better way?
				} catch (Exception e) {
					System.out.println(new StringBuffer("Unable to read value for tag")
										.append(tag.getEwonTagName())
										.append(", address ")
										.append(tag.getIotTagName())
										.toString());
					// A failed read drops only this tag, so the record holds the tags that did
					// read; it is still written if none did.
					continue;
				}
				
				r.addValue(newValue);
			}
		} // synchronized
			
		// Written after the lock is released, so file I/O does not hold the tag list.
		writeMessage(r, dataSet);
	}

	/**
	 * Appends the record's JSON to <path><timestamp>.dat, creating the equipment folder first;
	 * e.g. DATA for E01 at timestamp 12345 writes /usr/data/E01/12345.dat. Append mode means two
	 * polls with the same timestamp share one file.
	 */
	private void writeMessage(PollRecord record, byte dataSet) {
		FileWriter fileWriter = null;
		String path = "";
		
		if (dataSet == DataSet.DATA) {
			path = "/usr/data";
		} else if (dataSet == DataSet.MAINTENANCE) {
			path = "/usr/maint";
		}
		
		path = new StringBuffer(path).append("/").append(this.getEquipmentPrefix()).append("/").toString();
		
		File dirs = new File(path);
		
		// mkdirs also creates a missing /usr/data or /usr/maint parent; if it fails, the record is
		// dropped rather than written elsewhere.
		if ( !dirs.exists() ) {
			System.out.println(new StringBuffer("Data folder ").append(path).append("not found. Creating...").toString());
			
			if (dirs.mkdirs()) {
				System.out.println(new StringBuffer("Creating data folder ").append(path).toString());
			} else {
				System.out.println("Failed to create data directory. Poll data will not be saved.");
				return;
			}
		} 
		
		try {
			// The inner finally closes the writer even when write throws, and the outer catch also
			// covers failures to open or close, so no IOException leaves this method.
			try {
				fileWriter = new FileWriter(new StringBuffer(path).append(record.getTimeStamp()).append(".dat").toString(), true);
				
				fileWriter.write(record.toJSON());
				
			} finally {
				if (fileWriter != null) {
					fileWriter.close();
				}
			}
			
		} catch (IOException e) {
			System.out.println(new StringBuffer("Writting message to buffer file ")
							   .append(path)
							   .append(record.getTimeStamp()) 
							   .append(".dat")
							   .append(" failed.")
							   .toString());
			System.out.println("Message not saved.");
			e.printStackTrace();
		}
	}
	
	/**
	 * Syncs an alarm immediately when it occured.
	 * 
	 * @param dataTag the alarm tag to read
	 * @return the alarm message, or null if the tag could not be read
	 */
	
	public MqttMessage syncAlarm(DataTag dataTag) {
		// Reads the tag once, at call time, rather than taking a buffered poll; the null returned
		// on a failed read is ignored by EwonMqtt.publishMqttMessage.
		DataValue newValue = new DataValue(dataTag.getIotTagName());
		
		try {
			TagControl tc = new TagControl(dataTag.getEwonTagName());
			newValue.setValue((float)tc.getTagValueAsDouble());
		} catch (Exception e) {
			System.out.println(new StringBuffer("Unable to read value for tag")
								.append(dataTag.getEwonTagName())
								.append(", address ")
								.append(dataTag.getIotTagName())
								.toString());
			System.out.println(new StringBuffer("Alarm tag ")
								.append(dataTag.getIotTagName())
								.append(" not synced with AQUAVISTA.")
								.toString());
			return null;
		}
		
		return getAlarmMessage(newValue);
	}
	
	/**
	 * getTagList gives a non-null list for DATA, MAINTENANCE and ALARM, so isEmpty is never called
	 * on null in these three methods.
	 */
	public boolean hasDataTags() {
		return !getTagList(DataSet.DATA).isEmpty();
	}
	
	public boolean hasMaintenanceTags() {
		return !getTagList(DataSet.MAINTENANCE).isEmpty();
	}
	
	public boolean hasAlarmTags() {
		return !getTagList(DataSet.ALARM).isEmpty();
	}

	String getEquipmentNumber() {
		return equipmentNumber;
	}

	void setEquipmentNumber(String equipmentNumber) {
		this.equipmentNumber = equipmentNumber;
	}

	/**
	 * Any dataset other than DATA or MAINTENANCE yields null.
	 */
	String getBufferFile(byte dataSet) {
		if (dataSet == DataSet.DATA) {
			return dataBufferFile;
		} else if (dataSet == DataSet.MAINTENANCE) {
			return maintBufferFile;
		} else {
			return null;
		}
	}

	ArrayList getTagList(byte dataSet) {
		if(dataSet == DataSet.DATA) {
			return dataTags;
		} else if (dataSet == DataSet.MAINTENANCE) {
			return maintenanceTags;
		} else if (dataSet == DataSet.ALARM) {
			return alarmTags;
		} else {
			return null;
		}
		
	}

	/**
	 * Builds one MQTT message from buffered .dat files. It writes a location header, opens a
	 * records array, appends each valid line of each file with a trailing comma, and deletes each
	 * file after reading it. maxSamples limits how many files are read.
	 */
	MqttMessage getRecordListMessage(byte dataSet, int maxSamples) {
		String json = new StringBuffer("{\"location\":{\"location-number\":\"").append(this.getLocation()).append("\",")
						.append("\"device-number\":\"").append(AqvClient.getDeviceSN()).append("\",")
						.append("\"equipment-number\":\"").append(this.getEquipmentNumber()).append("\"")
						.append("},")
						.append("\"records\":[")
						.toString();
		
		// messageLength tracks the payload in bytes; e.g. a 120-byte header starts it at 124, and
		// each accepted record adds its length plus 1 for its comma before the 262144-byte check.
		int messageLength = json.getBytes().length + 4; // room for the closing bracket and brace

		// Any dataset other than MAINTENANCE reads from /usr/data, but only DATA and MAINTENANCE
		// get a message back at the end.
		String path = new StringBuffer(dataSet == DataSet.MAINTENANCE ? "/usr/maint/" : "/usr/data/").append(this.getEquipmentPrefix()).toString();

		File dataDir = new File(path);
	
		if(!dataDir.exists()) {
			System.out.println(new StringBuffer("The data directory ").append(path).append(" does not exist. No data to publish.").toString());
			return null;
		}
		
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File f, String name) {
				return name.endsWith(".dat");
			}
		};

		// File.listFiles does not promise any order, so which files are read first depends on the
		// file system.
		File[] dataFiles = dataDir.listFiles(filter);

		// E.g. maxSamples 0 with 3 files reads all 3, maxSamples 10 with 3 files also reads 3, and
		// maxSamples 2 reads the first two listed.
		if (maxSamples <= 0 || maxSamples > dataFiles.length) {
			maxSamples = dataFiles.length;
		}
				
		for (int i = 0; i < maxSamples; i++) {
			BufferedReader reader;
			String record = null;
			
			try {
				reader = new BufferedReader(new FileReader(dataFiles[i]));

				// Add a comma if there are multiple records
				try {
					while ((record = reader.readLine()) != null) {
						// Lines failing PollRecord.validateRecord are skipped and add no comma.
						if (PollRecord.validateRecord(record)) {
							if ((record.getBytes().length + messageLength) > 262144) {
								if (this.getDebug()) {
									System.out.println("Payload size limit exceeded.");
									System.out.println(new StringBuffer("Message queue is currently ")
													.append(messageLength)
													.append(", next record is ")
													.append(record.getBytes().length)
													.toString());
									System.out.println("Payload will be broken across multiple messages.");
								}
								// Payload will exceed limit without compression.
								if (json.endsWith(",")) {
									json = json.substring(0, json.length() - 1);
									maxSamples = i; // Keep this file for the next message, read no more files
								}
								
								break; // Stop reading this file
							}
							
							json += new StringBuffer(record).append(",").toString();
							messageLength += record.getBytes().length + 1;
							
						} // if valid record
					} // one record read
					
				} finally {
					reader.close();
				}
				
				// A file is deleted only while i is still below maxSamples, so the file that hit
				// the size limit stays; a failed delete also leaves the file to be read again.
				if (i < maxSamples && !dataFiles[i].delete()) {
					System.out.println(new StringBuffer("Failed to delete data file ")
								.append(dataFiles[i].getAbsolutePath())
								.toString());
				}
				// Wait 5 milliseconds between file operations
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
				}	
			} catch (IOException e) {
				// An IOException moves on to the next file without deleting this one.
				System.out.println("IO Exception thrown while reading message buffer.");
				e.printStackTrace();
			}
			
		} // all data files read

		// Drops the comma after the last record; e.g. [r1,r2, becomes [r1,r2 before ]} closes the
		// array and the object.
		if (json.endsWith(",")) {
			json = json.substring(0, json.length() - 1);
		}
						
		json = new StringBuffer(json).append("]}").toString(); // Don't forget to close the object.

		if (dataSet == DataSet.DATA || dataSet == DataSet.MAINTENANCE) {
			return new MqttMessage(getTopic(dataSet), json);
		} else {
			return null;
		}
	}

	/**
	 * Wraps one value in the same location header as getRecordListMessage, so alarms, setpoints
	 * and status changes reach the broker without the disk buffer; topic is null when liveTopics
	 * lacks the matching key.
	 */
	MqttMessage getSingleValueMessage(DataValue dataValue, String topic) {
		String json = new StringBuffer("{\"location\":{\"location-number\":\"").append(this.getLocation()).append("\",")
						.append("\"device-number\":\"").append(AqvClient.getDeviceSN()).append("\",")
						.append("\"equipment-number\":\"").append(this.getEquipmentNumber()).append("\"") 
						.append("}, \"records\":[")
						.toString();
		
		PollRecord r = new PollRecord(dataValue);
		json = new StringBuffer(json).append(r.toJSON()).append("]}").toString();

		return new MqttMessage(topic, json);
	}

	MqttMessage getAlarmMessage(DataValue dataValue) {
		return getSingleValueMessage(dataValue, getTopic(DataSet.ALARM));
	}

	MqttMessage getSetpointChangeMessage(DataValue dataValue) {
		return getSingleValueMessage(dataValue, getTopic(DataSet.CONFIG));
	}

	MqttMessage getStatusChangeMessage(DataValue dataValue) {
		return getSingleValueMessage(dataValue, getTopic(DataSet.STATUS));
	}

	/**
	 * Maps DATA to data, ALARM to alarms, CONFIG to setpoints, MAINTENANCE to maintenance and
	 * STATUS to status; a missing key or any other dataset gives null.
	 */
	String getTopic(byte dataSet) {
		String topic = null;
		HashMap topics = getLiveTopics();
		
		if (dataSet == DataSet.DATA && topics.containsKey("data")) {
			topic = (String)topics.get("data");
		} else if(dataSet == DataSet.ALARM && topics.containsKey("alarms")) {
			topic = (String)topics.get("alarms");
		} else if(dataSet == DataSet.CONFIG && topics.containsKey("setpoints")) {
			topic = (String)topics.get("setpoints");
		} else if(dataSet == DataSet.MAINTENANCE && topics.containsKey("maintenance") ) {
			topic = (String)topics.get("maintenance");
		} else if(dataSet == DataSet.STATUS && topics.containsKey("status")) {
			topic = (String)topics.get("status");
		}
		
		return topic;
	}

	/**
	 * True only when the dataset's folder exists and holds at least one .dat file; datasets other
	 * than DATA and MAINTENANCE always report false.
	 */
	boolean hasMessages(byte dataSet) {
		String path = "";
		
		if ( dataSet == DataSet.DATA ) {
			path = new StringBuffer("/usr/data/").append(this.getEquipmentPrefix()).append("/").toString();
		} else if ( dataSet == DataSet.MAINTENANCE ) {
			path = new StringBuffer("/usr/maint/").append(this.getEquipmentPrefix()).append("/").toString();
		} else {
			return false;
		}

		File folder = new File(path);

		FilenameFilter datFiles = new FilenameFilter() {
			public boolean accept(File file, String name) {
				return name.endsWith(".dat");
			}
		};

		if (folder.isDirectory() && folder.listFiles(datFiles).length > 0) {
			return true;
		}

		return false;
	}

	//
	// Access member variable for general and format specific messages
	// 
	void addDataTag(DataTag dataTag) {
		dataTags.add(dataTag);
	}
	
	void addMaintenanceTag(DataTag dataTag) {
		maintenanceTags.add(dataTag);
	}
	
	void addAlarmTag(DataTag dataTag) {
		alarmTags.add(dataTag);
	}
	
	String getIoServer() {
		return ioServer;
	}

	void setIoServer(String ioServer) {
		this.ioServer = ioServer;
	}

	String getIoTopic() {
		return ioTopic;
	}

	void setIoTopic(String ioTopic) {
		this.ioTopic = ioTopic;
	}

	String getControllerPrefix() {
		return controllerPrefix;
	}

	void setControllerPrefix(String controllerPrefix) {
		this.controllerPrefix = controllerPrefix;
	}
	
	String getEquipmentPrefix() {
		return equipmentPrefix;
	}

	void setEquipmentPrefix(String equipmentPrefix) {
		this.equipmentPrefix = equipmentPrefix;
	}

	// Format the full prefix
	String getFullPrefix() {
		// String.valueOf turns a null controller prefix into the text null; e.g. C01 and E02 give
		// C01_E02_, used in pollData's log lines.
		return new StringBuffer(String.valueOf(this.getControllerPrefix()))
				.append("_").append(this.getEquipmentPrefix()).append("_").toString();
	}
		
	String getLocation() {
		return location;
	}

	void setLocation(String location) {
		this.location = location;
	}
		
	HashMap getLiveTopics() {
		return liveTopics;
	}

	void setLiveTopics(HashMap liveTopics) {
		this.liveTopics = liveTopics;
	}
	
	boolean getDebug() {
		return debug;
	}

	void setDebug(boolean debug) {
		this.debug = debug;
	}
	
	boolean hasMoreMessages() {
		return hasMoreMessages;
	}

}
