/*
 * Wraps the Ewon MqttClient. The constructor applies port, keepalive and TLS file options, run
 * connects once and then idles until stopRunning clears the volatile running flag, and
 * publishMqttMessage sends prepared messages. Connection state lives in the connected flag,
 * updated by mqttConnect, by callMqttEvent after a status query, and on shutdown. Each state
 * change or publish result goes through raiseEvent to the listeners registered with
 * addMqttClientEventListener, which must be added before run starts to hear the first CONNECT.
 */
package com.torvono.AqvClient;

import com.ewon.ewonitf.EWException;
import com.ewon.ewonitf.MqttClient;
import com.ewon.ewonitf.MqttMessage;

import java.util.ArrayList;
import java.util.Iterator;

public class EwonMqtt extends MqttClient implements Runnable {
	private volatile boolean running;
	private boolean connected;
	private ArrayList listeners;
	private boolean debug;

	public EwonMqtt(String endpoint, 
					int port,
					int keepAlive, 
					String clientID,
					String rootCA, 
					String cert, 
					String privateKey,
					boolean debug) throws Exception {
			
		super(clientID, endpoint);
		
		try {
			this.setOption("port", Integer.toString(port));
			this.setOption("log", "1");
			this.setOption("keepalive", Integer.toString(keepAlive));
			this.setOption("cafile", rootCA);
			this.setOption("certfile", cert);
			this.setOption("keyfile", privateKey);
		} catch (EWException e) {
			// listeners is created only further down, so this ERROR reaches no listener:
			// raiseEvent returns early on a null list, and construction goes on after logging.
			raiseEvent(MqttClientEventType.ERROR);
			System.out.println("MQTT Client setup failed");
			e.printStackTrace();
		}
		
		this.setDebug(debug);
		
		listeners = new ArrayList();
		
		setConnected(false, MqttClientEventType.NONE);
	}

	/*
	 * The main execution thread for the MQTT client.
	 */
	public void run() {
		// running is volatile, so stopRunning from another thread ends the loop within about one
		// sleep of one second.
		running = true;
		// Connects only once here; later status changes arrive through callMqttEvent.
		mqttConnect();

		while (running) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		
		System.out.println("MQTT Client closing connection");
		
		// After close, the flag is cleared and SHUTDOWN is raised to listeners.
		this.close();
		
		setConnected(false, MqttClientEventType.SHUTDOWN);
	}
		
	public void mqttConnect() {
		// Checks only the local connected flag, which callMqttEvent keeps in step with the client
		// status.
		if (this.isConnected()) {
			return;
		}
		
		System.out.println("Connecting to MQTT broker...");
		
		try {
			this.connect();
		} catch (EWException e) {
			e.printStackTrace();
			setConnected(false, MqttClientEventType.CON_FAIL);
			return;
		}
		
		setConnected(true, MqttClientEventType.CONNECT);
    }
	
	public void stopRunning() {
		running = false;
	}
	
	public void publishMqttMessage(MqttMessage message) {
		if (message == null) {
			return; // No buffered record to send, or a tag that could not be read
		}
		
		if (getDebug()) {
			System.out.println(new StringBuffer("EwonMqtt.publishMqttMessage(): topic=")
								.append(message.getTopic())
								.toString());
			System.out.println(new StringBuffer("EwonMqtt.publishMqttMessage(): message size is ")
								.append(message.getPayload().length)
								.append(" bytes")
								.toString());
		}
		
		try {
			// PUBLISH means the call returned, PUB_FAIL that it threw EWException; other
			// exceptions are not caught here.
			this.publish(message, 0, false);
			raiseEvent(MqttClientEventType.PUBLISH);
		} catch (EWException e) {
			raiseEvent(MqttClientEventType.PUB_FAIL);
		}
	}

	// Register a listener for client events
	public void addMqttClientEventListener(MqttClientEventListener listener) {
		listeners.add(listener);
	}

	// Dispatch an event to all registered listeners
	private void raiseEvent(byte eventType) {
		// Each listener gets its own new MqttClientEvent; NONE and unknown types match no branch
		// and notify nobody.
		if(listeners == null || listeners.size() <= 0) {
			return;
		}

		Iterator i = listeners.iterator();

		if (eventType == MqttClientEventType.CONNECT) {
			while (i.hasNext()) {
				((MqttClientEventListener)i.next()).onMqttClientConnect(new MqttClientEvent(this, eventType));
			}
		} else if (eventType == MqttClientEventType.DISCONNECT) {
			while (i.hasNext()) {
				((MqttClientEventListener)i.next()).onMqttClientDisconnect(new MqttClientEvent(this, eventType));
			}
		} else if (eventType == MqttClientEventType.SHUTDOWN) {
			while (i.hasNext()) {
				((MqttClientEventListener)i.next()).onMqttClientShutdown(new MqttClientEvent(this, eventType));
			}
		} else if (eventType == MqttClientEventType.CON_FAIL) {
			while (i.hasNext()) {
				((MqttClientEventListener)i.next()).onMqttClientConnectFail(new MqttClientEvent(this, eventType));
			}
		} else if (eventType == MqttClientEventType.PUBLISH) {
			while (i.hasNext()) {
				((MqttClientEventListener)i.next()).onMqttClientPublish(new MqttClientEvent(this, eventType));
			}
		} else if (eventType == MqttClientEventType.PUB_FAIL) {
			while (i.hasNext()) {
				((MqttClientEventListener)i.next()).onMqttClientPublishFail(new MqttClientEvent(this, eventType));
			}
		} else if (eventType == MqttClientEventType.SUBSCRIBE) {
			while (i.hasNext()) {
				((MqttClientEventListener)i.next()).onMqttClientSubscribe(new MqttClientEvent(this, eventType));
			}
		} else if (eventType == MqttClientEventType.SUB_FAIL) {
			while (i.hasNext()) {
				((MqttClientEventListener)i.next()).onMqttClientSubscribeFail(new MqttClientEvent(this, eventType));
			}
		} else if (eventType == MqttClientEventType.ERROR) {
			while (i.hasNext()) {
				((MqttClientEventListener)i.next()).onMqttClientError(new MqttClientEvent(this, eventType));
			}
		}
	}
	
	public void callMqttEvent(int event) {
		if (getDebug()) {
			System.out.println(new StringBuffer("EwonMqtt.callMqttEvent(): ").append(event).toString());
		}
		
		// Event 0 is ignored and only event 1 triggers a status query; any other value does
		// nothing. For event 1, status 5 marks the client connected and raises CONNECT, status 4
		// marks it disconnected and raises DISCONNECT, and any other status clears the flag
		// without an event.
		if (event == 0) {
			return;
		} else if (event == 1) {
			int status;
			
			try {
				status = this.getStatus();
			} catch (EWException e) {
				e.printStackTrace();
				return;
			}
			
			if (status == 5) {
				setConnected(true, MqttClientEventType.CONNECT);
			} else if (status == 4) {
				setConnected(false, MqttClientEventType.DISCONNECT);
			} else {
				setConnected(false, MqttClientEventType.NONE);
			}
			
			if (getDebug()) {
				System.out.println(new StringBuffer("Current MQTT Client status: ")
									.append(status)
									.toString());
			}
			
		}
	}
	
	public boolean isConnected() {
		return connected;
	}
	
	public void setConnected(boolean connected, byte eventType) {
		this.connected = connected;
		
		// NONE updates the flag without notifying listeners, as the constructor does for the
		// initial state.
		if (eventType != MqttClientEventType.NONE) {
			raiseEvent(eventType);
		}
	}
	
	void setDebug(boolean debug) {
		this.debug = debug;
	}
	
	boolean getDebug() {
		return debug;
	}
	
}
