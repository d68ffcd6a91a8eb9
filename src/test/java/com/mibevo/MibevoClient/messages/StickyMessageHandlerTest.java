/*
 * Tests that StickyMessageHandler keeps only the latest message sent while it has no handler,
 * delivers it when setHandler is called with true and drops it with false, and passes later
 * messages straight through.
 */
package com.mibevo.MibevoClient.messages;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StickyMessageHandlerTest {
	/**
	 * Collects each delivered message's what value in delivery order.
	 */
	final List<Integer> received = new ArrayList<Integer>();
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			received.add(msg.what);
		}
	};

	@Test
	public void holdsTheLastMessageUntilAHandlerIsSet() {
		StickyMessageHandler sticky = new StickyMessageHandler("test");
		sticky.sendMessage(1);
		sticky.sendMessage(2);
		sticky.setHandler(handler, true);
		shadowOf(Looper.getMainLooper()).idle();
		// Message 1 was replaced by 2 before any handler existed, so only 2 arrives.
		assertEquals(List.of(2), received);
		sticky.sendMessage(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(2, 3), received);
	}

	@Test
	public void dropsTheHeldMessageWhenNotDeliveredAtOnce() {
		StickyMessageHandler sticky = new StickyMessageHandler("test");
		sticky.sendMessage(1);
		sticky.setHandler(handler, false);
		shadowOf(Looper.getMainLooper()).idle();
		// With false the held message is dropped instead of delivered.
		assertTrue(received.isEmpty());
	}
}
