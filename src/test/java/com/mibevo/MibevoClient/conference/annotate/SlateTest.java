/*
 * Robolectric tests of the annotate screen inside a live call. setUp signs in, joins from the room
 * details screen, builds the Conference activity from the intent the join started, empties the
 * saved-shares folder and taps the annotate action. tearDown undoes this and clears the system
 * properties that point the cloud services at local folders. Helpers idle the main looper after
 * each click, poll background work with await, synthesize drag strokes on the annotation view and
 * click popup rows through their adapter. Assertions read the static state of PopupList and the
 * fields of the watch fragment and its annotation view.
 */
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
import android.widget.TextView;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.activities.MainPage;
import com.mibevo.MibevoClient.conference.Conference;
import com.mibevo.MibevoClient.conference.annotate.PopupAdapter.BoxShareListAdapter;
import com.mibevo.MibevoClient.conference.annotate.PopupAdapter.DriveShareListAdapter;
import com.mibevo.MibevoClient.conference.annotate.PopupAdapter.DropBoxShareListAdapter;
import com.mibevo.MibevoClient.conference.annotate.PopupAdapter.ShareSavedFilesAdapter;
import com.mibevo.MibevoClient.conference.annotate.model.ShareFile;
import com.mibevo.MibevoClient.conference.annotate.tools.FilesManager;
import com.mibevo.MibevoClient.entities.PortalEntity;
import com.mibevo.cloud.BoxService;
import com.mibevo.cloud.DriveService;
import com.mibevo.device.CalendarProvider;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The annotate screen of a call in Alice's Team Room, where Bob shares "Roadmap" (the portal
 * data): watching, annotating, saved shares, sharing a photo and the cloud lists.
 */
@RunWith(RobolectricTestRunner.class)
public class SlateTest {
	ApplicationJni app;
	/**
	 * The details activity lives for the whole test because it starts the call's screen; tearDown
	 * destroys it after the conference.
	 */
	ActivityController<MainPage.RoomDetailsActivity> details;
	ActivityController<Conference> controller;
	Conference conference;

	@Before
	public void setUp() throws Exception {
		app = (ApplicationJni) RuntimeEnvironment.getApplication();
		// Initialization has to succeed before login; a false return stops the test here.
		assertTrue(app.initialize(app, null));
		app.setLoginMessageHandler(new android.os.Handler(Looper.getMainLooper()));
		app.LmiAndroidJniLogin("portal.mibevo.test", "alice", "alice-pw");
		idle();
		CalendarProvider.register();
		// joined as the user does, on the room's details screen: it starts the call's screen again
		// as the join's progress leaves it, and that screen (singleTop) pauses, gets it and resumes
		details = Robolectric.buildActivity(MainPage.RoomDetailsActivity.class, new Intent().putExtra("entity",
				new PortalEntity("2001", PortalEntity.Type.ROOM, "Alice's Team Room", "", "2001", "", ""))).setup();
		// Join is clicked and the looper idled so that the join's work runs before the details
		// screen is paused and resumed.
		details.get().findViewById(R.id.Join).performClick();
		idle();
		details.pause().resume();
		// getNextStartedActivity removes the intent from the shadow's queue, so it is read once
		// and reused for both the build and newIntent.
		Intent start = shadowOf(app).getNextStartedActivity();
		controller = Robolectric.buildActivity(Conference.class, start).setup().pause().newIntent(start).resume();
		conference = controller.get();
		// Creating the folder first keeps listFiles from returning null on a missing directory.
		FilesManager.createSharesFolder();
		// Shares saved by earlier tests are removed so that counts such as
		// getShareFilesList().size() == 1 start from zero.
		for (File f : new File(FilesManager.getSharesFolderPath()).listFiles())
			f.delete();
		// Every test starts already in annotate mode.
		tap(R.id.action_annotate);
	}

	@After
	public void tearDown() {
		// The conference closes before the details screen, then the call is left and the session
		// logged out; idle lets the logout's posted work run before the handler is removed.
		controller.pause().stop().destroy();
		details.pause().stop().destroy();
		app.leaveConference();
		app.LmiAndroidJniLogout();
		idle();
		app.setLoginMessageHandler(null);
		// account() and the tests set these properties, and clearing them stops the next test from
		// listing old folders.
		System.clearProperty("dropbox.folder");
		System.clearProperty("box.folder");
		System.clearProperty("drive.folder");
	}

	void idle() {
		// Runs whatever is queued on the main looper without moving the fake clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void tap(int id) {
		// Idling right after the click lets work posted by the listener finish before the caller
		// asserts.
		conference.findViewById(id).performClick();
		idle();
	}

	/** Idles until the background work (saving, listing) gives what is asked. */
	<T> T await(Callable<T> what) throws Exception {
		// Up to 300 rounds with 50 ms sleeps, about 15 s; AssertionError on timeout.
		for (int i = 0; i < 300; i++) {
			idle();
			T result = what.call();
			// A result counts when it is non-null and not Boolean.FALSE, so a Callable can return
			// a value such as a Bitmap, which is handed back, or a condition, where false keeps
			// waiting.
			if (result != null && !Boolean.FALSE.equals(result))
				return result;
			Thread.sleep(50);
		}
		throw new AssertionError("never came");
	}

	WatchFragment watch() {
		// The fragment is looked up by layout id through the activity's framework FragmentManager.
		return (WatchFragment) conference.getFragmentManager().findFragmentById(R.id.watchFragment);
	}

	ToolbarFragment toolbar() {
		return conference.getToolbarFragment();
	}

	/** A stroke of a finger on the annotation view, long enough not to be a tap. */
	void stroke(float y) throws Exception {
		// Down at (50, y), a move to (150, y + 20), a pause, then up at (250, y + 40).
		View view = conference.findViewById(R.id.drawViewScreen);
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, 150, y + 20, 0));
		// Both the real sleep and the 300 ms of looper time are needed so that the gesture lasts
		// long enough in both clocks; the up event carries a later uptime to match.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 250, y + 40, 0));
		idle();
	}

	/** Clicks the popup list's row, as its adapter binds it. */
	void row(int position) {
		// The popup's list view is static state on PopupList, shared by every list it shows.
		ListAdapter adapter = PopupList._listView.getAdapter();
		// A fresh row is built with no convertView, so the adapter binds its click listeners
		// exactly as it would for display; the click goes to this detached view.
		View row = adapter.getView(position, null, PopupList._listView);
		// Some rows carry the listener themselves and others on an inner listRowLayout.
		View clickable = row.hasOnClickListeners() ? row : row.findViewById(R.id.listRowLayout);
		clickable.performClick();
		idle();
	}

	String rowText(int position) {
		// The item is cast to ShareFile, so this only works for adapters whose items are ShareFile
		// objects.
		return ((ShareFile) PopupList._listView.getAdapter().getItem(position)).getFileName();
	}

	static File picture(File file) throws Exception {
		// The parent directories are created first so that paths such as DCIM/Camera exist.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A blank 40x30 ARGB bitmap written as PNG at quality 100 gives a real, decodable
			// image file.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	@Test
	public void annotateModeWatchesTheShareTheEngineAnnounces() {
		assertEquals(ApplicationJni.CONF_STATE_WATCH, app.getConfSlateState());
		assertEquals(View.VISIBLE, watch()._annView.getVisibility());
		assertEquals(View.INVISIBLE, watch()._noSharesLayout.getVisibility());
		// A non-null original bitmap shows that the announced share's image was loaded into the
		// view.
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
		// The control action toggles: this tap starts annotating, and a later tap ends the share.
		tap(R.id.annotate_action_control);
		assertEquals(ApplicationJni.CONF_STATE_SHARING, app.getConfSlateState());
		assertEquals(View.VISIBLE, conference.findViewById(R.id.toolsWheelLayout).getVisibility());
		conference.findViewById(R.id.tool_pen).performClick();
		conference.findViewById(R.id.color_red_off).performClick();
		DrawWheel wheel = watch()._annView.getDrawWheel();
		// Choosing the red swatch sets the wheel's paint to the opaque ARGB value 0xffed2027.
		assertEquals(0xffed2027, wheel.getPaint().getColor());

		stroke(400);
		stroke(600);
		// Each stroke adds one path; a single undo removes the last path and clears currentPath,
		// while a long click on undo removes all of them.
		assertEquals(2, watch()._annView.paths.size());
		tap(R.id.annotate_action_undo);
		assertEquals(1, watch()._annView.paths.size());
		assertNull(watch()._annView.currentPath);
		stroke(500);
		conference.findViewById(R.id.annotate_action_undo).performLongClick();
		assertEquals(0, watch()._annView.paths.size());

		// Export saves the fragment's last share bitmap, so the test waits until one exists.
		await(() -> watch().getLastShareBitmap());
		tap(R.id.annotate_action_export);
		await(() -> FilesManager.getShareFilesList().size() == 1);

		// Stopping ends the share and keeps it among the saved shares.
		tap(R.id.annotate_action_control);
		assertEquals(1, app.getConfSlateState());
		// Stopping saves a second file, so the count goes from 1 to 2.
		await(() -> FilesManager.getShareFilesList().size() == 2);
	}

	@Test
	public void threeQuickUndosShowTheUndoAllHint() throws Exception {
		tap(R.id.annotate_action_control);
		stroke(300);
		stroke(400);
		stroke(500);
		ReflectionHelpers.setStaticField(NotifyUser.class, "toast", null); // no hint shown yet in this process
		// The three taps run back to back with no clock advance, so they count as quick.
		tap(R.id.annotate_action_undo);
		tap(R.id.annotate_action_undo);
		tap(R.id.annotate_action_undo);
		assertEquals(0, watch()._annView.paths.size());
		TextView hint = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.firstToastMessageWithPic);
		// The hint is the string resource followed by a single trailing space.
		assertEquals(app.getString(R.string.first_undo_all_press_hold) + " ", hint.getText().toString());
	}

	/**
	 * The share's picture that Export and Stop keep ends with the annotations as they are drawn
	 * now (Robolectric describes a picture by what was drawn on it).
	 */
	boolean keptAsShown() {
		// Only the tail is compared, because the kept picture's description also holds what was
		// drawn before the annotations.
		return shadowOf(watch().getLastShareBitmap()).getDescription().endsWith(shadowOf(watch()._annView._foreground).getDescription());
	}

	@Test
	public void exportRightAfterAStrokeAndStopRightAfterUndoKeepTheShareAsItShows() throws Exception {
		tap(R.id.annotate_action_control);
		stroke(400);
		// The export comes straight after the stroke, and later the stop comes straight after an
		// undo, with no idling of the clock between them; both kept pictures still have to match
		// the foreground.
		tap(R.id.annotate_action_export);
		assertTrue(keptAsShown());
		stroke(600);
		tap(R.id.annotate_action_undo);
		tap(R.id.annotate_action_control);
		assertTrue(keptAsShown());
	}

	@Test
	public void savedSharesReopenAndDelete() throws Exception {
		// A saved share and a thumbnail of the same name, so the list gains one row after its
		// fixed rows up to LAST_POSITION.
		picture(new File(FilesManager.getSharesFolderPath() + "kept.png"));
		File thumb = picture(new File(FilesManager.getThumbnailSharesFolderPath() + "kept.png"));
		tap(R.id.annotate_action_files);
		assertEquals(PopupList.LAST_POSITION + 2, PopupList._listView.getAdapter().getCount());
		// The row text is the file name, then a newline and further text.
		assertTrue(rowText(PopupList.LAST_POSITION + 1).startsWith("kept.png\n"));

		row(PopupList.LAST_POSITION + 1);
		assertEquals(0, toolbar().getToolbarControl());
		assertEquals(View.VISIBLE, watch()._annView.getVisibility());
		assertEquals(0, PopupList._activeList);

		tap(R.id.annotate_action_files);
		// In trash mode the row's btnMarkDelete deletes both the saved file and its thumbnail, and
		// the row count drops by one.
		conference.findViewById(R.id.btnActionTrash).performClick();
		View kept = PopupList._listView.getAdapter().getView(PopupList.LAST_POSITION + 1, null, PopupList._listView);
		kept.findViewById(R.id.btnMarkDelete).performClick();
		assertFalse(new File(FilesManager.getSharesFolderPath() + "kept.png").exists());
		assertFalse(thumb.exists());
		assertEquals(PopupList.LAST_POSITION + 1, PopupList._listView.getAdapter().getCount());
	}

	@Test
	public void aPhotoIsSharedIntoTheCall() throws Exception {
		// The photo lies in DCIM/Camera, so the photo row's first entry is the folder "Camera".
		picture(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/beach.png"));
		tap(R.id.annotate_action_files);
		// The photo row opens the folder list, the first row(0) opens Camera, and the second picks
		// the picture.
		row(PopupList.PHOTO_POSITION);
		assertEquals("Camera", rowText(0));
		row(0);
		row(0);
		assertEquals(0, PopupList._activeList);
		assertEquals(1, app.getConfSlateState());

		tap(R.id.annotate_action_control);
		// The user's own share is listed as the user's PID, the share id s1 and the display name.
		String mine = app.GetMyPID() + ":s1:Alice Archer";
		assertTrue(Arrays.asList(app.GetActiveShares()).contains(mine));
		// Waits by reflection until LmiEngine's static shareFrame is set, that is, until a frame
		// of the shared photo has reached the engine.
		await(() -> org.robolectric.util.ReflectionHelpers.getStaticField(Class.forName("com.mibevo.MibevoClientLib.LmiEngine"), "shareFrame"));

		tap(R.id.annotate_action_control);
		assertFalse(Arrays.asList(app.GetActiveShares()).contains(mine));
	}

	/** A cloud row of the files list lists the account's root, opens its folder "docs" and shows chart.png there. */
	void listsItsFoldersAndOpensAPicture(int position, Class<?> adapter) throws Exception {
		tap(R.id.annotate_action_files);
		row(position);
		// Listing runs in the background, so the test waits for the popup to switch to the
		// service's adapter before reading rows.
		await(() -> adapter.isInstance(PopupList._listView.getAdapter()));
		assertEquals("docs", rowText(0));
		row(0);
		await(() -> "chart.png".equals(rowText(0)));
		row(0);
		await(() -> app.getConfSlateState() == 1);
		assertEquals(0, toolbar().getToolbarControl());
		assertEquals(View.VISIBLE, watch()._annView.getVisibility());
	}

	File account(String service) throws Exception {
		// For "dropbox", the picture goes to the cache dir's dropbox/docs/chart.png and
		// dropbox.folder names the cache dir's dropbox folder.
		File account = new File(RuntimeEnvironment.getApplication().getCacheDir(), service);
		picture(new File(account, "docs/chart.png"));
		System.setProperty(service + ".folder", account.getPath());
		return account;
	}

	@Test
	public void dropboxListsItsFoldersAndOpensAPicture() throws Exception {
		account("dropbox");
		ToolbarFragment.dropbox = null;
		listsItsFoldersAndOpensAPicture(PopupList.DROPBOX_POSITION, DropBoxShareListAdapter.class);
	}

	/** Out of trash mode a cloud row's folder button opens its folder, as the row does. */
	@Test
	public void aCloudRowsFolderButtonOpensItsFolder() throws Exception {
		account("dropbox");
		ToolbarFragment.dropbox = null;
		tap(R.id.annotate_action_files);
		// Outside trash mode, btnMarkDelete acts as the row's folder button, so the list switches
		// to the Dropbox adapter.
		PopupList._listView.getAdapter().getView(PopupList.DROPBOX_POSITION, null, PopupList._listView).findViewById(R.id.btnMarkDelete).performClick();
		await(() -> PopupList._listView.getAdapter() instanceof DropBoxShareListAdapter);
	}

	@Test
	public void boxListsItsFoldersAndOpensAPicture() throws Exception {
		account("box");
		// The value returned by BoxService.start() becomes the box.api property read by the Box
		// listing.
		System.setProperty("box.api", BoxService.start());
		ToolbarFragment.boxAndroidClient = null;
		listsItsFoldersAndOpensAPicture(PopupList.BOX_POSITION, BoxShareListAdapter.class);
		// the listed picture's thumbnail, from the service
		String id = ((ShareFile) PopupList._listView.getAdapter().getItem(0)).getId();
		// The thumbnail is written under the Box cache folder with the item's id as its name; the
		// test waits until it is non-empty.
		await(() -> new File(FilesManager.getBoxCasheFolderPath() + id).length() > 0);
	}

	@Test
	public void driveListsItsFoldersAndOpensAPicture() throws Exception {
		account("drive");
		System.setProperty("drive.root", DriveService.start());
		listsItsFoldersAndOpensAPicture(PopupList.DRIVE_POSITION, DriveShareListAdapter.class);
	}

	@Test
	public void anEmptyFolderShowsItsPlaceholderAndAFailedListingAToast() throws Exception {
		// The picture is deleted, so the Box account's docs folder is empty.
		new File(account("box"), "docs/chart.png").delete();
		System.setProperty("box.api", BoxService.start());
		ToolbarFragment.boxAndroidClient = null;
		tap(R.id.annotate_action_files);
		row(PopupList.BOX_POSITION);
		await(() -> PopupList._listView.getAdapter() instanceof BoxShareListAdapter);
		row(0);
		// An empty folder sets _isPopupEmpty, and row 0 then becomes a placeholder that shows
		// folder_empty.
		await(() -> PopupList._isPopupEmpty);
		View placeholder = PopupList._listView.getAdapter().getView(0, null, PopupList._listView);
		assertEquals(conference.getString(R.string.folder_empty), ((TextView) placeholder.findViewById(R.id.txtListItem)).getText().toString());

		// Drive's account is gone: the service answers "not found"
		System.setProperty("drive.folder", new File(account("drive"), "gone").getPath());
		System.setProperty("drive.root", DriveService.start());
		tap(R.id.annotate_action_files);
		row(PopupList.DRIVE_POSITION);
		await(() -> conference.getString(R.string.err_open_file).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, PopupList._listLayout.getVisibility());
		// After the failure the list stays visible and keeps the saved-files adapter instead of
		// switching to Drive's.
		assertTrue(PopupList._listView.getAdapter() instanceof ShareSavedFilesAdapter);
	}
}
