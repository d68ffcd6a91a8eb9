package com.dropbox.client2;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DropboxAPITest {
	@Rule
	public TemporaryFolder account = new TemporaryFolder();

	@After
	public void tearDown() {
		System.clearProperty("dropbox.folder");
	}

	@Test
	public void readsFilesAndThumbnailsFromTheAccountFolder() throws Exception {
		System.setProperty("dropbox.folder", account.getRoot().getPath());
		account.newFolder("docs");
		Files.write(new File(account.getRoot(), "docs/note.txt").toPath(), "hello".getBytes());
		FileOutputStream picture = new FileOutputStream(new File(account.getRoot(), "docs/p.png"));
		Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, picture);
		picture.close();
		DropboxAPI<?> dropbox = new DropboxAPI<>(null);

		ByteArrayOutputStream file = new ByteArrayOutputStream();
		dropbox.getFile("/docs/note.txt", null, file, null);
		assertEquals("hello", file.toString());

		ByteArrayOutputStream thumbnail = new ByteArrayOutputStream();
		dropbox.getThumbnail("/docs/p.png", thumbnail, DropboxAPI.ThumbSize.ICON_64x64,
				DropboxAPI.ThumbFormat.PNG, null);
		Bitmap small = BitmapFactory.decodeByteArray(thumbnail.toByteArray(), 0, thumbnail.size());
		assertEquals(64, small.getWidth());
		assertEquals(32, small.getHeight());
	}
}
