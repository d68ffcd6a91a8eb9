/*
 * Binds the rows of a popup list of shared files in a directory view. There is a fixed folder row
 * at SAVEDIR_LOCAL_FILE_POSITION, blank rows once the popup is empty, and file rows whose
 * thumbnails ImageWorker loads. setView reads PopupList's static _trashEnabled and _isPopupEmpty
 * flags each time a row is bound, so a row's look and click behaviour follow the mode at bind
 * time. Tapping a row reports it to PopupList._toolbar with code 4, and file rows past the folder
 * row also close the popup.
 */
package com.mibevo.MibevoClient.conference.annotate.PopupAdapter;

import android.content.Context;
import android.view.View;

import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.conference.annotate.PopupList;
import com.mibevo.MibevoClient.conference.annotate.ViewHolder;
import com.mibevo.MibevoClient.conference.annotate.model.ShareFile;
import com.mibevo.MibevoClient.conference.annotate.tools.ImageWorker;

import java.util.ArrayList;

public class ShareDirectoryAdapter extends PopupArrayAdapter {

    /**
     * Loads file thumbnails into the row image views; one is built per adapter from the adapter's
     * context.
     */
    private ImageWorker imageWorker;

    public ShareDirectoryAdapter(Context context, int resourceId, ArrayList<ShareFile> items) {
        super(context, resourceId, items);
        imageWorker = new ImageWorker(context);
    }

    @Override
    public void setView(final int position, final ShareFile shareFile, final ViewHolder holder) {
        // The folder row shows the goto_dir arrow and the folder icon in both modes, trash or not.
        if (position == PopupList.SAVEDIR_LOCAL_FILE_POSITION) {
            holder.btnMarkDelete.setVisibility(View.VISIBLE);
            holder.btnMarkDelete.setImageDrawable(_context.getResources().getDrawable(R.drawable.goto_dir));
            holder.imgShareMark.setImageDrawable(_context.getResources().getDrawable(R.drawable.folder_icon));
        }
        else if(PopupList._isPopupEmpty && position > PopupList.LAST_POSITION){
            // While the popup is empty, rows past LAST_POSITION are blanks: both images are
            // hidden, so the row shows nothing.
            holder.imgShareMark.setVisibility(View.INVISIBLE);
            holder.btnMarkDelete.setVisibility(View.INVISIBLE);
        }
        else {
            // File rows show the delete cross only in trash mode.
            if (PopupList._trashEnabled) {
                holder.btnMarkDelete.setVisibility(View.VISIBLE);
                holder.btnMarkDelete.setImageDrawable(_context.getResources().getDrawable(R.drawable.x));
            } else {
                holder.btnMarkDelete.setVisibility(View.INVISIBLE);
            }
            // The blank icon is set first so that a recycled row does not keep the previous file's
            // thumbnail while the new one loads.
            holder.imgShareMark.setImageDrawable(_context.getResources().getDrawable(R.drawable.blank_icon));
            imageWorker.loadBitmap(shareFile.getFileName(), holder.imgShareMark, ImageWorker.THUMBNAIL_SHARES_IMAGE);
        }
        // In trash mode the row click listener is cleared here.
        if(!PopupList._trashEnabled) {
            // The listener captures this bind's position and shareFile, so a recycled row always
            // reports the file it was last bound to.
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While the popup is empty, taps on any row past the folder row are ignored.
                    if (position > PopupList.SAVEDIR_LOCAL_FILE_POSITION && PopupList._isPopupEmpty)
                        return;
                    PopupList._toolbar.listDialogItemSelected(4,shareFile.getFileName(),position);
                    // A tap on the folder row leaves the popup open; file rows close it after the
                    // toolbar is notified.
                    if (position > PopupList.SAVEDIR_LOCAL_FILE_POSITION)
                        PopupList.deactivate();
                }
            });
        } else {
            holder.view.setOnClickListener(null);
        }
    }
}
