package com.mibevo.MibevoClientLib;

import android.content.Context;

/**
 * Stand-in for the conferencing engine's web proxy settings record, which the app's
 * WebProxyEntity extends and the engine reads and fills (LmiAndroidJniGet/SetWebProxySettings).
 */
public class WebProxyJniEntity {
	protected transient Context context;
	protected String address;
	protected String port;
	protected String username;
	protected String password;
	protected String configScript;
	protected boolean useSettingsFromOS;
	protected boolean useAutoConfigScript;
	protected boolean useProxyServer;
	protected String osAddress;
	protected String osPort;
	protected String pacDestURL;
	protected String[] pacHosts;

	public WebProxyJniEntity() {
	}

	public WebProxyJniEntity(String address, String port, String username, String password, String configScript) {
		this.address = address;
		this.port = port;
		this.username = username;
		this.password = password;
		this.configScript = configScript;
	}

	public WebProxyJniEntity(Context context) {
		this.context = context;
	}

	/**
	 * Empty strings, and the OS settings in use, as the settings screen defaults them. Only the
	 * no-argument WebProxyEntity constructor calls it.
	 */
	public void webProxyInit() {
		address = "";
		port = "";
		username = "";
		password = "";
		configScript = "";
		useSettingsFromOS = true;
		useAutoConfigScript = false;
		useProxyServer = false;
		osAddress = "";
		osPort = "";
		pacDestURL = "";
		pacHosts = new String[0];
	}

	/**
	 * Copies every setting, not the context, from another record.
	 */
	public void copyFrom(WebProxyJniEntity from) {
		address = from.address;
		port = from.port;
		username = from.username;
		password = from.password;
		configScript = from.configScript;
		useSettingsFromOS = from.useSettingsFromOS;
		useAutoConfigScript = from.useAutoConfigScript;
		useProxyServer = from.useProxyServer;
		osAddress = from.osAddress;
		osPort = from.osPort;
		pacDestURL = from.pacDestURL;
		pacHosts = from.pacHosts;
	}

	public void setContext(Context context) { this.context = context; }
	public String getAddress() { return address; }
	public String getPort() { return port; }
	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getConfigScript() { return configScript; }
	public boolean getUseSettingsFromOS() { return useSettingsFromOS; }
	public boolean getUseAutoConfigScript() { return useAutoConfigScript; }
	public void setOSAddress(String osAddress) { this.osAddress = osAddress; }
	public void setOSPort(String osPort) { this.osPort = osPort; }
	public void setPacDestURL(String pacDestURL) { this.pacDestURL = pacDestURL; }
	public void setPacHosts(String[] pacHosts) { this.pacHosts = pacHosts; }
}
