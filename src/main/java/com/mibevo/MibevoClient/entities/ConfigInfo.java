/*
 * Holds the lists of microphones, speakers and cameras with the index currently selected in each,
 * plus a parallel array giving each camera's location. Callers fill everything at once through
 * setAllFields or field by field through setters. selectionChanged maps a location value back to a
 * camera index, and toString renders the whole state for logging.
 */
package com.mibevo.MibevoClient.entities;

/**
 * Holds the devices configuration information
 * 
 */
public class ConfigInfo
{
	private static final String	TAG	= "ConfigInfo";

	String[]	microphones;
	/**
	 * Starts at -1 from the constructor, before any microphone is chosen; currentSpeaker follows
	 * the same rule.
	 */
	int		currentMicrophone;

	String[]	speakers;
	int		currentSpeaker;

	String[]	cameras;
	/**
	 * Parallel to cameras: entry i holds FRONT_CAMERA or BACK_CAMERA for cameras[i]. Both stay
	 * null until set, since the constructor does not assign them.
	 */
	int[]		camerasLocation;
	int			currentCamera;

	public static int FRONT_CAMERA = 0;
	public static int BACK_CAMERA = 1;

	public ConfigInfo()
	{
		microphones = new String[0];
		currentMicrophone = -1;
		speakers = new String[0];
		currentSpeaker = -1;
		// currentCamera starts as FRONT_CAMERA (0), which selectionChanged later replaces with an
		// index into cameras.
		currentCamera = FRONT_CAMERA;
	}

	public String[] getMicrophones()
	{
		return microphones;
	}

	public void setMicrophones(String[] microphones)
	{
		this.microphones = microphones;
	}

	public int getCurrentMicrophone()
	{
		return currentMicrophone;
	}

	public void setCurrentMicrophone(int currentMicrophone)
	{
		this.currentMicrophone = currentMicrophone;
	}

	public String[] getSpeakers()
	{
		return speakers;
	}

	public void setSpeakers(String[] speakers)
	{
		this.speakers = speakers;
	}

	public int getCurrentSpeaker()
	{
		return currentSpeaker;
	}

	public void setCurrentSpeaker(int currentSpeaker)
	{
		this.currentSpeaker = currentSpeaker;
	}

	public String[] getCameras()
	{
		return cameras;
	}

	public void setCamerasLocation(int[] camerasLocation)
	{
		this.camerasLocation = camerasLocation;
	}

	public int[] getCamerasLocation()
	{
		return camerasLocation;
	}

	public void setCameras(String[] cameras)
	{
		this.cameras = cameras;
	}

	public int getCurrentCamera()
	{
		return currentCamera;
	}

	public void setCurrentCamera(int currentCamera)
	{
		this.currentCamera = currentCamera;
	}

	/**
	 * Stores each argument through its setter without checking that cameras and camerasLocation
	 * have the same length.
	 */
	public void setAllFields(String[] microphones, int currentMicrophone, String[] speakers,
			int currentSpeaker, String[] cameras, int currentCamera, int[] camerasLocation)
	{
		this.setMicrophones(microphones);
		this.setCurrentMicrophone(currentMicrophone);
		this.setSpeakers(speakers);
		this.setCurrentSpeaker(currentSpeaker);
		this.setCameras(cameras);
		this.setCurrentCamera(currentCamera);
		this.setCamerasLocation(camerasLocation);
	}

	/**
	 * Composes a string containing all strings and integer members
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		String retVal = TAG + " [";

		// microphones and speakers are read without a null check, so they must be non-null here,
		// whereas cameras may be null.
		if (microphones.length == 0)
		{
			retVal += "no microphones, ";
		}
		else
		{
			for (int index = 0; index < microphones.length; index++)
			{
				retVal += "microphones(" + index + ")=" + microphones[index] + ", ";
			}
		}
		retVal += "currentMicrophone =" + currentMicrophone + ", ";

		if (speakers.length == 0)
		{
			retVal += "no speakers, ";
		}
		else
		{
			for (int index = 0; index < speakers.length; index++)
			{
				retVal += "speaker" + "(" + index + ")=" + speakers[index] + ", ";
			}
		}
		retVal += "currentSpeaker =" + currentSpeaker + ", ";

		if (cameras == null || cameras.length == 0)
		{
			retVal += "no cameras, ";
		}
		else
		{
			for (int index = 0; index < cameras.length; index++)
			{
				retVal += "cameras(" + index + ")=" + cameras[index];
				// Needs camerasLocation to have at least cameras.length entries; any value other
				// than FRONT_CAMERA is printed as BACK.
				if (camerasLocation[index] == FRONT_CAMERA)
				{
					retVal += " FRONT, ";
				}
				else
				{
					retVal += " BACK, ";
				}
			}
		}
		retVal += "currentCamera =" + currentCamera;

		retVal += "]";
		return retVal;
	}

	/**
	 * Sets currentCamera to the index of the last location equal to i; with locations {BACK,
	 * FRONT} and i = FRONT_CAMERA, currentCamera becomes 1. With no match, or null locations,
	 * currentCamera is left unchanged.
	 */
	public void selectionChanged(int i)
	{
		if (camerasLocation != null)
		{
			for (int index = 0; index < camerasLocation.length; index++)
			{
				if (camerasLocation[index] == i)
				{
					currentCamera = index;
				}
			}
		}
	}

	/**
	 * Having a void return type, this is an ordinary empty method, not a constructor.
	 */
	public void ConfigInfo()
	{
	}

}
