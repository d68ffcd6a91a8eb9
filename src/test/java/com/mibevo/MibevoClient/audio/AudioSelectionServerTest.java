/*
 * Tests of audio routing for a call: the tests implement AudioClientCallbacks and record each
 * callback as a string in heard, such as "set:2", "visible:1:Headset" or "click:2201", in the
 * order received. setUp initializes and logs out the app, starts MibevoClientService and waits for
 * ApplicationJni's static audioServerMessageHandle to be set before creating an AudioSelection
 * client on the call stream. headset() and button() send the system broadcasts for a wired headset
 * being plugged in and for its hook button, and the routing is checked through AudioManager.
 * Further tests cover the AudioState parcel round trip, AudioVolume and the Bluetooth pause in
 * ConferenceBluetooth.
 */
package com.mibevo.MibevoClient.audio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.entities.DeviceInfo;
import com.mibevo.MibevoClient.service.MibevoClientService;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Audio routing as a conference uses it: the service's audio server, a client on the call stream,
 * and the broadcasts that announce headsets and their buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioSelectionServerTest implements AudioSelection.AudioClientCallbacks {
	ApplicationJni app;
	AudioManager am;
	ServiceController<MibevoClientService> service;
	AudioSelection client;
	/**
	 * Assertions compare slices of this list by position, so every recorded callback counts toward
	 * the indexes.
	 */
	List<String> heard = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		app = (ApplicationJni) RuntimeEnvironment.getApplication();
		assertTrue(app.initialize(app, null));
		app.LmiAndroidJniLogout();
		shadowOf(Looper.getMainLooper()).idle();
		am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		service = Robolectric.buildService(MibevoClientService.class).create().startCommand(0, 1);
		// Polls up to 50 times at 100 ms; if the handle is still null after about 5 s, setUp goes
		// on and the tests fail later.
		for (int n = 0; n < 50 && ReflectionHelpers.getStaticField(ApplicationJni.class, "audioServerMessageHandle") == null; n++)
			Thread.sleep(100);
		client = new AudioSelection(Robolectric.buildActivity(Activity.class).setup().get(), AudioSelection.AUDIO_STREAM_CALL, this, "test");
	}

	@After
	public void tearDown() {
		client.destroy();
		service.destroy();
	}

	/**
	 * List and start callbacks are not recorded, so they never shift the indexes in heard.
	 */
	public void handleAudioList(int maxEntries, AudioSelectionServer.AudioStateList[] states) {}
	public void handleAudioSet(int devnum) { heard.add("set:" + devnum); }
	public void handleAudioStarted() {}
	public void handleAudioDeviceSetVisible(int devnum, String name, boolean selected) { heard.add("visible:" + devnum + ":" + name); }
	public void handleAudioDeviceNotVisible(int devnum) { heard.add("gone:" + devnum); }
	public void receivedHeadsetClick(int button) { heard.add("click:" + button); }

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void headset(boolean in) {
		am.setWiredHeadsetOn(in);
		// A sticky broadcast also reaches receivers registered after it was sent; the name
		// "Headset" is the one that appears in the visible callback.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", in ? 1 : 0).putExtra("name", "Headset"));
		idle();
	}

	private void button(int repeats) {
		// One press is a down event with the given repeat count followed by an up event, each sent
		// and then handled by idle.
		for (KeyEvent k : new KeyEvent[] { KeyEvent.changeTimeRepeat(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK), 0, repeats),
				new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK) }) {
			app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, k), null);
			idle();
		}
	}

	@Test
	public void callAudioFollowsTheWiredHeadsetAndItsButton() {
		client.unmuteAudio();
		client.consumeHeadsetClicks(true);
		idle();
		// Unmuting alone produces a single set callback, with the speakerphone on.
		assertEquals(List.of("set:2"), heard);
		assertTrue(am.isSpeakerphoneOn());

		headset(true);
		// Plugging in announces the headset and then selects it, and the speakerphone turns off.
		assertEquals(List.of("set:2", "visible:1:Headset", "set:1"), heard);
		assertFalse(am.isSpeakerphoneOn());
		button(0);
		button(2);
		// The two presses differ only in the down event's repeat count, and they record different
		// click values after the first three entries.
		assertEquals(List.of("click:2201", "click:2202"), heard.subList(3, 5));

		headset(false);
		// Unplugging removes the device and selects the previous one again, with the speakerphone
		// back on.
		assertEquals(List.of("gone:1", "set:2"), heard.subList(5, 7));
		assertTrue(am.isSpeakerphoneOn());
	}

	/** Out of a call nothing is routed; the next call starts on the headset plugged meanwhile. */
	@Test
	public void betweenCallsRoutingWaitsForTheNextCall() {
		client.unmuteAudio();
		idle();
		client.muteAudio();
		idle();
		// Muting turns the speakerphone off.
		assertFalse(am.isSpeakerphoneOn());
		headset(true);
		assertFalse(heard.contains("set:1"));
		// A button of a headset that carries no call is not passed on.
		button(0);
		assertFalse(heard.contains("click:2201"));

		client.unmuteAudio();
		idle();
		// Unmuting routes to the headset that was plugged in while muted.
		assertEquals("set:1", heard.get(heard.size() - 1));
		headset(false);
		assertEquals("set:2", heard.get(heard.size() - 1));
	}

	@Test
	public void stateSnapshotKeepsTheRoutingThroughAParcel() {
		am.setBluetoothScoOn(true);
		am.setSpeakerphoneOn(true);
		AudioState state = new AudioState(am);
		// With SCO and the speakerphone both on, the snapshot's speakerSetting is 4; adding the
		// wired headset gives 1.
		assertEquals(4, state.speakerSetting);
		am.setWiredHeadsetOn(true);
		assertEquals(1, new AudioState(am).speakerSetting);

		Parcel p = Parcel.obtain();
		// The snapshot was taken before the wired headset was turned on, so the copy must show it
		// off.
		state.writeToParcel(p, 0);
		// The position is rewound before reading, or createFromParcel would read past the written
		// data.
		p.setDataPosition(0);
		AudioState copy = AudioState.CREATOR.createFromParcel(p);
		assertTrue(copy.speakerphoneOn && copy.bluetoothScoOn && !copy.wiredHeadsetOn);
		assertEquals(4, copy.speakerSetting);
	}

	/** The call volume is set from the stream's level; this device's table keeps it at the top. */
	@Test
	public void volumeFollowsTheStreamLevelOnlyWhenItChanges() {
		AudioVolume volume = new AudioVolume(app, am);
		// A forced update returns true and sets the engine's static speakerVolume to 0xFFFF.
		assertTrue(volume.updateVolume(true));
		assertEquals(0xFFFF, (int) ReflectionHelpers.getStaticField(com.mibevo.MibevoClientLib.LmiAndroidAppJni.class, "speakerVolume"));
		// An unforced update with an unchanged level returns false; after the stream level is set
		// to 3 it returns true.
		assertFalse(volume.updateVolume(false));
		am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
		assertTrue(volume.updateVolume(false));
	}

	/**
	 * A Bluetooth headset on a phone that needs A2DP: one that connects without its audio gets SCO
	 * again after a 3 s pause that holds up nothing, and Bluetooth stops before A2DP has come.
	 */
	@Test
	public void aBluetoothHeadsetWithoutAudioGetsScoAfterAPauseAndStopsBeforeA2dpComes() throws Exception {
		// The original settings are saved and restored in finally so that later tests keep them.
		Object caps = ReflectionHelpers.getStaticField(DeviceInfo.class, "personalitySettings");
		// A fresh Personality is built by reflection with only bluetoothNeedsA2DP set.
		Object needsA2dp = ReflectionHelpers.callConstructor(Class.forName(DeviceInfo.class.getName() + "$Personality"));
		ReflectionHelpers.setField(needsA2dp, "bluetoothNeedsA2DP", true);
		ReflectionHelpers.setStaticField(DeviceInfo.class, "personalitySettings", needsA2dp);
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			shadowOf(adapter).setEnabled(true);
			BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
			shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
			BluetoothDevice device = adapter.getRemoteDevice("00:1A:7D:DA:71:13");
			shadowOf(am).setIsBluetoothScoAvailableOffCall(true);
			ConferenceBluetooth bluetooth = new ConferenceBluetooth(app, am, null);
			bluetooth.start();
			idle();

			shadowOf(headset).addConnectedDevice(device);
			// Real time is measured around the broadcast to show that handling it does not block
			// for the 3 s pause.
			long sent = System.currentTimeMillis();
			app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
					.putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
			idle();
			assertTrue("the main thread waited", System.currentTimeMillis() - sent < 3000);
			// SCO stays off until the looper clock moves forward 3 s.
			assertFalse(am.isBluetoothScoOn());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			assertTrue(am.isBluetoothScoOn());

			// Stops the Bluetooth handling before the A2DP connection broadcast is ever sent.
			bluetooth.stop();
		} finally {
			ReflectionHelpers.setStaticField(DeviceInfo.class, "personalitySettings", caps);
		}
	}
}
