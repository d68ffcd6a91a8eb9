package com.mibevo.MibevoClientLib;

/**
 * Stand-in for the conferencing engine's message callback registration: holds the class path and
 * the method names for a message text and for a message id.
 */
public class LmiAndroidJniMessageCallbacks {
	public String classPath;
	public String messageOutMsgCallback;
	public String messageOutMsgIdCallback;

	public LmiAndroidJniMessageCallbacks(String classPath, String messageOutMsgCallback, String messageOutMsgIdCallback) {
		this.classPath = classPath;
		this.messageOutMsgCallback = messageOutMsgCallback;
		this.messageOutMsgIdCallback = messageOutMsgIdCallback;
	}
}
