/*
 * Keeps up to five recently used portal servers in the private "login" shared preferences, newest
 * first, with one key per slot. updateHistory moves a server to the top or inserts it there,
 * pushing older ones down, and getHistory returns the filled slots in order.
 */
package com.mibevo.MibevoClient.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * This class maintains the history of portal entries stored in shared preferences
 *
 */
public class LoginPortalHistory {

    private static final String TAG = "LoginPortalHistory";
    
    /**
     * Fixed number of slots; updateHistory writes every one of them on each call.
     */
    private static final int PORTALHISTORY_MAX_ENTRIES = 5;
        
    public static void dumpHistory2Log(Context c) {
        String portalHistory[] = getHistory(c);
        Log.d(TAG, "Showing Portal History:");
        for (int k = 0; k < portalHistory.length; k ++) {
            Log.d(TAG, "Portal History(" + k + "1): " + portalHistory[k]);
        }
    }
    
    public static String[] getHistory(Context c) {
        String[] portalHistory = new String[PORTALHISTORY_MAX_ENTRIES];
        SharedPreferences preferences = c.getSharedPreferences("login", Context.MODE_PRIVATE);
        
        int historyFilled = 0;
        int i;
        for (i = 0; i < PORTALHISTORY_MAX_ENTRIES; i ++) {
            // Slot keys append the index and then "1", so slot 0 is "login.server.list.01" and
            // slot 4 is "login.server.list.41"; updateHistory must build the same names.
            portalHistory[i] = preferences.getString("login.server.list." + i + "1", "");
        }
        // Counting stops at the first empty slot, so entries after a gap are not returned.
        for (i = 0; i < PORTALHISTORY_MAX_ENTRIES; i ++) {
            if (portalHistory[i].length() == 0)
                break;
            historyFilled ++;
        }
        String retVal[] = new String[historyFilled];
        for (i = 0; i < historyFilled; i ++) {
            retVal[i] = portalHistory[i];
        }
        return retVal;
    }

    public static void updateHistory(String server, Context c) {
        String[] portalHistory = new String[PORTALHISTORY_MAX_ENTRIES];
        SharedPreferences preferences = c.getSharedPreferences("login", Context.MODE_PRIVATE);
        
        int i;
        for (i = 0; i < PORTALHISTORY_MAX_ENTRIES; i ++) {
            portalHistory[i] = preferences.getString("login.server.list." + i + "1", "");
        }
        int serverExist = -1;
        for (i = 0; i < portalHistory.length; i ++) {
            if (portalHistory[i].equals("")) {
                continue;
            }
            // Matching ignores case.
            if (server.equalsIgnoreCase(portalHistory[i])) {
                serverExist = i;
            }
        }
        // A match moves to the front and the slots before it shift down by one into its place, so
        // [a, b, c] with c gives [c, a, b]; a match already in slot 0 keeps its stored spelling.
        if (serverExist != -1) {
            // we need to move the position
            if (serverExist != 0) {
                // need to up the place of this entry
                for (i = serverExist; i > 0; --i) {
                    portalHistory[i] = portalHistory[i - 1];
                }
                portalHistory[0] = server;
            }
        } else {
            // move all entries down by one, and put server on top
            for (i = PORTALHISTORY_MAX_ENTRIES - 1; i > 0; --i) {
                // When all five slots are full the last entry is dropped: [a, b, c, d, e] plus f
                // gives [f, a, b, c, d].
                portalHistory[i] = portalHistory[i - 1];
            }
            portalHistory[0] = server;
        }
        for (i = 0; i < PORTALHISTORY_MAX_ENTRIES; i ++) {
            String serverList = "login.server.list." + i + "1";
            // Each slot is written with its own commit, empty ones included.
            preferences.edit().putString(serverList, portalHistory[i]).commit();
        }
    }
}
