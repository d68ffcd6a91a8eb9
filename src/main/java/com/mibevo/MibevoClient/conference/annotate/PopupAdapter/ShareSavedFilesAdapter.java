/*
 * Binds the rows of the popup that lists saved share files. Fixed source rows (photos, Dropbox,
 * Box, local folder, Drive) sit at positions defined by PopupList, followed by file rows whose
 * thumbnails ImageWorker loads. setView reads PopupList's static _trashEnabled and _isPopupEmpty
 * flags at bind time, so rows follow the mode in force when they were last bound. Two listeners
 * are set. The small button on cloud and file rows opens the entry, or in trash mode it revokes a
 * service's authorization or deletes the file through FilesManager and removes the row from
 * PopupList._listView. Outside trash mode, a row tap reports code 1 to the toolbar.
 */
package com.mibevo.MibevoClient.conference.annotate.PopupAdapter;

import android.content.Context;
import android.view.View;

import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.conference.annotate.PopupList;
import com.mibevo.MibevoClient.conference.annotate.ViewHolder;
import com.mibevo.MibevoClient.conference.annotate.model.ShareFile;
import com.mibevo.MibevoClient.conference.annotate.tools.FilesManager;
import com.mibevo.MibevoClient.conference.annotate.tools.ImageWorker;

import java.util.ArrayList;

public class ShareSavedFilesAdapter extends PopupArrayAdapter {

    /**
     * Loads thumbnails for file rows; it is created once with the adapter's context.
     */
    private ImageWorker imageWorker;

    public ShareSavedFilesAdapter(Context context, int resourceId, ArrayList<ShareFile> items) {
        super(context, resourceId, items);
        imageWorker = new ImageWorker(context);
    }

    @Override
    public void setView(final int position, final ShareFile shareFile, final ViewHolder holder) {
        // The photos row keeps the arrow in both modes, and its button gets no listener below, so
        // it has no trash action.
        if(position == PopupList.PHOTO_POSITION) {
            holder.btnMarkDelete.setVisibility(View.VISIBLE);
            holder.btnMarkDelete.setImageDrawable(_context.getResources().getDrawable(R.drawable.goto_dir));
            holder.imgShareMark.setImageDrawable(_context.getResources().getDrawable(R.drawable.photos));
        }
        else if(position == PopupList.DROPBOX_POSITION) {
            holder.imgShareMark.setImageDrawable(_context.getResources().getDrawable(R.drawable.dropbox));
            holder.btnMarkDelete.setVisibility(View.VISIBLE);
            if(PopupList._trashEnabled)
                    holder.btnMarkDelete.setImageDrawable(_context.getResources().getDrawable(R.drawable.x));
                else
                    holder.btnMarkDelete.setImageDrawable(_context.getResources().getDrawable(R.drawable.goto_dir));
        }
        else if(position == PopupList.BOX_POSITION) {
            holder.imgShareMark.setImageDrawable(_context.getResources().getDrawable(R.drawable.box));
            holder.btnMarkDelete.setVisibility(View.VISIBLE);
            if(PopupList._trashEnabled)
                holder.btnMarkDelete.setImageDrawable(_context.getResources().getDrawable(R.drawable.x));
            else
                holder.btnMarkDelete.setImageDrawable(_context.getResources().getDrawable(R.drawable.goto_dir));
        }
        else if(position == PopupList.LOCAL_FILE_POSITION) {
            // The local folder row, like the photos row, always shows the arrow; the listener test
            // below skips its button.
            holder.btnMarkDelete.setVisibility(View.VISIBLE);
            holder.btnMarkDelete.setImageDrawable(_context.getResources().getDrawable(R.drawable.goto_dir));
            holder.imgShareMark.setImageDrawable(_context.getResources().getDrawable(R.drawable.folder_icon));
        }
        else if(position == PopupList.DRIVE_POSITION) {
            // The Drive row follows the same arrow-or-cross rule as the other cloud rows.
            holder.imgShareMark.setImageDrawable(_context.getResources().getDrawable(R.drawable.drive));
            holder.btnMarkDelete.setVisibility(View.VISIBLE);
            if(PopupList._trashEnabled)
                holder.btnMarkDelete.setImageDrawable(_context.getResources().getDrawable(R.drawable.x));
            else
                holder.btnMarkDelete.setImageDrawable(_context.getResources().getDrawable(R.drawable.goto_dir));
        }
        else {
            // While the popup is empty, rows past LAST_POSITION are blanks with both images
            // hidden.
            if(PopupList._isPopupEmpty && position > PopupList.LAST_POSITION){
                holder.imgShareMark.setVisibility(View.INVISIBLE);
                holder.btnMarkDelete.setVisibility(View.INVISIBLE);
            }
            else {
                // Saved file rows show the delete cross only in trash mode.
                if(PopupList._trashEnabled){
                    holder.btnMarkDelete.setVisibility(View.VISIBLE);
                    holder.btnMarkDelete.setImageDrawable(_context.getResources().getDrawable(R.drawable.x));
                }
                else{
                    holder.btnMarkDelete.setVisibility(View.INVISIBLE);
                }
                // The blank icon is set before the load so that a recycled row does not flash the
                // previous file's thumbnail.
                holder.imgShareMark.setImageDrawable(_context.getResources().getDrawable(R.drawable.blank_icon));
                imageWorker.loadBitmap(shareFile.getFileName(), holder.imgShareMark, ImageWorker.THUMBNAIL_SHARES_IMAGE);
            }
        }
        // The listener is cleared first because a recycled row view may still hold a listener from
        // a cloud or file row, and the rows skipped by the test below must end up with none.
        holder.btnMarkDelete.setOnClickListener(null);
        // For example, the photos row fails the first test and the local folder row fails the
        // second, so for both the button stays inert; every other row gets a listener.
        if(position > PopupList.PHOTO_POSITION && position != PopupList.LOCAL_FILE_POSITION) {
            holder.btnMarkDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Out of trash mode it is the go-to-directory button, which opens the row as a
                    // tap on it does. In trash mode, on a cloud row, it removes that service's
                    // authorization instead of deleting a file.
                    if(!PopupList._trashEnabled)
                        PopupList._toolbar.listDialogItemSelected(1, shareFile.getFileName(), position);
                    else if(position == PopupList.DROPBOX_POSITION)
                        PopupList._toolbar.dropboxDisableAuth();
                    else if(position == PopupList.BOX_POSITION)
                        PopupList._toolbar.boxDisableAuth();
                    else if(position == PopupList.DRIVE_POSITION)
                        PopupList._toolbar.driveDisableAuth();
                    else{
                        // The file is deleted from storage first, then the row at the position
                        // captured at bind time is dropped from the list.
                        FilesManager.deleteFile(shareFile.getFileName());
                        PopupList._listView.removeItem(position);
                    }
                }
            });
        }
        // In trash mode the row click listener is cleared here.
        if(!PopupList._trashEnabled) {
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While the popup is empty, taps on blank rows past LAST_POSITION do nothing.
                    if (position > PopupList.LAST_POSITION && PopupList._isPopupEmpty)
                        return;
                    PopupList._toolbar.listDialogItemSelected(1, shareFile.getFileName(), position);
                    // Rows up to LAST_POSITION, the source rows, leave the popup open after the
                    // toolbar call; saved file rows close it.
                    if (position > PopupList.LAST_POSITION)
                        PopupList.deactivate();
                }
            });
        }
        else {
            holder.view.setOnClickListener(null);
        }
    }

}
