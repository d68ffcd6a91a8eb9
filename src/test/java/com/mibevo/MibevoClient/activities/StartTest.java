/*
 * Tests the start from the launcher activity MibevoClient and checks that every activity in the
 * manifest can be opened. setUp resets the engine and ApplicationJni's static state through end(),
 * registers the calendar provider and makes binding to MibevoClientService return a real service's
 * binder. launch() starts the launcher; next() runs the looper until the launcher starts a screen
 * for a result; answerEula() drives the EULA activity and hands its result back to the launcher.
 * The tests depend on that order: launch, then next or answerEula, then next again.
 */
package com.mibevo.MibevoClient.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.entities.PortalEntity;
import com.mibevo.MibevoClient.gui.PortalDialogInterface;
import com.mibevo.MibevoClient.service.MibevoClientService;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/**
 * The start from the launcher: the EULA on a first start, then the sign-in screen; and every
 * activity of the manifest opening as the program opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	ApplicationJni app;
	Activity launcher;

	@Before
	public void setUp() {
		app = (ApplicationJni) RuntimeEnvironment.getApplication();
		// Runs the same reset as @After, so state left by tests in other classes is cleared before
		// this setup.
		end();
		// the phone's calendar, and the service the launcher binds running, as on a device
		CalendarProvider.register();
		// Any bindService to MibevoClientService receives the binder of a created service
		// instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MibevoClientService.class),
				Robolectric.buildService(MibevoClientService.class).create().get().onBind(null));
	}

	/** The process ends: the engine and ApplicationJni's static state as before any start. */
	@After
	public void end() {
		// Logout runs only when logged in.
		if (app.checkLoginStatus())
			app.LmiAndroidJniLogout();
		idle();
		// The engine is uninitialized and the context dropped, so the next launch initializes it
		// again as a fresh process would.
		app.uninitialize();
		app.setContext(null);
		// Both static flags are reset in one chained assignment.
		ApplicationJni.normalActive = ApplicationJni.guestLinkActive = false;
		shadowOf(app).clearNextStartedActivities();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the launcher as the home screen does. */
	private void launch() {
		launcher = Robolectric.buildActivity(MibevoClient.class, new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MibevoClient.class)).setup().get();
	}

	/** Lets the launcher run (Initialize, the splash) until it starts a screen; returns its intent. */
	private Intent next() throws InterruptedException {
		IntentForResult next = null;
		// Polls up to 300 rounds of 100 ms looper time plus 10 ms real sleep; if nothing is
		// started, next stays null and reading its intent throws NullPointerException.
		for (int i = 0; i < 300 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
			// The launcher starts its screens for a result, so those intents are read from the
			// launcher's shadow.
			next = shadowOf(launcher).getNextStartedActivityForResult();
		}
		return next.intent;
	}

	/** Taps Accept or presses back on the EULA, the user allowing what it asks; returns its result. */
	private int answerEula(boolean accept) throws InterruptedException {
		Intent eula = next();
		assertEquals(EULA.class.getName(), eula.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(EULA.class, eula).setup().get();
		if (accept) {
			a.findViewById(R.id.agreement_dialog_accept).performClick();
			// Accepting asks for permissions; the test grants every permission asked for.
			PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
			shadowOf(app).grantPermissions(asked.requestedPermissions);
			// An all-zero result array means every permission is granted, since
			// PackageManager.PERMISSION_GRANTED is 0.
			a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
			// Intents started while the permission result is handled are dropped, so next() sees
			// only the launcher's next screen.
			shadowOf(app).clearNextStartedActivities();
		} else
			a.onBackPressed();
		assertTrue(a.isFinishing());
		// The EULA's result code is delivered to the launcher as onActivityResult would deliver
		// it.
		shadowOf(launcher).receiveResult(eula, shadowOf(a).getResultCode(), null);
		return shadowOf(a).getResultCode();
	}

	@Test
	public void firstStartShowsTheEulaAndAcceptingGoesOnToThePortalSignIn() throws Exception {
		launch();
		// Accepting yields result 10004, after which the launcher moves on to the portal sign-in
		// screen.
		assertEquals(10004, answerEula(true));
		assertEquals(LoginPortal.class.getName(), next().getComponent().getClassName());
		assertEquals(ApplicationJni.AppStates.RUNNING, app.getAppState());

		// the process ends; a second start skips the EULA
		end();
		launch();
		// The second launch goes straight to sign-in, so the acceptance survived end().
		assertEquals(LoginPortal.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void rejectingTheEulaClosesTheApp() throws Exception {
		launch();
		// Going back yields 10001, finishes the launcher, leaves the app state UNKNOWN and records
		// no acceptance.
		assertEquals(10001, answerEula(false));
		assertTrue(launcher.isFinishing());
		assertEquals(ApplicationJni.AppStates.UNKNOWN, app.getAppState());
		assertFalse(EULA.accepted(app));
	}

	/** Opens each activity with the intent its starter builds; a missing resource or view fails. */
	@Test
	public void everyActivityOfTheManifestOpens() throws Exception {
		launch();
		answerEula(true);
		Intent portal = next();
		// Strips the package prefix, so names read like "activities.MainPage" or
		// "activities.MainPage$RoomDetailsActivity".
		String base = app.getPackageName() + ".";
		List<String> failures = new ArrayList<String>();
		PortalEntity room = null;
		// room is set only in the MainPage branch, so any entry that uses it and comes before
		// MainPage in the manifest gets null.
		for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
			String name = info.name.substring(base.length());
			Intent intent = new Intent().setClassName(app, info.name);
			if (name.equals("activities.MibevoClient"))
				intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			else if (name.equals("activities.LoginPortal"))
				intent = portal;
			else if (name.startsWith("activities.Login"))
				intent.putExtra("ExtraPortal", "portal.mibevo.test");
			else if (name.equals("activities.GuestLinkHandler"))
				intent.setData(Uri.parse("mibevo://portal.mibevo.test/join?key=TeamT1&guestname=Gina"));
			else if (name.equals("activities.MainPage")) {
				app.LmiAndroidJniLogin("portal.mibevo.test", "alice", "alice-pw");
				idle();
				app.StartPortalUpdates();
				idle();
				room = app.GetRooms()[0];
			}
			// This chain is separate from the one above, so nested activities of MainPage also get
			// their extras here.
			if (name.endsWith("$RoomDetailsActivity") || name.endsWith("$IPCDetailsActivity"))
				intent.putExtra("entity", room);
			else if (name.endsWith("$MemberDetailsActivity"))
				intent.putExtra("member", app.GetContacts()[0]);
			else if (name.endsWith("$SchedRoomExtensionDetailsActivity"))
				intent.putExtra("extension", app.GetMyEntity().getExtension());
			else if (name.equals("activities.PortalDialog"))
				intent.putExtra(PortalDialogInterface.INTENT_TYPE, 102).putExtra(PortalDialogInterface.INTENT_MESSAGE, "Hello")
						.putExtra(PortalDialogInterface.INTENT_LAUNCHBYAPP, true);
			else if (name.equals("activities.SchedRoom"))
				intent.putExtra(SchedRoom.EXTRA_ENTITY, app.GetMyEntity()).putExtra(SchedRoom.EXTRA_USEMAIL, true);
			else if (name.equals("conference.Conference")) {
				// Conference is opened with the intent callUser starts, and clearing first makes
				// that intent the next one read.
				shadowOf(app).clearNextStartedActivities();
				app.callUser(room, false, ApplicationJni.ActivityType.ROOMS);
				idle();
				intent = shadowOf(app).getNextStartedActivity();
			} else if (name.startsWith("settings.SettingsEmbedded"))
				intent.putExtra(app.getString(R.string.settings_intent), app.getString(name.endsWith("Manual")
						? R.string.settings_key_webproxy_settings : R.string.settings_key_group_general));
			try {
				// Only create runs first; an activity that finishes during creation is not driven
				// any further.
				ActivityController<? extends Activity> c = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).create();
				// one the program finishes at once is not resumed
				if (!c.get().isFinishing())
					c.start().postCreate(null).resume().visible();
				idle();
			} catch (Throwable t) {
				failures.add(name + ": " + t);
				for (Throwable c = t; c != null; c = c.getCause())
					failures.add("  " + c.getStackTrace()[0]);
			}
		}
		assertTrue(String.join("\n", failures), failures.isEmpty());
	}
}
