/*
 * Reads a JSON configuration file into fields that the rest of the client reads through
 * package-private getters. parseConfig opens the file named by configFile and hands the nested
 * project object to the device and equipment readers, then hands the root object to the AWS
 * reader. Each reader fills its fields and falls back to built-in defaults for any absent section
 * or key. Every lookup goes through the two getKeyOrDefault overloads, which also accept a null
 * object. Set the file path, through setConfigFile or the String constructor, and run parseConfig
 * before calling any getter; until then the fields hold Java defaults.
 */
package com.torvono.AqvClient;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ConfigParser
{
	private String configFile;
	private String location;
	private String clientId;
	
	/**
	 * Stays false unless the device section has a debugMessages key; a second parseConfig on the
	 * same instance keeps the earlier value if the key has since gone.
	 */
	private boolean debug;
	private String endPoint;
	private int port;
	private int keepAlive;
	/**
	 * Holds one EquipmentConfig per element of the equipment array, in file order.
	 */
	private ArrayList equipmentList;
	private int dataPoll;
	private int dataPush;
	private int maintenancePoll;
	private int maintenancePush;
	/**
	 * Both topic maps are rebuilt by getAwsConfig and always end up holding the five keys data,
	 * maintenance, alarms, status and setpoints.
	 */
	private HashMap liveTopics;
	private HashMap snfTopics;
	private String rootCA;
	private String cert;
	private String privateKey;

	/**
	 * With an empty path, parseConfig reports the file as not found and returns false unless
	 * setConfigFile is called first.
	 */
	public ConfigParser()
	{
		this.setConfigFile("");
	}
	
	public ConfigParser(String f)
	{
		this.setConfigFile(f);
	}
	
	public boolean parseConfig()
	{
		JSONParser parser = new JSONParser();
		try
		{
			// The aws section is read from this root object, while location, device and equipment
			// come from the nested project object.
			JSONObject jso = (JSONObject) parser.parse(new FileReader(this.getConfigFile()));
			JSONObject prjSO = (JSONObject)jso.get("project");
		
			this.setLocation(getKeyOrDefault(prjSO,"location","00000000"));
			this.getDeviceInfo(prjSO);
			this.getEquipment(prjSO);
			this.getAwsConfig(jso);
			
			return true;
		}
		catch(FileNotFoundException fnfe)
		{
			
			// FileNotFoundException has to be caught ahead of IOException because it is a subclass
			// of it; each failure prints a message and a stack trace and returns false instead of
			// throwing.
			System.out.println("File " + this.getConfigFile() + " not found");
			fnfe.printStackTrace();
			return false;
		}
		catch(IOException ioe)
		{
			System.out.println("An IOException occurred while attempting to read the configuration");
			ioe.printStackTrace();
			return false;
		}
		catch(ParseException pe)
		{
			System.out.println("An error occurred while parsing the configuration file");
			pe.printStackTrace();
			return false;
		}
	}
	
	// --- Private Methods --- //
	private void getDeviceInfo(JSONObject prjSO)
	{
		JSONObject devSO = null;
		
		if (prjSO.containsKey("device"))
		{
			devSO = (JSONObject) prjSO.get("device");
			this.setClientId(getKeyOrDefault(devSO, "clientID", "AQV_eWON"));
		}
		else
		{
			this.setClientId("AQV_eWON");
		}

		JSONObject certSO = null; 
		if (devSO != null && devSO.containsKey("certs"))
		{
			certSO = (JSONObject) devSO.get("certs");
			this.setRootCA(getKeyOrDefault(certSO, "rootCA", "root-CA.crt"));
			// The cert and key defaults are built from the client id, so the id has to be settled
			// above first; clientID Pump7 with no certs entries gives Pump7.crt and
			// Pump7.private.key.
			this.setCert(getKeyOrDefault(certSO, "cert", this.getClientId() + ".crt"));
			this.setPrivateKey(getKeyOrDefault(certSO, "privateKey", this.getClientId() + ".private.key"));
		}
		else
		{
			this.setRootCA("root-CA.crt");
			this.setCert(this.getClientId() + ".crt");
			this.setPrivateKey(this.getClientId() + ".private.key");
		}
		
		JSONObject timeSO;
		if (devSO != null && devSO.containsKey("timing"))
		{
			timeSO = (JSONObject) devSO.get("timing");
			// Each timing key falls back to its own default when it is absent or not a whole
			// number, so a timing object holding only dataPoll 3 yields 3, 5, 10 and 60.
			this.setDataPoll(getKeyOrDefault(timeSO, "dataPoll", 1));
			this.setDataPush(getKeyOrDefault(timeSO, "dataPush", 5));
			this.setMaintenancePoll(getKeyOrDefault(timeSO, "maintenancePoll", 10));
			this.setMaintenancePush(getKeyOrDefault(timeSO, "maintenancePush", 60));
		}
		else
		{
			this.setDataPoll(1);
			this.setDataPush(5);
			this.setMaintenancePoll(10);
			this.setMaintenancePush(60);
		}
		
		if (devSO != null && devSO.containsKey("debugMessages"))
		{
			// String.valueOf turns a JSON true into "true", and Boolean.valueOf gives true only
			// for that text in any letter case, so "yes" or 1 sets false.
			this.setDebug(String.valueOf(devSO.get("debugMessages")));
		}
	}
	
	private void getEquipment(JSONObject prjSO)
	{
		ArrayList equipmentList = new ArrayList();
		
		if (!prjSO.containsKey("equipment"))
		{
			System.out.println("No equipment section found in configuration file");
			// An absent section still installs an empty list, so callers get an empty list rather
			// than null.
			this.setEquipmentList(equipmentList);
			return;
		}

		JSONArray equipArray = (JSONArray)prjSO.get("equipment");
		
		Iterator i = equipArray.iterator();
		
		while (i.hasNext())
		{
			JSONObject equipSO = (JSONObject)i.next();
			
			EquipmentConfig eqCfg = new EquipmentConfig();
			
			eqCfg.setEquipmentID(getKeyOrDefault(equipSO, "id", "00000000"));
			eqCfg.setControllerPrefix(getKeyOrDefault(equipSO, "cPrefix", "C01"));
			eqCfg.setEquipmentPrefix(getKeyOrDefault(equipSO, "ePrefix", "E01"));
			// server and topic have no defaults and are stored as null when absent.
			eqCfg.setServer((String)equipSO.get("server"));
			eqCfg.setTopic((String)equipSO.get("topic"));
			equipmentList.add(eqCfg);
		}

		this.setEquipmentList(equipmentList);
	}

	private void getAwsConfig(JSONObject jso)
	{
		// Fresh maps on each call, so a reparse drops topics left over from an earlier file.
		liveTopics = new HashMap();
		snfTopics = new HashMap();
		JSONObject awsSO = null;
	
		if (jso.containsKey("aws"))
		{
			awsSO = (JSONObject)jso.get("aws");
			this.setEndPoint(getKeyOrDefault(awsSO, "endpoint", "iot-broker.example"));
			this.setPort(getKeyOrDefault(awsSO, "port", 8883));
			this.setKeepAlive(getKeyOrDefault(awsSO, "keepalive", 120));
		}
		else
		{
			this.setEndPoint("iot-broker.example");
			this.setPort(8883);
			this.setKeepAlive(120);
		}
		
		JSONObject topicsSO = null;
		if (awsSO != null && awsSO.containsKey("topics"))
		{	
			topicsSO = (JSONObject)awsSO.get("topics");
		}
		
		if (topicsSO != null && topicsSO.containsKey("live"))
		{
			JSONObject liveSO = (JSONObject)topicsSO.get("live");
			
			// Each live key defaults on its own: a live object holding only data "x/d" gives x/d
			// plus live/maintenance, live/alarms, live/status and live/setpoints.
			String tn = getKeyOrDefault(liveSO, "data", "live/data");
			liveTopics.put("data", tn);
			
			tn = getKeyOrDefault(liveSO, "maintenance", "live/maintenance");
			liveTopics.put("maintenance", tn);
			
			tn = getKeyOrDefault(liveSO, "alarms", "live/alarms");
			liveTopics.put("alarms", tn);

			tn = getKeyOrDefault(liveSO, "status", "live/status");
			liveTopics.put("status", tn);
			
			tn = getKeyOrDefault(liveSO, "setpoints","live/setpoints");
			liveTopics.put("setpoints", tn);
		}
		else
		{
			liveTopics.put("data", "live/data");
			liveTopics.put("maintenance", "live/maintenance");
			liveTopics.put("alarms", "live/alarms");
			liveTopics.put("status", "live/status");
			liveTopics.put("setpoints", "live/setpoints");
		}
		
		if (topicsSO != null && topicsSO.containsKey("storeAndForward"))
		{
			JSONObject snfSO = (JSONObject)topicsSO.get("storeAndForward");
			
			// Same per-key defaulting as the live topics, with the snf/ prefix.
			String tn = getKeyOrDefault(snfSO, "data", "snf/data");
			snfTopics.put("data", tn);
			
			tn = getKeyOrDefault(snfSO, "maintenance", "snf/maintenance");
			snfTopics.put("maintenance", tn);
			
			tn = getKeyOrDefault(snfSO, "alarms", "snf/alarms");
			snfTopics.put("alarms", tn);

			tn = getKeyOrDefault(snfSO, "status", "snf/status");
			snfTopics.put("status", tn);
			
			tn = getKeyOrDefault(snfSO, "setpoints","snf/setpoints");
			snfTopics.put("setpoints", tn);
		}
		else
		{
			snfTopics.put("data", "snf/data");
			snfTopics.put("maintenance", "snf/maintenance");
			snfTopics.put("alarms", "snf/alarms");
			snfTopics.put("status", "snf/status");
			snfTopics.put("setpoints", "snf/setpoints");
		}
	}
	
	/**
	 * Returns the stored value whenever the key is present, even when it maps to JSON null, and
	 * returns the default only when the object is null or lacks the key.
	 */
	private String getKeyOrDefault(JSONObject jso, String key, String defaultVal)
	{
		if (jso != null && jso.containsKey(key))
		{
			return (String)jso.get(key);
		}
		else
		{
			return defaultVal;
		}
	}
	
	/**
	 * json-simple parses whole numbers as Long, so those are narrowed with intValue; any other
	 * type, such as a decimal Double or a quoted string, raises ClassCastException and the default
	 * is used, so keepalive 60.5 gives 120.
	 */
	private int getKeyOrDefault(JSONObject jso, String key, int defaultVal)
	{
		if (jso != null && jso.containsKey(key))
		{
			try
			{
				Long val = (Long)jso.get(key);
				return val.intValue();
			}
			catch(ClassCastException cce)
			{
				return defaultVal;
			}
		}
		else
		{
			return defaultVal;
		}
	}
	
	//------------------//
	// Common Accessors //
	//------------------//
	String getConfigFile() { return this.configFile; }
	void setConfigFile(String cf) { this.configFile = cf; }
	
	String getLocation() { return this.location; }
	void setLocation(String l) { this.location = l; }
	
	boolean getDebug() { return this.debug; }
	void setDebug(boolean d) { this.debug = d; }
	/**
	 * Called by the device reader with the text form of debugMessages.
	 */
	void setDebug(String d) { this.debug = Boolean.valueOf(d); }
	
	/**
	 * The list and the maps are returned as held, so callers share the parser's own objects.
	 */
	ArrayList getEquipmentList() { return this.equipmentList; }
	void setEquipmentList(ArrayList eqList) { this.equipmentList = eqList; }
	
	int getDataPoll() { return this.dataPoll; }
	void setDataPoll(int dp) { this.dataPoll = dp; }
	
	int getDataPush() { return this.dataPush; }
	void setDataPush(int dp) { this.dataPush = dp; }
	
	int getMaintenancePoll() { return this.maintenancePoll; }
	void setMaintenancePoll(int mp) { this.maintenancePoll = mp; }
	
	int getMaintenancePush() { return this.maintenancePush; }
	void setMaintenancePush(int mp) { this.maintenancePush = mp; }
	
	String getClientId() { return this.clientId; }
	void setClientId(String cid) { this.clientId = cid; }

	String getEndPoint() { return this.endPoint; }
	void setEndPoint(String ep) { this.endPoint = ep; }
	
	int getPort() { return this.port; }
	void setPort(int p) { this.port = p; }
	
	int getKeepAlive() { return this.keepAlive; }
	void setKeepAlive(int ka) { this.keepAlive = ka; }
	
	HashMap getLiveTopics() { return this.liveTopics; }
	void setLiveTopics(HashMap lt) { this.liveTopics = lt; }
	
	HashMap getSnfTopics() { return this.snfTopics; }
	void setSnfTopics(HashMap snft) { this.snfTopics = snft; }
	
	String getRootCA() { return this.rootCA; }
	void setRootCA(String ca) { this.rootCA = ca; }
	
	String getCert() { return this.cert; }
	void setCert(String c) { this.cert = c; }
	
	String getPrivateKey() { return this.privateKey; }
	void setPrivateKey(String pk) { this.privateKey = pk; }
}
