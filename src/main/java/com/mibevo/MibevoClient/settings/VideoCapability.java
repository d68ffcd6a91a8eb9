/*
 * Holds the three frame-rate values that SettingsStatic.updateVideoQuality selects from for stored
 * levels 0, 1 and 2.
 */
package com.mibevo.MibevoClient.settings;

public class VideoCapability
{
    // values passed to LmiAndroidJniSetVideoPreferences
    public static final int VIDEOQUALITY_BEST = 2;
    public static final int VIDEOQUALITY_GOOD = 10;
    public static final int VIDEOQUALITY_LIMITED = 3;
}
