/*
 * Dispatches messages posted to this Handler to the conference screen. Each of the four known
 * message ids unpacks its Bundle fields and calls the matching Conference method on the handler's
 * thread. Any other id falls through and is ignored.
 */
package com.mibevo.MibevoClient.conference.annotate;

import android.os.Handler;
import android.os.Message;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.MessageIDs;
import com.mibevo.MibevoClient.conference.Conference;

public class MibevoHandler extends Handler {
    boolean _connectedToConference = false;
    Conference  _activity;
    ApplicationJni _vshareApp;
    final Object _syncLoginSuccess;

    /**
     * Every handled case calls into the Conference passed here, so it must not be null when
     * messages arrive.
     */
    public MibevoHandler(Conference _activity, ApplicationJni vshareApp) {
        this._activity = _activity;
        this._vshareApp = vshareApp;
        _syncLoginSuccess = new Object();
    }



        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MessageIDs.FRAME_RECEIVED:
                    //Frame received event
                    int frameWidth = msg.getData().getInt("width");
                    int frameHeight = msg.getData().getInt("height");
                    String conDesc = msg.getData().getString("participantId");
                    _activity.confFrameReceived(frameWidth, frameHeight, conDesc, msg.obj);
                    break;
                case MessageIDs.SHARE_ADDED:
                    //Share added event
                    String participantId = msg.getData().getString("participantId");
                    _activity.confShareAdded(participantId);
                    break;
                case MessageIDs.SHARE_REMOVED:
                    //Share removed event
                    participantId = msg.getData().getString("participantId");
                    _activity.confShareRemoved(participantId);
                    break;
                case MessageIDs.ANNOTATE_UPDATE_GUI:
                    //Time for GUI update
                    _activity.sendGuiUpdateToAnnotate();
                    break;
            }
        }
    }
