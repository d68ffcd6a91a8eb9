/*
 * Robolectric tests of the home-screen widget. setUp binds widget id 7 to the widget provider in
 * the shadow AppWidgetManager, so update broadcasts render the provider's views there, and
 * getViewFor gives a view to click and inspect. Sign-in and sign-out go through the app's own
 * login and logout calls, after initialize and a context activity are in place. WidgetUpdate keeps
 * the last pushed state in a static field, so setUp resets it to unknown; otherwise a state left
 * by an earlier test would suppress the first push.
 */
package com.mibevo.MibevoClient.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The home-screen widget as a launcher hosts it: placed, updated by broadcasts, its buttons
 * firing their pending intents into the widget activities.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	ApplicationJni app;
	ShadowApplication device;
	int id = 7;

	@Before
	public void setUp() {
		app = (ApplicationJni) RuntimeEnvironment.getApplication();
		device = shadowOf(app);
		// initialize must succeed before the login and logout calls the tests use.
		assertTrue(app.initialize(app, null));
		app.setContext(Robolectric.buildActivity(Activity.class).setup().get());
		// Logs out first, so each test starts signed out whatever an earlier test left.
		app.LmiAndroidJniLogout();
		idle();
		WidgetUpdate.laststate = WidgetUpdate.STATE_UNKNOWN;
		ComponentName provider = new ComponentName(app, MibevoClientWidgetProvider.class);
		shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(id, provider);
	}

	@After
	public void tearDown() {
		// Ends any call the join test began and logs out, so the next test finds no call in
		// progress.
		app.leaveConference();
		app.LmiAndroidJniLogout();
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void update() {
		// The update broadcast goes straight to the provider with this widget's id, as a launcher
		// sends it.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, MibevoClientWidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		idle();
	}

	private View widget() {
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
	}

	private int icon() {
		// ImageView keeps the id given to setImageResource in its private mResource field, so
		// reading it names the drawable shown.
		return (Integer) ReflectionHelpers.getField((ImageView) widget().findViewById(R.id.widget_loggedin_state_image), "mResource");
	}

	/** Taps a widget button and starts the activity its pending intent launched. */
	@SuppressWarnings("unchecked")
	private Intent tap(int button) throws Exception {
		// The click fires the button's pending intent, which starts a widget activity.
		widget().findViewById(button).performClick();
		Intent started = device.getNextStartedActivity();
		// That activity is built and run, and the activity it starts in turn is returned, or null
		// if it started none.
		Robolectric.buildActivity((Class<? extends Activity>) Class.forName(started.getComponent().getClassName()), started).setup();
		idle();
		return device.getNextStartedActivity();
	}

	private void signIn(String user) {
		// Each test user's password is the user name followed by -pw.
		app.LmiAndroidJniLogin("portal.mibevo.test", user, user + "-pw");
		idle();
	}

	@Test
	public void scheduleButtonPutsThePersonalRoomInviteInTheCalendarWithUrlAndPin() throws Exception {
		signIn("bob");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.settings_key_personalroom_checkbox), true).commit();
		update();
		// Signed in and not in a call, the icon shows available.
		assertEquals(R.drawable.contact_status_available, icon());

		Intent calendar = tap(R.id.widget_schedule_button);
		assertEquals(Intent.ACTION_EDIT, calendar.getAction());
		// The location joins the room URL from GetMyEntity with this account's PIN 2468.
		assertEquals("Room URL: " + app.GetMyEntity().getRoomUrl() + " PIN:2468", calendar.getStringExtra("eventLocation"));
		assertTrue(calendar.getStringExtra("description").startsWith("Bob Baker invites you"));
		assertEquals("Invitation to Bob Baker", calendar.getStringExtra("title"));

		// The invite button starts a chooser, and the mail intent travels inside it as
		// EXTRA_INTENT.
		Intent mail = tap(R.id.widget_invite_button).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("PIN: 2468"));
	}

	@Test
	public void joinButtonCallsTheOwnRoomOnceAndTheIconTurnsBusy() throws Exception {
		signIn("alice");
		update();
		tap(R.id.widget_join_button);
		assertTrue(app.CallInProgress());
		// The call goes to extension 1001, the signed-in user's own room.
		assertEquals("1001", app.getConferenceEntity().getExtension());

		// Pushes the state calculateStatus derives from the running call, which turns the icon
		// busy.
		WidgetUpdate.updateStatus(app, WidgetUpdate.calculateStatus(app));
		idle();
		assertEquals(R.drawable.contact_status_busy, icon());
		// A second tap in the call only says so.
		assertTrue(Robolectric.buildActivity(WidgetJoin.class).setup().get().isFinishing());
		assertEquals("You are currently in a call!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signedOutButtonsEndAtOnceAndTheIconIsOffline() {
		update();
		assertEquals(R.drawable.contact_status_offline, icon());
		// Signed out, the schedule and invite activities finish in onCreate and start nothing.
		assertTrue(Robolectric.buildActivity(WidgetSchedule.class).setup().get().isFinishing());
		assertTrue(Robolectric.buildActivity(WidgetInvite.class).setup().get().isFinishing());
		assertNull(device.getNextStartedActivity());
	}

	/** Only a change of state is pushed, the first one sticky; what it pushes sets the icon. */
	@Test
	public void updatesArePushedOnlyOnChange() {
		WidgetUpdate.updateStatus(app, WidgetUpdate.STATE_LOGGEDIN_INCONFERENCE);
		idle();
		assertEquals(R.drawable.contact_status_busy, icon());
		WidgetUpdate.updateStatus(app, WidgetUpdate.STATE_LOGGEDIN_INCONFERENCE);
		// The second push of the same state sends no broadcast, so the count stays at one.
		assertEquals(1, device.getBroadcastIntents().size());
		WidgetUpdate.updateStatus(app, WidgetUpdate.STATE_LOGGEDOUT);
		idle();
		assertEquals(2, device.getBroadcastIntents().size());
		assertEquals(R.drawable.contact_status_offline, icon());
		// A null receiver returns the action's current sticky broadcast, here the in-conference
		// state, not the later logged-out push.
		Intent sticky = app.registerReceiver(null, new IntentFilter(MibevoClientWidgetProvider.SHOW_NEW_DATA_ACTION));
		assertEquals(WidgetUpdate.STATE_LOGGEDIN_INCONFERENCE, sticky.getIntExtra(MibevoClientWidgetProvider.EXTRA_UPDATE_STATUS, 0));
		// An update without a status leaves the icon as it is.
		app.sendBroadcast(new Intent(MibevoClientWidgetProvider.SHOW_NEW_DATA_ACTION));
		idle();
		assertEquals(R.drawable.contact_status_offline, icon());
	}
}
