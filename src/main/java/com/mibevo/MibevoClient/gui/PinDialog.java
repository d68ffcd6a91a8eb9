/*
 * Collects a numeric PIN of 3 to 10 digits in a Dialog with an on-screen digit pad, hardware key
 * handling and a backspace icon inside the field, then hands the PIN and its object back through
 * Callback. showPopUp rebuilds the dialog on every call and wires fresh listeners. Every edit path
 * rewrites pinEditText and then calls updateDialog, which copies the text into currentPin and
 * enables OK only at MIN_PIN_LENGTH or more. isActive is set on show and cleared on okay, cancel,
 * Enter or destroy, so Enter fires PinDialogOkay at most once per showing.
 */
package com.mibevo.MibevoClient.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibevo.MibevoClient.R;

public class PinDialog
{
    private final String TAG = "PinDialog";

    public boolean isActive = false;
    /**
     * Records which header showPopUp chose: the enter-PIN prompt when true, the invalid-PIN prompt
     * when false.
     */
    public boolean isInitial = false;

    private Context context;
    private Object pinnedObject;
    private Callback callback;
    private Dialog customDialog;

    private String initialPin;
    /**
     * Mirrors the field text as of the last updateDialog; it starts as the pin given to the
     * constructor or to showPopUp.
     */
    private String currentPin;

    private TextView okayButton;
    private EditText pinEditText;

    /**
     * Both the on-screen pad and the key listener ignore digits beyond this count.
     */
    private static final int MAX_PIN_LENGTH = 10;
    private static final int MIN_PIN_LENGTH = 3;

    // Pin interface
    public interface Callback
    {
        void PinDialogOkay(Object object, String pin);

        void PinDialogCancel();
    }

    public PinDialog(Context context, Callback callback, Object object, String pin)
    {
        this.context = context;
        this.callback = callback;
        this.initialPin = pin;
        this.currentPin = initialPin;
        this.pinnedObject = object;
    }

    /**
     * Replaces the target object and the starting text before showing, so one PinDialog can serve
     * another object.
     */
    public void showPopUp(Object pinnedObject, String initialPin, boolean isInitialMsg)
    {
        this.initialPin = initialPin;
        this.currentPin = initialPin;
        this.pinnedObject = pinnedObject;
        this.showPopUp(isInitialMsg);
    }

    private Drawable xDrawable;
    /**
     * downtime, uptime and downflag time a press on the backspace icon, so that a long press can
     * clear the whole field.
     */
    private long downtime = 0;
    private long uptime = 0;
    private boolean downflag = false;

    public void showPopUp(boolean isInitialMsg)
    {
        isActive = true;
        isInitial = isInitialMsg;

        // The previous dialog is dismissed first, so only one instance is on screen.
        if (customDialog != null)
        {
            customDialog.dismiss();
        }
        customDialog = new Dialog(context, R.style.CustomDialogTheme);
        customDialog.setContentView(R.layout.pin);

        TextView pinHeader = (TextView) customDialog.findViewById(R.id.pin_header);
        if (isInitialMsg)
        {
            pinHeader.setText(context.getString(R.string.pin_enter_msg));
        }
        else
        {
            pinHeader.setText(context.getString(R.string.pin_invalid_msg));
        }

        pinEditText = (EditText) customDialog.findViewById(R.id.pin);
        pinEditText.setText(initialPin);

        xDrawable = context.getResources().getDrawable(R.drawable.backspace);
        xDrawable.setBounds(0, 0, xDrawable.getIntrinsicWidth(), xDrawable.getIntrinsicHeight());
        pinEditText.setCompoundDrawables(null, null, xDrawable, null);

        pinEditText.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent e)
            {
                if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // A touch hits the icon when x lies in the rightmost strip made of the icon
                    // width plus the right padding. For example, with a 300 px field, 10 px
                    // padding and a 48 px icon, that means x above 242.
                    if (e.getX() > pinEditText.getWidth() - pinEditText.getPaddingRight() - xDrawable.getIntrinsicWidth())
                    {
                        if (e.getAction() == android.view.MotionEvent.ACTION_DOWN)
                        {
                            downtime = e.getEventTime();
                            downflag = true;
                        }
                        else
                        {
                            uptime = e.getEventTime();
                            // A hold longer than one second clears the PIN; a shorter one removes
                            // the last digit. For example, down at 5000 ms and up at 6200 ms gives
                            // 1200 > 1000, so the field is emptied.
                            if (downflag && (uptime - downtime > 1000))
                            {
                                pinEditText.setText("");
                                PinDialog.this.updateDialog();
                                downflag = false;
                            }
                            else
                            {
                                String pin = pinEditText.getText().toString();
                                if (pin.length() > 0)
                                {
                                    pinEditText.setText(pin.substring(0, pin.length() - 1));
                                    PinDialog.this.updateDialog();
                                }
                            }
                        }
                        // Consuming touches on the icon keeps them from the EditText's own touch
                        // handling; other touches return false and fall through to it.
                        return true;
                    }
                }
                return false;
            }
        });

        pinEditText.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if (event.getAction() == KeyEvent.ACTION_UP)
                {
                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_DEL:
                        {
                            String pin = pinEditText.getText().toString();
                            if (pin.length() > 0)
                            {
                                pinEditText.setText(pin.substring(0, pin.length() - 1));
                                PinDialog.this.updateDialog();
                            }
                        }
                        return true;

                        case KeyEvent.KEYCODE_0:
                        case KeyEvent.KEYCODE_1:
                        case KeyEvent.KEYCODE_2:
                        case KeyEvent.KEYCODE_3:
                        case KeyEvent.KEYCODE_4:
                        case KeyEvent.KEYCODE_5:
                        case KeyEvent.KEYCODE_6:
                        case KeyEvent.KEYCODE_7:
                        case KeyEvent.KEYCODE_8:
                        case KeyEvent.KEYCODE_9:
                        {
                            // Convert the key code to a digit. DIGIT_0 + 1
                            // == DIGIT_1, and so on.
                            String digit = "" + (keyCode - KeyEvent.KEYCODE_0 + 0);
                            String pin = pinEditText.getText().toString();
                            // At MAX_PIN_LENGTH the digit is dropped, though updateDialog still
                            // runs.
                            if (pin.length() < MAX_PIN_LENGTH)
                            {
                                pinEditText.setText(pin + digit);
                            }
                            PinDialog.this.updateDialog();
                        }
                        return true;

                        case KeyEvent.KEYCODE_ENTER:
                            // If valid, complete the action and dismiss
                            // the dialog.
                            String pin = pinEditText.getText().toString();
                            // Enter confirms only with at least MIN_PIN_LENGTH digits and while
                            // isActive, so repeated Enter releases report the PIN once. Unlike the
                            // OK button, it dismisses the dialog rather than hiding it.
                            if (pin.length() >= MIN_PIN_LENGTH && isActive == true)
                            {
                                isActive = false;
                                callback.PinDialogOkay(pinnedObject, pin);
                                customDialog.dismiss();
                            }
                            return true;
                    }
                }
                return false;
            }
        });

        setupDigit(R.id.digit_0, "0");
        setupDigit(R.id.digit_1, "1");
        setupDigit(R.id.digit_2, "2");
        setupDigit(R.id.digit_3, "3");
        setupDigit(R.id.digit_4, "4");
        setupDigit(R.id.digit_5, "5");
        setupDigit(R.id.digit_6, "6");
        setupDigit(R.id.digit_7, "7");
        setupDigit(R.id.digit_8, "8");
        setupDigit(R.id.digit_9, "9");

        okayButton = (TextView) customDialog.findViewById(R.id.positive_button);
        TextView cancelButton = (TextView) customDialog.findViewById(R.id.negative_button);

        okayButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // There is no length check here because updateDialog keeps this button disabled
                // below MIN_PIN_LENGTH.
                isActive = false;
                String pin = pinEditText.getText().toString();
                callback.PinDialogOkay(pinnedObject, pin);
                // hide keeps the Dialog object; the next showPopUp or destroy dismisses it.
                customDialog.hide();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                isActive = false;
                callback.PinDialogCancel();
                customDialog.hide();
            }
        });

        // A back-key cancel is reported exactly like the Cancel button.
        customDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                isActive = false;
                callback.PinDialogCancel();
                customDialog.hide();
            }
        });

        customDialog.show();

        // Sets the initial enabled state of OK for the starting PIN.
        updateDialog();
    }

    /**
     * Dismisses any current dialog and clears isActive without notifying the callback.
     */
    public void destroy()
    {
        if (customDialog != null)
        {
            customDialog.dismiss();
        }
        isActive = false;
    }

    private void updateDialog()
    {
        // Guards against calls made before showPopUp has looked up the OK button.
        if (okayButton == null)
        {
            return;
        }

        currentPin = pinEditText.getText().toString();
        if (currentPin.length() < MIN_PIN_LENGTH)
        {
            okayButton.setEnabled(false);
            okayButton.setFocusable(false);
        }
        else
        {
            okayButton.setEnabled(true);
            okayButton.setFocusable(true);
        }
    }

    /**
     * Each pad button carries its digit as a DigitInfo tag, so the single shared digitListener can
     * serve all ten buttons.
     */
    private void setupDigit(int id, String digit)
    {
        ImageView digitButton = (ImageView) customDialog.findViewById(id);
        digitButton.setTag(new DigitInfo(digit));
        digitButton.setOnClickListener(digitListener);
    }

    private View.OnClickListener digitListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v == null)
                return;

            DigitInfo digitInfo = (DigitInfo) v.getTag();
            String pin = pinEditText.getText().toString();

            if (pin.length() < MAX_PIN_LENGTH)
            {
                pinEditText.setText(pin + digitInfo.digit);
            }
            PinDialog.this.updateDialog();
        }
    };

    /**
     * Returns the PIN as of the last edit or showPopUp, not a live read of the field.
     */
    public String getPin()
    {
        return currentPin;
    }

    // Digit attached as tag to each digit button
    class DigitInfo
    {
        public DigitInfo(String digit)
        {
            this.digit = digit;
        }

        String digit;
    }
}
