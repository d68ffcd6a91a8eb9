/*
 * Works out what the device can do for calls: microphone, front and back cameras, audio effects,
 * and per-model audio quirks. It also turns the display rotation into an orientation code for the
 * native layer. readInDeviceCapabilities picks the first matching entry from a bundled JSON table
 * into a Personality, and the audio getters read that object. createDeviceInfo loads camera and
 * microphone data from the native config on first use, then applies hard-coded model overrides.
 * SetDeviceOrientation combines the stored rotation with the active camera's mounting offset. All
 * state is static and shared, so every caller sees the same values.
 */
package com.mibevo.MibevoClient.entities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.mibevo.LmiDeviceManager.LmiAudioPlaybackDevice;
import com.mibevo.MibevoClient.ApplicationJni;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static members are used; the class holds one global view of the device, and nothing in this
 * code creates an instance.
 */
public class DeviceInfo {
    private static final String  TAG = "DeviceInfo";
    
    /**
     * Lowercased build identifiers. readInDeviceCapabilities fills them only while manufacturer is
     * null, and setConfigVars2Default rereads them on every refresh. addModelSpecificInfo and
     * orientation2Rotation dereference them, so one of those two must have run first.
     */
    static String manufacturer;
    static String device;
    static String model;
    static String version;

    /**
     * Keys read from a matched table entry. For MibevoAECVersion, SetModeKludge and BluetoothA2DP
     * the value is a version string. For ModeInCommunications, Performance and PlaybackStream only
     * the key's presence counts. VolumeType takes "max" or "scaled".
     */
    private static final String  JSON_MIBEVO_AEC_VERSION = "MibevoAECVersion";
    private static final String  JSON_AUDIO_SETMODE_VERSION = "SetModeKludge";
    private static final String  JSON_AUDIO_MODE_INCOMM = "ModeInCommunications";
    private static final String  JSON_BLUETOOTH_A2DP = "BluetoothA2DP";
    private static final String  JSON_PERFORMANCE_ENTRY = "Performance";
    private static final String  JSON_AUDIO_PLAYBACK_STREAM = "PlaybackStream";
    private static final String  JSON_VOLUME_TYPE = "VolumeType";
    
    private static Personality   personalitySettings;
    /**
     * Per-device audio and performance flags. The field initialisers are the defaults used when no
     * entry matches or a matched entry omits a key.
     */
    private static class Personality {
        boolean defaultMibevoAECEnabled = true;
        boolean audioSetModeKludgeEnabled = true;
        boolean audioSetModeInComm = true;
        boolean bluetoothNeedsA2DP = false;
        boolean performanceLow = false;
        boolean playbackStreamVoiceCall = true;
        int     volumeType = 1;
    };

    private static final int DEFAULT_MANUF = 0;
    private static final int DEFAULT_MODEL = 1;
    private static final int DEFAULT_DEVICE = 2;
    private static final int DEFAULT_AEC = 3;
    private static final int DEFAULT_SETMODE = 4;
    private static final int DEFAULT_MODECOMM = 5;
    private static final int DEFAULT_A2DP = 6;
    private static final int DEFAULT_PERFORM = 7;

    /**
     * Volume modes returned by getVolumeType; the Personality default of 1 equals VOLUMETYPE_MAX.
     */
    public static final int VOLUMETYPE_MAX = 1;
    public static final int VOLUMETYPE_SCALED = 2;

    /**
     * Native configuration. A null value means it is not loaded yet, and createDeviceInfo uses
     * that as its load flag.
     */
    static ConfigInfo config = null;

    /**
     * Filled by refreshConfigInfo from the config's camera locations and microphone list, then
     * possibly cleared by the model overrides.
     */
    static boolean hasFrontCamera = false;
    static boolean hasBackCamera = false;
    static boolean frontCameraSideRotation = false;
    static boolean backCameraSideRotation = false;
    static boolean hasMicrophone = false;
    static boolean AECAvailable = false;
	static boolean AGCAvailable = false;
	static boolean NoiseSuppressionAvailable = false;
    static boolean hiPerfDevice = true;
    static int volumeType = VOLUMETYPE_MAX;
    /**
     * Camera mounting codes in the 0..3 scheme of orientation2Rotation; -1 means unknown, and
     * computeOrientation then adds no offset.
     */
    static int frontCameraOrientation = -1;
    static int backCameraOrientation = -1;
    /**
     * Last display rotation passed to SetDeviceOrientation, reused when orientation is recomputed
     * after a dock or forced-orientation change.
     */
    static int lastRotation;
    /**
     * Wraps a sum of two Surface rotations (each 0..3) back into 0..3. For example ROTATION_270
     * (3) plus ROTATION_180 (2) gives 5, and 5 % 4 = 1 = ROTATION_90.
     */
    static int ROTATION_MODULO = 4;
    static boolean dockState;
    /**
     * Manual overrides stored by setForcedFrontOrientation and setForcedBackOrientation. When a
     * force flag is set, computeOrientation uses the forced code instead of the detected one.
     */
    static boolean  forceFrontOrientationSetting;
    static int      forcedFrontCamOrientation = -1;
    static boolean  forceFrontSideRotationSetting;
    static boolean  forcedFrontCamMirror;
    static boolean  forceBackOrientationSetting;
    static int      forcedBackCamOrientation = -1;
    static boolean  forceBackSideRotationSetting;
    static boolean  forcedBackCamMirror;

    
    /**
     * Rebuilds all detected capabilities. Resetting to defaults first keeps flags from an earlier
     * config from carrying over. If the native side returns no config, cameras and microphone stay
     * false, but the audio effect checks and model overrides still run.
     */
    private static void refreshConfigInfo(){
        Log.d(TAG, "refreshConfigInfo entry");
        setConfigVars2Default();
        config = ApplicationJni.getAppObject().GetConfigInfo();
        if (config != null) {
            String mics[];
            mics = config.getMicrophones();
            // True when the config lists at least one microphone.
            hasMicrophone = mics.length != 0;
            int cams[];
            cams = config.getCamerasLocation();
            if (cams != null){
                // Each camera location sets its flag. Repeated locations are harmless, and other
                // location values are ignored.
                for (int i = 0; i < cams.length; i++){
                    if (cams[i] == ConfigInfo.FRONT_CAMERA) {
                        hasFrontCamera = true;
                    } else if (cams[i] == ConfigInfo.BACK_CAMERA) {
                        hasBackCamera = true;
                    }
                }
            }
        }
        AECAvailable  = getAECCapability();
		AGCAvailable  = getAGCCapability();
		NoiseSuppressionAvailable = getNoiseSuppressionCapability();
        // Runs after the config scan so the model overrides can clear or adjust what the config
        // reported.
        addModelSpecificInfo();
        Log.d(TAG, "refreshConfigInfo exit");
    }

    /**
     * Hard-coded corrections keyed on the lowercased build identifiers, all under one manufacturer
     * string. They either remove the microphone and cameras or fix camera orientation codes that
     * computeOrientation later turns into rotation offsets.
     */
    private static void addModelSpecificInfo(){
        Log.d(TAG, "device is " + device);
        if (manufacturer.equalsIgnoreCase("amazon")) {
            if (device.equalsIgnoreCase("kindle fire") || device.equalsIgnoreCase("kfot")) {
                hasMicrophone = false;
                hasFrontCamera = false;
                hasBackCamera = false;
            } else if (device.equalsIgnoreCase("d01e")) {
                hasBackCamera = false;
                if (model.equalsIgnoreCase("KFTT")) {
                    frontCameraOrientation = 0;
                } else {
                    frontCameraOrientation = 1;
                }
            } else if (model.equalsIgnoreCase("kfapwa") || model.equalsIgnoreCase("kfapwi") || model.equalsIgnoreCase("kfthwa") || model.equalsIgnoreCase("kfthwi")) {
                    // These four models also get a fixed ROTATION_270 in orientation2Rotation,
                    // whatever orientation code is passed.
                    frontCameraOrientation = 0;
                    backCameraOrientation = 0;
            }
        }
        // Taken from the table's Performance key. If the table has not been read, getPersonality
        // supplies defaults with performanceLow false, so the device counts as high performance.
        hiPerfDevice = !deviceIsLowPerformance();
    }


    /**
     * Triggers the lazy load on first call, so the answer includes the model overrides.
     */
    public static boolean getIsDeviceHiPerformance(){
        createDeviceInfo();
        return hiPerfDevice;
    }

    /**
     * The audio-effect classes exist only from API 16. The runtime check avoids touching them on
     * older releases, and the annotation silences the lint warning for the call.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static boolean getAECCapability() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return false;
        } else {
            return AcousticEchoCanceler.isAvailable();
        }
    }

    /**
     * Returns null both when the key is absent and when its value cannot be read as a string, so
     * callers treat a bad value like a missing one.
     */
    private static String getCapString(JSONObject capEnt, String capName) {
        String capability = null;
        if (capEnt.has(capName)) {
            try {
                capability = capEnt.getString(capName);
            } catch (JSONException e) {
                return null;
            }
        }
        return capability;
    }

    /**
     * Loads device_caps.json from the app assets and walks its DeviceCapabilities array in file
     * order; the first entry that matches this device wins. An entry matches on manufacturer plus
     * model plus device, on manufacturer plus model, on manufacturer plus device, or on
     * manufacturer alone when it has neither Model nor Device. An entry with none of the three
     * matches every device, so placing it early hides later specific entries. Returns false on a
     * read or parse failure, otherwise true.
     */
    public static boolean readInDeviceCapabilities (Context ctx) {
        AssetManager assets;
        String contents;
        int[] userVersion;
        int[] matchedVersion;
        JSONArray capArray;
        String matchedDesc = "None";
        boolean gotMatch = false;
        
        // The identifiers are filled here only if no refresh has set them yet.
        if (manufacturer == null) {
            manufacturer = Build.MANUFACTURER.toLowerCase();
            device = Build.DEVICE.toLowerCase();
            model = Build.MODEL.toLowerCase();
            version = Build.VERSION.RELEASE;
            Log.d(TAG, "Manuf=" + manufacturer + ", Device=" + device + ", Model=" + model + ", Version=" + version);
        }
        // The OS release string becomes three numbers, for example "4.4.2" gives [4,4,2] and "9"
        // gives [9,0,0].
        userVersion = splitVersion(version);

        try {
            assets = ctx.getAssets();
            InputStream assetsIs = assets.open("device_caps.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(assetsIs));
            StringBuilder sb = new StringBuilder();
            String line = null;
            // readLine drops line terminators; adding "\n" back keeps the text parseable,
            // including across string boundaries.
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            contents = sb.toString();
            reader.close();
        } catch (IOException e) {
            return false;
        }

        JSONObject jObject;
        try {
            jObject = new JSONObject(contents);
            capArray = jObject.getJSONArray("DeviceCapabilities");
            for (int i = 0; i < capArray.length(); i++) {
                JSONObject capEnt = capArray.getJSONObject(i);
                if (capEnt == null) {
                    continue;
                }
                // Stays true unless one of the match branches below accepts this entry.
                Boolean   entryBad = true;

                String manufacturerEnt = null;
                String modelEnt = null;
                String deviceEnt = null;

                // Confirm entry is good
                manufacturerEnt = getCapString(capEnt, "Manufacturer");
                modelEnt = getCapString(capEnt, "Model");
                deviceEnt = getCapString(capEnt, "Device");
                // equalsIgnoreCase on a null entry value returns false, so an entry whose Model is
                // missing cannot pass this branch.
                if ((manufacturerEnt != null) && (deviceEnt != null) && (deviceEnt != null)
                        && manufacturer.equalsIgnoreCase(manufacturerEnt)
                        && model.equalsIgnoreCase(modelEnt) && device.equalsIgnoreCase(deviceEnt)) {
                    matchedDesc = "Manuf=" + manufacturerEnt + ", Model=" + modelEnt
                            + ", Device=" + deviceEnt;
                    entryBad = false;
                } else if ((manufacturerEnt != null) && (modelEnt != null)
                        && manufacturer.equalsIgnoreCase(manufacturerEnt)
                        && model.equalsIgnoreCase(modelEnt)) {
                    matchedDesc = "Manuf=" + manufacturerEnt + ", Model=" + modelEnt;
                    entryBad = false;
                } else if ((manufacturerEnt != null) && (deviceEnt != null)
                        && manufacturer.equalsIgnoreCase(manufacturerEnt)
                        && device.equalsIgnoreCase(deviceEnt)) {
                    matchedDesc = "Manuf=" + manufacturerEnt + ", Device=" + deviceEnt;
                    entryBad = false;
                } else if ((manufacturerEnt != null) && (modelEnt == null) && (deviceEnt == null)
                        && manufacturer.equalsIgnoreCase(manufacturerEnt)) {
                    matchedDesc = "Manuf=" + manufacturerEnt;
                    entryBad = false;
                } else if ((manufacturerEnt == null) && (modelEnt == null) && (deviceEnt == null)) {
                    matchedDesc = "ALL DEVICES";
                    entryBad = false;
                }

                if (!entryBad) {
                    String mibevoAECDefault;
                    String setModeVersion;
                    String setModeKludgeVersion;
                    String setModeKludgeBluetooth;
                    String setModePerformance;
                    String setPlaybackStream;
                    String setVolumeType;

                    mibevoAECDefault = getCapString(capEnt, JSON_MIBEVO_AEC_VERSION);
                    setModeVersion = getCapString(capEnt, JSON_AUDIO_SETMODE_VERSION);
                    setModeKludgeVersion = getCapString(capEnt, JSON_AUDIO_MODE_INCOMM);
                    setModeKludgeBluetooth = getCapString(capEnt, JSON_BLUETOOTH_A2DP);
                    setModePerformance = getCapString(capEnt, JSON_PERFORMANCE_ENTRY);
                    setPlaybackStream = getCapString(capEnt, JSON_AUDIO_PLAYBACK_STREAM);
                    setVolumeType = getCapString(capEnt, JSON_VOLUME_TYPE);
                    
                    // A fresh object, so any key the entry lacks keeps its field default.
                    Personality personality = new Personality();
                    if (mibevoAECDefault != null) {
                        matchedVersion = splitVersion(mibevoAECDefault);
                        // Enabled only when the listed version is strictly newer than the OS. With
                        // "4.1" on OS 4.0.4, [4,1,0] beats [4,0,4] and the result is true. On OS
                        // 4.1 the versions compare equal, so it is false.
                        personality.defaultMibevoAECEnabled = compareVersions(matchedVersion, userVersion) > 0;
                    }
                    if (setModeVersion != null) {
                        matchedVersion = splitVersion(setModeVersion);
                        // Uses the same strict comparison as the AEC flag: the kludge stays on
                        // only for OS releases older than the listed version.
                        personality.audioSetModeKludgeEnabled = compareVersions(matchedVersion, userVersion) > 0;
                    }
                    if (setModeKludgeVersion != null) {
                        // The key's presence alone turns the mode off; its value is ignored.
                        personality.audioSetModeInComm = false;
                    }
                    if (setModeKludgeBluetooth != null) {
                        matchedVersion = splitVersion(setModeKludgeBluetooth);
                        int compare = compareVersions(matchedVersion, userVersion);
                        // Uses >= so the listed release itself is included. With "4.2" on OS 4.2,
                        // [4,2,0] equals [4,2,0], compare is 0, and A2DP is needed.
                        personality.bluetoothNeedsA2DP = (compare >= 0);
                    }
                    if (setModePerformance != null) {
                        personality.performanceLow = true; 
                    }
                    if (setPlaybackStream != null) {
                        personality.playbackStreamVoiceCall = false; 
                    }
                    // Any other value leaves the default, VOLUMETYPE_MAX.
                    if (setVolumeType != null) {
                        if (setVolumeType.equalsIgnoreCase("max")) {
                            personality.volumeType = VOLUMETYPE_MAX;
                        } else if (setVolumeType.equalsIgnoreCase("scaled")) {
                            personality.volumeType = VOLUMETYPE_SCALED;
                        }
                    }
                    Log.d(TAG, "Got Capabilities for " + matchedDesc);
                    Log.d(TAG, "Capabilities: AEC=" + personality.defaultMibevoAECEnabled
                                + ", setMode=" + personality.audioSetModeKludgeEnabled
                                + ", ModeInComm=" + personality.audioSetModeInComm
                                + ", Bluetooth A2DP=" + personality.bluetoothNeedsA2DP
                                + ", Performance=" + personality.performanceLow
                                + ", PlaybackStream=" + personality.playbackStreamVoiceCall);
                    // Published only once an entry has matched; the break below stops the search
                    // at this first match.
                    personalitySettings = personality;
                    gotMatch = true;
                    // Only a matched PlaybackStream key changes the playback stream, switching it
                    // to STREAM_MUSIC. Otherwise the playback device is not called.
                    if (!personalitySettings.playbackStreamVoiceCall) {
                        LmiAudioPlaybackDevice.setValidAudioPlaybackStream(AudioManager.STREAM_MUSIC);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "JSONArray Error!" + e.getMessage());
            return false;
        }
        // A readable table with no matching entry still returns true, with all defaults.
        if (!gotMatch) {
            // No match, use defaults
            personalitySettings = new Personality();
            Log.d(TAG, "Using default device Capabilities");
        }
        return true;
    }

    /**
     * Creates default settings lazily, so the audio getters work even when
     * readInDeviceCapabilities was never called or failed.
     */
    private static Personality getPersonality(){
        if (personalitySettings == null) {
            personalitySettings = new Personality();
        }
        return personalitySettings;
    }

    private static int[] splitVersion(String version) {
        int []  numVersion = new int[3];
        if (version == null) {
            numVersion[0] = 0;
            numVersion[1] = 0;
            numVersion[2] = 0;
        } else {
            String[] numbers = version.split("\\.");
            for (int i = 0; i < 3; i++) {
                if (numbers.length <= i) {
                    numVersion[i] = 0;
                } else {
                    try {
                        numVersion[i] = Integer.parseInt(numbers[i]);
                    } catch (NumberFormatException e) {
                        numVersion[i] = 0;
                    }
                }
            }
        }
        return numVersion;
    }

    /**
     * Compares the three parts in order and returns -1, 0 or 1 at the first difference. For
     * example [4,1,0] against [4,0,9] returns 1 at the second part.
     */
    private static int  compareVersions(int []  v1, int [] v2) {
        for (int i = 0; i < 3; i++) {
            if (v1[i] < v2[i]) {
                return -1;
            } else if (v1[i] > v2[i]) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * The audio getters below read the matched or default Personality and log the value they
     * return.
     */
    public static boolean deviceMibevoAECDefault() {
        Personality personality = getPersonality();
        if (personality != null) {
            Log.d(TAG, "deviceMibevoAECDefault set to " + personality.defaultMibevoAECEnabled);
            return personality.defaultMibevoAECEnabled;
        }
        return true;
    }

    public static boolean deviceAudioSetModeKludge() {
        Personality personality = getPersonality();
        if (personality != null) {
            Log.d(TAG, "deviceAudioSetModeKludge set to " + personality.audioSetModeKludgeEnabled);
            return personality.audioSetModeKludgeEnabled;
        }
        return true;
    }

    public static boolean deviceAudioUseModeInCommunications() {
        Personality personality = getPersonality();
        if (personality != null) {
            Log.d(TAG, "deviceAudioUseModeInCommunications set to " + personality.audioSetModeInComm);
            return personality.audioSetModeInComm;
        }
        return true;
    }

    public static boolean deviceBluetoothNeedsA2DP() {
        Personality personality = getPersonality();
        if (personality != null) {
            Log.d(TAG, "deviceBluetoothNeedsA2DP set to " + personality.bluetoothNeedsA2DP);
            return personality.bluetoothNeedsA2DP;
        }
        return false;
    }

    public static boolean deviceIsLowPerformance() {
        Personality personality = getPersonality();
        if (personality != null) {
            Log.d(TAG, "deviceIsLowPerformance set to " + personality.performanceLow);
            return personality.performanceLow;
        }
        return false;
    }

    /**
     * Returns VOLUMETYPE_MAX or VOLUMETYPE_SCALED as chosen by the table, or the default of 1.
     */
    public static int getVolumeType() {
        Personality personality = getPersonality();
        if (personality != null) {
            Log.d(TAG, "deviceIsLowPerformance set to " + personality.performanceLow);
            return personality.volumeType;
        }
        return volumeType;
    }

    /**
     * Uses the same API 16 guard as the echo-canceller check.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static boolean getAGCCapability() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					return false;
			} else {
					return AutomaticGainControl.isAvailable();
			}
	}


    /**
     * Uses the same API 16 guard for the noise suppressor.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static boolean getNoiseSuppressionCapability() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					return false;
			} else {
					return NoiseSuppressor.isAvailable();
			}
	}


    /**
     * Clears every detected flag and rereads the build identifiers. Forced orientation settings
     * and lastRotation are not touched, so they survive a refresh.
     */
    private static void setConfigVars2Default(){
        hasMicrophone = false;
        hasFrontCamera = false;
        hasBackCamera = false;
        backCameraSideRotation = false;
        frontCameraSideRotation = false;
        hiPerfDevice = true;
        volumeType = VOLUMETYPE_MAX;
        frontCameraOrientation = -1;
        backCameraOrientation = -1;
        manufacturer =  android.os.Build.MANUFACTURER.toLowerCase();
        device = Build.DEVICE.toLowerCase();
        model = Build.MODEL.toLowerCase();
        version = Build.VERSION.RELEASE;
        Log.d(TAG, "Manufacturer=" + manufacturer + ", DEVICE=" + device +  ", MODEL=" + model + ", VERSION=" + version);
        AECAvailable  = false;
		AGCAvailable = false;
    }

    /**
     * Once a non-null config is loaded, later calls do nothing. While the native side keeps
     * returning null, every call repeats the full refresh.
     */
    public static void createDeviceInfo() {
        Log.d(TAG, "createDeviceInfo entry");
        if (config == null ) {
            refreshConfigInfo();
        }
    }
    
    /**
     * Each capability getter below calls createDeviceInfo first, so whichever query comes first
     * triggers the load.
     */
    public static boolean hasMicrophone(){
        createDeviceInfo();
        return hasMicrophone;
    }


    public static boolean hasFrontFacingCamera(){
        createDeviceInfo();
        return hasFrontCamera;
    }

    public static boolean hasBackFacingCamera(){
        createDeviceInfo();
        return hasBackCamera;
    }

    public static int getFrontCameraOrientation() {
        createDeviceInfo();
        return frontCameraOrientation;
    }

    public static boolean getFrontCameraSideRotation() {
        createDeviceInfo();
        return frontCameraSideRotation;
    }

    public static int getBackCameraOrientation() {
        createDeviceInfo();
        return backCameraOrientation;
    }

    public static boolean getBackCameraSideRotation() {
        createDeviceInfo();
        return backCameraSideRotation;
    }

    /**
     * Translates the JNI camera ids into ConfigInfo locations before passing them to the config.
     * Other values leave the config unchanged but are still logged.
     */
    public static void cameraSerelctionChanged(int selection) {
        Log.d(TAG, "cameraSerelctionChanged to: " + selection);
        createDeviceInfo();
        if (config == null) {
            Log.e(TAG, "cameraSerelctionChanged: config is null");
            return;
        }
        if (selection == ApplicationJni.DEVICE_FRONT_CAMERA) {
            config.selectionChanged(ConfigInfo.FRONT_CAMERA);
        } else if (selection == ApplicationJni.DEVICE_BACK_CAMERA) {
            config.selectionChanged(ConfigInfo.BACK_CAMERA);
        }
        Log.d(TAG, "cameraSerelctionChanged config:" + config.toString());
    }

    /**
     * Looks up the current camera index in the config's location list. A missing list, an
     * out-of-range index or no config all return false, which computeOrientation treats as the
     * back camera.
     */
    public static boolean usingFrontCamera(){
        Log.d(TAG, "usingFrontCamera entry");
        if (config == null) {
            refreshConfigInfo();
        }
        boolean using_front_camera = false;
        if (config != null) {
            int curCam = config.getCurrentCamera();
            int[] camerasLoction = config.getCamerasLocation();
            if(camerasLoction==null)
                return using_front_camera;
            if (curCam >=0 && curCam < camerasLoction.length ) {
                using_front_camera = (camerasLoction[curCam] == ConfigInfo.FRONT_CAMERA);
            }else{
            	Log.e(TAG,"useFrontCamera: curCam  "+curCam +" is not in range 0:"+(camerasLoction.length-1));
            }
        }else{
        	Log.e(TAG,"useFrontCamera: config is null");
        }
        return using_front_camera;
    }

    /**
     * Maps a mounting code to a Surface rotation: 0 to 0, 1 to 180, 2 to 270 and 3 to 90. Any
     * other code, including -1, gives ROTATION_0.
     */
    static int orientation2Rotation(int orientation) {
        if (model.equalsIgnoreCase("kfapwa") || model.equalsIgnoreCase("kfapwi") || model.equalsIgnoreCase("kfthwa") || model.equalsIgnoreCase("kfthwi")) {
            return (Surface.ROTATION_270);
        } else {
            switch (orientation) {
                case 0:
                    return (Surface.ROTATION_0);
                case 1:
                    return (Surface.ROTATION_180);
                case 2:
                    return (Surface.ROTATION_270);
                case 3:
                    return (Surface.ROTATION_90);
            }
            return Surface.ROTATION_0;
        }
    }

    /**
     * Inverse of the orientation2Rotation switch, so ROTATION_90 gives 3. A round trip returns the
     * starting code, and values outside 0..3 give 0.
     */
    static int rotation2Orientation(int rot) {
        switch (rot) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 3;
            case Surface.ROTATION_180:
                return 1;
            case Surface.ROTATION_270:
                return 2;
        }
        return 0;
    }

    /**
     * Adds the active camera's mounting offset to the display rotation and converts the result to
     * an orientation code. Example: display ROTATION_90 (1) with front code 1 adds ROTATION_180
     * (2); 3 wraps to 3, which is ROTATION_270, so the code is 2. The camera flags are read
     * without createDeviceInfo, so before any load both are false. In that case the rotation is
     * returned unchanged, without conversion.
     */
    static int computeOrientation(int rot) {
    	if(!hasFrontCamera && !hasBackCamera)
    		return rot;
        int orientation;
        boolean usingFrontCamera = usingFrontCamera();
        if (usingFrontCamera) {
            // A forced code replaces the detected one even when the detected one is known. A
            // forced -1 maps to ROTATION_0, or to ROTATION_270 on the special models.
            if (forceFrontOrientationSetting) {
                orientation = forcedFrontCamOrientation;
                rot += orientation2Rotation(orientation);
            } else {
                if (frontCameraOrientation != -1) {
                    rot += orientation2Rotation(frontCameraOrientation);
                } else {
                    Log.d(TAG, "computeOrientation: NOT SET!");
                }
            }
        } else {
            if (forceBackOrientationSetting) {
                rot += orientation2Rotation(forcedBackCamOrientation);
            } else {
                if (backCameraOrientation != -1) {
                    rot += orientation2Rotation(backCameraOrientation);
                } else {
                    Log.d(TAG, "computeOrientation: NOT SET!");
                }
            }
        }
        // The sum of two valid rotations is at most 6; the modulo brings it back into 0..3 before
        // the table lookup.
        orientation = rotation2Orientation(rot % ROTATION_MODULO);
        return orientation;
    }

    /**
     * Stores the rotation before computing, so the no-argument form and the setters below can
     * recompute without a new rotation event.
     */
    public static void SetDeviceOrientation(int rot) {
        lastRotation = rot;
        int orientation = computeOrientation(lastRotation);
        ApplicationJni.getAppObject().LmiAndroidJniSetOrientation(orientation);
    }

    public static void SetDeviceOrientation() {
        int orientation = computeOrientation(lastRotation);
        ApplicationJni.getAppObject().LmiAndroidJniSetOrientation(orientation);
    }

    /**
     * Records the dock flag and pushes the orientation again using the last known rotation.
     */
    public static void setDockState(boolean is_docked) {
        dockState = is_docked;
        SetDeviceOrientation(lastRotation);
    }

    /**
     * Stores the override and pushes a recomputed orientation right away, so it takes effect
     * before the next rotation change.
     */
    public static void setForcedFrontOrientation(boolean forceOrientation, int orientation, boolean rotatePreview, boolean mirror) {
        forceFrontOrientationSetting = forceOrientation;
        forcedFrontCamOrientation = orientation;
        forceFrontSideRotationSetting = rotatePreview;
        forcedFrontCamMirror = mirror;
        SetDeviceOrientation(lastRotation);
    }

    public static void setForcedBackOrientation(boolean forceOrientation, int orientation, boolean rotatePreview, boolean mirror) {
        forceBackOrientationSetting = forceOrientation;
        forcedBackCamOrientation = orientation;
        forceBackSideRotationSetting = rotatePreview;
        forcedBackCamMirror = mirror;
        SetDeviceOrientation(lastRotation);
    }
}
