/*
 * Reports whether a set number of milliseconds, 2000 by default, has passed since the last reset;
 * constructing the object also performs a reset.
 */
package com.mibevo.MibevoClient;

public class ClickTime {

	private long timeOfClick = 0;
	private int duration = 2000;
	
	
	public ClickTime() {
		reset();
	}
	
	public ClickTime(int duration) {
		setDuration(duration);
		reset();
	}
	
	public void setDuration(int duration) {
		this.duration = duration;
	}
	
	public void reset() {
		timeOfClick = System.currentTimeMillis();
	}
	
	public boolean isExpired() {
		// The test is strict, so with duration 2000 a check made exactly 2000 ms after reset is
		// still not expired.
		return (System.currentTimeMillis() > (timeOfClick+duration));
	}
}
