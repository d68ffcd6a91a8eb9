package com.mibevo.MibevoClientLib;

import android.net.Uri;

/**
 * Stand-in for the conferencing engine's web (SAML) sign-in data: the session cookie and what the
 * portal page's connectInfo tag hands over after the identity provider signed the user in, a query
 * such as "portal=portal.mibevo.test&user=alice&pak=…" (an optional "…?" before it is skipped).
 */
public class SamlEntity {
	public String cookie = "";
	public String portal;
	public String user;
	public String pak;

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	/**
	 * Returns true when the tag names both the portal and the user.
	 */
	public boolean parseUrlHiddenTag(String connectInfo) {
		String query = connectInfo.substring(connectInfo.indexOf('?') + 1).trim();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0)
				continue;
			String key = pair.substring(0, eq);
			String value = Uri.decode(pair.substring(eq + 1));
			if (key.equals("portal"))
				portal = value;
			else if (key.equals("user"))
				user = value;
			else if (key.equals("pak"))
				pak = value;
		}
		return portal != null && portal.length() > 0 && user != null && user.length() > 0;
	}
}
