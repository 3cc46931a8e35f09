/*
 * Stand-in for the panel platform: a KNX function: group address, name, data type, value.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.sys.dpe;

public class DPFunction {

	// TODO skeleton, filled by the KNX work
	public String getAddress() {
		return null;
	}

	public String getName() {
		return null;
	}

	public int getDataType() {
		return 0;
	}

	public void setRaw(byte[] raw) {
	}

	public Object getCurrentValue() {
		return null;
	}
}
