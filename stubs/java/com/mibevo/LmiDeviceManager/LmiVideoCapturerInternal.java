package com.mibevo.LmiDeviceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the conferencing engine's per-camera overrides: records the forced orientation
 * (quarter turns) and mirroring for each camera direction; a stop removes the override.
 */
public class LmiVideoCapturerInternal {
	public static Map<Integer, Integer> forcedOrientation = new HashMap<Integer, Integer>();
	public static Map<Integer, Boolean> forcedMirror = new HashMap<Integer, Boolean>();

	public static void forceOrientationStart(int direction, int difference) {
		forcedOrientation.put(direction, difference);
	}

	public static void forceOrientationStop(int direction) {
		forcedOrientation.remove(direction);
	}

	public static void forceMirrorStart(int direction, boolean isMirrored) {
		forcedMirror.put(direction, isMirrored);
	}

	public static void forceMirrorStop(int direction) {
		forcedMirror.remove(direction);
	}
}
