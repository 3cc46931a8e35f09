/*
 * Stand-in for the panel platform: a KNX data frame in cEMI form.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.prosyst.mbs.services.knx.cemi.frames;

public class L_Data_cEMI extends L_Data_Common {

	// TODO skeleton, filled by the KNX work
	public int getAPCI() {
		return 0;
	}

	public int getFrameLength() {
		return 0;
	}

	public byte[] getDataLong() {
		return null;
	}

	public int getDataShort() {
		return 0;
	}
}
