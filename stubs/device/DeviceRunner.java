/*
 * Device stand-in: the phone that hosts the app here. It boots the app under Robolectric (the
 * manifest's application and launcher activity), then reads typed commands, one a line, from
 * standard input or the file given as argument, lets the main looper and background work
 * settle after each and prints the visible screen. Like a device it keeps an activity stack
 * (started activities, launch flags, finish and results), runs the services that are started or
 * bound, and shows dialogs, toasts and options menus; after the app's process is killed the next
 * command goes to a new process (restart). stubs/device/run builds and starts it; the README's
 * "Start" section lists the commands.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAssignedNumbers;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.view.menu.MenuBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ThreadPoolExecutor;

import com.mibevo.cloud.BoxService;
import com.mibevo.cloud.DriveService;
import com.mibevo.device.CalendarProvider;
import com.mibevo.device.DeviceWebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothHeadset;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = { DeviceRunner.Binding.class, DeviceRunner.Headset.class, DeviceWebView.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceRunner {
	private static final int RESUMED = 0, PAUSED = 1, STOPPED = 2;

	/** An activity on the stack, with the intent that started it and who waits for its result. */
	static class Entry {
		ActivityController<? extends Activity> c;
		Intent intent;
		int request, state;
		Entry caller;
		Activity a() { return c.get(); }
	}

	/** A running service, started and/or bound by connections (their bindService calls). */
	static class Running {
		ServiceController<? extends Service> c;
		IBinder binder;
		boolean started;
		List<Object[]> binds = new ArrayList<Object[]>();

		/** Started, or bound with BIND_AUTO_CREATE: the system keeps it. */
		boolean kept() {
			return started || binds.stream().anyMatch(b -> ((Integer) b[2] & Context.BIND_AUTO_CREATE) != 0);
		}
	}

	/**
	 * The system side of services as a device has it: a connection is made once its service
	 * runs, and stopService or unbindService take effect at once (running services list).
	 */
	@Implements(className = "android.app.ContextImpl")
	public static class Binding extends ShadowContextImpl {
		static DeviceRunner device;
		static final List<Object[]> binds = new ArrayList<Object[]>();

		@Implementation
		protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
			binds.add(new Object[] { new Intent(intent), conn, flags });
			return true;
		}

		@Implementation
		protected void unbindService(ServiceConnection conn) {
			boolean known = binds.removeIf(b -> b[1] == conn);
			for (Running r : device.services.values())
				known |= r.binds.removeIf(b -> b[1] == conn);
			if (!known)
				throw new IllegalArgumentException("Service not registered: " + conn);
			device.publish();
		}

		@Implementation
		protected boolean stopService(Intent intent) {
			Running r = device.services.get(device.resolveService(intent));
			if (r != null)
				r.started = false;
			device.publish();
			return r != null;
		}
	}

	/** The headset profile as a device has it: no device (null) has no audio. */
	@Implements(BluetoothHeadset.class)
	public static class Headset extends ShadowBluetoothHeadset {
		@Implementation
		protected boolean isAudioConnected(BluetoothDevice device) {
			return device != null && super.isAudioConnected(device);
		}

		@Implementation
		protected boolean stopVoiceRecognition(BluetoothDevice device) {
			return device != null && super.stopVoiceRecognition(device);
		}
	}

	private final List<Entry> stack = new ArrayList<Entry>();
	private final Map<ComponentName, Running> services = new LinkedHashMap<ComponentName, Running>();
	private final long settleMs = Long.getLong("device.settle", 5000);
	private Application app;
	private ComponentName launcher;
	private int toastsSeen, startId, widgetId;
	private boolean land;
	/** Where the user is instead of the app: the home screen, or the screen is off. */
	private String away;
	/** The app's process was killed: the next command goes to a new one. */
	private boolean killed;
	/** The commands so far that set the device's own state, which stays for a new process. */
	private final List<String> deviceState = new ArrayList<String>();
	private BluetoothHeadset btHeadset;
	private BluetoothDevice btDevice;

	public static void main(String[] args) {
		if (args.length > 0)
			System.setProperty("device.input", args[0]);
		Result result = JUnitCore.runClasses(DeviceRunner.class);
		for (Failure f : result.getFailures())
			System.err.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		if (System.getProperty("device.storage") != null) { // a new process: the device's storage and permissions as the last one left them
			copy(Paths.get(System.getProperty("device.storage")), app.getDataDir().toPath().getParent());
			shadowOf(app).grantPermissions(System.getProperty("device.granted").split(","));
			// the status bar keeps what the last process posted (id, title, text, icon, the activity its tap opens)
			for (String posted : System.getProperty("device.bar").split("\n"))
				if (!posted.isEmpty()) {
					String[] f = posted.split("\t", 5);
					((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify(Integer.parseInt(f[0]), new Notification.Builder(app).setContentTitle(f[1]).setContentText(f[2])
							.setSmallIcon(Integer.parseInt(f[3])).setContentIntent(PendingIntent.getActivity(app, 0, Intent.parseUri(f[4], 0), PendingIntent.FLAG_IMMUTABLE)).build());
				}
		}
		ShadowChoreographer.setPaused(true);
		Binding.device = this;
		CalendarProvider.register();
		// Bluetooth is on, with its headset profile; a headset pairs later ("bluetooth on").
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, btHeadset = Shadow.newInstanceOf(BluetoothHeadset.class));
		shadowOf(btDevice = adapter.getRemoteDevice("00:1A:7D:DA:71:13")).setName("BT Headset");
		shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsBluetoothScoAvailableOffCall(true);
		// the cloud services the annotation bar's lists reach, on this machine
		System.setProperty("box.api", BoxService.start());
		System.setProperty("drive.root", DriveService.start());
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true); // a phone: it sends SMS
		if (System.getProperty("device.qualifiers") != null) // another device, such as a tablet: -Ddevice.qualifiers=sw800dp-w800dp-h1280dp-xlarge
			RuntimeEnvironment.setQualifiers(System.getProperty("device.qualifiers"));
		logcat();
		ActivityInfo info = app.getPackageManager().resolveActivity(launch(), 0).activityInfo;
		launcher = new ComponentName(info.packageName, info.name);
		String file = System.getProperty("device.input", "");
		BufferedReader in = new BufferedReader(file.isEmpty() ? new InputStreamReader(System.in) : new FileReader(file));
		// a new process's device is set as the last one's was (quietly)
		PrintStream out = System.out;
		System.setOut(new PrintStream(OutputStream.nullOutputStream()));
		for (String set : System.getProperty("device.state", "").split("\n"))
			if (!set.isEmpty()) {
				command(set);
				deviceState.add(set);
			}
		System.setOut(out);
		String line = System.getProperty("device.first", "start");
		do {
			line = line.trim();
			if (line.equals("quit"))
				break;
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			if (killed)
				restart(line, in);
			if (line.matches("(rotate|power|network|headset|bluetooth (on|off)|phone|volume)\\b.*"))
				deviceState.add(line);
			say("> " + line);
			try {
				command(line);
				settle();
			} catch (NoSuchElementException e) {
				say("!! " + e.getMessage());
			} catch (Throwable t) {
				say("!! " + t);
				t.printStackTrace();
			}
			screen();
		} while ((line = in.readLine()) != null);
		System.out.flush();
	}

	private void command(String line) throws Exception {
		String[] w = line.split("\\s+", 3);
		String arg = line.substring(w[0].length()).trim();
		switch (w[0]) {
		case "start":
			if (top() == null)
				app.startActivity(launch().setComponent(launcher));
			else if (away != null && !away.startsWith("screen")) {
				away = null;
				bringUp(top());
			}
			break;
		case "home":
			away = "home screen";
			break;
		case "power":
			power(arg.equals("on"));
			break;
		case "headset":
			((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(arg.equals("in"));
			app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", arg.equals("in") ? 1 : 0).putExtra("name", "Headset").putExtra("microphone", 1));
			break;
		case "bluetooth":
			bluetooth(arg.split("\\s+"));
			break;
		case "button":
			for (KeyEvent k : new KeyEvent[] { new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK), null, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK) })
				if (k != null || arg.equals("long")) {
					app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
							k != null ? k : KeyEvent.changeTimeRepeat(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK), 600, 1)), null);
					shadowOf(Looper.getMainLooper()).idle();
				}
			break;
		case "volume":
			AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
			int stream = top() == null || front().getVolumeControlStream() == AudioManager.USE_DEFAULT_STREAM_TYPE ? AudioManager.STREAM_MUSIC : front().getVolumeControlStream();
			am.setStreamVolume(stream, Math.max(0, Math.min(am.getStreamMaxVolume(stream), am.getStreamVolume(stream) + (arg.equals("up") ? 1 : -1))), 0);
			say("(volume " + am.getStreamVolume(stream) + " of " + am.getStreamMaxVolume(stream) + ", stream " + stream + ")");
			break;
		case "network":
			ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
			shadowOf(cm).setActiveNetworkInfo(arg.equals("off") ? null
					: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			break;
		case "type":
			TextView v = (TextView) find(w[1]);
			v.requestFocus();
			CharSequence typed = w.length > 2 ? unquote(w[2]) : "", kept = null;
			// the keys go through the field's key listener: a phone or number field takes only its characters
			if (v.getKeyListener() instanceof InputFilter)
				kept = ((InputFilter) v.getKeyListener()).filter(typed, 0, typed.length(), new SpannableString(""), 0, 0);
			v.setText(kept != null ? kept : typed);
			if (v instanceof EditText)
				((EditText) v).setSelection(v.length());
			break;
		case "tap":
		case "longpress":
			tap(find(arg), w[0].equals("longpress"));
			break;
		case "swipe":
			swipe(find(w[1]), w.length > 2 && w[2].equals("right"));
			break;
		case "link":
			ClickableSpan[] links = ((Spanned) ((TextView) find(w[1])).getText()).getSpans(0, Integer.MAX_VALUE, ClickableSpan.class);
			links[w.length > 2 ? Integer.parseInt(w[2]) : 0].onClick(find(w[1]));
			break;
		case "back":
			back();
			break;
		case "touch":
			touch(windows().get(windows().size() - 1), Float.parseFloat(w[1]), Float.parseFloat(w[2]), 0);
			break;
		case "hold":
			View h = find(w[1]);
			touch(h, h.getWidth() / 2f, h.getHeight() / 2f, Long.parseLong(w[2]));
			break;
		case "ime":
			TextView t = (TextView) find(arg);
			t.onEditorAction(t.getImeOptions() & EditorInfo.IME_MASK_ACTION);
			break;
		case "phone":
			String[] states = { "idle", "ringing", "offhook" };
			shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(Arrays.asList(states).indexOf(arg), "5550100");
			break;
		case "menu":
			menu(arg);
			break;
		case "open":
			app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)).setComponent(launcher).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			break;
		case "intent":
			Intent i = new Intent(w[1]);
			String[] c = w.length > 2 ? w[2].split("\\s+") : new String[0];
			if (c.length > 0)
				i.setComponent(new ComponentName(app, c[0].startsWith(".") ? app.getPackageName() + c[0] : c[0]));
			for (int k = 1; k < c.length; k++) {
				String[] kv = c[k].split("=", 2);
				if (kv[1].equals("true") || kv[1].equals("false"))
					i.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
				else
					i.putExtra(kv[0], kv[1]);
			}
			if (app.getPackageManager().resolveActivity(i, 0) != null)
				app.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			else {
				say("(no activity for it: sent as a broadcast)");
				app.sendBroadcast(i);
			}
			break;
		case "rotate":
			land = !land;
			RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
			if (top() != null)
				shown(top().c.configurationChange(app.getResources().getConfiguration()));
			break;
		case "wait":
			for (long ms = Long.parseLong(w[1]); ms > 0; ms -= 100) {
				ShadowSystemClock.advanceBy(Duration.ofMillis(Math.min(ms, 100)));
				Thread.sleep(Math.min(ms, 100));
				pump();
				runTasks();
			}
			break;
		case "shot":
			shot(arg);
			break;
		case "draw":
			draw(find(w[1]), w.length > 2 ? w[2].split("\\s+") : new String[0]);
			break;
		case "file":
			picture(arg);
			break;
		case "screen":
			break;
		case "widget":
			widget(arg);
			break;
		case "notification":
			notification(arg);
			break;
		default:
			say("?? commands: start | type <id> <text> | tap <id>|\"text\" | longpress <id>|\"text\" | back | menu [title]"
					+ " | swipe <id> left|right | link <id> [n] | open <uri> | intent <action> [component] | rotate | wait <ms> | screen | shot <file.png> | quit"
					+ " | draw <id> x1 y1 x2 y2 | file <path>"
					+ " | widget [id] | notification [text] | home | power on|off | network on|off"
					+ " | headset in|out | bluetooth on|off|<vendor event> | button [long] | volume up|down"
					+ " | touch <x> <y> | hold <id> <ms> | ime <id> | phone idle|ringing|offhook");
		}
	}

	/**
	 * After the app's process was killed the next command goes to a new process, as on a phone: a
	 * new JVM (this one holds the app's classes and the engine's native library, which one JVM
	 * loads in one class loader only), whose device starts with this one's storage (the app's
	 * data and external storage, where the engine keeps what it keeps), the permissions the user
	 * allowed and the device's state. This JVM passes it the rest of the input and ends with it.
	 */
	private void restart(String first, BufferedReader in) throws Exception {
		List<String> java = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java")), granted = new ArrayList<String>();
		java.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		for (String perm : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions)
			if (app.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED)
				granted.add(perm);
		List<String> bar = new ArrayList<String>(); // a foreground service's notification ends with its process
		for (StatusBarNotification s : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
			Notification n = s.getNotification();
			if ((n.flags & Notification.FLAG_FOREGROUND_SERVICE) == 0)
				bar.add(s.getId() + "\t" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\t" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\t"
						+ n.getSmallIcon().getResId() + "\t" + shadowOf(n.contentIntent).getSavedIntent().toUri(0));
		}
		java.addAll(List.of("-Ddevice.storage=" + app.getDataDir().getParent(), "-Ddevice.granted=" + String.join(",", granted), "-Ddevice.bar=" + String.join("\n", bar), "-Ddevice.state=" + String.join("\n", deviceState),
				"-Ddevice.first=" + first, "-cp", System.getProperty("java.class.path"), "DeviceRunner"));
		say("(a new process)");
		java.lang.Process p = new ProcessBuilder(java).redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		Thread feed = new Thread(() -> {
			try (PrintStream to = new PrintStream(p.getOutputStream(), true)) {
				for (String line; (line = in.readLine()) != null;)
					to.println(line);
			} catch (java.io.IOException e) {
			}
		});
		feed.setDaemon(true);
		feed.start();
		System.exit(p.waitFor());
	}

	/** The files and folders under from, copied under to. */
	private static void copy(Path from, Path to) throws java.io.IOException {
		for (Path f : (Iterable<Path>) Files.walk(from)::iterator)
			if (Files.isDirectory(f))
				Files.createDirectories(to.resolve(from.relativize(f).toString()));
			else
				Files.copy(f, to.resolve(from.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
	}

	// ---- the home screen, the status bar, the power key, the network, headsets

	/**
	 * A Bluetooth headset: "on" connects it (its audio follows when the app asks for it), "off"
	 * disconnects it, anything else is a vendor event it sends (Plantronics: "BUTTON 1 2").
	 */
	private void bluetooth(String[] w) {
		Intent i;
		if (w[0].equals("on") || w[0].equals("off")) {
			if (w[0].equals("on"))
				shadowOf(btHeadset).addConnectedDevice(btDevice);
			else {
				btHeadset.stopVoiceRecognition(btDevice); // its audio goes first
				shadowOf(btHeadset).removeDevice(btDevice);
			}
			i = new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE,
					w[0].equals("on") ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED);
		} else {
			Object[] args = new Object[w.length];
			for (int n = 0; n < w.length; n++)
				args[n] = w[n].matches("-?\\d+") ? (Object) Integer.valueOf(w[n]) : w[n];
			i = new Intent(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)
					.addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + "." + BluetoothAssignedNumbers.PLANTRONICS)
					.putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD, "+XEVENT")
					.putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD_TYPE, BluetoothHeadset.AT_CMD_TYPE_SET)
					.putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS, args);
		}
		app.sendBroadcast(i.putExtra(BluetoothDevice.EXTRA_DEVICE, btDevice));
	}

	/** The power key: the screen goes off and locks (the app is stopped), or comes on and the user unlocks it. */
	private void power(boolean on) {
		PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		shadowOf(pm).setIsScreenOn(on);
		shadowOf(pm).setIsInteractive(on);
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(!on);
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(!on);
		app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
		if (on)
			app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		away = on ? null : "screen off";
		if (on && top() != null)
			bringUp(top());
	}

	/**
	 * The app's widget on the home screen: placed on first use (its provider gets the update
	 * broadcast), then its views are listed with the images they show; "widget <id>" taps one.
	 */
	private void widget(String id) throws Exception {
		AppWidgetManager awm = AppWidgetManager.getInstance(app);
		if (widgetId == 0) {
			Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
			ActivityInfo ri = app.getPackageManager().queryBroadcastReceivers(update, 0).get(0).activityInfo;
			ComponentName cn = new ComponentName(ri.packageName, ri.name);
			shadowOf(awm).bindAppWidgetId(widgetId = 1, cn);
			app.sendBroadcast(update.setComponent(cn).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId }));
			settle();
		}
		View v = shadowOf(awm).getViewFor(widgetId);
		if (v == null)
			throw new NoSuchElementException("the widget shows nothing");
		if (!id.isEmpty()) {
			View b = find(v, id);
			if (b == null)
				throw new NoSuchElementException("no widget view " + id);
			b.performClick();
			return;
		}
		say("widget:");
		print(v, 1);
		images(v);
	}

	private void images(View v) {
		if (v instanceof ImageView && (int) ReflectionHelpers.getField(v, "mResource") != 0)
			say("  " + idName(v) + " shows @drawable/" + app.getResources().getResourceEntryName((int) ReflectionHelpers.getField(v, "mResource")));
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			images(((ViewGroup) v).getChildAt(i));
	}

	/** The status bar: lists the notifications; "notification <text>" taps the one or the action showing it. */
	private void notification(String text) throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE), body = n.extras.getCharSequence(Notification.EXTRA_TEXT);
			if (text.isEmpty())
				say("notification: \"" + title + "\" \"" + body + "\" @drawable/" + app.getResources().getResourceEntryName(n.getSmallIcon().getResId())
						+ ((n.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0 ? " (foreground service)" : ""));
			for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions)
				if (text.isEmpty())
					say("  [" + a.title + "]");
				else if (a.title.toString().equalsIgnoreCase(unquote(text))) {
					a.actionIntent.send();
					return;
				}
			if (!text.isEmpty() && (unquote(text).equalsIgnoreCase("" + title) || unquote(text).equalsIgnoreCase("" + body))) {
				n.contentIntent.send();
				return;
			}
		}
		if (!text.isEmpty())
			throw new NoSuchElementException("no notification " + text);
	}

	// ---- the device: settling, services, activity stack

	/** The intent the home screen starts the app with. */
	private Intent launch() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName())
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	}

	private Entry top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	private Activity front() {
		if (top() == null)
			throw new NoSuchElementException("no activity: the app is closed");
		return top().a();
	}

	/**
	 * Lets the main looper, the started activities and services and the app's threads come to
	 * rest, giving up settleMs after the last activity or service change (an app that keeps
	 * posting, a layout loop, stays busy). Instant is the real clock: System's is Robolectric's.
	 */
	private void settle() throws Exception {
		long end = 0;
		for (int quiet = 0, frames = 0; quiet < 3;) {
			boolean work = pump();
			if (work || end == 0)
				end = Instant.now().toEpochMilli() + settleMs;
			work |= runTasks();
			// the next frames (a layout, an animation's steps) come, up to 2 s of them a command
			if (!work && frames++ < 2000 / ShadowChoreographer.getFrameDelay().toMillis())
				work = frame();
			quiet = work || busy() ? 0 : quiet + 1;
			if (Instant.now().toEpochMilli() > end) {
				say("(still busy after " + settleMs + " ms)");
				break;
			}
			Thread.sleep(quiet > 0 ? 15 : 1);
		}
	}

	/**
	 * A frame's time passes, and what it brought runs; true when anything ran. The display's
	 * frames come as time passes (Robolectric's choreographer paused), so that an animation that
	 * goes on, such as a title's marquee, takes its time instead of running the clock ahead.
	 */
	private static boolean frame() {
		ShadowSystemClock.advanceBy(ShadowChoreographer.getFrameDelay());
		return runTasks();
	}

	/** Runs up to 100 tasks due on the main looper; true when there were some. */
	private static boolean runTasks() {
		Looper looper = Looper.getMainLooper();
		boolean ran = false;
		for (int n = 0; n < 100 && !shadowOf(looper).isIdle(); n++, ran = true)
			shadowOf(looper).runOneTask();
		return ran;
	}

	/**
	 * An AsyncTask is queued or running, or another thread of the app runs (not waiting or
	 * sleeping; the cloud stand-ins' HTTP dispatchers wait for requests in a select).
	 */
	private static boolean busy() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())
			return true;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t != Thread.currentThread() && !t.isDaemon() && t.getState() == Thread.State.RUNNABLE && !t.getName().equals("main")
					&& !t.getName().startsWith("HTTP-Dispatcher"))
				return true;
		return false;
	}

	/** Starts what the app asked for since the last call; true when anything changed. */
	private boolean pump() throws Exception {
		if (!shadowOf(BluetoothAdapter.getDefaultAdapter()).hasActiveProfileProxy(BluetoothProfile.HEADSET))
			shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, btHeadset); // the profile stays, proxies come and go
		ShadowApplication sa = shadowOf(app);
		if (ShadowProcess.wasKilled(Process.myPid())) {
			say("(the app's process is killed)");
			killed = true;
			ShadowProcess.clearKilledProcesses();
			stack.clear();
			services.clear();
			Binding.binds.clear();
			sa.clearStartedServices();
			sa.clearNextStartedActivities();
		}
		boolean changed = services();
		List<IntentForResult> started = new ArrayList<IntentForResult>();
		for (IntentForResult r; (r = sa.getNextStartedActivityForResult()) != null;)
			started.add(0, r);
		sa.clearNextStartedActivities();
		for (IntentForResult r : started)
			launch(r.intent, r.requestCode);
		for (int i = stack.size() - 1; i >= 0; i--)
			if (i < stack.size() && stack.get(i).a().isFinishing()) {
				finish(stack.get(i), true);
				changed = true;
			}
		if (!started.isEmpty() && "home screen".equals(away))
			away = null;
		for (Entry e : stack)
			if (shadowOf(e.a()).isTaskMovedToBack()) {
				ReflectionHelpers.setField(shadowOf(e.a()), "isTaskMovedToBack", false);
				away = "home screen";
			}
		for (Entry e : away == null ? new ArrayList<Entry>() : stack)
			stop(e);
		return changed || !started.isEmpty();
	}

	/** Runs the services started or bound, ends those stopped and unbound. */
	private boolean services() throws Exception {
		boolean changed = false;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; changed = true) {
			Running r = service(i);
			r.started = true;
			r.c.withIntent(i).startCommand(0, ++startId);
		}
		for (Object[] b : new ArrayList<Object[]>(Binding.binds)) {
			Intent i = (Intent) b[0];
			Running r = services.get(resolveService(i));
			if (r == null && ((Integer) b[2] & Context.BIND_AUTO_CREATE) != 0)
				r = service(i);
			if (r == null)
				continue;
			Binding.binds.remove(b);
			if (r.binder == null)
				r.binder = r.c.get().onBind(i);
			r.binds.add(b);
			((ServiceConnection) b[1]).onServiceConnected(resolveService(i), r.binder);
			changed = true;
		}
		for (ComponentName cn : new ArrayList<ComponentName>(services.keySet())) {
			Running r = services.get(cn);
			if (shadowOf(r.c.get()).isStoppedBySelf())
				r.started = false;
			if (!r.kept()) {
				services.remove(cn);
				r.c.destroy();
				for (Object[] b : r.binds)
					((ServiceConnection) b[1]).onServiceDisconnected(cn);
				Binding.binds.addAll(r.binds);
				changed = true;
			}
		}
		publish();
		return changed;
	}

	/** What ActivityManager.getRunningServices tells. */
	private void publish() {
		List<ActivityManager.RunningServiceInfo> list = new ArrayList<ActivityManager.RunningServiceInfo>();
		for (Map.Entry<ComponentName, Running> e : services.entrySet())
			if (e.getValue().kept()) {
				ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
				info.service = e.getKey();
				info.started = e.getValue().started;
				list.add(info);
			}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
		process.importance = away == null && top() != null ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: list.isEmpty() ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
	}

	private ComponentName resolveService(Intent i) {
		ResolveInfo ri = i.getComponent() != null ? null : app.getPackageManager().resolveService(i, 0);
		return ri == null ? i.getComponent() : new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
	}

	@SuppressWarnings("unchecked")
	private Running service(Intent i) throws Exception {
		ComponentName cn = resolveService(i);
		Running r = services.get(cn);
		if (r == null) {
			r = new Running();
			r.c = Robolectric.buildService((Class<? extends Service>) Class.forName(cn.getClassName()), i).create();
			services.put(cn, r);
		}
		return r;
	}

	/** startActivity as a device does it, with the launch flags and modes the app uses. */
	@SuppressWarnings("unchecked")
	private void launch(Intent intent, int request) throws Exception {
		ComponentName cn = intent.getComponent();
		ResolveInfo ri = cn == null ? app.getPackageManager().resolveActivity(intent, 0) : null;
		if (ri != null)
			cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
		if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
			String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
			shadowOf(app).grantPermissions(names);
			say("(the user allows " + String.join(", ", names) + ")");
			shadowOf(front()).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
					.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
			return;
		}
		if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
			say("(leaves the app: " + describe(intent) + ")");
			return;
		}
		ActivityInfo info;
		try {
			info = app.getPackageManager().getActivityInfo(cn, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("ActivityNotFoundException: " + cn.getClassName() + " is not in the manifest");
		}
		int flags = intent.getFlags(), at = -1, clearTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
		boolean reorder = (flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0;
		for (int i = 0; i < stack.size(); i++)
			if (stack.get(i).a().getComponentName().equals(cn))
				at = i;
		if ((flags & clearTask) == clearTask)
			while (!stack.isEmpty())
				destroy(top());
		else if (at >= 0 && ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK)) {
			pause(top());
			while (stack.size() > at + 1)
				destroy(top());
			if (!singleTop && info.launchMode == ActivityInfo.LAUNCH_MULTIPLE)
				destroy(top());
		} else if (at >= 0 && reorder) {
			pause(top());
			stack.add(stack.remove(at));
		}
		Entry below = top();
		if (below != null && below.a().getComponentName().equals(cn) && (singleTop || reorder || info.launchMode != ActivityInfo.LAUNCH_MULTIPLE)) {
			pause(below);
			below.c.newIntent(intent);
			bringUp(below);
			return;
		}
		Entry e = new Entry();
		e.intent = intent;
		e.request = request;
		e.caller = below;
		if ((flags & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0 && below != null) {
			e.request = below.request;
			e.caller = below.caller;
			below.request = -1;
		}
		pause(below);
		e.c = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(cn.getClassName()), intent);
		stack.add(e);
		try {
			// one that finishes in its onCreate is not started nor resumed, as on a device
			if (!e.c.create().get().isFinishing()) {
				e.c.start().postCreate(null).resume();
				services();
				shown(e.c);
			} else
				e.state = STOPPED;
		} catch (RuntimeException x) {
			stack.remove(e);
			if (below != null)
				bringUp(below);
			throw x;
		}
		if (stack.contains(below))
			stop(below);
	}

	/** Its window shows: the first frame lays it out, then it takes the focus. */
	private static void shown(ActivityController<?> c) {
		c.visible();
		frame();
		c.windowFocusChanged(true);
	}

	private void pause(Entry e) {
		if (e != null && e.state == RESUMED) {
			e.c.windowFocusChanged(false).pause();
			e.state = PAUSED;
		}
	}

	private void stop(Entry e) {
		pause(e);
		if (e != null && e.state == PAUSED) {
			e.c.stop();
			e.state = STOPPED;
		}
	}

	/** Resumes it in front, stopping the others. */
	private void bringUp(Entry e) {
		if (e.state == STOPPED)
			e.c.restart();
		if (e.state != RESUMED)
			e.c.resume().windowFocusChanged(true);
		e.state = RESUMED;
		for (Entry o : stack)
			if (o != e)
				stop(o);
	}

	/** After finish(): hands its result to the caller, resumes the one below and destroys it. */
	private void finish(Entry e, boolean resumeBelow) {
		boolean wasTop = e == top();
		pause(e);
		stack.remove(e);
		if (e.request >= 0 && stack.contains(e.caller))
			shadowOf(e.caller.a()).receiveResult(e.intent, shadowOf(e.a()).getResultCode(), shadowOf(e.a()).getResultIntent());
		if (wasTop && resumeBelow && top() != null)
			bringUp(top());
		stop(e);
		e.c.destroy();
	}

	/** Cleared off the stack by a launch flag. */
	private void destroy(Entry e) {
		e.a().finish();
		finish(e, false);
	}

	// ---- input

	/** The windows in front: the foreground activity's, then the dialogs shown over it. */
	private List<View> windows() {
		List<View> list = new ArrayList<View>();
		if (top() != null)
			list.add(top().a().getWindow().getDecorView());
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			Context c = d.getContext();
			while (c instanceof ContextWrapper && !(c instanceof Activity))
				c = ((ContextWrapper) c).getBaseContext();
			if (d.isShowing() && top() != null && (!(c instanceof Activity) || c == top().a()))
				list.add(d.getWindow().getDecorView());
		}
		return list;
	}

	/** The view with that id name, or showing that "text", in the top window: a dialog keeps the finger from those behind. */
	private View find(String what) {
		List<View> windows = windows();
		View v = windows.isEmpty() ? null : find(windows.get(windows.size() - 1), what);
		if (v != null)
			return v;
		throw new NoSuchElementException("no visible view " + what + (windows.size() > 1 ? " in the dialog in front" : ""));
	}

	private View find(View v, String what) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		CharSequence text = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
		if (what.startsWith("\"") ? text != null && !(v instanceof EditText) && text.toString().split("\n", -1)[0].trim().equalsIgnoreCase(unquote(what)) : what.equals(idName(v)))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), what);
			if (f != null)
				return f;
		}
		return null;
	}

	/** A click (or long click) on the view, or on the list row or the clickable parent holding it. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void tap(View v, boolean longPress) throws InterruptedException {
		if (!v.isEnabled()) {
			say("(" + idName(v) + " is disabled)");
			return;
		}
		View p = v;
		for (; p.getParent() instanceof View; p = (View) p.getParent()) {
			if (p.getParent() instanceof AdapterView) {
				AdapterView av = (AdapterView) p.getParent();
				int pos = av.getPositionForView(p);
				if (!longPress && p.hasOnClickListeners())
					p.performClick();
				else if (!longPress)
					av.performItemClick(p, pos, av.getItemIdAtPosition(pos));
				else if (av.getOnItemLongClickListener() == null || !av.getOnItemLongClickListener().onItemLongClick(av, p, pos, av.getItemIdAtPosition(pos)))
					p.performLongClick();
				return;
			}
			if (longPress ? p.isLongClickable() : p.isClickable() || p.hasOnClickListeners())
				break;
		}
		if (!(p.getParent() instanceof View))
			p = v;
		if (longPress)
			p.performLongClick();
		else if (!p.isClickable() && !p.hasOnClickListeners())
			touch(v, v.getWidth() / 2f, v.getHeight() / 2f, v.getWidth() / 2f, v.getHeight() / 2f, 1);
		else
			p.performClick();
	}

	/** A finger stroke over the view, from (x1, y1) to (x2, y2) in its pixels, taking 400 ms. */
	private void draw(View v, String[] p) throws InterruptedException {
		float x1 = Float.parseFloat(p[0]), y1 = Float.parseFloat(p[1]), x2 = Float.parseFloat(p[2]), y2 = Float.parseFloat(p[3]);
		touch(v, x1, y1, x2, y2, 10);
	}

	/** DOWN, steps - 1 MOVEs 40 ms apart, UP: a touch (1 step) or a stroke. */
	private static void touch(View v, float x1, float y1, float x2, float y2, int steps) throws InterruptedException {
		long down = android.os.SystemClock.uptimeMillis();
		for (int i = 0; i <= steps; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps, 0));
			if (steps > 1) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
				Thread.sleep(40);
			}
		}
	}

	/**
	 * A picture (a white page with a red square) saved as PNG at the path: a relative one in the
	 * device's external storage (DCIM/Camera/a.png in its public DCIM folder).
	 */
	static File picture(String path) throws java.io.IOException {
		String top = path.split("/")[0];
		boolean pub = java.util.Arrays.asList(android.os.Environment.DIRECTORY_DCIM, android.os.Environment.DIRECTORY_PICTURES, android.os.Environment.DIRECTORY_DOWNLOADS).contains(top);
		File file = new File(path).isAbsolute() ? new File(path) : pub ? new File(android.os.Environment.getExternalStoragePublicDirectory(top), path.substring(top.length()))
				: new File(android.os.Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		Bitmap bmp = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(0xffffffff);
		android.graphics.Paint red = new android.graphics.Paint();
		red.setColor(0xffd02020);
		canvas.drawRect(100, 60, 220, 180, red);
		try (OutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		say("(picture " + file + ")");
		return file;
	}

	/** A finger down at x, y of the view, held for ms (time passes as in wait), then lifted. */
	private void touch(View v, float x, float y, long ms) throws Exception {
		long down = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		if (ms > 0)
			command("wait " + ms);
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A finger drawn across the view, to the left (the next page) or to the right. */
	private void swipe(View v, boolean right) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 10; i++) {
			float x = v.getWidth() * (right ? 0.1f + 0.08f * i : 0.9f - 0.08f * i);
			MotionEvent e = MotionEvent.obtain(t, t + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x, v.getHeight() / 2f, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** The back key, to the top window. */
	private void back() {
		List<View> windows = windows();
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP })
			if (!windows.isEmpty())
				windows.get(windows.size() - 1).dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
	}

	/** Lists the options menu, or selects the item with that title. */
	private void menu(String title) {
		Activity a = front();
		MenuBuilder m = new MenuBuilder(a);
		StringBuilder list = new StringBuilder("menu:");
		if (!a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m) || !a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m))
			m.clear();
		for (int i = 0; i < m.size(); i++) {
			MenuItem item = m.getItem(i);
			if (!item.isVisible())
				continue;
			if (item.getTitle().toString().equalsIgnoreCase(title)) {
				if (item.isEnabled() && !a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item) && item.getIntent() != null)
					a.startActivity(item.getIntent());
				return;
			}
			list.append(" [").append(item.getTitle()).append(item.isEnabled() ? "" : " disabled").append(item.isChecked() ? " checked" : "").append("]");
		}
		say((title.isEmpty() ? "" : "(no menu item " + title + ") ") + (m.hasVisibleItems() ? list : "menu: (none)"));
	}

	// ---- output

	private void screen() {
		List<Toast> toasts = shadowOf(app).getShownToasts();
		for (Toast t : toasts.subList(toastsSeen, toasts.size())) {
			String text = ReflectionHelpers.getField(shadowOf(t), "text");
			say("toast:" + (text != null ? " \"" + clip(text) + "\"" : t.getView() != null ? row(t.getView()) : ""));
		}
		toastsSeen = toasts.size();
		if (top() == null) {
			say("(no activity: the app is closed)");
			return;
		}
		StringBuilder names = new StringBuilder();
		for (Entry e : stack)
			names.append(names.length() == 0 ? "" : " > ").append(e.a().getClass().getSimpleName());
		if (away != null) {
			say("== " + away + ": the app in the background  [" + names + "]");
			return;
		}
		say("== " + top().a().getClass().getName() + "  [" + names + "]");
		List<View> windows = windows();
		for (View w : windows) {
			if (w != windows.get(0))
				say("-- dialog");
			print(w, 1);
		}
		System.out.flush();
	}

	/** A line for each view that shows something or has an id of the app, indented by depth. */
	private void print(View v, int depth) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v.getParent() instanceof AdapterView) {
			say("  ".repeat(depth) + "[" + ((AdapterView<?>) v.getParent()).getPositionForView(v) + "]" + row(v));
			return;
		}
		boolean own = v.getId() != View.NO_ID && v.getId() >>> 24 != 0x01;
		if (own || !(v instanceof ViewGroup) && (v instanceof TextView || v instanceof Checkable || v instanceof ProgressBar || v.getContentDescription() != null)) {
			Class<?> c = v.getClass();
			while (c.getSimpleName().isEmpty())
				c = c.getSuperclass();
			say("  ".repeat(depth++) + (idName(v) == null ? "" : idName(v) + " ") + c.getSimpleName() + state(v));
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			print(((ViewGroup) v).getChildAt(i), depth);
	}

	private static String state(View v) {
		String s = "";
		CharSequence text = v instanceof TextView ? ((TextView) v).getText() : "";
		if (text.length() > 0 || v instanceof TextView && !(v instanceof EditText))
			s += " \"" + clip(text) + "\"";
		else if (v instanceof TextView && ((TextView) v).getHint() != null)
			s += " hint \"" + clip(((TextView) v).getHint()) + "\"";
		else if (v.getContentDescription() != null)
			s += " (" + clip(v.getContentDescription()) + ")";
		return s + (v instanceof Checkable ? ((Checkable) v).isChecked() ? " checked" : " unchecked" : "")
				+ (v.isSelected() ? " selected" : "") + (v.isEnabled() ? "" : " disabled");
	}

	/** The texts and checks of a list row, on one line. */
	private static String row(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return "";
		String s = v instanceof TextView && ((TextView) v).getText().length() > 0 ? " \"" + clip(((TextView) v).getText()) + "\"" : "";
		s += v instanceof Checkable ? ((Checkable) v).isChecked() ? " checked" : " unchecked" : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += row(((ViewGroup) v).getChildAt(i));
		return s;
	}

	/** An intent with its extras, and those of an intent it carries (a chooser's). */
	private static String describe(Intent i) {
		String s = i.toString();
		Bundle b = i.getExtras();
		for (String k : b == null ? new java.util.TreeSet<String>() : b.keySet()) {
			Object o = b.get(k);
			s += "\n    " + k + " = " + (o instanceof Intent ? describe((Intent) o) : o instanceof CharSequence ? clip((CharSequence) o) : o);
		}
		return s;
	}

	/**
	 * The phone's log buffer, which its logcat program prints: the app's log also goes to the file
	 * named by DEVICE_LOGCAT, which stubs/device/bin/logcat reads.
	 */
	private static void logcat() throws Exception {
		if (System.getenv("DEVICE_LOGCAT") == null)
			return;
		final PrintStream file = new PrintStream(new FileOutputStream(System.getenv("DEVICE_LOGCAT"), true), true), shown = ShadowLog.stream;
		ShadowLog.stream = shown == null ? file : new PrintStream(new OutputStream() {
			public void write(int b) {
				file.write(b);
				shown.write(b);
			}

			public void write(byte[] b, int off, int len) {
				file.write(b, off, len);
				shown.write(b, off, len);
			}
		}, true);
	}

	private static String idName(View v) {
		try {
			return v.getId() == View.NO_ID ? null : v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String clip(CharSequence t) {
		String s = t.toString().replace("\n", "\\n");
		return s.length() > 80 ? s.substring(0, 77) + "..." : s;
	}

	private static String unquote(String s) {
		return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
	}

	private static void say(String s) {
		System.out.println(s);
	}

	/** A PNG of the foreground window with its dialogs drawn over it, dimmed behind each. */
	private void shot(String name) throws Exception {
		front();
		List<View> windows = windows();
		View root = windows.get(0);
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		for (View w : windows) {
			if (w != root)
				canvas.drawColor(0x99000000);
			canvas.save();
			canvas.translate((root.getWidth() - w.getWidth()) / 2f, (root.getHeight() - w.getHeight()) / 2f);
			w.jumpDrawablesToCurrentState();
			w.draw(canvas);
			canvas.restore();
		}
		File file = new File(name).isAbsolute() ? new File(name) : new File(System.getProperty("device.dir", "."), name);
		try (OutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		say("shot " + file + " " + bmp.getWidth() + "x" + bmp.getHeight());
	}
}
