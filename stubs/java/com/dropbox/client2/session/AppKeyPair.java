/*
 * Stands in for the Dropbox client library's AppKeyPair (com.dropbox.client2.session), which no
 * registry serves: the app's key and secret that a session is made with.
 */
package com.dropbox.client2.session;

public class AppKeyPair {
	public final String key;
	public final String secret;

	public AppKeyPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
