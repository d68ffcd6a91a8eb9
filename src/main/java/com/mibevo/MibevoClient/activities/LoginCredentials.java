/*
 * Keeps the portal server, user name, login type and password for sign-in in the private "login"
 * shared preferences, with the password stored only in the form produced by
 * SettingsStatic.encrypt. An instance copies the stored values into its public string fields with
 * getLoginCredentials and writes those fields back with setLoginCredentials. Callers therefore set
 * the fields, directly or through the two setter overloads, before saving. The static helpers
 * remove single keys without needing an instance.
 */
package com.mibevo.MibevoClient.activities;

import android.content.Context;
import android.content.SharedPreferences;

import com.mibevo.MibevoClient.settings.SettingsStatic;

/**
 * This class operates with secure login information
 * such portal/server name, user name and password stored in shared preferences
 */

public class LoginCredentials {
    // credential types
    public static final int CREDENTIAL_NONE = 0;
    /**
     * Selectors for clearCredential; any other value, including CREDENTIAL_NONE, makes it remove
     * nothing.
     */
    public static final int CREDENTIAL_SERVER = 1;
    public static final int CREDENTIAL_USER = 2;
    public static final int CREDENTIAL_PASSWORD = 3;
    public static final int CREDENTIAL_TYPE = 4;

    /**
     * These mirror the stored values and hold empty strings, not null, until they are loaded or
     * set.
     */
    public String serverString;
    public String userString;
    public String userpwString;
    public String loginType;

    private Context context;
    
    public LoginCredentials(Context c) {
        context = c;
        serverString = "";
        userString = "";
        userpwString = "";
        loginType = "";
    }

    public void getLoginCredentials() {
        SharedPreferences preferences = context.getSharedPreferences("login", Context.MODE_PRIVATE); 
        serverString = preferences.getString("login.server", "");
        userString = preferences.getString("login.username", "");
        userpwString = getPasswordCredentials();
        loginType = preferences.getString("login.type", "");
    }
    
    /**
     * Reads and decrypts the stored password and also updates userpwString; if decryption throws,
     * both the field and the result become empty.
     */
    public String getPasswordCredentials() {
        String p;
        SharedPreferences preferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        String ep = preferences.getString("login.password", "");
        try {
            p = SettingsStatic.decrypt(ep);
        } catch (Exception e) {
            p = "";
        }
        userpwString = p;
        return p;
    }
    
    /**
     * Writes all four fields, each with its own commit; if encryption throws, an empty string is
     * stored as the password.
     */
    public void setLoginCredentials()
    {
        SharedPreferences preferences = context.getSharedPreferences("login", Context.MODE_PRIVATE); 
        preferences.edit().putString("login.server", serverString).commit();
        preferences.edit().putString("login.username", userString).commit();
        preferences.edit().putString("login.type", loginType).commit();
        String encryptString = "";
        try {
            encryptString = SettingsStatic.encrypt(userpwString);
        } catch (Exception e) {
            encryptString = "";
        }
        preferences.edit().putString("login.password", encryptString).commit();
    }

    public void setLoginCredentials(String server, String username, String password)
    {
        serverString = server;
        userString = username;
        userpwString = password;

        setLoginCredentials();
    }

    /**
     * The user and password fields are saved as they stand, so on a new instance that has not
     * loaded stored values they are written as empty strings.
     */
    public void setLoginTypeCredentials(String server, String type)
    {
        serverString = server;
        loginType = type;

        setLoginCredentials();
    }

    /**
     * Removes only the stored key; userpwString keeps its value.
     */
    public void clearPasswordCredentials() {
        SharedPreferences preferences = context.getSharedPreferences("login", Context.MODE_PRIVATE); 
        preferences.edit().remove("login.password").commit();
    }
    
    static public void clearPasswordCredentials(Context c) {
        clearCredential(c, CREDENTIAL_PASSWORD);
     }
    
    static public void clearCredential(Context c, int credType) {
        SharedPreferences preferences = c.getSharedPreferences("login", Context.MODE_PRIVATE);
        if (credType == CREDENTIAL_SERVER) {
            preferences.edit().remove("login.server").commit();
        } else if (credType == CREDENTIAL_USER) {
            preferences.edit().remove("login.username").commit();
        } else if (credType == CREDENTIAL_PASSWORD) {
            preferences.edit().remove("login.password").commit();
        } else if (credType == CREDENTIAL_TYPE) {
            preferences.edit().remove("login.type").commit();
        }
    }
}
