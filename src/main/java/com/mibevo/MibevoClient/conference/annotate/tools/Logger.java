package com.mibevo.MibevoClient.conference.annotate.tools;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * This class will be in charge of creating the log file and states
 */
public class Logger {
	
	public final static String 		TAG = "VIDYOSLATE";
	
	public static final String userAgent = System.getProperty("http.agent");
	
	/** The log date format. */
	public static final String	LOG_DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";

	public final static String LOGS_FOLDER = "/logs/";
	
	
	public static final String LOGFILE = "vidyoslateLogApp.txt";
	
	public static final String LOGCATFILE = "vidyoslateLogCat.txt";

	/**
	 * Stays null until createLogFile opens the file. While it is null, logToFile writes only to
	 * logcat.
	 */
	public static BufferedWriter	_logWriter;
	
	/**
	 * creates the log file if is needed
	 * 
	 * @throws IOException
	 */
	public static void createLogFile() throws IOException {

		File appFolder = FilesManager.getAppFolder();

		// The mkdir results are ignored. The canWrite check below decides whether file logging
		// starts at all.
		if (!appFolder.exists()) {
			appFolder.mkdir();
		}

		//creates the logs folder to store the log file
		File logFolder = new File(FilesManager.getAppFolder() + LOGS_FOLDER);

		//generates this   sdcard.vidyoslate/logs
		if (!logFolder.exists()) {
			logFolder.mkdir();
		}

		// If the folder is not writable, no writer is made and the method returns without error.
		if (logFolder.canWrite()) {

			File logFile = new File(logFolder, LOGFILE);

			//if the log writter has not been created yet
			if (_logWriter == null) {

				// Opens in append mode, so earlier runs' logs are kept. Because the writer is made
				// only once, later calls add no second header.
				FileWriter logWriter = new FileWriter(logFile, true);

				_logWriter = new BufferedWriter(logWriter);

				_logWriter.write("created: " + getTimeString() + "\n");

				String phince = "\nDevice information:\n";

				phince += "\n Product: " + Build.PRODUCT;
				phince += "\n Model: " + Build.MODEL;
				phince += "\n Device: " + Build.DEVICE;
				phince += "\n Android Version: " + Build.VERSION.RELEASE;
				phince += "\n Kernel Version: " + System.getProperty("os.version");
				phince += "\n OS API Level: " + Build.VERSION.SDK_INT;

				// The header (creation time plus device and OS details) is written and flushed
				// once per writer.
				_logWriter.write(phince + "\n\n");
				_logWriter.flush();
			}

		}
	}
	
	/**
	 * Writes a string 
	 * @param value
	 */
	public static void logToFile(String value){
		
		// Any failure is swallowed, so logging never throws to its caller.
		try {
			
			//writes on console
			Log.i(Logger.TAG, value);
			
			//if the log has already started
			if (_logWriter != null) {
				_logWriter.write(getTimeString() + " " + value + "\n");
				// Flushing after every line keeps the file current even if the app stops without
				// closeLogFile.
				_logWriter.flush();
			}
		}catch (Exception e){}
	}
	
	/**
	 * Get the path of the app log file
	 * 
	 * @return
	 */
	public static String getLogFileName() {
		// This path is spelled out by hand and has to be kept in step with LOGS_FOLDER and
		// LOGFILE.
		return Environment.getExternalStorageDirectory().getPath()
				+ "/.vidyoslate/logs/vidyoslateLogApp.txt";
	}
	
	/**
	 * @return Gets current system date and time on given format.
	 */
	public static String getTimeString() {
		// A new formatter is made each call because SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat(LOG_DATE_FORMAT).format(Calendar.getInstance()
				.getTime());
	}
	
	/**
	 * Closes the log file
	 */
	public static void closeLogFile()
	{
		try 
		{
			if (_logWriter != null) 
			{
				_logWriter.flush();
				_logWriter.close();
				_logWriter = null;
			}
		} 
		catch (Exception ex) 
		{
			// Just ignore, we're shutting down the logger anyway
		}
	}

	/**
	 * Get the name of the logcat file
	 * 
	 * @return the log cat file
	 */
	public static String getLogcatFileName() 
	{
		return Environment.getExternalStorageDirectory().getPath() + "/.vidyoslate/logs/vidyoslateLogCat.txt";
	}
}
