package com.mibevo.MibevoClient.conference.annotate.model;

/**
 * One row of the annotation popup lists: a saved share, a local or photo album file, or a cloud
 * entry. id is the cloud's own id (Dropbox revision, Box or Drive id); filePath is set for local
 * files only.
 */
public class ShareFile {

	private String fileName;
	private String id;
	private String filePath;
	private boolean isDirectory;

	public ShareFile(String fileName) {
		this(fileName, null, null, false);
	}

	public ShareFile(String fileName, String id, String filePath, boolean isDirectory) {
		this.fileName = fileName;
		this.id = id;
		this.filePath = filePath;
		this.isDirectory = isDirectory;
	}

	public String getFileName() {
		return fileName;
	}

	public String getId() {
		return id;
	}

	public String getFilePath() {
		return filePath;
	}

	public boolean isDirectory() {
		return isDirectory;
	}
}
