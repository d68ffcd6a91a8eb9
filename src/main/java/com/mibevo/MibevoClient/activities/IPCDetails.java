/*
 * Shows one portal entity's name with Join and Call buttons, and retries a join with a PIN when
 * the server asks for one. The entity arrives in the argument bundle built by newInstance and is
 * read in onCreate. onActivityCreated then wires the buttons, decides whether Join is visible and
 * builds the PinDialog. onResume installs the join-failure handler, which opens that dialog on a
 * PIN-required failure. PinDialogOkay sends the entered PIN back through joinIPC, and onDestroy
 * unregisters both handlers.
 */
package com.mibevo.MibevoClient.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.ErrorMessageStrings;
import com.mibevo.MibevoClient.MessageIDs;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.conference.Conference;
import com.mibevo.MibevoClient.entities.PortalEntity;
import com.mibevo.MibevoClient.gui.PinDialog;
import com.mibevo.MibevoClient.gui.PortalDialogInterface;

/***
 * Class showing details of a person
 *
 */
public class IPCDetails extends Fragment implements PinDialog.Callback {
    private static String TAG = "IPCDetails";

    private static String IPCRegEx = "[a-zA-Z0-9._%-]+@[a-zA-Z0-9-.]+\\.[a-zA-Z0-9-]{2,}";

    /**
     * Static, so setActivityType changes the value for every instance; it is passed to callUser.
     */
    private static ApplicationJni.ActivityType myActivityType = ApplicationJni.ActivityType.IPC_DETAILS;

    PortalEntity entity;
    ApplicationJni app;
    /**
     * Shared by the Join and Call buttons, so a click on either one blocks both for the next two
     * seconds.
     */
    private long timeOfClick = 0;
    private ErrorMessageStrings errorMessages;
    private PinDialog pinDialog;

    /**
     * Reset to true by each Join click and cleared after the first PIN prompt, so only the first
     * prompt of an attempt is shown as first.
     */
    boolean firstTimeWeAskForPin = true;
    boolean savePinStatusForRotation = true;

    /**
     * Registered app-wide under TAG in onCreate and removed in onDestroy; it only logs.
     */
    final Handler message_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MessageIDs.KILL_APPLICATION) {
                Log.d(TAG, "got kill application message");
            }
        }
    };

    final Handler joinfailed_message_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // arg1 7 means a PIN is required
            if (msg.what == MessageIDs.JOIN_FAILED) {
                if (msg.arg1 == 7) {
                    app.killConnectingDialog();
                    // Snapshot taken before the flag is cleared below, so it keeps the state the
                    // dialog was opened with.
                    savePinStatusForRotation = firstTimeWeAskForPin;
                    pinDialog.showPopUp(entity, "", firstTimeWeAskForPin);
                    firstTimeWeAskForPin = false;
                } else {

                    // Any other failure code is turned into readable text and shown in a message
                    // box.
                    final String message = errorMessages
                            .convertMessageIDToString(msg.arg1);

                    PortalDialogInterface.showMessageBox(
                            getActivity(), message, false);
                }
            }
        }
    };

    private class SaveDataObject {
        private PinDialog pinDialog;
        boolean firstTimeWeAskForPin;
        boolean savePinStatusForRotation;
    }

    private void setIPCDetails() {
        TextView view = (TextView) this.getActivity().findViewById(R.id.name);
        view.setText(entity.getDisplayName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the application object to be an ApplicationJni.
        app = ((ApplicationJni) this.getActivity().getApplication());
        app.addApplicationWideMessageHandler(TAG, message_handler);

        Bundle args = getArguments();
        // Arguments are null only if the fragment was built without newInstance.
        if (null != args) {
            entity = (PortalEntity) args.getSerializable("entity");
        } else {
            entity = null;
        }

        // A retained instance keeps its fields, including entity, the click time and the PIN
        // flags, when the activity is recreated.
        setRetainInstance(true);
    }

    public static IPCDetails newInstance(PortalEntity entity) {
        IPCDetails fragment = new IPCDetails();

        Bundle args = new Bundle();
        args.putSerializable("entity", entity);
        fragment.setArguments(args);

        return fragment;
    }

    public static void setActivityType(ApplicationJni.ActivityType activityType) {
        myActivityType = activityType;
    }

    /**
     * Reads the argument bundle rather than the field, so it never returns the "Unknown" fallback
     * entity.
     */
    public PortalEntity getShown() {
        Bundle args = getArguments();
        return (PortalEntity) args.getSerializable("entity");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no container there is nowhere to attach a view, so none is inflated.
        if (container == null) {
            return null;
        }

        return inflater.inflate(R.layout.ipc_details, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated Begin");
        // A placeholder room keeps the rest of this method working when no entity was given.
        if (entity == null) {
            Log.d(TAG, "onActivityCreated: room is null, using temporary unknown room");
            entity = new PortalEntity();
            entity.setDisplayName("Unknown");
            entity.setType(PortalEntity.Type.ROOM);
        }

        errorMessages = new ErrorMessageStrings(getActivity());

        ((Button) getActivity().findViewById(R.id.Join))
                .setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        long time = System.currentTimeMillis();
                        // Example: a click at 10000 ms is accepted, one at 11500 is ignored, and
                        // one at 12001 is accepted.
                        if (time > timeOfClick + 2000) {
                            timeOfClick = time;
                            firstTimeWeAskForPin = true;
                            savePinStatusForRotation = true;
                            app.joinIPC(entity, "");
                        }
                    }
                });
        ((Button) getActivity().findViewById(R.id.Call))
                .setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        long time = System.currentTimeMillis();
                        if (time > timeOfClick + 2000) {
                            timeOfClick = time;
                            app.callUser(entity, true, myActivityType);
                        }
                    }
                });

        LinearLayout joinLayout = (LinearLayout) getActivity().findViewById(R.id.join_layout);
        LinearLayout callLayout = (LinearLayout) getActivity().findViewById(R.id.call_layout);

        // Join is shown only for an address-like extension on a server that supports IPC.
        if (isIPCAddress(entity.getExtension())) {
            //FOr IPC address, we should check for server version
            if (app.doesServerSupportIPC()) {
                joinLayout.setVisibility(View.VISIBLE);
            }
            else {
                joinLayout.setVisibility(View.GONE);
            }
        }
        else {
            joinLayout.setVisibility(View.GONE);
        }

        //We always SHOW the call button
        callLayout.setVisibility(View.VISIBLE);


        setIPCDetails();
        // The dialog must exist before a join failure arrives; the handler that uses it is
        // installed in onResume, which runs after this.
        pinDialog = new PinDialog(this.getActivity(), this, entity, "");
        Log.d(TAG, "onActivityCreated End");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy Begin");
        app.unsetJoinFailedHandler(joinfailed_message_handler);
        app.removeApplicationWideMessageHandler(TAG);
        Log.d(TAG, "onDestroy End");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If a call is already in progress, the conference screen is opened instead and the
        // join-failure handler is not installed.
        if (app.CallInProgress()) {
            Conference.start(this.getActivity());
            return;
        }
        Log.d(TAG, "onResume Begin");

        app.setJoinFailedHandler(joinfailed_message_handler);

        Log.d(TAG, "onResume End");
    }


    public static boolean isIPCAddress(String ipcAddress)
    {
        return ipcAddress.matches(IPCRegEx);
    }


    @Override
    public void PinDialogOkay(Object entity, String pin) {
        // Uses the fragment's own entity and ignores the one passed in.
        app.joinIPC(this.entity, pin);
    }

    @Override
    public void PinDialogCancel() {

    }
}
