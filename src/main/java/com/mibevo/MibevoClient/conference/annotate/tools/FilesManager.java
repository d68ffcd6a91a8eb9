/*
 * Keeps the app's working folders under external storage and moves annotation shares in and out of
 * them. Every folder getter rebuilds its File from getAppFolder on each call, so nothing is
 * cached, and a directory exists only after createSharesFolder or chackFolder has run.
 * createSharesFolder must come before saveShareBitmap, which checks for the shares folder and
 * reports back through a toast. getShareFilesList later lists saved shares as description strings,
 * and the remaining methods take the file name from the first line of such a description to open
 * or delete the share and its thumbnail.
 */
package com.mibevo.MibevoClient.conference.annotate.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.conference.Conference;
import com.mibevo.MibevoClient.conference.annotate.NotifyUser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class FilesManager {
    public static final String APPLICATION_FOLDER = "/.vidyoslate";

    public static final String SHARES_FOLDER = "/shares/";
    public static final String THUMBNAIL_SHARES_FOLDER = "/thum_shares/";
    public static final String DROPBOX_FOLDER = "/dropbox/";
    public static final String DROPBOX_CASHE_FOLDER = "/dropbox_cache/";
    public static final String THUMBNAIL_PHOTO_ALBUM_FOLDER = "/thum_photo_album/";
    public static final String BOX_FOLDER = "/box/";
    public static final String BOX_CASHE_FOLDER = "/box_cache/";
    public static final String DRIVE_FOLDER = "/drive/";

    public static final String DATETIME_FORMAT = "MM/dd/yy, hh:mm aaa";
    private static final String TAG = "FilesManager";

    /**
     * Result codes passed from the background save to onPostExecute, which maps each one to a
     * toast.
     */
    private static final int PROGRESS_CANNOT_SAVE = -1;
    private static final int PROGRESS_SAVED = 0;
    private static final int PROGRESS_NO_SHARES_FOLDER = -2;

    /**
     * Carries the Context through AsyncTask.execute, so the background step can read preferences
     * and resources and the post step can show toasts.
     */
    private static class SaveShareArguments {
        public SaveShareArguments(Context context) {
            this.context = context;
        }
        public Context context;
    }


    /**
     * Writes the bitmap three times on a background thread: a full PNG in the shares folder, a
     * square PNG thumbnail with the same name in the thumbnail folder, and a JPEG copy in the
     * public DCIM folder that is then handed to the media scanner. The counter in AppPreferences
     * advances only after all three writes succeed, so a failed save reuses the same name next
     * time. The context must be a Conference, because onPostExecute casts it to one.
     */
    public static void saveShareBitmap(Bitmap share, Context context) {
        new AsyncTask<SaveShareArguments, Integer, Integer>() {
            private Context context;

            @Override
            protected Integer doInBackground(SaveShareArguments... params) {
                // Kept in a field because onPostExecute, which runs later on the UI thread, needs
                // it for the toast.
                context = params[0].context;

                //shares folder must already exist
                if (!getSharesFolder().exists())
                    return PROGRESS_NO_SHARES_FOLDER;



                //get app prefs
                AppPreferences appPreferences = new AppPreferences(context);

                //set unique name
                int counter = appPreferences.getSharefilesCounter();
                String filePrefix = appPreferences.getFilePrefix();
                // With prefix "share" and counter 7, this gives share7.png for both the share and
                // its thumbnail, and share7.jpg in DCIM.
                String filename = filePrefix + String.valueOf(counter) + ".png";
                String fullFileName = FilesManager.getSharesFolderPath() + filename;
                String fullFileName_thum = FilesManager.getThumbnailSharesFolderPath() + filename;
                String jpg_filename = filePrefix + String.valueOf(counter) + ".jpg";
                File gallery_album = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                File file = new File(gallery_album, jpg_filename);


                BufferedOutputStream bufferedOutputStream = null;
                FileOutputStream fOut = null;
                try {
                    //save file
                    //create output streams
                    bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(fullFileName));
                    //save file
                    share.compress(Bitmap.CompressFormat.PNG, 90, bufferedOutputStream);
                    // Closed here before the variable is reused for the thumbnail stream, because
                    // the catch block can only close the last stream assigned to it.
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();

                    //save thumbnail
                    bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(fullFileName_thum));
                    //save file
                    Bitmap mini = ThumbnailUtils.extractThumbnail(
                            share,
                            context.getResources().getDimensionPixelSize(R.dimen.thumbnails_size),
                            context.getResources().getDimensionPixelSize(R.dimen.thumbnails_size));
                    // The quality argument is ignored for PNG, which is lossless; extractThumbnail
                    // centre-crops the share to a square of thumbnails_size pixels.
                    mini.compress(Bitmap.CompressFormat.PNG, 90, bufferedOutputStream);
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();

                    //save file
                    gallery_album.mkdirs();
                    // DCIM is created with mkdirs first in case it is missing; that result is not
                    // checked, so a failure shows up as an exception when this stream opens.
                    fOut = new FileOutputStream(file);
                    share.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
                    fOut.flush();
                    fOut.close();
                    // Registers the JPEG with the media store so gallery apps can see it; the
                    // callback only logs the scanned path and URI.
                    MediaScannerConnection.scanFile(context,
                            new String[] { file.toString() }, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {
                                    Log.d("ExternalStorage", "Scanned " + path + ":");
                                    Log.d("ExternalStorage", "-> uri=" + uri);
                                }
                            });

                }
                catch (Exception e)  {
                    // Any failure in the three writes lands here: both streams are closed quietly,
                    // files already written stay in place, and the counter is not advanced.
                    IOUtils.closeQuietly(bufferedOutputStream);
                    IOUtils.closeQuietly(fOut);
                    return PROGRESS_CANNOT_SAVE;
                }

                //increase counter
                counter++;
                // Persisting counter + 1 gives the next save a fresh name, e.g. share8 after
                // share7.
                appPreferences.setSharefilesCounter(counter);

                //done
                return PROGRESS_SAVED;
            }

            // Runs on the UI thread and turns the result code into a toast; the success text comes
            // from a string resource.
            protected void onPostExecute(Integer state) {
                final Conference conference = (Conference)context;
                switch (state) {

                    case PROGRESS_CANNOT_SAVE:
                        NotifyUser.toast(NotifyUser.TOAST_CENTER_RECT, this.context, "Cannot save file!!!");
                        break;

                    case PROGRESS_SAVED:
                        NotifyUser.toast(NotifyUser.TOAST_CENTER_RECT, this.context, this.context.getResources().getString(R.string.info_sharefile_saved));
                        break;

                    case PROGRESS_NO_SHARES_FOLDER:
                        NotifyUser.toast(NotifyUser.TOAST_CENTER_RECT, this.context, "No Shares Folder found!!!");
                        break;
                }
            }

        }.execute(new SaveShareArguments(context));
    }


    /**
     * Builds display strings for the PNG files in the shares folder, newest first, each as the
     * name, a newline, four tabs and the modification time in DATETIME_FORMAT.
     * getShareNameFromDescription takes the name back out by splitting on that newline. Returns an
     * empty list when the folder cannot be listed.
     */
    public static ArrayList<String> getShareFilesList() {
        ArrayList<String> filelist = new ArrayList<String>();
        String type = "";
        String name = "";

        //get files
        File[] files = getSharesFolder().listFiles();
        // listFiles returns null when the folder is missing or cannot be read.
        if (files == null) return filelist;

        //sort by modified time
        Arrays.sort( files, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR );

        // The comparator sorts oldest first, so walking the array backwards yields newest first.
        for (int i = (files.length - 1); i >= 0; i--) {
            if (files[i].isFile()) {
                name = files[i].getName();
                // Takes the text after the last dot, so share7.png gives png; a name without a dot
                // yields the whole name, because lastIndexOf returns -1.
                type = name.substring(name.lastIndexOf(".")+1,name.length());
                if (type.compareTo("png") == 0) {
                    filelist.add(name + "\n\t\t\t\t" +
                            (String) DateFormat.format(DATETIME_FORMAT, new java.sql.Date(files[i].lastModified())));
                }
            }
        }

        return filelist;
    }

    /**
     * Creates the folder tree used for shares and cloud downloads, and empties the Dropbox, Box
     * and Drive folders when they already exist, so no download survives a call. mkdir makes only
     * one level, so the app folder has to be created before its children, as this order does. The
     * cache folders are not touched, and IO errors while cleaning are ignored.
     */
    public static void createSharesFolder() {
        if (!getAppFolder().exists())
            getAppFolder().mkdir();

        if (!getSharesFolder().exists())
            getSharesFolder().mkdir();

        if (!getThumbnailSharesFolder().exists())
            getThumbnailSharesFolder().mkdir();

        if (!getThumbnailPhotoAlbumFolder().exists())
            getThumbnailPhotoAlbumFolder().mkdir();

        if (!getDropBoxFolder().exists())
            getDropBoxFolder().mkdir();
        else
            try {
                FileUtils.cleanDirectory(getDropBoxFolder());
            }catch(IOException e){}

        if (!getBoxFolder().exists())
            getBoxFolder().mkdir();
        else
            try {
                FileUtils.cleanDirectory(getBoxFolder());
            }catch(IOException e){}

        if (!getDriveFolder().exists())
            getDriveFolder().mkdir();
        else
            try {
                FileUtils.cleanDirectory(getDriveFolder());
            }catch(IOException e){}
    }

    /**
     * Creates any missing cloud and cache folders without deleting anything. Unlike
     * createSharesFolder, it leaves the shares and thumbnail folders alone; the cloud thumbnail
     * caching calls it before writing each file.
     */
    public static void chackFolder() {
        if (!getAppFolder().exists())
            getAppFolder().mkdir();

        if (!getDropBoxFolder().exists())
            getDropBoxFolder().mkdir();

        if (!getDropBoxCasheFolder().exists())
            getDropBoxCasheFolder().mkdir();

        if (!getBoxFolder().exists())
            getBoxFolder().mkdir();

        if (!getBoxCasheFolder().exists())
            getBoxCasheFolder().mkdir();

        if (!getDriveFolder().exists())
            getDriveFolder().mkdir();
    }

    /**
     * Root of every other folder path: the external storage root plus /.vidyoslate.
     */
    public static File getAppFolder() {
        return new File(Environment.getExternalStorageDirectory().getPath() + FilesManager.APPLICATION_FOLDER);
    }

    private static File getDriveFolder() {
        return new File(getAppFolder().getPath() + FilesManager.DRIVE_FOLDER);
    }

    public static String getDriveFolderPath() {
        // The path forms add a trailing separator, so callers can append a file name directly.
        return getDriveFolder().getPath()+File.separator;
    }

    private static File getDropBoxFolder() {
        return new File(getAppFolder().getPath() + FilesManager.DROPBOX_FOLDER);
    }
    public static String getDropBoxFolderPath() {
        return getDropBoxFolder().getPath()+File.separator;
    }

    private static File getDropBoxCasheFolder() {
        return new File(getAppFolder().getPath() + FilesManager.DROPBOX_CASHE_FOLDER);
    }
    public static String getDropBoxCasheFolderPath() {
        return getDropBoxCasheFolder().getPath()+File.separator;
    }

    private static File getBoxFolder() {
        return new File(getAppFolder().getPath() + FilesManager.BOX_FOLDER);
    }
    public static String getBoxFolderPath() {
        return getBoxFolder().getPath()+File.separator;
    }

    public static File getBoxCasheFolder() {
        return new File(getAppFolder().getPath() + FilesManager.BOX_CASHE_FOLDER);
    }
    public static String getBoxCasheFolderPath() {
        return getBoxCasheFolder().getPath()+File.separator;
    }

    private static File getSharesFolder() {
        return new File(getAppFolder().getPath() + FilesManager.SHARES_FOLDER);
    }
    public static String getSharesFolderPath() {
        return getSharesFolder().getPath()+File.separator;
    }

    private static File getThumbnailSharesFolder() {
        return new File(getAppFolder().getPath() + FilesManager.THUMBNAIL_SHARES_FOLDER);
    }
    public static String getThumbnailSharesFolderPath() {
        // Concatenating the File itself uses its toString, which is its path, so the result
        // matches the getPath form used by the other getters.
        return getThumbnailSharesFolder()+File.separator;
    }

    private static File getThumbnailPhotoAlbumFolder() {
        return new File(getAppFolder().getPath() + FilesManager.THUMBNAIL_PHOTO_ALBUM_FOLDER);
    }
    public static String getThumbnailPhotoAlbumFolderPath() {
        return getThumbnailPhotoAlbumFolder()+File.separator;
    }

    /**
     * Decodes a file into an ARGB_8888 bitmap, halving the resolution after each OutOfMemoryError.
     * It returns null when the file cannot be decoded or when the sample size would pass 32. The
     * EXIF orientation is read only for logging; the bitmap is not rotated.
     */
    public static Bitmap getBitmap(String fileName) {
        BitmapFactory.Options options = null;
        int sampleSize = 1;
        boolean keepTrying = true;
        Bitmap returnBitmap = null;

        options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try {
            ExifInterface exif = new ExifInterface(fileName);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Log.d(TAG, "Photo has a orientation of:" + orientation);
            switch(orientation){
                case ExifInterface.ORIENTATION_ROTATE_90:
                    Log.d(TAG,"Photo has a 90% orientation");
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    Log.d(TAG,"Photo has a 180% orientation");
                    break;
                default:
                    Log.d(TAG,"Photo has no orientation change needed");
            }
        } catch (IOException e) {
            // An unreadable EXIF block is only logged, and decoding still goes ahead.
            Log.d(TAG, "ExifInterface threw an exception!");
            e.printStackTrace();
        }
        while(keepTrying){
            try{
                returnBitmap = BitmapFactory.decodeFile(fileName, options);
                keepTrying = false;
            } catch(OutOfMemoryError e){
                // Starting from 1, decoding is tried at sample sizes 1, 2, 4, 8, 16 and 32, and
                // the loop stops once the size reaches 64.
                sampleSize *=2;
                if(sampleSize <= 32){
                    options.inSampleSize = sampleSize;
                    Log.d(TAG,"changing sampleSize to " + sampleSize);
                } else {
                    keepTrying = false;
                    Log.d(TAG,"sampleSize greater than 32, leaving");
                }
            }
        }
        return returnBitmap;
    }

    /**
     * Returns the text before the first newline, which is the file name in a getShareFilesList
     * entry; a description without a newline is returned whole.
     */
    public static String getShareNameFromDescription(String description){
        Log.d(TAG, "getShareNameFromDescription:" + description);
        String[] firstField = description.split("\n");
        return firstField[0];
    }

    /**
     * Full path of the share file named by a list description.
     */
    public static String getShareFileName(String description) {
        return getSharesFolderPath() + getShareNameFromDescription(description);
    }


    /**
     * Removes both the share and its thumbnail, matched by the same name; delete results are
     * ignored, so a missing thumbnail does not stop anything.
     */
    public static void deleteFile(String description){
        File file = null;
        String path = "";

        path = getSharesFolderPath() + getShareNameFromDescription(description);
        file = new File(path);
        file.delete();

        path = getThumbnailSharesFolderPath() + getShareNameFromDescription(description);
        file = new File(path);
        file.delete();
    }



}
