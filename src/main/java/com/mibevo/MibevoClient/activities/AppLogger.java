/*
 * Gathers a diagnostic report as soon as the activity is created and hands it to the system share
 * chooser. onCreate empties the debug folder on external storage, and sendLogs records the cache
 * directory before share_alllogs_begin runs. That method starts a LogSaver thread that dumps
 * logcat to a text file, then a second thread polls the saver's flag and calls share. share copies
 * the cache's .log files into a per-minute folder, attaches them with the dump as file URIs, and
 * adds device details as the message text. The sendingLogs flag lets onPause and onResume tell the
 * chooser trip apart from the first start, so the activity finishes once the user comes back.
 */
package com.mibevo.MibevoClient.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Button;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.MessageIDs;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.gui.CustomProgress;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.apache.commons.io.IOUtils;

/**
 * The user sees only a progress dialog and then the chooser; every step of the report starts from
 * onCreate.
 */
public class AppLogger extends Activity {

	/**
	 * Cleared at start, then receives the new logcat dump and the CopyFiles folders made by share.
	 */
	static final String VIDYODEBUGDIR  = "/sdcard/MibevoDebug";
	static final String VIDYOMOBILEDIR = "";
	static final String VIDYODEBUGFILEPREFIX = "MibevoDebug";
	static final String VIDYOMOBILELOGDIR = "/cache";
	static final String CONFIGFILENAME = "config.xml";
	static final String VIDYOCONFIGXML = VIDYOMOBILEDIR+"/"+CONFIGFILENAME;
	/**
	 * Minute resolution, so two reports saved within the same minute get the same dump name and
	 * the same copy folder, and the later write replaces the earlier dump.
	 */
	static final SimpleDateFormat LOG_FILE_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
	/**
	 * Used only in the subject line of the share intent.
	 */
	static final SimpleDateFormat LOG_DATE_FORMAT = new SimpleDateFormat("MMM d, yyyy HH:mm:ss ZZZZ");

	private static String TAG = "AppLogger";
	private String vmConfigFilePath = null;
	private String vmLogFileDirPath = null;
	/**
	 * Written by the wait thread in share_alllogs_begin before it calls share, which reads it.
	 */
	private String lastSaveFilename = null;
	private ApplicationJni app;
	static final int REQUEST_SELECTFILE = 1;

	CustomProgress progress = null;
	/**
	 * Set true on the share thread just before the chooser starts; until then onResume leaves the
	 * activity open.
	 */
	private boolean sendingLogs = false;

	private Button okButton;
	private Button cancelButton;
	/**
	 * Created with the no-argument constructor while the activity is built, so it handles messages
	 * on that thread. onCreate registers it with the application under TAG so an app-wide
	 * KILL_APPLICATION closes this screen.
	 */
	final Handler message_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MessageIDs.KILL_APPLICATION) {
				Log.d(TAG, "got kill application message");
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		// The order matters: the debug folder is emptied before sendLogs, so the dump written
		// afterwards is not deleted.
		super.onCreate(icicle);
		app = (ApplicationJni) getApplication();
		
		if (app != null)
			app.addApplicationWideMessageHandler(TAG, message_handler);
		
		clear_logger_files();
		sendLogs();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		Log.d(TAG, "onPause Begin");
		
		// Going to the chooser pauses this activity without finishing it; the application is then
		// told that a brief trip to the background is expected.
		if (isFinishing() == false)
		{
			if (sendingLogs==true) {
				app.setTemporaryBackgroundingAllowed(true);
			}
		}

		Log.d(TAG, "onPause End");
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Log.d(TAG, "onResume Begin");
		
		// The first onResume comes right after onCreate, before the share thread sets the flag, so
		// only the return from the chooser reaches this branch and closes the screen.
		if (sendingLogs == true)
		{
			app.setTemporaryBackgroundingAllowed(false);
			finish();
		}

		Log.d(TAG, "onResume End");
	}

	protected CustomProgress createProgressDialog() {
		// Dismissed by the share thread once the intent is built.
		CustomProgress dialog = new CustomProgress(this, R.string.preparing_progress_msg);
		dialog.show();
		
		return dialog;
	}

	private void clear_logger_files() {
		// Only the contents are deleted; the folder itself stays.
		File f_debug_dir = new File(VIDYODEBUGDIR);
		clear_files(f_debug_dir);
	}

	private void sendLogs() {
		try {
			// The package lookup only feeds the log lines below, but if it fails the report is
			// abandoned and no dialog or chooser is shown.
			PackageInfo package_info = getPackageManager().getPackageInfo("com.mibevo.MibevoClient", 0);
			ApplicationInfo tmp_info = package_info.applicationInfo;
			String role_data_dir = tmp_info.dataDir;
			Log.v(TAG, "Found MibevoMobileClient name and filepath=" + role_data_dir);
			vmConfigFilePath = CONFIGFILENAME;
			// share_alllogs_begin searches this directory for .log files to attach.
			vmLogFileDirPath = getCacheDir().toString();
			Log.d(TAG, "getFilesDir=" + getFilesDir());
			Log.d(TAG, "getFilesStreamPath=" + getFileStreamPath("."));
			Log.d(TAG, "getDir=" + getDir(".", 0).toString());
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Cannot find MibevoMobile Client name!");
			return;
		}
		Log.d(TAG, "Config File Path="+vmConfigFilePath);
		Log.d(TAG, "LogFile Dir Path="+vmLogFileDirPath);
		share_alllogs_begin();
	}

	/* split version string into individual integers.
	 */
	private static int[] parseVersion(String versionStr) {
		String[] parts;
		int[] intParts = new int[4];
		
		if (versionStr == null) {
			intParts[0] = 0;
			intParts[1] = 0;
			intParts[2] = 0;
			intParts[3] = 0;
		} else {
			parts = versionStr.split("\\.");
			if (parts.length == 0) {
				intParts[0] = 0;
				intParts[1] = 0;
				intParts[2] = 0;
				intParts[3] = 0;
			} else {
				// Always yields four numbers: missing parts and parts that are not integers become
				// 0, and parts past the fourth are ignored. For example "3.2.1" gives [3,2,1,0]
				// and "3.x" gives [3,0,0,0].
				for(int i = 0; i < 4; i++) {
					if (parts.length < (i+1)) {
						intParts[i] = 0;
					} else {
						try {
							intParts[i] = Integer.parseInt(parts[i]);
						} catch (Exception e) {
							intParts[i] = 0;
						}
					}
				}
			}
		}
		
		return intParts;
	}

	public long getTotalMemory(){
	  	String str1 = "/proc/meminfo";// 系统内存信息文件
	  	String str2;
	  	String[] arrayOfString;
	  	long initial_memory = 0;
	  	try {
		    // Only called on releases before JELLY_BEAN, where MemoryInfo has no totalMem.
		    FileReader localFileReader = new FileReader(str1);
		    BufferedReader localBufferedReader = new BufferedReader(localFileReader, 8192);
		    str2 = localBufferedReader.readLine();// 读取meminfo第一行，系统总内存大小
		    
		    // A first line such as "MemTotal: 1024000 kB" splits into three tokens; the second,
		    // 1024000, times 1024 gives 1048576000 bytes. A read error leaves the result at 0.
		    arrayOfString = str2.split("\\s+");
		    for (String num : arrayOfString) {
		    	// Each token is logged with the whole line as its tag.
		    	Log.i(str2, num + "\t");
		    }
		    
		    initial_memory = Integer.valueOf(arrayOfString[1]).intValue() * 1024;// 获得系统总内存，单位是KB，乘以1024转换为Byte
		    localBufferedReader.close();
	    } catch (IOException e) {
	    }
	    return initial_memory;
  	}

  	@TargetApi(Build.VERSION_CODES.JELLY_BEAN) 
	private CharSequence getSystemInfo() {
		String uaString = "";
		StringBuilder sb = new StringBuilder();
		String version_name = "unknown";
		String version_build = "unknown";
		
		try {
			int[] versionParts = parseVersion(getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0).versionName);
			
			// For parts [3,2,0,15] this gives version "3.2" and build "00015"; with [3,2,1,15] the
			// version becomes "3.2.1". If the package lookup fails, both stay "unknown".
			version_name = versionParts[0] + "." + versionParts[1];
			if (versionParts[2] > 0) {
				version_name = version_name + "." + versionParts[2];
			}

			version_build = String.format("%05d", versionParts[3]);

		} catch (PackageManager.NameNotFoundException e) {
		}
		
		sb.append("MibevoMobile Version: "+version_name+"\n");
		sb.append("MibevoMobile Buildnumber: "+version_build+"\n");
		
		// Build info
		sb.append("Device OS Version: "+Build.VERSION.RELEASE+"\n");
		sb.append("Device Manufacturer: "+Build.MANUFACTURER+"\n");
		
		String model = Build.MODEL;
		String device = Build.DEVICE;
		String product = Build.PRODUCT;
		
		sb.append("Device Model: "+model+"\n");
		
		// The device and product lines are added only when they differ from the model, which
		// avoids repeated lines.
		if (!device.equals(model))
			sb.append("Device Device: "+device+"\n");
		if (!product.equals(model))
			sb.append("Device Product: "+product+"\n");

		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(this.TELEPHONY_SERVICE);
		String operatorName = telephonyManager.getNetworkOperatorName();
		sb.append("Network Operator Name: "+operatorName+"\n");
		
		ActivityManager mActivityManager = (ActivityManager) this.getSystemService(this.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		mActivityManager.getMemoryInfo(mi);
		
		long used_mem;
		long total_mem;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			used_mem = mi.totalMem - mi.availMem;
			total_mem = mi.totalMem;
		} else {
			total_mem = getTotalMemory();
			// Since getTotalMemory returns 0 after a read error, used memory is clamped to 0
			// rather than going negative.
			if (total_mem > mi.availMem) {
				used_mem = total_mem - mi.availMem;
			} else {
				used_mem = 0;
			}
		}
		sb.append("Used Memory: "+used_mem+" Free Memory: "+mi.availMem+" Total Memory: "+total_mem+"\n");
		
		ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(this.CONNECTIVITY_SERVICE);
		String networkType = "unknown";
		
		if(connectivityManager != null) {
			// Reset to null so that the checks below can tell whether a network was found; if
			// neither is connected, the text shows "null".
			networkType = null;	
			char[] array_network_info_fileds;
			
			try {
				array_network_info_fileds = "0".toCharArray();
				// The digit minus '0' is 0, ConnectivityManager.TYPE_MOBILE. A null result for
				// that type throws inside the try and leaves networkType null.
				if (connectivityManager.getNetworkInfo(array_network_info_fileds[0]-'0').isConnectedOrConnecting())
					networkType = "Mobile";
			} catch(Exception e) {
			}

			array_network_info_fileds = "1".toCharArray();

			// Here the index is 1, TYPE_WIFI; this lookup has an explicit null check instead of a
			// try.
			if (networkType == null && connectivityManager.getNetworkInfo(array_network_info_fileds[0]-'0') != null
					&& connectivityManager.getNetworkInfo(array_network_info_fileds[0]-'0').isConnectedOrConnecting())
				networkType = "Wifi";
		}
		
		sb.append("Network Type: "+networkType+"\n");
		
		uaString = sb.toString();
		return uaString;
	}

	/* 
	 * find all files in the path given with the given filter. the file
	 * getName will be used only.
	 * 
	 * @param path
	 *            the path to search for files
	 * 
	 * @param filter
	 *            files that match this filter will be returned.
	 * 
	 * @return
	 *            null if path or filter is null. otherwise a string array
	 *            containing the files found. Or an empty list if nothing
	 *            found.
	 */
	private String[] getFiles(Context context, String path, FilenameFilter filter) {
		// With a non-null context the path is ignored: the cache directory is listed and bare
		// names come back. With a null context the given path is listed and full paths come back.
		// Either form is sorted by name.
		if (path == null || filter == null) {
			return null;
		}
		
		File f;
		if(context != null){
			f=getCacheDir();
		} else {
			f = new File(path);
		}

		File[] files = f.listFiles(filter);

		if (files == null || files.length == 0) {
			return new String[0];
		}

		Arrays.sort(files, new Comparator() {
			public int compare(Object o1, Object o2) {
				return new String(((File)o1).getName()).compareTo(new String(((File)o2).getName()));
			}
		 });
		
		String[] out = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			if(context != null){
				out[i] = files[i].getName();
			}else{
				out[i] = files[i].toString();
			}
		}
		return out;
	}

	/**
	 * Children are deleted before their parent, because a directory can only be deleted once it is
	 * empty.
	 */
	private void clear_files(File top) {
		File[] f_list = top.listFiles();
		if (f_list != null && f_list.length > 0)
		{
			for (int i = 0; i < f_list.length; i++) {
				if (f_list[i].isDirectory()) {
					clear_files(f_list[i]);
				}

				f_list[i].delete();
			}
		}
	}

	private void share_alllogs_begin() {
		 progress = createProgressDialog();

		// step 1, send android log and vidyolog.
		FilenameFilter q = new LogcatFileFilter();
		// This is listed right after clear_files and before the new dump exists, so it holds only
		// .txt files that survived the clearing. The new dump reaches the list through
		// lastSaveFilename instead, so it is never attached twice.
		final String[] logcat = getFiles(null,VIDYODEBUGDIR, q);
		// save the log file to the debug directory
		final LogSaver logSaver = new LogSaver();
		// save returns the file name at once; the file is complete only when isRunning turns
		// false.
		final File mLogFile = logSaver.save();

		// The wait and the rest run on their own thread, so the screen and its progress dialog
		// keep drawing while the dump is written.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Polls every 100 ms until the dump thread clears isRunning. The new log file is
				// complete only after this loop ends.
				while (logSaver.isRunning()) {
					// block and wait for the logcat to complete
					try {
						// wait for log file to be written.
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
					Log.d(TAG, "Waiting for logcat to complete");
				}

				lastSaveFilename = mLogFile.toString();

				// Passing the activity as context makes getFiles list getCacheDir() and return
				// bare names, which moveMemoryFile2SDCard resolves against the cache again.
				final String[] vidyolog = getFiles(AppLogger.this, vmLogFileDirPath, new MibevoLogFileFilter());

				share(vidyolog,logcat);
			}
		}).start();

		return;
	}
	
	/*
	 * copy from memory to sdcard.
	 */
	private File copy_file(FileInputStream in, String out_file) {
	    // If createNewFile fails, the error is only logged; the output stream may still open. The
	    // caller closes the input stream.
	    File f_o = new File(out_file);
	    try {
	        f_o .createNewFile();
	    } catch (IOException e1) {
	    	Log.e(TAG, "Cannot create " + f_o.toString());
	    }

	    OutputStream out;
		try {
			out = new FileOutputStream(f_o);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Error, file not found: " + out_file);
			return null;
		}
	    int bytesRead;
	    byte[] buf = new byte[1024];
	    try {
		    // Copies in 1 KB chunks until read returns -1. Any error closes the output and returns
		    // null, so the caller skips that file.
		    while ((bytesRead = in.read(buf)) > 0) {
		        out.write(buf, 0, bytesRead);
		    }
		    out.close();
	    } catch (IOException e) {
	        Log.e(TAG, "Error performing copy file read/write!");
	        IOUtils.closeQuietly(out);
	        return null;
	    }
	    
	    return f_o;
	}

	/*
	 * copy the internal file to sdcard
	 * 
	 * @param copyToDir
	 *            the sdcard directory to copy the file to.
	 * 
	 * @param source
	 *            the file to copy, relative to the cache directory or
	 *            the app's private files directory.
	 * 
	 * @param cacheMemory
	 *            true to read the source from the cache directory,
	 *            false to read it from the app's private files.
	 * 
	 * @return
	 *            a File containing the file that was copied, or null on error.
	 */
	private File moveMemoryFile2SDCard(File copyToDir, File source, boolean cacheMemory) {
		// Either way, the copy keeps the source's relative name inside copyToDir.
		FileInputStream file_copy_stream = null;

		try {				
			if(cacheMemory){
				File f_source=new File(getCacheDir(),source.toString());
				file_copy_stream = new FileInputStream(f_source);
			}else{
				file_copy_stream = openFileInput(source.toString());
			}
		}catch (FileNotFoundException e) {
			return null;
		}
		
		String new_file_str = copyToDir.toString() + "/" + source.toString();
		File copied = copy_file(file_copy_stream, new_file_str);
		// Closed here because copy_file leaves the input open.
		IOUtils.closeQuietly(file_copy_stream);
		return copied;
	}
	
	/**
	 * Runs on its own thread, after the wait thread has set lastSaveFilename; because that field
	 * is never null here, the attachment block always runs.
	 */
	private void share(final String[] cacheFiles,final String[] extrafiles) {
		
		Thread shareThread = new Thread(new Runnable() {
				@Override
				public void run() {
					
					// disable FileUriExposedException so file:// URIs can be shared
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
						try {
							Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
							m.invoke(null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
					intent.setType("text/plain");
					
					intent.putExtra(Intent.EXTRA_SUBJECT, "MibevoMobile diagnostic Report "+LOG_DATE_FORMAT.format(new Date()));
					intent.putExtra(Intent.EXTRA_TEXT, getSystemInfo());
					
					String[] internalFiles = new String[0];
					if (lastSaveFilename != null || cacheFiles.length>0 || extrafiles.length > 0 || internalFiles.length > 0) {
						ArrayList<Uri> list;
						list = new ArrayList<Uri>();
						
						// mkdir creates only the last level, so /sdcard/MibevoDebug must already
						// exist. LogSaver creates it. One folder is made per minute, so two
						// reports in the same minute share a folder.
						File copyToDir = new File("/sdcard/MibevoDebug/CopyFiles"+LOG_FILE_FORMAT.format(new Date()));
						if (!copyToDir.exists()) {
							copyToDir.mkdir();
						}
						
						Log.d(TAG, "Copying internal files to "+copyToDir.toString());
						
						if (lastSaveFilename != null) {
							list.add(Uri.fromFile(new File(lastSaveFilename)));
						}
						
						// Cache files are private to the app, so they are copied to external
						// storage before their URIs are attached; files that fail to copy are
						// skipped.
						for (String filename : cacheFiles) {
							File f = new File(filename);
							File out = moveMemoryFile2SDCard(copyToDir,f, true);
							if (out != null) {
								list.add(Uri.fromFile(out));
							}
						}
						
						// These are already full paths in the debug folder, so they are attached
						// without copying.
						for (String f : extrafiles) {
							list.add(Uri.fromFile(new File(f)));
						}
						
						for (String filename : internalFiles) {
							File f = new File(filename);
							if (filename.equals("save")) {
								continue;
							}
							File out = moveMemoryFile2SDCard(copyToDir,f, false);
							if (out != null) {
								list.add(Uri.fromFile(out));
							}
						}

						intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
					}

					if (progress != null) {
				        progress.dismiss();
				    }
					
					try {
						// The flag is set before the chooser starts, so the onResume that follows
						// the return from the chooser finishes the activity.
						sendingLogs = true;
						startActivity(Intent.createChooser(intent, "Share Android Log ..."));
					} finally {
						
						
						Log.d(TAG, "Error thrown");
					}
				}
			});
		
		shareThread.start();
	}

	public class LogDumper {

		/**
		 * Runs "logcat -d", which prints the current buffer at every level and exits, so the read
		 * loop ends. It returns null on a read error; the process is destroyed either way.
		 */
		public String dump(boolean fullDump) throws InterruptedException {

			StringBuilder stringBuilder = new StringBuilder();
			Process process = null;
			BufferedReader reader = null;

			try {
				ArrayList<String> commandLine = new ArrayList<String>();
				commandLine.add("logcat");
				commandLine.add("-d");

				commandLine.add("*:V");

				process = Runtime.getRuntime().exec(commandLine.toArray(new String[0]));
				reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);

				String line;
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line);
					stringBuilder.append('\n');
				}

				return stringBuilder.toString();
			} catch (IOException e) {
				Log.e(TAG, "error reading log", e);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						Log.e(TAG, "error closing stream", e);
					}
				}

				if (process != null) {
					process.destroy();
				}
			}

			return null;
		}
	}


	public class LogSaver{

	    private LogDumper mLogDumper;
	    /**
	     * Volatile, because the wait thread in share_alllogs_begin polls it while the dump thread
	     * writes it.
	     */
	    private volatile boolean isRunning=false;


		public LogSaver() {
			mLogDumper = new LogDumper();
		}

		public File save(){		
			final File dir = new File(VIDYODEBUGDIR);		
			String fileName = VIDYODEBUGFILEPREFIX+"."+LOG_FILE_FORMAT.format(new Date())+".txt";

			final File logFile = new File(dir + "/" + fileName);
			// Set before the thread starts, so the poller cannot see false before the dump has
			// begun.
			isRunning=true;

			Log.d("MibevoDebug", "saving log to: " + logFile.toString());
			new Thread(new Runnable() {
				@Override
				public void run() {
					String entireLog = null;
					try {
						entireLog = mLogDumper.dump(false);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// mkdir creates only this last level, under /sdcard.
					if (!dir.exists()) {
						dir.mkdir();
					}

					BufferedWriter bufferedWriter = null;
					try {
						logFile.createNewFile();
						bufferedWriter = new BufferedWriter(new FileWriter(logFile), 1024);
						// A failed dump still leaves an empty file, which the report attaches.
						if (entireLog != null)
							bufferedWriter.write(entireLog);
					} catch (IOException e) {
						Log.e("MibevoDebug", "error saving log", e);
					} finally {
						try {
							if (bufferedWriter != null)
								bufferedWriter.close();
						} catch (IOException e) {
							Log.e("MibevoDebug", "error closing log", e);
						}
					}
					// Read and I/O errors are all caught above, so the flag is cleared after them
					// as well and the poller stops waiting.
					isRunning=false;
				}
			}).start();		
			return logFile;
		}

		public boolean isRunning(){
			return isRunning;
		}
	}
	
	class LogcatFileFilter implements FilenameFilter{
		public boolean accept(File dir, String filename) {
			// Matches the dumps LogSaver writes, since they start with "MibevoDebug" and end in
			// ".txt".
			if (filename.startsWith("Mibevo") && filename.endsWith(".txt")) {
				return true;
			}
			
			return false;
		} 
	}
	
	class MibevoLogFileFilter implements FilenameFilter{
		public boolean accept(File dir, String filename) {
			// Picks the .log files in the cache directory; the folder is never searched
			// recursively.
			if (filename.startsWith("Mibevo") && filename.endsWith(".log")) {
				return true;
			}
			
			return false;
		} 
	}

}
