/*
 * Stand-in for the panel platform: the panel's clock, with a time factor that speeds it up.
 * Not the panel's own code; written from what the config tool calls.
 * The clock is the machine's clock moved by what the firmware set (setSystemTime); the factor
 * speeds it up from the moment it was set.
 */
package com.bje.cp.sys.utils;

public class CurrentTime {

	private static CurrentTime instance = new CurrentTime();

	private int factor = 1;
	/** the machine's time when the factor was set */
	private long since;
	/** how far the panel's system clock is moved from the machine's */
	private long offset;

	public static CurrentTime getInstance() {
		return instance;
	}

	public synchronized void setTimeFactor(int factor) {
		this.factor = factor;
		since = System.currentTimeMillis();
	}

	public synchronized int getTimeFactor() {
		return factor;
	}

	/** the panel's time: its system clock, plus factor - 1 times the time gone since the factor was set */
	public synchronized long getCurrentTime() {
		long now = System.currentTimeMillis();
		return now + offset + (now - since) * (factor - 1);
	}

	/** sets the panel's system clock; the machine's clock stays */
	public synchronized void setSystemTime(long time) {
		offset = time - System.currentTimeMillis();
	}
}
