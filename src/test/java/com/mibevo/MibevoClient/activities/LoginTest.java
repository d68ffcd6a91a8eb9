/*
 * Each test goes through the real screens. login() fills in LoginPortal, continues, and builds
 * Login from the intent the portal screen started. The test then presses the login button, drains
 * the looper, and checks the next started activity, a dialog's text or the app's state. tearDown
 * turns automatic login off and signs out. It also clears the accepted certificate, the proxy
 * settings and the proxy host property, so that no session, proxy or certificate choice carries
 * into the next test.
 */
package com.mibevo.MibevoClient.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.gui.PortalDialogInterface;
import com.mibevo.device.CalendarProvider;

import android.preference.PreferenceManager;

import com.mibevo.MibevoClient.webproxy.WebProxyEntity;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sign-in from the portal screen to the main page against the engine stand-in's portals, its
 * failures, cancel, the certificate prompt, automatic login and sign-out.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	ApplicationJni app;

	@Before
	public void setUp() {
		app = (ApplicationJni) RuntimeEnvironment.getApplication();
		assertTrue(app.initialize(app, null));
		app.setAppState(ApplicationJni.AppStates.RUNNING);
		PortalDialogInterface.setActivityClass(PortalDialog.class);
		LoginProcessing.currentDialog = -1;
		CalendarProvider.register();
	}

	@After
	public void tearDown() {
		app.LmiAndroidJniSetAutomaticLogin(false);
		app.LmiAndroidJniLogout();
		app.LmiAndroidJniSetAcceptPortalCertFailure("");
		app.LmiAndroidJniSetWebProxySettings(new WebProxyEntity());
		System.clearProperty("http.proxyHost");
		// Lets the posted results of the sign-out and the resets run before the next test starts.
		idle();
	}

	/** The proxy asks who goes through it; WebProxyAuth's answer is kept and the sign-in goes on. */
	void throughTheProxy(Login login) {
		// The first click reaches the proxy; after idling, the latest dialog is its credential
		// prompt.
		login.findViewById(R.id.login_button).performClick();
		idle();
		Dialog auth = ShadowDialog.getLatestDialog();
		((TextView) auth.findViewById(R.id.username)).setText("pat");
		((TextView) auth.findViewById(R.id.password)).setText("pat-pw");
		auth.findViewById(R.id.positive_button).performClick();
		idle();
		assertEquals(MainPage.class.getName(), next().getComponent().getClassName());
		// A fresh entity loaded from preferences shows that the proxy credentials were saved, not
		// just used once.
		WebProxyEntity kept = new WebProxyEntity(app);
		kept.setFromPreferences();
		assertEquals("pat", kept.getUsername());
		assertEquals("pat-pw", kept.getPassword());
	}

	@Test
	public void osProxyAsksForCredentials() {
		// These are the standard Java HTTP proxy properties, which this test treats as the OS
		// proxy; tearDown clears the host.
		System.setProperty("http.proxyHost", "proxy.mibevo.test");
		System.setProperty("http.proxyPort", "3128");
		throughTheProxy(login("portal.mibevo.test", "alice", "alice-pw"));
	}

	/** WebProxy runs the auto-config script with PACMethods in the web view; its proxy is used. */
	@Test
	public void autoConfigScriptChoosesTheProxy() {
		// Turns off the OS proxy and enables the auto-config script from the repository's PAC
		// file. The resulting settings go to the engine before sign-in.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.settings_key_useOSWebProxySettings), false)
				.putBoolean(app.getString(R.string.settings_key_webproxy_setautoconfigscript), true)
				.putString(app.getString(R.string.settings_key_webproxy_autoconfigscript), new File("stubs/portal/proxy.pac").getAbsolutePath())
				.commit();
		WebProxyEntity settings = new WebProxyEntity(app);
		settings.setFromPreferences();
		app.LmiAndroidJniSetWebProxySettings(settings);
		throughTheProxy(login("portal.mibevo.test", "alice", "alice-pw"));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** The portal screen asks the engine for the login type, then Login signs in as typed. */
	Login login(String portal, String user, String password) {
		LoginPortal lp = Robolectric.buildActivity(LoginPortal.class).setup().get();
		app.setContext(lp);
		type(lp, R.id.portal_edit, portal);
		// Continue is called with a null view. Idling lets the engine's answer about the login
		// type start Login.
		lp.onContinueButtonClick(null);
		idle();
		Intent toLogin = next();
		assertEquals(Login.class.getName(), toLogin.getComponent().getClassName());
		Login login = Robolectric.buildActivity(Login.class, toLogin).setup().get();
		type(login, R.id.username_edit, user);
		type(login, R.id.password_edit, password);
		return login;
	}

	@Test
	public void signInOpensTheMainPageWithTheAccount() {
		// The portal is typed with spaces and capitals; the saved credentials and the history hold
		// it trimmed and lower-cased.
		Login login = login(" Portal.Mibevo.Test ", "alice", "alice-pw");
		login.findViewById(R.id.login_button).performClick();
		idle();
		assertEquals(MainPage.class.getName(), next().getComponent().getClassName());
		assertEquals("Alice Archer", app.GetMyEntity().getDisplayName());
		LoginCredentials stored = new LoginCredentials(app);
		stored.getLoginCredentials();
		assertEquals("portal.mibevo.test", stored.serverString);
		assertEquals("alice", stored.userString);
		assertEquals("portal.mibevo.test", app.LmiAndroidJniGetPortalHistory()[0].getServer());
	}

	@Test
	public void wrongPasswordShowsTheSignInErrorAndClearsThePassword() {
		Login login = login("portal.mibevo.test", "alice", "wrong");
		login.findViewById(R.id.login_button).performClick();
		idle();
		Intent message = next();
		assertEquals(PortalDialog.class.getName(), message.getComponent().getClassName());
		assertEquals(app.getString(R.string.error_signin), message.getStringExtra(PortalDialogInterface.INTENT_MESSAGE));
		// On a failed sign-in the error arrives as an extra of a PortalDialog intent, and the
		// password field is emptied.
		assertEquals("", ((TextView) login.findViewById(R.id.password_edit)).getText().toString());
		assertFalse(app.checkLoginStatus());
	}

	@Test
	public void emptyFieldsAreRefused() {
		Login login = login("portal.mibevo.test", "alice", "");
		// An empty password leaves the login button disabled, and continuing with no portal starts
		// nothing and shows the invalid-portal dialog.
		assertFalse(login.findViewById(R.id.login_button).isEnabled());
		LoginPortal lp = Robolectric.buildActivity(LoginPortal.class).setup().get();
		lp.onContinueButtonClick(null);
		idle();
		assertNull(next());
		assertEquals(app.getString(R.string.login_invalid_portal),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.body_text)).getText().toString());
	}

	@Test
	public void cancellingTheProgressDropsTheSignIn() {
		// This portal answers slowly, so the progress dialog is still showing right after the
		// click; the test does not idle in between.
		Login login = login("slow.mibevo.test", "sam", "sam-pw");
		login.findViewById(R.id.login_button).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		progress.cancel();
		// Advances the looper clock by 4 s so that delayed work runs after the cancel; the sign-in
		// is then dropped and a cancelled message is shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertFalse(app.checkLoginStatus());
		assertEquals("", app.LmiAndroidJniGetUserID());
		assertEquals(app.getString(R.string.login_cancelled), next().getStringExtra(PortalDialogInterface.INTENT_MESSAGE));
	}

	@Test
	public void certificateFailureSignsInOnlyOnceAccepted() {
		Login login = login("selfsigned.mibevo.test", "cody", "cody-pw");
		login.findViewById(R.id.login_button).performClick();
		idle();
		Dialog prompt = ShadowDialog.getLatestDialog();
		// Refusing the certificate leaves the user signed out with no new screen. The next attempt
		// asks again, and accepting then reaches the main page.
		prompt.findViewById(R.id.negative_button).performClick();
		idle();
		assertFalse(app.checkLoginStatus());
		assertNull(next());
		login.findViewById(R.id.login_button).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		idle();
		assertEquals(MainPage.class.getName(), next().getComponent().getClassName());
	}

	/** The engine signs in by itself when it starts again, only while the setting is on. */
	@Test
	public void automaticLoginSignsInWhenTheEngineStartsAgain() {
		Login login = login("portal.mibevo.test", "alice", "alice-pw");
		// Ticking keep-me-logged-in turns automatic login on, so initializing the app again signs
		// in as alice once the looper idles. With the setting off, the next start stays signed
		// out.
		login.findViewById(R.id.keep_me_logged_in_cbox).performClick();
		login.findViewById(R.id.login_button).performClick();
		idle();
		app.uninitialize();
		assertEquals("", app.LmiAndroidJniGetUserID());
		app.initialize(app, null);
		idle();
		assertEquals("alice", app.LmiAndroidJniGetUserID());

		app.LmiAndroidJniSetAutomaticLogin(false);
		app.uninitialize();
		app.initialize(app, null);
		idle();
		assertEquals("", app.LmiAndroidJniGetUserID());
	}

	@Test
	public void signOutAsksAndSignsOutOnYes() {
		login("portal.mibevo.test", "alice", "alice-pw").findViewById(R.id.login_button).performClick();
		idle();
		MainPage main = Robolectric.buildActivity(MainPage.class, next()).setup().get();
		main.findViewById(R.id.menubar_options_logout).performClick();
		// Answering no keeps the main page open and the session alive.
		ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
		idle();
		assertFalse(main.isFinishing());
		assertTrue(app.checkLoginStatus());
		main.findViewById(R.id.menubar_options_logout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		idle();
		assertTrue(main.isFinishing());
		assertFalse(app.checkLoginStatus());
		assertEquals("", app.LmiAndroidJniGetUserID());
		// Signing out also clears the stored password.
		assertEquals("", new LoginCredentials(app).getPasswordCredentials());
	}
}
