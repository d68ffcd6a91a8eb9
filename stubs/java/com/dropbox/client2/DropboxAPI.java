/*
 * Stands in for the Dropbox client library's DropboxAPI (com.dropbox.client2), which no registry
 * serves. The account is a local folder: the system property "dropbox.folder" names it, by
 * default "Dropbox" in the user's home. Paths ("/", "/docs/a.pdf") are taken under that folder;
 * metadata lists it, getFile and getThumbnail read from it.
 */
package com.dropbox.client2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DropboxAPI<SESS_T extends AndroidAuthSession> {

	/** An account folder or file. contents holds the children when a folder was listed. */
	public static class Entry {
		public String path;
		public boolean isDir;
		public String rev;
		public List<Entry> contents;

		public Entry() {
		}

		/** The last part of the path: "a.pdf" for "/docs/a.pdf". */
		public String fileName() {
			if (path == null) {
				return null;
			}
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	public enum ThumbSize {
		ICON_64x64(64);

		final int size;

		ThumbSize(int size) {
			this.size = size;
		}
	}

	public enum ThumbFormat {
		PNG(Bitmap.CompressFormat.PNG);

		final Bitmap.CompressFormat format;

		ThumbFormat(Bitmap.CompressFormat format) {
			this.format = format;
		}
	}

	private final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	/** The account's folder. */
	public static File getAccountFolder() {
		return new File(System.getProperty("dropbox.folder",
				new File(System.getProperty("user.home"), "Dropbox").getPath()));
	}

	/**
	 * The entry at path; with list set, a folder's children too, sorted by name. A folder with
	 * more than fileLimit children fails. hash and rev (a cached listing, an old revision) are
	 * not kept by a local folder: callers pass null.
	 */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
			throws DropboxException {
		File file = getLocalFile(path);
		Entry entry = getEntry(file, path);
		if (list && entry.isDir) {
			String[] names = file.list();
			if (names.length > fileLimit) {
				throw new DropboxException("Too many files in " + path + ": " + names.length);
			}
			Arrays.sort(names);
			String parent = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
			entry.contents = new ArrayList<Entry>();
			for (String name : names) {
				entry.contents.add(getEntry(new File(file, name), parent + "/" + name));
			}
		}
		return entry;
	}

	/** Writes the file at path to os. rev and listener are not used: callers pass null. */
	public void getFile(String path, String rev, OutputStream os, Object listener)
			throws DropboxException {
		File file = getLocalFile(path);
		try {
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					os.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new DropboxException("Cannot read " + path, e);
		}
	}

	/**
	 * Writes a thumbnail of the picture at path to os: scaled to fit in the size's square, in the
	 * given format. A file that is no picture has no thumbnail and fails. listener is not used.
	 */
	public void getThumbnail(String path, OutputStream os, ThumbSize size, ThumbFormat format,
			Object listener) throws DropboxException {
		Bitmap bitmap = BitmapFactory.decodeFile(getLocalFile(path).getPath());
		if (bitmap == null) {
			throw new DropboxException("No thumbnail for " + path);
		}
		float scale = Math.min(1f, (float) size.size / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		if (!bitmap.compress(format.format, 90, os)) {
			throw new DropboxException("Cannot write the thumbnail of " + path);
		}
	}

	private File getLocalFile(String path) throws DropboxException {
		File file = new File(getAccountFolder(), path);
		if (!file.exists()) {
			throw new DropboxException("Not found: " + path);
		}
		return file;
	}

	/** The revision of a local file is its modification time, in hex. */
	private Entry getEntry(File file, String path) {
		Entry entry = new Entry();
		entry.path = path;
		entry.isDir = file.isDirectory();
		entry.rev = Long.toHexString(file.lastModified());
		return entry;
	}
}
