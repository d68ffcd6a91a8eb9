package com.mibevo.MibevoClient.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Fires one click on press, then keeps clicking every repeatIntervalInMilliseconds until the
 * finger lifts. The touch listener consumes every event, so the view's normal click detection
 * never runs.
 */
@SuppressLint("Instantiatable")
public class ImageViewContinuousClick extends ImageView
{

    private long repeatIntervalInMilliseconds = 250;
    private Runnable repeatClickWhileButtonHeldRunnable;

    public ImageViewContinuousClick(Context context) {
        super(context);
        commonConstructorCode();
    }

    public ImageViewContinuousClick(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonConstructorCode();
    }
    public ImageViewContinuousClick(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonConstructorCode();
    }

    private void commonConstructorCode()
    {

        repeatClickWhileButtonHeldRunnable = new Runnable() {
            @Override
            public void run()
            {
                performClick();
                // The runnable re-posts itself, so the chain keeps running until something removes
                // it. Only the ACTION_UP / ACTION_CANCEL branch removes it.
                postDelayed(repeatClickWhileButtonHeldRunnable, repeatIntervalInMilliseconds);
            }
        };

        setOnTouchListener(new OnTouchListener()
        {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View currentButton, MotionEvent motionEvent)
            {
                int touchAction = motionEvent.getAction();
                if (touchAction == MotionEvent.ACTION_DOWN)
                {
                    setPressed(true);

                    // Drops any chain still pending from an earlier press, so two repeat loops
                    // never run at once.
                    removeCallbacks(repeatClickWhileButtonHeldRunnable);
                    performClick(); // Invoke the click listener code once
                    // Start repeating the click every
                    // repeatIntervalInMilliseconds while the button is held.
                    post(repeatClickWhileButtonHeldRunnable);
                } else if (touchAction == MotionEvent.ACTION_UP || touchAction == MotionEvent.ACTION_CANCEL)
                {
                    // button no longer held
                    removeCallbacks(repeatClickWhileButtonHeldRunnable);
                    setPressed(false);
                }
                // Returning true tells the caller that we have consumed the event
                // and that it need not process it further or pass it on to
                // any other "listeners"
                return true;
            }
        });


    }
}
