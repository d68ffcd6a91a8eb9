/*
 * Drives the Conference screen's participant panel through the shared CallTest helpers. Each test
 * signs Alice in, joins a room and opens the panel with participants(), then reads rows straight
 * from the laid-out ListViews. rows() joins the text of each row's R.id.text view with ";", so a
 * whole list, header rows included, compares as one string. Invitations go through the
 * add-participant panel, whose contact and search lists are read the same way, and timed steps use
 * idleFor to move the main looper's clock ahead.
 */
package com.mibevo.MibevoClient.conference;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mibevo.MibevoClient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The attendee list of Alice's own rooms: attendees and pending invitees, inviting from her
 * contacts or the portal's search, and the chat icon of a row.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceAttendeesTest extends CallTest {

	/**
	 * A ListView only creates its child rows during measure and layout, so without these two steps
	 * getChildCount() stays zero and rows() and rowIcon() would find nothing; the fixed 600x1200
	 * size makes the result the same in every test.
	 */
	ListView list(int id) {
		ListView list = (ListView) view(id);
		list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 600, 1200);
		return list;
	}

	/** The texts of the list's rows. */
	String rows(int id) {
		// Only rows that were laid out are read, so a list taller than 1200 px would be cut short;
		// two attendees give "Alice Archer;Bob Baker;" and an empty list gives "".
		ListView list = list(id);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++)
			s.append(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText()).append(";");
		return s.toString();
	}

	/**
	 * position is a child index in the laid-out list, so header rows count too, and findViewById
	 * returns null for a row with no calling_indicator, which the header check in the search test
	 * allows for.
	 */
	View rowIcon(int position) {
		return list(R.id.attendee_list).getChildAt(position).findViewById(R.id.calling_indicator);
	}

	/**
	 * commit() writes at once, so the chat setting already holds when the test joins and the
	 * call's screen is built.
	 */
	void chatOn() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.settings_key_chat), true).commit();
	}

	/**
	 * Opens the options popup and picks its first item, the one the options test lists as
	 * Participants.
	 */
	void participants() {
		tap(R.id.action_options);
		tap(R.id.options_layout_1);
	}

	@Test
	public void participantsListShowsTheAttendeesWithAChatIconForOthers() {
		chatOn();
		signIn("alice");
		join("2001", "Alice's Team Room");
		participants();
		assertTrue(shown(R.id.attendees_layout));
		assertEquals("Participants (2)", ((TextView) view(R.id.participantslist_title_text)).getText().toString());
		assertEquals("Alice Archer;Bob Baker;", rows(R.id.attendee_list));
		assertFalse(rowIcon(0).isShown());

		rowIcon(1).performClick();
		idle();
		assertTrue(shown(R.id.chat_layout));
		assertEquals("Bob Baker", ((TextView) view(R.id.chat_out_heading)).getText().toString());
	}

	/** Alice's own default room: Bob, a contact, joins when invited. */
	@Test
	public void invitingAContactAddsHim() {
		signIn("alice");
		join("1001", "Alice Archer");
		participants();
		tap(R.id.action_attendees_addparticipant);
		assertTrue(shown(R.id.conference_addparticipant));
		// Picking row 1, Dave Dunn, leaves the invite button disabled; only picking row 0, Bob,
		// enables it, and its label then counts one.
		assertEquals("Bob Baker;Dave Dunn;Design Review;", rows(R.id.List));
		assertFalse(view(R.id.invite_button).isEnabled());

		ListView contacts = list(R.id.List);
		contacts.performItemClick(contacts.getChildAt(1), 1, 1);
		assertFalse(view(R.id.invite_button).isEnabled());
		contacts.performItemClick(contacts.getChildAt(0), 0, 0);
		assertEquals("Invite (1)", ((TextView) view(R.id.invite_button)).getText().toString());
		tap(R.id.invite_button);
		assertEquals("Sending invitations to:\nBob Baker\n", ShadowToast.getTextOfLatestToast());
		// Two attendees afterwards, Alice and Bob, who joined once invited.
		assertEquals(2, app.GetAttendees().length);
	}

	/** Frank, found by the search, rings 15 s as an invitee before he joins. */
	@Test
	public void invitingFromTheSearchShowsThePendingInviteeUntilHeJoins() {
		chatOn();
		signIn("alice");
		join("2001", "Alice's Team Room");
		participants();
		assertEquals("Alice Archer;Bob Baker;", rows(R.id.attendee_list));
		tap(R.id.action_attendees_addparticipant);
		((EditText) view(R.id.searchField)).setText("Frank");
		// The 3 s idle lets any delayed search run before the results list is read.
		idleFor(3000);
		assertEquals("Frank Fischer;Frank's Lab;", rows(R.id.List));
		ListView found = list(R.id.List);
		found.performItemClick(found.getChildAt(0), 0, 0);
		tap(R.id.invite_button);

		participants();
		assertEquals("Invited (1)", ((TextView) view(R.id.participantslist_title_text)).getText().toString());
		// While Frank is pending, positions shift: row 0 is Frank under the "Invited (1)" title,
		// row 1 the "Participants (2)" header, row 2 Alice and row 3 Bob, whose chat icon shows.
		assertEquals("Frank Fischer;Participants (2);Alice Archer;Bob Baker;", rows(R.id.attendee_list));
		assertFalse("a header has no chat icon", rowIcon(1) != null && rowIcon(1).isShown());
		assertTrue(rowIcon(3).isShown());

		// After 15 s Frank has joined, the pending section is gone and he is listed third among
		// the attendees.
		idleFor(15000);
		assertEquals("Alice Archer;Bob Baker;Frank Fischer;", rows(R.id.attendee_list));
	}
}
