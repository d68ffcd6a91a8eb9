/*
 * Drives ApplicationJni's sign-in, portal lists and joins on Robolectric's paused main looper, and
 * records every message the app posts to a handler as one number. setUp initializes the
 * application and installs the recorder as the login message handler before each test. signIn
 * calls the login and then drains the looper, because results are posted and only arrive once the
 * looper runs. Tests read the recorded numbers in arrival order, then query the app's state.
 */
package com.mibevo.MibevoClient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.mibevo.MibevoClient.entities.PortalEntity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sign-in and joins through ApplicationJni against the engine stand-in and the portal data in
 * stubs/portal.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationJniTest {
	ApplicationJni app;
	/**
	 * Each entry is what * 1000 + arg1. For example, what 310 with arg1 0 is stored as 310000, and
	 * what 107 with arg1 5 as 107005.
	 */
	List<Integer> messages = new ArrayList<Integer>();
	/**
	 * Bound to the main looper, so a posted message reaches handleMessage only when the test idles
	 * that looper.
	 */
	Handler recorder = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			messages.add(msg.what * 1000 + msg.arg1);
		}
	};

	@Before
	public void setUp() {
		app = (ApplicationJni) RuntimeEnvironment.getApplication();
		assertTrue(app.initialize(app, null));
		app.setLoginMessageHandler(recorder);
	}

	/**
	 * Runs every task queued on the paused main looper; without it, posted login, update and join
	 * results would not yet be in messages or in the app's state.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void signIn(String password) {
		app.LmiAndroidJniLogin("portal.mibevo.test", "alice", password);
		idle();
	}

	/**
	 * Keeps the array's order, so the assertions check both which names come back and their order.
	 */
	private static List<String> names(PortalEntity[] entities) {
		List<String> names = new ArrayList<String>();
		for (PortalEntity e : entities)
			names.add(e.getDisplayName());
		return names;
	}

	@Test
	public void startsWhenThePhonesHardwareIdIsRefused() {
		// Tears the app down first so that initialize runs again from scratch, this time with the
		// phone-state permission refused; startup must still report success.
		app.uninitialize();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		assertTrue(app.initialize(app, null));
	}

	@Test
	public void rightPasswordSignsInWithTheAccountAndItsRooms() {
		signIn("alice-pw");

		// The first message is the same as on a wrong password; the second, 301000 here against
		// 302000 there, is what tells success from failure.
		assertEquals(List.of(310000, 301000), messages);
		assertTrue(app.checkLoginStatus());
		assertEquals("Alice Archer", app.GetMyEntity().getDisplayName());
		assertEquals("55", app.getPortalPrefix());
		// Rooms and contacts are filled only after portal updates start and the looper has run.
		app.StartPortalUpdates();
		idle();
		// The account's own entry comes first in the rooms list, followed by its team room.
		assertEquals(List.of("Alice Archer", "Alice's Team Room"), names(app.GetRooms()));
		assertEquals(List.of("Bob Baker", "Dave Dunn", "Design Review"), names(app.GetContacts()));
	}

	@Test
	public void wrongPasswordTakesTheIncorrectLoginPath() {
		signIn("wrong");

		assertEquals(List.of(310000, 302000), messages);
		assertFalse(app.checkLoginStatus());
		assertEquals(0, app.GetRooms().length);
	}

	/**
	 * The result of a join comes after Join returns, so a refused join clears the conference
	 * entity that joinConference set, and a room that lets the user in starts the call.
	 */
	@Test
	public void joinResultsArriveAfterTheJoinWithTheRoomReason() {
		signIn("alice-pw");
		app.setJoinFailedHandler(recorder);
		// An empty status string parses to OFFLINE through PortalEntity's lenient parse.
		PortalEntity locked = new PortalEntity("2003", PortalEntity.Type.ROOM, "Board Room", "2003", "", "", "");
		app.callUser(locked, false, ApplicationJni.ActivityType.ROOMS);
		idle();
		// The join-failed handler is the same recorder, so the last entry, 107005, is what 107
		// with arg1 5.
		assertEquals(107005, (int) messages.get(messages.size() - 1));
		assertNull(app.getConferenceEntity());
		assertFalse(app.CallInProgress());

		PortalEntity team = new PortalEntity("2001", PortalEntity.Type.ROOM, "Alice's Team Room", "2001", "", "", "");
		app.callUser(team, false, ApplicationJni.ActivityType.ROOMS);
		idle();
		assertTrue(app.CallInProgress());
		// assertSame: the app keeps the very entity passed to callUser, not an equal copy.
		assertSame(team, app.getConferenceEntity());
		app.startAttendeeUpdates();
		assertEquals(2, app.GetAttendees().length);
		app.leaveConference();
		idle();
		// The end of the conference is visible only after the looper has run.
		assertFalse(app.NativeConferenceInProgress());
	}
}
