package com.mibevo.MibevoClient.conference;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mibevo.MibevoClient.MessageIDs;

//Parent class for all GUI windows, so that we can maintain timeouts

public class ConferenceGUIElement {
    
    //WIDGET TYPES
    public final static int UNKNOWN_WIDGET = 0;
    public final static int MENUBAR_WIDGET = 1;
    public final static int FECC_WIDGET = 2;
    public final static int OPTIONS_WIDGET = 3;
    public final static int ADDPARTICIPANT_WIDGET = 4;
    public final static int SHOWATTENDEES_WIDGET = 5;
    public final static int ATTENDEESLIST_WIDGET = 6;
    public final static int CHAT_WIDGET = 7;
    public final static int DTMF_WIDGET = 8;
    public final static int ANNOTATE_FILELIST_WIDGET = 9;
    public final static int ANNOTATE_SHARESLIST_WIDGET = 10;
    /**
     * Equals the highest widget id (10), not the count of ids (11).
     */
    public final static int MAX_GUI_WIDGET = 10;
    
    //ANIMATION TYPE
    public final static int ANIMTYPE_NORMAL = 0;        //use default animations
    public final static int ANIMTYPE_FLIP = 1;          //use flip animations
    /**
     * IMMEDIATE has no animation of its own; subclasses that test only NORMAL and FLIP just switch
     * visibility.
     */
    public final static int ANIMTYPE_IMMEDIATE = 2;     //show immediately, no animation
    
    //TIMEOUT CONSTANTS
    protected static final int guiDefaultTimeout = 25;
    /**
     * Negative sentinel compared by value in incrementSecCount(); no other negative timeout is
     * special.
     */
    public final static int DO_NOT_TIMEOUT = -100;
    
    private static final String TAG = "ConferenceGUIElement";
    
    //Variables
    public int widgetType;                      //Value that identifies the type of control this is
    /**
     * 0 unless a subclass sets it.
     */
    protected int dependent = 0;                //Dependency flag of this element
    protected Handler message_handler = null;
    protected boolean visible;
    /**
     * Counts incrementSecCount() calls since the last clearCounter().
     */
    private int curSecCount;                    //For timeout
    private final int waitToRemove;             //Same
    public boolean needsFullScreen = false;     //Whether this element needs the full screen
    
    //INTERFACE TO GUI CONTROL (triggering layout visibilities, resetting timeouts, etc.)
    interface ConferenceGUIControlInterface {
        public void guiCiResetTimers();
        public boolean guiCiElementExists (int uotherWidgetType);
        public boolean guiCiLayoutIsVisible (int uotherWidgetType);
        public boolean guiCiSetVisibility (int uotherWidgetType, boolean onOff, int animType);
        public boolean guiCiSetVisibleList (int[] uotherWidgetTypes, int animType);
        public boolean guiCiAnyDependents (int uotherWidgetType);
        public boolean guiCiAnyNoTimeoutDependents (int uotherWidgetType);
        public void guiCiHide (int uotherWidgetType);
        public void guiCiShow (int uotherWidgetType);
        public boolean guiCiSetMenuBarButtonListeners(int uotherWidgetType);
        public ConferenceGUIElement guiCiGetElement(int uelementIndex);
    }
    /**
     * Null until setControlInterface() and again after destroy(). All guiControl* helpers then do
     * nothing or return false.
     */
    private ConferenceGUIControlInterface controlInterface = null;
    
    //FEATURES
    //--------
    
    //Set up with initial visibility of the corresponding layout, widget type, and timeout for when it should be hidden
    public ConferenceGUIElement(int uwidgetType, int utimeoutValue, boolean uvisible) {
        widgetType = uwidgetType;
        curSecCount = 0;
        waitToRemove = utimeoutValue;
        visible = uvisible;
    }
    
    public ConferenceGUIElement(int widgetType) {
        // Default is 25 ticks and initially hidden.
        this(widgetType, guiDefaultTimeout, false);
    }
    
    //Destructor
    public void destroy() {
        // After this, show() and hide() only log, and guiControl* calls become no-ops.
        message_handler = null;
        controlInterface = null;
    }
    
    //Set the control interface to allow for interaction with GUI control layout
    public void setControlInterface(ConferenceGUIControlInterface ointerface) {
        controlInterface = ointerface;
    }
    
    //Set the message handler, to allow for commands to be activated and passed across
    public void setMessageHandler (Handler messageHandler) {
        message_handler = messageHandler;
    }
    
    //Functions to obtain private info
    
    //Return the dependency flag of this element
    public int getDependent() {
        return dependent;
    }
    
    //Return the value set for timeout
    public int getTimeout() {
        return waitToRemove;
    }
    
    //Clear the second counter for this element (will automatically be done if the element becomes visible, or we ask for it)
    public void clearCounter () {
        curSecCount = 0;
    }
    
    //Increment second counter. Return true if timeout has been reached.
    //Changes layout visibility if timeout has occured and the layout needs to dissapear
    public boolean incrementSecCount () {
        //If element is not visible, it must not automatically dissapear!
        boolean isVisible = layoutIsVisible();
        //Even if visible, we do not allow timing out if there is a dependent that has to be shown
        if (isVisible == false) return false;
        if (guiControlAnyNoTimeoutDependents() == true) return false;
        //DO_NOT_TIMEOUT means element must not timeout
        if (waitToRemove == DO_NOT_TIMEOUT) return false;
        //Increment seconds count, and if it reaches waitToRemove then hide layout
        curSecCount++;
        // Strictly greater: with a timeout of 25, the layout is hidden on the 26th tick.
        if (curSecCount > waitToRemove) {
            // hide() only posts a message, so the layout may still report visible right after this
            // returns true.
            hide();
            return true;
        }
        return false; //Did not time out
    }
    
    //Convenience functions
    
    //Show this element. Automatically reset counter and show it if not visible yet
    public void show() {
        // The counter is reset even when the element is already visible.
        clearCounter();
        // The show event is posted to the handler, so visibility changes later, not
        // inside this call.
        if (!layoutIsVisible() == true)
            sendMBMessage(MessageIDs.SHOW_MENU_BAR, widgetType); //show element event
    }
    
    //Hide this element, if it was visible
    public void hide() {
        // The hide event is posted only if the element currently reports visible.
        if (layoutIsVisible() == true)
            sendMBMessage(MessageIDs.HIDE_MENU_BAR, widgetType); //hide element event
    }
    
    
    //ELEMENT SPECIFIC FUNCTIONS
    
    //Check whether this element's layout is currently visible
    public boolean layoutIsVisible() {
        return visible;
    }
    
    //Set whether this element's layout should be visible, with specified animation type
    public void setVisibility(boolean onOff, int animType) {
        visible = onOff;
    }
    
    //Set up the GUI for the first time after loading
    public boolean setupGUIElements() {
        return true;
    }

    public void orientationChanged() {
        // override this to adjust to orientation
    }

    /**
     * The view found under viewRoot must be a LinearLayout, or the cast throws ClassCastException.
     */
    @SuppressLint("NewApi")
    protected boolean updateDimensions(Activity activity, int viewRoot, int defaultWidth, int defaultHeight, int widthPercentage, int heightPercentage) {
        LinearLayout layout = (LinearLayout) activity.findViewById(viewRoot);
        return updateDimensions(activity, layout, defaultWidth, defaultHeight, widthPercentage, heightPercentage);
    }

    // Update dimension of the specified layout to not exceed the specified width and height of screen size
    @SuppressLint("NewApi")
    protected boolean updateDimensions(Activity activity, LinearLayout layout, int defaultWidth, int defaultHeight, int widthPercentage, int heightPercentage) {

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;
        int finalHeight = 0;
        int finalWidth = 0;
        int layoutHeight = 0;
        int layoutWidth = 0;
        boolean heightTooLarge = false;
        boolean widthTooLarge = false;

        if (layout == null) {
            Log.d(TAG, "updateDimensions: Could not get pagelayout for dialogID!");
            return false;
        }

        // Measured size is 0 before the first layout pass, so a WRAP_CONTENT axis is not checked
        // until then.
        layoutWidth = layout.getMeasuredWidth();
        // A positive value is a dimension resource id. Negative values are LayoutParams constants
        // such as WRAP_CONTENT.
        if (defaultWidth > 0) {
            layoutWidth = (int) activity.getResources().getDimension(defaultWidth);
            // Integer division truncates: 600px on a 1000px screen gives 60, over a 50 limit.
            if (layoutWidth * 100 / screenWidth > widthPercentage) {
                widthTooLarge = true;
            }
        } else if (defaultWidth == ViewGroup.LayoutParams.WRAP_CONTENT) {
            if (layoutWidth > 0) {
                if (layoutWidth * 100 / screenWidth > widthPercentage) {
                    widthTooLarge = true;
                }
            }
        } else {
            layoutWidth = 0;
        }

        layoutHeight = layout.getMeasuredHeight();
        if (defaultHeight > 0) {
            layoutHeight = (int) activity.getResources().getDimension(defaultHeight);
            if (layoutHeight * 100 / screenHeight > heightPercentage) {
                heightTooLarge = true;
            }
        } else if (defaultHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
            if (layoutHeight > 0) {
                if (layoutHeight * 100 / screenHeight > heightPercentage) {
                    heightTooLarge = true;
                }
            }
        } else {
            layoutHeight = 0;
        }

        Log.d(TAG, "updateDimensions: heightTooBig="+heightTooLarge+", widthTooBig="+widthTooLarge);

        if (heightTooLarge || widthTooLarge) {
            double percent = 100;

            if (heightTooLarge && widthTooLarge) {
                // Both axes over: the smaller of the two percentages becomes the single limit.
                if (heightPercentage < widthPercentage) {
                    // Use the stricter of the two limits
                    widthPercentage = heightPercentage;
                }
            } else if (heightTooLarge) {
                // Just height needs to be scaled
                widthPercentage = heightPercentage;
            }

            double heightPercent = (double) 100;
            if (heightTooLarge || defaultHeight > 0) {
                // Both axes are checked against widthPercentage, which by now holds the chosen
                // limit. The result is a pixel bound, turned into a scale factor below.
                heightPercent = screenHeight * (double) widthPercentage / 100.0;
                if (layoutHeight > heightPercent) {
                    heightPercent = heightPercent / layoutHeight;
                } else {
                    heightPercent = (double) 100;
                }
            }

            double widthPercent = (double) 100;
            if (widthTooLarge || defaultWidth > 0) {
                widthPercent = screenWidth * (double) widthPercentage / 100.0;
                if (layoutWidth > widthPercent) {
                    widthPercent = widthPercent / layoutWidth;
                } else {
                    widthPercent = (double) 100;
                }
            }

            ViewGroup.LayoutParams lp = layout.getLayoutParams();
            // Using one factor for both axes keeps the aspect ratio. Example: width 600 on a
            // 1000px screen with limit 50 gives 500/600=0.833, so a 300px height becomes 250.
            percent  = (heightPercent < widthPercent) ? heightPercent : widthPercent;
            if (widthTooLarge || (defaultWidth > 0)) {
                finalWidth = (int) (layoutWidth * percent);
            } else {
                // An unchecked axis gets its LayoutParams constant (for example WRAP_CONTENT) back
                // unchanged.
                finalWidth = defaultWidth;
            }

            if (heightTooLarge || (defaultHeight > 0)) {
                finalHeight = (int) (layoutHeight * percent);
            } else {
                finalHeight = defaultHeight;
            }

            lp.width = finalWidth;
            lp.height = finalHeight;

            // Layout params are written only when some axis is too large; otherwise the layout
            // keeps its current size.
            layout.setLayoutParams(lp);

        }

        return true;
    }

    // Size the specified layout to the given percentages of the screen size
    @SuppressLint("NewApi")
    protected boolean updateDimensions(Activity activity, int viewRoot, int widthPercentage, int heightPercentage) {
        LinearLayout layout = (LinearLayout) activity.findViewById(viewRoot);
        if (layout == null) return false;

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        // Held as a double so the height product is computed in floating point.
        double screenHeight = size.y;

        ViewGroup.LayoutParams lp = layout.getLayoutParams();
        // Sizes are exact fractions of the screen: 1080x1920 at 50% and 25% gives 540x480.
        lp.width = (int) (screenWidth * (double) widthPercentage / 100.0);
        lp.height = (int) (screenHeight * heightPercentage / 100.0);
        layout.setLayoutParams(lp);
        return true;
    }

    //Send a "message" to the message handler if it has been set
    private void sendMBMessage(int type, int arg) {
        if (message_handler != null) {
            Message msg = Message.obtain();
            // Message.obtain() reuses a pooled message; the handler must be set as its target
            // before sendToTarget().
            msg.setTarget(message_handler);
            msg.what = type;
            msg.arg1 = arg;
            msg.sendToTarget();
        } else {
            // With no handler set, show and hide requests are dropped and only logged.
            Log.d(TAG, "Cannot send message, message_handler not set!");
        }
    }
    
    //FUNCTIONS TO INTERACT WITH GUI LAYOUT CONTROL, as activated via the control_interface
    protected void guiControlResetTimers() {
        if (controlInterface != null) controlInterface.guiCiResetTimers();
    }
    
    protected boolean guiControlElementExists (int OtherWidgetType) {
        boolean ret = false;
        if (controlInterface != null) ret = controlInterface.guiCiElementExists(OtherWidgetType);
        return ret;
    }
    
    protected boolean guiControlLayoutIsVisible (int OtherWidgetType) {
        boolean ret = false;
        if (controlInterface != null) ret = controlInterface.guiCiLayoutIsVisible(OtherWidgetType);
        return ret;
    }
    
    protected void guiControlShow (int OtherWidgetType) {
        if (controlInterface != null) controlInterface.guiCiShow(OtherWidgetType);
    }
    protected void guiControlHide (int OtherWidgetType) {
        if (controlInterface != null) controlInterface.guiCiHide(OtherWidgetType);
    }
    
    protected boolean guiControlSetVisibility (int OtherWidgetType, boolean onOff, int animType) {
        boolean ret = false;
        if (controlInterface != null) ret = controlInterface.guiCiSetVisibility(OtherWidgetType, onOff, animType);
        return ret;
    }
    
    protected boolean guiControlSetVisibleList (int[] OtherWidgetTypes, int animType) {
        boolean ret = false;
        if (controlInterface != null) ret = controlInterface.guiCiSetVisibleList(OtherWidgetTypes, animType);
        return ret;
    }
    
    protected boolean guiControlSetMenuBarButtonListeners(int uotherWidgetType) {
        boolean ret = false;
        if (controlInterface != null) ret = controlInterface.guiCiSetMenuBarButtonListeners(uotherWidgetType);
        return ret;
    }
    
    protected boolean guiControlAnyDependents () {
        boolean ret = false;
        if (controlInterface != null) ret = controlInterface.guiCiAnyDependents(widgetType);
        return ret;
    }
    
    protected boolean guiControlAnyNoTimeoutDependents () {
        boolean ret = false;
        if (controlInterface != null) ret = controlInterface.guiCiAnyNoTimeoutDependents(widgetType);
        return ret;
    }
    //-----------------------------------------------------------------------
}
