/*
 * Stand-in for the panel platform: KNX address helpers.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.sys.utils;

public class KnxUtil {

	/** 16-bit group address as main/middle/sub, 5/3/8 bits */
	public static String toString(int address) {
		return ((address >> 11) & 0x1F) + "/" + ((address >> 8) & 0x07) + "/" + (address & 0xFF);
	}
}
