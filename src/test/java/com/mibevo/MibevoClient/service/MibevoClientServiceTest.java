/*
 * Robolectric tests of MibevoClientService. setUp signs out, blocks backgrounding and marks the
 * EULA accepted, then only creates the service; start() sends the start command and waits for the
 * audio handler to appear. await lets real time and looper time pass together, so that the
 * service's threads and its posted polling both advance. The tests bind messenger clients, then
 * cover the exit command, loss of the network, a background timeout and the speech recognizer's
 * restart cycle.
 */
package com.mibevo.MibevoClient.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.speech.SpeechRecognizer;
import android.view.View;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.activities.About;
import com.mibevo.MibevoClient.activities.MibevoClient;
import com.mibevo.MibevoClient.voice.VoiceInHandlerActivity;

import com.mibevo.device.CalendarProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The background service as the app starts it: its foreground notification, the messages it
 * relays, the network, background and recognizer work, and its exit.
 */
@RunWith(RobolectricTestRunner.class)
public class MibevoClientServiceTest {
	ApplicationJni app;
	ServiceController<MibevoClientService> controller;
	MibevoClientService service;
	List<String> received = new ArrayList<String>();

	@Before
	public void setUp() {
		app = (ApplicationJni) RuntimeEnvironment.getApplication();
		assertTrue(app.initialize(app, null));
		// Logging out first makes each test start signed out whatever an earlier test left.
		app.LmiAndroidJniLogout();
		shadowOf(Looper.getMainLooper()).idle();
		app.setTemporaryBackgroundingAllowed(false);
		app.getSharedPreferences("MibevoMobileAndroidEula", Context.MODE_PRIVATE).edit().putBoolean("eula.accepted", true).commit();
		// Only created here: tests that need the service's threads call start() themselves.
		controller = Robolectric.buildService(MibevoClientService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the service's polling and audio threads, as the app's start does. */
	private void start() {
		controller.startCommand(0, 1);
		// ApplicationJni's static audioServerMessageHandle being set shows that the threads are
		// up.
		await(() -> ReflectionHelpers.getStaticField(ApplicationJni.class, "audioServerMessageHandle") != null);
	}

	/** Lets the clock run (a polling cycle is 5 s of it) until the condition holds. */
	private void await(BooleanSupplier until) {
		// At most 80 rounds of 100 ms real sleep plus 500 ms of looper time, about 8 s real and 40
		// s fake, which covers several 5 s polling cycles.
		for (int n = 0; n < 80 && !until.getAsBoolean(); n++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		assertTrue(until.getAsBoolean());
	}

	private String text() {
		// Reads EXTRA_TEXT from the service's last foreground notification.
		return shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private Messenger client(final String name) {
		return new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Records a reply as name, what and arg1, for example "a1003:42".
				received.add(name + msg.what + ":" + msg.arg1);
			}
		});
	}

	private void send(Messenger to, int what, int arg1, Messenger replyTo) throws Exception {
		Message msg = Message.obtain(null, what, arg1, 0);
		msg.replyTo = replyTo;
		to.send(msg);
		// Idling after the send lets the service handle the message and its replies reach the
		// clients.
		idle();
	}

	@Test
	public void startsWithTheAppInTheForegroundRelaysAndStopsOnExit() throws Exception {
		Messenger svc = new Messenger(service.onBind(new Intent()));
		// Registers the service's binder with the shadow application so that bindService from the
		// activity built next connects to this service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MibevoClientService.class), svc.getBinder());
		Robolectric.buildActivity(MibevoClient.class).setup();
		assertEquals(MibevoClientService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(R.string.vidyoclient_service_notification, shadowOf(service).getLastForegroundNotificationId());
		assertEquals("Starting…", text());

		Messenger a = client("a"), b = client("b");
		send(svc, MibevoClientService.SVCMSG_REGISTER_CLIENT, 0, a);
		send(svc, MibevoClientService.SVCMSG_REGISTER_CLIENT, 0, b);
		send(svc, MibevoClientService.SVCMSG_SET_VALUE, 42, a);
		// One SET_VALUE from a reaches every registered client, here b first and then a.
		assertEquals(List.of("b1003:42", "a1003:42"), received);

		app.LmiAndroidJniLogin("portal.mibevo.test", "alice", "alice-pw");
		start();
		// The count is kept so that only the broadcasts sent after the exit are checked below.
		int sent = shadowOf(app).getBroadcastIntents().size();
		// The exit intent returns START_NOT_STICKY, replies 1007 to each client, leaves the
		// foreground and stops the service itself.
		assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent("ActionExit"), 0, 2));
		idle();
		assertTrue(received.containsAll(List.of("a1007:0", "b1007:0")));
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Destroyed here; a fresh controller is built at the end so that tearDown's destroy has a
		// live service.
		controller.destroy();
		// Once stopped, the widgets keep the signed-out status the exit pushed.
		for (Intent i : shadowOf(app).getBroadcastIntents().subList(sent, shadowOf(app).getBroadcastIntents().size()))
			assertEquals(3, i.getIntExtra("UpdateStatus", 3));
		controller = Robolectric.buildService(MibevoClientService.class).create();
	}

	@Test
	public void lostNetworkShowsTheBannerAndNotificationUntilItComesBack() {
		CalendarProvider.register(); // the phone's, which About's menubar asks
		View banner = Robolectric.buildActivity(About.class).setup().get().findViewById(R.id.warning_text);
		assertEquals(View.GONE, banner.getVisibility());
		start();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo wifi = cm.getActiveNetworkInfo();
		// A null active network reads as lost; the saved network is set back to restore it.
		shadowOf(cm).setActiveNetworkInfo(null);
		// Loss shows on both the About screen's banner and the notification text.
		await(() -> banner.getVisibility() == View.VISIBLE && text().equals("No network"));
		shadowOf(cm).setActiveNetworkInfo(wifi);
		await(() -> banner.getVisibility() == View.GONE && !text().equals("No network"));
	}

	@Test
	public void backgroundTimeoutEndsTheAppWithAWarning() {
		ActivityManager.RunningAppProcessInfo hidden = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		hidden.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		// A process list holding the app at IMPORTANCE_CACHED makes the app read as running in the
		// background.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(hidden));
		start();
		app.updateBackgroundCheck(MibevoClientService.SVCMSG_SET_BACKGROUND_TIMEOUT, 5);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> shadowOf(service).isStoppedBySelf());
		// The warning is posted under the title resource's id.
		Notification warning = shadowOf(nm).getNotification(R.string.backgroundcheck_default_title);
		assertEquals("Mibevo was closed after running in the background.", warning.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	/** Start, ready, results: the recognizer is started again, and again after 5 s of silence. */
	@Test
	public void recognizerResultsAndSilenceStartListeningAgain() {
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		new VoiceInHandlerActivity(Robolectric.buildActivity(Activity.class).setup().get()).startContinuousListening();
		idle();
		SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		assertEquals("android.speech.action.RECOGNIZE_SPEECH", shadowOf(recognizer).getLastRecognizerIntent().getAction());
		// The system stream is muted while the recognizer starts, unmuted once it is ready for
		// speech, and muted again when it restarts after results.
		assertTrue(am.isStreamMute(AudioManager.STREAM_SYSTEM));

		shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
		assertFalse(am.isStreamMute(AudioManager.STREAM_SYSTEM));
		shadowOf(recognizer).triggerOnEndOfSpeech();
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(List.of("join", "John")));
		shadowOf(recognizer).triggerOnResults(results);
		idle();
		assertTrue(am.isStreamMute(AudioManager.STREAM_SYSTEM));

		shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
		assertFalse(am.isStreamMute(AudioManager.STREAM_SYSTEM));
		// Five seconds of looper time with no result restarts listening, which mutes the stream
		// again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(am.isStreamMute(AudioManager.STREAM_SYSTEM));
		controller.destroy();
		// Destroying the service also destroys the recognizer.
		assertTrue(shadowOf(recognizer).isDestroyed());
		controller = Robolectric.buildService(MibevoClientService.class).create();
	}
}
