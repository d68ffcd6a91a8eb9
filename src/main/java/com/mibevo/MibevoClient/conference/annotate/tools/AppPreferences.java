/*
 * Reads and writes small persistent values through two SharedPreferences stores. A private file
 * holds a share file counter, screen density, a fragment page index and the Box token. The app's
 * default preferences hold the user settings for the file name prefix and for whether annotations
 * are saved. Each setter commits synchronously and returns whether the write succeeded. The
 * settings getters fall back to a default when the default store or its key is unavailable.
 */
package com.mibevo.MibevoClient.conference.annotate.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.mibevo.MibevoClient.R;

/**
 * AppPreference class is used in order to use application's shared preferences in order to save
 * persistent data.
 *
 */
public class AppPreferences {

    private static final String APP_SHARED_PREFS = "vidyoshare_pref";
    
    public static final int RECENT_ROOMS_NUMBER = 5;
    
    private static final String[] CONFERENCE_NAME = new String[RECENT_ROOMS_NUMBER];
    private static final String[] JOINED_NAME = new String[RECENT_ROOMS_NUMBER];
    private static final String[] JOINED_DATE = new String[RECENT_ROOMS_NUMBER];
    private static final String[] JOINED_LINK = new String[RECENT_ROOMS_NUMBER];
    
    static {
        // Builds indexed key names once at class load; for example, index 2 gives
        // conferenceName_2, joinedName_2, joinedDate_2 and joinedLink_2.
        for (int i = 0; i < RECENT_ROOMS_NUMBER; i++) {
            CONFERENCE_NAME[i] = String.format("conferenceName_%d", i);
            JOINED_NAME[i] = String.format("joinedName_%d", i);
            JOINED_DATE[i] = String.format("joinedDate_%d", i);
            JOINED_LINK[i] = String.format("joinedLink_%d", i);
        }
    }

    private SharedPreferences sharedPreferences;
    /**
     * One editor is shared by all setters, and each setter commits right after its put.
     */
    private SharedPreferences.Editor editor;

    private SharedPreferences basePrefs;
    private String prefixKey;
    private String saveFilesKey;
    private String prefixDefault;

    public AppPreferences(Context context) {
        sharedPreferences = context.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        basePrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The setting keys are resolved only when the default store exists; otherwise they stay
        // null and the getters return their defaults.
        if (basePrefs != null) {
            prefixKey = context.getString(R.string.settings_key_slate_prefix);
            saveFilesKey = context.getString(R.string.settings_key_slate_savefiles_checkbox);
        }
        // An empty string replaces a null resource value, so the fallback prefix is never null.
        prefixDefault = context.getString(R.string.settings_default_slate_prefix);
        if (prefixDefault == null) {
            prefixDefault = "";
        }
    }

    public int getSharefilesCounter() {
        // The counter starts at 1 when none has been stored.
        return sharedPreferences.getInt("SharefileCounter", 1);
    }

    public boolean setSharefilesCounter(int newCounter) {
        return editor.putInt("SharefileCounter",newCounter).commit();
    }

    public String getFilePrefix(){
        if(basePrefs != null && prefixKey != null){
            return basePrefs.getString(prefixKey,prefixDefault);
        }
        else {
            return prefixDefault;
        }
    }

    public boolean getSaveAnnotations(){
        if(basePrefs != null && saveFilesKey != null){
            // Annotations are saved by default, both when the setting is unset and when the
            // settings store or key is unavailable.
            return basePrefs.getBoolean(saveFilesKey,true);
        }
        else {
            return true;
        }
    }

    public int getDensity() {
        // Falls back to the platform's default density when none has been stored.
        return sharedPreferences.getInt("density", DisplayMetrics.DENSITY_DEFAULT);
    }

    public boolean setDensity(int space) {
        return editor.putInt("density", space).commit();
    }

    public int getFragmentPage() {
        return sharedPreferences.getInt("fragmentPage", 0);
    }

    public boolean setFragmentPage(int page) {
        return editor.putInt("fragmentPage", page).commit();
    }

    public String getBoxToken() {
        // A null result means no Box token is stored.
        return sharedPreferences.getString("box_token",null);
    }

    public boolean setBoxToken(String token) {
        return editor.putString("box_token", token).commit();
    }
}
