/*
 * Unpacks a flat int array of 27 call and CPU statistics into named fields. The index constants
 * give each value's position in the raw array. The constructor copies the bandwidth and counter
 * values directly, joins resolution, frame rates and layers into display strings, and builds
 * cpuUtil with the overall figure first and then the per-CPU figures. An array of any other length
 * leaves every field at its default.
 */
package com.mibevo.MibevoClient;

public class Statistics
{
    // The raw statistics representation
    public static final int TX_AVAIL_TOTAL_INDEX    =  0;
    public static final int TX_ACTUAL_VIDEO_INDEX   =  1;
    public static final int TX_ACTUAL_AUDIO_INDEX   =  2;
    public static final int TX_ACTUAL_APP_INDEX     =  3;
    public static final int TX_ACTUAL_TOTAL_INDEX   =  4;

    public static final int RX_AVAIL_TOTAL_INDEX    =  5;
    public static final int RX_ACTUAL_VIDEO_INDEX   =  6;
    public static final int RX_ACTUAL_AUDIO_INDEX   =  7;
    public static final int RX_ACTUAL_APP_INDEX     =  8;
    public static final int RX_ACTUAL_TOTAL_INDEX   =  9;

    public static final int RESOLUTION_WIDTH_INDEX  = 10;
    public static final int RESOLUTION_HEIGHT_INDEX = 11;

    public static final int FPS_CAPTURE_INDEX       = 12;
    public static final int FPS_ENCODE_INDEX        = 13;
    public static final int FPS_SEND_INDEX          = 14;

    public static final int SLAYERS_INDEX           = 15;
    public static final int TLAYERS_INDEX           = 16;

    public static final int IFRAMES_INDEX           = 17;
    public static final int FIRS_INDEX              = 18;
    public static final int NACKS_INDEX             = 19;
    public static final int RTT_INDEX               = 20;

    public static final int CPU_UTIL_INDEX          = 21;
    public static final int CPU_COUNT_INDEX         = 22;

    public static final int CPU1_UTIL_INDEX         = 23;  // maybe up to 4
    public static final int CPU2_UTIL_INDEX         = 24;
    public static final int CPU3_UTIL_INDEX         = 25;
    public static final int CPU4_UTIL_INDEX         = 26;

    /**
     * This must stay equal to the length the constructor checks; a new index constant means
     * raising this count.
     */
    public static final int NUM_STATISTICS          = 27;

    // Derived values cache/ represented
    public int  txAvailTotal;
    public int  txActualVideo;
    public int  txActualAudio;
    public int  txActualApp;
    public int  txActualTotal;

    public int  rxAvailTotal;
    public int  rxActualVideo;
    public int  rxActualAudio;
    public int  rxActualApp;
    public int  rxActualTotal;

    public String resolution;
    public String frameRate;
    public String layers;
    public int    iframes;
    public int    firs;
    public int    nacks;
    public int    rtt;

    public int    cpuCount;
    /**
     * Length is cpuCount + 1; index 0 is the overall figure and 1..cpuCount are per CPU. It stays
     * null if the raw array was rejected.
     */
    public int[]  cpuUtil; // Total and then per CPU


    public Statistics() {}

    public Statistics( int[] rawStats ) {
        
        // For any other length, the int fields stay 0 and resolution, frameRate, layers and
        // cpuUtil stay null.
        if ( rawStats.length == NUM_STATISTICS) {
            txAvailTotal    = rawStats[TX_AVAIL_TOTAL_INDEX];
            txActualVideo   = rawStats[TX_ACTUAL_VIDEO_INDEX];
            txActualAudio   = rawStats[TX_ACTUAL_AUDIO_INDEX];
            txActualApp     = rawStats[TX_ACTUAL_APP_INDEX];
            txActualTotal   = rawStats[TX_ACTUAL_TOTAL_INDEX];

            rxAvailTotal    = rawStats[RX_AVAIL_TOTAL_INDEX];
            rxActualVideo   = rawStats[RX_ACTUAL_VIDEO_INDEX];
            rxActualAudio   = rawStats[RX_ACTUAL_AUDIO_INDEX];
            rxActualApp     = rawStats[RX_ACTUAL_APP_INDEX];
            rxActualTotal   = rawStats[RX_ACTUAL_TOTAL_INDEX];
            
            // For example, width 640 and height 480 give "640x480", and fps 30, 30, 29 give
            // "30/30/29".
            resolution      = rawStats[RESOLUTION_WIDTH_INDEX]  + "x" + rawStats[RESOLUTION_HEIGHT_INDEX];
            frameRate       = rawStats[FPS_CAPTURE_INDEX]       + "/" + rawStats[FPS_ENCODE_INDEX] + "/" + rawStats[FPS_SEND_INDEX];
            layers          = rawStats[SLAYERS_INDEX]           + "/" + rawStats[TLAYERS_INDEX];
            iframes         = rawStats[IFRAMES_INDEX];
            firs            = rawStats[FIRS_INDEX];
            nacks           = rawStats[NACKS_INDEX];
            rtt             = rawStats[RTT_INDEX];
            
            cpuCount        = rawStats[CPU_COUNT_INDEX];
            // A cpuCount of 0 gives a one-element array with just the total. A value below -1
            // makes the size negative and throws NegativeArraySizeException.
            cpuUtil = new int[cpuCount + 1];
            cpuUtil[0] = rawStats[CPU_UTIL_INDEX];
            
            // With cpuCount 1, slot 1 is not filled and stays 0, so cpuUtil is {total, 0}.
            if (cpuCount > 1) {
                int i = CPU1_UTIL_INDEX;
                int j = 1;
                // The loop stops at whichever limit comes first: cpuCount, or the four raw CPU
                // slots. With cpuCount 6, j runs from 1 to 4 while i runs from 23 to 26, so slots
                // 5 and 6 stay 0.
                while ( j <= cpuCount && i <= CPU4_UTIL_INDEX ) {
                    cpuUtil[j++] = rawStats[i++];
                }
            }

        } // TODO else a malformed stats array -- shouldn't happen but shouldn't go unnoticed either
    }
}
