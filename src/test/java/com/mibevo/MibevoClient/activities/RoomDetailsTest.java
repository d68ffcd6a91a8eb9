/*
 * Tests of RoomDetailsActivity opened directly with an "entity" extra, for the signed-in user's
 * own room and for a room owned by someone else. setUp signs in through MainPageTest.signIn and
 * reports telephony as present, and tearDown signs out. open() first starts portal updates, so
 * that GetRooms and GetContacts are filled, then picks the entity by display name and builds the
 * activity from it. Each test taps the screen's controls and checks both the text shown and the
 * engine state through ApplicationJni.
 */
package com.mibevo.MibevoClient.activities;

import static com.mibevo.MibevoClient.activities.MainPageTest.idle;
import static com.mibevo.MibevoClient.activities.MainPageTest.rows;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.entities.PortalEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Room details as the main page opens them: the user's own room and another's.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomDetailsTest {
	ApplicationJni app;

	@After
	public void tearDown() {
		MainPageTest.signOut(app);
	}

	@Before
	public void setUp() {
		app = MainPageTest.signIn();
		// Code that checks FEATURE_TELEPHONY now sees a device with a phone.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
	}

	private MainPage.RoomDetailsActivity open(String name) {
		app.StartPortalUpdates();
		idle();
		// The last match wins and contacts are searched after rooms, so a contact of the same name
		// replaces a room; with no match the extra is null.
		PortalEntity room = null;
		for (PortalEntity e : app.GetRooms())
			room = e.getDisplayName().equals(name) ? e : room;
		for (PortalEntity e : app.GetContacts())
			room = e.getDisplayName().equals(name) ? e : room;
		Intent intent = new Intent(app, MainPage.RoomDetailsActivity.class).putExtra("entity", room);
		MainPage.RoomDetailsActivity a = Robolectric.buildActivity(MainPage.RoomDetailsActivity.class, intent).setup().get();
		idle();
		return a;
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void tap(Dialog d, int id) {
		d.findViewById(id).performClick();
		idle();
	}

	@Test
	public void ownRoomShowsParticipantsLocksAndTakesAPinOfThreeDigitsOrMore() {
		MainPage.RoomDetailsActivity a = open("Alice's Team Room");
		// The own room lists exactly one participant.
		assertEquals("[Bob Baker]", rows(a.findViewById(R.id.roomdetails_list)).toString());

		a.findViewById(R.id.room_details_lock_layout).performClick();
		idle();
		assertEquals("Locked", text(a, R.id.details_status_text));
		// Index 1 of GetRooms is read as the room being locked and unlocked.
		assertTrue(app.GetRooms()[1].isLocked());
		a.findViewById(R.id.room_details_lock_layout).performClick();
		idle();
		assertFalse(app.GetRooms()[1].isLocked());

		a.findViewById(R.id.room_details_pin_layout).performClick();
		Dialog pin = ShadowDialog.getLatestDialog();
		tap(pin, R.id.digit_1);
		tap(pin, R.id.digit_2);
		// With two digits entered the OK button stays disabled; the third digit enables it.
		assertFalse(pin.findViewById(R.id.positive_button).isEnabled());
		tap(pin, R.id.digit_3);
		tap(pin, R.id.positive_button);
		assertEquals("PIN protected", text(a, R.id.details_status_text));
		assertEquals("123", app.GetRooms()[1].getRoomPin());

		// A second tap on the PIN row removes the PIN without any dialog being answered.
		a.findViewById(R.id.room_details_pin_layout).performClick();
		idle();
		assertFalse(app.GetRooms()[1].hasPin());
	}

	@Test
	public void theRoomLinkGoesToTheClipboardBySmsAndByMailWithThePortalsInvitation() {
		MainPage.RoomDetailsActivity a = open("Alice's Team Room");
		String link = "https://portal.mibevo.test/flex.html?roomdirect.html&key=TeamT1";

		a.findViewById(R.id.roomdetails_roomlinks).performClick();
		tap(ShadowDialog.getLatestDialog(), R.id.layout_copy_button);
		// The copy button puts the plain room link on the primary clip.
		assertEquals(link, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());

		a.findViewById(R.id.roomdetails_roomlinks).performClick();
		tap(ShadowDialog.getLatestDialog(), R.id.layout_invite_textmsg);
		Intent sms = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sms.getAction());
		assertEquals(link, sms.getStringExtra(Intent.EXTRA_TEXT));

		a.findViewById(R.id.roomdetails_roomlinks).performClick();
		tap(ShadowDialog.getLatestDialog(), R.id.layout_email_invite_button);
		// The started intent wraps the mail intent in EXTRA_INTENT, as a chooser intent does, so
		// the mail is unwrapped before its subject and text are read.
		Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Invitation to Alice's Team Room", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Join: " + link));
	}

	@Test
	public void anothersRoomOffersContactAndJoinWithItsPin() {
		MainPage.RoomDetailsActivity a = open("Design Review");
		// If the own-room controls are shown, the assertion fails with that text as the value.
		assertNull(a.findViewById(R.id.roomdetails_actions).isShown() ? "own-room controls" : null);
		a.findViewById(R.id.add_contact).performClick();
		// The room starts as one of three contacts: the first click asks, and confirming removes
		// it and leaves two.
		tap(ShadowDialog.getLatestDialog(), R.id.positive_button);
		assertEquals(2, app.GetContacts().length);
		a.findViewById(R.id.add_contact).performClick();
		idle();
		// The second click adds it back at once, with no dialog.
		assertEquals(3, app.GetContacts().length);

		// Dropping earlier intents makes the next started activity the one caused by Join.
		shadowOf(app).clearNextStartedActivities();
		a.findViewById(R.id.Join).performClick();
		idle();
		// the room has a PIN: the engine's answer brings the PIN prompt before any call
		assertFalse(app.CallInProgress());
		Intent prompt = shadowOf(app).getNextStartedActivity();
		assertEquals(PortalDialog.class.getName(), prompt.getComponent().getClassName());
	}
}
