/*
 * Runs the platform SpeechRecognizer for a service and keeps it cycling: errors, finished results
 * and a 5-second no-speech timer each ask the application, through voiceRecognitionMessage, to
 * start listening again. The listener and timer share this object's flags: mIsListening guards
 * startListening, mIsCountDownOn tracks whether the timer runs, and mOnEndOfSpeech tells onResults
 * that speech ended. The usual order is startListening, then onReadyForSpeech starting the timer,
 * then either onBeginningOfSpeech cancelling it or onFinish cancelling and restarting recognition.
 */
package com.mibevo.MibevoClient.voice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.MessageIDs;

import java.util.ArrayList;

public class VoiceInHandlerService
{
    Service mContext;
    ApplicationJni app;
    AudioManager mAudioManager;
    SpeechRecognizer mSpeechRecognizer;
    Intent mSpeechRecognizerIntent;
    /**
     * True only between onReadyForSpeech starting the timer and a cancel or finish, so the timer
     * is cancelled only while it runs.
     */
    boolean mIsCountDownOn = false;
    /**
     * Set by onEndOfSpeech and checked in onResults before restarting recognition.
     */
    boolean mOnEndOfSpeech = false;
    /**
     * Prevents a second startListening call from restarting a running recognizer; cleared by
     * cancelListening and onError.
     */
    boolean mIsListening;
    /**
     * Recognized phrases are compared with these case-insensitively in onResults, where a match is
     * only logged.
     */
    String[] searchStrings = 
    { 
            "search",
            "enter name",
            "select",
            "join"
    };
    
    // ------------------------------------------------------------------------
    // CONSTRUCTOR
    // ------------------------------------------------------------------------

    public VoiceInHandlerService(Service serviceContext)
    {
        mContext = serviceContext;
        
        app = (ApplicationJni) serviceContext.getApplication();
        
        mAudioManager = (AudioManager) mContext
                .getSystemService(Context.AUDIO_SERVICE);
        
        // The listener is an inner class, so its callbacks read and change this instance's flags
        // and timer.
        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
        mSpeechRecognizer.setRecognitionListener(new SpeechRecognitionListener());
        mSpeechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Web-search model with the service's package name attached to the recognition request.
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                mContext.getPackageName());

    }
    /*
     * Voice-In functionality. Starts the speech recognizer unless it is
     * already listening.
     */
    public void startListening()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Muted here and unmuted in onReadyForSpeech on the same API levels, so system sounds
            // stay silent while the recognizer starts; the mute happens even when already
            // listening.
            mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
        }
        if (mIsListening==false)
        {
            mSpeechRecognizer.startListening(mSpeechRecognizerIntent);
            mIsListening = true;
        }
    }

    /*
     * Voice-In functionality. Cancels the speech recognizer.
     */
    public void cancelListening()
    {
        mSpeechRecognizer.cancel();
        // Cleared so a later startListening call starts the recognizer again.
        mIsListening = false;
    }

    /**
     * Cancels the no-speech countdown and destroys the speech recognizer.
     */
    public void onDestroy()
    {
        // Cancels the timer only if it runs, so its onFinish cannot send recognizer messages after
        // teardown.
        if (mIsCountDownOn)
        {
            mNoSpeechCountDown.cancel();
        }
        if (mSpeechRecognizer != null)
        {
            mSpeechRecognizer.destroy();
        }
        
    }

    protected class SpeechRecognitionListener implements RecognitionListener
    {

        private static final String TAG = "PWCVOICE: SpeechRecognitionListener";
        
        @Override
        public void onBeginningOfSpeech()
        {
            //Speech starts 
            if (mIsCountDownOn)
            {
                // Speech has started, so the no-speech timer is stopped and its restart never
                // fires.
                mIsCountDownOn = false;
                mNoSpeechCountDown.cancel();
            }
            Log.d(TAG, "onBeginingOfSpeech");
        }
        @Override
        public void onBufferReceived(byte[] buffer)
        {
            Log.d(TAG, "onBufferReceived");
        }
        @Override
        public void onEndOfSpeech()
        {
            Log.d(TAG, "onEndOfSpeech");
            mOnEndOfSpeech = true;
        }
        @Override
        public void onError(int error)
        {
            if (mIsCountDownOn)
            {
                mIsCountDownOn = false;
                mNoSpeechCountDown.cancel();
            }
            // Clearing the flag lets the next startListening call through; the application is then
            // asked to listen again, so errors loop back into listening instead of ending it.
            mIsListening = false;
            app.voiceRecognitionMessage(MessageIDs.SVCMSG_RECOGNIZER_START_LISTENING);
            Log.d(TAG, "error = " + error);
        }
        @Override
        public void onEvent(int eventType, Bundle params)
        {
            Log.d(TAG, "onEvent");
        }
        @Override
        public void onPartialResults(Bundle partialResults)
        {
            Log.d(TAG, "onPartialResults");
        }
        @Override
        public void onReadyForSpeech(Bundle params)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
            {
                // The timer starts only on API 16 and later, so older versions have no 5-second
                // no-speech limit.
                mIsCountDownOn = true;
                mNoSpeechCountDown.start();
                mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
            }
            Log.d(TAG, "onReadyForSpeech");
        }
        @Override
        public void onResults(Bundle results)
        {
            Log.d(TAG, "onResults");
            ArrayList<String> matches = results
                    .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            for (String result : matches)
            {
                Log.d(TAG, "Recognized: " + result);
                for (String str : searchStrings)
                {
                    if(str.equalsIgnoreCase(result))
                    {
                        Log.d(TAG, "Found string: " + str);
                    }
                }
            }
            // Restart and start are sent only when onEndOfSpeech has been seen; otherwise results
            // alone do not begin a new cycle.
            if (mOnEndOfSpeech)
            {
                app.voiceRecognitionMessage(MessageIDs.SVCMSG_RECOGNIZER_RESTART);
                app.voiceRecognitionMessage(MessageIDs.SVCMSG_RECOGNIZER_START_LISTENING);

            }
        }
        @Override
        public void onRmsChanged(float rmsdB)
        {
            Log.d(TAG, "onRmsChanged");
        }
    }

    /**
     * Total and interval are both 5000 ms, so onTick does nothing and onFinish fires 5 s after
     * onReadyForSpeech unless speech begins or an error cancels it.
     */
    protected CountDownTimer mNoSpeechCountDown = new CountDownTimer(5000, 5000) {   
        
        @Override
        public void onTick(long millisUntilFinished)
        {
        }

        @Override
        public void onFinish()
        {
            // Cleared first so onDestroy and the listener do not cancel a timer that has already
            // finished.
            mIsCountDownOn = false;

            // Cancels the silent session and asks the application to start a new one.
            app.voiceRecognitionMessage(MessageIDs.SVCMSG_RECOGNIZER_CANCEL);
            app.voiceRecognitionMessage(MessageIDs.SVCMSG_RECOGNIZER_START_LISTENING);
        }
    };
    
}
