/*
 * Holds one camera's index, whether it faces the front, three preference levels, and a list of
 * supported capture formats. Each format has a width, height, minimum frame rate and preference
 * value. setNumberCapabilities must be called first to size the list, setCapability then fills
 * slots by index, and getCapability returns the first format whose preference matches.
 */
package com.mibevo.MibevoClient.entities;

public class VideoCapabilities {
	public int device;      // Video Index
	public boolean isFrontCamera; // Is the camera the front facing camera on device
	
	public int capsCount; 
	public Capability[]	capabilities = null;
	
	public int lowPref;		// Low priority
	public int goodPref;	// Good Priority
	public int highPref;   // High Priority
	
	public VideoCapabilities() {
		
	}

	public VideoCapabilities(int setLowPref, int setGoodPref, int setHighPref){
		lowPref = setLowPref;
		goodPref = setGoodPref;
		highPref = setHighPref;
	}
	
	public void setFrontCamera(boolean isFront) {
		isFrontCamera = isFront;
	}
	
	/**
	 * Replaces the array, dropping earlier entries; each slot stays null until setCapability fills
	 * it.
	 */
	public void setNumberCapabilities(int count) {
		capsCount = count;
		capabilities = new Capability[count];
	}
	
	/**
	 * An index at or past the end is ignored silently rather than growing the array.
	 */
	public void setCapability(int index, int width, int height, int minFrameRate, int preference){
		// Check pointer validity and index
		if (capabilities == null || index >= capabilities.length){
			return;
		}
		
		capabilities[index] = new Capability(width, height, minFrameRate, preference);
	}

	/**
	 * Searches in index order and returns the first match, or null; for example, with preferences
	 * 1, 2, 2, a search for 2 returns the entry at index 1.
	 */
	public Capability getCapability(int preference){
		for (int i=0; i < capabilities.length; i++){
			if (capabilities[i].preference == preference){
				return capabilities[i];
			}
		}
		return null;
	}

	
	public class Capability {
		public int width;  // Frame width
		public int height; // Frame height
		public int minFrameRate; // Min frame rate
		public int preference;
	
		public Capability(int setWidth, int setHeight, int setMinFrameRate, int setPreference) {
			width = setWidth;
			height = setHeight;
			minFrameRate = setMinFrameRate;
			preference = setPreference;
		}
		
		/**
		 * Compares only frame size, ignoring frame rate and preference.
		 */
		public boolean isResolutionEqual(Capability cap2){
			return width == cap2.width && height == cap2.height;
		}
	}
}
