/*
 * Fetches a Google Drive file list in the background and posts it to a Handler as the message obj,
 * or null when the request throws. A null directoryId lists without a filter; otherwise the query
 * keeps only children of that folder, e.g. 'abc' in parents for the id abc.
 */
package com.mibevo.MibevoClient.conference.annotate.tools;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.mibevo.MibevoClient.conference.Conference;

public class ListDriveFiles extends AsyncTask<Void, Void, FileList>{
    final Conference activity;
    final Drive client;
    String directoryId;
    Handler handler;

    public ListDriveFiles(Conference activity, String directoryId, Handler handler) {
        super();
        this.activity = activity;
        // The Drive client is read from the activity once, at construction, so it must be set
        // before this task is created.
        client = this.activity.client;
        this.directoryId = directoryId;
        this.handler = handler;
    }

    @Override
    protected final FileList doInBackground(Void... ignored) {
        try {
            if(directoryId == null)
                return client.files().list()
                    .execute();
            else
                return client.files().list()
                        .setQ("'"+directoryId+"' in parents")
                        .execute();
        }catch(Exception ex){
            return null;
        }
    }

    @Override
    protected final void onPostExecute(FileList fileList) {
        super.onPostExecute(fileList);

        final Message msg = handler.obtainMessage();
        msg.obj = fileList;
        handler.sendMessage(msg);
        return;
    }

}
