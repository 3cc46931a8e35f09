/*
 * Stand-in for the panel platform: values to KNX bytes.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.sys.dpe;

public class DPConvert {

	// TODO skeleton, filled by the KNX work
	public static byte[] convertToBytes(String value, int dataType) throws Exception {
		return null;
	}
}
