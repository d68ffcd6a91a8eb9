/*
 * Drives one shared list popup that shows several kinds of list: a menu of file sources followed
 * by saved files, listings from the photo album, local files, Dropbox, Box or Drive, a chooser for
 * a save directory, and the shares in the conference. init must run first, because it fills the
 * static view fields that every activate method and the static deactivate read. Each activate
 * method adds a placeholder row when its data is empty, sets _isPopupEmpty, binds a matching
 * adapter, changes the title and rewires the back/trash and new buttons. _activeList records which
 * kind is open, and back clicks combine it with the toolbar's path list to decide where to return.
 */
package com.mibevo.MibevoClient.conference.annotate;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.box.boxjavalibv2.dao.BoxItem;
import com.box.boxjavalibv2.dao.BoxTypedObject;
import com.dropbox.client2.DropboxAPI.Entry;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.mobeta.android.dslv.DragSortListView;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.conference.annotate.PopupAdapter.BoxShareListAdapter;
import com.mibevo.MibevoClient.conference.annotate.PopupAdapter.DriveShareListAdapter;
import com.mibevo.MibevoClient.conference.annotate.PopupAdapter.DropBoxShareListAdapter;
import com.mibevo.MibevoClient.conference.annotate.PopupAdapter.LocalAndPhotoListAdapter;
import com.mibevo.MibevoClient.conference.annotate.PopupAdapter.PopupArrayAdapter;
import com.mibevo.MibevoClient.conference.annotate.PopupAdapter.ShareDirectoryAdapter;
import com.mibevo.MibevoClient.conference.annotate.PopupAdapter.ShareSavedFilesAdapter;
import com.mibevo.MibevoClient.conference.annotate.model.ShareFile;
import com.mibevo.MibevoClient.conference.annotate.tools.FilesManager;

import java.util.ArrayList;

/**
 * This class takes care of showing a list with sharelist shared in the conference, as well as
 * showing a list of the local path/photos.
 */
public class PopupList {

  static final private String TAG = "PopupList";
  Context _context;
  ImageButton _btnActionNewShare;
  ImageButton _btnActionTrash;
  ImageView _imgMarkShare;
  TextView _txtListTitle;
  TextView _txtListSubTitle;
  /**
   * Static, so these views and flags are shared by every instance; the last init call decides
   * which layout they point at.
   */
  public static ToolbarFragment _toolbar;
  /**
   * Also 0 while hidden (set by deactivate) and 4 for the save-directory chooser; Dropbox, Drive
   * and Box listings set 1 as well.
   */
  public static int _activeList; // Share list = 2, local file list = 1
  /**
   * Chooses between loadPhotoList and loadLocalFileList on back clicks in activatePhotoPopup, and
   * between the photo and local-file titles.
   */
  public static boolean _isPhotoAlbum = true;
  public static LinearLayout _listLayout;
  public static DragSortListView _listView;
  ArrayList<String> _listNameValues;
  PopupArrayAdapter firstTrashPageAdapter;
  /**
   * True while the source menu shows the removal icon; flipped by setSharefilesTrashMode and reset
   * to false each time activate builds the type 1 list.
   */
  public static boolean _trashEnabled;
  public static ImageView _listEmpty;
  public static LinearLayout _progressBar;
  /**
   * Row that NetworkSharesAdapter marks with the share icon; -1 matches no row. It is copied into
   * the adapter only when the share list is built.
   */
  int _activeWatchPosition = -1;
  /**
   * True when the current list holds only a placeholder row; while set, share-list clicks are
   * ignored and NetworkSharesAdapter centers the row text.
   */
  public static boolean _isPopupEmpty = true;

  /**
   * Indexes at which activate type 1 inserts the five source titles ahead of the saved files;
   * inserting them in ascending order leaves each title at its own index.
   */
  public static int PHOTO_POSITION = 0;
  public static int DROPBOX_POSITION = 1;
  public static int BOX_POSITION = 2;
  public static int LOCAL_FILE_POSITION = 3;
  public static int DRIVE_POSITION = 4;
  /**
   * Index of the local-files title in the save-directory chooser.
   */
  public static int SAVEDIR_LOCAL_FILE_POSITION = 0;

  /**
   * Equals 4, the index of the last source title.
   */
  public static int LAST_POSITION = PopupList.DRIVE_POSITION;

  public static String BOX_FOLDER_TYPE = "folder";
  public static String DRIVE_FOLDER_TYPE = "application/vnd.google-apps.folder";

  float density;
  public static LinearLayout _buttonLayout;
  public static TextView _positiveButton;
  public static TextView _negativeButton;

  PopupList(Context context) {
    this._context = context;
  }

  /**
   * Associates a list to this class and initializes all associated objects.
   * 
   * @param toolbar - Toolbar
   * @param localListLayout - Popup List
   */
  public void init(ToolbarFragment toolbar, LinearLayout localListLayout) {
    _listView = (DragSortListView) localListLayout.findViewById(R.id.myLocalDocsList);
    _btnActionNewShare = (ImageButton) localListLayout.findViewById(R.id.btnActionNewShare);
    _btnActionTrash = (ImageButton) localListLayout.findViewById(R.id.btnActionTrash);
    _txtListTitle = (TextView) localListLayout.findViewById(R.id.txtListTitle);
    _txtListSubTitle = (TextView) localListLayout.findViewById(R.id.txtListSubTitle);
    _listEmpty = (ImageView) localListLayout.findViewById(R.id.myLocalDocsListEmpty);
    _progressBar = (LinearLayout) localListLayout.findViewById(R.id.myLocalDocsListProgress);
    _buttonLayout = (LinearLayout) localListLayout.findViewById(R.id.myLocalDocsButtonLayout);
    _positiveButton = (TextView) localListLayout.findViewById(R.id.positive_button);
    _negativeButton = (TextView) localListLayout.findViewById(R.id.negative_button);
    _toolbar = toolbar;
    _listLayout = localListLayout;
    density = _context.getResources().getDisplayMetrics().density;

    deactivate();
  }

  /**
   * Initializes and displays the photo list.
   * 
   * @param listValues - List of photo options
   * @param actionName - Action that triggers the photo list
   */
  public void activatePhotoPopup(ArrayList<ShareFile> listValues, String actionName) {
    // Hides the progress bar and makes the list and empty-image views visible again.
    showProgressBar(false);
    int listId = 0;

    // An empty list gets one placeholder ShareFile with an empty name so the adapter still has a
    // row; the caller's list is modified in place.
    if (listValues.size() == 0) {
      _isPopupEmpty = true;
      listValues.add(new ShareFile(""));
    } else {
      _isPopupEmpty = false;
    }

    _listLayout.setVisibility(View.VISIBLE);

    LocalAndPhotoListAdapter listAdapter =
        new LocalAndPhotoListAdapter(_context, R.layout.conference_annotate_list_item_layout,
            listValues);
    _listView.setAdapter(listAdapter);
    _btnActionTrash.setVisibility(View.VISIBLE);
    _btnActionTrash.setBackgroundResource(R.drawable.annotate_back_selector);
    // Back click: at the top of the path it returns to the save-directory chooser when _activeList
    // is 4, and to the source menu otherwise; deeper in the path it asks the toolbar to load the
    // photo or local list with a null argument.
    _btnActionTrash.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (_toolbar.currentPathArrayList.isEmpty()) {
          if (_activeList == 4) {
            openGetSaveLocationPopupList();
          } else {
            openFirstPopupList();
          }
        } else {
          if (_isPhotoAlbum) {
            _toolbar.loadPhotoList(null);
          } else {
            _toolbar.loadLocalFileList(null);
          }
        }
      }
    });

    // _activeList is not changed here, so a listing opened from the save-directory chooser keeps
    // the chooser title, shows the new button and uses actionName as subtitle.
    if (_activeList == 4) {
      _btnActionNewShare.setVisibility(View.VISIBLE);
      _txtListTitle.setText(R.string.incall_annotate_select_directory);
      _txtListSubTitle.setText(actionName);
    } else {
      _btnActionNewShare.setVisibility(View.INVISIBLE);

      if (_isPhotoAlbum) {
        listId = R.string.title_photo_album_list;
      } else {
        listId = R.string.title_local_file_list;
      }

      _txtListTitle.setText(listId);;
    }
  }

  public void openFirstPopupList() {
    activate(1, FilesManager.getShareFilesList());
  }

  public void openGetSaveLocationPopupList() {
    activate(4, new ArrayList<String>());
  }

  /**
   * Initializes and displays the Dropbox list popup.
   * 
   * @param entries - DropBox entry metadata
   */
  public void activateDropBoxPopup(ArrayList<Entry> entries) {

    // Same placeholder rule as the photo list, using an empty Entry that is converted below like
    // any other entry.
    if (entries.size() == 0) {
      _isPopupEmpty = true;
      entries.add(new Entry());
    } else {
      _isPopupEmpty = false;
    }

    ArrayList<ShareFile> shareFiles = new ArrayList<ShareFile>();
    for (Entry entry : entries) {
      // Each entry maps to a ShareFile built from its file name, revision and directory flag.
      shareFiles.add(new ShareFile(entry.fileName(), entry.rev, null, entry.isDir));
    }

    _listLayout.setVisibility(View.VISIBLE);

    DropBoxShareListAdapter listAdapter =
        new DropBoxShareListAdapter(_context, R.layout.conference_annotate_list_item_layout,
            shareFiles);
    _listView.setAdapter(listAdapter);
    _btnActionTrash.setVisibility(View.VISIBLE);
    _btnActionTrash.setBackgroundResource(R.drawable.annotate_back_selector);
    _btnActionTrash.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (_toolbar.currentPathArrayList.isEmpty()) {
          if (_activeList == 4) {
            openGetSaveLocationPopupList();
          } else {
            openFirstPopupList();
          }
        } else {
          _toolbar.loadDropboxList(null);
        }
      }
    });

    _btnActionNewShare.setVisibility(View.INVISIBLE);

    _txtListTitle.setText(R.string.title_dropbox_list);

    // Marks the popup as the source-menu kind; back clicks test this value when the path is empty.
    _activeList = 1;
  }

  /**
   * Initializes and displays the Drive list popup.
   * 
   * @param fileList - File list metadata
   */
  public void activateDrivePopup(FileList fileList) {

    // Items are copied into a new list, so adding the placeholder File does not touch the
    // FileList's own item list.
    ArrayList<File> items = new ArrayList<File>();
    items.addAll(fileList.getItems());

    if (items.size() == 0) {
      _isPopupEmpty = true;
      items.add(new File());
    } else {
      _isPopupEmpty = false;
    }

    ArrayList<ShareFile> shareFiles = new ArrayList<ShareFile>();
    for (File file : items) {
      // Only the Drive folder MIME type counts as a directory; calling equals on the constant also
      // gives false for a null MIME type.
      shareFiles.add(new ShareFile(file.getTitle(), file.getId(), null, DRIVE_FOLDER_TYPE.equals(
          file.getMimeType())));
    }

    _listLayout.setVisibility(View.VISIBLE);

    DriveShareListAdapter listAdapter =
        new DriveShareListAdapter(_context, R.layout.conference_annotate_list_item_layout,
            shareFiles);
    _listView.setAdapter(listAdapter);
    _btnActionTrash.setVisibility(View.VISIBLE);
    _btnActionTrash.setBackgroundResource(R.drawable.annotate_back_selector);
    _btnActionTrash.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (_toolbar.currentPathArrayList.isEmpty()) {
          if (_activeList == 4) {
            openGetSaveLocationPopupList();
          } else {
            openFirstPopupList();
          }
        } else {
          _toolbar.loadDriveList(null);
        }
      }
    });

    _btnActionNewShare.setVisibility(View.INVISIBLE);

    _txtListTitle.setText(R.string.title_drive_list);

    _activeList = 1;
  }

  /**
   * Initializes and displays the Box list popup.
   * 
   * @param boxItems - BoxItem list
   */
  public void activateBoxPopup(ArrayList<BoxTypedObject> boxItems) {

    // An empty BoxItem is added as the placeholder; while the list is empty the loop emits
    // ShareFile(null) instead of reading the item's fields.
    if (boxItems.size() == 0) {
      _isPopupEmpty = true;
      boxItems.add(new BoxItem());
    } else {
      _isPopupEmpty = false;
    }

    ArrayList<ShareFile> shareFiles = new ArrayList<ShareFile>();
    for (BoxTypedObject object : boxItems) {
      // Every element must be a BoxItem, because the cast throws otherwise.
      BoxItem item = (BoxItem) object;
      if (_isPopupEmpty) {
        shareFiles.add(new ShareFile(null));
      } else {
        // A row counts as a folder when the item type equals "folder".
        shareFiles.add(new ShareFile(item.getName(), item.getId(), null, item.getType().equals(
            BOX_FOLDER_TYPE)));
      }
    }

    _listLayout.setVisibility(View.VISIBLE);

    BoxShareListAdapter listAdapter =
        new BoxShareListAdapter(_context, R.layout.conference_annotate_list_item_layout, shareFiles);
    _listView.setAdapter(listAdapter);
    _btnActionTrash.setVisibility(View.VISIBLE);
    _btnActionTrash.setBackgroundResource(R.drawable.annotate_back_selector);
    _btnActionTrash.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (_toolbar.currentPathArrayList.isEmpty()) {
          if (_activeList == 4) {
            openGetSaveLocationPopupList();
          } else {
            openFirstPopupList();
          }
        } else {
          _toolbar.loadBoxList(null);
        }
      }
    });

    _btnActionNewShare.setVisibility(View.INVISIBLE);

    _txtListTitle.setText(R.string.title_box_list);

    _activeList = 1;
  }

  /**
   * Display the list of shareFiles shared in a conference.
   * 
   * @param listValues - List of strings
   */
  public void activate(final int popupListType, ArrayList<String> listValues) {
    int emptyListMsg = R.string.folder_empty;

    // An empty list gets the folder-empty message as its only row, or the no-shares message for
    // type 2. For example, type 2 with no values yields the single row no_shares_in_conference
    // with _isPopupEmpty true.
    if (listValues.size() == 0) {
      _isPopupEmpty = true;

      if (popupListType == 2) {
        emptyListMsg = R.string.no_shares_in_conference;
      }

      listValues.add(_context.getResources().getString(emptyListMsg));
    } else {
      _isPopupEmpty = false;
    }

    _listNameValues = listValues;

    _listLayout.setVisibility(View.VISIBLE);
    // Trace: values [a.pdf] become [photo album, Dropbox, Box, local files, Drive, a.pdf]. With no
    // values, the folder-empty row ends up at index 5, and _isPopupEmpty stays true even though
    // the five titles are present.
    if (popupListType == 1) {

      _listNameValues.add(PopupList.PHOTO_POSITION, _context.getResources().getString(
          R.string.title_photo_album_list));
      _listNameValues.add(PopupList.DROPBOX_POSITION, _context.getResources().getString(
          R.string.title_dropbox_list));
      _listNameValues.add(PopupList.BOX_POSITION, _context.getResources().getString(
          R.string.title_box_list));
      _listNameValues.add(PopupList.LOCAL_FILE_POSITION, _context.getResources().getString(
          R.string.title_local_file_list));

      _listNameValues.add(PopupList.DRIVE_POSITION, _context.getResources().getString(
          R.string.title_drive_list));

      firstTrashPageAdapter =
          new ShareSavedFilesAdapter(_context, R.layout.conference_annotate_list_item_layout,
              getShareFileListFromStringList(_listNameValues));
      _listView.setAdapter(firstTrashPageAdapter);
      _btnActionTrash.setVisibility(View.VISIBLE);
      _btnActionNewShare.setVisibility(View.INVISIBLE);
      _txtListTitle.setText(R.string.title_sharefiles_list);
      _txtListSubTitle.setVisibility(View.GONE);

      _activeList = 1;
      _btnActionTrash.setBackgroundResource(R.drawable.annotate_trash_selector);

      if (_buttonLayout != null) {
        _buttonLayout.setVisibility(View.GONE);
      }
      // On this page the back button works as the trash toggle; _trashEnabled is set to false to
      // match the normal trash icon applied above.
      setActionTrashCallback(new OnClickListener() {
        @Override
        public void onClick(View v) {
          setSharefilesTrashMode();
        }
      });
      _trashEnabled = false;

    } else if (popupListType == 4) {

      // The chooser offers the local-files title at index 0; openGetSaveLocationPopupList passes
      // an empty list, so the rows become [local files, folder empty].
      _listNameValues.add(PopupList.SAVEDIR_LOCAL_FILE_POSITION, _context.getResources().getString(
          R.string.title_local_file_list));
      firstTrashPageAdapter =
          new ShareDirectoryAdapter(_context, R.layout.conference_annotate_list_item_layout,
              getShareFileListFromStringList(_listNameValues));
      _listView.setAdapter(firstTrashPageAdapter);
      _btnActionTrash.setVisibility(View.GONE);
      _btnActionNewShare.setVisibility(View.VISIBLE);
      _txtListTitle.setText(R.string.incall_annotate_select_directory);
      _txtListSubTitle.setVisibility(View.VISIBLE);
      _txtListSubTitle.setText(R.string.incall_annotate_select_directory_default);
      _activeList = 4;


      // The new button only logs, through actionNewDirectoryCallback.
      setActionConfNewCallback(actionNewDirectoryCallback);

      // Both the positive and the negative button close the popup through deactivate.
      if (_buttonLayout != null) {
        _buttonLayout.setVisibility(View.VISIBLE);

        _negativeButton.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            deactivate();
          }
        });
        _positiveButton.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            deactivate();
          }
        });
      }
    } else {

      // The adapter receives a copy, so later changes to _listNameValues do not change its rows.
      ArrayList<String> values = new ArrayList<String>();
      for (String value : _listNameValues) {
        values.add(value);
      }
      final NetworkSharesAdapter listAdapter =
          new NetworkSharesAdapter(_context, R.layout.conference_annotate_list_share_layout, values);

      // Carries the last stored watch position into the new adapter.
      listAdapter.setActiveWatchPosition(_activeWatchPosition);

      _listView.setAdapter(listAdapter);
      _btnActionNewShare.setVisibility(View.VISIBLE);
      _btnActionTrash.setVisibility(View.GONE);
      _txtListTitle.setText(R.string.title_confshares_list);
      _txtListSubTitle.setVisibility(View.GONE);

      _activeList = 2;

      if (_buttonLayout != null) {
        _buttonLayout.setVisibility(View.GONE);
      }

      // Clicks on the placeholder row are ignored. Otherwise the toolbar receives the list type,
      // the row text and its position, and then the popup closes.
      _listView.setOnItemClickListener(new OnItemClickListener() {
        @SuppressWarnings("rawtypes")
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {

          if (_isPopupEmpty) {
            return;
          }

          String listText = listAdapter.getItemAtPosition(position);

          _toolbar.listDialogItemSelected(popupListType, listText, position);
          deactivate();
        }
      });
    }
  }

  /**
   * Wraps each string in a name-only ShareFile, keeping order and count.
   */
  public ArrayList<ShareFile> getShareFileListFromStringList(ArrayList<String> values) {
    ArrayList<ShareFile> shareFiles = new ArrayList<ShareFile>();
    for (String value : values) {
      shareFiles.add(new ShareFile(value));
    }

    return shareFiles;
  }

  /**
   * Static, so any code can close the popup, but only after init, since it dereferences the static
   * views. After this, getActiveList reports 0.
   */
  public static void deactivate() {
    _listLayout.setVisibility(View.INVISIBLE);
    _progressBar.setVisibility(View.INVISIBLE);
    _activeList = 0;
  }

  public int getActiveList() {
    return _activeList;
  }

  public void setActionConfNewCallback(OnClickListener callback) {
    _btnActionNewShare.setOnClickListener(callback);
  }

  public void setActionTrashCallback(OnClickListener callback) {
    _btnActionTrash.setOnClickListener(callback);
  }

  /**
   * The Boolean argument is unboxed, so null throws. Showing the progress bar hides both the list
   * and the empty image; hiding it shows both again.
   */
  public void showProgressBar(Boolean show) {
    if (show) {

      _listView.setVisibility(View.INVISIBLE);
      _listEmpty.setVisibility(View.INVISIBLE);
      _progressBar.setVisibility(View.VISIBLE);
    } else {
      _listView.setVisibility(View.VISIBLE);
      _listEmpty.setVisibility(View.VISIBLE);
      _progressBar.setVisibility(View.INVISIBLE);
    }
  }

  View.OnClickListener actionNewDirectoryCallback = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Log.d(TAG, "in actionNewDirectoryCallback");
    }
  };

  /**
   * Toggles trash mode on the source menu. Turning it on swaps the icon and asks the current
   * adapter to redraw its rows; turning it off restores the icon and rebuilds the menu through
   * openFirstPopupList.
   */
  public void setSharefilesTrashMode() {
    if (_trashEnabled) {
      _btnActionTrash.setBackgroundResource(R.drawable.annotate_trash_selector);
      _trashEnabled = false;
      openFirstPopupList();
    } else {
      _btnActionTrash.setBackgroundResource(R.drawable.annotate_trash_removal_selector);
      _trashEnabled = true;
      firstTrashPageAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Takes effect only the next time activate builds the share list.
   */
  public void setActiveWatchPosition(int activePosition) {
    _activeWatchPosition = activePosition;
  }

  /**
   * Adapter for the conference shares. The superclass is built without items, so getCount and
   * getItemAtPosition read the private _items list instead.
   */
  class NetworkSharesAdapter extends ArrayAdapter<String> {
    Context _context;
    int _layoutResourceId;
    private ArrayList<String> _items;
    int _activeWatchPosition;

    public NetworkSharesAdapter(Context context, int layoutResourceId, ArrayList<String> items) {
      super(context, layoutResourceId);
      _context = context;
      _items = items;
      _layoutResourceId = layoutResourceId;

    }

    public String getItemAtPosition(int position) {
      return _items.get(position);
    }

    public void setActiveWatchPosition(int activePosition) {
      _activeWatchPosition = activePosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View row = convertView;

      ViewHolder holder = null;

      // Rows are recycled: a new row is inflated only when convertView is null, and its views are
      // cached in a ViewHolder tag for reuse.
      if (row == null) {
        LayoutInflater inflater =
            (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        row = inflater.inflate(_layoutResourceId, null);

        holder = new ViewHolder();
        holder.txtFileName = (TextView) row.findViewById(R.id.txtListItem);
        holder.imgShareMark = (ImageView) row.findViewById(R.id.imgShareMark);
        row.setTag(holder);
      } else {
        holder = (ViewHolder) row.getTag();
      }

      String fileName = _items.get(position);

      holder.txtFileName.setText(null);

      holder.imgShareMark.setVisibility(View.INVISIBLE);
      // Only the row at the watch position shows the share mark; with the default of -1 no row
      // does.
      if (_activeWatchPosition == position) {
        holder.imgShareMark.setVisibility(View.VISIBLE);
      } else {
        holder.imgShareMark.setVisibility(View.INVISIBLE);
      }

      int paddingTop = holder.txtFileName.getPaddingTop();
      int paddingRight = holder.txtFileName.getPaddingRight();
      int paddingBottom = holder.txtFileName.getPaddingBottom();

      // The placeholder row is centered with zero left padding; real rows get a 22 pixel left
      // indent, and top, right and bottom padding are kept.
      if (_isPopupEmpty) {
        holder.txtFileName.setPadding(0, paddingTop, paddingRight, paddingBottom);
        holder.txtFileName.setGravity(Gravity.CENTER);
      } else {
        holder.txtFileName.setPadding((int) (22), paddingTop, paddingRight, paddingBottom);
      }
      holder.txtFileName.setText(fileName);

      return row;
    }

    @Override
    public int getCount() {
      return _items.size();
    }
  }
}
