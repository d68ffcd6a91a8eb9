package com.mibevo.MibevoClient.conference.annotate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.conference.Conference;
import com.mibevo.MibevoClient.conference.annotate.model.ShareFile;
import com.mibevo.MibevoClient.conference.annotate.tools.FilesManager;
import com.mibevo.MibevoClient.entities.PortalEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The annotate screen of a call in Alice's Team Room, where Bob shares "Roadmap" (the portal
 * data): watching, annotating, saved shares, sharing a photo and the cloud lists.
 */
@RunWith(RobolectricTestRunner.class)
public class SlateTest {
	ApplicationJni app;
	ActivityController<Conference> controller;
	Conference conference;

	@Before
	public void setUp() throws Exception {
		app = (ApplicationJni) RuntimeEnvironment.getApplication();
		assertTrue(app.initialize(app, null));
		app.setLoginMessageHandler(new android.os.Handler(Looper.getMainLooper()));
		app.LmiAndroidJniLogin("portal.mibevo.test", "alice", "alice-pw");
		idle();
		app.callUser(new PortalEntity("2001", PortalEntity.Type.ROOM, "Alice's Team Room", "", "2001", "", ""), false, ApplicationJni.ActivityType.ROOMS);
		idle();
		controller = Robolectric.buildActivity(Conference.class,
				new Intent(app, Conference.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("LaunchByApp", true)).setup();
		conference = controller.get();
		FilesManager.createSharesFolder();
		for (File f : new File(FilesManager.getSharesFolderPath()).listFiles())
			f.delete();
		tap(R.id.action_annotate);
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		app.leaveConference();
		app.LmiAndroidJniLogout();
		idle();
		app.setLoginMessageHandler(null);
		System.clearProperty("dropbox.folder");
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void tap(int id) {
		conference.findViewById(id).performClick();
		idle();
	}

	/** Idles until the background work (saving, listing) gives what is asked. */
	<T> T await(Callable<T> what) throws Exception {
		for (int i = 0; i < 100; i++) {
			idle();
			T result = what.call();
			if (result != null && !Boolean.FALSE.equals(result))
				return result;
			Thread.sleep(50);
		}
		throw new AssertionError("never came");
	}

	WatchFragment watch() {
		return (WatchFragment) conference.getFragmentManager().findFragmentById(R.id.watchFragment);
	}

	ToolbarFragment toolbar() {
		return conference.getToolbarFragment();
	}

	/** A stroke of a finger on the annotation view, long enough not to be a tap. */
	void stroke(float y) throws Exception {
		View view = conference.findViewById(R.id.drawViewScreen);
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, 150, y + 20, 0));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 250, y + 40, 0));
		idle();
	}

	/** Clicks the popup list's row, as its adapter binds it. */
	void row(int position) {
		ListAdapter adapter = PopupList._listView.getAdapter();
		View row = adapter.getView(position, null, PopupList._listView);
		View clickable = row.hasOnClickListeners() ? row : row.findViewById(R.id.listRowLayout);
		clickable.performClick();
		idle();
	}

	String rowText(int position) {
		return ((ShareFile) PopupList._listView.getAdapter().getItem(position)).getFileName();
	}

	static File picture(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	@Test
	public void annotateModeWatchesTheShareTheEngineAnnounces() {
		assertEquals(ApplicationJni.CONF_STATE_WATCH, app.getConfSlateState());
		assertEquals(View.VISIBLE, watch()._annView.getVisibility());
		assertEquals(View.INVISIBLE, watch()._noSharesLayout.getVisibility());
		assertNotNull(watch()._annView._originalBitmap);
		assertTrue(conference.findViewById(R.id.annotate_action_control).isEnabled());

		tap(R.id.annotate_action_shares);
		assertEquals(Arrays.asList("Roadmap"), conference.confGetShareNamesList());

		// Bob stops sharing: the watch ends and the placeholder comes back.
		app.applicationJniConferenceShareEventCallback(1212, "bob;1002:s1");
		idle();
		assertEquals(1, app.getConfSlateState());
		assertEquals(View.VISIBLE, watch()._noSharesLayout.getVisibility());
		assertFalse(conference.findViewById(R.id.annotate_action_control).isEnabled());
	}

	@Test
	public void annotatingDrawsUndoesClearsAndSavesTheShare() throws Exception {
		tap(R.id.annotate_action_control);
		assertEquals(ApplicationJni.CONF_STATE_SHARING, app.getConfSlateState());
		assertEquals(View.VISIBLE, conference.findViewById(R.id.toolsWheelLayout).getVisibility());
		conference.findViewById(R.id.tool_pen).performClick();
		conference.findViewById(R.id.color_red_off).performClick();
		DrawWheel wheel = watch()._annView.getDrawWheel();
		assertEquals(0xffed2027, wheel.getPaint().getColor());

		stroke(400);
		stroke(600);
		assertEquals(2, watch()._annView.paths.size());
		tap(R.id.annotate_action_undo);
		assertEquals(1, watch()._annView.paths.size());
		assertNull(watch()._annView.currentPath);
		stroke(500);
		conference.findViewById(R.id.annotate_action_undo).performLongClick();
		assertEquals(0, watch()._annView.paths.size());

		await(() -> watch().getLastShareBitmap());
		tap(R.id.annotate_action_export);
		await(() -> FilesManager.getShareFilesList().size() == 1);

		// Stopping ends the share and keeps it among the saved shares.
		tap(R.id.annotate_action_control);
		assertEquals(1, app.getConfSlateState());
		await(() -> FilesManager.getShareFilesList().size() == 2);
	}

	@Test
	public void savedSharesReopenAndDelete() throws Exception {
		picture(new File(FilesManager.getSharesFolderPath() + "kept.png"));
		File thumb = picture(new File(FilesManager.getThumbnailSharesFolderPath() + "kept.png"));
		tap(R.id.annotate_action_files);
		assertEquals(PopupList.LAST_POSITION + 2, PopupList._listView.getAdapter().getCount());
		assertTrue(rowText(PopupList.LAST_POSITION + 1).startsWith("kept.png\n"));

		row(PopupList.LAST_POSITION + 1);
		assertEquals(0, toolbar().getToolbarControl());
		assertEquals(View.VISIBLE, watch()._annView.getVisibility());
		assertEquals(0, PopupList._activeList);

		tap(R.id.annotate_action_files);
		conference.findViewById(R.id.btnActionTrash).performClick();
		View kept = PopupList._listView.getAdapter().getView(PopupList.LAST_POSITION + 1, null, PopupList._listView);
		kept.findViewById(R.id.btnMarkDelete).performClick();
		assertFalse(new File(FilesManager.getSharesFolderPath() + "kept.png").exists());
		assertFalse(thumb.exists());
		assertEquals(PopupList.LAST_POSITION + 1, PopupList._listView.getAdapter().getCount());
	}

	@Test
	public void aPhotoIsSharedIntoTheCall() throws Exception {
		picture(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/beach.png"));
		tap(R.id.annotate_action_files);
		row(PopupList.PHOTO_POSITION);
		assertEquals("Camera", rowText(0));
		row(0);
		row(0);
		assertEquals(0, PopupList._activeList);
		assertEquals(1, app.getConfSlateState());

		tap(R.id.annotate_action_control);
		String mine = app.GetMyPID() + ":s1:Alice Archer";
		assertTrue(Arrays.asList(app.GetActiveShares()).contains(mine));
		await(() -> org.robolectric.util.ReflectionHelpers.getStaticField(Class.forName("com.mibevo.MibevoClientLib.LmiEngine"), "shareFrame"));

		tap(R.id.annotate_action_control);
		assertFalse(Arrays.asList(app.GetActiveShares()).contains(mine));
	}

	@Test
	public void dropboxListsItsFoldersAndOpensAPicture() throws Exception {
		File account = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dropbox");
		picture(new File(account, "docs/chart.png"));
		System.setProperty("dropbox.folder", account.getPath());
		ToolbarFragment.dropbox = null;
		tap(R.id.annotate_action_files);
		row(PopupList.DROPBOX_POSITION);
		await(() -> PopupList._listView.getAdapter() instanceof com.mibevo.MibevoClient.conference.annotate.PopupAdapter.DropBoxShareListAdapter);
		assertEquals("docs", ((ShareFile) PopupList._listView.getAdapter().getItem(0)).getFileName());
		row(0);
		await(() -> "chart.png".equals(((ShareFile) PopupList._listView.getAdapter().getItem(0)).getFileName()));
		row(0);
		await(() -> app.getConfSlateState() == 1);
		assertEquals(0, toolbar().getToolbarControl());
		assertEquals(View.VISIBLE, watch()._annView.getVisibility());
	}
}
