/*
 * A static entry point that shows dialogs by starting one activity class, registered through
 * setActivityClass, with an Intent carrying the type, message and cancellable flag under the
 * INTENT_ keys. Every show method does nothing while that class is unset. Progress and PIN
 * callbacks are stored in static fields when a dialog is shown and invoked later through
 * callProgressCancelInterface and callPinDialogInterface, so only the most recently stored
 * callback of each kind is reached. After a logged-out dialog, launches of every other type are
 * dropped.
 */
package com.mibevo.MibevoClient.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.mibevo.MibevoClient.MessageIDs;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.entities.PortalEntity;

public class PortalDialogInterface
{

    // Dialog interfaces
    public interface PinDialogInterface
    {
        public void action(PortalEntity entity, String pin);
    }

    public interface ProgressDialogInterface
    {
        public void onCancel();

        public void onInterrupt();
    }

    // Intent extra keys
    public static final String INTENT_LAUNCHBYAPP = "launchedByApp";

    public static final String INTENT_TYPE = "type";

    public static final String INTENT_MESSAGE = "message";

    public static final String INTENT_CANCELLABLE = "cancellable";

    public static final boolean DEFAULT_CANCELLABLE = false;

    public static final String INTENT_ENTITY = "entity";

    public static final String PIN_INITIAL = "initial";

    private static String TAG = "DialogInterface";

    // Notified when the progress dialog is cancelled
    private static ProgressDialogInterface progressDialogInterface = null;

    private static PinDialogInterface pinDialogInterface = null;

    // To prevent repeated sending of other dialog types after this logged out dialog
    private static boolean doNotOverrideCurrentDialog = false;

    /**
     * Stays null until setActivityClass is called, and every show method returns silently while it
     * is null.
     */
    private static Class activityClass = null;

    // Activity class launched to show the dialogs
    public static void setActivityClass(Class activityClass)
    {
        PortalDialogInterface.activityClass = activityClass;
    }

    private static void launchActivity(Context context, Intent intent, int type, String message)
    {
        launchActivity(context, intent, type, message, false);
    }

    private static void launchActivity(Context context, Intent intent, int type, String message, boolean cancellable)
    {
        // the logged out type is launched as type 102 and always gets through
        if (type == MessageIDs.LOGGED_OUT)
        {
            // LOGGED_OUT is sent as a plain MESSAGE and skips the check below, so it still gets
            // through after the flag is set.
            type = MessageIDs.MESSAGE;
        }
        else if (doNotOverrideCurrentDialog == true)
        {
            // Once showLoggedOutDialog has set the flag, every other request ends here; nothing in
            // this class clears it.
            return;
        }

        // mark the launch as coming from the app
        intent.putExtra(INTENT_LAUNCHBYAPP, true);

        intent.putExtra(INTENT_TYPE, type);

        if (message != null)
        {
            intent.putExtra(INTENT_MESSAGE, message);
        }

        intent.putExtra(INTENT_CANCELLABLE, cancellable);

        // Together these flags bring an existing instance of the activity forward and deliver the
        // new intent to it, rather than stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Starting an activity from a non-Activity context, such as a service, requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);

        if (context instanceof Activity)
        {
            Activity activity = (Activity) context;
            // The fade-in transition can only be applied when the caller is an Activity.
            activity.overridePendingTransition(R.anim.fadein, 0);
        }
    }

    public static void showLoggedOutDialog(Context context, String message)
    {

        if (activityClass != null)
        {
            // The flag is set before the launch, so the logged-out dialog itself passes and later
            // requests are blocked.
            doNotOverrideCurrentDialog = true;
            launchActivity(context, new Intent(context, activityClass), MessageIDs.LOGGED_OUT, message);
        }
    }

    public static void showIncomingCallDialog(Context context, String callerName)
    {
        if (activityClass != null)
        {
            launchActivity(context, new Intent(context, activityClass), MessageIDs.CALL_RECEIVED, callerName);
        }
    }

    public static void showConnectingDialog(Context context, ProgressDialogInterface progressDialogInterface)
    {
        if (activityClass != null)
        {
            showProgressDialog(context, context.getString(R.string.portaldialog_connecting), progressDialogInterface);
        }
    }

    public static void showProgressDialog(Context context, String message, ProgressDialogInterface progressDialogInterface)
    {
        if (activityClass != null)
        {
            PortalDialogInterface.progressDialogInterface = progressDialogInterface;
            // Only this overload marks the dialog cancellable and replaces the stored cancel
            // callback; the two-argument form leaves any earlier callback in place.
            launchActivity(context, new Intent(context, activityClass), MessageIDs.PROGRESS, message, true);
        }
    }

    public static void showProgressDialog(Context context, String message)
    {
        if (activityClass != null)
        {
            launchActivity(context, new Intent(context, activityClass), MessageIDs.PROGRESS, message);
        }
    }


    public static void callProgressCancelInterface()
    {

        if (progressDialogInterface != null)
        {
            progressDialogInterface.onCancel();
        }
    }

    public static void showMessageBox(Context context, String message, boolean error)
    {

        if (activityClass != null)
        {
            // error selects MESSAGE_WITH_TITLE; otherwise MESSAGE is used.
            launchActivity(context, new Intent(context, activityClass), error ? MessageIDs.MESSAGE_WITH_TITLE : MessageIDs.MESSAGE,
                    message);
        }
    }

    public static void showPinDialog(Context context, PortalEntity entity, PinDialogInterface pinDialogInterface, boolean initial)
    {
        if (activityClass != null)
        {
            PortalDialogInterface.pinDialogInterface = pinDialogInterface;
            Intent launchIntent = new Intent(context, activityClass);
            launchIntent.putExtra(INTENT_ENTITY, entity);
            // The message slot carries the PIN_INITIAL marker when initial is true, and an empty
            // string otherwise.
            launchActivity(context, launchIntent, MessageIDs.PIN, (initial ? PIN_INITIAL : ""));
        }
    }

    public static void callPinDialogInterface(PortalEntity entity, String pinString)
    {
        if (pinDialogInterface != null)
        {
            pinDialogInterface.action(entity, pinString);
        }
    }

    public static void killMessageBox(Context context)
    {
        if (activityClass != null)
        {
            // This is sent as type KILL_DIALOG with an empty message, and like other types it is
            // dropped once the logged-out flag is set.
            launchActivity(context, new Intent(context, activityClass), MessageIDs.KILL_DIALOG, "");
        }
    }

    // Flag for restarting the pre-call activity
    private static boolean restartPreCallActivity = false;

    public static void setRestartPreCallActivity()
    {
        setRestartPreCallActivity(true);
    }

    /**
     * Stores the flag that getRestartPreCallActivity reads back; the no-argument overload sets it
     * to true.
     */
    public static void setRestartPreCallActivity(boolean restart)
    {
        restartPreCallActivity = restart;
    }

    public static boolean getRestartPreCallActivity()
    {
        return restartPreCallActivity;
    }
}
