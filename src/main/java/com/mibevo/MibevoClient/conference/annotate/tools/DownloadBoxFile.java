/*
 * Downloads one Box file by id on a background thread into the Box folder that FilesManager gives,
 * naming the local file after the id. It then posts the local path, or null on failure, to the
 * given Handler as Message.obj from the UI thread. Each task instance runs once, through execute.
 */
package com.mibevo.MibevoClient.conference.annotate.tools;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.box.boxandroidlibv2.BoxAndroidClient;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class DownloadBoxFile extends AsyncTask<Void,Void,String> {

    private BoxAndroidClient boxAndroidClient;
    private String fileId;
    private Handler handler;

    public DownloadBoxFile(BoxAndroidClient boxAndroidClient, String fileId, Handler handler) {
        this.boxAndroidClient = boxAndroidClient;
        this.fileId = fileId;
        this.handler = handler;
    }

    @Override
    protected String doInBackground(Void... voids) {
        FilesManager.chackFolder();
        String filePath = "";
        File file = new File(FilesManager.getBoxFolderPath() + fileId);
        OutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(file));

            IOUtils.copy(boxAndroidClient.getFilesManager().downloadFile(fileId, null),outputStream);
            // Closing before the path is read flushes the buffer; a failure while closing also
            // reaches the catch, which deletes the file.
            outputStream.close();
            filePath = file.getPath();
        }catch (Exception e){
            IOUtils.closeQuietly(outputStream);
            file.delete();
            filePath = null;
        }

        return filePath;

    }

    @Override
    protected void onPostExecute(String filePath) {
        // Runs on the UI thread; the handler sees a failed download as a null obj.
        Message message = handler.obtainMessage();
        message.obj = filePath;
        handler.sendMessage(message);
    }
}
