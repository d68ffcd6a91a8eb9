/*
 * Applies stored user settings to the native client and the camera capturer, and keeps a few plain
 * and encrypted preference values. Several settings come as overload groups: a Context variant
 * reads, and sometimes seeds, the default SharedPreferences, some groups add a variant that stores
 * an explicit value, and each group ends in a variant that turns the value into an ApplicationJni
 * or LmiVideoCapturerInternal call. Camera orientation and mirroring are skipped when the device
 * lacks that camera. encrypt and decrypt share one AES key that getRawKey creates on first use and
 * keeps as hex under "settings.key".
 */
package com.mibevo.MibevoClient.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;
import android.preference.PreferenceManager;

import com.mibevo.LmiDeviceManager.LmiVideoCapturerInternal;
import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.MessageIDs;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.entities.DeviceInfo;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SettingsStatic
{
    /* Background check constants */
    public static int BACKGROUND_TIME2KILL = 30;
    /**
     * Timeout sent when the background checkbox is on; it starts at 0 by Java default, while the
     * off case uses BACKGROUND_TIME2KILL (30).
     */
    public static int BACKGROUND_LIVE;
    /**
     * API level 17, the lower bound of the range where getRawKey asks for the "Crypto" provider by
     * name.
     */
    private static final int JELLY_BEAN_4_2 = 17;
    /**
     * Reads no preference: it always disables the menu bar through the native bridge and returns
     * false, so callers see it as off.
     */
    static public boolean setMenuBarEnabled(Context context,  ApplicationJni app)
    {
        app.LmiAndroidJniEnableMenuBar(false);
        return false;
    }

    static public void setLoggingString(Context context, ApplicationJni app)
    {
        // Falls back to the string resource default when the user has never saved a logging
        // string.
        String loggingString = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.settings_key_logging_string),
                        context.getString(R.string.settings_logging_default));
        app.LmiAndroidJniSetLogging(loggingString);
    }

    static public boolean setBackgroundTime(Context  context, ApplicationJni app)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        String key = context.getString(R.string.settings_key_backgroundaction_checkbox);
        // Missing key counts as checked, so a fresh install gets BACKGROUND_LIVE rather than the
        // 30 used when the box is cleared.
        boolean value = sharedPreferences.getBoolean(key, true);
        app.updateBackgroundCheck(MessageIDs.SVCMSG_SET_BACKGROUND_TIMEOUT, value ? BACKGROUND_LIVE : BACKGROUND_TIME2KILL);
        return value;
    }

    static public ApplicationJni.EchoCancelType setEchoCancellationEnabled(Context context, ApplicationJni app)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        String key = context.getString(R.string.settings_key_enableechocancel);
        // The device default is only used on the first call: it is then committed, and later calls
        // read the stored value, so the choice stays fixed even if the device default would
        // change.
        boolean value = DeviceInfo.deviceMibevoAECDefault();

        if (!sharedPreferences.contains(key))
            sharedPreferences.edit().putBoolean(key, value).commit();
        else
            value = sharedPreferences.getBoolean(key, value);

        // Returns the type actually applied, e.g. a stored true yields PROPRIETARY.
        return setEchoCancellationEnabled(app, value);
    }

    /**
     * Stores the explicit choice first and then applies it, so the next Context-only call reads
     * the same value back.
     */
    static public void setEchoCancellationEnabled(Context context, ApplicationJni app, boolean mibevoAEC)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        String key = context.getString(R.string.settings_key_enableechocancel);
        sharedPreferences.edit().putBoolean(key, mibevoAEC).commit();
        setEchoCancellationEnabled(app, mibevoAEC);
    }

    static public ApplicationJni.EchoCancelType setEchoCancellationEnabled(ApplicationJni app, boolean mibevoAEC)
    {
        // true selects the client's own echo canceller, false the platform's.
        ApplicationJni.EchoCancelType type = mibevoAEC ?
            ApplicationJni.EchoCancelType.PROPRIETARY :
            ApplicationJni.EchoCancelType.ANDROID;

        app.setEchoCancellationType(type);

        return type;
    }

    static public ApplicationJni.AutomaticGainControlType setAutomaticGainControlEnabled(Context context, ApplicationJni app)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        String key = context.getString(R.string.settings_key_enableautogainctrl);
        // Unlike echo cancellation, the default true is not written back, so an unset key keeps
        // reading as true.
        boolean value = sharedPreferences.getBoolean(key, true);

        return setAutomaticGainControlEnabled(app, value);
    }

    /**
     * Commits the choice and then applies it through the app-only overload.
     */
    static public void setAutomaticGainControlEnabled(Context context, ApplicationJni app, boolean mibevoAGC)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        String key = context.getString(R.string.settings_key_enableautogainctrl);
        sharedPreferences.edit().putBoolean(key, mibevoAGC).commit();
        setAutomaticGainControlEnabled(app, mibevoAGC);
    }

    static public ApplicationJni.AutomaticGainControlType setAutomaticGainControlEnabled(ApplicationJni app, boolean mibevoAGC)
    {
        ApplicationJni.AutomaticGainControlType type = mibevoAGC ?
            ApplicationJni.AutomaticGainControlType.PROPRIETARY :
            ApplicationJni.AutomaticGainControlType.ANDROID;

        app.setAutomaticGainControlType(type);

        return type;
    }

    /**
     * Personal room is off unless the user has enabled it; the PIN option below defaults to on and
     * chat to off.
     */
    public static boolean getUsePersonalRoom(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        String key = context.getString(R.string.settings_key_personalroom_checkbox);
        boolean value = sharedPreferences.getBoolean(key, false);

        return value;
    }

    public static boolean getMibevoMeetingAddWithPIN(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        String key = context.getString(R.string.settings_key_addapin_checkbox);
        boolean value = sharedPreferences.getBoolean(key, true);

        return value;
    }

    public static boolean getConferenceChat(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        String key = context.getString(R.string.settings_key_chat);
        boolean value = sharedPreferences.getBoolean(key, false);

        return value;
    }

    /**
     * Returns the frame-rate value that was passed to native code after choosing between the
     * stored level and the fallback.
     */
    static public int  updateVideoQuality(Context context, ApplicationJni app)
    {
        // Fallback level "0", which maps to VIDEOQUALITY_LIMITED below.
        String videoQuality = "0";

        // Only high-performance devices, or ones with NEON and at least 2 cores, may use the
        // stored level; others always get "0" and their preference is left untouched.
        if( DeviceInfo.getIsDeviceHiPerformance() ||
            (app.ProcessorHasNeon() && (app.GetNumProcessorCores() >= 2)) )
        {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            String key = context.getString(R.string.settings_key_videoquality);

            // On first use the key is seeded with "0", so the settings screen shows the level that
            // was applied.
            if (sharedPreferences.contains(key))
                videoQuality = sharedPreferences.getString(key, videoQuality);
            else
                sharedPreferences.edit().putString(key, videoQuality).commit();
        }

        return updateVideoQuality(app, videoQuality);
    }

    static public int updateVideoQuality(ApplicationJni app, String videoQuality)
    {
        int videoCaptureFrameRate;
        // A non-numeric string throws NumberFormatException before anything is sent to native
        // code.
        int videoQualityInt = Integer.valueOf(videoQuality);

        // E.g. "1" gives VIDEOQUALITY_GOOD (10), "2" gives VIDEOQUALITY_BEST (2), and "0" or any
        // other number gives VIDEOQUALITY_LIMITED (3).
        switch(videoQualityInt)
        {
            case 1 :
                videoCaptureFrameRate = VideoCapability.VIDEOQUALITY_GOOD;
                break;

            case 2 :
                videoCaptureFrameRate = VideoCapability.VIDEOQUALITY_BEST;
                break;

            default :
                videoCaptureFrameRate = VideoCapability.VIDEOQUALITY_LIMITED;
                break;
        }

        app.LmiAndroidJniSetVideoPreferences(videoCaptureFrameRate);

        return videoCaptureFrameRate;
    }

    static private void updateCameraOrientation(Context context, int direction, String key)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns early when nothing is stored, so no override is started or stopped until the
        // user has picked a value.
        if (!sharedPreferences.contains(key))
            return;

        String value = sharedPreferences.getString(key, context.getString(R.string.settings_cameraorientation_defaultvalue));

        updateCameraOrientation(direction, value);
    }

    static public void updateCameraOrientation(int direction, String orientation)
    {
        // Index 5 releases a forced orientation, 0 to 3 force it with the same number as the
        // difference, and any other number returns without change.
        int orientIndex = Integer.parseInt(orientation);

        if (orientIndex == 5)
        {
            LmiVideoCapturerInternal.forceOrientationStop(direction);
        }
        else
        {
            int difference;

            switch (orientIndex)
            {
                case 0:
                    difference = 0;
                    break;

                case 1:
                    difference = 1;
                    break;

                case 2:
                    difference = 2;
                    break;

                case 3:
                    difference = 3;
                    break;

                // Values such as 4 or 6 leave the capturer as it is.
                default:
                    return;
            }

            LmiVideoCapturerInternal.forceOrientationStart(direction, difference);
        }
    }

    /**
     * Skips devices without a front camera so the capturer is never told to force a camera that
     * does not exist.
     */
    static public void updateFrontCameraOrientation(Context context)
    {
        if (!DeviceInfo.hasFrontFacingCamera())
            return;

        updateCameraOrientation(
                context,
                Camera.CameraInfo.CAMERA_FACING_FRONT,
                context.getString(R.string.settings_key_frontcameraorientation));
    }

    /**
     * Same flow as the front camera, keyed to the back camera and its own preference.
     */
    static public void updateRearCameraOrientation(Context context)
    {
        if (!DeviceInfo.hasBackFacingCamera())
            return;

        updateCameraOrientation(context,
                Camera.CameraInfo.CAMERA_FACING_BACK,
                context.getString(R.string.settings_key_backcameraorientation));
    }

    // Refactor: 90% of updateCameraOrientation/updateCameraMirrored are the same
    static private void updateCameraMirrored(Context context, int direction, String key)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (!sharedPreferences.contains(key))
            return;

        String value = sharedPreferences.getString(key, context.getString(R.string.settings_camerasiderotation_defaultvalue));

        updateCameraMirrored(direction, value);
    }

    static public void updateCameraMirrored(int direction, String mirrored)
    {
        // Index 5 releases the forced mirroring, 0 forces it off and any other number forces it
        // on, e.g. "1" passes true.
        int mirrorIndex = Integer.parseInt(mirrored);

        if (mirrorIndex == 5)
        {
            LmiVideoCapturerInternal.forceMirrorStop(direction);
        }
        else
        {
            boolean isMirrored = mirrorIndex != 0;
            LmiVideoCapturerInternal.forceMirrorStart(direction, isMirrored);
        }
    }

    /**
     * Skips devices without a front camera, like the orientation update.
     */
    static public void updateFrontCameraMirrored(Context context)
    {
        if (!DeviceInfo.hasFrontFacingCamera())
            return;

        updateCameraMirrored(
                context,
                Camera.CameraInfo.CAMERA_FACING_FRONT,
                context.getString(R.string.settings_key_frontcamerasiderotation));
    }

    /**
     * Same flow as the front camera, keyed to the back camera and its own preference.
     */
    static public void updateRearCameraMirrored(Context context)
    {
        if (!DeviceInfo.hasBackFacingCamera())
            return;

        updateCameraMirrored(context,
                Camera.CameraInfo.CAMERA_FACING_BACK,
                context.getString(R.string.settings_key_backcamerasiderotation));
    }

    /**
     * The stored flag is 0 when unset or cleared, 1 when set to hide and 2 when set to show, so
     * only 2 returns true here.
     */
    public static boolean showInvalidPortal(Context context)
    {
        int showDialogFlag = PreferenceManager.getDefaultSharedPreferences(context).getInt("login.unsupported.portal", 0);
        return (showDialogFlag == 2);
    }

    /**
     * True for 1 or 2, i.e. once setShowInvalidPortal has been called and not cleared since.
     */
    public static boolean showInvalidPortalExists(Context context)
    {
        int showDialogFlag = PreferenceManager.getDefaultSharedPreferences(context).getInt("login.unsupported.portal", 0);
        return showDialogFlag != 0;
    }

    public static void setShowInvalidPortal(Context context, boolean showPortalInvalid)
    {
        int showDialogFlag = showPortalInvalid ? 2 : 1;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("login.unsupported.portal", showDialogFlag).commit();
    }

    public static void clearShowInvalidPortal(Context context)
    {
        // Writes 0 rather than removing the key, which both readers treat as unset.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("login.unsupported.portal", 0).commit();
    }

    /**
     * Upper-case digits for appendHex; toByte also accepts lower case because it parses with radix
     * 16.
     */
    private static final String HEX="0123456789ABCDEF";

    /**
     * Text is turned into bytes with the platform default charset and the cipher output is
     * returned as upper-case hex, two characters per byte.
     */
    public static String encrypt(String clear) throws Exception {
        byte[] rawKey = getRawKey();
        byte[] result = encrypt(rawKey, clear.getBytes());
        return toHex(result);
    }

    /**
     * Expects the hex produced by encrypt under the same stored key; bytes are turned back into
     * text with the platform default charset.
     */
    public static String decrypt(String encrypted) throws Exception {
        byte[] rawKey = getRawKey();
        byte[] enc = toByte(encrypted);
        byte[] result = decrypt(rawKey, enc);
        return new String(result);
    }

    /**
     * The key is made once and kept in the app's preferences, so decrypt reads back what encrypt
     * stored, also after a restart.
     */
    private static byte[] getRawKey() throws Exception {
        // Uses the application object as context, so this works without a caller-supplied Context.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ApplicationJni.getAppObject());
        String kept = preferences.getString("settings.key", null);
        if (kept != null)
            return toByte(kept);

        // First use only: a new 128-bit key (16 bytes, stored as 32 hex characters) is generated
        // below.
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom sr;

        // The "Crypto" provider is gone from Android 7 (N) on.
        if (Build.VERSION.SDK_INT >= JELLY_BEAN_4_2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
        else
            sr = SecureRandom.getInstance("SHA1PRNG");

        kgen.init(128, sr);
        SecretKey skey = kgen.generateKey();
        byte[] raw = skey.getEncoded();

        // Committed before returning so later calls take the stored branch above and reuse this
        // key.
        preferences.edit().putString("settings.key", toHex(raw)).commit();
        return raw;
    }

    private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        // encrypt and decrypt ask for the same "AES" transformation, so the same mode and padding
        // apply on both sides.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(clear);

        return encrypted;
    }

    private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(encrypted);

        return decrypted;
    }

    private static byte[] toByte(String hexString) {
        // Two characters per byte, so a trailing odd character is ignored, e.g. "0AF" yields one
        // byte.
        int len = hexString.length()/2;
        byte[] result = new byte[len];
        // Parsing as int then narrowing keeps the bit pattern: "FF" parses to 255 and becomes byte
        // -1; a non-hex pair throws NumberFormatException.
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();

        return result;
    }

    private static String toHex(byte[] buf) {
        // A null buffer yields an empty string rather than an exception.
        if (buf == null)
            return "";

        StringBuffer result = new StringBuffer(2*buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }

        return result.toString();
    }
    private static void appendHex(StringBuffer sb, byte b) {
        // The mask removes sign extension: byte -1 shifted right by 4 is still -1, and & 0x0f
        // makes it 15, giving "FF".
        sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
    }
}
