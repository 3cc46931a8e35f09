/*
 * Stand-in for the panel platform: a KNX data frame in cEMI form.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.prosyst.mbs.services.knx.cemi.frames;

public class L_Data_cEMI extends L_Data_Common {

	private int apci;
	private int dataShort;
	private byte[] dataLong;

	/**
	 * A one-byte value below 0x40 rides in the 6 low bits of the APCI octet (short data), other
	 * data follows it (long data).
	 */
	public L_Data_cEMI(int destination, int apci, byte[] data) {
		super(destination);
		this.apci = apci;
		if (data.length == 1 && (data[0] & 0xFF) < 0x40) {
			dataShort = data[0];
		} else {
			dataLong = data;
		}
	}

	public int getAPCI() {
		return apci;
	}

	/** the octets from the APCI on: 1 with short data */
	public int getFrameLength() {
		return dataLong == null ? 1 : 1 + dataLong.length;
	}

	public byte[] getDataLong() {
		return dataLong;
	}

	public int getDataShort() {
		return dataShort;
	}
}
