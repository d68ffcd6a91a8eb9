/*
 * Taps the Conference screen's controls and checks two things after each: the static flags in
 * LmiAndroidAppJni and LmiEngine, read through device() and engine(), and the resource id each
 * icon was created from, read through icon(). Camera and speaker taps open a chooser first, so
 * each is followed by a tap on layout_top, layout_middle_1 or layout_bottom to pick an entry.
 * Phone-call hold is driven through the telephony shadow's call state, and the statistics test
 * uses Thread.sleep between touch events instead of idleFor.
 */
package com.mibevo.MibevoClient.conference;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.gui.ToggleCameraOnJoin;
import com.mibevo.MibevoClient.gui.ToggleMicOnJoin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The call's controls: the menu bar's microphone, camera and speaker with their icons, the join
 * toggles, the server's mutes, the options popup, statistics, lecture mode and the hold during a
 * phone call.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceControlsTest extends CallTest {

	@Test
	public void menuBarMutesAndUnmutesWithIconsForEachStateAndSwitchesCamera() {
		signIn("alice");
		join("2001", "Alice's Team Room");
		// With auto-enable set in startApp, the microphone starts on.
		assertEquals(R.drawable.ic_conference_mic_on, icon(R.id.action_mic_icon));

		tap(R.id.action_mic);
		assertTrue(device("microphoneMuted"));
		assertEquals(R.drawable.microphone_disabled, icon(R.id.action_mic_icon));
		tap(R.id.action_mic);
		assertFalse(device("microphoneMuted"));
		assertEquals(R.drawable.ic_conference_mic_on, icon(R.id.action_mic_icon));

		tap(R.id.action_camera);
		// The camera chooser's bottom entry reads "Camera off" and mutes; layout_middle_1 unmutes
		// with camera device 0 and the back-camera icon.
		assertEquals("Camera off", ((TextView) view(R.id.bottom_name)).getText().toString());
		tap(R.id.layout_bottom);
		assertTrue(device("cameraMuted"));
		assertEquals(R.drawable.camera_disabled_icon, icon(R.id.action_camera_icon));
		tap(R.id.action_camera);
		tap(R.id.layout_middle_1);
		assertFalse(device("cameraMuted"));
		assertEquals(0, (int) device("cameraDevice"));
		assertEquals(R.drawable.ic_conference_back_camera, icon(R.id.action_camera_icon));

		// The speaker chooser works the same way: the bottom entry mutes and the top entry
		// unmutes.
		tap(R.id.action_volume);
		tap(R.id.layout_bottom);
		assertTrue(device("speakerMuted"));
		assertEquals(R.drawable.audio_mute, icon(R.id.action_volume_icon));
		tap(R.id.action_volume);
		tap(R.id.layout_top);
		assertFalse(device("speakerMuted"));
	}

	@Test
	public void joinTogglesChooseWhatIsOnWhenTheCallStarts() {
		signIn("alice");
		// Clicking each toggle once before joining turns microphone and camera off for the next
		// call; the speaker, not toggled, stays on.
		ToggleMicOnJoin mic = new ToggleMicOnJoin(home, null);
		mic.performClick();
		new ToggleCameraOnJoin(home, null).performClick();
		assertEquals(R.drawable.tb_mic_off, shadowOf(mic.getDrawable()).getCreatedFromResId());

		join("2001", "Alice's Team Room");
		assertTrue(device("microphoneMuted"));
		assertTrue(device("cameraMuted"));
		assertFalse(device("speakerMuted"));
		assertEquals(R.drawable.microphone_disabled, icon(R.id.action_mic_icon));
		assertEquals(R.drawable.camera_disabled_icon, icon(R.id.action_camera_icon));
	}

	/** Frank's Lab mutes those who join: their microphone and camera stay off whatever they tap. */
	@Test
	public void serverMuteKeepsMicrophoneAndCameraOff() {
		signIn("alice");
		join("2005", "Frank's Lab");
		// With the server's mute the icons are disabled and the taps below change nothing.
		assertFalse(view(R.id.action_mic_icon).isEnabled());
		assertFalse(view(R.id.action_camera_icon).isEnabled());

		tap(R.id.action_mic);
		tap(R.id.action_camera);
		assertTrue(device("microphoneMuted"));
		assertTrue(device("cameraMuted"));
		assertEquals(R.drawable.microphone_disabled, icon(R.id.action_mic_icon));
		assertFalse(shown(R.id.incall_menus));
	}

	/**
	 * Option texts are looked up by the name "options_text_" plus n, so n counts from 1 as the
	 * popup's rows do.
	 */
	String option(int n) {
		return ((TextView) view(app.getResources().getIdentifier("options_text_" + n, "id", app.getPackageName()))).getText().toString();
	}

	@Test
	public void optionsPopupOffersTheOwnRoomsItemsAndTheyWork() {
		signIn("alice");
		join("2001", "Alice's Team Room");
		tap(R.id.action_options);
		// Option n matches options_layout_n, so the taps below hit Names at 4, Lock room at 6 and
		// Manage at 3.
		String[] items = { "Participants", "Invite", "Manage", "Names", "Call quality", "Lock room", "Keypad" };
		for (int i = 0; i < items.length; i++)
			assertEquals(items[i], option(i + 1));

		tap(R.id.options_layout_4);
		assertFalse(engine("labelsVisible"));
		assertEquals(R.drawable.ic_conference_options_label_off, icon(R.id.options_icon_4));
		tap(R.id.options_layout_6);
		assertTrue(app.getConferenceEntity().isLocked());
		assertEquals(R.drawable.ic_conference_options_room_locked, icon(R.id.options_icon_6));
		// Manage shows the control URL in a toast and starts an activity with that URL as its
		// data, read from the started-activity queue.
		tap(R.id.options_layout_3);
		assertEquals("URL =https://portal.mibevo.test/control?room=2001", ShadowToast.getTextOfLatestToast());
		assertEquals("https://portal.mibevo.test/control?room=2001", shadowOf(app).getNextStartedActivity().getDataString());

		tap(R.id.options_cancel_button);
		assertFalse(conference.findViewById(R.id.options_controls_layout).isShown());
	}

	/** Holding the options button seven seconds shows what the call sends and receives. */
	@Test
	public void holdingOptionsShowsTheStatistics() throws Exception {
		signIn("alice");
		join("2001", "Alice's Team Room");
		View options = view(R.id.action_options);
		// Both events share one down time; seven seconds pass for real between DOWN and UP, and a
		// further 400 ms plus idle lets the first values fill in.
		long down = SystemClock.uptimeMillis();
		options.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Thread.sleep(7200);
		options.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 5, 5, 0));
		assertTrue(shown(R.id.conference_stats_layout));
		Thread.sleep(400);
		idle();
		assertEquals("64", ((TextView) view(R.id.stats_tx_actual_audio_value)).getText().toString());
		assertEquals("640x360", ((TextView) view(R.id.stats_wxh_value)).getText().toString());

		// Back closes the statistics panel and turns the engine's statistics flag off.
		conference.onBackPressed();
		assertFalse(shown(R.id.conference_stats_layout));
		assertFalse(engine("statistics"));
	}

	/** Dave presents All Hands: Alice listens, muted, and may raise her hand. */
	@Test
	public void lectureListenerSeesThePresenterAndRaisesHerHand() {
		signIn("alice");
		join("2004", "All Hands");
		// As a listener Alice gets the waiting-room layout without its header and a status button
		// with the lecture-mode text.
		assertTrue(shown(R.id.waitingroom_layout));
		assertFalse(shown(R.id.header_waiting_layout));
		assertEquals(app.getString(R.string.lecture_on_lecture_mode), ((TextView) view(R.id.status_button)).getText().toString());

		// Raise hand toggles: a second tap lowers it and switches to the cleared-hand icon.
		tap(R.id.action_lecture_raise_hand);
		assertTrue(engine("handRaised"));
		assertEquals(R.drawable.ic_conference_raised_hand, icon(R.id.action_lecture_raise_hand_icon));
		tap(R.id.action_lecture_raise_hand);
		assertFalse(engine("handRaised"));
		assertEquals(R.drawable.ic_conference_cleared_hand, icon(R.id.action_lecture_raise_hand_icon));
	}

	@Test
	public void phoneCallPutsTheCallOnHoldUntilItEnds() {
		signIn("alice");
		join("2001", "Alice's Team Room");
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// OFFHOOK through the telephony shadow marks a phone call as taken; the idle lets the
		// screen react, putting the call on hold with its dialog and muting microphone and
		// speaker.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		idle();
		assertTrue(shown(R.id.callonhold_layout));
		assertTrue(ShadowDialog.getLatestDialog() instanceof Conference.ConferenceOnHoldDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(engine("onHold"));
		assertTrue(device("microphoneMuted"));
		assertTrue(device("speakerMuted"));

		// Going back to IDLE undoes all of it, including the mutes the hold set.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		idle();
		assertFalse(shown(R.id.callonhold_layout));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(engine("onHold"));
		assertFalse(device("microphoneMuted"));
		assertFalse(device("speakerMuted"));
	}
}
