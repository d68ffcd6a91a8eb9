/*
 * Tests of scheduled rooms and inter-portal calls, each starting from MainPageTest.signIn and
 * ending with signOut. schedule() runs SchedRoom for the user's own entity until it finishes and
 * returns the intent it started on the application: a calendar editor or, with the mail flag, a
 * chooser around a mail. search() builds a fresh MainPage, types into its search field and clears
 * intents started so far; openMeeting() inserts a calendar event and taps it in the page's
 * schedule list. joins() taps Join on a details screen, checks that a call runs and leaves it.
 */
package com.mibevo.MibevoClient.activities;

import static com.mibevo.MibevoClient.activities.MainPageTest.idle;
import static com.mibevo.MibevoClient.activities.MainPageTest.rows;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.entities.PortalEntity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Scheduled rooms (created, put in the calendar or a mail, listed, joined by extension) and
 * inter-portal calls, from the main page.
 */
@RunWith(RobolectricTestRunner.class)
public class SchedRoomTest {
	ApplicationJni app;

	@After
	public void tearDown() {
		MainPageTest.signOut(app);
	}

	@Before
	public void setUp() {
		app = MainPageTest.signIn();
	}

	/** The scheduled room as WidgetSchedule and WidgetInvite start it; returns what leaves the app. */
	private Intent schedule(boolean mail) {
		Intent intent = new Intent(app, SchedRoom.class).putExtra(SchedRoom.EXTRA_ENTITY, app.GetMyEntity()).putExtra(SchedRoom.EXTRA_USEMAIL, mail);
		SchedRoom s = Robolectric.buildActivity(SchedRoom.class, intent).setup().get();
		// Waits at most 300 rounds, each moving the looper clock 100 ms and sleeping 50 ms of real
		// time, about 15 s of real time in all.
		for (int i = 0; i < 300 && !s.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(50); // the progress AsyncTask
			} catch (InterruptedException e) {
			}
		}
		// If SchedRoom never finishes the test fails here instead of reading an unrelated intent.
		assertTrue(s.isFinishing());
		// SchedRoom starts its result on the application, so the application's shadow holds the
		// intent.
		return shadowOf(app).getNextStartedActivity();
	}

	private MainPage search(String text) {
		MainPage page = Robolectric.buildActivity(MainPage.class).setup().get();
		idle();
		((EditText) page.findViewById(R.id.searchField)).setText(text);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		idle();
		shadowOf(app).clearNextStartedActivities();
		return page;
	}

	@Test
	public void aScheduledRoomGoesToTheCalendarEditorOrAMailWithItsLinkAndExtension() {
		Intent event = schedule(false);
		assertEquals(Intent.ACTION_EDIT, event.getAction());
		assertEquals("vnd.android.cursor.item/event", event.getType());
		assertTrue(event.getStringExtra("eventLocation").startsWith("Room URL: https://portal.mibevo.test/flex.html?roomdirect.html&key="));
		// Only the start of the extension is fixed, so a contains check is used.
		assertTrue(event.getStringExtra("description").contains("Extension: 55"));

		Intent mail = ((Intent) schedule(true).getParcelableExtra(Intent.EXTRA_INTENT));
		assertEquals("Alice Archer's meeting", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Join: https://portal.mibevo.test/"));
	}

	@Test
	public void aScheduledRoomsExtensionIsFoundAndJoined() {
		String location = schedule(false).getStringExtra("description");
		// Skips the 11 characters of "Extension: " and keeps the text up to the first newline; a
		// line "Extension: 5512" followed by a newline gives "5512".
		String extension = location.substring(location.indexOf("Extension: ") + 11).split("\n")[0];
		MainPage page = search(extension);
		ListView list = page.findViewById(R.id.myrooms_contacts_list);
		// The search shows exactly one row, and its text is the extension itself.
		assertEquals("[" + extension + "]", rows(list).toString());
		list.performItemClick(null, 0, 0);
		Intent started = shadowOf(app).getNextStartedActivity();
		// The started details screen carries the extension it was opened for.
		assertEquals(extension, started.getStringExtra("extension"));

		joins(Robolectric.buildActivity(MainPage.SchedRoomExtensionDetailsActivity.class, started).setup().get());
	}

	/** Join on a details screen starts the call; it is left again. */
	private void joins(android.app.Activity details) {
		idle();
		details.findViewById(R.id.Join).performClick();
		idle();
		assertTrue(app.CallInProgress());
		app.leaveConference();
		idle();
	}

	/** A meeting in the calendar in an hour, with the given field; the listed meeting is tapped. */
	private Intent openMeeting(String field, String text) {
		// Read from the wall clock, so the event is dated relative to real time.
		long now = new java.util.Date().getTime(); // the calendar's clock
		ContentValues event = new ContentValues();
		event.put("calendar_id", 1);
		event.put("title", "Design sync");
		event.put(field, text);
		// The event starts 3,600,000 ms (one hour) from now and ends 7,200,000 ms (two hours) from
		// now, so it lies in the future.
		event.put("dtstart", now + 3600000);
		event.put("dtend", now + 7200000);
		// Inserted through the content resolver into the calendar provider registered at sign-in.
		app.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), event);

		// An empty search only builds the page and clears earlier intents.
		MainPage page = search("");
		page.findViewById(R.id.menubar_schedroom_button).performClick();
		idle();
		ListView meetings = page.findViewById(R.id.scheduledroom_calendar_list);
		// Exactly one meeting, the one inserted above, must be listed.
		assertEquals(1, meetings.getAdapter().getCount());
		meetings.performItemClick(null, 0, 0);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void theCalendarsScheduledMeetingsAreListedAndOneOpensItsRoom() {
		// The location holds the link followed by " PIN:1234".
		Intent link = openMeeting("eventLocation", "Room URL: https://portal.mibevo.test/flex.html?roomdirect.html&key=DesignD2 PIN:1234");
		assertEquals(GuestLinkHandler.class.getName(), link.getComponent().getClassName());
		// The data is the link with the PIN part cut off, and the PIN travels on its own in the
		// SchedRoomPIN extra.
		assertEquals("https://portal.mibevo.test/flex.html?roomdirect.html&key=DesignD2", link.getDataString());
		assertEquals("1234", link.getStringExtra("SchedRoomPIN"));
	}

	@Test
	public void aMeetingWithItsLinkOnlyInTheDescriptionOpensThatRoom() {
		assertEquals("https://portal.mibevo.test/flex.html?roomdirect.html&key=DesignD2",
				openMeeting("description", "Join: https://portal.mibevo.test/flex.html?roomdirect.html&key=DesignD2 soon").getDataString());
	}

	@Test
	public void anInterPortalAddressOpensItsDetailsAndJoins() {
		MainPage page = search("3001@web.mibevo.test");
		ListView list = page.findViewById(R.id.myrooms_contacts_list);
		// An inter-portal address shows as a single row carrying the address itself.
		assertEquals("[3001@web.mibevo.test]", rows(list).toString());
		list.performItemClick(null, 0, 0);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainPage.IPCDetailsActivity.class.getName(), started.getComponent().getClassName());

		joins(Robolectric.buildActivity(MainPage.IPCDetailsActivity.class, started).setup().get());
	}

	@Test
	public void aRoomThePortalRefusesKeepsItsMessageAcrossARotation() {
		// The own entity is taken before signing out and reused as SchedRoom's extra.
		PortalEntity me = app.GetMyEntity();
		app.LmiAndroidJniLogout(); // signed out, the portal refuses the room
		idle();
		ActivityController<SchedRoom> c = Robolectric.buildActivity(SchedRoom.class,
				new Intent(app, SchedRoom.class).putExtra(SchedRoom.EXTRA_ENTITY, me)).setup();
		idle();
		Dialog failed = ShadowDialog.getLatestDialog();
		// With the user signed out, SchedRoom shows a failure dialog instead of finishing.
		assertTrue(failed.isShowing());
		c.recreate(); // the phone is turned
		idle();
		Dialog again = ShadowDialog.getLatestDialog();
		// After recreation the old dialog is closed and a new one shows in the new activity.
		assertFalse(failed.isShowing());
		assertTrue(again.isShowing());
		again.findViewById(R.id.positive_button).performClick();
		idle();
		// c.get() returns the recreated activity, which the dialog's positive button finishes.
		assertTrue(c.get().isFinishing());
	}
}
