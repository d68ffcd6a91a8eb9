/*
 * Constant string keys for login settings, plus integer codes for the unsupported-portal state.
 */
package com.mibevo.MibevoClient.settings;

public class PreferenceIDs {
	/* prefrences list - start */
    /* Login portal as list and login type */
    public static final String PREFERENCE_LOGIN_SERVER        = "login.server";
    public static final String PREFERENCE_LOGIN_PASSWORD      = "login.password";
    public static final String PREFERENCE_LOGIN_USERNAME      = "login.username";
    public static final String PREFERENCE_LOGIN_TYPE          = "login.type";
    public static final String PREFERENCE_LOGIN_PORTALHISTORYLIST = "login.server.list";
    public static final String PREFERENCE_LOGIN_UNSUPPORTEDPORTAL = "login.unsupported.portal";

    /**
     * Three distinct codes, so NOTSET (0) can be told apart from an explicit FALSE (1) or TRUE
     * (2).
     */
    public static final int    PREFERENCE_UNSUPPORTEDPORTAL_NOTSET = 0;
    public static final int    PREFERENCE_UNSUPPORTEDPORTAL_FALSE  = 1;
    public static final int    PREFERENCE_UNSUPPORTEDPORTAL_TRUE   = 2;

    /**
     * Unlike the dotted keys above, this is a bare name with no "login." prefix.
     */
    public static final String PREFERENCES_LOGIN = "login";
    /* prefrences list - end */
}
