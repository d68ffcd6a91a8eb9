/*
 * Keeps the context that logSystemSettings needs and defines the event names the app passes in.
 * Session and logEvent calls have empty bodies here. Each Context overload stores its argument
 * before calling the matching no-argument method. logSystemSettings gathers device and package
 * details into three string maps and hands each map to the two-argument logEvent under one of the
 * General_ names.
 */
package com.mibevo.MibevoClient;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class Analytics {
	/**
	 * Package-private and replaced by every Context overload, so whichever context was passed last
	 * is the one logSystemSettings uses.
	 */
	Context context;
	public Analytics (Context context) {
		this.context = context;
	}
	
	/**
	 * startSession
	 * Session tracking is disabled; does nothing
	 */
    public void startSession() {
    }
	
    /**
     * startSession
     * Sets the context and starts the session
     * @param context
     */
	public void startSession (Context context) {
		// Stored before delegating, so later calls that read context see this one.
		this.context = context;
		this.startSession();
	}
	
	/**
	 * endSession
	 * Session tracking is disabled; does nothing
	 */
	public void endSession() {
	}
	
	/**
	 * endSession (with Context)
	 * Sets the context and ends the session
	 * @param context
	 */
	public void endSession(Context context) {
		// Replaces the stored context even though endSession itself only delegates.
		this.context = context;
		this.endSession();
	}
	
	/**
	 * logEvent
	 * Event logging is disabled; does nothing
	 * @param trackedEvent
	 */
	public void logEvent (String trackedEvent) {
	}
	
	/**
	 * logEvent
	 * Event logging is disabled; does nothing
	 * @param trackedEvent
	 * @param parameters
	 */
	public void logEvent (String trackedEvent, Map<String, String> parameters) {
	}
	
	/**
	 * logEvent
	 * Event logging is disabled; does nothing
	 * @param trackedEvent
	 * @param parameters
	 * @param timed
	 */
	public void logEvent(String trackedEvent, Map<String, String> parameters, boolean timed) {
	}
	
	/**
	 * logEvent
	 * Event logging is disabled; does nothing
	 * @param trackedEvent
	 * @param timed
	 */
	public void logEvent(String trackedEvent, boolean timed) {
	}
    
	/**
	 * logSystemSettings
	 * Logs multiple events listing the device's settings
	 */
	public void logSystemSettings() {
    	// Map values must be strings, so numeric build fields such as SDK_INT are converted with
    	// String.valueOf.
    	Map<String, String> map = new HashMap<String, String>();
    	map.put("Build.VERSION.RELEASE", android.os.Build.VERSION.RELEASE);
    	map.put("Build.VERSION.SDK", String.valueOf(android.os.Build.VERSION.SDK_INT));
    	map.put("Build.DISPLAY", android.os.Build.DISPLAY);
    	logEvent(General_os_version, map);
    	String appVersionName = "";
    	try {
    	    // Needs a non-null context; an Analytics built with null would throw
    	    // NullPointerException here.
    	    PackageManager manager = context.getPackageManager();
    	    PackageInfo info = manager.getPackageInfo(
    	    		context.getPackageName(), PackageManager.GET_META_DATA);
    	    // If the package lookup throws NameNotFoundException, the empty catch leaves
    	    // appVersionName as "", and that empty value is still logged.
    	    appVersionName = info.versionName;
    	} catch (PackageManager.NameNotFoundException e) {
    	}
    	// A fresh map for each event keeps the keys of the earlier event out of the next one;
    	// Build.DISPLAY is put into both the first and the third map.
    	map = new HashMap<String, String>();
    	map.put("Application.VersionName",
		appVersionName); 
    	logEvent(General_app_version, map);
    	map = new HashMap<String, String>();
    	map.put("Build.MANUFACTURER", android.os.Build.MANUFACTURER);
    	map.put("Build.BOARD", android.os.Build.BOARD);
    	map.put("Build.DISPLAY", android.os.Build.DISPLAY);
    	map.put("Build.HARDWARE", android.os.Build.HARDWARE);
    	// Example: this third map holds five keys, from MANUFACTURER to MODEL, and goes out under
    	// General_hw_type.
    	map.put("Build.MODEL", android.os.Build.MODEL);
        logEvent(General_hw_type, map);
	}
    
    private static final String apikey = "YOUR_ANALYTICS_API_KEY";
    /**
     * Each event name begins with a prefix that groups it: ERROR, EVENT, DATA, ACTION or STATE.
     */
    public static final String Event_login_failed = "ERROR: Error Logging In";
    public static final String Event_login_successful = "EVENT: Log In Successfully";
    public static final String Event_wrong_pinentered = "ERROR: Wrong PIN Entered";
    /**
     * DATA and STATE names mostly end in a colon, so a value can be placed after the label.
     */
    public static final String Event_time_to_login = "DATA: Time to Login:";
    public static final String Event_search_results_time = "DATA: Time to First Search Results:";
    public static final String Event_portal_url = "DATA: Portal URL:";
    public static final String Event_portal_type = "DATA: Portal Type:";
    public static final String Event_number_public_rooms = "DATA: Number of Public Rooms:";
    public static final String Event_number_favorite_contacts = "DATA: Number of Favorite Contacts:";
    public static final String Event_number_search_results = "DATA: Number of Search Results:";
    public static final String Event_guestlogin = "ACTION: Guest Login";
    public static final String Event_guestlogin_cancel = "ACTION: Cancel Guest Login Page";
    public static final String Event_guestlogin_registereduser = "ACTION: Guest Login: Registered User";
    public static final String Event_join_room = "ACTION: Join Room";
    public static final String Event_join_myroom = "ACTION: Join My Room";
    public static final String Event_join_pinprotectedroom = "ACTION: Join PIN Protected Room";
    public static final String Event_call_legacy = "ACTION: Call Legacy";
    public static final String Event_call_direct = "ACTION: Call Direct"; 
    public static final String Event_call_ipc = "ACTION: Call IPC";
    public static final String Event_logout = "ACTION: Logout";
    public static final String Event_add_contact = "ACTION: Add Contact";
    public static final String Event_remove_contact = "ACTION: Remove Contact";
    public static final String Event_contacts_page = "ACTION: Contacts";
    public static final String Event_myrooms_page = "ACTION: My Rooms";
    public static final String Event_about_page = "ACTION: About";
    public static final String Event_settings_page = "ACTION: Tap Settings";
    public static final String Event_search_performed = "ACTION: Performed Search";
    public static final String Event_accept_call = "ACTION: Accept Incoming Call";
    public static final String Event_decline_call = "ACTION: Decline Incoming Call";
    public static final String Event_killed_lockedconference = "EVENT: Conference Killed Due Background Lock";
    public static final String Event_killed_inactivity = "EVENT: Application Killed Due to Inactivity";
    public static final String Event_imcoming_call = "EVENT: Incoming Call";
    
    /**
     * Settings names come in pairs: an ACTION name for flipping an initial setting and a STATE
     * name for its current value.
     */
    public static final String Event_settings_toggle_camerastate = "ACTION: Toggle Initial Camera Setting";
    public static final String Event_settings_camerastate = "STATE: Initial Camera State:";
    public static final String Event_settings_toggle_micstate = "ACTION: Toggle Initial Microphone Setting";
    public static final String Event_settings_micstate = "STATE: Initial Microphone State:";
    public static final String Event_settings_toggle_speakerstate = "ACTION: Toggle Initial Speaker Setting";
    public static final String Event_settings_speakerstate = "STATE: Initial Speaker State:";
    public static final String Event_settings_toggle_fromOS = "ACTION: Toggle WebProxy Settings";
    public static final String Event_settings_fromOS = "STATE: Settings from OS:";
    public static final String Event_settings_toggle_vidyoproxy = "ACTION: Toggle MibevoProxy Settings";
    public static final String Event_settings_vidyoproxy = "STATE: Always use MibevoProxy Settings:";
    public static final String Event_settings_toggle_backgroundstate = "ACTION: Toggle Background Operations";
    public static final String Event_settings_backgroundstate = "STATE: Initial Background Operations State";
    
    /**
     * logSystemSettings uses the first three of these names, one for each map it builds.
     */
    public static final String General_os_version = "DATA: Device OS Version:";
    public static final String General_app_version = "DATA: MibevoMobile Application Version Number:";
    public static final String General_hw_type = "DATA: Device Hardware Type:";
    public static final String General_device_carrier = "DATA: Device Carrier Type:";
}
