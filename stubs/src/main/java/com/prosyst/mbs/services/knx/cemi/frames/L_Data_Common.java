/*
 * Stand-in for the panel platform: the common part of a KNX data frame.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.prosyst.mbs.services.knx.cemi.frames;

public class L_Data_Common {

	// TODO skeleton, filled by the KNX work
	public int getDestination() {
		return 0;
	}
}
