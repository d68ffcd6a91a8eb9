package com.mibevo.MibevoClient.conference.annotate;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxjavalibv2.BoxConfigBuilder;
import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.box.boxjavalibv2.dao.BoxTypedObject;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.conference.Conference;
import com.mibevo.MibevoClient.conference.annotate.model.ShareFile;
import com.mibevo.MibevoClient.conference.annotate.tools.AppPreferences;
import com.mibevo.MibevoClient.conference.annotate.tools.DownloadBoxFile;
import com.mibevo.MibevoClient.conference.annotate.tools.DownloadDriveFile;
import com.mibevo.MibevoClient.conference.annotate.tools.DownloadDropboxFile;
import com.mibevo.MibevoClient.conference.annotate.tools.FilesManager;
import com.mibevo.MibevoClient.conference.annotate.tools.ListBoxFiles;
import com.mibevo.MibevoClient.conference.annotate.tools.ListDriveFiles;
import com.mibevo.MibevoClient.conference.annotate.tools.ListDropboxFiles;
import com.mibevo.MibevoClient.conference.annotate.tools.Tools;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The annotation toolbar of the conference slate. It answers the popup lists (saved shares,
 * photo album, local files, Dropbox, Box, Drive, conference shares), puts the chosen picture
 * on the watch fragment, and slides down while the draw wheel's tools are out, leaving the pull
 * bar to bring it back.
 */
public class ToolbarFragment extends Fragment {
	static final String TAG = "ToolbarFragment";

	/** The cloud sessions; null until signed in, and again after the popup's x removes them. */
	public static DropboxAPI<?> dropbox;
	public static BoxAndroidClient boxAndroidClient;

	public boolean _whiteboardMode = false;
	/**
	 * The folders opened below the root of the listing shown, outermost first: names for local
	 * files and Dropbox, ids for Box and Drive. Empty at the root.
	 */
	public ArrayList<String> currentPathArrayList = new ArrayList<String>();

	WatchFragment _fragmentWatch;
	PopupList _popupList;
	RelativeLayout _tooltipLayout;
	TextView _tooltipText;
	RelativeLayout _pullBarLayout;
	ImageButton _pullBarButton;
	boolean _toolbarDown = false;
	/**
	 * 0 while a share, picture or whiteboard is shown to annotate on, 1 while it is annotated and
	 * shared, 2 while nothing is.
	 */
	int _toolbarControl = 2;
	DrawWheel _drawWheel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(getActivity());
	}

	/**
	 * The conference's annotation bar: its control starts and stops annotating the picture shown,
	 * shared with the call; undo takes back the last stroke, or all of them when held; export
	 * saves the annotated share.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View undo = getActivity().findViewById(R.id.annotate_action_undo);
		getActivity().findViewById(R.id.annotate_action_control).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				keepBarsUp();
				if (_toolbarControl == 1) {
					stopSharing(true, -1);
				} else if (_toolbarControl == 0) {
					startSharing();
				}
			}
		});
		undo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				keepBarsUp();
				_fragmentWatch.deleteLastAnnotation();
			}
		});
		undo.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				keepBarsUp();
				_fragmentWatch.deleteAllAnnotations();
				return true;
			}
		});
		getActivity().findViewById(R.id.annotate_action_export).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				keepBarsUp();
				FilesManager.saveShareBitmap(_fragmentWatch.getLastShareBitmap(), getActivity());
			}
		});
	}

	/**
	 * A tap on the bar or its draw wheel keeps the call's bars up, as one on the call screen's own
	 * buttons does.
	 */
	void keepBarsUp() {
		((Conference) getActivity()).guiCiResetTimers();
	}

	/**
	 * The draw wheel of the slate layout, made the first time annotating starts.
	 */
	DrawWheel getDrawWheel() {
		if (_drawWheel == null) {
			View slate = getActivity().findViewById(R.id.conference_annotation_layout);
			_drawWheel = new DrawWheel(getActivity(), this, (RelativeLayout) slate.findViewById(R.id.wheelLayout),
					(RelativeLayout) slate.findViewById(R.id.toolsWheelLayout), (RelativeLayout) slate.findViewById(R.id.colorsWheelLayout),
					(RelativeLayout) slate.findViewById(R.id.eraserDotsWheelLayout), _pullBarLayout,
					getResources().getDisplayMetrics().densityDpi);
		}
		return _drawWheel;
	}

	public void setFragmentWatch(WatchFragment fragmentWatch) {
		_fragmentWatch = fragmentWatch;
	}

	public PopupList getPopupList() {
		if (_popupList == null) {
			_popupList = new PopupList(getActivity());
		}
		return _popupList;
	}

	public void setTooltip(RelativeLayout tooltipLayout, TextView messageText) {
		_tooltipLayout = tooltipLayout;
		_tooltipText = messageText;
	}

	public void setPullBarUpDownItems(RelativeLayout pullBarLayout, ImageButton pullBarButton) {
		_pullBarLayout = pullBarLayout;
		_pullBarButton = pullBarButton;
		_pullBarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				keepBarsUp();
				switchToolbarDownUp();
			}
		});
	}

	public int getToolbarControl() {
		return _toolbarControl;
	}

	/**
	 * The conference's annotate control is offered while there is something to annotate; undo and
	 * export while annotating.
	 */
	public void setToolbarControl(int control) {
		_toolbarControl = control;
		Conference conference = (Conference) getActivity();
		conference.setAnnotateStartVisibility(control != 2);
		conference.setAnnotateUndoVisibility(control == 1);
		conference.setAnnotateEmailVisibility(control == 1);
		conference.findViewById(R.id.annotate_action_control).setSelected(control == 1);
		conference.setActionIcons();
	}

	// Toolbar position: down while the draw wheel's tools are shown

	public void toolbarVisibility(boolean pullBarVisible) {
		_pullBarLayout.setVisibility(pullBarVisible ? View.VISIBLE : View.GONE);
	}

	public void setToolbarDown() {
		_toolbarDown = true;
		getView().setVisibility(View.GONE);
		_pullBarButton.setSelected(true);
	}

	public void setToolbarUp() {
		_toolbarDown = false;
		getView().setVisibility(View.VISIBLE);
		_pullBarButton.setSelected(false);
	}

	public void switchToolbarDownUp() {
		if (_toolbarDown) {
			setToolbarUp();
		} else {
			setToolbarDown();
		}
	}

	// Popup list choices

	/**
	 * listType is the popup's: 1 the first list (its sources, then the saved shares), 2 the
	 * conference shares, 4 the save directory chooser.
	 */
	public void listDialogItemSelected(int listType, String text, int position) {
		if (listType == 2) {
			((Conference) getActivity()).confStartWatchByPosition(position);
			return;
		}
		if (listType == 4) {
			if (position == PopupList.SAVEDIR_LOCAL_FILE_POSITION) {
				PopupList._isPhotoAlbum = false;
				currentPathArrayList.clear();
				listLocalFiles();
			}
			return;
		}
		currentPathArrayList.clear();
		if (position == PopupList.PHOTO_POSITION || position == PopupList.LOCAL_FILE_POSITION) {
			PopupList._isPhotoAlbum = (position == PopupList.PHOTO_POSITION);
			listLocalFiles();
		} else if (position == PopupList.DROPBOX_POSITION) {
			listDropboxFiles();
		} else if (position == PopupList.BOX_POSITION) {
			listBoxFiles();
		} else if (position == PopupList.DRIVE_POSITION) {
			listDriveFiles();
		} else {
			stopWatching();
			_fragmentWatch.setShareFile(text);
			shown();
		}
	}

	/**
	 * Each load opens folder below the current one, or with null goes back to its parent.
	 */
	public void loadPhotoList(String folder) {
		openFolder(folder);
		listLocalFiles();
	}

	public void loadLocalFileList(String folder) {
		openFolder(folder);
		listLocalFiles();
	}

	public void loadDropboxList(String folder) {
		openFolder(folder);
		listDropboxFiles();
	}

	public void loadBoxList(String folderId) {
		openFolder(folderId);
		listBoxFiles();
	}

	public void loadDriveList(String folderId) {
		openFolder(folderId);
		listDriveFiles();
	}

	private void openFolder(String folder) {
		if (folder != null) {
			currentPathArrayList.add(folder);
		} else if (!currentPathArrayList.isEmpty()) {
			currentPathArrayList.remove(currentPathArrayList.size() - 1);
		}
	}

	/**
	 * "/a/b" for [a, b], and "" at the root.
	 */
	public String buildPathFromArrayList(ArrayList<String> path) {
		StringBuilder builder = new StringBuilder();
		for (String folder : path) {
			builder.append('/').append(folder);
		}
		return builder.toString();
	}

	/**
	 * The photo album lists the camera folder's folders and pictures, the local files the whole
	 * external storage.
	 */
	private void listLocalFiles() {
		File root = PopupList._isPhotoAlbum ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
				: Environment.getExternalStorageDirectory();
		File folder = new File(root.getPath() + buildPathFromArrayList(currentPathArrayList));
		ArrayList<ShareFile> files = new ArrayList<ShareFile>();
		File[] entries = folder.listFiles();
		if (entries != null) {
			Arrays.sort(entries);
			for (File entry : entries) {
				if (entry.isDirectory() || !PopupList._isPhotoAlbum || Tools.isImage(entry.getName())) {
					files.add(new ShareFile(entry.getName(), null, entry.getPath(), entry.isDirectory()));
				}
			}
		}
		getPopupList().activatePhotoPopup(files, folder.getPath());
	}

	private void listDropboxFiles() {
		if (dropbox == null) {
			signInDropbox();
		}
		if (dropbox == null) {
			notSignedIn();
			return;
		}
		String path = buildPathFromArrayList(currentPathArrayList);
		getPopupList().showProgressBar(true);
		new ListDropboxFiles(dropbox, path.length() == 0 ? "/" : path, new Handler(Looper.getMainLooper()) {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				if (listed(msg)) {
					_popupList.activateDropBoxPopup((ArrayList<Entry>) msg.obj);
				}
			}
		}).execute();
	}

	/**
	 * Box's root folder has the id "0".
	 */
	private void listBoxFiles() {
		if (boxAndroidClient == null) {
			signInBox();
		}
		String folderId = currentPathArrayList.isEmpty() ? "0" : currentPathArrayList.get(currentPathArrayList.size() - 1);
		getPopupList().showProgressBar(true);
		new ListBoxFiles(boxAndroidClient, folderId, new Handler(Looper.getMainLooper()) {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				if (listed(msg)) {
					_popupList.activateBoxPopup((ArrayList<BoxTypedObject>) msg.obj);
				}
			}
		}).execute();
	}

	/**
	 * At the root no folder id is given, which lists every file.
	 */
	private void listDriveFiles() {
		Conference conference = (Conference) getActivity();
		if (conference.client == null) {
			signInDrive();
		}
		String folderId = currentPathArrayList.isEmpty() ? null : currentPathArrayList.get(currentPathArrayList.size() - 1);
		getPopupList().showProgressBar(true);
		new ListDriveFiles(conference, folderId, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (listed(msg)) {
					_popupList.activateDrivePopup((FileList) msg.obj);
				}
			}
		}).execute();
	}

	/**
	 * A null result is a failed listing: the popup stays on the list it showed. A listing that
	 * comes after the call's screen is gone is dropped.
	 */
	private boolean listed(Message msg) {
		if (!isAdded()) {
			return false;
		}
		_popupList.showProgressBar(false);
		if (msg.obj == null) {
			NotifyUser.toast(NotifyUser.TOAST_TOP_RECT, getActivity(), getActivity().getString(R.string.err_open_file));
			return false;
		}
		return true;
	}

	/**
	 * Opens a Dropbox session; its sign-in answers at once.
	 */
	private void signInDropbox() {
		AndroidAuthSession session = new AndroidAuthSession(new AppKeyPair("", ""));
		session.startAuthentication(getActivity());
		if (session.authenticationSuccessful()) {
			session.finishAuthentication();
			dropbox = new DropboxAPI<AndroidAuthSession>(session);
		}
	}

	/**
	 * Opens a Box client on the API address that the setting box.api names (Box's own by default).
	 * Its sign-in answers at once: the token kept from the last one, or a new one, kept.
	 */
	private void signInBox() {
		AppPreferences preferences = new AppPreferences(getActivity());
		if (preferences.getBoxToken() == null) {
			preferences.setBoxToken(UUID.randomUUID().toString());
		}
		URI api = URI.create(System.getProperty("box.api", "https://api.box.com/2.0"));
		BoxConfigBuilder config = new BoxConfigBuilder();
		config.apiUrlScheme(api.getScheme());
		config.apiUrlAuthority(api.getAuthority());
		config.apiUrlPath(api.getPath());
		config.setDownloadUrlScheme(api.getScheme());
		config.setDownloadUrlAuthority(api.getAuthority());
		config.setDownloadUrlPath(api.getPath());
		Map<String, Object> token = new HashMap<String, Object>();
		token.put(BoxOAuthToken.FIELD_ACCESS_TOKEN, preferences.getBoxToken());
		boxAndroidClient = new BoxAndroidClient("", "", null, null, config.build());
		boxAndroidClient.authenticate(new BoxAndroidOAuthData(new BoxOAuthToken(token)));
	}

	/**
	 * Opens a Drive client on the root URL that the setting drive.root names (Google's own by
	 * default); its sign-in answers at once with a new token.
	 */
	private void signInDrive() {
		Credential credential = new Credential(BearerToken.authorizationHeaderAccessMethod()).setAccessToken(UUID.randomUUID().toString());
		((Conference) getActivity()).client = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
				.setRootUrl(System.getProperty("drive.root", Drive.DEFAULT_ROOT_URL)).setApplicationName(getString(R.string.app_name)).build();
	}

	private void notSignedIn() {
		NotifyUser.toast(NotifyUser.TOAST_TOP_RECT, getActivity(), getActivity().getString(R.string.err_open_file));
	}

	public void dropboxDisableAuth() {
		dropbox = null;
	}

	public void boxDisableAuth() {
		boxAndroidClient = null;
		new AppPreferences(getActivity()).setBoxToken(null);
	}

	public void driveDisableAuth() {
		((Conference) getActivity()).client = null;
	}

	// Pictures chosen from the lists

	public void setImageFromPhotoAlbum(String filePath) {
		showPicture(filePath);
	}

	public void setAnnotationImageFromDropBox(String fileName) {
		new DownloadDropboxFile(dropbox, buildPathFromArrayList(currentPathArrayList), fileName, downloaded).execute();
	}

	public void setAnnotationImageFromBox(String fileId) {
		new DownloadBoxFile(boxAndroidClient, fileId, downloaded).execute();
	}

	public void setAnnotationImageFromDrive(String fileId) {
		new DownloadDriveFile(((Conference) getActivity()).client, fileId, downloaded).execute();
	}

	/**
	 * Gets the local path of a downloaded picture, or null when the download failed; dropped once
	 * the call's screen is gone.
	 */
	private final Handler downloaded = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (isAdded()) {
				showPicture((String) msg.obj);
			}
		}
	};

	private void showPicture(String filePath) {
		Bitmap bitmap = (filePath == null) ? null : FilesManager.getBitmap(filePath);
		if (bitmap == null) {
			NotifyUser.toast(NotifyUser.TOAST_TOP_RECT, getActivity(), getActivity().getString(R.string.err_open_image));
			return;
		}
		stopWatching();
		_fragmentWatch.setBitmap(bitmap);
		shown();
	}

	/**
	 * A picture of one's own replaces the share being watched.
	 */
	private void stopWatching() {
		if (((ApplicationJni) getActivity().getApplication()).getConfSlateState() == ApplicationJni.CONF_STATE_WATCH) {
			((Conference) getActivity()).confStopWatch();
		}
	}

	/**
	 * While annotating and sharing, the new picture is annotated and shared in its turn.
	 */
	private void shown() {
		_whiteboardMode = false;
		if (_toolbarControl != 1) {
			setToolbarControl(0);
		}
	}

	/**
	 * Annotates the picture shown, with the draw wheel's tools out, and shares it with the call:
	 * a watched share is kept as it stands.
	 */
	public void startSharing() {
		stopWatching();
		_fragmentWatch.initAnnotation(getDrawWheel());
		_fragmentWatch.startAnnotation();
		((Conference) getActivity()).confStartShare();
		setToolbarControl(1);
	}

	/**
	 * Ends this client's share and its annotating. With saveShare, and the save setting on, the
	 * share as it shows is kept among the saved shares first; a watchPosition other than -1 then
	 * watches that share.
	 */
	public void stopSharing(boolean saveShare, int watchPosition) {
		Conference conference = (Conference) getActivity();
		_fragmentWatch.stopAnnotation();
		if (saveShare && new AppPreferences(conference).getSaveAnnotations()) {
			FilesManager.saveShareBitmap(_fragmentWatch.getLastShareBitmap(), conference);
		}
		conference.confStopShare();
		setToolbarControl(0);
		if (watchPosition != -1) {
			conference.confStartWatchByPosition(watchPosition);
		}
	}
}
