/*
 * Robolectric tests of the main page after a real sign-in through ApplicationJni, with setUp
 * signing in and building MainPage and tearDown signing out and clearing the two search system
 * properties, so each test starts from the same state. signIn initializes the engine with a
 * throwaway activity, marks the app RUNNING, registers PortalDialog as the dialog activity and
 * logs in; signOut ends any call before logging out. Assertions read the screen only through
 * rows(), which lays the ListView out at a fixed size and collects each child's text, so only rows
 * actually created are seen. search() and the long-press helpers drive the page the way a user
 * would and let the main looper run after each step.
 */
package com.mibevo.MibevoClient.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.entities.PortalEntity;
import com.mibevo.MibevoClient.gui.PortalDialogInterface;
import com.mibevo.device.CalendarProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main page signed in as alice on the stand-in portal: lists, search, details, long-press menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
	/**
	 * Set in setUp and used again by tearDown, so signOut acts on the same application object that
	 * was signed in.
	 */
	ApplicationJni app;
	MainPage page;

	/** Signs in as alice and opens the main page as the sign-in does. */
	static ApplicationJni signIn() {
		// The cast holds only while the test application is ApplicationJni; the same object is
		// returned to every test class that calls signIn.
		ApplicationJni app = (ApplicationJni) RuntimeEnvironment.getApplication();
		CalendarProvider.register();
		// the launcher hands its activity to the engine's start
		assertTrue(app.initialize(Robolectric.buildActivity(android.app.Activity.class).create().get(), null));
		app.setAppState(ApplicationJni.AppStates.RUNNING); // as the launcher leaves it
		// RoomDetailsTest relies on this registration when it expects the PIN prompt to start
		// PortalDialog.
		PortalDialogInterface.setActivityClass(PortalDialog.class);
		app.LmiAndroidJniLogin("portal.mibevo.test", "alice", "alice-pw");
		// The login's work posted to the main looper must run before MainPage is built, or the
		// page would open on empty lists.
		idle();
		return app;
	}

	/** Signs out, so that later tests find the app as it starts. */
	static void signOut(ApplicationJni app) {
		// leaveConference is only called when a call is running, so tests that already left their
		// call don't leave twice.
		if (app.CallInProgress())
			app.leaveConference();
		app.LmiAndroidJniLogout();
		idle();
	}

	/**
	 * Runs only tasks that are due now and does not move the looper clock; delayed tasks need
	 * idleFor, as search() uses.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the list's rows once laid out, as the screen shows them. */
	static List<String> rows(ListView lv) {
		// Four rounds of measure, layout and idle let adapter changes posted during one pass be
		// laid out in the next, at an exact 720 by 2000 pixel size.
		for (int pass = 0; pass < 4; pass++) {
			lv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
			lv.layout(0, 0, 720, 2000);
			idle();
		}
		List<String> rows = new ArrayList<String>();
		// Only children created by layout are read, so rows that would fall below the 2000 pixel
		// height are not returned.
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView t = lv.getChildAt(i).findViewById(R.id.text);
			// A row with no R.id.text view is kept as "…" so list indexes still match child
			// positions.
			rows.add(t == null ? "…" : t.getText().toString());
		}
		return rows;
	}

	static int row(ListView lv, String text) {
		// Returns -1 when no row has that text; callers use the index both as a child index and as
		// an adapter position, which agree because the list is never scrolled here.
		return rows(lv).indexOf(text);
	}

	@Before
	public void setUp() {
		app = signIn();
		// setup() runs create, start, postCreate, resume and visible in order.
		page = Robolectric.buildActivity(MainPage.class).setup().get();
		idle();
	}

	@After
	public void tearDown() {
		signOut(app);
		// System properties outlive a test, so the paging values set by the search test are
		// removed here before the next test runs.
		System.clearProperty("mibevo.search.page");
		System.clearProperty("mibevo.search.cache");
	}

	private ListView list() {
		return page.findViewById(R.id.myrooms_contacts_list);
	}

	private String status() {
		return ((TextView) page.findViewById(R.id.statusLine)).getText().toString();
	}

	private void search(String text) {
		((EditText) page.findViewById(R.id.searchField)).setText(text);
		// Moving the clock 600 ms lets delayed work posted after the text change run, and the
		// following idle runs whatever that work posts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		idle();
	}

	private int icon(String name) {
		ImageView icon = list().getChildAt(row(list(), name)).findViewById(R.id.icon);
		// Reads the resource id the bitmap was decoded from; the cast fails if the icon is not a
		// BitmapDrawable.
		return shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromResId();
	}

	@Test
	public void listsOwnRoomsThenContactsWithStatusIconsAndFollowsContactUpdates() {
		assertEquals(List.of("Alice Archer", "Alice's Team Room", "Bob Baker", "Dave Dunn", "Design Review"), rows(list()));
		// The status count matches the five rows listed above.
		assertEquals("My contacts (5)", status());
		assertEquals(R.drawable.contact_status_available, icon("Bob Baker"));
		assertEquals(R.drawable.contact_status_busy, icon("Dave Dunn"));
		assertEquals(R.drawable.room_keypad, icon("Design Review"));

		PortalEntity carol = new PortalEntity("1003", PortalEntity.Type.MEMBER, "Carol Chen", "1003", "", "offline", "");
		// The added contact must appear after idle without rebuilding the page, in its sorted
		// place between the existing rows.
		app.performAddContact(carol);
		idle();
		assertEquals(List.of("Alice Archer", "Alice's Team Room", "Bob Baker", "Carol Chen", "Dave Dunn", "Design Review"), rows(list()));
		assertEquals(R.drawable.contact_status_offline, icon("Carol Chen"));
	}

	@Test
	public void searchPagesThroughTheCacheWithoutOwnRoomsAndClearingReturnsToTheLists() {
		System.setProperty("mibevo.search.page", "3");
		// A page of 3 and a cache of 5, set before typing so the search uses them.
		System.setProperty("mibevo.search.cache", "5");
		search("r");
		// 9 match; alice's 2 rooms are dropped; the cache of 5 holds 3 of the other 7, then the
		// end-of-list row (the search text)
		assertEquals(List.of("Board Room", "Bob Baker", "Carol Chen", "r"), rows(list()));
		assertEquals("Search results (7)", status());

		search("zzzz");
		// With no match only the end-of-list row holding the search text remains, and the empty
		// panel is shown.
		assertEquals(List.of("zzzz"), rows(list()));
		assertEquals(View.VISIBLE, page.findViewById(R.id.myrooms_contacts_empty).getVisibility());

		page.findViewById(R.id.searchClearIcon).performClick();
		idle();
		// Clearing brings back the same five rows as before the search.
		assertEquals(5, rows(list()).size());
		assertNotEquals(View.VISIBLE, page.findViewById(R.id.myrooms_contacts_empty).getVisibility());
	}

	@Test
	public void theEmptyPanelShowsUnderAnEmptyListOnly() {
		// The page built in setUp belongs to the first account, so it is replaced after signing in
		// again.
		signOut(app);
		app.LmiAndroidJniLogin("portal.mibevo.test", "dave", "dave-pw"); // no contacts, two rooms
		idle();
		page = Robolectric.buildActivity(MainPage.class).setup().get();
		idle();
		assertEquals(List.of("Dave Dunn", "Board Room", "All Hands"), rows(list()));
		assertNotEquals(View.VISIBLE, page.findViewById(R.id.myrooms_contacts_empty).getVisibility());

		search("xyzzy");
		assertEquals(View.VISIBLE, page.findViewById(R.id.myrooms_contacts_empty).getVisibility());
	}

	@Test
	public void tappingAMemberOpensItsDetailsWithItsRooms() {
		list().performItemClick(null, row(list(), "Bob Baker"), 0);
		// On the default narrow screen a tap starts the details activity instead of showing a
		// fragment.
		Intent started = shadowOf(page).getNextStartedActivity();
		assertEquals(MainPage.MemberDetailsActivity.class.getName(), started.getComponent().getClassName());

		MainPage.MemberDetailsActivity details = Robolectric.buildActivity(MainPage.MemberDetailsActivity.class, started).setup().get();
		idle();
		assertEquals("Bob Baker", ((TextView) details.findViewById(R.id.name)).getText().toString());
		List<String> rooms = new ArrayList<String>();
		for (String r : rows(details.findViewById(R.id.member_details_room_list)))
			rooms.add(r.replace("\u00a0", " "));
		assertEquals(List.of("Join Bob Baker's room", "Join Design Review", "Call Bob Baker directly"), rooms);

		// remove contact asks first
		details.findViewById(R.id.add_contact).performClick();
		idle();
		// After the first click the entity is still a contact, because removal waits for the
		// dialog's positive button.
		assertTrue(app.IsAContact(new PortalEntity("1002", PortalEntity.Type.MEMBER, "Bob Baker", "1002", "", "", "")));
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		idle();
		assertFalse(app.IsAContact(new PortalEntity("1002", PortalEntity.Type.MEMBER, "Bob Baker", "1002", "", "", "")));
	}

	@Test
	public void onAWideScreenTheDetailsShowBesideTheListAndAreKeptForTheSameRow() {
		page.finish();
		// The old page is finished first and the qualifiers switched before the new page is built,
		// so it inflates the wide landscape layout.
		RuntimeEnvironment.setQualifiers("w1024dp-h768dp-xlarge-land");
		page = Robolectric.buildActivity(MainPage.class).setup().get();
		idle();
		// Intents started by earlier steps are dropped so that the null check below proves the tap
		// started nothing.
		shadowOf(page).clearNextStartedActivities();
		list().performItemClick(null, row(list(), "Bob Baker"), 0);
		idle();
		assertNull(shadowOf(page).getNextStartedActivity());
		Object shown = page.getSupportFragmentManager().findFragmentById(R.id.details_fragment);
		assertTrue(shown instanceof MemberDetails);
		assertEquals("Bob Baker", ((MemberDetails) shown).getShownMember().getDisplayName());
		list().performItemClick(null, row(list(), "Bob Baker"), 0);
		idle();
		// A second tap on the same row keeps the exact fragment instance instead of replacing it.
		assertSame(shown, page.getSupportFragmentManager().findFragmentById(R.id.details_fragment));

		list().performItemClick(null, row(list(), "Design Review"), 0);
		idle();
		// A room row swaps the member fragment for RoomDetails.
		assertTrue(page.getSupportFragmentManager().findFragmentById(R.id.details_fragment) instanceof RoomDetails);
	}

	private List<String> longPress(String name) {
		// Calls the listener directly with the row's child view and position, and the next line
		// then reads the menu dialog it shows.
		list().getOnItemLongClickListener().onItemLongClick(list(), list().getChildAt(row(list(), name)), row(list(), name), 0);
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		List<String> items = new ArrayList<String>();
		// The menu has five fixed slots, and only the ones shown are returned, in slot order.
		for (int id : new int[] { R.id.listentry_1_text, R.id.listentry_2_text, R.id.listentry_3_text, R.id.listentry_4_text, R.id.listentry_5_text }) {
			TextView t = d.findViewById(id);
			if (t.isShown())
				items.add(t.getText().toString());
		}
		return items;
	}

	private void choose(String item) {
		Dialog d = ShadowDialog.getLatestDialog();
		TextView t = d.findViewById(R.id.listentry_1_text);
		// Clicks the first slot when its text matches and otherwise the fifth slot, without
		// checking the fifth slot's text.
		if (!t.getText().toString().equals(item))
			t = d.findViewById(R.id.listentry_5_text);
		((View) t.getParent()).performClick();
		idle();
	}

	@Test
	public void theLongPressMenuOffersWhatTheEntityAllowsAndEachItemWorks() {
		assertEquals(List.of("Join room"), longPress("Alice's Team Room"));
		assertEquals(List.of("Call directly", "Remove from contacts"), longPress("Bob Baker"));
		assertEquals(List.of("Remove from contacts"), longPress("Dave Dunn"));
		assertEquals(List.of("Join room", "Remove from contacts"), longPress("Design Review"));

		longPress("Dave Dunn");
		choose("Remove from contacts");
		assertEquals(-1, row(list(), "Dave Dunn"));

		longPress("Bob Baker");
		choose("Call directly");
		// Either flag is accepted as proof that the direct call started.
		assertTrue(app.CallInProgress() || app.NativeConferenceInProgress());
		// The call is left here so that signOut does not find it running.
		app.leaveConference();
		idle();
	}
}
