/*
 * Robolectric tests of the settings screens: each test opens a PreferenceActivity from an intent,
 * taps rows by title, picks entries in list dialogs or types into edit dialogs, then checks the
 * default shared preferences and static fields of LmiAndroidAppJni read by reflection. Sign-in is
 * a static flag on ApplicationJni set by reflection, which tearDown resets. A screen reached by a
 * tap comes from the next started activity, so every tap that starts one must be followed by open
 * before the next such tap.
 */
package com.mibevo.MibevoClient.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.SpannableString;
import android.widget.EditText;
import android.widget.ListView;

import com.mibevo.LmiDeviceManager.LmiVideoCapturerInternal;
import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.activities.About;
import com.mibevo.MibevoClient.webproxy.WebProxyEntity;
import com.mibevo.MibevoClientLib.LmiAndroidAppJni;
import com.mibevo.device.CalendarProvider;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Settings from the menubar: the group list, each group's preferences, what they keep and what
 * they hand to the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	ApplicationJni app;

	@Before
	public void setUp() {
		// getApplication gives the manifest's application, so this cast holds only while the
		// manifest names ApplicationJni.
		app = (ApplicationJni) RuntimeEnvironment.getApplication();
		CalendarProvider.register(); // the menubar asks a signed-in user's phone for its calendar
		// Cleared so a value stored by an earlier test does not show as a preference's starting
		// value; commit writes at once, before any activity reads.
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		// Drops intents started earlier, so getNextStartedActivity in a test returns only what
		// that test's own taps started.
		shadowOf(app).clearNextStartedActivities();
	}

	@After
	public void tearDown() {
		// The flag is static and outlives the test instance; resetting it keeps a signed-in state
		// from leaking into the next test's group list.
		signedIn(false);
	}

	private void signedIn(boolean in) {
		ReflectionHelpers.setStaticField(ApplicationJni.class, "loggedIn", in);
	}

	private static void idle() {
		// Runs the main looper's due tasks, so handlers posted by clicks and preference changes
		// have run before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Kept from the last open so a test can drive that activity's lifecycle further, as the proxy
	 * test does with pause.
	 */
	private ActivityController<? extends Activity> controller;

	@SuppressWarnings("unchecked")
	private PreferenceActivity open(Intent intent) throws Exception {
		// A null intent means the tap started nothing; failing here gives that message instead of
		// a NullPointerException below.
		assertNotNull("an activity was started", intent);
		// Builds the activity the intent's component names and takes it through create, start and
		// resume with that intent, as startActivity would.
		controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		idle();
		return (PreferenceActivity) controller.get();
	}

	private PreferenceActivity group(String key) throws Exception {
		// Opens SettingsEmbedded straight on one group, its key in the extra named by
		// settings_intent, without the group list.
		return open(new Intent(app, SettingsEmbedded.class).putExtra(app.getString(R.string.settings_intent), key));
	}

	private static List<String> titles(PreferenceActivity a) {
		List<String> titles = new ArrayList<String>();
		// Titles come from the adapter, so every item counts, including rows scrolled off screen;
		// a null title becomes the text null.
		for (int i = 0; i < a.getListView().getAdapter().getCount(); i++)
			titles.add(String.valueOf(((Preference) a.getListView().getAdapter().getItem(i)).getTitle()));
		return titles;
	}

	/** A tap on the row with that title. */
	private static void tap(PreferenceActivity a, String title) {
		ListView lv = a.getListView();
		// The first row with exactly that title; a missing title fails with the title as the
		// message.
		int i = titles(a).indexOf(title);
		assertTrue(title, i >= 0);
		// A null convertView makes the adapter build a new row view; the position also serves as
		// the item id.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		idle();
	}

	/** A tap on the n-th entry of the list dialog a CustomPreferenceList shows. */
	private static void choose(int n) {
		// The latest dialog is the one the last tap opened; this fails if it holds no
		// preference_list.
		ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.preference_list);
		lv.performItemClick(lv.getAdapter().getView(n, null, lv), n, n);
		idle();
	}

	/** Types into the dialog of a CustomPreferenceEditText, as its keys allow, and taps OK. */
	private static String enter(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		EditText edit = (EditText) d.findViewById(R.id.edit_text);
		// Passes the text through the field's key listener when it filters, as typed keys would: a
		// digits-only listener turns 80a80 into 8080, while a null result means everything is
		// kept.
		CharSequence kept = edit.getKeyListener() instanceof InputFilter
				? ((InputFilter) edit.getKeyListener()).filter(text, 0, text.length(), new SpannableString(""), 0, 0) : null;
		edit.setText(kept != null ? kept : text);
		d.findViewById(R.id.positive_button).performClick();
		idle();
		// What the field holds after OK, that is, the text that was kept.
		return edit.getText().toString();
	}

	private String stored(int key) {
		// An unset key gives null, which valueOf turns into the text null; values of any stored
		// type compare as text.
		return String.valueOf(PreferenceManager.getDefaultSharedPreferences(app).getAll().get(app.getString(key)));
	}

	private static Object engine(String field) {
		// Reads a static field of LmiAndroidAppJni, where the tests expect each changed setting to
		// arrive.
		return ReflectionHelpers.getStaticField(LmiAndroidAppJni.class, field);
	}

	@Test
	public void menubarOpensSettingsWhoseDevicesGroupHandsEchoCancellationAndVideoQualityToTheEngine() throws Exception {
		signedIn(true);
		Activity about = Robolectric.buildActivity(About.class).setup().get();
		// The menubar's options button opens the menu, and its settings entry starts the activity
		// that open then builds.
		about.findViewById(R.id.menubar_options_button).performClick();
		about.findViewById(R.id.menubar_options_settings).performClick();
		PreferenceActivity settings = open(shadowOf(app).getNextStartedActivity());
		// Signed in, General comes first of the four groups.
		assertEquals(List.of("General", "Devices", "Network", "Support"), titles(settings));

		SettingsStatic.setEchoCancellationEnabled(app, app); // the app's start keeps the device's default (on)
		tap(settings, "Devices");
		PreferenceActivity devices = open(shadowOf(app).getNextStartedActivity());
		assertTrue(titles(devices).contains("Video quality"));
		// The first tap turns the checkbox off: false is stored, the echo cancel type falls back
		// to ANDROID and the engine gets false; a second tap turns it on again.
		tap(devices, "Mibevo echo cancellation");
		assertEquals("false", stored(R.string.settings_key_enableechocancel));
		assertEquals(ApplicationJni.EchoCancelType.ANDROID, app.getEchoCancellationType());
		assertEquals(false, engine("echoCancellation"));
		tap(devices, "Mibevo echo cancellation");
		assertEquals(true, engine("echoCancellation"));

		tap(devices, "Video quality");
		choose(2); // Low
		// Entry 2 stores 0 and gives VIDEOQUALITY_LIMITED; entry 0 stores 2 and gives
		// VIDEOQUALITY_BEST, so the list shows the stored values in reverse order.
		assertEquals("0", stored(R.string.settings_key_videoquality));
		assertEquals(VideoCapability.VIDEOQUALITY_LIMITED, engine("videoPreferences"));
		tap(devices, "Video quality");
		choose(0); // High
		assertEquals("2", stored(R.string.settings_key_videoquality));
		assertEquals(VideoCapability.VIDEOQUALITY_BEST, engine("videoPreferences"));
	}

	@Test
	public void signedOutListsNoGeneralGroupAndOnlyTheSecretExtraShowsDeveloperWhoseLoggingReachesTheEngine() throws Exception {
		signedIn(false);
		// Signed out, General is left out, and Developer appears only when ARG_SECRETSETTINGS is
		// true.
		assertEquals(List.of("Devices", "Network", "Support"), titles(open(new Intent(app, Settings.class))));
		PreferenceActivity settings = open(new Intent(app, Settings.class).putExtra(Settings.ARG_SECRETSETTINGS, true));
		assertEquals(List.of("Devices", "Network", "Support", "Developer"), titles(settings));

		tap(settings, "Developer");
		PreferenceActivity developer = open(shadowOf(app).getNextStartedActivity());
		tap(developer, "Logging levels");
		// The dialog opens holding warning, the value before any change.
		assertEquals("warning", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).getText().toString());
		enter("info");
		assertEquals("info", stored(R.string.settings_key_logging_string));
		assertEquals("info", engine("logging"));
	}

	@Test
	public void manualProxyOpensOnlyWithoutTheDeviceSettingsAndItsPortTakesDigitsOnlyAndThePasswordIsKept() throws Exception {
		PreferenceActivity network = group(app.getString(R.string.settings_key_group_network));
		Preference manual = network.findPreference(app.getString(R.string.settings_key_webproxy_settings));
		// Manual web proxy stays disabled until the device-settings checkbox is tapped off from
		// its default on.
		assertFalse(manual.isEnabled());
		tap(network, "Always connect through the Mibevo proxy");
		assertEquals(true, engine("forceMibevoProxy"));
		tap(network, "Use the device's proxy settings");
		assertTrue(manual.isEnabled());
		tap(network, "Web proxy password");
		// The password is entered on the network group, before the manual screen opens, and must
		// still reach the settings handed to the engine.
		enter("s3cret");

		tap(network, "Manual web proxy");
		PreferenceActivity proxy = open(shadowOf(app).getNextStartedActivity());
		assertTrue(proxy instanceof SettingsEmbeddedWebProxyManual);
		tap(proxy, "Proxy address");
		enter("proxy.mibevo.test");
		tap(proxy, "Proxy port");
		// Port keys take digits only, so the letter is dropped.
		assertEquals("8080", enter("80a80"));
		tap(proxy, "Proxy port");
		// Reopening the dialog shows the stored port, not the typed text.
		assertEquals("8080", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).getText().toString());
		// The entered values are read back only after the manual screen is paused.
		controller.pause();

		WebProxyEntity given = new WebProxyEntity();
		// Fills an empty WebProxyEntity through the app's proxy-settings call; its private fields
		// are then read by reflection.
		app.LmiAndroidJniGetWebProxySettings(given);
		assertEquals("proxy.mibevo.test", ReflectionHelpers.getField(given, "address"));
		assertEquals("8080", ReflectionHelpers.getField(given, "port"));
		assertEquals(false, ReflectionHelpers.getField(given, "useSettingsFromOS"));
		assertEquals("s3cret", given.getPassword());
	}

	@Test
	public void cameraOrientationShowsTheChoiceAndForcesTheCameraUntilAutomatic() throws Exception {
		signedIn(true);
		PreferenceActivity general = group(app.getString(R.string.settings_key_group_general));
		Preference front = general.findPreference(app.getString(R.string.settings_key_frontcameraorientation));
		// With nothing stored, the summary starts with Automatic.
		assertTrue(front.getSummary().toString().startsWith("Automatic"));

		tap(general, "Front camera orientation");
		choose(3); // Left
		assertEquals("Always left", front.getSummary());
		assertEquals("2", stored(R.string.settings_key_frontcameraorientation));
		// Entry 3 shows Always left and stores 2, and the forced orientation map gets 2 under key
		// 1 for the front camera, while mirroring below uses key 0 for the back.
		assertEquals(Integer.valueOf(2), LmiVideoCapturerInternal.forcedOrientation.get(1));
		tap(general, "Back camera mirroring");
		choose(2); // On
		assertEquals(Boolean.TRUE, LmiVideoCapturerInternal.forcedMirror.get(0));

		tap(general, "Front camera orientation");
		choose(0); // Automatic
		// Choosing Automatic removes the forced entry instead of storing a value for it.
		assertNull(LmiVideoCapturerInternal.forcedOrientation.get(1));
	}
}
