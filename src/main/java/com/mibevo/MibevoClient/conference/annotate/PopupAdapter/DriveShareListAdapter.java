/*
 * Fills rows of the Drive file popup in the same way as the other cloud adapters: an empty
 * placeholder, folder rows with a go-to arrow, and file rows with an icon chosen from the name,
 * where image files show a blank icon. Tapping a folder lists it by id, and tapping an image sets
 * it as the annotation image by id and closes the popup. Other files raise an error toast.
 */
package com.mibevo.MibevoClient.conference.annotate.PopupAdapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.conference.annotate.NotifyUser;
import com.mibevo.MibevoClient.conference.annotate.PopupList;
import com.mibevo.MibevoClient.conference.annotate.ViewHolder;
import com.mibevo.MibevoClient.conference.annotate.model.ShareFile;
import com.mibevo.MibevoClient.conference.annotate.tools.ImageWorker;

import java.util.ArrayList;

public class DriveShareListAdapter extends PopupArrayAdapter {
	ImageWorker imageWorker;
    /**
     * Overwritten on every setView call, so it holds whichever entry was bound last, not the row
     * being tapped. The click listener uses the captured entry instead.
     */
    ShareFile shareFile;
	public DriveShareListAdapter(Context context, int layoutResourceId,
			ArrayList<ShareFile> shareList) {
		super(context, layoutResourceId, shareList);
		imageWorker = new ImageWorker(context);
	}

	@Override
	public void setView(int position, final ShareFile entry, ViewHolder viewHolder) {
		this.shareFile= entry;
		// Handle showing Empty when share list is empty
		if (PopupList._isPopupEmpty) {
			// The static empty flag wins over the entry, leaving only the folder-empty text and no
			// click listener.
			viewHolder.txtFileName.setText(_context.getResources().getString(R.string.folder_empty));
			viewHolder.btnMarkDelete.setVisibility(ImageView.INVISIBLE);
			viewHolder.imgShareMark.setVisibility(ImageView.INVISIBLE);
		} else {
			viewHolder.txtFileName.setText(entry.getFileName());
			if (entry.isDirectory()) {
				viewHolder.btnMarkDelete.setVisibility(ImageView.VISIBLE);
				viewHolder.btnMarkDelete.setImageDrawable(_context.getResources().getDrawable(R.drawable.goto_dir));
				viewHolder.imgShareMark.setImageDrawable(_context.getResources().getDrawable(R.drawable.folder_icon));
				viewHolder.imgShareMark.setVisibility(ImageView.VISIBLE);
			} else {
				viewHolder.btnMarkDelete.setVisibility(ImageView.INVISIBLE);
				viewHolder.imgShareMark.setImageDrawable(_context.getResources().getDrawable(
						com.mibevo.MibevoClient.conference.annotate.tools.Tools.getIconFromName(entry.getFileName())));
				viewHolder.imgShareMark.setVisibility(ImageView.VISIBLE);
				if (com.mibevo.MibevoClient.conference.annotate.tools.Tools.isImage(entry.getFileName())) {
					// Image files end with the blank icon, and this method starts no thumbnail
					// load for them.
					viewHolder.imgShareMark.setImageDrawable(_context.getResources().getDrawable(R.drawable.blank_icon));
				}
			}
			viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (entry.isDirectory()) {
						// Navigation passes the entry id rather than its name.
						PopupList._toolbar.loadDriveList(entry.getId());
					} else {
						if (com.mibevo.MibevoClient.conference.annotate.tools.Tools.isImage(entry.getFileName())) {
							PopupList._toolbar.setAnnotationImageFromDrive(entry.getId());
							PopupList.deactivate();
						} else {
							NotifyUser.toast(NotifyUser.TOAST_TOP_RECT, PopupList._toolbar.getActivity(),
									PopupList._toolbar.getActivity().getString(R.string.err_open_file));
						}
					}
				}
			});
		}
	}
}
