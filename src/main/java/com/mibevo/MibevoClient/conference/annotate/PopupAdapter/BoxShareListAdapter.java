/*
 * Fills each row of a cloud file popup with one of three states: an empty-folder placeholder, a
 * folder row with a go-to arrow, or a file row with a type icon. Image files get a blank icon and
 * then an asynchronous thumbnail from ImageWorker, keyed by file id. Taps go through the static
 * PopupList toolbar: folders are opened by id, images are chosen as the annotation image and the
 * popup is closed, and other files show an error toast.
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

public class BoxShareListAdapter extends PopupArrayAdapter {
	ImageWorker imageWorker;

	public BoxShareListAdapter(Context context, int layoutResourceId,
			ArrayList<ShareFile> shareList) {
		super(context, layoutResourceId, shareList);
		imageWorker = new ImageWorker(context);
	}

	@Override
	public void setView(int position, final ShareFile shareFile,
			ViewHolder viewHolder) {
		// Handle showing Empty when share list is empty
		if (PopupList._isPopupEmpty) {
			viewHolder.txtFileName.setText(_context.getResources().getString(
					R.string.folder_empty));
			viewHolder.btnMarkDelete.setVisibility(ImageView.INVISIBLE);
			viewHolder.imgShareMark.setVisibility(ImageView.INVISIBLE);
		} else {
			viewHolder.txtFileName.setText(shareFile.getFileName());
			if (shareFile.isDirectory()) {
				viewHolder.btnMarkDelete.setVisibility(ImageView.VISIBLE);
				viewHolder.btnMarkDelete.setImageResource(R.drawable.goto_dir);
				viewHolder.imgShareMark.setImageResource(R.drawable.folder_icon);
				viewHolder.imgShareMark.setVisibility(ImageView.VISIBLE);
			} else {
				viewHolder.btnMarkDelete.setVisibility(ImageView.INVISIBLE);
				viewHolder.imgShareMark.setImageResource(com.mibevo.MibevoClient.conference.annotate.tools.Tools
						.getIconFromName(shareFile.getFileName()));
				viewHolder.imgShareMark.setVisibility(ImageView.VISIBLE);
				if (com.mibevo.MibevoClient.conference.annotate.tools.Tools.isImage(shareFile
						.getFileName())) {
					// The blank icon replaces the type icon set above, so a recycled row does not
					// show another file's picture while the thumbnail loads.
					viewHolder.imgShareMark
							.setImageResource(R.drawable.blank_icon);
					String filePath = shareFile.getId();
					imageWorker.loadBitmap(filePath, viewHolder.imgShareMark, ImageWorker.BOX_CASHE_IMAGE);
				}
			}
			// The listener is replaced on every bind because rows are recycled, and it captures
			// this call's shareFile.
			viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (shareFile.isDirectory()) {
						PopupList._toolbar.loadBoxList(shareFile.getId());
					} else {
						if (com.mibevo.MibevoClient.conference.annotate.tools.Tools
								.isImage(shareFile.getFileName())) {
							PopupList._toolbar.setAnnotationImageFromBox(shareFile
									.getId());
							PopupList.deactivate();
						} else {
							NotifyUser.toast(
									NotifyUser.TOAST_TOP_RECT,
									PopupList._toolbar.getActivity(),
									PopupList._toolbar.getActivity().getString(
											R.string.err_open_file));
						}
					}
				}
			});
		}
	}
}
