/*
 * Reports whether the device has an active network that is both available and connected, using the
 * system ConnectivityManager; a null active network counts as not connected.
 */
package com.mibevo.MibevoClient;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetworkConnection {

	public static boolean checkInternetConnection(Context ctx) {
		
		boolean isConnected;
		ConnectivityManager conMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		isConnected = (conMgr.getActiveNetworkInfo() != null && 
				conMgr.getActiveNetworkInfo().isAvailable() && 
				conMgr.getActiveNetworkInfo().isConnected());
		
		return isConnected;
	}

}
