/*
 * setUp initializes the app and marks it running. It then registers the conference activity class
 * and PortalDialog as the dialog activity, resets LoginProcessing.currentDialog and registers
 * CalendarProvider. open() builds the guest screen from a link intent, makes it the app's context,
 * types a guest name, presses Login and drains the looper. pin() presses digit buttons on the
 * latest dialog and confirms. The tests then check dialog text, call state, the started activity
 * and the user id.
 */
package com.mibevo.MibevoClient.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.mibevo.MibevoClient.ActivityFactoryImpl;
import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.conference.Conference;
import com.mibevo.MibevoClient.gui.PortalDialogInterface;
import com.mibevo.device.CalendarProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A guest joins from a link as the launcher hands it on, and a web (SAML) sign-in through the
 * device's web view.
 */
@RunWith(RobolectricTestRunner.class)
public class GuestLinkHandlerTest {
	ApplicationJni app;

	@Before
	public void setUp() {
		app = (ApplicationJni) RuntimeEnvironment.getApplication();
		assertTrue(app.initialize(app, null));
		app.setAppState(ApplicationJni.AppStates.RUNNING);
		app.setCallback(new ActivityFactoryImpl(), Conference.class);
		PortalDialogInterface.setActivityClass(PortalDialog.class);
		// currentDialog is static, so it is reset here and no value from an earlier test remains.
		LoginProcessing.currentDialog = -1;
		CalendarProvider.register();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	GuestLinkHandler open(String link) {
		Intent intent = new Intent(app, GuestLinkHandler.class).setData(Uri.parse(link));
		GuestLinkHandler guest = Robolectric.buildActivity(GuestLinkHandler.class, intent).setup().get();
		app.setContext(guest);
		((TextView) guest.findViewById(R.id.UserName)).setText("Gina Guest");
		guest.findViewById(R.id.Login).performClick();
		idle();
		return guest;
	}

	void pin(String digits) {
		Dialog d = ShadowDialog.getLatestDialog();
		for (char c : digits.toCharArray())
			d.findViewById(app.getResources().getIdentifier("digit_" + c, "id", app.getPackageName())).performClick();
		d.findViewById(R.id.positive_button).performClick();
		idle();
	}

	@Test
	public void guestJoinsWithThePinAndLeavingEndsTheSession() {
		open("https://portal.mibevo.test/join?key=DesignD2");
		assertEquals(app.getString(R.string.pin_enter_msg), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.pin_header)).getText().toString());
		pin("000");
		// A wrong PIN keeps the PIN dialog with the invalid-PIN header, and no call starts.
		assertEquals(app.getString(R.string.pin_invalid_msg), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.pin_header)).getText().toString());
		assertFalse(app.CallInProgress());
		pin("1234");
		assertTrue(app.CallInProgress());
		assertEquals(Conference.class.getName(), next().getComponent().getClassName());
		// During the call, the guest's typed name serves as the user id; leaving the call signs
		// out and empties it.
		assertEquals("Gina Guest", app.LmiAndroidJniGetUserID());
		app.leaveConference();
		idle();
		assertFalse(app.checkLoginStatus());
		assertEquals("", app.LmiAndroidJniGetUserID());
	}

	@Test
	public void aLinkToNoRoomShowsTheLinkError() {
		open("https://portal.mibevo.test/join?key=NoSuchKey");
		assertEquals(app.getString(R.string.guest_link_error),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.body_text)).getText().toString());
		assertFalse(app.CallInProgress());
	}

	/** The identity provider asks again on a wrong password; its page's connectInfo signs in. */
	@Test
	public void webSignInSignsInWithThePagesConnectInfo() {
		Intent intent = new Intent(app, LoginWeb.class).putExtra("ExtraPortal", "web.mibevo.test");
		LoginWeb web = Robolectric.buildActivity(LoginWeb.class, intent).setup().get();
		idle();
		// The wrong password makes the identity provider show its dialog again, so the latest
		// dialog is fetched on each pass and the second pass fills the new one.
		for (String password : new String[] { "wrong", "erin-pw" }) {
			Dialog idp = ShadowDialog.getLatestDialog();
			((TextView) idp.findViewById(R.id.login_username)).setText("erin");
			((TextView) idp.findViewById(R.id.login_password)).setText(password);
			((android.app.AlertDialog) idp).getButton(Dialog.BUTTON_POSITIVE).performClick();
			idle();
		}
		assertEquals(MainPage.class.getName(), next().getComponent().getClassName());
		assertEquals("erin", app.LmiAndroidJniGetUserID());
		// Signs out so the web session does not carry into the next test.
		app.LmiAndroidJniLogout();
		idle();
	}

	@Test
	public void webSignInAsksAgainAfterTheScreenTurns() {
		Intent intent = new Intent(app, LoginWeb.class).putExtra("ExtraPortal", "web.mibevo.test");
		// recreate() rebuilds the activity, as a screen rotation does; the portal text must
		// survive and the sign-in dialog must be shown again.
		LoginWeb web = Robolectric.buildActivity(LoginWeb.class, intent).setup().recreate().get();
		idle();
		assertEquals("web.mibevo.test", ((TextView) web.findViewById(R.id.portal_edit)).getText().toString());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.login_username));
	}
}
