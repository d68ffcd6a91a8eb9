/*
 * Robolectric test of ListDropboxFiles against a temporary folder named by the "dropbox.folder"
 * property. list() builds a Dropbox API object, runs the task, blocks until it ends and idles the
 * main looper, so that the message the task posted reaches a handler that stores its object.
 */
package com.mibevo.MibevoClient.conference.annotate.tools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListDropboxFilesTest {
	@Rule
	public TemporaryFolder account = new TemporaryFolder();

	@After
	public void tearDown() {
		System.clearProperty("dropbox.folder");
	}

	@SuppressWarnings("unchecked")
	private ArrayList<Entry> list(String path) throws Exception {
		System.setProperty("dropbox.folder", account.getRoot().getPath());
		// Starts as "none", so a task that posts nothing makes the ArrayList cast below throw,
		// while a posted null comes back as null.
		final Object[] posted = { "none" };
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				posted[0] = msg.obj;
			}
		};
		DropboxAPI<AndroidAuthSession> dropbox =
				new DropboxAPI<AndroidAuthSession>(new AndroidAuthSession(new AppKeyPair("key", "secret")));
		ListDropboxFiles task = new ListDropboxFiles(dropbox, path, handler);
		task.execute();
		// get() blocks until the background work ends; the posted message waits in the main queue
		// until the idle below.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
		return (ArrayList<Entry>) posted[0];
	}

	@Test
	public void listsTheAccountFolderAndNullWhenItFails() throws Exception {
		account.newFolder("docs");
		account.newFile("docs/b.txt");
		account.newFile("a.png");

		ArrayList<Entry> root = list("/");
		assertEquals(2, root.size());
		// The file a.png comes before the folder docs, and each entry's path starts at the account
		// root, as "/docs/b.txt" shows.
		assertEquals("a.png", root.get(0).fileName());
		assertFalse(root.get(0).isDir);
		assertEquals("docs", root.get(1).fileName());
		assertTrue(root.get(1).isDir);

		ArrayList<Entry> docs = list("/docs");
		assertEquals("/docs/b.txt", docs.get(0).path);

		// A folder that does not exist posts null instead of a list.
		assertNull(list("/missing"));
	}
}
