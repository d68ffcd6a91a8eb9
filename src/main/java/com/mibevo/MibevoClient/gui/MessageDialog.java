/*
 * Shows a text message in a CustomDialog with the app name as its title and a single OK button,
 * and tracks in the public isVisible flag whether it is on screen. The two constructors that take
 * a message show it at once; the Context-only constructor waits for a showDialog call. Each
 * showDialog builds a fresh CustomDialog and keeps only the newest one in dialog. setCancelable
 * records the choice for later dialogs and also applies it to the current one.
 */
package com.mibevo.MibevoClient.gui;

import android.content.Context;

import com.mibevo.MibevoClient.R;

public class MessageDialog
{
    private final String TAG = "MessageDialog";
    private CustomDialog dialog;
    private boolean cancelable = false;
    public boolean isVisible;
    Context mContext;
    String dialogText;

    public MessageDialog(Context context)
    {
        mContext = context;
    }

    public MessageDialog(Context context, int messageId)
    {
        mContext = context;
        dialogText = mContext.getResources().getString(messageId);
        if (dialogText != null)
        {
            showDialog(dialogText);
        }
    }

    public MessageDialog(Context context, String messageString)
    {
        mContext = context;
        dialogText = messageString;
        showDialog(dialogText);
    }

    public String getDialogText()
    {
        return dialogText;
    }

    public void setCancelable(boolean cancelable)
    {
        this.cancelable = cancelable;
        if (dialog != null)
        {
            dialog.setCancelable(this.cancelable);
        }
    }

    public void showDialog(Context context, String message)
    {
        mContext = context;
        showDialog(message);
    }

    public void showDialog(String message)
    {

        // With no context or a null message, nothing is built and isVisible keeps its previous
        // value.
        if (mContext != null && message != null)
        {
            dialogText = message;

            dialog = new CustomDialog(mContext);
            dialog.setMessage(message);
            dialog.setTitle(R.string.app_name);
            dialog.setCancelable(cancelable);
            dialog.setPositiveButton(R.string.general_ok_button, new CustomDialogBase.OnClickListener()
            {
                @Override
                public void onClick()
                {
                    // Pressing OK clears the flag here; dismiss() clears it as well.
                    isVisible = false;
                }
                
            });

            dialog.setCanceledOnTouchOutside(false);

            dialog.show();
            isVisible =true;
        }
    }

    public void dismiss()
    {
        if (dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }
        isVisible = false;
    }
}
