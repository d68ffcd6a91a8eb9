/*
 * Moves proxy settings between the inherited fields and the default shared preferences, and fills
 * in the proxy the OS reports. setFromPreferences loads all the stored settings at once, while
 * setPrefUsername and setPrefPassword each write back a single field. The password is stored only
 * in the form returned by SettingsStatic.encrypt and is read back through SettingsStatic.decrypt.
 * setWebProxyOSSettings is static and changes only osAddress and osPort, so it can be applied to
 * an entity after it has been loaded from preferences.
 */
package com.mibevo.MibevoClient.webproxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Proxy;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.settings.SettingsStatic;
import com.mibevo.MibevoClientLib.WebProxyJniEntity;

import java.io.Serializable;

public class WebProxyEntity extends WebProxyJniEntity implements Serializable
{
	private static final long serialVersionUID = 1L;
	private final static String TAG = "WebProxyEntity";
	
	public WebProxyEntity(String address, String port, String username, String password, String configScript)
	{
		super(address, port, username, password, configScript);
	}

	public WebProxyEntity()
	{
		super();
		webProxyInit();
	}

	public WebProxyEntity(Context context)
	{
		super(context);
	}

	/**
	 * Writes the current username under the settings key. Returns false without writing when the
	 * inherited context is null, and true otherwise.
	 */
	public boolean setPrefUsername()
	{
		if(this.context==null)
			return false;

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.context);

		String keyUsername = context.getString(R.string.settings_key_webProxyUsername);

		sp.edit().putString(keyUsername, this.username).commit();
		return true;
	}

	public boolean setPrefPassword()
	{
		if(this.context==null)
			return false;

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.context);

		String keyPassword = context.getString(R.string.settings_key_webProxyPassword);

		String encoded_password;
		// If encryption throws, an empty string is stored instead, so a later setFromPreferences
		// reads back an empty password.
		try
		{
			encoded_password = SettingsStatic.encrypt(this.password);
		}
		catch(Exception e) 
		{
			encoded_password = "";
		}
		sp.edit().putString(keyPassword, encoded_password).commit();
		return true;
	}

	/**
	 * Returns false only when context is null. Every missing key falls back to its default, so on
	 * a first run it still returns true, with empty strings and default flags.
	 */
	public boolean setFromPreferences()
	{
		if(context==null)
			return false;
		
		String encoded_password;

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		String keyPassword = context.getString(R.string.settings_key_webProxyPassword);
		encoded_password = sp.getString(keyPassword, "");
		// A missing key yields "", which is passed to decrypt. Any exception there leaves the
		// password empty instead of aborting the load.
		try
		{
			this.password = SettingsStatic.decrypt(encoded_password);
		} 
		catch(Exception e) 
		{
			this.password = "";
		}

		String keyUsername = context.getString(R.string.settings_key_webProxyUsername);
		this.username = sp.getString(keyUsername, "");

		String keyUseOSSettings = context.getString(R.string.settings_key_useOSWebProxySettings);

        //make sure OS settings are set to true by default
        this.useSettingsFromOS = sp.getBoolean(keyUseOSSettings, true);

		String keyUseAutoConfigScript = context.getString(R.string.settings_key_webproxy_setautoconfigscript);
		this.useAutoConfigScript = sp.getBoolean(keyUseAutoConfigScript, false);

		String keyWPad = context.getString(R.string.settings_key_webproxy_autoconfigscript);
		this.configScript = sp.getString(keyWPad, "");

		String keyUseProxyServer = context.getString(R.string.settings_key_webproxy_useproxyserver);
		useProxyServer = sp.getBoolean(keyUseProxyServer, false);

		String keyUseProxyAddress = context.getString(R.string.settings_key_webProxyAddress);
		address = sp.getString(keyUseProxyAddress, "");

		String keyUseProxyPort = context.getString(R.string.settings_key_webProxyPort);
		port = sp.getString(keyUseProxyPort, "");
		
		return true;
	}


	public static WebProxyEntity setWebProxyOSSettings(Context ct, WebProxyEntity proxyEntity)
	{
		// These will store the host and port as read by the OS
		String OSProxyAddress = null;
		String OSProxyPort = null;

		//first read the system properties which are set by the calling app
		OSProxyAddress = System.getProperty("http.proxyHost");
		OSProxyPort = System.getProperty("http.proxyPort");

		//if that didn't work try to get from android settings
		if(OSProxyAddress == null)
		{
			// Reached only when the http.proxyHost property is absent. If that property is set but
			// http.proxyPort is not, the port stays null and is stored as null.
			OSProxyAddress = Proxy.getHost(ct);

			//only if we were able to get an address do we try to get the port
			if(OSProxyAddress != null)
			{
				int port = Proxy.getPort(ct);
				OSProxyPort = ((Integer)port).toString();
			}
		}

		//fall back to empty values when no OS proxy is set
		if(OSProxyAddress == null)
		{
			// When no proxy is found either way, both fields become empty strings rather than
			// null.
			OSProxyAddress = "";
			OSProxyPort = "";
			Log.d(TAG, "No WebProxy set in OS");
		}
		else
		{
			Log.d(TAG, "OS WebProxy=" + OSProxyAddress + ", Port=" + OSProxyPort);
			Log.d(TAG, "Setting WebProxy configuration with OS settings");
		}

		// Only the OS fields are overwritten; the user-configured address and port on the same
		// object keep their values. The same instance is returned, so the call can be chained.
		proxyEntity.osAddress = OSProxyAddress;
		proxyEntity.osPort = OSProxyPort;
		return proxyEntity;
	}

}
