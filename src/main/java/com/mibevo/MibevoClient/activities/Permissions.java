/*
 * Static helpers for the app's six runtime permissions. One reports whether all of them are
 * already granted, and one asks for all of them in a single request tagged PERMISSIONS_RC.
 * permissionsResult reads the arguments of the activity's permission-result callback.
 */
package com.mibevo.MibevoClient.activities;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class Permissions {

	public static final int PERMISSIONS_RC = 342;
	private static final String[] PERMISSIONS = {
			Manifest.permission.CAMERA,
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_CALENDAR,
			Manifest.permission.MODIFY_AUDIO_SETTINGS};

	public static boolean checkIfAllPermissionsGranted(Activity activity)
	{
		for(String permission: PERMISSIONS) {
			//Check whether the permission is granted
			int grantedPermission = ContextCompat.checkSelfPermission(activity, permission);
			if (grantedPermission != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		return true;
	}

	public static void checkPermissions(Activity activity) {
		ActivityCompat.requestPermissions(activity, PERMISSIONS, PERMISSIONS_RC);
	}

	public static int permissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean foundPermissionsNotGranted = false;
		if (requestCode == PERMISSIONS_RC) {
			for (int result : grantResults) {
				// PERMISSION_DENIED is -1, so any negative entry marks a refusal.
				if (result < 0) {
					foundPermissionsNotGranted = true;
					break;
				}
			}
		}

		// Gives PERMISSIONS_RC only when this request code saw a refusal; any other request code,
		// an empty result array or all grants gives 0.
		if(foundPermissionsNotGranted){
			return PERMISSIONS_RC;
		}
		else {
			return 0;
		}
	}
}
