/*
 * Downloads one Google Drive file by id on a background thread. It fetches the file's metadata,
 * streams the content at its download URL into a file named after the id in the Drive folder, and
 * posts the local path, or null, to the Handler as Message.obj.
 */
package com.mibevo.MibevoClient.conference.annotate.tools;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.util.IOUtils;
import com.google.api.services.drive.Drive;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class DownloadDriveFile  extends AsyncTask<Void,Void,String> {

    private Drive client;
    private String fileId;
    private Handler handler;

    public DownloadDriveFile(Drive client, String fileId, Handler handler) {
        this.client = client;
        this.fileId = fileId;
        this.handler = handler;
    }

    @Override
    protected String doInBackground(Void... voids) {
        FilesManager.chackFolder();
        String filePath = null;
        File file = new File(FilesManager.getDriveFolderPath() + fileId);
        try {
            com.google.api.services.drive.model.File driveFile = client.files().get(fileId).execute();

            // A file with no download URL reports null, because filePath starts as null and is
            // never set in that case.
            if (driveFile.getDownloadUrl() != null && driveFile.getDownloadUrl().length() > 0) {
                // try-with-resources closes and flushes the stream before filePath is set.
                try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file))) {
                    IOUtils.copy(client.getRequestFactory().buildGetRequest(new GenericUrl(driveFile.getDownloadUrl())).execute().getContent(),outputStream);
                }
                filePath = file.getPath();
            }

        }catch (Exception e){
            // A metadata or transfer error removes any partial file and reports null.
            file.delete();
            filePath = null;
        }
        return filePath;
    }

    @Override
    protected void onPostExecute(String filePath) {
        // Runs on the UI thread after doInBackground returns.
        Message message = handler.obtainMessage();
        message.obj = filePath;
        handler.sendMessage(message);
    }
}
