/*
 * Stand-in for the panel platform: console column helper.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.prosyst.util.pcommands;

import java.io.PrintStream;

public class PCommandsUtils {

	/** pads a column of the given width that already holds used characters; at least one space */
	public static void printSpaces(PrintStream out, int width, int used) {
		int n = width - used;
		if (n < 1) {
			n = 1;
		}
		for (int i = 0; i < n; i++) {
			out.print(' ');
		}
	}
}
