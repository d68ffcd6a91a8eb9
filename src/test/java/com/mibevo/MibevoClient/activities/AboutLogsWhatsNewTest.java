/*
 * Each test reaches a screen the way the app does, through a support button in SettingsEmbedded or
 * through WhatsNew.showPopUp. It captures the intent started through shadowOf(app) and builds the
 * target activity from that same intent. setUp empties the queue of started activities, so each
 * test sees only its own. The log test writes the phone's log through a real named pipe from a
 * background thread. The launcher test changes the app state and restores it.
 */
package com.mibevo.MibevoClient.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.settings.SettingsEmbedded;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The support screens: About with its links, the log report AppLogger shares, What's New and its
 * pager.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutLogsWhatsNewTest {
	ApplicationJni app;

	@Before
	public void setUp() {
		app = (ApplicationJni) RuntimeEnvironment.getApplication();
		// Empties the queue of started activities, so a later getNextStartedActivity returns only
		// what this test started.
		shadowOf(app).clearNextStartedActivities();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The support group's button with that index, as its row draws it. */
	private Intent supportButton(int index) {
		// Opens settings on the support group by putting that group's key under the settings
		// intent extra. setup() runs the activity through resume, so the list adapter is filled.
		PreferenceActivity support = Robolectric.buildActivity(SettingsEmbedded.class, new Intent(app, SettingsEmbedded.class)
				.putExtra(app.getString(R.string.settings_intent), app.getString(R.string.settings_key_group_support))).setup().get();
		ListView lv = support.getListView();
		// Gets the row's view from the adapter and clicks its support button; the activity that
		// click starts is returned.
		lv.getAdapter().getView(index, null, lv).findViewById(R.id.custompref_support_button).performClick();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void aboutFromSupportShowsTheVersionAndTextsAndItsLinksOpenTheirAddresses() {
		Intent intent = supportButton(0);
		assertEquals(About.class.getName(), intent.getComponent().getClassName());
		Activity about = Robolectric.buildActivity(About.class, intent).setup().get();

		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version_view)).getText().toString());
		TextView product = (TextView) about.findViewById(R.id.about_product);
		assertTrue(product.getText().toString().contains("tablet. Join rooms"));
		assertTrue(product.getText().toString().endsWith("For help, visit www.conferapp.example/help."));
		assertEquals("Email: support@mibevo.example", ((TextView) about.findViewById(R.id.about_header_email)).getText().toString());

		((Spanned) product.getText()).getSpans(0, product.length(), ClickableSpan.class)[0].onClick(product);
		Intent link = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(Uri.parse("http://www.conferapp.example/help"), link.getData());
	}

	/** The phone's log takes 3 s to read (its buffer is a pipe written then); the screen doesn't wait for it. */
	@Test
	public void sendLogsSharesTheDumpedLogFileThroughAChooserAndCloses() throws Exception {
		Intent intent = supportButton(1);
		assertEquals(AppLogger.class.getName(), intent.getComponent().getClassName());
		// The environment variable names the file the app reads as the phone's log. It is
		// recreated as a FIFO with mkfifo, so any reader blocks until the thread below writes it,
		// 3 s later.
		File buffer = new File(System.getenv("DEVICE_LOGCAT"));
		buffer.delete();
		assertEquals(0, new ProcessBuilder("mkfifo", buffer.getPath()).start().waitFor());
		// Lets the test see whether setup returned before the writer ran; if the screen read the
		// pipe on the main thread, setup would block until the write and the flag would already be
		// true.
		AtomicBoolean written = new AtomicBoolean();
		new Thread(() -> {
			try {
				Thread.sleep(3000);
				written.set(true);
				Files.write(buffer.toPath(), "I/Test: the phone's log\n".getBytes());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		ActivityController<AppLogger> logger = Robolectric.buildActivity(AppLogger.class, intent).setup();
		assertFalse("the screen waited for the log", written.get());

		Intent chooser = null;
		// Polls for up to 200 × 50 ms = 10 s, idling the main looper each round so the result of
		// the background read can start the chooser.
		for (int i = 0; i < 200 && chooser == null; i++) {
			Thread.sleep(50);
			idle();
			chooser = shadowOf(app).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the actual share intent under EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("MibevoMobile diagnostic Report"));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("MibevoMobile Version: 1.0"));
		ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// The attached report is named MibevoDebug. followed by digits and dashes, inside the
		// MibevoDebug folder on sdcard.
		assertTrue(files.get(0).getPath().matches("/sdcard/MibevoDebug/MibevoDebug\\.[-0-9]+\\.txt"));
		buffer.delete();

		// back from the chooser, the report screen closes
		logger.pause().resume();
		assertTrue(logger.get().isFinishing());
	}

	@Test
	public void whatsNewShowsOncePerVersionAndPagesWithItsDotsToTheLastPagesGetStarted() {
		// Clearing the preferences forgets the version already shown, so the first showPopUp
		// starts WhatsNewFragment and the second, for the same version, starts nothing.
		app.getSharedPreferences("WhatsNew", 0).edit().clear().commit();
		Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		new WhatsNew(main).showPopUp();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(WhatsNewFragment.class.getName(), intent.getComponent().getClassName());
		new WhatsNew(main).showPopUp();
		assertNull(shadowOf(app).getNextStartedActivity());

		WhatsNewFragment whatsNew = Robolectric.buildActivity(WhatsNewFragment.class, intent).setup().get();
		whatsNew.mPager.setCurrentItem(1);
		idle();
		// The dots image is compared by the resource it was created from; page 1 shows dots_2 and
		// page 2 shows dots_3.
		assertEquals(R.drawable.whatsnew_dots_2, shadowOf(whatsNew.mDotsImage.getDrawable()).getCreatedFromResId());
		whatsNew.mPager.setCurrentItem(2);
		idle();
		assertEquals(R.drawable.whatsnew_dots_3, shadowOf(whatsNew.mDotsImage.getDrawable()).getCreatedFromResId());
		// FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so this
		// finds the third page's fragment and its Get Started image.
		View start = whatsNew.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2").getView()
				.findViewById(R.id.whatsnew_getstarted_image);
		assertEquals(View.VISIBLE, start.getVisibility());
		start.performClick();
		assertTrue(whatsNew.isFinishing());

		// A second screen from the same intent checks that goto_next also closes it.
		WhatsNewFragment closed = Robolectric.buildActivity(WhatsNewFragment.class, intent).setup().get();
		closed.findViewById(R.id.goto_next).performClick();
		assertTrue(closed.isFinishing());
	}

	@Test
	public void launcherRunsTheSplashWhileTheAppIsNotYetRunning() {
		// The state is set to UNKNOWN for the launcher and restored in finally, whether or not the
		// assertions pass.
		ApplicationJni.AppStates was = app.getAppState();
		app.setAppState(ApplicationJni.AppStates.UNKNOWN);
		try {
			// Only create() is run, so the splash's 1500 ms logo animation and its flipping are
			// checked right after onCreate.
			Activity launcher = Robolectric.buildActivity(MibevoClient.class).create().get();
			assertEquals(1500, launcher.findViewById(R.id.logo_image).getAnimation().getDuration());
			assertTrue(((ViewFlipper) launcher.findViewById(R.id.flipper)).isFlipping());
		} finally {
			app.setAppState(was);
		}
	}
}
