/*
 * Runs app startup on an AsyncTask. doInBackground first checks connectivity. It then exports the
 * device's trusted CA certificates to a PEM cache file, unless startup is being skipped, and
 * copies the bundled CA bundle to a private file. After a second connectivity check it passes that
 * file's path to app.initialize and applies stored settings. Each failure sets INIT_FAILED with a
 * reason and returns null, which makes onPostExecute do nothing. A non-null result gets further
 * settings applied and the state set to RUNNING.
 */
package com.mibevo.MibevoClient;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.mibevo.MibevoClient.ApplicationJni.AppInitStates;
import com.mibevo.MibevoClient.ApplicationJni.AppStateFailures;
import com.mibevo.MibevoClient.ApplicationJni.AppStates;
import com.mibevo.MibevoClient.settings.SettingsStatic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.apache.commons.io.IOUtils;

class Initialize extends AsyncTask<Initialize.Arguments, Integer, Initialize.Arguments>{
	
	/**
	 * Passed into execute and handed back as the result, so onPostExecute sees the same context
	 * and app; only args[0] is read.
	 */
	public static class Arguments {
		public Context context;
		public ApplicationJni app;
		public Class defClass;
		
		public Arguments(Context c, ApplicationJni a, Class d) {
			context = c;
			app = a;
			defClass = d;
		}
	};

	/**
	 * The progress values count down from 100 to 0 as the stages pass.
	 */
	private final int PROGRESS_STARTING = 100;
	private final int PROGRESS_READINGCERTIFICATES = 70;
	private final int PROGRESS_MERGINGCERTIFICATES = 40;
	private final int PROGRESS_INITNETWORK = 10;
	private final int PROGRESS_DONE = 0;
	
	private final String TAG = "Cacert_Initialize";
	
	@Override
	protected void onPreExecute() {
		publishProgress(PROGRESS_STARTING);
	}

	@Override
	protected Arguments doInBackground(Arguments... args) {
 
		Log.i(TAG, "doInBackground Begin");

		Arguments a = args[0];
		String caCertsPath = null;
		
		ApplicationJni app = a.app;
		// With no app object there is nowhere to record a state, so this returns null without
		// setting a failure state.
		if (app == null) {
			return null;
		}
		
		app.setAppState(AppStates.INITIALIZING);
 
		/* Check the network to see if we can proceed
		 */

		ConnectivityManager connManager = (ConnectivityManager)a.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connManager.getActiveNetworkInfo();
		
		// getActiveNetworkInfo gives null when no network is active, and that counts as
		// unavailable.
		if (netInfo == null || !netInfo.isConnected()) {
			app.setAppState(AppStates.INIT_FAILED, AppStateFailures.NETWORK_UNAVAILABLE);
			Log.d(TAG, "doInBackground End");
			return null;
		}

		/* Cache the system certificates and write the bundled
		 * ca-certificates.crt file
		 */
		
		if (app.getAppInitState() != AppInitStates.SKIPPING) {
			// The certificate export is skipped outright when the app is already in the SKIPPING
			// init state.
			publishProgress(PROGRESS_READINGCERTIFICATES);
			logTheCertificates(a.context, app);
		}
		
		publishProgress(PROGRESS_MERGINGCERTIFICATES);
		// Null when the copy failed; that null is still handed to app.initialize below.
		caCertsPath = writeCaCertificates(a.context);
		
		/* Check the network to see if we can proceed
		 */
		publishProgress(PROGRESS_INITNETWORK);
		// Re-read after the file work, because the connection may have dropped while the
		// certificates were being written.
		netInfo = connManager.getActiveNetworkInfo();
		if (netInfo == null || !netInfo.isConnected()) {
			app.setAppState(AppStates.INIT_FAILED, AppStateFailures.NETWORK_UNAVAILABLE);
			Log.d(TAG, "doInBackground End");
			return null;
		}

		/* Finally call into application initialization
		 */
		if (app.initialize(a.context,
			caCertsPath) == false) {

			app.setAppState(AppStates.INIT_FAILED, AppStateFailures.INIT_FAILED);
			Log.d(TAG, "doInBackground End");
			return null;
		}
	
		// Apply the menu bar setting
		SettingsStatic.setMenuBarEnabled(app.getApplicationContext(), app);
		
		app.setLanguage();
		app.DisableShareEvents();

		
    	// get the saved settings
    	SettingsStatic.updateVideoQuality(a.context, app);
    	SettingsStatic.updateFrontCameraOrientation(a.context);
    	SettingsStatic.updateFrontCameraMirrored(a.context);
    	SettingsStatic.updateRearCameraOrientation(a.context);
    	SettingsStatic.updateRearCameraMirrored(a.context);

		Log.i(TAG, "doInBackground End");

		return a;
	}
    
    @Override
	protected void onCancelled() {
    	publishProgress(PROGRESS_DONE);
    }
    
    
	@Override
	protected void onProgressUpdate(Integer... values) {
	
		int progress = values[0].intValue();

	}
	
	@Override
	protected void onPostExecute(Arguments a) {

		publishProgress(PROGRESS_DONE);
		
		// Null means doInBackground stopped early, having set a failure state unless app itself
		// was null.
		if (a == null)
			return;
		
		/* Apply the saved background, echo cancellation and gain control settings
		 */
		
		SettingsStatic.setBackgroundTime(a.context, a.app);
		SettingsStatic.setEchoCancellationEnabled(a.context, a.app);
		SettingsStatic.setAutomaticGainControlEnabled(a.context, a.app);

		// Assume initialization was successful.
		a.app.setAppState(AppStates.RUNNING);
		Log.i(TAG, "onPostExecute End");
	}
	
	
	/**
	 * Closes the stream quietly and then deletes the file, so no partial cache survives. If the
	 * delete fails, the leftover file makes the next logTheCertificates run skip the export unless
	 * the BKS file is newer.
	 */
	private void discardCacheFile(final FileOutputStream outputStream, final File file) {
		IOUtils.closeQuietly(outputStream);
		if (!file.delete())
			Log.d(TAG, "Failure on removing " + file.getName());
	}

	// Write our certificate file and return the location
	private String writeCaCertificates(Context context) {
		// Kept outside the try so that finally can close both streams if the copy throws partway.
		InputStream openedInput = null;
		FileOutputStream openedOutput = null;
		
		try {
			final InputStream is = context.getResources().openRawResource(R.raw.ca_certificates);
			openedInput = is;
		
			// The name resolves inside the app's private files directory, and the file is
			// overwritten on every run.
			final File fileCaCertificateCrt = context.getFileStreamPath("ca-certificates.crt");
			final FileOutputStream outputStream = 
					new FileOutputStream(fileCaCertificateCrt);
			openedOutput = outputStream;

			// always rewrite the certificate file
			byte[] buffer = new byte[1024];
			int readBytes = 0;
			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			while ((readBytes = is.read(buffer)) != -1)
				outputStream.write(buffer, 0, readBytes);

			is.close();
			outputStream.close();

			return fileCaCertificateCrt.getPath();
	
		} catch (Exception e) {
			Log.i(TAG, "Unable to create ca certificates file" + e.toString());
		} finally {
			IOUtils.closeQuietly(openedInput);
			IOUtils.closeQuietly(openedOutput);
		}
		
		// Reached only after an exception; the caller then passes null to app.initialize.
		return null;
	}
	
	/**
	 * Writes input as standard padded Base64 and breaks the line once maxColumns characters have
	 * been written. It ends with a newline unless the last write already did, and writes nothing
	 * at all for empty input.
	 */
	private void AppUtilBase64EncodeToFile(
			final FileOutputStream outputStream, final byte[] input, final int maxColumns)
					throws IOException {

		// synthesize the Base64 alphabet
		final byte[] base64Alphabet =
				"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

		int lineLimit = 0;
		byte b0, b1, b2;
		int b0i, b1i, b2i;

		int i = 0, len = input.length;
		// Each pass consumes three input bytes and emits four characters, each carrying six bits.
		for (; len >= 3; ) {
			// presume three new bytes
			b0 = input[i++]; b0i = (int)b0 & 0xFF;
			b1 = input[i++]; b1i = (int)b1 & 0xFF;
			b2 = input[i++]; b2i = (int)b2 & 0xFF;
			len -= 3;

			// need four base64 characters to represent b0,b1,b2
			outputStream.write(base64Alphabet[(b0i >> 2)]); // b0
			// The second character joins b0's low 2 bits with b1's high 4. Example: bytes FF FF FF
			// give index 63 four times, which is "////".
			outputStream.write(base64Alphabet[((b0i&3) << 4) + (b1i>>4)]); // b0b1
			outputStream.write(base64Alphabet[((b1i&0xf) << 2) + (b2i>>6)]); // b1b2
			outputStream.write(base64Alphabet[b2i&0x3F]); // b2
			lineLimit += 4;

			// if this starts a new line, write the new line char
			if (lineLimit >= maxColumns) {
				// With maxColumns 64 a newline follows every 16 groups, that is after every 48
				// input bytes.
				outputStream.write('\n');
				lineLimit = 0;
			}
		}

		// One leftover byte gives two characters and two '=' signs. Example: 0xFF gives indices 63
		// and 48, which is "/w==".
		if (len == 1) {
			// last byte means synth third from final two bits
			b0 = input[i++]; b0i = (int)b0 & 0xFF;
			outputStream.write(base64Alphabet[(b0i >> 2)]); // b0
			outputStream.write(base64Alphabet[((b0i&3) << 4)]); // b0b1
			outputStream.write('=');
			outputStream.write('=');
			lineLimit += 4;

		} else if (len == 2) {
			// last byte means we need an extra zero byte
			b0 = input[i++]; b0i = (int)b0 & 0xFF;
			b1 = input[i++]; b1i = (int)b1 & 0xFF;
			// Two leftover bytes give three characters, the third holding b1's low 4 bits shifted
			// left by 2, then one '='.
			outputStream.write(base64Alphabet[(b0i >> 2)]); // b0
			outputStream.write(base64Alphabet[((b0i&3) << 4) + (b1i>>4)]); // b0b1
			outputStream.write(base64Alphabet[(b1i&0xf) << 2]); // b1b2
			outputStream.write('=');
			lineLimit += 4;
		}

		// always end in a new line char
		if (lineLimit != 0)
			outputStream.write('\n');
	}

	/**
	 * Exports every certificate in the system trust store to the PEM cache file. It first tries
	 * the AndroidCAStore keystore and falls back to loading the BKS file at the fixed path. The
	 * app's SKIPPING state is polled between stages so the partial file can be discarded.
	 */
	private void logTheCertificates(final Context context, ApplicationJni app) {
		final String AppConstantsSystemsCrtFile = "system-certificates.crt";
		final String certStoreType			= "AndroidCAStore";
		final String ignoreSystemCertPath = "system/etc/security/cacerts.bks";
		
		KeyStore trustStore = null;
        boolean loaded = false;
	    
    	// first check the cache file and ignore system certificates if already exists
		//
        final File builtCertificateFile = context.getFileStreamPath(AppConstantsSystemsCrtFile);
        
        // An existing cache is reused unless the BKS file exists and was modified after the cache.
        if (builtCertificateFile.exists()) {
        	Log.d(TAG, "CA Certs file exists already, skipping system certificate reading!");    	

        	// cache file exist, check if cacerts.bks is not back in place
        	long systemCertDate = builtCertificateFile.lastModified();

        	File cacertBksFile = new File(ignoreSystemCertPath);
        	if (!cacertBksFile.exists()) {
        		return;
        	} 
        	else {
        		Log.d(TAG, "cacerts.bks file exists");
        	}

        	// Equal timestamps also return, so only a strictly newer BKS file triggers a rebuild.
        	if (!(cacertBksFile.lastModified() > systemCertDate)) {
        		return;
        	}
        	else {
        		Log.d(TAG, "cacerts.bks file modified recently");
        	}
        }
	    
	    
		/*---------------------------------------------------------------
	          Create the system certificate cache file
	         ---------------------------------------------------------------*/

        final FileOutputStream outputStream;
		try {
			// Opening truncates any old cache, so every exit below this point discards the file
			// rather than leaving it half-written.
			outputStream = new FileOutputStream(builtCertificateFile);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}

		
        /*-----------------------------------------------------------
         *   Get system certificates, use KeyStore
         *-----------------------------------------------------------*/
        
        try {
            trustStore = KeyStore.getInstance(certStoreType);	
            // AndroidCAStore loads with null stream and password; any exception here just selects
            // the BKS fallback below.
            trustStore.load(null, null);
			loaded = true;
        } catch (Exception e) {
			loaded = false;
		}


        // Check if skipping
        if (app.getAppInitState() == AppInitStates.SKIPPING) {
        	// Checked again after the keystore load, which can take a while.
        	discardCacheFile(outputStream, builtCertificateFile);
        	return;
        }
        
        if (!loaded) {	
        	try {
	            // Fallback: the platform's default keystore type, loaded from the BKS file with no
	            // password.
	            trustStore = KeyStore.getInstance(KeyStore.getDefaultType());	
				final FileInputStream bksStream = new FileInputStream(new File(ignoreSystemCertPath));
				try {
					trustStore.load(bksStream, null);
				} finally {
					bksStream.close();
				}
				
			} catch (Exception e) {
				discardCacheFile(outputStream, builtCertificateFile);
				return;
			}
        }

		if (trustStore == null) {
			discardCacheFile(outputStream, builtCertificateFile);
			return;
		}

        if (app.getAppInitState() == AppInitStates.SKIPPING) {
        	discardCacheFile(outputStream, builtCertificateFile);
        	return;
        }
        
		
		try {

			// Each certificate is written between these markers, each followed by a newline, and
			// the body is wrapped at 64 columns by the encoder.
			final byte[] certBegin = "-----BEGIN CERTIFICATE-----\n".getBytes();
			final byte[] certEnd = "-----END CERTIFICATE-----\n".getBytes();

			// read all the certs from system
			final Enumeration<String> aliases = trustStore.aliases();
			while (aliases.hasMoreElements()) {

				// Check if aborting
				if (app.getAppInitState() == AppInitStates.SKIPPING) {
					// On abort the stream is closed and the file deleted right away, so no partial
					// cache remains.
					outputStream.close();
					
					// Remove cache file
					try {
						builtCertificateFile.delete();
					} catch (Exception e) {
						Log.d(TAG, "Failure on removing " + AppConstantsSystemsCrtFile);
					}
					return;
				}

				final String alias = aliases.nextElement();
				// Any exception during the loop ends the export. The partial file is then
				// deleted.
				final X509Certificate cert = (X509Certificate) trustStore.getCertificate(alias);

				// output as X.509 cert in PEM format
				outputStream.write(certBegin);
				// getEncoded gives the DER bytes, which become the Base64 body of this PEM block.
				AppUtilBase64EncodeToFile(outputStream, cert.getEncoded(), 64);
				outputStream.write(certEnd);
			}

			// Closed on the success path to flush the file; the catch below discards it instead.
			outputStream.close();

		} catch (Exception e) {
			// failed to read the system certificates, continue
			discardCacheFile(outputStream, builtCertificateFile);
		}
	}
}
