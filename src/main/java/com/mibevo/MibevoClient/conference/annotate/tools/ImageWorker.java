/*
 * Loads images into ImageViews off the UI thread, using cache files in the app folders. loadBitmap
 * maps the name and type to a cache file, cancels any task already loading a different path into
 * the same view, shows an AsyncDrawable that links the view to a new BitmapWorkerTask, and starts
 * that task. The task decodes the cache file, first filling it from the image's source when it is
 * missing: a local photo, a saved share, Dropbox or Box. On completion the bitmap is shown only if
 * the view still points at that task, so a reused view never shows an older image.
 */
package com.mibevo.MibevoClient.conference.annotate.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.dropbox.client2.DropboxAPI;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.conference.annotate.ToolbarFragment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import org.apache.commons.io.IOUtils;

public class ImageWorker {
    private static final String TAG = "ImageWorker";

    /**
     * Image type codes. Each selects a cache folder in getFileName, a source-path rule in
     * getOriginalPath and a fill strategy in casheBitmap.
     */
    public static final int SHARES_IMAGE = 0;
    public static final int THUMBNAIL_SHARES_IMAGE = 1;
    public static final int DROPBOX_IMAGE = 2;
    public static final int DROPBOX_CASHE_IMAGE = 3;
    public static final int THUMBNAIL_PHOTO_ALBUM_IMAGE = 4;
    public static final int BOX_CASHE_IMAGE   = 5;

    /**
     * Thumbnail format requested from Box for BOX_CASHE_IMAGE.
     */
    public static final String BOX_THUM_FORMAT  = "png";

    private Context context;
    private Resources resources;
    /**
     * Placeholder shown while a task runs; the shown code never assigns it, so each AsyncDrawable
     * starts with a null bitmap.
     */
    private Bitmap mLoadingBitmap;

    public ImageWorker (Context context) {
        this.context = context;
        resources = context.getResources();
    }

    /**
     * Variant with no source path, for types whose source comes from the name alone, such as
     * THUMBNAIL_SHARES_IMAGE and BOX_CASHE_IMAGE.
     */
    public void loadBitmap(String fileName, ImageView imageView, int type){
        loadBitmap(null, fileName, imageView, type);
    }

    /**
     * Must run on the UI thread, because it sets the drawable and calls AsyncTask.execute. If the
     * view already has a task for the same cache path, nothing new starts, which avoids a
     * duplicate load when a list row is bound again to the same item.
     */
    public void loadBitmap(String originalPath, String fileName, ImageView imageView, int typeImages) {
        BitmapWorkerTask task = null;
        File file = null;
        String localpath = null;

        //generate file
        file = getFileName(fileName, typeImages);
        //if type is not thumbnails
        localpath = getOriginalPath(originalPath, typeImages);

        // Setting the drawable records the task on the view; later loadBitmap calls and
        // onPostExecute read it back through getBitmapWorkerTask.
        if (cancelPotentialWork(file.getPath(), imageView)) {
            task = new BitmapWorkerTask(localpath, file, imageView, context, typeImages);
            AsyncDrawable asyncDrawable = new AsyncDrawable(resources, mLoadingBitmap, task);
            imageView.setImageDrawable(asyncDrawable);
            task.execute(file.getPath());
        }
    }

    //------------------------ inner classes ------------------------------------------------------
    //--------------------------------------------------------------------------------------------
    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        private File file;
        /**
         * Held weakly so a pending task does not keep a discarded view alive.
         */
        private final WeakReference<ImageView> imageViewReference;
        /**
         * Cache path that cancelPotentialWork compares against a new request to decide whether it
         * is the same work.
         */
        public String photoPath ;
        private String originalPath ;
        private int typeImages = -1;
        private Context context = null;

        public BitmapWorkerTask(String originalPath, File pathFile, ImageView imageView, Context context, int typeImages) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.file = pathFile;
            this.photoPath = pathFile.getPath();
            this.originalPath = originalPath;
            this.typeImages = typeImages;
            this.context = context;
        }

        /**
         * Decodes the cache file if it exists, otherwise fills it first. When filling fails the
         * file is deleted, so the second decode returns null and the view keeps its placeholder.
         */
        protected Bitmap doInBackground(String... params) {
            File fileCashe = new File(file.getPath());
            if (fileCashe.exists())
                return FilesManager.getBitmap(file.getPath());
            else {
                casheBitmap();
                return FilesManager.getBitmap(file.getPath());
            }
        }

        /**
         * Writes the cache file for this task's type. Errors are swallowed; each branch deletes
         * the partial file so a later load does not take it as cached.
         */
        private void casheBitmap() {
            BufferedOutputStream bufferedOutputStream = null;
            switch (typeImages) {
                case THUMBNAIL_PHOTO_ALBUM_IMAGE: {
                    try {
                        //Create output streams
                        bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file.getPath()));
                        Bitmap bitmap = null;
                        //Get bitmap
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        // This first pass reads only the photo's dimensions for the log:
                        // decodeFile returns null here and allocates no pixels.
                        opts.inJustDecodeBounds = true;
                        bitmap = BitmapFactory.decodeFile(originalPath, opts);

                        Log.d(TAG, "Photo: " + "height=" + opts.outHeight + ", width=" + opts.outWidth);
                        opts.inJustDecodeBounds = false;

                        int sampleSize = 1;
                        boolean keepTrying = true;

                        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        // Same retry as FilesManager.getBitmap: on each OutOfMemoryError the
                        // sample size doubles, up to 32.
                        while (keepTrying) {
                            try {
                                bitmap = BitmapFactory.decodeFile(originalPath, opts);
                                keepTrying = false;
                            } catch (OutOfMemoryError e) {
                                sampleSize *= 2;
                                if (sampleSize <= 32) {
                                    opts.inSampleSize = sampleSize;
                                    Log.d(TAG, "changing sampleSize to " + sampleSize);
                                } else {
                                    keepTrying = false;
                                    Log.d(TAG, "sampleSize greater than 32, leaving");
                                }
                            }
                        }

                        //Convert before compressing
                        if (bitmap != null) {
                            // Scales to a square of thumbnails_size on both axes, so the aspect
                            // ratio is lost; with a 100-pixel size, a 4000x3000 photo becomes
                            // 100x100.
                            bitmap = Bitmap.createScaledBitmap(
                                    bitmap,
                                    context.getResources().getDimensionPixelSize(R.dimen.thumbnails_size),
                                    context.getResources().getDimensionPixelSize(R.dimen.thumbnails_size),
                                    true);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 90, bufferedOutputStream);
                        }

                        bufferedOutputStream.flush();
                        bufferedOutputStream.close();
                    } catch (Exception e) {
                        IOUtils.closeQuietly(bufferedOutputStream);
                        file.delete();
                    }
                    break;
                }

                case THUMBNAIL_SHARES_IMAGE: {
                    try {
                        //Create output streams
                        bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file.getPath()));
                        //load the share file and scale it to a thumbnail
                        Bitmap bitmap = FilesManager.getBitmap(FilesManager.getSharesFolderPath() + file.getName());
                        // If the share cannot be decoded, bitmap is null, createScaledBitmap
                        // throws, and the catch deletes the cache file.
                        bitmap = Bitmap.createScaledBitmap(
                                bitmap,
                                context.getResources().getDimensionPixelSize(R.dimen.thumbnails_size),
                                context.getResources().getDimensionPixelSize(R.dimen.thumbnails_size),
                                true);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, bufferedOutputStream);
                        bufferedOutputStream.flush();
                        bufferedOutputStream.close();
                    } catch (Exception e) {
                        IOUtils.closeQuietly(bufferedOutputStream);
                        file.delete();
                    }
                    break;
                }

                case DROPBOX_CASHE_IMAGE: {
                    OutputStream outputStream = null;
                    File file = null;
                    // Creates the cache folder if it is missing, because FileOutputStream does not
                    // create parent folders.
                    FilesManager.chackFolder();
                    // This local shadows the field but names the same path, because getFileName
                    // built the field from the Dropbox cache folder and the same name.
                    file = new File(FilesManager.getDropBoxCasheFolderPath() + this.file.getName());
                    try {
                        outputStream = new BufferedOutputStream(new FileOutputStream(file));
                        // Downloads a 64x64 PNG thumbnail of the Dropbox path passed in as
                        // originalPath, using the shared client held by ToolbarFragment.
                        ToolbarFragment.dropbox.getThumbnail(originalPath, outputStream, DropboxAPI.ThumbSize.ICON_64x64,
                                DropboxAPI.ThumbFormat.PNG, null);
                        outputStream.close();
                    } catch (Exception ex) {
                        IOUtils.closeQuietly(outputStream);
                        file.delete();
                    }
                    break;
                }

                case BOX_CASHE_IMAGE: {
                    OutputStream outputStream = null;
                    File file = null;
                    FilesManager.chackFolder();
                    file = new File(FilesManager.getBoxCasheFolderPath() + this.file.getName());
                    try {
                        outputStream = new BufferedOutputStream(new FileOutputStream(file));
                        // Asks Box for a PNG thumbnail under the cache file's name, which is the
                        // fileName given to loadBitmap, and copies the returned stream into the
                        // cache file.
                        IOUtils.copy(
                                ToolbarFragment.boxAndroidClient.getFilesManager()
                                        .getThumbnail(this.file.getName(), BOX_THUM_FORMAT, null)
                                        .getContent(),
                                outputStream);
                        outputStream.close();
                    } catch (Exception ex) {
                        IOUtils.closeQuietly(outputStream);
                        file.delete();
                    }
                    break;
                }
            }

        }


        /**
         * Runs on the UI thread. A cancelled task drops its result. Otherwise the bitmap is set
         * only while the view's drawable still refers to this task, because a newer loadBitmap
         * call on the same view replaces that link.
         */
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap = null;
            }

            if (bitmap != null) {

                if (imageViewReference != null) {
                    ImageView imageView = imageViewReference.get();
                    BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

                    if (this == bitmapWorkerTask && imageView != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        }
    }    //class BitmapWorkerTask

    /**
     * Placeholder drawable that also records which task is loading into its view; the reference is
     * weak, so the drawable does not keep a finished or cancelled task alive.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference =
                    new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }    //class AsyncDrawable


    //--------------------------- private methods -------------------------------------------------
    //--------------------------------------------------------------------------------------------
    private File getFileName(String fileName, int mode) {
        File fileItem = null;

        // Chooses the cache file for each type. THUMBNAIL_SHARES_IMAGE uses the first line of a
        // share description, e.g. share7.png from a list entry; the other cached types use the
        // name as given. SHARES_IMAGE, DROPBOX_IMAGE and any unknown type give null.
        switch (mode) {
            case SHARES_IMAGE :
                fileItem = null;
                break;

            case THUMBNAIL_SHARES_IMAGE :
                fileItem = new File(FilesManager.getThumbnailSharesFolderPath() + FilesManager.getShareNameFromDescription(fileName));
                break;

            case DROPBOX_IMAGE :
                fileItem = null;
                break;

            case DROPBOX_CASHE_IMAGE :
                fileItem = new File(FilesManager.getDropBoxCasheFolderPath() + fileName);
                break;

            case THUMBNAIL_PHOTO_ALBUM_IMAGE :
                fileItem = new File(FilesManager.getThumbnailPhotoAlbumFolderPath() + fileName);
                break;

            case BOX_CASHE_IMAGE :
                fileItem = new File(FilesManager.getBoxCasheFolderPath() + fileName);
                break;
        }

        return fileItem;
    }

    private String getOriginalPath(String localpath, int mode) {
        String returnData = null;

        // Only DROPBOX_CASHE_IMAGE and THUMBNAIL_PHOTO_ALBUM_IMAGE keep the caller's source path,
        // since only their fill steps read originalPath; every other type, BOX_CASHE_IMAGE
        // included, gets null.
        switch (mode) {
            case SHARES_IMAGE :
                returnData = null;
                break;

            case THUMBNAIL_SHARES_IMAGE :
                returnData = null;
                break;

            case DROPBOX_IMAGE :
                returnData = null;
                break;

            case DROPBOX_CASHE_IMAGE :
                returnData = localpath;
                break;

            case THUMBNAIL_PHOTO_ALBUM_IMAGE :
                returnData = localpath;
                break;
        }

        return returnData;
    }

    /**
     * Returns true when a new task should start. A task already running for the same path is left
     * alone and false is returned; a task for another path is cancelled with interruption, and
     * onPostExecute later drops its result.
     */
    private static boolean cancelPotentialWork(String path, ImageView imageView) {
        BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final String bitmapPath = bitmapWorkerTask.photoPath;
            if (path.equals(bitmapPath)) {
                return false;
            } else {
                bitmapWorkerTask.cancel(true);
            }
        }
        return true;
    }

    /**
     * Reads the task back from the view's AsyncDrawable. Gives null for a null view, for a view
     * showing any other drawable, or when the task has already been collected.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof  AsyncDrawable) {
                final  AsyncDrawable asyncDrawable =  (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

}
