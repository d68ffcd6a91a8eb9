/*
 * Lists the entries of a Box folder on a background thread and hands them to a Handler. The
 * message obj holds the entry list, or null when the request throws. The path argument is passed
 * straight to getFolderItems.
 */
package com.mibevo.MibevoClient.conference.annotate.tools;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxjavalibv2.dao.BoxTypedObject;

import java.util.ArrayList;

public class ListBoxFiles extends AsyncTask<Void, Void, ArrayList<BoxTypedObject>> {
    private BoxAndroidClient boxAndroidClient;
    private String path;
    private Handler handler;

    public ListBoxFiles(BoxAndroidClient boxAndroidClient, String path, Handler handler) {
        this.boxAndroidClient = boxAndroidClient;
        this.path = path;
        this.handler = handler;
    }

    @Override
    protected ArrayList<BoxTypedObject> doInBackground(final Void... params) {
        try {
            return (boxAndroidClient.getFoldersManager().getFolderItems(path, null)).getEntries();
        }catch(Exception ex){
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<BoxTypedObject> result) {

        // The handler must not be null; a null result is still sent, so the receiver has to check
        // for it.
        final Message msg = handler.obtainMessage();
        msg.obj = result;
        handler.sendMessage(msg);
        return;

    }
}
