/*
 * Static helpers that read and write three int display settings in one private SharedPreferences
 * file named "conference": preview mode, call quality visibility and label visibility. When a
 * setting has never been saved the getters return a default of PREVIEW_DOCK, CALLQUALITY_VISIBLE
 * or LABELS_VISIBLE. The savers store the given int unchecked through commit, which writes
 * synchronously, and ignore its result.
 */
package com.mibevo.MibevoClient.conference;

import android.content.Context;

public class ConferencePreferences {
    public static final int PREVIEW_NONE = 0;
    public static final int PREVIEW_PIP = 1;
    public static final int PREVIEW_DOCK = 2;

    public static final int CALLQUALITY_GONE = 0;
    public static final int CALLQUALITY_VISIBLE = 1;

    public static final int LABELS_GONE = 0;
    public static final int LABELS_VISIBLE = 1;

    private static final String PREFERENCES_CONFERENCE = "conference";
    private static final String PREFERENCE_CONFERENCE_PREVIEW_MODE = "conference.preview.mode";
    private static final String PREFERENCE_CONFERENCE_CALLQUALITY_MODE = "conference.callquality.mode";
    private static final String PREFERENCE_CONFERENCE_LABELS_MODE = "conference.labels.mode";

    static public int getSavedPreviewMode(Context context) {
        // Any stored int is returned as is; only the three PREVIEW constants are defined for it.
        return context.getSharedPreferences(PREFERENCES_CONFERENCE, Context.MODE_PRIVATE).getInt(PREFERENCE_CONFERENCE_PREVIEW_MODE, PREVIEW_DOCK);
    }
    static public void savePreviewMode( Context context, int mode ) {
        context.getSharedPreferences( PREFERENCES_CONFERENCE,  Context.MODE_PRIVATE ).edit().putInt( PREFERENCE_CONFERENCE_PREVIEW_MODE, mode ).commit();
    }

    static public int getSavedCallQualityMode(Context context) {
        // The default is VISIBLE, so the call quality toggle starts from the "on" state.
        return context.getSharedPreferences(PREFERENCES_CONFERENCE, Context.MODE_PRIVATE).getInt(PREFERENCE_CONFERENCE_CALLQUALITY_MODE, CALLQUALITY_VISIBLE);
    }
    static public void saveCallQualityMode( Context context, int mode ) {
        context.getSharedPreferences( PREFERENCES_CONFERENCE,  Context.MODE_PRIVATE ).edit().putInt( PREFERENCE_CONFERENCE_CALLQUALITY_MODE, mode ).commit();
    }
    
    static public int getSavedLabelsMode(Context context) {
        // The default is VISIBLE, so the first label toggle switches labels off.
        return context.getSharedPreferences(PREFERENCES_CONFERENCE, Context.MODE_PRIVATE).getInt(PREFERENCE_CONFERENCE_LABELS_MODE, LABELS_VISIBLE);
    }
    
    static public void saveLabelsMode( Context context, int mode ) {
        context.getSharedPreferences( PREFERENCES_CONFERENCE,  Context.MODE_PRIVATE ).edit().putInt( PREFERENCE_CONFERENCE_LABELS_MODE, mode ).commit();
    }
    
}
