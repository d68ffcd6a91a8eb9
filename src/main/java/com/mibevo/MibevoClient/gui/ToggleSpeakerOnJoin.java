/*
 * An image view that acts as a toggle for whether the speaker is turned on when joining. It reads
 * a boolean preference, which counts as on when it is missing, and shows an on or off icon. A
 * click flips the stored value, commits it, passes it to the application object and redraws.
 * Unlike the camera and microphone toggles it checks no hardware, so it never hides itself.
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

public class ToggleSpeakerOnJoin extends ImageView {
	
	private static String TAG = "ToggleSpeakerOnJoin";
	SharedPreferences prefs;
	private String joinKey;
	Context context;
	ApplicationJni app;
		
	public ToggleSpeakerOnJoin(Context curContext, AttributeSet attrs) {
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
		joinKey = curContext.getString(R.string.settings_key_enablespeakeronjoin);
		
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
    	// from being read.
    	if (app == null)
    		return;

    	if (prefs.getBoolean(joinKey, true))
        	this.setImageResource(R.drawable.tb_speaker_on); 
        else
        	this.setImageResource(R.drawable.tb_speaker_off); 
    }  

	private View.OnClickListener toggleButtonClick  = new View.OnClickListener() 
	{
	    public void onClick (View v) 
	    {
	    	Log.d(TAG, "toggle button click");
	    	// The default true matches setButton, so on a fresh install the first click stores
	    	// false.
	    	boolean enableAutoEnable = !prefs.getBoolean(joinKey, true);
	    	
	    	prefs.edit().putBoolean(joinKey, enableAutoEnable).commit();
    		app.setSpeakerAutoEnabled(enableAutoEnable);
    		setButton();
	    }
	};	
}
