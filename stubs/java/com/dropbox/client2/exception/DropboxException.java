/*
 * Stands in for the Dropbox client library's DropboxException (com.dropbox.client2.exception),
 * which no registry serves: what the local-folder DropboxAPI throws when a path can't be read.
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

	public DropboxException(String message) {
		super(message);
	}

	public DropboxException(String message, Throwable cause) {
		super(message, cause);
	}
}
