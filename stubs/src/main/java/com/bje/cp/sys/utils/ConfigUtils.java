/*
 * Stand-in for the panel platform: config tree helpers.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.sys.utils;

import com.bje.cp.sys.config.ConfigNode;

import java.io.PrintStream;

public class ConfigUtils {

	// TODO skeleton, filled by the config work
	public static void printNodeTree(boolean dumpProps, ConfigNode node, PrintStream out) {
	}

	public static String[] pathToTree(String path) {
		return null;
	}

	/** type: string, int, byte, boolean, long, double, float, byte[] */
	public static Object createPropertyValue(String value, String type) throws Exception {
		return null;
	}
}
