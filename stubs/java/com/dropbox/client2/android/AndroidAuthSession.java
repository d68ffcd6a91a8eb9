/*
 * Stands in for the Dropbox client library's AndroidAuthSession (com.dropbox.client2.android),
 * which no registry serves. Signing in links the local account folder of DropboxAPI: it succeeds
 * when that folder exists.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.session.AppKeyPair;

public class AndroidAuthSession {
	private boolean authenticated;
	private boolean linked;

	/** A local folder needs no app key: the pair is not kept. */
	public AndroidAuthSession(AppKeyPair appKeyPair) {
	}

	/** Starts signing in; the answer is ready at once (authenticationSuccessful). */
	public void startAuthentication(Context context) {
		authenticated = DropboxAPI.getAccountFolder().isDirectory();
	}

	public boolean authenticationSuccessful() {
		return authenticated;
	}

	/** Links the session after a successful sign-in. */
	public void finishAuthentication() {
		if (!authenticated) {
			throw new IllegalStateException("Not authenticated");
		}
		linked = true;
	}

	public boolean isLinked() {
		return linked;
	}

	public void unlink() {
		authenticated = false;
		linked = false;
	}
}
