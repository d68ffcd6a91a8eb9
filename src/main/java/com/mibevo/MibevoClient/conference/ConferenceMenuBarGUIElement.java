/*
 * Drives the in-call menu bar of a conference screen: a lower toolbar plus an annotation toolbar
 * whose presence follows the activity's annotate mode. The constructor records the parent and a
 * default button width, and setupGUIElements must run before updateWidth or setVisibility, since
 * it looks up both toolbars and loads the fade animations those methods use. setVisibility fades
 * the toolbars in or out, toggles the attendees banner according to guiControlAnyDependents, and
 * on show calls updateWidth. updateWidth shrinks every toolbar button so the visible ones fit
 * across the shorter side of the window.
 */
package com.mibevo.MibevoClient.conference;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mibevo.MibevoClient.R;

public class ConferenceMenuBarGUIElement extends ConferenceGUIElement{

    private static final String TAG = "ConferenceMenuBarGUIElement";
    
    Conference activity = null;
    LinearLayout lowerControls = null;
    LinearLayout annotationControls = null;
    
    private int buttonWidth = 0;
    /**
     * Static, so the last applied width is shared by every instance; updateWidth compares against
     * it to skip relayouts.
     */
    private static int savedButtonWidth = 0;
    /**
     * Index 0 must stay a button whose width and height are measured, because updateWidth uses it
     * as the reference size for all buttons.
     */
    private int[] toolbarButtonResIDs = {R.id.action_options, R.id.action_video_dock, 
            R.id.action_application_dock, R.id.action_start_share, R.id.action_share_email, 
            R.id.action_annotate, R.id.action_camera, R.id.action_mic, R.id.action_volume,
            R.id.action_stop};
    
    Animation incallMenuFadeInAnim;
    Animation incallMenuFadeOutAnim;
    
    public ConferenceMenuBarGUIElement(boolean visible, Activity parent) {
        super(MENUBAR_WIDGET,
                guiDefaultTimeout, visible);
        this.activity = (Conference)parent;
        this.buttonWidth = 
                (int)parent.getResources().getDimension(
                        R.dimen.incall_menu_button_layout_width);
        // Resetting the shared value makes the first updateWidth of a new instance apply layout
        // params even if the width matches an earlier instance's.
        this.savedButtonWidth = 0;
    }
    
    public void destroy()
    {
        super.destroy();
        this.activity = null;
    }
    
    public boolean setupGUIElements()
    {
        // Get handles to the output views
        lowerControls = (LinearLayout)activity.findViewById(R.id.lower_control_toolbar);
        annotationControls = (LinearLayout)activity.findViewById(R.id.annotation_control_toolbar);

        // Create animations for the in-call menu fade-in / fade-out transitions
        incallMenuFadeInAnim = AnimationUtils.loadAnimation(activity, R.anim.incall_gui_fadein);
        incallMenuFadeOutAnim = AnimationUtils.loadAnimation(activity, R.anim.incall_gui_fadeout);
        
        // Start with the toolbars hidden
        lowerControls.setVisibility(View.INVISIBLE);
        // INVISIBLE keeps the annotation toolbar's space in the layout while in annotate mode;
        // GONE removes that space otherwise.
        if (activity.getAnnotateMode() == true) {
            annotationControls.setVisibility(View.INVISIBLE);
        }
        else {
            annotationControls.setVisibility(View.GONE);
        }

        return true;
    }
    public boolean layoutIsVisible()
    {
        // Before setupGUIElements has run, fall back to the visible flag kept by the superclass.
        if (lowerControls == null)
            return visible;
        return (lowerControls.getVisibility() == View.VISIBLE);
    }
    
    public void updateWidth()
    {
        Log.d(TAG, "updateWidth: begin");
        // Holds the current visibility, read before it is changed below so a redundant set is
        // skipped.
        int futureAnnotationControlsVisibility = annotationControls.getVisibility();
        if (activity.getAnnotateMode() == true) {
            // Show the annotation toolbar while in annotate mode
            if(futureAnnotationControlsVisibility != View.VISIBLE)
            annotationControls.setVisibility(View.VISIBLE);
        }
        else {
            if(futureAnnotationControlsVisibility == View.VISIBLE)
            annotationControls.setVisibility(View.GONE);
        }
        
        LinearLayout[] tb_buttons = new LinearLayout[toolbarButtonResIDs.length];
        int count = 0;
        
        RelativeLayout windowLL = (RelativeLayout)activity.findViewById(R.id.conference_relativelayout);
        
        Log.d(TAG, "updateWidth: windowLL.getWidth()=" + windowLL.getWidth() + ", " + "windowLL.getHeight()=" + windowLL.getHeight());
        
        // Buttons are sized for the shorter window side, so a 1280x720 window gives 720 whichever
        // way it is turned.
        int width = Math.min(windowLL.getWidth(), windowLL.getHeight());
        for (int i = 0; i < toolbarButtonResIDs.length; i++)
        {
            tb_buttons[i] = (LinearLayout)activity.findViewById(toolbarButtonResIDs[i]);
            if (tb_buttons[i].getVisibility() == View.VISIBLE)
                count++;
        }
        
        // Zero means the first button is unmeasured or no button is visible.
        int currentTotalButtonWidth = tb_buttons[0].getWidth() * count;
        
        // Returning here avoids dividing by a zero count below and avoids sizing from an
        // unmeasured window.
        if ((width == 0) || (currentTotalButtonWidth == 0))
            return;
            
        // For example 720 px across 8 visible buttons gives 90, then the dimension-resource width
        // caps it, so a resource width of 80 gives 80.
        int newButtonWidth = width / count;
        newButtonWidth = Math.min(buttonWidth, newButtonWidth);
        
        // One shared params object, with the first button's height, is applied to all ten buttons,
        // hidden ones included, and only when the width changed.
        if (newButtonWidth != savedButtonWidth)
        {
            savedButtonWidth = newButtonWidth;
            LinearLayout.LayoutParams params = 
                new LinearLayout.LayoutParams(newButtonWidth, tb_buttons[0].getHeight());

            for (int i = 0; i < toolbarButtonResIDs.length; i++)
            {
                tb_buttons[i].setLayoutParams(params);
            }
        }
        
        Log.d(TAG, "updateWidth: newButtonWidth=" + newButtonWidth + ", savedButtonWidth=" + savedButtonWidth);
        Log.d(TAG, "updateWidth: end");
    }
    public void setVisibility(boolean visible, int how)
    {
        super.setVisibility(visible, how);
        
        if (visible == true) {
            clearCounter();
            
            // Fading in only when the toolbar is not already visible keeps repeated show calls
            // from restarting the animation.
            if ((lowerControls.getVisibility() != View.VISIBLE)) {
                lowerControls.startAnimation(incallMenuFadeInAnim);
                if (activity.getAnnotateMode() == true){
                    annotationControls.startAnimation(incallMenuFadeInAnim);
                    annotationControls.setVisibility(View.VISIBLE);
                }
                else {
                    annotationControls.setVisibility(View.GONE);
                }
                lowerControls.setVisibility(View.VISIBLE);
            }
            
            // If there are no dependent controls to show, show the banner
            if (!guiControlAnyDependents())
            {
                if (!guiControlLayoutIsVisible(SHOWATTENDEES_WIDGET))
                {
                    guiControlSetVisibility(SHOWATTENDEES_WIDGET,
                            true, how);
                }
            }
            else
            {
                if (guiControlLayoutIsVisible(SHOWATTENDEES_WIDGET))
                {
                    guiControlSetVisibility(SHOWATTENDEES_WIDGET,
                            false, how);
                }
            }
            // Widths are recomputed after the toolbars become visible, since the set of visible
            // buttons may have changed.
            updateWidth();
        } 
        else
        {
            // Only a visible toolbar is faded out, so repeated hide calls do nothing here.
            if ((lowerControls.getVisibility() == View.VISIBLE))
            {
                lowerControls.startAnimation(incallMenuFadeOutAnim);
                if (activity.getAnnotateMode() == true){
                    annotationControls.startAnimation(incallMenuFadeOutAnim);
                }
                // The annotation toolbar is set GONE on hide in either mode; only its fade-out
                // animation depends on annotate mode.
                annotationControls.setVisibility(View.GONE);
                lowerControls.setVisibility(View.GONE);
            }
            
            // Hide banner too if it is visible
            if (guiControlLayoutIsVisible(SHOWATTENDEES_WIDGET))
            {
                guiControlSetVisibility(SHOWATTENDEES_WIDGET,
                        false, how);
            }

        }
    }
}
