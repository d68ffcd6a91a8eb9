/*
 * Robolectric tests that drive a joined call through the helpers inherited from CallTest. The
 * keypad test taps digit buttons and compares them with the text the engine collected under
 * "dtmf". The far-end camera tests find the video view by walking the window's view tree and get
 * the control button's rectangle from that view's size. They then send synthetic down/up touches
 * there and poll until the camera controls layout shows or hides.
 */
package com.mibevo.MibevoClient.conference;

import static org.junit.Assert.*;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mibevo.LmiDeviceManager.LmiDeviceManagerView;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClientLib.LmiEngine;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The keypad's tones and the control of the far end's camera: Frank's PTZ camera, whose control
 * button the engine places on the video.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceKeypadCameraControlTest extends CallTest {

	@Test
	public void keypadSendsTheDigitsTappedAndBackReturnsToTheOptions() {
		signIn("alice");
		join("2001", "Alice's Team Room");
		((StringBuilder) engine("dtmf")).setLength(0);
		tap(R.id.action_options);
		tap(R.id.options_layout_7);
		assertTrue(shown(R.id.dtmf_controls_layout));
		assertFalse(shown(R.id.options_controls_layout));

		tap(R.id.digit_1);
		tap(R.id.digit_0);
		tap(R.id.digit_pound);
		tap(R.id.digit_star);
		// Each tap appends its character in tap order: 1, 0, # and then *.
		assertEquals("10#*", engine("dtmf").toString());
		tap(R.id.action_dtmf_back);
		assertFalse(shown(R.id.dtmf_controls_layout));
		assertTrue(shown(R.id.options_controls_layout));
	}

	/**
	 * Depth-first search that returns the view itself when it is the video view, otherwise the
	 * first match among its children in child order, or null. A leaf view fails the ViewGroup
	 * test, so its loop runs zero times.
	 */
	static LmiDeviceManagerView video(View v) {
		if (v instanceof LmiDeviceManagerView)
			return (LmiDeviceManagerView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			LmiDeviceManagerView f = video(((ViewGroup) v).getChildAt(i));
			if (f != null)
				return f;
		}
		return null;
	}

	/** A tap on the video, as a finger gives it. */
	void touch(View v, float x, float y) {
		// The down and up events share one timestamp, so the pair reads as an instant tap rather
		// than a press.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** Idles until the far-end camera controls are shown or hidden (their start takes 2 s). */
	void awaitControls(boolean visible) throws Exception {
		// Polls at most 300 times with a 50 ms sleep each, about 15 s, and stops as soon as the
		// visibility matches; the assert after the loop fails the test on timeout.
		for (int i = 0; i < 300 && shown(R.id.fecc_controls_layout) != visible; i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals(visible, shown(R.id.fecc_controls_layout));
	}

	@Test
	public void farEndCameraButtonStartsTheControlsWhoseCommandsTheCameraCarriesOut() throws Exception {
		signIn("alice");
		join("2005", "Frank's Lab");
		LmiDeviceManagerView video = video(conference.getWindow().getDecorView());
		// The rectangle depends only on the view's width and height, and it is null when the call
		// has no PTZ camera, as the last test checks.
		Rect button = LmiEngine.feccButton(video.getWidth(), video.getHeight());
		// A tap at x 10, halfway down the view, is expected to leave the controls hidden.
		touch(video, 10, video.getHeight() / 2);
		awaitControls(false);

		touch(video, button.centerX(), button.centerY());
		awaitControls(true);
		// The engine's live list of commands sent; its size is read first so that the subList
		// holds only the two commands from the taps below.
		List<Integer> sent = engine("feccCommands");
		int before = sent.size();
		tap(R.id.fecc_btn_left);
		tap(R.id.fecc_btn_zoomin);
		assertEquals(List.of(1, 4), sent.subList(before, sent.size()));
		// The toast numbers the command by the list's new size: if 3 commands were there before,
		// the two taps make it read "CommandID =5, Command =ZOOMIN".
		assertEquals("CommandID =" + sent.size() + ", Command =ZOOMIN", ShadowToast.getTextOfLatestToast());

		// A second tap on the same button hides the controls again.
		touch(video, button.centerX(), button.centerY());
		awaitControls(false);
	}

	/** Without a PTZ camera in the call there is no button, and a tap there only taps. */
	@Test
	public void noFarEndCameraNoControls() throws Exception {
		signIn("alice");
		join("2001", "Alice's Team Room");
		LmiDeviceManagerView video = video(conference.getWindow().getDecorView());
		assertNull(LmiEngine.feccButton(video.getWidth(), video.getHeight()));
		touch(video, video.getWidth() - 5, 5);
		// Gives any start the tap might trigger time to happen first, because awaitControls(false)
		// returns at once while the controls are still hidden.
		Thread.sleep(500);
		awaitControls(false);
	}
}
