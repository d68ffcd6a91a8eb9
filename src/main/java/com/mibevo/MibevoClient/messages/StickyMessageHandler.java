/*
 * Delivers what/obj messages to an Android Handler; while no handler is set, it keeps only the
 * newest unsent message so that setHandler can deliver it later.
 */
package com.mibevo.MibevoClient.messages;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class StickyMessageHandler
{
	private static final String TAG = "StickyMessageHandler";

	Message lastMessage = null;
	Handler handler = null;
	String msgTag = TAG;

	public StickyMessageHandler(String tag)
	{
		this.msgTag = tag;
	}

	public StickyMessageHandler(String tag, Handler _handler)
	{
		this.msgTag = tag;
		this.handler = _handler;
	}

	public void setHandler(Handler _handler, boolean immediately)
	{
		this.handler = _handler;
	
		if(this.handler != null && immediately && lastMessage != null) {
			lastMessage.setTarget(handler);
			lastMessage.sendToTarget();
		}
		// This is cleared in every case, so passing immediately as false, or passing a null
		// handler, drops the saved message instead of keeping it.
		lastMessage = null;
	}

	public void sendMessage(int what, Object obj)
	{
		// Each call replaces any message still waiting, so only the most recent one survives until
		// a handler arrives.
		lastMessage = Message.obtain();
		lastMessage.what = what;
		lastMessage.obj = obj;

		if(handler == null) {
			Log.e(TAG, msgTag + " handler is not set, saving message");
		}
		else {
			lastMessage.setTarget(handler);
			lastMessage.sendToTarget();
			lastMessage = null;
		}
	}

	public void sendMessage(int what)
	{
		sendMessage(what, null);
	}
}
