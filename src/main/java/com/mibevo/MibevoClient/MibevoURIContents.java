/*
 * Turns an Android Uri into separate login settings, then copies the relevant ones into an Intent
 * as extras. Build it from a Uri, or call parseURI; the host and the named query parameters land
 * in package-visible string fields. After that, isNormalLoginURI decides whether the username,
 * password and entity id are sent or only the guest name, and isSecure decides whether the portal
 * host gets an https scheme. print logs whichever fields are set and hides the password, key and
 * pin values.
 */
package com.mibevo.MibevoClient;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/*
 * Parsed representation of a URI passed into the application
 */

@SuppressWarnings("FieldCanBeLocal")
public class MibevoURIContents
{
    private static String TAG = "MibevoURIContents";
    
    String host = null;
    String username = null;
    String password = null;
    String applicationURI = null;
    String applicationtype = null;
    String key = null;
    String guestname = null;
    String secure = null;
    String pin = null;
    String entityid = null;

    public MibevoURIContents(){}
    public MibevoURIContents(Uri data)
    {
        parseURI(data);
    }

    public void parseURI( Uri data )
    {
        // A null Uri leaves every field as it was, so a no-argument instance keeps all fields
        // null.
        if (data != null) {
            host = data.getHost();
            username = data.getQueryParameter("username");
            password = data.getQueryParameter("password");
            applicationURI = data.getQueryParameter("applicationuri");
            applicationtype = data.getQueryParameter("applicationtype");
            key = data.getQueryParameter("key");
            
            guestname = data.getQueryParameter("guestname");
            secure = data.getQueryParameter("secure");

            if (secure == null) { // can end up as a semicolon ';secure=yes' suffix that is not a query parameter
                // Exactly one ";secure=" occurrence is needed; none or several leave secure null.
                // For example "...;secure=True" gives the suffix "true", so secure becomes "yes".
                String parts[] = data.toString().split(";secure=");
                if (parts.length == 2) {
                    String suffix = parts[1].toLowerCase();
                    if (suffix.contains("yes") || suffix.contains("true")) {
                        secure = "yes";
                    }
                }
            }
            
            pin = data.getQueryParameter("pin");
            entityid = data.getQueryParameter("entityid");
        }
    }

    public void print()
    {
        if (host != null) { Log.d(TAG, "URI Parse: host=" + host+"<"); }
        if (username != null) { Log.d(TAG, "URI Parse: username=" + username); }
        if (password != null) { Log.d(TAG, "URI Parse: password=<hidden>"); }
        if (applicationURI != null) { Log.d(TAG, "URI Parse: applicationURI=" + applicationURI); }
        if (applicationtype != null) { Log.d(TAG, "URI Parse: applicationtype=" + applicationtype); }
        if (key != null) { Log.d(TAG, "URI Parse: key=<hidden>"); }
        if (guestname != null) { Log.d(TAG, "URI Parse: guestname=" + guestname); }
        if (secure != null) { Log.d(TAG, "URI Parse: secure=" + secure); }
        if (pin != null) { Log.d(TAG, "URI Parse: pin=<hidden>"); }
        if (entityid != null) { Log.d(TAG, "URI Parse: entityid=" + entityid); }
    }

    public boolean isNormalLoginURI()
    {
        // An empty but present host, or any credential, means user login; a null host with no
        // credentials, or a non-empty host without credentials, means guest login.
        return( (host != null && host.length() == 0) || username != null || password != null);
    }

    public Intent addIntentArgs(Intent intent)
    {
        String lHost = null;
        if (host != null && host.length() > 0) {
            lHost = host;
            if (isSecure() && ! host.startsWith("https://"))
                lHost = "https://" + host;
        }
        
        if (lHost != null) {
            intent.putExtra("ExtraPortal", lHost);  // 'host', prepended with "https://" scheme when secure
        }
        
        // In the guest branch only the guest name is sent, so username, password and entity id are
        // dropped even if they were parsed.
        if (isNormalLoginURI()) {
            if (username != null) { intent.putExtra("ExtraUserName", username); } // user login
            if (password != null) { intent.putExtra("ExtraPassword", password); }
            if (entityid != null) { intent.putExtra("ExtraEntityID", entityid); }
        }
        else { // guest login
            if (guestname != null) { intent.putExtra("ExtraGuestName", guestname); }
        }
        
        // The pin is passed on for both user and guest logins.
        if (pin != null) { intent.putExtra("ExtraPIN", pin); }
        return intent;
    }

    public boolean isSecure()
    {
        // The query parameter may be "y", "yes" or "true" in any case; the semicolon-suffix path
        // in parseURI only ever stores "yes".
        return (secure != null && (secure.equalsIgnoreCase("y") || secure.equalsIgnoreCase("yes") || secure.equalsIgnoreCase("true")));
    }
}
