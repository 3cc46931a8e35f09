/*
 * Stand-in for the panel platform: the store of the application configs.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.sys.utils;

import com.bje.cp.sys.config.ConfigNode;

public class ConfigDBUtils {

	// TODO skeleton, filled by the config work
	public static ConfigNode loadConfig(String[] ids) throws Exception {
		return null;
	}
}
