/*
 * Gives activities the same top menubar: an options slide-out, a scheduled-room calendar panel, a
 * back button, a title, an unsupported-portal banner and a network warning, all found by id in the
 * host activity's layout. The host builds the handler before setContentView, because the
 * constructor requests a title-less window. Once the layout is inflated, it calls onCreatePost to
 * look up the views, attach this object as their click listener and apply any flags set earlier.
 * The host forwards key, touch, pause, resume and save-state callbacks, and onClick and onKeyDown
 * both use shared show/hide helpers that track each panel's state only through view visibility.
 * Through the two nested interfaces a host can take clicks first and learn when a panel covers its
 * content.
 */
package com.mibevo.MibevoClient.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.NetworkWarning;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.scheduledroom.CalendarInterface;
import com.mibevo.MibevoClient.scheduledroom.SchedRoomListAdapter;
import com.mibevo.MibevoClient.settings.Settings;
import com.mibevo.MibevoClient.settings.SettingsStatic;
import com.mibevo.MibevoClient.widget.WidgetInvite;
import com.mibevo.MibevoClient.widget.WidgetSchedule;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class enables all the activities in this app to display a consistent menubar layout. It encapsulates all
 * the interfaces required to display and hide the Options menu and it's slide-out items.
 * <p>
 * To use this class in an activity include <i>action_bar.xml</i> in the XML layout using :
 * <p>
 * <i>
 * <include layout="@layout/action_bar" />
 * <p>
 * Then create an object of this class in your activity and copy the gesture events from the onXXX methods below
 * using :
 * <p>
 * ActionBarHandler handler = new ActionBarHandler(this);
 * <p>
 * ...
 * <p>
 *            public boolean onKeyDown(int keyCode, KeyEvent event) {
 *            if (handler.onKeyDown(keyCode, event) == true)
 * return true;
 * return super.onKeyDown(keyCode, event);
 * }
 * <p>
 * If your activity overrides the various dispatching gesture functions, you'll need to override
 * them as well and provide your handling.
 * </i>
 */
public class ActionBarHandler implements View.OnClickListener {
    private static final String TAG = "ActionBarHandler";
    /**
     * All view fields below stay null until onCreatePost runs, and each stays null if the layout
     * lacks that id, so every use checks for null first.
     */
    private LinearLayout optionsButton; // A tappable image which triggers the menu item slide-out
    //   - Can be an object or use SetVisibility to hide even the item
    private RelativeLayout optionsBackground; // A tappable image for when the menu item slide-out is visible
    //   - Should be an object - hides with SetVisibility
    private LinearLayout coverallBackground; // A tappable layout custom designed to cover the full screen
    //   - Should be an object - hides with SetVisibility
    private LinearLayout optionsLayout; // Tappable menu slide-out items
    /**
     * Panel holding the scheduled-room calendar; its visibility alone says whether that panel is
     * open.
     */
    private RelativeLayout schedroomBackground;
    private LinearLayout schedroomLayout;
    /**
     * Toggle for the scheduled-room panel; set to null whenever setSchedRoomActive hides the
     * feature, so show/hide then skip its selected state.
     */
    private LinearLayout schedroomButton;
    private LinearLayout schedroomStartButton;
    private LinearLayout titleBackground;
    private LinearLayout unsupportedPortal;
    private TextView schedroomDivider;
    private TextView schedroomCalHdr;
    private TextView schedroomCalHdrDivider;
    private TextView titleText;
    private LinearLayout backButton; // A tappable image & text which closes & restores the originator layout
    private ImageView backIcon; // The back icon on the top of the screen
    private ListView lvCalendar;
    Activity activity;
    ApplicationJni app;
    /**
     * Set by the host via setOnClickListener; consulted before any default click handling.
     */
    OnClickListener childOnClickListener = null;
    /**
     * Told to stop touch handling when a panel opens and to resume it when the panel closes.
     */
    OnOptionsVisible childOnOptionsVisible = null;
    /**
     * These flags may be set before onCreatePost; onCreatePost re-applies backActive,
     * inviteActive, scheduleroomActive and titleString to the views it finds.
     */
    private boolean backActive = false;
    private boolean scheduleroomActive = true;
    /**
     * Only ever compared in updateSchedRoomPortalSupport; with its initial false, that comparison
     * holds whenever the app reports schedroom capability.
     */
    private boolean portalFeatureSchedRoom = false;
    private String titleString = null;
    private boolean inviteActive = false;
    /**
     * The back transition uses these only while useAnimation is true, which setAnimations turns on
     * and clearAnimations turns off.
     */
    private int enterAnim = R.anim.fadein, exitAnim = R.anim.fadeout;
    private boolean useAnimation = false;
    /**
     * When true, opening Settings adds the ARGSECRET extra.
     */
    public boolean showSecretSettings = false;
    final String STATE_NETWORKWARNING = "NetworkState";
    final String STATE_LOGOUTDIALOGVISIBLE = "LogoutVisible";
    /**
     * Set in onPause when the logout dialog was showing, written to the bundle by
     * onSaveInstanceState, then cleared so a later save does not report it again.
     */
    private boolean logoutVisibleAtPause = false;
    private LogoutPrompt logoutDialog;
    private NetworkWarning networkWarning;
    /**
     * True only between a constructor that received a saved bundle and the end of the next
     * onCreatePost, so the saved network warning is restored once.
     */
    protected boolean savedInstanceSet;
    private boolean savedNetworkWarning;
    SchedRoomListAdapter calAdapter;

    /**
     * Must run before the activity calls setContentView, since Android rejects
     * requestWindowFeature once content has been added.
     */
    public ActionBarHandler(Activity activity) {

        this.activity = activity;

        // Assumes the application object is an ApplicationJni; any other type fails this cast.
        app = (ApplicationJni) activity.getApplication();

        logoutDialog = new LogoutPrompt(activity, app);

        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public ActionBarHandler(Activity activity, Bundle savedInstanceState) {

        // Reuses the plain constructor, so the same before-setContentView rule applies.
        this(activity); /* Invoke the regular Constructor */

        /* Check to see if the warning was on before the orientation change */
        if (savedInstanceState != null) {
            savedInstanceSet = true;
            // Only stored here; networkWarning does not exist until onCreatePost, which applies
            // this value near its end.
            savedNetworkWarning = savedInstanceState.getBoolean(STATE_NETWORKWARNING);
            // Reopens the logout prompt that onPause hid before the state was saved.
            if (savedInstanceState.getBoolean(STATE_LOGOUTDIALOGVISIBLE))
                showLogoutMessage();
        } else {
            savedInstanceSet = false;
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }


    /* Called on orientation change for example */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Needs onCreatePost to have run first, because networkWarning is only created there.
        Log.d(TAG, "onSaveInstanceState Begin");

        /* Save off Logout prompt visible */
        savedInstanceState.putBoolean(STATE_LOGOUTDIALOGVISIBLE, logoutVisibleAtPause);
        /* Once saved since this state is being saved don't act on this again as this value maybe re-used on non-orientation chagnes */
        logoutVisibleAtPause = false;

        /* Save off Network Warning status */
        savedInstanceState.putBoolean(STATE_NETWORKWARNING, networkWarning.getWarningState());

        Log.d(TAG, "onSaveInstanceState End");
    }


    public void onPause() {
        // Like onSaveInstanceState, needs networkWarning from onCreatePost.
        disableNetworkWarning();

        /* Remember that the logout dialog was open, if so and do what tasks are required to safely isolate the dialog from any actions until later */
        if (logoutDialog != null && logoutDialog.isVisible == true) {
            logoutVisibleAtPause = true;
            logoutDialog.hide();
        }
    }


    public void onResume() {
        enableNetworkWarning();
    }


    /**
     * Safe to call before onCreatePost: the flag is stored and the views are updated later through
     * onCreatePost.
     */
    public void setBackActivity(boolean active) {

        backActive = active;

        if (backButton != null && backIcon != null) {

            backIcon.setVisibility(active == true ? View.VISIBLE : View.GONE);

            backButton.setFocusable(active);
            // The back button only gets a click listener while active, so clicks on it reach
            // onClick only in that state.
            backButton.setOnClickListener(active == true ? this : null);

            if (active == true) // It is an active link
                backButton.setBackgroundResource(R.drawable.custom_menubar_button_background);
            else // Standard bkgnd - no hover colors
                backButton.setBackgroundResource(android.R.color.transparent);
        }
    }


    public void setInviteActive(boolean active) {

        inviteActive = active;

        // Looks the layout up on every call, so before setContentView nothing is found and only
        // the flag changes.
        LinearLayout demailInvite_layout = (LinearLayout) activity.findViewById(R.id.menubar_emailinvite_layout);
        if (demailInvite_layout != null) {
            if (active) {
                demailInvite_layout.setVisibility(View.VISIBLE);
            } else
                demailInvite_layout.setVisibility(View.GONE);
        }
    }


    public void setSchedRoomActive(boolean active) {

        scheduleroomActive = active;
        boolean calExists = false;

        // The calendar check only runs for a logged-in user; otherwise calExists stays false and
        // the panel toggle is hidden.
        if (app != null && (app.checkLoginStatus() && activity != null)) {
            calExists = SchedRoom.doesCalendarExist(activity);
        }

        // The feature shows only when it is enabled and a calendar exists; either missing hides
        // the menubar entry.
        if (calExists == true && scheduleroomActive == true) {
            schedroomStartButton = (LinearLayout) activity.findViewById(R.id.scheduledroom_schedule_button);
            if (schedroomStartButton != null) {
                schedroomStartButton.setOnClickListener(this);
                schedroomStartButton.setVisibility(View.VISIBLE);
                if (schedroomDivider != null)
                    schedroomDivider.setVisibility(View.VISIBLE);
            }

            LinearLayout lschedroom_layout = (LinearLayout) activity.findViewById(R.id.menubar_schedroom_layout);
            if (lschedroom_layout != null) {
                lschedroom_layout.setVisibility(View.VISIBLE);
            }

            schedroomButton = (LinearLayout) activity.findViewById(R.id.menubar_schedroom_button);
            if (schedroomButton != null)
                schedroomButton.setOnClickListener(this);
        } else {
            LinearLayout lschedroom_layout = (LinearLayout) activity.findViewById(R.id.menubar_schedroom_layout);
            if (lschedroom_layout != null) {
                lschedroom_layout.setVisibility(View.GONE);
            }
            // Dropping the reference makes showSchedRoom and hideSchedRoom skip the toggle's
            // selected state.
            schedroomButton = null;
        }
    }


    private void updateSchedRoomPortalSupport() {
        // Runs on each showSchedRoom; while the two capability values differ, the start button is
        // wired and shown again.
        if (portalFeatureSchedRoom != app.isSchedRoomCapable()) {
            if (schedroomStartButton != null) {
                schedroomStartButton.setOnClickListener(this);
                schedroomStartButton.setVisibility(View.VISIBLE);
                if (schedroomDivider != null)
                    schedroomDivider.setVisibility(View.VISIBLE);
            }
        }
    }


    public void setTitle(int titleId) {
        if (activity != null) {
            // titleString is kept so onCreatePost can apply it if titleText is not found yet.
            titleString = activity.getString(titleId);
            if (titleString != null && titleText != null)
                titleText.setText(titleString);
        }
    }


    public void setTitle(String title) {
        titleString = title;
        if (titleString != null && titleText != null)
            titleText.setText(titleString);
    }


    public void setAnimations(int enterAnim, int exitAnim) {
        this.enterAnim = enterAnim;
        this.exitAnim = exitAnim;
        useAnimation = true;
    }


    public void clearAnimations() {
        useAnimation = false;
    }


    /**
     * Used when no view took the touch: an open options panel is closed and the touch is consumed,
     * otherwise it goes back to the activity.
     */
    public boolean onTouchEvent(MotionEvent event) { // Last resort on handling touch events
        if (optionsVisible() == true) {
            hideOptions();
            return true;
        }
        return false;
    }


    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key toggles the options panel and is always consumed.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (optionsVisible() == true)
                hideOptions();
            else
                showOptions();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first closes the options panel, then the schedroom panel, each consuming the
            // key.
            if (optionsVisible() == true) {
                hideOptions();
                return true;
            }
            if (schedRoomVisible() == true) {
                hideSchedRoom();
                return true;
            }
            // With no panel open and back enabled, the activity finishes; false is still returned,
            // so the host's own onKeyDown also runs.
            if (backActive) {
                activity.finish();
                if (useAnimation)
                    activity.overridePendingTransition(enterAnim, exitAnim);
            }
        }
        return false;
    }


    /**
     * Matches on a lower-cased copy and cuts the same start and end indices out of the original
     * message, keeping the URL's case.
     */
    private String getRoomURLFromString(String message) {

        String msg = message.toLowerCase();
        Pattern p = null;
        Matcher m = null;

        // \S+ is greedy, so the match runs to the end of the whitespace-free run that contains the
        // key parameter.
        p = Pattern.compile("http:\\S+roomdirect.html&key=\\S+");
        m = p.matcher(msg);
        boolean found = m != null && m.find();
        // https is tried only when no http link was found, so an http link wins even if it comes
        // later in the text.
        if (!found) {
            p = Pattern.compile("https:\\S+roomdirect.html&key=\\S+");
            m = p.matcher(msg);
            found = m != null && m.find();
        }
        if (found) {
            return message.substring(m.start(), m.end());
        }
        return null;
    }


    /**
     * Must run after setContentView, since every view is looked up by id; the lifecycle, logout
     * and network-warning calls rely on state set here.
     */
    public void onCreatePost() {

        coverallBackground = (LinearLayout) activity.findViewById(R.id.menubar_coverall);
        if (coverallBackground != null) {
            coverallBackground.setVisibility(View.GONE);
            // The coverall and the two panel backgrounds get this listener but have no case in
            // onClick, so tapping them only runs handleDisplayed, which closes the open panel.
            coverallBackground.setOnClickListener(this);
            ViewGroup.LayoutParams layoutParams = coverallBackground.getLayoutParams();
            // Sized to the full display height so that while shown it catches taps anywhere below
            // the menubar.
            layoutParams.height = activity.getWindowManager().getDefaultDisplay().getHeight();
            coverallBackground.setLayoutParams(layoutParams);
        }

        optionsBackground = (RelativeLayout) activity.findViewById(R.id.menubar_options_background);
        optionsLayout = (LinearLayout) activity.findViewById(R.id.menubar_options);
        // If the background wrapper exists it is the view shown and hidden for the options panel;
        // otherwise optionsLayout itself is. showOptions, hideOptions and optionsVisible use the
        // same choice.
        if (optionsBackground != null) {
            optionsBackground.setVisibility(View.GONE);
            optionsBackground.setOnClickListener(this);
        } else if (optionsLayout != null)
            optionsLayout.setVisibility(View.GONE);

        optionsButton = (LinearLayout) activity.findViewById(R.id.menubar_options_button);
        if (optionsButton != null)
            optionsButton.setOnClickListener(this);

        LinearLayout vemailInvite_button = (LinearLayout) activity.findViewById(R.id.menubar_emailinvite_button);
        if (vemailInvite_button != null) {
            vemailInvite_button.setOnClickListener(this);
        }

        // Re-applies a value set before the layout existed.
        setInviteActive(inviteActive);


        schedroomCalHdr = (TextView) activity.findViewById(R.id.scheduledroom_calendar_events_header);
        schedroomCalHdrDivider = (TextView) activity.findViewById(R.id.scheduledroom_calendar_header_divider);
        schedroomBackground = (RelativeLayout) activity.findViewById(R.id.menubar_scheduledroom_background);
        if (schedroomBackground != null) {
            schedroomBackground.setOnClickListener(this);
        }
        schedroomLayout = (LinearLayout) activity.findViewById(R.id.menubar_scheduledroom);
        if (schedroomLayout != null) {
            schedroomLayout.setVisibility(View.GONE);
        }
        schedroomDivider = (TextView) activity.findViewById(R.id.scheduledroom_divider);

        // Re-applies the stored flag now that the schedroom views and the divider have been found.
        setSchedRoomActive(scheduleroomActive);

        calAdapter = new SchedRoomListAdapter(activity);
        lvCalendar = (ListView) activity.findViewById(R.id.scheduledroom_calendar_list);
        if (lvCalendar != null) {
            lvCalendar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @TargetApi(Build.VERSION_CODES.ECLAIR)
                @Override
                public void onItemClick(AdapterView<?> adV, View v,
                                        int position, long id) {
                    // position indexes the adapter's current list, which handleSchedRoomList
                    // replaces each time the panel toggle is pressed.
                    if (calAdapter != null) {
                        CalendarInterface.CalendarEvent event = calAdapter.getEvent(position);
                        // Only events flagged as scheduled rooms open a call; other rows ignore
                        // the tap.
                        if (event != null && event.scheduledroom == true) {
                            String RoomUrl = null;
                            String PIN = null;

                            /* Check first if this is an existing event ...  */
                            hideSchedRoom();
                            // Searches a lower-cased copy, so HTTP: or Https: also match, but the
                            // substring is taken from the original location text.
                            String loc = event.location == null ? "" : event.location.toLowerCase();
                            int httpIndex = loc.indexOf("http:");
                            if (httpIndex == -1)
                                httpIndex = loc.indexOf("https:");
                            if (httpIndex != -1) {
                                RoomUrl = (event.location.substring(httpIndex));
                                int spaceIndex = RoomUrl.indexOf(" ");
                                // Example: for a location with a URL, then a space, then the text
                                // PIN: 1234, the PIN is everything after the four characters of
                                // PIN: (here a space then 1234) and the URL is cut at the first
                                // space.
                                if (spaceIndex > 0) {
                                    /* The PIN follows the URL, so look for it before cutting the URL off */
                                    int pinIndex = RoomUrl.indexOf("PIN:");
                                    // The PIN search is case-sensitive and needs to come after the
                                    // URL's first character; a lower-case pin: label is not picked
                                    // up.
                                    if (pinIndex > 0)
                                        PIN = RoomUrl.substring(pinIndex += 4);
                                    RoomUrl = RoomUrl.substring(0, spaceIndex);
                                }
                            } else {
                                // Without a link in the location the description is searched; a
                                // missing description or no matching room link leaves the tap with
                                // no action, though the panel is already hidden.
                                if (event.description == null) {
                                    return;
                                }

                                RoomUrl = getRoomURLFromString(event.description);
                                if (RoomUrl == null) {
                                    return;
                                }
                            }

                            Uri uri = Uri.parse(RoomUrl);
                            Intent intent = new Intent(activity, GuestLinkHandler.class);
                            if (PIN != null)
                                intent.putExtra("SchedRoomPIN", PIN);
                            // The guest-link screen started from here is kept out of the
                            // recent-apps list.
                            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            intent.setData(uri);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                        }
                    }
                }
            });
        }

        LinearLayout options_logout_layout = (LinearLayout) activity.findViewById(R.id.menubar_options_logout);
        if (options_logout_layout != null) {
            options_logout_layout.setOnClickListener(this);
        }

        LinearLayout options_about_layout = (LinearLayout) activity.findViewById(R.id.menubar_options_about);
        if (options_about_layout != null) {
            options_about_layout.setOnClickListener(this);
        }

        LinearLayout options_settings_layout = (LinearLayout) activity.findViewById(R.id.menubar_options_settings);
        if (options_settings_layout != null) {
            options_settings_layout.setOnClickListener(this);
        }

        backButton = (LinearLayout) activity.findViewById(R.id.icon_back);
        backIcon = (ImageView) activity.findViewById(R.id.menubar_back_button);

        // Re-applies the back flag now that the button and icon are known.
        setBackActivity(backActive);

        // The secure icon is shown only for the portal-based title and only when the connection
        // reports secure.
        ImageView secureIcon = (ImageView) activity.findViewById(R.id.secure_icon);

        titleBackground = (LinearLayout) activity.findViewById(R.id.title);
        if (titleBackground != null) {
            titleBackground.setOnClickListener(this);
        }
        titleText = (TextView) activity.findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click on the title text only redraws it, so it does not reach this class's
                    // onClick or close open panels.
                    titleText.invalidate();
                }
            });
            String title = null;
            // A title set through setTitle takes priority over the portal-based title and the app
            // name.
            if (titleString != null) {
                title = titleString;

                titleText.setText(title);
                if (secureIcon != null) {
                    secureIcon.setVisibility(View.INVISIBLE);
                }
            } else if (app != null && app.getPortalName().length() != 0) {
                String portalName = app.getPortalName();
                try {
                    // A portal stored with a scheme yields its host; a bare name without a scheme
                    // parses with a null host, and a malformed one throws, so in both cases the
                    // raw string is kept.
                    URI serverUri = new URI(portalName);
                    String tmpName = serverUri.getHost();
                    if (tmpName != null)
                        portalName = tmpName;
                } catch (URISyntaxException e) {
                }

                // The title reads user name, an at sign, then the portal host.
                title = app.getUserName() + "@" + portalName;
                titleText.setText(title);
                titleText.setSelected(true);
                if (secureIcon != null) {
                    if (app.LmiAndroidJniIsSecureConnection()) {
                        secureIcon.setVisibility(View.VISIBLE);
                    } else {
                        secureIcon.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                title = activity.getString(R.string.app_name);
                titleText.setText(title);
                if (secureIcon != null) {
                    secureIcon.setVisibility(View.INVISIBLE);
                }
            }
        }

        // Created here, so the constructor, onSaveInstanceState, onPause and onResume depend on
        // this method having run earlier for their network-warning calls.
        networkWarning = new NetworkWarning(activity, app);

        unsupportedPortal = (LinearLayout) activity.findViewById(R.id.portal_unsupported_layout);
        if (unsupportedPortal != null) {
            // The banner shows while the stored setting asks for it; its cancel button clears that
            // setting in onClick, so the banner stays hidden afterwards.
            if (SettingsStatic.showInvalidPortal(activity)) {
                unsupportedPortal.setVisibility(View.VISIBLE);
                LinearLayout lcancel_button = (LinearLayout) activity.findViewById(R.id.portal_unsupported_cancel_button);
                if (lcancel_button != null)
                    lcancel_button.setOnClickListener(this);
            } else {
                unsupportedPortal.setVisibility(View.GONE);
            }
        }


        // Restores the title warning recorded in the saved bundle, then clears the marker so a
        // later onCreatePost does not repeat it.
        if (savedInstanceSet == true) {
            if (savedNetworkWarning == true)
                networkWarning.setTitleWarning(true);
        }

        /* Clear the state */
        savedInstanceSet = false;
    }


    /**
     * Hides one menu entry by its layout id; there is no matching call here to show it again.
     */
    public void hideMenuOption(int menu_item_id) {

        LinearLayout item_layout = (LinearLayout) activity.findViewById(menu_item_id);
        if (item_layout != null) {
            item_layout.setVisibility(View.GONE);
        }
    }


    public void closeOptions() {
        hideOptions();
    }


    /**
     * The host listener gets each click first; returning true skips all default handling,
     * including the closing of open panels.
     */
    public void setOnClickListener(OnClickListener listener) {
        childOnClickListener = listener;
    }


    /**
     * The registered listener is told false when either panel opens and true when it closes.
     */
    public void setOnOptionsVisible(OnOptionsVisible listener) {
        childOnOptionsVisible = listener;
    }


    @Override
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public void onClick(final View anchor) {
        /**
         * Clicked on element within the activity (child) window. Here we act upon the clicked
         * button and new layout jumps in over the current one.
         */

        int id = anchor.getId();

        // The view id is the only data passed to the host listener.
        if (childOnClickListener != null) {
            if (childOnClickListener.onClick(id) == true)
                return;
        }

        /* Perform general handling regardless of the option the end user selected */
        handleDisplayed(id);

        switch (id) {
            case R.id.menubar_emailinvite_button: {
                Intent intent = new Intent(activity, WidgetInvite.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(0, 0);
            }
            break;
            case R.id.menubar_options_about: {
                Intent intent = new Intent(activity, About.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.zoom_enter, 0);
            }
            break;
            // Toggling is left to this case: handleDisplayed skips the options panel when its own
            // button is the one clicked.
            case R.id.menubar_options_button: {
                if (optionsVisible() == true)
                    hideOptions();
                else
                    showOptions();
            }
            break;
            case R.id.menubar_options_logout:
                logoutDialog.show();
                break;
            case R.id.menubar_options_settings: {
                Intent intent = new Intent(activity, Settings.class);
                if (showSecretSettings) {
                    intent.putExtra("ARGSECRET", true);
                }
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.zoom_enter, 0);
            }
            break;
            // The calendar list is reloaded on each press, whether the panel is opening or
            // closing.
            case R.id.menubar_schedroom_button: {
                if (schedRoomVisible() == true)
                    hideSchedRoom();
                else
                    showSchedRoom();

                handleSchedRoomList();
            }
            break;
            case R.id.portal_unsupported_cancel_button: {
                if (unsupportedPortal != null) {
                    unsupportedPortal.setVisibility(View.GONE);
                    // Stores the choice so SettingsStatic.showInvalidPortal reports false on later
                    // onCreatePost calls.
                    SettingsStatic.setShowInvalidPortal(activity, false);
                }
            }
            break;
            // Matches the last branch of the back key; the listener is only attached while
            // backActive, and the flag is checked again.
            case R.id.icon_back:
                if (backActive) {
                    activity.finish();
                    if (useAnimation)
                        activity.overridePendingTransition(enterAnim, exitAnim);
                }
                break;
            // The panel is closed before the scheduling screen starts, so it is not left open on
            // return.
            case R.id.scheduledroom_schedule_button: {
                hideSchedRoom();
                {
                    Intent my_intent = new Intent(activity, WidgetSchedule.class);
                    activity.startActivity(my_intent);
                    activity.overridePendingTransition(0, 0);
                }
            }
            break;
        }
    }


    /**
     * Manage the position here for the main options menuitems and main schedroom menu
     *
     * @param id The underlying layout id of the item being selected
     */
    private boolean handleDisplayed(int id) {
        /* Close the main options menu if it's open */
        if (id != R.id.menubar_options_button && optionsVisible() == true)
            hideOptions();

            /* Close the Schedroom menu if it's open */
        else if (id != R.id.menubar_schedroom_button && schedRoomVisible() == true)
            hideSchedRoom();
        else return false; // No changes - don't interact with other actions
        return true;
    }


    /**
     * Lets the host close an open panel on back; false means no panel was open and the host may
     * handle back itself.
     */
    public boolean onBackHandler() {
        return handleDisplayed(-1);
    }


    private void showOptions() {
        if (coverallBackground != null)
            coverallBackground.setVisibility(View.VISIBLE);
        // With neither the background nor the layout present the method returns here: the coverall
        // may already be visible, but the button state and the listener are untouched.
        if (optionsBackground != null)
            optionsBackground.setVisibility(View.VISIBLE);
        else if (optionsLayout == null)
            return;
        else
            optionsLayout.setVisibility(View.VISIBLE);

        if (optionsButton != null)
            optionsButton.setSelected(true);

        if (childOnOptionsVisible != null)
            childOnOptionsVisible.setViewTouch(false);
    }


    /**
     * Mirrors showOptions: it hides the same views, clears the button's selected state and turns
     * touch back on for the host.
     */
    private void hideOptions() {
        if (coverallBackground != null)
            coverallBackground.setVisibility(View.GONE);
        if (optionsBackground != null)
            optionsBackground.setVisibility(View.GONE);
        else if (optionsLayout == null)
            return;
        else
            optionsLayout.setVisibility(View.GONE);

        if (optionsButton != null)
            optionsButton.setSelected(false);

        if (childOnOptionsVisible != null)
            childOnOptionsVisible.setViewTouch(true);
    }


    /**
     * Reads visibility from the same view that showOptions toggles, so no separate flag can drift
     * from the screen.
     */
    private boolean optionsVisible() {

        if (optionsBackground != null) {
            if (optionsBackground.getVisibility() == View.VISIBLE)
                return true;
        } else if (optionsLayout != null) {
            if (optionsLayout.getVisibility() == View.VISIBLE)
                return true;
        }
        return false;
    }


    /**
     * Loads events from CalendarInterface on each call; with none found, the header switches to a
     * centred no-events message and the adapter keeps its previous list.
     */
    private void handleSchedRoomList() {
        CalendarInterface schedRoomCal = new CalendarInterface();
        CalendarInterface.CalendarEvent[] eventsList = schedRoomCal.getListOfEvents(activity, null);
        if (eventsList == null || eventsList.length == 0) {
            if (schedroomCalHdr != null) {
                schedroomCalHdr.setGravity(Gravity.CENTER);
                schedroomCalHdr.setText(activity.getString(R.string.schedroom_no_events));
                if (schedroomCalHdrDivider != null)
                    schedroomCalHdrDivider.setVisibility(View.GONE);
            }
            return;
        }

        if (calAdapter != null) {
            if (schedroomCalHdr != null) {
                // With events, the header returns to a left-aligned upcoming-meetings heading and
                // its divider is shown.
                schedroomCalHdr.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                schedroomCalHdr.setText(activity.getString(R.string.schedroom_upcoming_meeting_hdr));
                if (schedroomCalHdrDivider != null)
                    schedroomCalHdrDivider.setVisibility(View.VISIBLE);
            }
            calAdapter.setCalendarEventsList(eventsList);
            // Resetting the adapter rebinds the list to the new events array.
            lvCalendar.setAdapter(calAdapter);
        }
    }


    private void showSchedRoom() {
        // Re-checks portal capability so the start button can be shown before the panel appears.
        updateSchedRoomPortalSupport();
        if (schedroomLayout != null) {
            schedroomLayout.setVisibility(View.VISIBLE);
            if (schedroomButton != null)
                schedroomButton.setSelected(true);

            if (childOnOptionsVisible != null)
                childOnOptionsVisible.setViewTouch(false);
        }
    }


    private void hideSchedRoom() {
        // Does nothing if the panel view was never found, so the host is not told to turn touch
        // back on.
        if (schedroomLayout != null) {
            schedroomLayout.setVisibility(View.GONE);
            if (schedroomButton != null)
                schedroomButton.setSelected(false);

            if (childOnOptionsVisible != null)
                childOnOptionsVisible.setViewTouch(true);
        }
    }


    /**
     * Open means the panel view exists and is VISIBLE; a missing view counts as closed.
     */
    private boolean schedRoomVisible() {
        if (schedroomLayout != null) {
            if (schedroomLayout.getVisibility() == View.VISIBLE)
                return true;
        }
        return false;
    }


    /**
     * Also called from the restoring constructor, before onCreatePost has run.
     */
    public void showLogoutMessage() {
        logoutDialog.show();
    }

    public void disableNetworkWarning() {
        networkWarning.disable();
    }


    public void enableNetworkWarning() {
        networkWarning.enable();
    }


    /**
     * The connector interface used by the menu to hide/show the menubar items as
     * required by the function module for relocating those items back to the
     * menubar.
     */
    interface OnOptionsVisible {
        /**
         * Used by the derived widget to process hiding items the widget wants to
         * occupy on screen
         *
         */
        public void setViewTouch(boolean touchable);
    }

    /**
     * Shadows View.OnClickListener inside this class; the host implements this id-based variant
     * and registers it through setOnClickListener.
     */
    interface OnClickListener {
        /**
         * This used by the derived widget to process onClick on items the widget
         * wants to perform some sort of action to the selected view
         *
         * @param id Item os/view that has been clicked
         * @return 'false' if the action was not handled, so the global menu handler
         * can process the event; 'true' the menu handler should ignore it
         * since the widget handled it
         */
        public boolean onClick(int id);
    }
}
