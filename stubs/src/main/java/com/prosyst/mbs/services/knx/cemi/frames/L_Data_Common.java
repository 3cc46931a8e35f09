/*
 * Stand-in for the panel platform: the common part of a KNX data frame.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.prosyst.mbs.services.knx.cemi.frames;

public class L_Data_Common {

	private int destination;

	public L_Data_Common(int destination) {
		this.destination = destination;
	}

	/** the 16-bit group address */
	public int getDestination() {
		return destination;
	}
}
