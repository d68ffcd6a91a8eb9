/*
 * Checks how calls start and end by calling ApplicationJni as the app's screens would and reading
 * back which activities it asked to start. screens() turns each started Intent into its short
 * class name plus the PortalDialog "type" extra, so a sequence compares as a list such as
 * "PortalDialog 104". dialog(type) builds the last started PortalDialog of that type and adds its
 * controller to the base class's others list, which endApp tears down; pin() and the incoming-call
 * tests then work the dialog views it shows. idleFor moves the looper's clock so timed events,
 * such as a caller giving up, take place.
 */
package com.mibevo.MibevoClient.conference;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.LongClickDialog;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.activities.PortalDialog;
import com.mibevo.MibevoClient.entities.PortalEntity;
import com.mibevo.MibevoClient.gui.PortalDialogInterface;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Calls from the start: joining a room from the long-press menu, a room's PIN, the entry and exit
 * tones, an incoming call (answered, declined, given up by the caller) and an outgoing call that
 * rings until answered or cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceCallTest extends CallTest {

	/** What each started activity was: its class and, for PortalDialog, the dialog type. */
	List<String> screens() {
		// started() drains the started-activity queue, so each call sees only what started since
		// the previous look.
		return screens(started());
	}

	/**
	 * replaceAll drops everything up to the last dot, since getShortClassName can return a name
	 * such as ".activities.PortalDialog"; an intent without a "type" extra gets no suffix.
	 */
	static List<String> screens(List<Intent> started) {
		List<String> list = new ArrayList<String>();
		for (Intent i : started)
			list.add(i.getComponent().getShortClassName().replaceAll(".*\\.", "") + (i.hasExtra("type") ? " " + i.getIntExtra("type", 0) : ""));
		return list;
	}

	/**
	 * This drains the started queue too, so intents of other types are gone for later checks, and
	 * the last match wins. The controller goes into others so endApp destroys it if the test did
	 * not.
	 */
	ActivityController<PortalDialog> dialog(int type) {
		Intent intent = null;
		for (Intent i : started())
			if (i.getIntExtra("type", 0) == type)
				intent = i;
		ActivityController<PortalDialog> c = Robolectric.buildActivity(PortalDialog.class, intent).setup();
		others.add(c);
		return c;
	}

	/**
	 * started() is read once into a variable because it empties the queue; open(started) reuses
	 * that list, while open() would call started() again and find nothing.
	 */
	@Test
	public void longPressJoinConnectsOpensTheCallAndLeavingEndsItBackWhereItStarted() {
		signIn("alice");
		new LongClickDialog(home, app, ApplicationJni.ActivityType.CONTACTS,
				entity("2001", PortalEntity.Type.ROOM, "Alice's Team Room", "")).show();
		tapDialog("Join room");

		List<Intent> started = started();
		assertEquals(Arrays.asList("PortalDialog 104", "PortalDialog 108", "Conference"), screens(started));
		open(started);
		assertTrue(shown(R.id.action_stop));
		assertEquals(2, app.GetAttendees().length);

		tap(R.id.action_stop);
		assertTrue(conference.isFinishing());
		assertFalse(app.CallInProgress());
		assertFalse(app.NativeConferenceInProgress());
	}

	/** Types the PIN in the PIN dialog that PortalDialog shows for that intent, and its header. */
	String pin(String digits) {
		// dialog(105) builds the PortalDialog for the PIN intent, whose PIN dialog is then the
		// latest one shown. Digit buttons are looked up by the name "digit_" plus the character,
		// so a character with no such id gives id 0 and no view. The PortalDialog is destroyed
		// afterwards so the next pin() builds a fresh one from the next intent.
		ActivityController<PortalDialog> c = dialog(105);
		Dialog pin = ShadowDialog.getLatestDialog();
		String header = ((TextView) pin.findViewById(R.id.pin_header)).getText().toString();
		for (char d : digits.toCharArray())
			pin.findViewById(app.getResources().getIdentifier("digit_" + d, "id", app.getPackageName())).performClick();
		pin.findViewById(R.id.positive_button).performClick();
		c.pause().stop().destroy();
		idle();
		return header;
	}

	@Test
	public void aRoomWithAPinAsksForItAndAgainAfterAWrongOne() {
		signIn("alice");
		PortalEntity review = entity("2002", PortalEntity.Type.ROOM, "Design Review", "");
		review.setHasPin(true);
		app.callUser(review, false, ApplicationJni.ActivityType.ROOM_DETAILS);
		idle();

		// Each header is that of the dialog before its digits were typed: 9999 is refused and
		// starts no call, so the second dialog carries the invalid-PIN header, and 1234 is
		// accepted.
		assertEquals(app.getString(R.string.pin_enter_msg), pin("9999"));
		assertFalse(app.CallInProgress());
		assertEquals(app.getString(R.string.pin_invalid_msg), pin("1234"));
		assertTrue(app.CallInProgress());
	}

	/**
	 * Reads the whole raw resource so a tone can be compared byte for byte with what the device
	 * last played; try-with-resources closes the stream, and transferTo needs Java 9 or later.
	 */
	byte[] raw(int id) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = app.getResources().openRawResource(id)) {
			in.transferTo(out);
		}
		return out.toByteArray();
	}

	/** Frank is in his lab when Alice joins; Bob, invited, joins at once; Frank leaves after 40 s. */
	@Test
	public void entryToneWhenSomeoneJoinsAndExitToneWhenSomeoneLeaves() throws Exception {
		signIn("alice");
		join("2005", "Frank's Lab");
		// Joining plays nothing, so playedWav, set to null in startApp, is still null.
		assertNull(device("playedWav"));

		app.InviteEntity(entity("1002", PortalEntity.Type.MEMBER, "Bob Baker", "online"));
		idle();
		assertArrayEquals(raw(R.raw.entrytone), device("playedWav"));

		// After 40 s two participants remain, Alice and Bob, and the last sound played is the exit
		// tone.
		idleFor(40000);
		assertEquals(2, app.LmiAndroidJniGetParticiapntsNumber());
		assertArrayEquals(raw(R.raw.exittone), device("playedWav"));
	}

	/** Frank calls Henry a moment after he signs in, and gives up after 30 s. */
	@Test
	public void incomingCallShowsItsDialogAndAnswerJoinsTheCaller() {
		signIn("henry");
		// The 1 s idle lets the call that arrives shortly after sign-in reach the app and start
		// its PortalDialog of type 100.
		idleFor(1000);
		ActivityController<PortalDialog> ringing = dialog(100);
		Dialog call = ShadowDialog.getLatestDialog();
		assertEquals("Frank Fischer", ((TextView) call.findViewById(R.id.description)).getText().toString());

		call.findViewById(R.id.incomingcall_answer).performClick();
		// Answering finishes the ringing screen; destroying it and idling lets the app start the
		// Conference screen that open() then builds.
		assertTrue(ringing.get().isFinishing());
		ringing.pause().stop().destroy();
		idle();
		open();
		assertTrue(app.CallInProgress());
		assertEquals("Frank Fischer", app.GetAttendees()[1].getDisplayName());
	}

	@Test
	public void declinedOrGivenUpIncomingCallJoinsNothing() {
		signIn("henry");
		idleFor(1000);
		ActivityController<PortalDialog> ringing = dialog(100);
		// After 30 s without an answer the caller gives up and the ringing screen finishes, so a
		// late accept starts no call.
		idleFor(30000);
		assertTrue(ringing.get().isFinishing());
		ringing.pause().stop().destroy();

		app.LmiAndroidJniAcceptCall();
		idle();
		assertFalse(app.CallInProgress());

		// Signing out and in again brings a fresh incoming call for the decline case; 60 s of idle
		// shows nothing joins later either.
		app.LmiAndroidJniLogout();
		idle();
		signIn("henry");
		idleFor(1000);
		ringing = dialog(100);
		ShadowDialog.getLatestDialog().findViewById(R.id.incomingcall_decline).performClick();
		ringing.pause().stop().destroy();
		idleFor(60000);
		assertFalse(app.CallInProgress());
	}

	/** Frank answers a direct call after 15 s: it rings till then, and cancel ends it. */
	@Test
	public void outgoingCallRingsUntilAnsweredAndCancelStopsIt() {
		signIn("alice");
		PortalEntity frank = entity("1005", PortalEntity.Type.MEMBER, "Frank Fischer", "online");
		app.callUser(frank, true, ApplicationJni.ActivityType.MEMBER_DETAILS);
		// After 10 s Frank has not answered, so only the calling screen of type 104 has started;
		// cancelling then starts type 108 and leaves no call.
		idleFor(10000);
		assertEquals(Arrays.asList("PortalDialog 104"), screens());
		PortalDialogInterface.callProgressCancelInterface();
		idleFor(10000);
		assertEquals(Arrays.asList("PortalDialog 108"), screens());
		assertFalse(app.CallInProgress());

		app.callUser(frank, true, ApplicationJni.ActivityType.MEMBER_DETAILS);
		// A second call left to ring 15 s is answered, giving two participants.
		idleFor(15000);
		assertTrue(app.CallInProgress());
		assertEquals(2, app.LmiAndroidJniGetParticiapntsNumber());
	}
}
