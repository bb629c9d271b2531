/*
 * JUnit 4 tests drive the client through its configuration, tag sorting, polling into buffer
 * files, publishing, tag-change listeners and MQTT connection, against a device described by a
 * temporary text file. setUp writes that file (info items plus tags), points the system property
 * ewon.device at it, and writes the configuration to /usr/aqv_config.json. tearDown restores
 * System.out and removes those files and the /usr/data/E01 and /usr/maint/E01 buffer folders. The
 * com.ewon.ewonitf classes reread the device file at each access, so a test that rewrites it
 * mid-test changes the values the client sees. Published messages are printed as "MQTT publish to
 * <topic>: <payload>", so tests redirect System.out into out and inspect those lines.
 */
package com.torvono.AqvClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ewon.ewonitf.MqttMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The client's work through the program's own classes, with the
 * Flexy stand-in from stubs/ as the device (a device file of the test's own).
 */
public class AqvClientTest
{
	/**
	 * Firmware 14.0 with Java 1.4.4 is the pair the start check is expected to accept; the start
	 * test swaps single items of this text to make it fail.
	 */
	private static final String INFO = "SerNum=1803-0042-24\nCodeName=14.0s0\nFwrVerHi=14\nFwrVerLo=0\n"
			+ "javaVersion=1.4.4\nUTCExport=1\nTimeZoneOffset=0\nWanIp=127.0.0.1\n";

	/**
	 * Mixes padded and unpadded names such as C1_E1_PROCESS_INT_2 so the sorting tests can check
	 * the padding, and holds one tag for each of the PROCESS, MAINT, ALARM, CONFIG and STATUS
	 * classes.
	 */
	private static final String TAGS = "tag.C01_E01_PROCESS_REAL_01=21.5\ntag.C1_E1_PROCESS_INT_2=340\n"
			+ "tag.C01_E01_MAINT_DINT_01=1250\ntag.C1_E1_ALARM_1=0\n"
			+ "tag.C01_E01_CONFIG_REAL_01=22\ntag.C01_E01_STATUS_BOOL_01=1\n";

	/**
	 * One equipment, controller C01 and equipment E01, and no topics object, so the tests see the
	 * client's default topics.
	 */
	private static final String CONFIG = "{\"project\":{\"location\":\"00012345\",\"device\":{\"clientID\":\"AQV_TEST\","
			+ "\"timing\":{\"dataPoll\":1,\"dataPush\":1,\"maintenancePoll\":1,\"maintenancePush\":1}},"
			+ "\"equipment\":[{\"id\":\"10000001\",\"cPrefix\":\"C01\",\"ePrefix\":\"E01\"}]},"
			+ "\"aws\":{\"endpoint\":\"localhost\",\"port\":8883,\"keepalive\":60}}";

	private File device;
	/**
	 * Taken when the test object is built, before any test redirects output, so tearDown can put
	 * the real stream back.
	 */
	private PrintStream stdout = System.out;
	/**
	 * Never reset, so within one test every capture appends to what was printed before.
	 */
	private ByteArrayOutputStream out = new ByteArrayOutputStream();

	@Before
	public void setUp() throws IOException
	{
		device = File.createTempFile("flexy", ".txt");
		System.setProperty("ewon.device", device.getPath());
		write(device, INFO + TAGS);
		// Fixed path: with this file deleted the client is expected not to become ready.
		write(new File("/usr/aqv_config.json"), CONFIG);
	}

	@After
	public void tearDown()
	{
		// Restored here because a test that fails between a redirect and its own restore would
		// leave System.out pointing at out.
		System.setOut(stdout);
		device.delete();
		new File("/usr/aqv_config.json").delete();
		delete(new File("/usr/data/E01"));
		delete(new File("/usr/maint/E01"));
		// File.delete does nothing on a non-empty folder, so the parents go only after delete has
		// emptied the E01 folders.
		new File("/usr/data").delete();
		new File("/usr/maint").delete();
	}

	// Start on the Flexy
	@Test
	public void startAcceptsFirmware14WithJava144()
	{
		assertTrue(Loader.checkFirmwareVersions());
	}

	@Test
	public void startStopsOnOldOrUnreadableVersions() throws IOException
	{
		// Each pair is {text to find, replacement}: an older major firmware, an older Java, a
		// non-numeric minor version, and the javaVersion item removed entirely.
		String[][] cases = {{"FwrVerHi=14", "FwrVerHi=13"}, {"javaVersion=1.4.4", "javaVersion=1.4.3"},
				{"FwrVerLo=0", "FwrVerLo=x"}, {"javaVersion=1.4.4", ""}};
		for (int i = 0; i < cases.length; i++)
		{
			// replaceFirst reads the first string as a regular expression; the dots in "1.4.4"
			// match any character, which still finds the literal text. Only INFO is written, so
			// the device has no tags here.
			write(device, INFO.replaceFirst(cases[i][0], cases[i][1]));
			assertFalse(cases[i][1], Loader.checkFirmwareVersions());
		}
	}

	// Read the configuration
	@Test
	public void configurationIsReadWithDefaults() throws IOException
	{
		// dataPush goes to 5 to show a configured value wins, and only live.data gets a topic, so
		// live/alarms and snf/data must come from defaults.
		write(new File("/usr/aqv_config.json"), CONFIG.replaceFirst("\"dataPush\":1", "\"dataPush\":5")
				.replaceFirst("\"keepalive\":60", "\"keepalive\":60,\"topics\":{\"live\":{\"data\":\"plant/data\"}}"));
		AqvClient client = new AqvClient();

		assertTrue(client.isReady());
		assertEquals("00012345", client.getLocation());
		assertEquals("AQV_TEST", client.getClientID());
		assertEquals(5, client.getDataPushRate());
		assertEquals(8883, client.getAwsPort());
		// The certificate name is expected to be the clientID plus ".crt".
		assertEquals("AQV_TEST.crt", client.getCert());
		assertEquals("plant/data", client.getLiveTopics().get("data"));
		assertEquals("live/alarms", client.getLiveTopics().get("alarms"));
		assertEquals("snf/data", client.getSnfTopics().get("data"));
		Equipment e = equipment(client);
		assertEquals("10000001", e.getEquipmentNumber());
		// C01 and E01 joined with underscores, ending in one, as the tag names begin.
		assertEquals("C01_E01_", e.getFullPrefix());
	}

	@Test
	public void clientDoesNotStartWithoutValidConfiguration() throws IOException
	{
		new File("/usr/aqv_config.json").delete();
		assertFalse(new AqvClient().isReady());

		write(new File("/usr/aqv_config.json"), "project: location");
		assertFalse(new AqvClient().isReady());
	}

	@Test
	public void parserReadsTheFileItIsGivenAndDefaultsThePort() throws IOException
	{
		File other = File.createTempFile("config", ".json");
		// Cutting at ",\"aws\"" drops the aws section together with the root's closing brace,
		// which the appended "}" restores; debugMessages goes into device. Without aws, port 8883
		// and keepalive 120 are the expected defaults.
		write(other, CONFIG.substring(0, CONFIG.indexOf(",\"aws\"")).replaceFirst("\"timing\"", "\"debugMessages\":true,\"timing\"") + "}");
		// Removing the default file proves the parser reads the path it was given.
		new File("/usr/aqv_config.json").delete();
		ConfigParser cp = new ConfigParser(other.getPath());
		boolean parsed = cp.parseConfig();
		// Deleted before the asserts so a failing assert leaves no temporary file behind.
		other.delete();

		assertTrue(parsed);
		assertTrue(cp.getDebug());
		assertEquals(8883, cp.getPort());
		assertEquals(120, cp.getKeepAlive());
	}

	@Test
	public void prefixesAreCheckedAndPadded()
	{
		EquipmentConfig cfg = new EquipmentConfig();
		// "C1" pads to "C01", and "_e2", with its leading underscore and lower case, becomes
		// "E02".
		cfg.setControllerPrefix("C1");
		cfg.setEquipmentPrefix("_e2");
		assertEquals("C01", cfg.getControllerPrefix());
		assertEquals("E02", cfg.getEquipmentPrefix());

		// "X9" and "E2x" are rejected and the earlier prefixes stay unchanged.
		cfg.setControllerPrefix("X9");
		cfg.setEquipmentPrefix("E2x");
		assertEquals("C01", cfg.getControllerPrefix());
		assertEquals("E02", cfg.getEquipmentPrefix());
	}

	// Sort the device's tags
	@Test
	public void tagsAreSortedIntoTheirEquipment()
	{
		Equipment e = equipment(new AqvClient());

		// Lists keep the device file's order; CONFIG and STATUS tags land in none of these three
		// lists.
		assertEquals("[C01_E01_PROCESS_REAL_01, C01_E01_PROCESS_INT_02]", iotNames(e.getTagList(DataSet.DATA)));
		assertEquals("[C01_E01_MAINT_DINT_01]", iotNames(e.getTagList(DataSet.MAINTENANCE)));
		assertEquals("[C01_E01_ALARM_01]", iotNames(e.getTagList(DataSet.ALARM)));
	}

	@Test
	public void invalidTagsAndTagsWithoutEquipmentAreIgnored() throws IOException
	{
		// Pump_Speed fails the name pattern and C05_E05 matches no configured equipment, so only
		// the third tag is kept and no alarm tag exists.
		write(device, INFO + "tag.Pump_Speed=1\ntag.C05_E05_PROCESS_INT_01=2\ntag.C01_E01_PROCESS_INT_01=3\n");
		Equipment e = equipment(new AqvClient());

		assertEquals("[C01_E01_PROCESS_INT_01]", iotNames(e.getTagList(DataSet.DATA)));
		assertFalse(e.hasAlarmTags());
	}

	@Test
	public void tagNamesAreValidatedPaddedAndClassified()
	{
		// Lower case and one-digit parts pass; an unknown type (TEXT), a three-digit controller or
		// a missing index fail.
		assertTrue(DataTag.isValidTag("c1_e1_alarm_3"));
		assertFalse(DataTag.isValidTag("C01_E01_PROCESS_TEXT_01"));
		assertFalse(DataTag.isValidTag("C001_E01_ALARM_01"));
		assertFalse(DataTag.isValidTag("C01_E01_ALARM"));

		assertEquals("C01_E01_ALARM_01", new DataTag("C1_E1_ALARM_1").getIotTagName());
		assertEquals("C01_E01_PROCESS_INT_02", new DataTag("C1_E1_PROCESS_INT_2").getIotTagName());
		// An invalid name gives an empty IoT name, not an exception.
		assertEquals("", new DataTag("C01_E01_ALARM").getIotTagName());

		assertEquals(DataSet.DATA, new DataTag("C01_E01_PROCESS_REAL_01").getTagDataClass());
		assertEquals(DataSet.ALARM, new DataTag("C01_E01_ALARM_01").getTagDataClass());
		assertEquals(DataSet.CONFIG, new DataTag("C01_E01_CONFIG_REAL_01").getTagDataClass());
		assertEquals(DataSet.STATUS, new DataTag("C01_E01_STATUS_BOOL_01").getTagDataClass());
		assertEquals(DataSet.MAINTENANCE, new DataTag("C01_E01_MAINT_INT_01").getTagDataClass());
	}

	// Poll and buffer
	@Test
	public void timerPollsTagsIntoBufferFiles() throws Exception
	{
		AqvClient client = new AqvClient();
		client.setDataPushRate(2);
		client.setMaintenancePushRate(2);
		// One timer tick is expected to leave exactly one record file in each of the data and
		// maintenance folders, checked by readRecord.
		client.onTimerDone();

		JSONArray data = (JSONArray) readRecord("/usr/data/E01").get("data");
		assertEquals(2, data.size());
		assertEquals("C01_E01_PROCESS_INT_02", ((JSONObject) data.get(1)).get("tag"));
		// json-simple parses every number with a decimal point as Double, so 340 is stored as
		// 340.0.
		assertEquals(new Double(340), ((JSONObject) data.get(1)).get("value"));
		assertEquals(1, ((JSONArray) readRecord("/usr/maint/E01").get("data")).size());
	}

	@Test
	public void pollAddsTimeZoneSkipsUnreadableTagsAndMaintenanceWithoutTags() throws Exception
	{
		// UTCExport=0 with offset 3600 s should shift the timestamp forward by 3,600,000 ms, so it
		// must fall between before and after plus that. "n/a" fails the device's numeric parse,
		// leaving one data entry, and with no MAINT tags no maintenance poll may be logged.
		write(device, INFO.replaceFirst("UTCExport=1", "UTCExport=0").replaceFirst("TimeZoneOffset=0", "TimeZoneOffset=3600")
				+ "tag.C01_E01_PROCESS_REAL_01=21.5\ntag.C01_E01_PROCESS_INT_03=n/a\n");
		AqvClient client = new AqvClient();
		client.setDataPushRate(2);
		long before = System.currentTimeMillis();
		System.setOut(new PrintStream(out));
		client.onTimerDone();
		long after = System.currentTimeMillis();

		JSONObject record = readRecord("/usr/data/E01");
		long timeStamp = Long.parseLong((String) record.get("timestamp"));
		assertTrue(timeStamp >= before + 3600000 && timeStamp <= after + 3600000);
		assertEquals(1, ((JSONArray) record.get("data")).size());
		assertFalse(out.toString(), out.toString().contains("DataSet.MAINTENANCE"));
	}

	// Publish the buffered records
	@Test
	public void publishSendsBufferedRecordsAndDeletesThem()
	{
		AqvClient client = new AqvClient();
		// The device client refuses to publish while not connected, so each publish test connects
		// first.
		client.mqttClient.mqttConnect();
		client.poll(DataSet.DATA);

		String published = capture(client, DataSet.DATA);
		assertTrue(published, published.startsWith("MQTT publish to live/data: {\"location\":{\"location-number\":\"00012345\","
				+ "\"device-number\":\"1803-0042-24\",\"equipment-number\":\"10000001\"},\"records\":[{\"timestamp\":"));
		assertTrue(published, published.contains("{\"tag\":\"C01_E01_PROCESS_INT_02\",\"value\":340.0}"));
		assertFalse(equipment(client).hasMessages(DataSet.DATA));
	}

	@Test
	public void publishSkipsInvalidRecordsAndSendsFiveAMessage() throws IOException
	{
		AqvClient client = new AqvClient();
		client.mqttClient.mqttConnect();
		// Six valid records and 7.dat, which has no data array: the expected result is two
		// messages (five records, then one), six timestamps in all, and an empty folder, the
		// invalid file included.
		new File("/usr/maint/E01").mkdirs();
		for (int i = 1; i <= 6; i++)
		{
			write(new File("/usr/maint/E01/" + i + ".dat"), "{\"timestamp\":\"" + i + "\",\"data\":[]}");
		}
		write(new File("/usr/maint/E01/7.dat"), "{\"timestamp\":\"7\"}");

		String published = capture(client, DataSet.MAINTENANCE);
		// split on a marker yields one more piece than there are occurrences, hence the minus one.
		assertEquals(2, published.split("MQTT publish to live/maintenance").length - 1);
		assertEquals(6, published.split("\"timestamp\"").length - 1);
		assertEquals(0, new File("/usr/maint/E01").list().length);
	}

	@Test
	public void publishKeepsMessagesUnder256KiBAndLosesNoRecord() throws Exception
	{
		AqvClient client = new AqvClient();
		client.mqttClient.mqttConnect();
		new File("/usr/data/E01").mkdirs();
		// Each entry is 47 characters with its comma, so a record holds about 2201 × 47 ≈ 103,000
		// characters; two fit under 262,144 but three do not, so the four records must span at
		// least two messages.
		StringBuffer data = new StringBuffer("{\"tag\":\"C01_E01_PROCESS_REAL_01\",\"value\":21.5}");
		for (int i = 0; i < 2200; i++)
		{
			data.append(",{\"tag\":\"C01_E01_PROCESS_REAL_01\",\"value\":21.5}");
		}
		for (int i = 1; i <= 4; i++)
		{
			write(new File("/usr/data/E01/" + i + ".dat"), "{\"timestamp\":\"" + i + "\",\"data\":[" + data + "]}");
		}

		String[] published = capture(client, DataSet.DATA).split("\n");
		int records = 0;
		for (int i = 0; i < published.length; i++)
		{
			// Removes the prefix the device client prints, leaving the JSON payload.
			String payload = published[i].substring("MQTT publish to live/data: ".length());
			assertTrue(payload.length() < 262144);
			records += ((JSONArray) ((JSONObject) new JSONParser().parse(payload)).get("records")).size();
		}
		assertEquals(4, records);
	}

	// Publish tag changes
	@Test
	public void alarmChangeIsPublishedThenADataRecord() throws IOException
	{
		AqvClient client = new AqvClient();
		client.mqttClient.mqttConnect();
		Equipment e = equipment(client);
		// Built on the first alarm tag and called by hand rather than waiting for the device's
		// event loop.
		ValueChangeListener listener = new ValueChangeListener((DataTag) e.getTagList(DataSet.ALARM).get(0), e, client.mqttClient, DataSet.ALARM);
		// Rewritten before the call so the alarm reads 1 when the listener runs.
		write(device, INFO + TAGS.replaceFirst("ALARM_1=0", "ALARM_1=1"));

		System.setOut(new PrintStream(out));
		listener.callTagChanged();
		String[] published = out.toString().split("\n");
		assertTrue(published[0], published[0].startsWith("MQTT publish to live/alarms: "));
		// The alarm message comes first, and the last printed line is expected to be a data record
		// holding the PROCESS tags.
		assertTrue(published[0], published[0].endsWith("{\"tag\":\"C01_E01_ALARM_01\",\"value\":1.0}]}]}"));
		assertTrue(published[published.length - 1].startsWith("MQTT publish to live/data: "));
		assertTrue(published[published.length - 1].contains("C01_E01_PROCESS_REAL_01"));
	}

	@Test
	public void setpointAndStatusChangesGoToTheirTopics()
	{
		AqvClient client = new AqvClient();
		client.mqttClient.mqttConnect();
		Equipment e = equipment(client);

		System.setOut(new PrintStream(out));
		// A CONFIG tag is expected to go to live/setpoints and a STATUS tag to live/status.
		new ValueChangeListener(new DataTag("C01_E01_CONFIG_REAL_01"), e, client.mqttClient, DataSet.CONFIG).callTagChanged();
		new ValueChangeListener(new DataTag("C01_E01_STATUS_BOOL_01"), e, client.mqttClient, DataSet.STATUS).callTagChanged();
		assertTrue(out.toString().contains("live/setpoints: {\"location\""));
		assertTrue(out.toString().contains("live/status: {\"location\""));
	}

	@Test
	public void alarmChangeOfAnEquipmentWithoutDataTagsIsPublished() throws IOException
	{
		// Equipment whose only tag is an alarm, so no data record exists alongside the alarm
		// message.
		write(device, INFO + "tag.C1_E1_ALARM_1=1\n");
		AqvClient client = new AqvClient();
		client.mqttClient.mqttConnect();
		Equipment e = equipment(client);

		System.setOut(new PrintStream(out));
		new ValueChangeListener((DataTag) e.getTagList(DataSet.ALARM).get(0), e, client.mqttClient, DataSet.ALARM).callTagChanged();
		assertTrue(out.toString().startsWith("MQTT publish to live/alarms: "));
	}

	// Keep the MQTT connection
	@Test
	public void connectingRaisesConnectAndSyncsAlarms()
	{
		AqvClient client = new AqvClient();
		// Registered before the client itself, so the recorded events include the CONNECT.
		ArrayList events = listen(client.mqttClient);
		client.mqttClient.addMqttClientEventListener(client);

		System.setOut(new PrintStream(out));
		client.mqttClient.mqttConnect();
		// With the client as listener, connecting is expected to publish the current alarm values,
		// here ALARM_01 at 0.0.
		assertEquals(new Byte(MqttClientEventType.CONNECT), events.get(0));
		assertTrue(out.toString(), out.toString().contains("MQTT publish to live/alarms: "));
		assertTrue(out.toString().contains("{\"tag\":\"C01_E01_ALARM_01\",\"value\":0.0}"));
	}

	@Test
	public void refusedConnectAndPublishWhileDisconnectedRaiseFailEvents() throws IOException
	{
		// Port 0 makes the device client's connect throw, so a CON_FAIL and then a PUB_FAIL are
		// expected.
		write(new File("/usr/aqv_config.json"), CONFIG.replaceFirst("\"port\":8883", "\"port\":0"));
		AqvClient client = new AqvClient();
		ArrayList events = listen(client.mqttClient);

		client.mqttClient.mqttConnect();
		client.mqttClient.publishMqttMessage(new MqttMessage("live/data", "{}"));
		assertFalse(client.mqttClient.isConnected());
		assertEquals("[" + MqttClientEventType.CON_FAIL + ", " + MqttClientEventType.PUB_FAIL + "]", events.toString());
	}

	@Test
	public void shutdownRestartsTheMqttClient() throws InterruptedException
	{
		AqvClient client = new AqvClient();
		EwonMqtt first = client.mqttClient;
		client.startMqttClient();
		// startMqttClient connects on another thread, so the test waits until the first client
		// reports connected.
		while (!first.isConnected())
		{
			Thread.sleep(10);
		}
		first.stopRunning();
		// After stopRunning the client is expected to build and connect a new client within this
		// seven-second wait.
		Thread.sleep(7000);

		assertTrue(client.mqttClient != first);
		assertTrue(client.mqttClient.isConnected());
	}

	// --- helpers --- //

	private static Equipment equipment(AqvClient client)
	{
		return (Equipment) client.getEquipmentList().get(0);
	}

	private static String iotNames(ArrayList tags)
	{
		ArrayList names = new ArrayList();
		for (int i = 0; i < tags.size(); i++)
		{
			names.add(((DataTag) tags.get(i)).getIotTagName());
		}
		return names.toString();
	}

	// The one record buffered in folder
	private static JSONObject readRecord(String folder) throws Exception
	{
		File[] files = new File(folder).listFiles();
		// Exactly one record file is expected; listFiles returns null for a missing folder, which
		// fails the test with an exception instead.
		assertEquals(1, files.length);
		FileReader reader = new FileReader(files[0]);
		try
		{
			return (JSONObject) new JSONParser().parse(reader);
		}
		finally
		{
			reader.close();
		}
	}

	// What client.publish(dataSet) prints
	private String capture(AqvClient client, byte dataSet)
	{
		// Because out is never reset, the result also holds anything printed earlier in the same
		// test.
		System.setOut(new PrintStream(out));
		client.publish(dataSet);
		System.setOut(stdout);
		return out.toString();
	}

	// The types of the events that mqttClient raises, through the program's own listener interface
	private static ArrayList listen(EwonMqtt mqttClient)
	{
		final ArrayList events = new ArrayList();
		// The proxy implements the listener interface, and each call records the type of its first
		// argument's event, boxed as Byte so it can be compared with the event-type constants.
		mqttClient.addMqttClientEventListener((MqttClientEventListener) Proxy.newProxyInstance(
				MqttClientEventListener.class.getClassLoader(), new Class[] {MqttClientEventListener.class},
				new InvocationHandler()
				{
					public Object invoke(Object proxy, Method method, Object[] args)
					{
						events.add(new Byte(((MqttClientEvent) args[0]).getEventType()));
						return null;
					}
				}));
		return events;
	}

	private static void write(File file, String text) throws IOException
	{
		// FileWriter replaces any existing content and uses the platform's default encoding.
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}

	private static void delete(File file)
	{
		File[] files = file.listFiles();
		// listFiles returns null when the folder is missing, hence the guard; only files directly
		// inside are removed.
		for (int i = 0; files != null && i < files.length; i++)
		{
			files[i].delete();
		}
		file.delete();
	}
}
