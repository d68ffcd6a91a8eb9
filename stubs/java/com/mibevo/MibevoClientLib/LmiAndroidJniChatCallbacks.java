package com.mibevo.MibevoClientLib;

/**
 * Stand-in for the conferencing engine's chat callback registration: holds the class path and
 * the method name a received chat message is delivered to.
 */
public class LmiAndroidJniChatCallbacks {
	public String classPath;
	public String chatMsgRcvCallback;

	public LmiAndroidJniChatCallbacks(String classPath, String chatMsgRcvCallback) {
		this.classPath = classPath;
		this.chatMsgRcvCallback = chatMsgRcvCallback;
	}
}
