package com.mibevo.MibevoClient.conference.annotate.tools;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.exception.DropboxException;

import java.util.ArrayList;

/**
 * Runs the Dropbox listing off the UI thread, then hands the result to the handler from
 * onPostExecute.
 */
public class ListDropboxFiles extends AsyncTask<Void, Void, ArrayList<Entry>>{

	/**
	 * Dropbox session used for the listing
	 */
	private DropboxAPI<?> dropbox;
	/**
	 * folder whose files are listed
	 */
	private String path;
	/**
	 * receives the listed files
	 */
	private Handler handler;

	/**
	 * Listed files from a certain path
	 * @param dropbox
	 * @param path
	 * @param handler
	 */
	public ListDropboxFiles(DropboxAPI<?> dropbox, String path, Handler handler){
		this.dropbox = dropbox;
		this.path = path;
		this.handler = handler;
	}


	/**
	 * Lists the entries of the folder
	 * @param as
	 * @return the entries, or null if the request failed
	 */
	@Override
	protected ArrayList<Entry> doInBackground(Void... as) {
		ArrayList<Entry> entries = new ArrayList<Entry>();
		try {
			// 10000 is the file limit passed to the call, and true asks for the folder's children
			// in dirent.contents.
			Entry dirent = dropbox.metadata(path, 10000, null, true, null);
			for (Entry entry : dirent.contents) {
				entries.add(entry);
			}
		} catch (DropboxException e) {
			// Null, not an empty list, tells the handler the request failed. An empty list means
			// the folder had no entries.
			entries = null;
		}
		return entries;
	}

	/**
	 * Sends the listed files to the handler
	 * @param result
	 */
	@Override
	protected void onPostExecute(ArrayList<Entry> result) {
		// Runs on the UI thread. The handler gets either an ArrayList of entries or null in
		// msg.obj.
		Message msg = handler.obtainMessage();
		msg.obj = result;
		handler.sendMessage(msg);
	}

}
