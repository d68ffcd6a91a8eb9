/*
 * Fills rows of the local file and photo album popup. The directory check comes before the static
 * empty flag, so folder entries always show as folders; only non-folder entries check the flag to
 * choose between a file row and the empty placeholder. Taps on folders list either the photo album
 * or local files, depending on the static album flag. Taps on images pass the file path to the
 * toolbar and close the popup.
 */
package com.mibevo.MibevoClient.conference.annotate.PopupAdapter;

import android.content.Context;
import android.view.View;

import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.conference.annotate.NotifyUser;
import com.mibevo.MibevoClient.conference.annotate.PopupList;
import com.mibevo.MibevoClient.conference.annotate.ViewHolder;
import com.mibevo.MibevoClient.conference.annotate.model.ShareFile;
import com.mibevo.MibevoClient.conference.annotate.tools.ImageWorker;

import java.util.ArrayList;

public class LocalAndPhotoListAdapter extends PopupArrayAdapter {
	private ImageWorker imageWorker;

	public LocalAndPhotoListAdapter(Context context, int layoutResourceId,
			ArrayList<ShareFile> shareList) {
		super(context, layoutResourceId, shareList);
		imageWorker = new ImageWorker(context);
	}

	@Override
	void setView(int position, final ShareFile shareFile, ViewHolder viewHolder) {
		// The folder branch leaves imgShareMark visibility alone and relies on the base getView
		// having just made it visible.
		if (shareFile.isDirectory()) {
			viewHolder.btnMarkDelete.setVisibility(View.VISIBLE);
			viewHolder.btnMarkDelete.setImageDrawable(_context.getResources().getDrawable(R.drawable.goto_dir));
			viewHolder.imgShareMark.setImageDrawable(_context.getResources().getDrawable(R.drawable.folder_icon));
		} else if(!PopupList._isPopupEmpty){
			viewHolder.btnMarkDelete.setVisibility(View.INVISIBLE);
			viewHolder.imgShareMark.setImageDrawable(_context.getResources().getDrawable(R.drawable.blank_icon));
			if(com.mibevo.MibevoClient.conference.annotate.tools.Tools.isImage(shareFile.getFileName())) {
				// Thumbnails are read from the file's path, with the file name passed alongside
				// and the photo album thumbnail kind.
				imageWorker.loadBitmap(shareFile.getFilePath(), shareFile.getFileName(), viewHolder.imgShareMark,ImageWorker.THUMBNAIL_PHOTO_ALBUM_IMAGE);
			} else {
				viewHolder.imgShareMark.setImageDrawable(_context.getResources().getDrawable(
						com.mibevo.MibevoClient.conference.annotate.tools.Tools.getIconFromName(shareFile.getFileName())));
			}
		} else {
			viewHolder.imgShareMark.setVisibility(View.INVISIBLE);
			viewHolder.btnMarkDelete.setVisibility(View.INVISIBLE);
			viewHolder.txtFileName.setText(_context.getResources().getString(R.string.folder_empty));
		}
		viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (shareFile.isDirectory()) {
					if (PopupList._isPhotoAlbum) {
                        PopupList._toolbar.loadPhotoList(shareFile.getFileName());
					} else {
						PopupList._toolbar.loadLocalFileList(shareFile.getFileName());
					}
				} else {
					// Tapping the empty placeholder does nothing.
					if(!PopupList._isPopupEmpty){
						if (com.mibevo.MibevoClient.conference.annotate.tools.Tools.isImage(shareFile.getFileName())) {
							// Images from both the album and the local listing go through the same
							// photo album setter with the full path.
							PopupList._toolbar.setImageFromPhotoAlbum(shareFile.getFilePath());
							PopupList.deactivate();
						} else {
							NotifyUser.toast(NotifyUser.TOAST_TOP_RECT,PopupList._toolbar.getActivity(),
									PopupList._toolbar.getActivity().getString(R.string.err_open_file));
						}
					}
				}
			}
		});
	}
}
