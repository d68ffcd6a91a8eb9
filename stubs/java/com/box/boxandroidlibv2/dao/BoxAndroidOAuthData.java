/*
 * Stands in for BoxAndroidOAuthData of Box's Android library (com.box.boxandroidlibv2), which no
 * registry serves: the OAuth token that BoxAndroidClient hands back, on the served boxjavalibv2
 * BoxOAuthToken.
 */
package com.box.boxandroidlibv2.dao;

import com.box.boxjavalibv2.dao.BoxOAuthToken;

public class BoxAndroidOAuthData extends BoxOAuthToken {

	/** Used by the JSON parser when it reads a token answer. */
	public BoxAndroidOAuthData() {
		super();
	}

	/** Copies the access token, refresh token, type and expiry of the given token. */
	public BoxAndroidOAuthData(BoxOAuthToken token) {
		super(token);
	}
}
