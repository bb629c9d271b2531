/*
 * Connects an eWON Flexy device to an MQTT broker, driven by a JSON configuration file. The
 * constructor loads the configuration into fields and Equipment objects, builds the EwonMqtt
 * client, and then assigns each device tag to the equipment whose prefix it matches. Data and
 * maintenance tags are collected for timed polling, and alarm, config and status tags get
 * value-change listeners. startClient starts a one-minute timer that counts ticks to decide when
 * to poll and publish, and it also starts the MQTT client thread. MQTT events then drive recovery:
 * a connect re-publishes alarm states, a disconnect or failed connect retries after 10 seconds,
 * and a shutdown rebuilds the client after 5 seconds.
 */
package com.torvono.AqvClient;

import com.ewon.ewonitf.DefaultEventHandler;
import com.ewon.ewonitf.EWException;
import com.ewon.ewonitf.IOManager;
import com.ewon.ewonitf.MqttMessage;
import com.ewon.ewonitf.SysControlBlock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

class AqvClient implements MqttClientEventListener
{
//******************************************************************************
// Members
//******************************************************************************

	private String location;

	/**
	 * Verbose logging switch; it is also passed into each Equipment and into every EwonMqtt
	 * instance.
	 */
	private boolean debug;

	/**
	 * Holds Equipment objects in configuration order; filled only by getConfig and read by every
	 * poll, publish and alarm sync.
	 */
	private ArrayList equipmentList;

	/**
	 * The four rates are measured in one-minute timer ticks, not seconds: a value of 5 means the
	 * action runs on every fifth tick.
	 */
	private int dataPollRate;

	private int dataPushRate;

	private int maintPollRate;

	private int maintPushRate;

	/**
	 * Passed unchanged to every Equipment built in getConfig.
	 */
	private HashMap liveTopics;

	private HashMap snfTopics;

	private String  awsEndPoint;

	private int awsPort;

	private int awsKeepAlive;

	private String clientID;

	private String rootCA;

	private String cert;

	private String privateKey;

	/**
	 * Replaced by restartMqttClient on a timer thread, so it can change while the minute timer or
	 * event callbacks are using it.
	 */
	EwonMqtt 	   mqttClient;

	/**
	 * Thread that runs mqttClient; restartMqttClient stops it before it starts a new one.
	 */
	Thread         clientThread;

	/**
	 * True only when the configuration loaded, the MQTT client was built and the tag sort returned
	 * true.
	 */
	private boolean ready;

	/**
	 * Tick counters, each compared in onTimerDone against its rate and reset to 0 when that rate
	 * is reached.
	 */
	private int dataPollCounter;
	private int dataPushCounter;

	private int maintPollCounter;
	private int maintPushCounter;

//******************************************************************************
// Methods
//******************************************************************************

	public AqvClient()
	{
		System.out.println("Torvono AQUAVISTA Client Application for eWON Flexy");
		System.out.println("AQUAVISTA Client version: " + this.getClass().getPackage().getImplementationVersion());
		System.out.println("Free memory (bytes): " + Runtime.getRuntime().freeMemory());
		System.out.println("Maximum memory (bytes): " + Runtime.getRuntime().maxMemory());
		System.out.println("Total memory (bytes): " + Runtime.getRuntime().totalMemory());

		// Starting at zero means the first poll or push comes only after a full rate of ticks,
		// e.g. 5 minutes for a rate of 5.
		this.dataPollCounter = 0;
		this.dataPushCounter = 0;
		this.maintPollCounter = 0;
		this.maintPushCounter = 0;

		this.setEquipmentList(new ArrayList());

		// A missing or unparsable configuration leaves ready false, but the MQTT client below is
		// still constructed from whatever the fields hold.
		this.setReady(this.getConfig());

		try
		{
			// An exception here marks the client not ready and returns, so the tag sort never
			// runs.
			this.mqttClient = new EwonMqtt(this.getAwsEndPoint(), this.getAwsPort(), this.getAwsKeepAlive(), this.getClientID(), this.getRootCA(), this.getCert(), this.getPrivateKey(), this.getDebug());
		}
		catch (Exception e)
		{
			System.out.println("AqvClient.AqvClient(): Exception caught while instantiating EwonMqtt object");
			e.printStackTrace();

			this.setReady(false);
			return;
		}

		// The tag sort needs mqttClient to exist, because the value-change listeners it creates
		// are given that client.
		if (this.isReady())
		{
			this.setReady(this.sortTagList());
		}
	}

//******************************************************************************

	private boolean getConfig()
	{
		System.out.println("Reading configuration file...");

		ConfigParser cp;
		// Fixed path; there is no fallback location.
		String configFilePath = "/usr/aqv_config.json";
		File configFile = new File(configFilePath);

		// A directory at this path counts as missing.
		if (!configFile.exists() || configFile.isDirectory())
		{
			System.out.println("Unable to locate configuration file!");
			System.out.println("Please place a valid 'aqv_config.json' file in /usr and try again.");
			System.out.println("AQUAVISTA Client exiting.");

			return false;
		}

		cp = new ConfigParser(configFilePath);

		// On a parse failure the fields stay at their defaults and no equipment is created.
		if (!cp.parseConfig())
		{
			return false;
		}

		// Location and debug are set before the loop below, because every Equipment copies them
		// when it is constructed.
		this.setLocation(cp.getLocation());
		this.setDebug(cp.getDebug());
		ArrayList equipmentConfigs = cp.getEquipmentList();
		this.setDataPollRate(cp.getDataPoll());
		this.setDataPushRate(cp.getDataPush());
		this.setMaintenancePollRate(cp.getMaintenancePoll());
		this.setMaintenancePushRate(cp.getMaintenancePush());
		this.setRootCA(cp.getRootCA());
		this.setCert(cp.getCert());
		this.setPrivateKey(cp.getPrivateKey());
		this.setAwsEndPoint(cp.getEndPoint());
		this.setAwsPort(cp.getPort());
		this.setAwsKeepAlive(cp.getKeepAlive());
		this.setClientID(cp.getClientId());
		this.setLiveTopics(cp.getLiveTopics());
		this.setSnfTopics(cp.getSnfTopics());

		// Each EquipmentConfig becomes one Equipment that shares this client's location, live
		// topics and debug flag.
		Iterator i = equipmentConfigs.iterator();
		while (i.hasNext())
		{
			EquipmentConfig cfg = (EquipmentConfig)i.next();
			Equipment e = new Equipment(cfg.getEquipmentID(), cfg.getServer(), cfg.getTopic(), cfg.getControllerPrefix(), cfg.getEquipmentPrefix(), this.getLocation(), this.getLiveTopics(), this.getDebug());

			this.getEquipmentList().add(e);
		}

		System.out.println("Configuration file loading completed.");

		System.out.print("Verbose debug messages are ");
		if (this.getDebug())
		{
			System.out.println("on.");
		}
		else
		{
			System.out.println("off.");
		}

		return true;
	}

	/**
	 * Walks every tag defined on the device and routes it by class to the Equipment whose full
	 * prefix matches the tag's prefix. A failed tag read stops the walk and returns false, while
	 * an exception or out-of-memory error inside the loop only ends the walk early, and true is
	 * still returned. Tags routed before either stop stay registered.
	 */
	boolean sortTagList()
	{
		System.out.println("Parsing and sorting tag list...");

		DataTag dataTag;
		Equipment e;
		SysControlBlock tag = null;
		String tagName = null;
		// Lookup from full prefix to Equipment; if two equipments share a prefix, the one later in
		// the list wins because put replaces the earlier entry.
		HashMap dict = new HashMap(this.getEquipmentList().size());

		Iterator iter = this.getEquipmentList().iterator();
		e = null;
		while (iter.hasNext())
		{
			e = (Equipment)iter.next();
			dict.put(e.getFullPrefix(), e);
		}

		e = null;
		int tagCount = IOManager.getNbTags();

		try
		{
			for (int i = 0; i < tagCount; i++)
			{
				// GC only every 10th iteration
				if ((i % 10) == 0)
				{
					try
					{
						System.gc();
						Thread.sleep(100);
					}
					catch (InterruptedException e1) {}
				}

				try
				{
					// Reads the tag at index i and its Name; a read failure aborts the whole sort
					// with false.
					tag = new SysControlBlock(3, 0, i);
					tagName = tag.getItem("Name");
				}
				catch (EWException ewe)
				{
					ewe.printStackTrace();
					return false;
				}

				if (!DataTag.isValidTag(tagName))
				{
					System.out.println("Ignoring invalid tag name: " + tagName);
					continue;
				}

				dataTag = new DataTag(tagName);

				// Tags whose prefix matches no configured equipment are skipped, not treated as an
				// error.
				if (!dict.containsKey(dataTag.getFullPrefix()))
				{
					System.out.println("No matching equipment found for tag " + tagName + ". Ignoring.");
					continue;
				}

				e = (Equipment)dict.get(dataTag.getFullPrefix());

				// DATA and MAINTENANCE tags are only stored for timed polling; ALARM tags are
				// stored and also get a listener; CONFIG and STATUS tags only get a listener.
				if (dataTag.getTagDataClass() == DataSet.DATA)
				{
					e.addDataTag(dataTag);
				}
				else if (dataTag.getTagDataClass() == DataSet.ALARM)
				{
					e.addAlarmTag(dataTag);

					ValueChangeListener vcl = new ValueChangeListener(dataTag, e, mqttClient, DataSet.ALARM);
					DefaultEventHandler.addTagValueListener(vcl);
				}
				else if (dataTag.getTagDataClass() == DataSet.CONFIG)
				{
					ValueChangeListener vcl = new ValueChangeListener(dataTag, e, mqttClient, DataSet.CONFIG);
					DefaultEventHandler.addTagValueListener(vcl);
				}
				else if (dataTag.getTagDataClass() == DataSet.STATUS)
				{
					ValueChangeListener vcl = new ValueChangeListener(dataTag, e, mqttClient, DataSet.STATUS);
					DefaultEventHandler.addTagValueListener(vcl);
				}
				else if (dataTag.getTagDataClass() == DataSet.MAINTENANCE)
				{
					e.addMaintenanceTag(dataTag);
				}
				else
				{
					System.out.println("Tag not identified: " + dataTag.getEwonTagName());
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		catch (OutOfMemoryError mem_e)
		{
			 mem_e.printStackTrace();
		}

		System.out.println("Parsing and sorting of tag list completed.");

		return true;
	}

	public void startClient()
	{
		System.out.println("Starting AQUAVISTA client...");

		// Start 1 minute timer
		Timer minuteTimer = new Timer();
		// The first tick fires 60 s after start and then every 60 s on the Timer's own thread, not
		// on the caller's thread.
		minuteTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
        	{
        		onTimerDone();
        	}
		}, 60 * 1000, 60 * 1000);

		// The timer is already running, so a tick can fire before the MQTT thread is up if start
		// is slow.
		this.startMqttClient();

		System.out.println("AQUAVISTA client started.");
	}

	public void startMqttClient()
	{
		System.out.println("Starting MQTT client thread...");

		// EwonMqtt is run as a Runnable on its own thread.
		this.clientThread = new Thread(this.mqttClient);
		this.clientThread.start();
		// Registered on each new client instance, so after a restart the events come from the
		// replacement client.
		this.mqttClient.addMqttClientEventListener(this);
		// Hands the client to the eWON event handler so it receives the platform's MQTT events.
		DefaultEventHandler.addMqttListener(this.mqttClient);

		System.out.println("MQTT client thread started.");
	}

	public void restartMqttClient()
	{
		System.out.println("Restarting MQTT client thread...");

		Timer mqttRestartDelayTimer = new Timer();
		// After a 5 s delay, builds a fresh client, stops the old thread if it is still running
		// and starts the new one.
		mqttRestartDelayTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				try
				{
					// If construction fails, the task returns with the old client left in place,
					// and no further attempt is scheduled from here.
					mqttClient = new EwonMqtt(getAwsEndPoint(), getAwsPort(), getAwsKeepAlive(), getClientID(), getRootCA(), getCert(), getPrivateKey(), getDebug());
				}
				catch (Exception e)
				{
					System.out.println("AqvClient.restartMqttClient(): Exception caught while instantiating EwonMqtt object");
					e.printStackTrace();

					return;
				}

				if (clientThread.isAlive())
				{
					clientThread.stop();
					clientThread = null;
				}

				// Re-registers this object as a listener on the new client and registers the new
				// client with DefaultEventHandler.
				startMqttClient();
			}
		}, 5 * 1000);
	}

	/**
	 * Publishes one synchronization message per alarm tag of each equipment, built by
	 * Equipment.syncAlarm; it is called on every successful connect so the broker gets the current
	 * local alarm states.
	 */
	public void syncEquipmentAlarms()
	{
		System.out.println("Synchonizing local alarm states with cloud... ");

		ArrayList el = this.getEquipmentList();

		Iterator it = el.iterator();
		while (it.hasNext())
		{
			Equipment e = (Equipment)it.next();
			if (!e.hasAlarmTags()) continue;

			Iterator tag_it = e.getTagList(DataSet.ALARM).iterator();
			while (tag_it.hasNext())
			{
				DataTag dataTag = (DataTag)tag_it.next();
				this.mqttClient.publishMqttMessage(e.syncAlarm(dataTag));
			}
		}

		System.out.println("Alarm synchronization complete.");
	}

	public void reconnectMqttClient()
	{
		/* try to reconnect after 10 seconds */

		System.out.println("Restarting MQTT Client connection to broker...");

		Timer mqttReconnectDelayTimer = new Timer();
		// Reuses the existing client rather than building a new one; each call creates its own
		// one-shot timer, so repeated failures schedule repeated attempts.
		mqttReconnectDelayTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				if (mqttClient != null)
				{
					mqttClient.mqttConnect();
				}
			}
		}, 10 * 1000);
	}

	/**
	 * Runs once per minute tick. Example with a poll rate of 5 and a push rate of 15: data is
	 * polled at ticks 5, 10 and 15 and published at tick 15, after which both counters restart. A
	 * rate of 0 or less satisfies the >= test on every tick.
	 */
	final void onTimerDone()
	{
		boolean enableMaintenance = false;

		this.dataPollCounter++;
		this.dataPushCounter++;

		//Normal pulling/publishing of equipment data

		if (this.dataPollCounter >= this.getDataPollRate())
		{
			System.out.println("AqvClient.onTimerDone(): polling DataSet.DATA");
			this.poll(DataSet.DATA);
			this.dataPollCounter = 0;
		}

		if (this.dataPushCounter >= this.getDataPushRate())
		{
			System.out.println("AqvClient.onTimerDone(): publishing DataSet.DATA");
			this.publish(DataSet.DATA);
			this.dataPushCounter = 0;
		}

		//Keep going only if we have maintenance tags

		Iterator it = this.getEquipmentList().iterator();
		while (it.hasNext())
		{
			Equipment e = (Equipment)it.next();

			if (e.hasMaintenanceTags())
			{
				enableMaintenance = true;
				break;
			}
		}

		if (!enableMaintenance) return;

		// Pulling/publishing maintenance data

		this.maintPollCounter++;
		this.maintPushCounter++;

		// Uses the same count-then-reset scheme as the data counters, but these ticks are skipped
		// entirely when no maintenance tags exist.
		if (this.maintPollCounter >= this.getMaintenancePollRate())
		{
			System.out.println("AqvClient.onTimerDone(): polling DataSet.MAINTENANCE");
			this.poll(DataSet.MAINTENANCE);
			this.maintPollCounter = 0;
		}

		if (this.maintPushCounter >= this.getMaintenancePushRate())
		{
			System.out.println("AqvClient.onTimerDone(): publishing DataSet.MAINTENANCE");
			this.publish(DataSet.MAINTENANCE);
			this.maintPushCounter = 0;
		}
	}

	/**
	 * Execute polling method against equipment object to read current data
	 */
	public void poll(byte dataSet)
	{
		if (this.getDebug())
		{
			System.out.println("PollTask.run()");
			System.out.println("Free memory (bytes): " + Runtime.getRuntime().freeMemory());
			System.out.println("Maximum memory (bytes): " + Runtime.getRuntime().maxMemory());
			System.out.println("Total memory (bytes): " + Runtime.getRuntime().totalMemory());
		}

		ArrayList list = this.getEquipmentList();
		Iterator it = list.iterator();

		while(it.hasNext())
		{
			Equipment eq = (Equipment)it.next();

			eq.pollData(dataSet);

			if(this.getDebug())
			{
				System.out.println("PollTask.run: polling " + eq.getFullPrefix() + ", dataset=" + dataSet);
			}

			System.gc();

			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e) {}
		}
	}

	/**
	 * Publish all queued MQTT messages of each equipment object for the given data set
	 */
	public void publish(byte dataSet)
	{
		Iterator it = this.getEquipmentList().iterator();

		while (it.hasNext())
		{
			Equipment eq = (Equipment)it.next();

			while (eq.hasMessages(dataSet))
			{
				// The second argument of 5 is passed unchanged to Equipment.getRecordListMessage.
				MqttMessage msg = eq.getRecordListMessage(dataSet, 5);

				this.mqttClient.publishMqttMessage(msg);

				System.gc();

				try
				{
					Thread.sleep(10);
				}
				catch (InterruptedException e) {}
			}
		}
	}

	/**
	 * Device info function to return device info
	 * @param parameter The parameter to return
	 * @return String with device info
	 */
	private static String getDeviceInfo(String parameter)
	{
		try
		{
		    SysControlBlock sn = new SysControlBlock(6);
		    return sn.getItem(parameter);
		}
		catch (EWException e)
		{
		    e.printStackTrace();
		}
		return "";
	}

	/**
	 * @return String with device serial number
	 */
	static String getDeviceSN()
	{
		return getDeviceInfo("SerNum");
	}

	/**
	 * @return String with device firmware version
	 */
	static String getDeviceFWCode()
	{
		return getDeviceInfo("FwrVersion");
	}

	/**
	 * @return String with device firmware name
	 */
	static String getDeviceFWName()
	{
		return getDeviceInfo("CodeName");
	}

	/**
	 * @return String with device firmware version (hi)
	 */
	static String getDeviceFWHMajorVer()
	{
		return getDeviceInfo("FwrVerHi");
	}

	/**
	 * @return String with device firmware version (lo)
	 */
	static String getDeviceFWMinorVer()
	{
		return getDeviceInfo("FwrVerLo");
	}

	/**
	 * @return String with device firmware build
	 */
	static String getDeviceFWBuild()
	{
		return getDeviceInfo("BuildInfo");
	}

	/**
	 * @return String with device Java version
	 */
	static String getDeviceJavaVer()
	{
		return getDeviceInfo("JavaVersion");
	}

//******************************************************************************
// Getters & Setters
//******************************************************************************

	String getLocation()
	{
		return this.location;
	}

	void setLocation(String location)
	{
		this.location = location;
	}

	boolean getDebug()
	{
		return this.debug;
	}

	void setDebug(boolean debug)
	{
		this.debug = debug;
	}
	ArrayList getEquipmentList()
	{
		return this.equipmentList;
	}

	void setEquipmentList(ArrayList equipmentList)
	{
		this.equipmentList = equipmentList;
	}

	int getDataPollRate()
	{
		return this.dataPollRate;
	}

	void setDataPollRate(int dataPollRate)
	{
		this.dataPollRate = dataPollRate;
	}

	int getDataPushRate()
	{
		return this.dataPushRate;
	}

	void setDataPushRate(int dataPushRate)
	{
		this.dataPushRate = dataPushRate;
	}

	int getMaintenancePollRate()
	{
		return this.maintPollRate;
	}

	void setMaintenancePollRate(int maintenancePollRate)
	{
		this.maintPollRate = maintenancePollRate;
	}

	int getMaintenancePushRate()
	{
		return this.maintPushRate;
	}

	void setMaintenancePushRate(int maintPushRate)
	{
		this.maintPushRate = maintPushRate;
	}

	public HashMap getLiveTopics()
	{
		return this.liveTopics;
	}

	public void setLiveTopics(HashMap liveTopics)
	{
		this.liveTopics = liveTopics;
	}

	public HashMap getSnfTopics()
	{
		return this.snfTopics;
	}

	public void setSnfTopics(HashMap snfTopics)
	{
		this.snfTopics = snfTopics;
	}

	public String getAwsEndPoint()
	{
		return this.awsEndPoint;
	}

	public void setAwsEndPoint(String awsEndPoint)
	{
		this.awsEndPoint = awsEndPoint;
	}

	public int getAwsPort()
	{
		return this.awsPort;
	}

	public void setAwsPort(int port)
	{
		this.awsPort = port;
	}

	public int getAwsKeepAlive()
	{
		return this.awsKeepAlive;
	}

	public void setAwsKeepAlive(int keepAlive)
	{
		this.awsKeepAlive = keepAlive;
	}

	public String getClientID()
	{
		return this.clientID;
	}

	public void setClientID(String clientID)
	{
		this.clientID = clientID;
	}

	/**
	 * A shutdown of the client triggers a full rebuild of the client after 5 s rather than a
	 * reconnect.
	 */
	public void onMqttClientShutdown(MqttClientEvent event)
	{
		if (this.getDebug())
		{
			System.out.println("AqvClient.onMqttClientShutdown()");
		}

		this.restartMqttClient();
	}

	public void onMqttClientDisconnect(MqttClientEvent event)
	{
		if (this.getDebug())
		{
			System.out.print("AqvClient.onMqttClientDisconnect(): ");
		}

		// Printed even when debug is off, completing the debug prefix printed above without a line
		// break.
		System.out.println("The MQTT client disconnected from the broker.");

		// Schedules a reconnect of the same client after 10 s.
		this.reconnectMqttClient();
	}

	public void onMqttClientConnect(MqttClientEvent event)
	{
		if (this.getDebug())
		{
			System.out.println("AqvClient.onMqttClientConnect(): ");
		}

		System.out.println("The MQTT client connected to the broker on port " + this.getAwsPort() + ".");

		// Alarm states are re-sent on every connect, including reconnects, so the broker state is
		// refreshed after any outage.
		this.syncEquipmentAlarms();
	}

	public void onMqttClientPublish(MqttClientEvent event)
	{
		if (this.getDebug())
		{
			System.out.println("AqvClient.onMqttClientPublish()");
		}
	}

	public void onMqttClientSubscribe(MqttClientEvent event)
	{
		if (this.getDebug())
		{
			System.out.println("AqvClient.onMqttClientSubscribe()");
		}
	}

	public void onMqttClientError(MqttClientEvent event)
	{
		if (this.getDebug())
		{
			System.out.println("The MQTT client generated an error.");
		}
	}

	public void onMqttClientPublishFail(MqttClientEvent event)
	{
		if (this.getDebug())
		{
			System.out.print("onMqttClientPublishFail(): ");
		}

		System.out.print("The MQTT client failed to publish a message");

		// With a null topic the line is left without a newline, so the next output continues on
		// the same line.
		if (event.getTopic() != null)
		{
			System.out.println(" to topic " + event.getTopic());
		}
	}

	public void onMqttClientSubscribeFail(MqttClientEvent event)
	{
		if (this.getDebug())
		{
			System.out.print("onMqttClientSubscribeFail(): ");
		}

		System.out.print("The MQTT client failed to while subscribing to topic");

		if (event.getTopic() != null)
		{
			System.out.println(" " + event.getTopic());
		}
	}

	public void onMqttClientConnectFail(MqttClientEvent event)
	{
		// The port in this message comes from the configuration, not from the client.
		System.out.println("Unable to connect to the MQTT broker using port " + this.getAwsPort() + ".");
		System.out.println("Please check AWS IoT security policy settings for this device.");

		// Every failed connect schedules another attempt 10 s later, so retries go on until a
		// connect succeeds.
		this.reconnectMqttClient();
	}

	public String getRootCA()
	{
		return this.rootCA;
	}

	public void setRootCA(String rootCA)
	{
		this.rootCA = rootCA;
	}

	public String getCert()
	{
		return this.cert;
	}

	public void setCert(String cert)
	{
		this.cert = cert;
	}

	public String getPrivateKey()
	{
		return this.privateKey;
	}

	public void setPrivateKey(String privateKey)
	{
		this.privateKey = privateKey;
	}

	public boolean isReady()
	{
		return this.ready;
	}

	public void setReady(boolean ready)
	{
		this.ready = ready;
	}
}
