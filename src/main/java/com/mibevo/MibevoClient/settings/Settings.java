/*
 * Shows the app's settings in one of two layouts and pushes every stored preference into the
 * native configuration. On screens of at least 600dp smallest width (or undefined) that are large
 * or xlarge, with API Honeycomb or later, it shows a category list beside a detail pane of
 * preference fragments. Otherwise it shows a single preference screen and hides categories based
 * on login and the secret-settings extra. In both modes a shared-preferences listener, onPause and
 * fragment switches copy values out through SettingsGroup copy2Config and send web proxy settings
 * to ApplicationJni. In fragment mode the selected category and the current and previous fragment
 * class names survive activity recreation.
 */
package com.mibevo.MibevoClient.settings;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.MessageIDs;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.activities.ActionBarHandler;
import com.mibevo.MibevoClient.webproxy.WebProxyEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Kept in step with login state: onResume finishes the activity after a logout and rebuilds the
 * settings after a login.
 */
public class Settings extends PreferenceActivity {
	protected final String TAG = "Settings";
	/**
	 * Variable to determine whether to include secret settings.
	 */
	boolean showSecrets = false;
	/**
	 * Login state taken in onCreate and compared in onResume; while false, the general category
	 * and the logout menu option are hidden.
	 */
	boolean loggedIn = false;
	ActionBarHandler actionBar;
	
    /**
     * If true, this Activity will use fragmented preferences.
     */
    private boolean useFragments = false;
    
    /**
     * Assigned only in single-screen mode; in fragment mode they stay null so copyPrefs2Config
     * skips them, and each fragment builds its own group instead.
     */
    private SettingsGroupDeveloper developerGroup;
	private SettingsGroupDevices devicesGroup;
	private SettingsGroupGeneral generalGroup;
	private SettingsGroupNetwork networkGroup;
	private SettingsGroupWebProxyManual webProxyManualGroup;
		
	/**
	 * If the intent's boolean extra ARG_SECRETSETTINGS is true, show secret settings like Developer Settings.
	 * See getIntent().getBooleanExtra(String, boolean).
	 */
	public static final String ARG_SECRETSETTINGS="ARGSECRET";

	/**
	 * Parallel to settingCategoryClass: index i holds the title and icon shown in the category
	 * list, while settingCategoryClass[i] holds the fragment class name used as the key into
	 * pfMap. Both start empty so length checks work before setupHeaders runs.
	 */
	private SettingsCategoryAdapter.SettingsValues[] settingCategories = new SettingsCategoryAdapter.SettingsValues[0]; 
	private String[] settingCategoryClass = new String[0]; 
	
	private SettingsCategoryAdapter adapter = null;
	private ListView lv = null;
	private ApplicationJni app = null;
	private SharedPreferences prefs = null;  
	
	/**
	 * Registered application-wide under TAG in onCreate, so any part of the app can close this
	 * screen by sending KILL_APPLICATION.
	 */
	final Handler message_handler = new Handler() {
        public void handleMessage(Message m) {
        	if(m.what == MessageIDs.KILL_APPLICATION) {
        		Log.d(TAG, "got kill application message");
        		finish();
        	}
        }
	};
	
	@Override
   	protected void onCreate(Bundle savedInstanceState) {
		// Created before setupSettings runs, because setupSettings sets the title, animations and
		// menu options on it.
		actionBar = new ActionBarHandler(this);
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate started");
        Intent intent = this.getIntent();
        showSecrets = intent.getBooleanExtra (ARG_SECRETSETTINGS, false);
        app = (ApplicationJni) getApplication();
		app.addApplicationWideMessageHandler(TAG, message_handler);

        loggedIn = app.checkLoginStatus();

	    setupSettings();
        
        // Restore happens only in fragment mode: headers are rebuilt so the adapter exists, then
        // the saved list position is reapplied. The previous fragment is selected first without a
        // backlink, so that selecting the current one with useBacklink true records it as
        // prevFragInfo. For example, a saved NetworkPrefs then WebProxySettingsPrefs brings back
        // the link from Network to Web Proxy Manual.
        if (savedInstanceState != null && this.supportsFragmentedPrefs()){
    		onBuildHeaders(null); // We need to build the Headers
    		if (adapter != null) {
    			int i = savedInstanceState.getInt(STATE_CURRENTPOSITION);
    			adapter.setSelectedPosition(i);
    		} 
    		
            String prevClass = savedInstanceState.getString(STATE_PREVIOUSFRAGMENT);
            String currClass = savedInstanceState.getString(STATE_CURRENTFRAGMENT);
			if (currClass != null){
            	if (prevClass != null){
        			selectPreferenceFragment(prevClass, false);
            	}
                selectPreferenceFragment(currClass, (prevClass != null));
            }
         }
        
        Log.d(TAG, "onCreate ended");
    }
    
    /**
     * The action bar handler gets the key first; only keys it does not consume reach the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	if (actionBar != null && actionBar.onKeyDown(keyCode, event)){
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
	final boolean doSuperOnSaveInstance = false;
	/**
	 * Bundle keys shared by onSaveInstanceState and the restore in onCreate.
	 */
	final String STATE_CURRENTFRAGMENT = "CurrentFragment";
	final String STATE_PREVIOUSFRAGMENT = "PreviousFragment";
	final String STATE_CURRENTPOSITION = "CurrentPosition";
	@Override
	public void onSaveInstanceState(Bundle outState){
		// In fragment mode only the list position and the class names of the detail fragments are
		// written, and the super call is skipped. The previous name is written only when a current
		// one exists, which matches the order onCreate reads them in.
		if (this.supportsFragmentedPrefs()) {
			Log.d(TAG, "onSaveInstanceState Begin");
			
			if (adapter != null) {
				int i = adapter.getSelectedPosition();
				outState.putInt(STATE_CURRENTPOSITION, i);
			}
			
			if (currFragInfo != null){
				outState.putString(STATE_CURRENTFRAGMENT, currFragInfo.className);
				if (prevFragInfo != null){
					outState.putString(STATE_PREVIOUSFRAGMENT, prevFragInfo.className);
				}
			}
			Log.d(TAG, "onSaveInstanceState End");
		} else {
			super.onSaveInstanceState(outState); // Display Prefs
		}
	}
	
    /**
     * Rebuilds the headers for the new configuration. When that produces a new adapter, the old
     * selection is copied over before the list switches to it. In single-screen mode
     * onBuildHeaders returns early, the adapter stays the same and nothing changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig){
    	super.onConfigurationChanged(newConfig);
    	Log.d(TAG, "onConfigurationChanged called");
    	SettingsCategoryAdapter oldAdapter = adapter;
    	this.onBuildHeaders(null);
    	if (lv != null && adapter != null && adapter != oldAdapter) {
    		if (oldAdapter != null) {
    			adapter.setSelectedPosition(oldAdapter.getSelectedPosition());
    		}
    		lv.setAdapter(adapter);
    	}
    }
    
    /**
     * Called from onCreate and again from onResume after a login. It builds the layout for the
     * chosen mode, starts listening for preference changes, pushes the current values once and
     * configures the action bar.
     */
    private void setupSettings(){
    	    
       initializeGlobals();
	    
	   // list of categories
       // preference screen to edit entries
       if (supportsFragmentedPrefs()) {
           setContentView(R.layout.settings_fragment);
           
           // Backlink views form a "previous > current" trail above the detail pane, filled in by
           // selectPreferenceFragment.
           backlinkLayout = (LinearLayout) findViewById(R.id.details_backlink);
           backlinkFrom = (TextView) findViewById(R.id.backlink_from);
           backlinkCurrent = (TextView) findViewById(R.id.backlink_current);
           
	       // In the case of Tablets the ListView will contain the list of settings categories
	       // The Fragment will contain the preference values specific to a particular category
	       lv = (ListView) findViewById(R.id.settings_category_list); // may be null
	       // A click marks the row selected in the adapter and opens the matching fragment without
	       // a backlink. Positions past the end of settingCategoryClass only change the selection.
	       lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
	       {
	           @Override
	           public void onItemClick(AdapterView<?> parent, View v, int position, long arg3)
	           {
	           	Log.d(TAG, "Setting Category List item clicked");
	           	if (lv != null){
		            ((SettingsCategoryAdapter)lv.getAdapter()).setSelectedPosition(position);	           	
		           	if (position < settingCategoryClass.length){
						selectPreferenceFragment(settingCategoryClass[position]);
		           	}
	           	}
	           }
	       });
	       // The adapter is non-null here only if setupHeaders already ran, for example on the
	       // second call after a login.
	       if (adapter != null){
	       	lv.setAdapter(adapter);
	       }
	       
	       // Creates a new map of fragment instances each time, replacing any earlier ones.
	       setupPreferenceFragments();
        } else {
	        // Clears the screen first so that a second call after a login does not inflate every
	        // entry twice.
	        if (getPreferenceScreen() != null) {
	        	getPreferenceScreen().removeAll();
	        }
	        addPreferencesFromResource(R.xml.preferences);
	        setContentView(R.layout.settings);
	        
	        devicesGroup = new SettingsGroupDevices(this);
	        developerGroup = new SettingsGroupDeveloper(this);
	        generalGroup = new SettingsGroupGeneral(this);
	        networkGroup = new SettingsGroupNetwork(this);
	        webProxyManualGroup = new SettingsGroupWebProxyManual(this);
	        // The general category needs a logged-in user, and the developer category appears only
	        // when the intent asked for secret settings.
	        if (!loggedIn){
	        	hideCategory(R.string.settings_key_group_general);
	        }
	
	        if (!showSecrets) {
	        	hideCategory(R.string.settings_key_group_developer);
	        	
	        }
		}
       
        // keep listening for changes in the user's settings
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
                copyPrefs2Config();
            }
        };   
        // Any change to any key re-copies every group and the web proxy settings, not only the
        // changed key.
        prefs.registerOnSharedPreferenceChangeListener(listener);
        // copy current settings to Config
        copyPrefs2Config();
        
		// Back navigation is enabled, and the exit uses zoom_exit, the same animation
		// onBackPressed uses.
		actionBar.setTitle(R.string.settings_menu);
        actionBar.onCreatePost();
		actionBar.setBackActivity(true);
		actionBar.setSchedRoomActive(false);
		actionBar.setAnimations(0, R.anim.zoom_exit);
        if (!loggedIn){
        	actionBar.hideMenuOption(R.id.menubar_options_logout_layout);
        }
    }
    
    private void initializeGlobals(){
        // get the default shared prefs file   
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    }
    
    /**
     * Finds the top-level screen by settings_screen_key and removes the child keyed by resID,
     * whether that child is a category or a nested screen. If either one is missing, nothing is
     * removed.
     */
    private void hideCategory(int resID){
    	PreferenceScreen prefs;
    	prefs = (PreferenceScreen)findPreference(
    			getResources().getString( R.string.settings_screen_key));
    	
    	   if (findPreference(getResources().getString(resID)) instanceof PreferenceCategory) {
		     PreferenceCategory pc = (PreferenceCategory)
		     (findPreference(getResources().getString(resID)));
		     
		     if (prefs != null && pc != null){
		         prefs.removePreference(pc);
		     }
    	   } else if (findPreference(getResources().getString(resID)) instanceof PreferenceScreen) {
    		   PreferenceScreen ps = (PreferenceScreen)
    		   			(findPreference(getResources().getString(resID)));
    		   if (prefs != null && ps != null){
    			   prefs.removePreference(ps);
    		   }
    	   }
    }
    
    /**
     * The entity reads its own values through setFromPreferences, and the result goes straight to
     * the native layer.
     */
    private void updateWebProxy(SharedPreferences sharedPrefs, Context context){
    	    	
		WebProxyEntity pe = new WebProxyEntity(context);
    	pe.setFromPreferences();
    	app.LmiAndroidJniSetWebProxySettings(pe);
    }
    
    /**
     * Copies the groups in a fixed order (network, devices, general, developer, manual proxy) and
     * skips null ones, which is every one in fragment mode. The web proxy update runs every time.
     */
    private void copyPrefs2Config(){
		Log.d(TAG, "in copyPrefs2Config()");
		SharedPreferences sharedPrefs = 
	        	PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (networkGroup != null)
			networkGroup.copy2Config(sharedPrefs);
		if (devicesGroup != null)
			devicesGroup.copy2Config(sharedPrefs);
		if (generalGroup != null)
			generalGroup.copy2Config(sharedPrefs);
		if (developerGroup != null)
			developerGroup.copy2Config(sharedPrefs);
		if (webProxyManualGroup != null)
			webProxyManualGroup.copy2Config(sharedPrefs);
		updateWebProxy(sharedPrefs, this);
		
    }
	
    @Override
    protected void onPause(){
    	super.onPause();
		Log.d(TAG, "begin onPause()");
		// app is set in onCreate; the check keeps onPause from copying when it never was.
		if (app != null){
	    	copyPrefs2Config();
		}
		if (actionBar != null) {
        	actionBar.onPause();
        }
        Log.d(TAG, "end onPause()");
    }

    @Override
    protected void onResume(){
    	super.onResume();
		Log.d(TAG, "begin onResume()");
		// Compares the stored login state with the current one. A logout ends the activity at once
		// and skips the rest. A login rebuilds the settings and, in fragment mode, the headers, so
		// the full header set replaces the network-only one.
		if (loggedIn && !app.checkLoginStatus()) { // log-out option 
	    	finish();
			return;
		} else if (!loggedIn && app.checkLoginStatus()) { // log-in option 
			loggedIn = true;
		    setupSettings();
	        if (useFragments){
		    	this.setupHeaders();	        	
	        }
		}
		if (actionBar != null) {
        	actionBar.onResume();
        }
		// If the remembered row is out of range, for example position 4 when only 3 categories
		// exist, the first category is selected and its fragment shown.
		if (useFragments){
			if (lv!=null && adapter != null){
		    	lv.setAdapter(adapter);
		    	if (adapter != null && settingCategories.length > 0) {
		    		int i = adapter.getSelectedPosition();
		    		if (i <0 || i >= settingCategories.length) {
		    			adapter.setSelectedPosition(0);
						selectPreferenceFragment(settingCategoryClass[0]);
		    		}
		    	}
	        }
		}
		Log.d(TAG, "end onResume()");
    }
    
    /**
	 * Handles when the device back button is pressed. 
	 */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    @Override
	public void onBackPressed(){
        // Closes with the same zoom_exit animation the action bar was given.
        finish();
        this.overridePendingTransition(0, R.anim.zoom_exit);
	}
    
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onBuildHeaders(List<Header> target) {
		Log.d(TAG, "begin onBuildHeaders()");
		if (!this.supportsFragmentedPrefs()) {
			return; 
		}
		setupHeaders();

		Log.d(TAG, "end onBuildHeaders()");
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupHeaders(){
		Log.d(TAG, "begin setupHeaders()");
		Intent intent = this.getIntent();
        showSecrets = intent.getBooleanExtra (ARG_SECRETSETTINGS, false);
		app = (ApplicationJni) getApplication();
		List<Header> hs = new ArrayList<Header>();
        this.loadHeadersFromResource(
        		app.checkLoginStatus()? R.xml.fragmented_headers : R.xml.fragmented_headers_networkonly, hs);
        
        if (!showSecrets){
        	// To disable DeveloperPreferences
        	for (int j = 0; j < hs.size(); j++){
            	Header h = hs.get(j);
            	if (h != null && h.fragment.equals(DeveloperPrefs.class.getName())){
            		hs.remove(j);
            		break;
            	}
        	}
        } 

        this.settingCategories = new SettingsCategoryAdapter.SettingsValues[hs.size()];
        this.settingCategoryClass = new String[hs.size()];
        for (int i = 0; i < hs.size(); i++) {
	    		Header h = hs.get(i);
	    		this.settingCategories[i] = new SettingsCategoryAdapter.SettingsValues();
	    		if (h != null) {
		    		// A literal title wins; otherwise the title resource is resolved.
		    		if (h.title == null){
		    			this.settingCategories[i].title = getString(h.titleRes);
		    		} else {
		    			this.settingCategories[i].title = h.title.toString();
		    		}
		    		// A null header leaves an empty SettingsValues at index i and a null class
		    		// name, so clicking that row opens nothing.
		    		this.settingCategoryClass[i] = h.fragment;
		    		this.settingCategories[i].iconDrawable = getResources().getDrawable(h.iconRes);
	    		}
        }
        
        if (this.settingCategories.length > 0){
            adapter = new SettingsCategoryAdapter(this);
            adapter.setSettingsList(settingCategories);
        }
	    Log.d(TAG, "end setupHeaders()");
	}
	
	/**
	 * Checks the API Level and ScreenSize to determine if this activity should use the
	 * newer FragmentPreferences approach.
	 * @return true if "Headers" and "Fragments" are supported
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private boolean supportsFragmentedPrefs(){
		// Below 600dp the result is always false. At 600dp or more, or when the width is
		// undefined, it needs API Honeycomb or later and a large or xlarge layout. For example, a
		// 360dp phone gives false and a 720dp xlarge tablet gives true. It also stores the result
		// in useFragments, which onResume reads.
		int smallestScreenWidthDp = getResources().getConfiguration().smallestScreenWidthDp;
		if (smallestScreenWidthDp != android.content.res.Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED &&
				smallestScreenWidthDp < 600) {
			useFragments = false;
		} else {
			useFragments = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && 
					(((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                       == Configuration.SCREENLAYOUT_SIZE_LARGE) || 
                       ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                       == Configuration.SCREENLAYOUT_SIZE_XLARGE)));
		}
		return useFragments;
	}
	
	private LinearLayout backlinkLayout;
	private TextView backlinkFrom;
	private TextView backlinkCurrent;
	
	/**
	 * prevFragInfo is set only when a fragment is opened with a backlink; any other selection
	 * clears it.
	 */
	private FragmentInfoMap currFragInfo;
	private FragmentInfoMap prevFragInfo;
	/**
	 * Keyed by fragment class name, the same strings kept in settingCategoryClass and in the saved
	 * state.
	 */
	private Map<String, FragmentInfoMap>pfMap;
	
	// Using App settings on a Tablet should use the PreferencesFragment method

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void selectPreferenceFragment(String key, boolean useBacklink){
		// Nothing happens when the map is empty or the key is already current. An unknown key
		// clears currFragInfo and leaves the pane as it is.
		Log.d(TAG, "start selectPreferenceFragment()");
        if (pfMap != null && pfMap.size() > 0){
        	FragmentInfoMap fragInfo = pfMap.get(key);
        	if (currFragInfo == fragInfo){
        		return;
        	}
        	if (useBacklink){
        		prevFragInfo = currFragInfo;
        	} else {
        		prevFragInfo = null;
        	}
        	currFragInfo = fragInfo;
        	if (fragInfo != null) {
	        	// The outgoing fragment copies its values to the config before it is replaced, so
	        	// edits are not lost when switching categories.
	        	MibevoPreferenceFragment oldFragment = (MibevoPreferenceFragment)getFragmentManager().
				           findFragmentById(R.id.details_fragment);
	        	if (oldFragment != null){
	        		oldFragment.saveValues();
	        	}
	            FragmentTransaction t = this.getFragmentManager().beginTransaction();
	            if (backlinkLayout != null && backlinkFrom != null && backlinkCurrent != null){ // This test is to avoid a NullPointerException
		            if (useBacklink){
		            	backlinkLayout.setVisibility(View.VISIBLE);
		            	// Only entries with a display name, here NetworkPrefs and
		            	// WebProxySettingsPrefs, can appear as the underlined, clickable previous
		            	// link.
		            	if (prevFragInfo != null && prevFragInfo.displayName != null) {
		            		SpannableString content = new SpannableString(prevFragInfo.displayName);
		            		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			            	backlinkFrom.setText(content);
			            	backlinkFrom.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View paramView) {
									// Going back opens the previous fragment without a backlink,
									// which hides the trail again.
									selectPreferenceFragment(prevFragInfo.className);
									
								}
							});
		            	}
		            	if (currFragInfo != null && currFragInfo.displayName != null) {
			            	backlinkCurrent.setText(currFragInfo.displayName);
		            	} 
		            } else {
		            	backlinkLayout.setVisibility(View.GONE);
		            }
	            }
	            // The instance stored in pfMap is reused each time its category is selected.
	            t.replace(R.id.details_fragment, fragInfo.fragment).commit();
        	}
        }
		Log.d(TAG, "end selectPreferenceFragment()");
	}
	
	private void selectPreferenceFragment(String key){
		this.selectPreferenceFragment(key, false);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private class FragmentInfoMap{
		public Fragment fragment;
		public String displayName;
		public String className;
		public FragmentInfoMap(Fragment f, String n, String c){
			fragment = f;
			displayName = n;
			className = c;
		}
	}
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupPreferenceFragments(){
		Log.d(TAG, "start setupPreferenceFragments()");
		pfMap = new HashMap<String, FragmentInfoMap>();
	    
    	Fragment f = new DevicesPrefs();
    	String className = DevicesPrefs.class.getName();
    	pfMap.put(className, new FragmentInfoMap(f, (String) null, className));

    	f = new GeneralPrefs();
    	className = GeneralPrefs.class.getName();
    	pfMap.put(className, new FragmentInfoMap(f, (String) null, className));

    	f = new NetworkPrefs(this);
    	className = NetworkPrefs.class.getName();
    	String displayName =  getResources().getString(R.string.settings_group_network);
    	pfMap.put(className, new FragmentInfoMap(f, displayName, className));

    	f = new SupportPrefs(this);
    	className = SupportPrefs.class.getName();
    	pfMap.put(className, new FragmentInfoMap(f, (String) null, className));
    	
    	f = new WebProxySettingsPrefs();
    	className = WebProxySettingsPrefs.class.getName();
    	pfMap.put(className, new FragmentInfoMap(f, "Web Proxy Manual", className));
    	
    	f = new DeveloperPrefs();
    	className = DeveloperPrefs.class.getName();
    	pfMap.put(className, new FragmentInfoMap(f, (String) null, className));
    	
    	Log.d(TAG, "end setupPreferenceFragments()");
	}
	
	/**
	 * Set in setupSettings; each call replaces it with a new listener and registers that one.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener listener;
	
	/**
	 * Fragment that serves as the Settings General Preferences UI Page
	 *
	 */
	@SuppressLint("ValidFragment")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class GeneralPrefs extends MibevoPreferenceFragment {
		final String TAG = "GeneralPrefs";
		public GeneralPrefs(){
			super();
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState){
			// Both fields must be set before super.onCreate, which inflates fragmentPreferencesID
			// and passes preferenceGroup to setup.
			this.fragmentPreferencesID = R.xml.fragmented_preferences_general;
    		preferenceGroup = new SettingsGroupGeneral((PreferenceActivity)this.getActivity());
    		preferenceGroup.show = true;
			super.onCreate(savedInstanceState);
		}
	}
	
	/**
	 * Fragment that serves as the Settings Devices Preferences UI Page
	 *
	 */
	@SuppressLint("ValidFragment")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class DevicesPrefs extends MibevoPreferenceFragment {
		final String TAG = "DevicesPrefs";
		public DevicesPrefs(){
			super();
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState){
			// Same order as the other fragments: resource and group first, then the base onCreate
			// uses them.
			this.fragmentPreferencesID = R.xml.fragmented_preferences_devices;
    		preferenceGroup = new SettingsGroupDevices((PreferenceActivity)this.getActivity());
    		preferenceGroup.show = true;
			super.onCreate(savedInstanceState);
		}
	}
	
	/**
	 * Fragment that serves as the Settings Network Preferences UI Page
	 *
	 */
	@SuppressLint("ValidFragment")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class NetworkPrefs extends MibevoPreferenceFragment {
		final String TAG = "NetworkPrefs";
		/**
		 * Null when the framework recreates the fragment through the no-arg constructor; the web
		 * proxy link then does nothing.
		 */
		Settings settings = null;
		public NetworkPrefs(){
			super();
		}
		public NetworkPrefs(Settings s){
			super();
			settings  = s;
		}
		@Override
		public void onCreate(Bundle savedInstanceState){
			this.fragmentPreferencesID = R.xml.fragmented_preferences_network;
    		preferenceGroup = new SettingsGroupNetwork((PreferenceActivity)this.getActivity());
    		preferenceGroup.show = true;
			super.onCreate(savedInstanceState);
		}
		
		@Override
		public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference){
			// Clicking the web proxy entry opens the manual proxy fragment in the detail pane,
			// with a backlink to Network, and consumes the click. Other clicks refresh the group's
			// displayed entries with this fragment attached, then go to the base, which also
			// updates the group's settings.
			String key = preference.getKey();
			String webProxyKey = this.getString(R.string.settings_key_webproxy_settings);
			if (key != null && webProxyKey != null){
				Log.d(TAG, "Tree Click: key=" + key);
			
	    		if (key.equals(webProxyKey)){
	        		if (settings != null){
	        			settings.selectPreferenceFragment(WebProxySettingsPrefs.class.getName(), true);
	        		}
	    			return true;
	    		}
			}
			this.preferenceGroup.setFragment(this);
			this.preferenceGroup.refreshDisplayed();
			this.preferenceGroup.setFragment(null);
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}
	}
	
	/**
	 * Fragment that serves as the Settings Support Preferences UI Page
	 *
	 */
	@SuppressLint("ValidFragment")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class SupportPrefs extends MibevoPreferenceFragment {
		final String TAG = "SupportPrefs";
		
		Settings settings = null;
		public SupportPrefs(){
			super();
		}
		/**
		 * Constructor used by setupPreferenceFragments; the framework uses the no-arg one, which
		 * leaves settings null.
		 */
		public SupportPrefs(Settings s){
			super();
			settings  = s;
		}
		@Override
		public void onCreate(Bundle savedInstanceState){
			this.fragmentPreferencesID = R.xml.fragmented_preferences_support;
    		preferenceGroup = new SettingsGroupSupport((PreferenceActivity)this.getActivity());
    		preferenceGroup.show = true;
			super.onCreate(savedInstanceState);
		}
		
		@Override
		public boolean onPreferenceTreeClick(
				PreferenceScreen preferenceScreen, Preference preference){
			preference.getKey();
			
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}
	}
	
	/**
	 * Fragment that serves as the Settings Web Proxy Settings Preferences UI Page
	 *
	 */
	@SuppressLint("ValidFragment")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class WebProxySettingsPrefs extends MibevoPreferenceFragment {
		final String TAG = "WebProxySettingsPrefs";
		
		public WebProxySettingsPrefs(){
			super();
		}
		@Override
		public void onCreate(Bundle savedInstanceState){
			this.fragmentPreferencesID = R.xml.fragmented_preferences_webproxy_settings;
    		// The group reads and writes the manual proxy preferences, which copyPrefs2Config in
    		// turn hands to the native layer.
    		preferenceGroup = new SettingsGroupWebProxyManual((PreferenceActivity)this.getActivity());
    		preferenceGroup.show = true;
			super.onCreate(savedInstanceState);
		}
	}
	
	/**
	 * Fragment that serves as the Settings Developer Preferences UI Page
	 *
	 */
	@SuppressLint("ValidFragment")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class DeveloperPrefs extends MibevoPreferenceFragment {
		final String TAG = "DeveloperPrefs";
		public DeveloperPrefs(){
			super();
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState){
			this.fragmentPreferencesID = R.xml.fragmented_preferences_developer;
    		// Reachable only through pfMap or restored state, since the developer header is hidden
    		// unless secrets were requested.
    		preferenceGroup = new SettingsGroupDeveloper((PreferenceActivity)this.getActivity());
    		preferenceGroup.show = true;
			super.onCreate(savedInstanceState);
		}
	}
	
	/**
	 * Fragment that serves as the base class upon which all the other Preferences Fragments are based.
	 *
	 */
	@SuppressLint("ValidFragment")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class MibevoPreferenceFragment extends PreferenceFragment {
		protected String TAG = "MibevoPrefs";
		/**
		 * Defaults used when a subclass sets nothing.
		 */
		protected int fragmentPreferencesID = R.xml.fragmented_preferences_general;
		protected int fragmentLayoutID = R.layout.settings_fragment_list;
		protected SettingsGroup preferenceGroup = null;
		
		@Override
		public void onCreate(Bundle savedInstanceState){
			super.onCreate(savedInstanceState);
			Log.i (TAG, "Arguments: " + this.getArguments());
			
   			this.addPreferencesFromResource(fragmentPreferencesID);
   			this.setup();
		}

		/**
		 * Refreshes the displayed entries before init, then detaches the group from the fragment.
		 */
		public void setup(){
			if (preferenceGroup != null){
   			   preferenceGroup.setFragment(this);
   			   preferenceGroup.refreshDisplayed();
   			   preferenceGroup.init();
			   preferenceGroup.setFragment(null);
			}
		}
		
		
		/**
		 * Called by selectPreferenceFragment before this fragment is replaced. It returns false,
		 * without copying, when there is no group.
		 */
		public boolean saveValues(){
			SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
			if (s != null && preferenceGroup != null){
				preferenceGroup.setFragment(this);
				preferenceGroup.copy2Config(s);
				preferenceGroup.setFragment(null);
				return true;
			}
			return false;
		}
		
		@Override
		public void onDestroy(){
			super.onDestroy();
			Log.d(TAG, "onDestroy");
		}
		
		@Override
		public void onStart(){
			super.onStart();
			Log.d(TAG, "onStart");
		}
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
			// Define the xml containerID for the fragment --> this provides extra control over the Layout of the fragment
    		View view = inflater.inflate(fragmentLayoutID, null); 
	
    		return view;
		}
		@Override
		public boolean onPreferenceTreeClick (PreferenceScreen preferenceScreen, Preference preference){
			if (preferenceGroup != null){
				preferenceGroup.updateSettings();
			}
			return super.onPreferenceTreeClick(preferenceScreen, preference);			
		}
	}
}
