/*
 * Downloads one Dropbox file, given its folder path and name, on a background thread. It saves the
 * file under the same name in the Dropbox folder from FilesManager, then posts the local path, or
 * null when anything fails, to the Handler as Message.obj on the UI thread.
 */
package com.mibevo.MibevoClient.conference.annotate.tools;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.dropbox.client2.DropboxAPI;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class DownloadDropboxFile  extends AsyncTask<Void,Void,String> {

    private DropboxAPI<?> dropbox;
    private String path, fileName;
    private Handler handler;

    public DownloadDropboxFile(DropboxAPI<?> dropbox, String path, String fileName, Handler handler) {
        this.dropbox = dropbox;
        this.path = path;
        this.fileName = fileName;
        this.handler = handler;
    }

    @Override
    protected String doInBackground(Void... voids) {
        FilesManager.chackFolder();
        String filePath = "";
        File file = new File(FilesManager.getDropBoxFolderPath() + fileName);
        OutputStream outputStream = null;
        try{
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            // The remote path joins folder and name with a slash; for example, folder /docs and
            // name a.pdf fetch /docs/a.pdf.
            dropbox.getFile(path + "/" + fileName, null, outputStream, null);
            // The stream is closed before the path is taken so buffered bytes reach the file; a
            // close error goes to the catch.
            outputStream.close();
            filePath = file.getPath();
        }catch (Exception e){
            // Any failure closes the stream, removes the partial file and reports null.
            IOUtils.closeQuietly(outputStream);
            file.delete();
            filePath = null;
        }
        return filePath;

    }

    @Override
    protected void onPostExecute(String filePath) {
        // The handler sees a failure as a null obj.
        Message message = handler.obtainMessage();
        message.obj = filePath;
        handler.sendMessage(message);
    }
}
