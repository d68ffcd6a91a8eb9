/*
 * Asks for a name in a dialog built from the scheduled_room layout and reports the result through
 * Callback. Next passes the typed text to GetNameDialogOkay. Cancel and the back key call
 * GetNameDialogCancel. A text watcher keeps Next disabled while the field is empty. The buttons
 * only hide the dialog, so each showPopUp() dismisses the previous one before building a new one,
 * and destroy() dismisses the last one.
 */
package com.mibevo.MibevoClient.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mibevo.MibevoClient.R;

public class GetNameDialog 
{
    private final String TAG = "GetNameDialog";
    private Dialog customDialog;
    private Callback callback;

    public boolean isActive = false;

    private Context context;

    private TextView nextButton;

    private EditText meetingNameEditText;

    public interface Callback {
        public void GetNameDialogOkay(String name);
        public void GetNameDialogCancel();
    }

    public GetNameDialog(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void showPopUp(){
        isActive = true;
        // Dismisses the dialog a button may have left hidden before replacing it.
        if (customDialog != null) customDialog.dismiss();
        customDialog = new Dialog(context, R.style.SchedRoomTheme);
        customDialog.setContentView(R.layout.scheduled_room);

        nextButton = (TextView) customDialog.findViewById(R.id.schedroom_next);
        TextView cancelButton = (TextView) customDialog.findViewById(R.id.schedroom_cancel);

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                isActive = false;
                // Reads the text at click time. Next is enabled only for non-empty text, so the
                // name has at least one character, and a single space counts.
                String meetingName = meetingNameEditText.getText().toString();
                callback.GetNameDialogOkay(meetingName);
                // Only hides the dialog; destroy() or the next showPopUp() dismisses it.
                customDialog.hide();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                isActive = false;
                callback.GetNameDialogCancel();
                customDialog.hide();
            }
        });

        meetingNameEditText = (EditText) customDialog.findViewById(R.id.schedroom_what_text);
        // Sets the starting state, disabled for the empty field. Both views must already be
        // assigned, because setNextButtonState() returns early when either is null.
        setNextButtonState();
        meetingNameEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start,
                int count, int after) {
        }

        // Runs on every edit, so deleting the last character disables Next again.
        public void onTextChanged(CharSequence s, int start,
                int before, int count) {
            setNextButtonState();
        }});

        // The back key follows the same path as the Cancel button.
        customDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                isActive = false;
                callback.GetNameDialogCancel();
                customDialog.hide();
            }
        });

        customDialog.show();
    }

    /**
     * Enables Next exactly when the field holds text; for example "" disables it and "A" enables
     * it.
     */
    private void setNextButtonState() {
        if (meetingNameEditText == null || nextButton == null) {
            return;
        }

        String s = meetingNameEditText.getText().toString();

        if (s.length() == 0) {
            nextButton.setEnabled(false);
        }
        else {
            nextButton.setEnabled(true);
        }
    }


    /**
     * Dismisses rather than hides, which releases the dialog left hidden by the button handlers.
     */
    public void destroy() {
        if (customDialog != null) customDialog.dismiss();
        isActive = false;
    }

}
