/*
 * Exercises the in-call chat panel: joinLab turns the chat setting on and joins Frank's Lab, and
 * messages are then typed into the panel's input and sent with the keyboard's send action. What
 * went out is read from the engine's static "chat" list, whose entries look like "all: text" or
 * "uri: text"; what the panel shows is read by reflection from the adapter's current conversation,
 * one "name: message" line per list item.
 */
package com.mibevo.MibevoClient.conference;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mibevo.MibevoClient.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Chat in Frank's Lab (the developer setting "In-meeting chat" on): Frank greets everyone when
 * the call's screen comes up and answers what he is sent, to all or to the sender alone.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceChatTest extends CallTest {

	/**
	 * The chat setting is committed before join so it already holds when the Conference screen is
	 * created.
	 */
	void joinLab() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.settings_key_chat), true).commit();
		signIn("alice");
		join("2005", "Frank's Lab");
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** The conversation shown, one "name: message" a line. */
	String lines() {
		// The count comes from the ListView but each entry from the adapter's curConversation, so
		// the text follows whichever conversation the panel shows, entry i standing for list item
		// i.
		ListView list = (ListView) view(R.id.chat_output_list);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			ConferenceChatGUIElement.ChatEntry e = conversation().getEntry(i);
			s.append(e.name).append(": ").append(e.message).append("\n");
		}
		return s.toString();
	}

	ConferenceChatGUIElement.ChatConversation conversation() {
		ConferenceChatListAdapter adapter = (ConferenceChatListAdapter) ((ListView) view(R.id.chat_output_list)).getAdapter();
		// curConversation is a private field, so this read depends on that field name.
		return org.robolectric.util.ReflectionHelpers.getField(adapter, "curConversation");
	}

	void send(String message) {
		EditText input = (EditText) view(R.id.chat_input);
		input.setText(message);
		// IME_ACTION_SEND is what the keyboard's send key delivers; the idle lets a reply queued
		// on the main looper arrive before the checks.
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		idle();
	}

	@Test
	public void groupMessageArrivesWithItsBannerAndOneSentToAllIsAnswered() {
		joinLab();
		assertTrue(shown(R.id.chat_alert_layout));
		assertEquals("Frank Fischer: Good morning, all!", text(R.id.chat_alert_output));

		tap(R.id.chat_alert_layout);
		assertTrue(shown(R.id.chat_layout));
		assertFalse(shown(R.id.chat_alert_layout));
		assertEquals("Group chat", text(R.id.chat_out_heading));
		send("Hello Frank");
		// The engine records each sent message as "recipient: text", so the last entry is this
		// one, sent to all.
		List<String> sent = engine("chat");
		assertEquals("all: Hello Frank", sent.get(sent.size() - 1));
		assertEquals("Frank Fischer: Good morning, all!\nAlice Archer: Hello Frank\nFrank Fischer: Noted, thanks.\n", lines());
	}

	/** A private answer while the group chat shows raises the banner, which leads to Frank's chat. */
	@Test
	public void privateMessagesGoToTheirOwnConversation() {
		joinLab();
		tap(R.id.chat_alert_layout);
		// Sending to Frank's URI directly, not through the panel, makes his private answer arrive
		// while the group chat is on screen, which raises the banner.
		String frank = app.GetAttendees()[1].getUri();
		app.LmiAndroidJniSendChatMsg(frank, "Are you there?");
		idle();
		assertEquals("Group chat", text(R.id.chat_out_heading));
		assertTrue(shown(R.id.chat_alert_layout));

		tap(R.id.chat_alert_layout);
		assertEquals("Frank Fischer", text(R.id.chat_out_heading));
		// His conversation holds only his answer: the message sent through the app call above is
		// not in it.
		assertEquals("Frank Fischer: Noted, thanks.\n", lines());
		send("Thanks");
		List<String> sent = engine("chat");
		assertEquals(frank + ": Thanks", sent.get(sent.size() - 1));
		assertTrue(lines().endsWith("Alice Archer: Thanks\nFrank Fischer: Noted, thanks.\n"));
	}

	@Test
	public void blankMessagesAndOtherKeysSendNothing() {
		joinLab();
		tap(R.id.chat_alert_layout);
		int before = ((List<?>) engine("chat")).size();
		send("   ");
		EditText input = (EditText) view(R.id.chat_input);
		input.setText("Hi");
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
		// Neither the blank message nor the DONE action reached the engine, and DONE leaves the
		// typed text in the field.
		assertEquals(before, ((List<?>) engine("chat")).size());
		assertEquals("Hi", input.getText().toString());
	}
}
