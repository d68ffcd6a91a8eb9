package com.mibevo.MibevoClient.conference;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mibevo.MibevoClient.ActivityFactoryImpl;
import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.activities.PortalDialog;
import com.mibevo.MibevoClient.entities.PortalEntity;
import com.mibevo.MibevoClient.gui.PortalDialogInterface;
import com.mibevo.MibevoClientLib.LmiAndroidAppJni;
import com.mibevo.MibevoClientLib.LmiEngine;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the call tests share: a signed-in account on the stand-in portal (stubs/portal), calls
 * made as the screens make them, the Conference screen started with the intent the app builds,
 * and the engine stand-in's record of what it was told.
 */
abstract class CallTest {
	ApplicationJni app;
	Activity home;
	ActivityController<Conference> controller;
	Conference conference;
	List<ActivityController<?>> others = new ArrayList<ActivityController<?>>();

	@Before
	public void startApp() {
		app = (ApplicationJni) RuntimeEnvironment.getApplication();
		// as the launcher does: it gives its context and the dialog and conference screens
		home = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(app.initialize(home, null));
		PortalDialogInterface.setActivityClass(PortalDialog.class);
		app.setLoginMessageHandler(new Handler(Looper.getMainLooper()));
		app.setCallback(new ActivityFactoryImpl(), Conference.class);
		app.setDialogHandler(null);
		ReflectionHelpers.setStaticField(LmiAndroidAppJni.class, "playedWav", null);
		app.setCameraAutoEnabled(true);
		app.setMicrophoneAutoEnabled(true);
		app.setSpeakerAutoEnabled(true);
	}

	@After
	public void endApp() {
		others.add(controller);
		for (ActivityController<?> c : others)
			if (c != null && !c.get().isDestroyed())
				c.pause().stop().destroy();
		app.leaveConference();
		app.LmiAndroidJniLogout();
		idle();
		app.setLoginMessageHandler(null);
		app.setCallback(null, null);
		PortalDialogInterface.setActivityClass(null);
	}

	void signIn(String user) {
		app.LmiAndroidJniLogin("portal.mibevo.test", user, user + "-pw");
		idle();
		// as the main page does: its rooms (the user's own) and the portal's features
		app.StartPortalUpdates();
		app.getPortalFeatures();
		idle();
	}

	static PortalEntity entity(String extension, PortalEntity.Type type, String name, String status) {
		return new PortalEntity(extension, type, name, "", extension, status, "");
	}

	/** Joins the room as its details screen does and opens the call's screen. */
	Conference join(String extension, String name) {
		app.callUser(entity(extension, PortalEntity.Type.ROOM, name, ""), false, ApplicationJni.ActivityType.ROOM_DETAILS);
		idle();
		return open();
	}

	/** The Conference screen, from the last intent that started it. */
	Conference open() {
		return open(started());
	}

	Conference open(List<Intent> started) {
		Intent start = null;
		for (Intent i : started)
			if (i.getComponent().getClassName().equals(Conference.class.getName()))
				start = i;
		assertNotNull("no conference started", start);
		controller = Robolectric.buildActivity(Conference.class, start).setup();
		conference = controller.get();
		idle();
		return conference;
	}

	/** The activities started since the last look, in order. */
	List<Intent> started() {
		List<Intent> list = new ArrayList<Intent>();
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;)
			list.add(0, i);
		return list;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	View view(int id) {
		return conference.findViewById(id);
	}

	boolean shown(int id) {
		return view(id).isShown();
	}

	void tap(int id) {
		view(id).performClick();
		idle();
	}

	int icon(int id) {
		return shadowOf(((android.widget.ImageView) view(id)).getDrawable()).getCreatedFromResId();
	}

	@SuppressWarnings("unchecked")
	static <T> T engine(String field) {
		return (T) ReflectionHelpers.getStaticField(LmiEngine.class, field);
	}

	@SuppressWarnings("unchecked")
	static <T> T device(String field) {
		return (T) ReflectionHelpers.getStaticField(LmiAndroidAppJni.class, field);
	}

	/** The view showing that text in the view tree, or null. */
	static View text(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = text(((ViewGroup) v).getChildAt(i), text);
			if (f != null)
				return f;
		}
		return null;
	}

	/** Taps the text in the latest dialog, or the clickable row holding it. */
	static void tapDialog(String label) {
		Dialog d = ShadowDialog.getLatestDialog();
		View v = text(d.getWindow().getDecorView(), label);
		while (!v.hasOnClickListeners() && v.getParent() instanceof View)
			v = (View) v.getParent();
		v.performClick();
		idle();
	}
}
