/*
 * Stand-in for the panel platform: date texts of the panel's clock.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.sys.utils;

public class DateUtils {

	// TODO skeleton, filled by the GUI and time work
	public static String getCurrentDate() {
		return null;
	}

	public static String getCurrentTime(boolean seconds) {
		return null;
	}
}
