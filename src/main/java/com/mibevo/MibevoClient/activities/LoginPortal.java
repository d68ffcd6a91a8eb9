/*
 * Lets the user type or pick a portal, asks the native layer which sign-in method that portal
 * uses, and opens the matching login screen. Continue checks the text and the network, calls
 * LmiAndroidJniGetLoginType and shows a progress dialog. The answer comes back later as a
 * LOGIN_TYPE message to message_handler, which onCreate registers application-wide under TAG.
 * goLoginPage then saves the portal and type and replaces this activity with Login or LoginWeb,
 * reading the portal field that carried the entered text across that wait. A drop-down of past
 * portals from the native history opens from the history button and closes on taps on the logo,
 * background, action bar or portal field.
 */
package com.mibevo.MibevoClient.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.MessageIDs;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.gui.CustomDialog;
import com.mibevo.MibevoClient.gui.CustomDialogBase;
import com.mibevo.MibevoClient.gui.CustomProgress;
import com.mibevo.MibevoClient.settings.SettingsStatic;
import com.mibevo.MibevoClientLib.PortalHistoryEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity provides the User Interface for entering the Portal for a sign-in.
 * Since each portal will require different sign-in criteria, this must be the first step in the process for signing in to MibevoClient.
 * 
 */
public class LoginPortal extends LoginProcessing implements AdapterView.OnItemSelectedListener
{

    private static final String TAG = LoginPortal.class.getSimpleName();
    /**
     * Rebuilt from a fresh history read every time the history button is pressed.
     */
    private ArrayAdapter<String> PHAdapter;
    
    protected ApplicationJni app;
    
    /**
     * Set from the intent extra, a history pick or Continue; goLoginPage reads it after the native
     * reply, so it must still hold the submitted portal then.
     */
    String portal = null;
    TextView portalTextView;
    
    LinearLayout historyLayout;
    ListView lvHistory;
    ImageView showHistoryImage;
    LinearLayout showHistoryLayout;
    RelativeLayout loginBackground;
        
    // portal login types
    public static final int LOGIN_TYPE_PORTAL = 1;
    /**
     * Values compared with the arg1 of a LOGIN_TYPE message in goLoginPage.
     */
    public static final int LOGIN_TYPE_FACEBOOK_OAUTH2_CLIENT = 2;
    public static final int LOGIN_TYPE_SAML_BROWSER = 3;
    public static final int LOGIN_TYPE_CAC = 3;
    
    /**
     * Receives messages sent to all registered handlers; it stays registered until exitApplication
     * removes it by TAG.
     */
    final Handler message_handler = new Handler()
    { 
        @Override
        public void handleMessage(Message msg) 
        {
            switch (msg.what)
            {
                case MessageIDs.KILL_APPLICATION:
                    Log.d(TAG, "got kill application message");
                    exitApplication(TAG, MessageIDs.ACTIVITYRESULT_WASKILLED);
                    break;
                case MessageIDs.LOGIN_TYPE:
                    Log.d(TAG, "got logintype: " + msg.arg1);
                    // arg1 carries the login type reported for the portal sent from
                    // onContinueButtonClick.
                    goLoginPage(msg.arg1);
                    break;
            }
        }
    };
    
    CustomProgress progress = null;
    CustomDialog invalidPortalDialog = null;
    
    /**
     * Toggles the history list, first rebuilding its contents from the native history with the URL
     * scheme stripped for display.
     */
    private View.OnClickListener historyButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            
            String portalHistory[] = null;
            if (app != null) {
                PortalHistoryEntity[] phEntities = app.LmiAndroidJniGetPortalHistory();
                if (phEntities.length > 0) {
                    portalHistory = new String[phEntities.length];
                    for (int k = 0; k < phEntities.length; k++) {
                        String portal = phEntities[k].getServer().toLowerCase();
                        if (portal.startsWith("http://")) {
                            portalHistory[k] = phEntities[k].getServer().substring(7);
                        } else {
                            if (portal.startsWith("https://")) {
                                portalHistory[k] = phEntities[k].getServer().substring(8);
                            } else {
                                portalHistory[k] = phEntities[k].getServer();
                            }
                        }
                    }
                }
            }
            
            // With no history the list stays hidden and the button is disabled, so there is
            // nothing to open.
            if (portalHistory == null || portalHistory.length == 0) {
                historyLayout.setVisibility(View.GONE);
                showHistoryLayout.setEnabled(false);
                return;
            }
            
            showHistoryLayout.setEnabled(true);
            List<String> portalList = new ArrayList<String>();
            for(int i = 0; i < portalHistory.length; i++) {
                portalList.add(portalHistory[i]);
            }

            PHAdapter = new ArrayAdapter<String>(LoginPortal.this,
                    R.layout.portal_history, portalList);
            lvHistory.setAdapter(PHAdapter);
    
            // Opens the list when it is hidden and closes it otherwise, so the same button acts as
            // a toggle.
            if (historyLayout.getVisibility() == View.GONE) {
                makeHistoryActive(true);
            } else {
                makeHistoryActive(false);
            }
        }
    };

    /**
     * Attached to the logo and the background so that a tap outside the list closes it.
     */
    View.OnClickListener closeHistoryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            actionBar.onTouchEvent(null);
            if (isHistoryActive()) {
                makeHistoryActive(false);
            }
        }
    };

    /**
     * Returns true when it has used the press to close the history list, and false to let the
     * action bar handle the button.
     */
    ActionBarHandler.OnClickListener actionBarClickListener = new ActionBarHandler.OnClickListener() {
        @Override
        public boolean onClick(int button) {
            if (isHistoryActive()) {
                makeHistoryActive(false);
                return true;
            } 
            return false;
        }
    };
 

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate Begin");
        app = (ApplicationJni) getApplication();
        // A restored instance whose application state is still UNKNOWN ends at once, before the
        // handler is registered or the layout is set.
        if (savedInstanceState != null) {
            // app was restarted
            if (app.getAppState() == ApplicationJni.AppStates.UNKNOWN) {
                // must restart - back to main
                finish();
                return;
            }
        }

        // Registered here so replies to requests made from this screen reach message_handler;
        // exitApplication removes it under the same TAG.
        app.addApplicationWideMessageHandler(TAG, message_handler);
        
        setContentView(R.layout.login_portal);
        
        portalTextView = (EditText)findViewById(R.id.portal_edit);
        
        // Reopens the web proxy prompt if it was showing when the state was saved.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("WebProxyVisible")) {
                getWebProxyAuthentication();
            }
        }
        
        if (getIntent().getExtras() != null)
        {
            // A portal passed by the caller fills in both the text field and the portal field.
            portal = getIntent().getExtras().getString("ExtraPortal");
            if (portal != null)
            {
                
                portalTextView.setText(portal);
            }
        }

        super.hideMenuOption(R.id.menubar_options_logout);
        
        super.onCreatePost();
        
        super.hideMenuOption(R.id.menubar_options_logout_layout);
        
        actionBar.setOnClickListener(actionBarClickListener);
        
        historyLayout = (LinearLayout)findViewById(R.id.history_list_layout);
        lvHistory = (ListView)findViewById(R.id.history_list);
        // A pick reads the history again and indexes it by row position, relying on the same order
        // as when the list was filled; the bounds check skips positions beyond the current
        // history.
        lvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long itemId) {
                TextView tv;

                if (app != null) {
                    PortalHistoryEntity[] phEntitys = app.LmiAndroidJniGetPortalHistory();
                    if (phEntitys.length > pos) {
                        tv = (TextView)findViewById(R.id.portal_edit);
                        String portal = phEntitys[pos].getServer().toLowerCase();
                        
                        if (portal.startsWith("http:")) {
                            LoginPortal.this.portal = phEntitys[pos].getServer().substring(7);
                        } else {
                            if (portal.startsWith("https:")) {
                                LoginPortal.this.portal = phEntitys[pos].getServer().substring(8);
                            } else {
                                LoginPortal.this.portal = phEntitys[pos].getServer();
                            }
                        }
                        tv.setText(LoginPortal.this.portal);
                    }
                }
                
                // hide history
                makeHistoryActive(false);
            }
        });
        
        showHistoryLayout = (LinearLayout)findViewById(R.id.portal_history_button_layout);
        showHistoryLayout.setOnClickListener(historyButtonClick);

        showHistoryImage = (ImageView)findViewById(R.id.portal_history_button_image);
        
        ImageView loginLogo = (ImageView) findViewById(R.id.login_logo);
        if (loginLogo != null) {
            loginLogo.setOnClickListener(closeHistoryListener);
        }

        loginBackground = (RelativeLayout)findViewById(R.id.login_background);
        if (loginBackground != null) {
            loginBackground.setOnClickListener(closeHistoryListener);
        }

        // Disables the history button from the start when there is no history.
        setHistoryButtonState();        
    }

    
    // Continue button on Portal screen: pressed, begin login process.
    public void onContinueButtonClick(View v)
    {
        // The portal is trimmed and lower-cased before use, so "  Abc " is sent as "abc".
        portal = portalTextView.getText().toString();
        portal = portal.trim().toLowerCase();

        // Blank input never reaches the native call.
        if (portal.length() == 0) {
            showInvalidPortalDialog();
            return;
        }
        
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing active network, or one that is not available or not connected, stops here with
        // a message and no request is sent.
        if (connectivityManager.getActiveNetworkInfo() == null ||
                !connectivityManager.getActiveNetworkInfo().isAvailable() ||
                !connectivityManager.getActiveNetworkInfo().isConnected()) {
            showMessage(getString(R.string.app_name), getString(R.string.message_error_networkunavailable));
            
            return;
        }
        
        setWebProxyOSSettings();
        // Nothing is returned here; the login type arrives later as a LOGIN_TYPE message that is
        // handled by goLoginPage.
        app.LmiAndroidJniGetLoginType(portal);
        showConnectingProgress();    
        
        // clicking of continue button means user wants to try again
        SettingsStatic.clearShowInvalidPortal(this);
    }
    
    /**
     * Runs on the LOGIN_TYPE reply: it closes the progress dialog, then either stores the portal
     * with its type and switches screens, or shows the invalid portal dialog and leaves this
     * screen open.
     */
    private void goLoginPage(int msgParam) {
        //  Launch user interface to continue portal based sign in
        int nextScreen = msgParam;
        dismissConnectingProgress();
        
        // Not loaded from preferences, so the save below also writes its empty user and password
        // fields.
        LoginCredentials lc = new LoginCredentials(LoginPortal.this);
        if (nextScreen == LOGIN_TYPE_PORTAL) {
            // Let's do proceed to normal login interface for portal login
            Log.d(TAG, "start normal login");
            // An empty type string marks the normal portal login, while the SAML branch stores
            // "saml".
            lc.setLoginTypeCredentials(portal, "");
            
            Intent it = new Intent(this, Login.class);
            it.putExtra("ExtraPortal", portal);
            // Login hands its result to the activity that started this one, when it ends.
            it.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            this.startActivity(it);
            
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            // Finishing removes this screen, so the new login screen takes its place rather than
            // sitting on top of it.
            finish();
        } else if (nextScreen == LOGIN_TYPE_SAML_BROWSER) {
            // Let's do proceed to saml browser interface for portal login
            Log.d(TAG, "start LoginWeb");
            lc.setLoginTypeCredentials(portal, "saml");
            
            Intent it = new Intent(this, LoginWeb.class);
            it.putExtra("ExtraPortal", portal);
            it.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            this.startActivity(it);
            
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            finish();
        } else if ((nextScreen == LOGIN_TYPE_FACEBOOK_OAUTH2_CLIENT) || (nextScreen == LOGIN_TYPE_CAC)){
            Log.d(TAG, "LOGIN_TYPE_FACEBOOK_OAUTH2_CLIENT or LOGIN_TYPE_CAC");
            showInvalidPortalDialog();
        } else {
            Log.e(TAG, "LOGIN TYPE ERROR");
            showInvalidPortalDialog();
        }
    }
      
    @Override
    public void onBackPressed()
    {
        // Back leaves the sign-in flow, and the KILLAPPLICATION result goes back to the activity
        // that started this one.
        exitApplication(TAG, MessageIDs.ACTIVITYRESULT_KILLAPPLICATION);
    }
    
    /**
     * Unregisters the handler stored under caller, then finishes with the given result code; both
     * KILL_APPLICATION and Back pass TAG, so this screen's own handler is removed.
     */
    @Override
    protected void exitApplication(String caller, int result)
    {
        Log.d(TAG, "exitApplication Begin");
        if (caller != null) {
            Log.d(TAG, "exitApplication: called from " + caller);
            if (app != null) {
                app.removeApplicationWideMessageHandler(caller);
            }
        }
        
        setResult(result);
        finish();
        Log.d(TAG, "exitApplication End");
    }
    
    /**
     * Cancelling only closes the dialog; the native request goes on, so a later LOGIN_TYPE reply
     * still runs goLoginPage.
     */
    private void showConnectingProgress() {
        
        progress = new CustomProgress(this, getString(R.string.portaldialog_connecting));
        progress.setCancelable(true);

        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {    
            @Override
            public void onCancel(DialogInterface arg0) {
                // drop the dismiss listener once cancelled
                if(progress != null) {
                    progress.setOnDismissListener(null);
                }
            }
        });
        progress.show();
    }
    
    /**
     * Does nothing when no dialog is held; the field is cleared so that the next request creates a
     * new dialog.
     */
    private void dismissConnectingProgress() {
        if (progress != null) {
            progress.setOnDismissListener(null);
            progress.dismiss();
            progress = null;
        }
    }
    
    /**
     * Builds a new dialog on each call; its OK button dismisses it and clears the field.
     */
    private void showInvalidPortalDialog()
    {
        invalidPortalDialog = new CustomDialog(this);
        invalidPortalDialog.setMessage(R.string.login_invalid_portal);
        invalidPortalDialog.setTitle(R.string.app_name);
        invalidPortalDialog.setPositiveButton(R.string.general_ok_button, new CustomDialogBase.OnClickListener()
        {
            public void onClick()
            {
                dismissInvalidPortalDialog();
            }
        });
        
        invalidPortalDialog.show();
 
    }

    private void dismissInvalidPortalDialog()
    {
        if(invalidPortalDialog != null)
        {
            invalidPortalDialog.dismiss();
            invalidPortalDialog = null;
        }
    }
    
    //************************************************************************
    //* Method:     	setListViewHeightBasedOnChildren
    //* Description: sizes the list to the total height of its items
    //* @param listView - ListView
    //* Returns:  Nothing
    //************************************************************************/
    private void setListViewHeightBasedOnChildren(ListView listView) {
        // The cast needs an ArrayAdapter, which is what the history list is given.
        ArrayAdapter adapter = (ArrayAdapter) listView.getAdapter();
        if (adapter == null) {
            // pre-condition
            return;
        }
        int totalHeight = 0;
        // Each item is measured at no more than the list's current width and with unlimited
        // height, so text that wraps counts in full.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                View.MeasureSpec.AT_MOST);
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // The height is the sum of the item heights plus one divider between each pair: three
        // 40-pixel rows with 2-pixel dividers give 120 + 2 × 2 = 124.
        params.height = totalHeight
                + (listView.getDividerHeight() * (adapter.getCount() - 1));
        // Sized to fit every row, the list shows all entries at once instead of scrolling inside
        // its own bounds.
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

// ************************************************************************
// * Method: onTouchEvent
// * Description: Called when a new motion event is generated.
// * Closes the portal history list if it is shown.
// * Parameters: MotionEvent
// * Returns: boolean
// ************************************************************************/
@Override
public boolean onTouchEvent(MotionEvent event)
{
    // While the list is shown, a touch elsewhere only closes it and is consumed.
    if (isHistoryActive()) {
        makeHistoryActive(false);
        return true;
    } else {
        return super.onTouchEvent(event);
    }
}

//************************************************************************
//* Method:    setHistoryButtonState 
//* Description: enables the history button only if there is portal history
//* Returns:  Nothing
//************************************************************************/
private void setHistoryButtonState() {
    // Looks the button up again if the field is not set yet; if the view is missing, the state is
    // left unchanged.
    if (showHistoryLayout == null) {
        showHistoryLayout = (LinearLayout)findViewById(R.id.portal_history_button_layout);
    }
    if (showHistoryLayout != null) {
        PortalHistoryEntity[] phEntitys = app.LmiAndroidJniGetPortalHistory();
        // A null or empty history disables the button.
        if (phEntitys == null || phEntitys.length == 0) {
            showHistoryLayout.setEnabled(false);
        } else {
            showHistoryLayout.setEnabled(true);
        }
    }
}

//************************************************************************
//* Method:    isHistoryActive 
//* Description: true if the portal history list is shown
//* Returns:  boolean
//************************************************************************/
private boolean isHistoryActive() {
    // The visibility of historyLayout is the only record of whether the list is open.
    return (historyLayout.getVisibility() == View.VISIBLE);
}

//************************************************************************
//* Method:  makeHistoryActive   
//* Description: shows or hides the portal history list
//* Returns:  Nothing
//************************************************************************/
private void makeHistoryActive(boolean active) {
    // Opening sizes the list to its rows, flips the arrow icon, hides the soft keyboard and makes
    // a tap on the portal field close the list; closing resets the icon, the visibility and the
    // field's listener.
    if (active) {
        showHistoryImage.setImageResource(R.drawable.arrow_up);
        this.setListViewHeightBasedOnChildren(lvHistory);
        historyLayout.setVisibility(View.VISIBLE);
        
        // hide the keyboard
        InputMethodManager imm = (InputMethodManager)getSystemService(
            Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(portalTextView.getWindowToken(), 0);
        
        portalTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginPortal.this.makeHistoryActive(false);
            }
        });
    } else {
        showHistoryImage.setImageResource(R.drawable.arrow_down);
        historyLayout.setVisibility(View.GONE);
        portalTextView.setOnClickListener(null);
    }
} 

    
    /**
     * Both selection callbacks just close the history list.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
        long id) {
        makeHistoryActive(false);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        makeHistoryActive(false);
    }
    
    
}
