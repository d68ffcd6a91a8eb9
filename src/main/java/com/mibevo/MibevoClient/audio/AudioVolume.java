package com.mibevo.MibevoClient.audio;

import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import com.mibevo.LmiDeviceManager.LmiAudioPlaybackDevice;
import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.entities.DeviceInfo;

/**
 * This class provides the functionality to manage the speaker volume 
 */

public class AudioVolume {
	/**
	 * The tag differs from the class name, so log filters must use this tag.
	 */
	private static final String TAG = "LmiAudioVolume";

	AudioManager audioManager;
	//specifies which audio stream to check the volume of
	private int stream2use;
	//mapping from system volume to mibevo volume
	private VolumeTable volumeTable;


	ApplicationJni app;
    private int currentVolumeLevel = 0;
    private int preMutedLevel = 0;

    /**
	 * Creates the volume manager and picks the volume table for this device
	 */
	public AudioVolume(ApplicationJni app, AudioManager am) {
		Log.d(TAG, "begin AudioVolume constructor");
		this.app = app;
		audioManager = am;
		// Set before any table is built, because the table's setup reads stream2use and
		// audioManager.
		stream2use = LmiAudioPlaybackDevice.getValidAudioPlaybackStream();
		// Type 1 maps every level to 0xFFFF, type 2 builds a scaled table. Any other type leaves
		// volumeTable null, and updateVolume then always returns false.
		if (DeviceInfo.getVolumeType() == DeviceInfo.VOLUMETYPE_MAX) {
			volumeTable = new MaxVolumeTable();
		} else if (DeviceInfo.getVolumeType() == DeviceInfo.VOLUMETYPE_SCALED) {
			volumeTable = new ScaledVolumeTable();
		}
		// any other type: no volume table
		
		Log.d(TAG, "AudioVolume: stream2use=" + stream2use);
	}

	/**
	 * A method to update volume level
	 * @param forceChange for when we aren't checking for changes, ie: initialization
     *
     * @return true if setting device volume
	 */
	public boolean updateVolume(boolean forceChange) {
		// While muted or fading, system volume changes are not applied, so they cannot cut into a
		// fade.
		if (isMuted) {
			Log.d(TAG, "updateVolume: is muted, returning");
			return false;
		}
		if (volumeTable == null) {
			Log.i(TAG, "volumeTable is not set!");
			return false;
		}
		int level = audioManager.getStreamVolume(stream2use);
		// only set volume if it changed or forced change:
		if (forceChange || currentVolumeLevel != level) {
			// The level is recorded even when it falls outside the table, so an out-of-range level
			// is not retried until it changes or a forced update comes.
			currentVolumeLevel = level;
			// The table holds getStreamMaxVolume + 1 entries, so levels 0 to max are accepted.
			if (level >= 0 && level < volumeTable.size()) {
				int volume = volumeTable.getVolume(level);
				Log.d(TAG, "Setting Mibevo volume to " + volume + ", level=" + level);
				app.LmiAndroidJniSetSpeakerVolume(volume);
				Log.d(TAG, "end updateVolume (set_volume=" + volume + ")");
				return true;
			}
		}
		return false;
	}

	/**
	 * Static, so mute state is shared by every AudioVolume. A fade-in clears it when it reaches
	 * its target.
	 */
	private static boolean isMuted;

	/**
	 * Gradually reduces volume down to mute level.
	 * Sets isMuted to TRUE right after starting the fade out
	 * 
	 * @param handler the handler
	 */
	public void muteTemporarily(Handler handler) {
		Log.d(TAG, "in muteTemporarily");
		if (volumeTable == null) {
			Log.i(TAG, "volumeTable is not set!");
			return;
		}
		int level = audioManager.getStreamVolume(stream2use);
		// Fades from the table value for the current system level down to the table minimum: 0 for
		// type 1, 10312 for type 2.
		VolumeRunnable fadeOut = new VolumeRunnable(handler, VolumeRunnable.DECREASE, volumeTable.getVolume(level), volumeTable.getMin());
		handler.post(fadeOut);
		// Set right after posting and not at the fade's end. It stays true until a fade-in
		// finishes.
		isMuted = true;
	}

	/**
	 * Gradually increase volume from mute.
	 * When done, further sets isMuted to FALSE  
	 * 
	 * @param handler the handler
	 */
	public void restoreFromMute(Handler handler) {
		Log.d(TAG, "in restoreFromMute");
		// fade in:
		if (isMuted) {
			int level = audioManager.getStreamVolume(stream2use);
            // Fades back up to the value for the current system level, which may differ from the
            // level when the mute started.
            VolumeRunnable fadeIn = new VolumeRunnable(handler, VolumeRunnable.INCREASE, volumeTable.getMin(), volumeTable.getVolume(level));
            handler.post(fadeIn);
		}
		else {
			Log.d(TAG, "restoreFromMute: Not muted!");
		}
	}

	/**
	 * Steps the speaker volume by 2184 every 100 ms and reposts itself until currentVolume equals
	 * volTarget.
	 */
	private class VolumeRunnable implements Runnable {

		/**
		 * constants specifying whether volume should be increasing or decreasing
		 */
		public static final int DECREASE = -2184;
		/**
		 * For example, a fade from 32766 to 10920 takes 10 steps. The gap goes from 21846 to 6,
		 * and the 11th run snaps to the target, about 1 s in all.
		 */
		public static final int INCREASE = 2184;
		/**
		 * defines the current volume level
		 */
		private int currentVolume;
		/**
		 * defines the volume to set it to
		 */
		private int volTarget;
		/**
		 * defines the difference by which the volume should be changed
		 */
		private int volChange = INCREASE;
		/**
		 * a delay between updates
		 */
		private static final int DELAY_UNTIL_NEXT_CHANGE = 100;
		private Handler mHandler;

		/**
		 * initializes the VolumeRunnable object to modify the volume
		 * 
		 * @param handler the handler
		 * @param volDifference defines by how much to change the volume
		 * @param currVolume current volume level
		 * @param targetVolume volume to set it to
		 */
		VolumeRunnable(Handler handler, int volDifference, int currVolume, int targetVolume) {
			this.mHandler = handler;
			this.volChange = volDifference;
			this.volTarget = targetVolume;
			this.currentVolume = currVolume;
		}

		/**
		 * run method performs the volume level modification
		 */
		public void run() {
			Log.d(TAG, "in VolumeRunnable.run");
			Log.d(TAG, "VolumeRunnable.run: currentVolume=" + currentVolume);
			Log.d(TAG, "volChange=" + volChange + ", volTarget=" + volTarget);
			// step current volume by volChange:
			if (volChange == INCREASE) {
				// Direction is taken from volChange == INCREASE, so any other value counts as a
				// decrease.
				if (volTarget - currentVolume > INCREASE)
					currentVolume += volChange;
                // step finished...
				else { // final volume is in allowed range:
					currentVolume = volTarget;
					// Only the final step of a fade-in clears the mute flag.
					isMuted = false;
				}
			}
			else {
				// The threshold is INCREASE because DECREASE is its negative. A gap of 2184 or
				// less snaps to the target.
				if (currentVolume - volTarget > INCREASE)
					currentVolume += volChange;
				else
					currentVolume = volTarget;
			}
			app.LmiAndroidJniSetSpeakerVolume(currentVolume);
			// continue if not done with this cycle...
			if (currentVolume != volTarget) {
				mHandler.postDelayed(this, DELAY_UNTIL_NEXT_CHANGE);
			}
			else {
				Log.d(TAG, "VolumeRunnable.run: reached target=" + volTarget);
			}
		}
	}

	/**
	 * A class to represent a Table of Volumes (ie a mapping of volumes from System to Mibevo)
	 */
	private class VolumeTable {
		/**
		 * An array mapping level of system volume to volume for the mibevo system
		 */
		protected int[] mibevoVolumes = null;
		/**
		 * Min volume Mibevo should use
		 */
		protected int volumeMin = 10920;
		/**
		 * Max volume Mibevo should use
		 */
		protected int volumeMax = 32766;
		/**
		 * a maintained value of the level of the system volume... used for comparison purposes
		 */
		protected int currentVolumeLevel = 0;

        /**
         * Create a VolumeTable with the given volMin/Max values and fill it via setup
         *
         * @param volMin min volume for the mibevo volume
         * @param volMax max volume for the mibevo volume
         */
        public VolumeTable(int volMin, int volMax)
        {
            volumeMin = volMin;
            volumeMax = volMax;

            // setup runs inside this constructor, before subclass field initializers. A subclass
            // setup must not rely on its own initialized fields.
            setup();
        }


		/**
		 * size returns the number of elements in mibevoVolumes (ie length or last index)
		 * @return number of elements in mibevoVolumes
		 */
		public int size() {
			// The base setup leaves mibevoVolumes null, so size and getVolume need a subclass that
			// fills it.
			return mibevoVolumes.length;
		}

		/**
		 * getVolume for a given index. (if outside of range, will return either first or last entry
		 *
		 * @param index the level of the system volume to access
		 *
		 * @return The corresponding volume for Mibevo
		 */
		public int getVolume(int index) {
			// Out-of-range levels clamp to the first or last entry rather than throwing.
			if (index < 0)
				index = 0;
			else if (index >= mibevoVolumes.length)
				index = mibevoVolumes.length - 1; // return max volume in volume table...
			return mibevoVolumes[index];
		}

        /**
         * getMin returns the Min volume to use for Mibevo
         *
         * @return the min volume for Mibevo
         */
		public int getMin()
        {
            return volumeMin;
        }

        /**
         * getMax returns the Max volume to use for mibevo
         *
         * @return the max volume for mibevo
         */
		public int getMax()
        {
            return volumeMax;
        }

        /**
         * Setup will populate the values of the Table, should only be called once
         */
        public void setup()
        {
        }




	}

	/**
	 * ScaledVolumeTable extends VolumeTable with a custom mapping ensuring different
	 * scales for the upper quarter and the rest of the levels
	 * The mibevoVolumes table will be set - or verified to support - max volume for current audio device
	 */
	private class ScaledVolumeTable extends VolumeTable {
		/**
		 * Mid-range volume, used with VolumeTable.volumeMax to map values
		 * of the upper quarter of Menu Volume to Mibevo volume.
		 */
		protected final int volumeMid = 32212;
		
		public ScaledVolumeTable() {
            // The maximum is 0xFFFF (65535), above the base default of 32766.
            super(10312, 0xFFFF);
        }
		
		@Override
		public void setup() {
			int maxVol;					// maximum volume for current audio device
			
			// For example, with maxVol 15, quarter = (150/4 + 5)/10 = 4 (a rounded quarter), and
			// rangeLow = 11.
			if (mibevoVolumes == null) {
				// calculate values based on device's max/min
				maxVol = audioManager.getStreamMaxVolume(stream2use);
				// evaluate 1/4 index:
				int quarter = (maxVol * 10/4 + 5)/10;
				// ensure 1/4 index is >0, so scaling will work:
				if (quarter == 0)
					quarter = 1;
				
				int rangeLow = maxVol - quarter;

				// One entry per system level, 0 through maxVol.
				mibevoVolumes = new int[maxVol + 1];
				mibevoVolumes[0] = volumeMin;
				// Filled first so the upper loop, which stops before maxVol, keeps it. With maxVol
				// 0 this overwrites index 0, leaving one entry of volumeMax.
				mibevoVolumes[maxVol] = volumeMax;
				
				int delta = 0;
				// need to compute a second delta starting from volumeMid:
				int deltaHi = 0;
				if (maxVol > 0) {
					// Integer division. With maxVol 15, delta = 21900/11 = 1990.
					delta = (volumeMid - volumeMin)/rangeLow;
					deltaHi = (volumeMax - volumeMid)/quarter;
				}
				
				
				int i;		// index used for both Volume table containers
				
				// count from 1 to rangeLow:
				for (i = 1; i <= rangeLow; i++) {
					// The lower part rises linearly from volumeMin. Index rangeLow can fall short
					// of volumeMid by the remainder: 32202 in the example above.
					mibevoVolumes[i] = mibevoVolumes[i-1] + delta;
				}
				
				// The upper quarter continues from mibevoVolumes[rangeLow] with the second step
				// size.
				for (i = rangeLow+1; i < maxVol; i++) {
					mibevoVolumes[i] = mibevoVolumes[i-1] + deltaHi;
				}
			}
		}
	}

	/**
	 * MaxVolumeTable extends VolumeTable with a method to ensure needed table sizes,
	 * and that values are set to the current max allowed by Mibevo Application (ie 0xFFFF)
	 * The mibevoVolumes table will be set - or verified to support - max volume for current audio device
	 */
	private class MaxVolumeTable extends VolumeTable {

		public MaxVolumeTable() {
            // Minimum 0, so a mute fade goes to 0. Every level maps to 0xFFFF, so system volume
            // changes do not alter the app volume.
            super(0, 0xFFFF);
        }

		/**
		 * MaxVolumeTable.setup will ensure that no volume is set lower than max Mibevo Application Volume
		 */
		@Override
		public void setup() {
			int maxVol, i;					// maximum volume for current audio device
			
			if (mibevoVolumes == null) {
				// calculate values based on device's max/min
				maxVol = audioManager.getStreamMaxVolume(stream2use);
				// Size maxVol + 1, so every system level has an entry.
				i = maxVol + 1;
				mibevoVolumes = new int[i];
				for (i = 0; i <= maxVol; i++)
					mibevoVolumes[i] = volumeMax;
			}
		}
	}
}
