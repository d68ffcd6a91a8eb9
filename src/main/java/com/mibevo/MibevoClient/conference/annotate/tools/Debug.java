package com.mibevo.MibevoClient.conference.annotate.tools;

/**
 * Class used for debug features
 */
public class Debug {

    /**
     * These are compile-time constants, so code guarded by a false flag can be dropped by the
     * compiler.
     */
    public static final boolean WRITE_TO_LOG = true;
    public static final boolean DEBUG = false;
}
