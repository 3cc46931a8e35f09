/*
 * Stand-in for the panel platform: the panel's clock, with a time factor that speeds it up.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.sys.utils;

public class CurrentTime {

	// TODO skeleton, filled by the GUI and time work
	private static CurrentTime instance = new CurrentTime();

	public static CurrentTime getInstance() {
		return instance;
	}

	public void setTimeFactor(int factor) {
	}

	public int getTimeFactor() {
		return 1;
	}

	public long getCurrentTime() {
		return System.currentTimeMillis();
	}
}
