/*
 * Stand-in for the panel platform: date texts of the panel's clock.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.sys.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	public static String getCurrentDate() {
		return format("dd.MM.yyyy");
	}

	public static String getCurrentTime(boolean seconds) {
		return format(seconds ? "HH:mm:ss" : "HH:mm");
	}

	private static String format(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(CurrentTime.getInstance().getCurrentTime()));
	}
}
