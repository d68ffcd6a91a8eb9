/*
 * Turns vendor-specific Bluetooth headset broadcasts into handler messages. onReceive accepts only
 * the vendor-specific headset event action and wraps the event in a PlantronicsXEventMessage built
 * by generateMessageFromEvent. It posts that message to the handler given at construction; other
 * actions are only logged. The message class holds the event type plus a name-to-value property
 * map and renders both as HTML-style text.
 */
package com.mibevo.MibevoClient.audio;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AudioPlantronicsReceiver extends BroadcastReceiver {
	String TAG = "AUDIOPWC_AudioPlantronicsReceiver";
	Handler handler;
	
	/**
	 * Plantronics X series headset event types.
	 * 
	 */
 
	public static String SENSOR_STATUS_EVENT = "SENSORSTATUS";
	/**
	 * Known event type strings. The type read in generateMessageFromEvent is the raw first event
	 * argument and is not checked against these here.
	 */
	public static String USER_AGENT_EVENT = "USER-AGENT";
	public static String AUDIO_EVENT = "AUDIO";
	public static String VOCALYST_EVENT = "VOCALYST";
	public static String A2DP_EVENT = "A2DP";
	public static String LANG_EVENT = "LANG";
	public static String BATTERY_EVENT = "BATTERY";
	public static String CONNECTED_EVENT = "CONNECTED";
	public static String BUTTON_EVENT = "BUTTON";
	public static String DON_EVENT = "DON";
	public static String DOFF_EVENT = "DOFF";
	public static String HEADSET_CONNECTED_EVENT = "HEADSET_CONNECTED";
	public static String HEADSET_DISCONNECTED_EVENT = "HEADSET_DISCONNECTED";
	public static String CALL_STATUS_CHANGED_EVENT = "CALL_STATUS_CHANGED_EVENT";

	
	public AudioPlantronicsReceiver(Handler handler) {
		this.handler = handler;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "in onReceive()");
		String action = intent.getAction();
		
		BluetoothDevice device = ( BluetoothDevice ) intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );
		if ( device != null ) {
			 device.getAddress();
		   }
		if ( "android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT".equals( action )){
			Log.d(TAG, "Got action=ACTION_VENDOR_SPECIFIC_HEADSET_EVENT");
			// obtainMessage binds the message to this handler, so sendToTarget delivers it on the
			// handler's thread with the event in obj.
			Message msg = handler.obtainMessage();
			msg.obj = generateMessageFromEvent(intent);
			msg.sendToTarget();
		} else  {
			    Log.d(TAG, "Action came in and was not processed: " + action);
		}
	}

	private PlantronicsXEventMessage generateMessageFromEvent(Intent intent) {
		String type;
		
		Bundle extras = intent.getExtras();
		// The event arguments arrive as an object array extra. Element 0 becomes the event type,
		// and the remaining elements are not copied into properties.
		Object[] objectArray = (Object[]) extras.get("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS");
		
		type = (String) objectArray[0];
		PlantronicsXEventMessage message = new PlantronicsXEventMessage(type);
		
		Log.d(TAG, "Event from Plantronics headset = " + type);
		
		return message;
				
	}
	
	/**
	 * Class to encapsulate a Plantronics X series headset event message
	 *
	 */
	public class PlantronicsXEventMessage {
		private String eventType;
		private Map<String, Object> messageProperties = new HashMap<String, Object>();
		
		public PlantronicsXEventMessage(String eventType) {
			this.eventType = eventType;
		}
		
		public String getEventType() {
			return eventType;
		}
		
		public void addProperty(String name, Object value) {
			messageProperties.put(name, value);
		}
		
		public Map<String, Object> getProperties() {
			return messageProperties;
		}

		/**
		 * Writes one line per property, each starting with an HTML bullet entity and ending with a
		 * line break tag. HashMap keeps no fixed order, so property lines may appear in any order.
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Plantronics Event " + eventType + "<br/>");
			if (!messageProperties.isEmpty()) {
				sb.append("Event Properties:<br/>");
				for (String property : messageProperties.keySet()) {
					sb.append("&#8226;");
					sb.append(property);
					sb.append(":");
					sb.append(messageProperties.get(property));
					sb.append("<br/>");
				}
			}
			return sb.toString();
		}
		
		
				
	}
	
}
