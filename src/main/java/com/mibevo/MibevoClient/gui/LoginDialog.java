/*
 * Builds a modal sign-in dialog from the login_pop_up layout and reports its two buttons to the
 * listener passed to setOnLoginDialogEvents. On sign-in, the text of both fields is copied into
 * userName and password first, and only then is the listener told, so getUserName and getPassword
 * return the entered values inside onPositiveButtonClicked. Cancel copies nothing, so the getters
 * keep their earlier values: empty strings until the first sign-in.
 */
package com.mibevo.MibevoClient.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.mibevo.MibevoClient.R;

public class LoginDialog extends DialogFragment {

    /**
     * Stays "" until the positive button copies the field text in.
     */
    private String userName = "";
    private String password = "";
    EditText userNameEditText;
    EditText passwordEditText;
    private OnLoginDialogEvents onLoginDialogEvents;

    public interface OnLoginDialogEvents
    {
        /**
         * On positive button clicked
         */
        void onPositiveButtonClicked();

        /**
         * On negative button clicked
         */
        void onNegativeButtonClicked();

    }

    public String getUserName()
    {
        return userName;
    }

    public String getPassword()
    {
        return password;
    }

    public void setOnLoginDialogEvents(OnLoginDialogEvents onLoginDialogEvents)
    {
        this.onLoginDialogEvents = onLoginDialogEvents;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // The layout is inflated with no parent because builder.setView attaches it to the
        // dialog's own content frame.
        View inflatedView = inflater.inflate(R.layout.login_pop_up, null);

        userNameEditText = (EditText) inflatedView.findViewById(R.id.login_username);
        passwordEditText = (EditText) inflatedView.findViewById(R.id.login_password);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setPositiveButton(R.string.common_signin_button_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // This must run before the callback, because the callback reads the credentials
                // through the getters.
                initLoginCredentials();
                onLoginDialogEvents.onPositiveButtonClicked();
            }
        })
                .setNegativeButton(R.string.general_cancel_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onLoginDialogEvents.onNegativeButtonClicked();
                    }
                });


        builder.setView(inflatedView);
        AlertDialog currentDialog = builder.create();

        // A tap outside the dialog does not close it.
        currentDialog.setCanceledOnTouchOutside(false);

      return  currentDialog;
    }

    /**
     * Init user name and password
     */
    private void initLoginCredentials()
    {
        userName = userNameEditText.getText().toString();
        password = passwordEditText.getText().toString();
    }
}
