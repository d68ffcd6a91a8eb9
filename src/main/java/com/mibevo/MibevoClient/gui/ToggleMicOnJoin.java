/*
 * An image view that acts as a toggle for whether the microphone is turned on when joining. It
 * reads a boolean preference, which counts as on when it is missing, and shows an on or off icon.
 * A click flips the stored value, commits it, passes it to the application object and redraws. The
 * view hides itself when the device reports no microphone. setButton runs at construction and on
 * every window focus change, so the icon follows changes made elsewhere.
 */
package com.mibevo.MibevoClient.gui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.entities.DeviceInfo;

public class ToggleMicOnJoin extends ImageView {
	
	private static String TAG = "ToggleMicOnJoin";
	SharedPreferences prefs;
	private String joinKey;
	Context context;
	ApplicationJni app;
		
	public ToggleMicOnJoin(Context curContext, AttributeSet attrs) {
		super(curContext, attrs);
		
		// In the layout editor setup stops after these lines, so prefs, joinKey and app all stay
		// null there.
		prefs = null;
		joinKey = null;
		
		// Skip the setup in edit mode
		if (isInEditMode())
			return;
		
		context = curContext;
	
		setOnClickListener(toggleButtonClick);
		
		app = ApplicationJni.getAppObject();
		prefs = PreferenceManager.getDefaultSharedPreferences(curContext);
		joinKey = curContext.getString(R.string.settings_key_enablemicrophoneonjoin);
		
		setButton();
	}
	
	@Override
    public void onWindowFocusChanged(boolean gainFocus) 
	{
		setButton();
    }
	
    private void setButton() 
    {
    	// app is null only when setup was skipped, so this guard keeps the null prefs and joinKey
    	// from being read in the layout editor.
    	if (app == null)
    		return;
    	
    	// Check for a microphone
		if (false == DeviceInfo.hasMicrophone())
		{
			setVisibility(View.GONE);
			return;
		}
		else
			setVisibility(View.VISIBLE);

		if (prefs.getBoolean(joinKey, true))
        {
        	this.setImageResource(R.drawable.tb_mic_on); 
        }
        else
        {
        	this.setImageResource(R.drawable.tb_mic_off); 
        }
    }  

	private View.OnClickListener toggleButtonClick  = new View.OnClickListener() 
	{
	    public void onClick (View v) 
	    {
	    	Log.d(TAG, "toggle button click");
	    	// The default true matches setButton, so on a fresh install the first click stores
	    	// false.
	    	boolean enableAutoEnable = !prefs.getBoolean(joinKey, true);
	    	
	    	// commit writes the value to storage before the application object is told.
	    	prefs.edit().putBoolean(joinKey, enableAutoEnable).commit();
    		app.setMicrophoneAutoEnabled(enableAutoEnable);
    		setButton();
	    }
	};	
}
