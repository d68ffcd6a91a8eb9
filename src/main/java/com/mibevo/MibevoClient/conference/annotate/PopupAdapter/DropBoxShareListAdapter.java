/*
 * Fills rows of the Dropbox file popup: an empty placeholder, folder rows with a go-to arrow, and
 * file rows with a name-based icon. Unlike the id-based adapters, it works with paths. An image
 * thumbnail is loaded from the toolbar's current path plus the file name. Taps open folders or
 * choose images by name, and the popup closes after an image is picked, while other files raise an
 * error toast.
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

public class DropBoxShareListAdapter extends PopupArrayAdapter {

	ImageWorker imageWorker;
	public DropBoxShareListAdapter(Context context, int layoutResourceId, ArrayList<ShareFile> shareList) {
		super(context, layoutResourceId, shareList);
		imageWorker = new ImageWorker(context);
	}

	@Override
	public void setView(int position, final ShareFile shareFile, ViewHolder viewHolder) {
		// Handle showing Empty when share list is empty
		if(PopupList._isPopupEmpty) {
			viewHolder.txtFileName.setText(_context.getResources().getString(R.string.folder_empty));
			viewHolder.btnMarkDelete.setVisibility(ImageView.INVISIBLE);
			viewHolder.imgShareMark.setVisibility(ImageView.INVISIBLE);
		}
		else {
			viewHolder.txtFileName.setText(shareFile.getFileName());

			if (shareFile.isDirectory()) {
				// Folder View
				viewHolder.btnMarkDelete.setVisibility(ImageView.VISIBLE);
				viewHolder.btnMarkDelete.setImageDrawable(_context.getResources().getDrawable(
						R.drawable.goto_dir));
				viewHolder.imgShareMark.setImageDrawable(_context.getResources().getDrawable(
						R.drawable.folder_icon));
				viewHolder.imgShareMark.setVisibility(ImageView.VISIBLE);
			} else {
				viewHolder.btnMarkDelete.setVisibility(ImageView.INVISIBLE);
				viewHolder.imgShareMark.setImageDrawable(_context.getResources().getDrawable(
							com.mibevo.MibevoClient.conference.annotate.tools.Tools.getIconFromName(shareFile.getFileName())));
				viewHolder.imgShareMark.setVisibility(ImageView.VISIBLE);
				if (com.mibevo.MibevoClient.conference.annotate.tools.Tools.isImage(shareFile.getFileName())) {
					viewHolder.imgShareMark.setImageDrawable(_context.getResources().getDrawable(R.drawable.blank_icon));

					// The path is rebuilt from the toolbar's current path list at bind time, so
					// that list must describe the folder being shown. For a list that builds to
					// "/photos" and a file "a.jpg", the result is "/photos/a.jpg".
					String filePath = PopupList._toolbar.buildPathFromArrayList(
										PopupList._toolbar.currentPathArrayList) + "/" + shareFile.getFileName();

					// Both the path and the id go to the worker, together with the Dropbox cache
					// kind.
					imageWorker.loadBitmap(filePath, shareFile.getId(), viewHolder.imgShareMark,ImageWorker.DROPBOX_CASHE_IMAGE);
				}
			}
			viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (shareFile.isDirectory()) {
						// Passes the name, not the id, consistent with the path-based thumbnail
						// lookup above.
						PopupList._toolbar.loadDropboxList(shareFile.getFileName());
					} else {
						if (com.mibevo.MibevoClient.conference.annotate.tools.Tools.isImage(shareFile.getFileName())) {
							PopupList._toolbar.setAnnotationImageFromDropBox(shareFile.getFileName());
                            PopupList.deactivate();
					    } else {
							NotifyUser.toast(NotifyUser.TOAST_TOP_RECT,PopupList._toolbar.getActivity(),
										PopupList._toolbar.getActivity().getString(R.string.err_open_file));
						}
					}
				}
			});
		}
	}
}
