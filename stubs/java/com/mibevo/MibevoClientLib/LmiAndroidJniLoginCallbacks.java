package com.mibevo.MibevoClientLib;

/**
 * Stand-in for the conferencing engine's login callback registration: holds the class path and
 * the method name the engine calls back with (state, reason, details).
 */
public class LmiAndroidJniLoginCallbacks {
	public String classPath;
	public String loginStatusCallback;

	public LmiAndroidJniLoginCallbacks(String classPath, String loginStatusCallback) {
		this.classPath = classPath;
		this.loginStatusCallback = loginStatusCallback;
	}
}
