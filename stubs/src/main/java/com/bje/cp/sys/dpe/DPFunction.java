/*
 * Stand-in for the panel platform: a KNX function: group address (knx://a/b/c), name, data type,
 * and its raw value.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.sys.dpe;

public class DPFunction {

	private String address;
	private String name;
	private int dataType;
	private byte[] raw;

	public DPFunction(String address, String name, int dataType) {
		this.address = address;
		this.name = name;
		this.dataType = dataType;
	}

	public String getAddress() {
		return address;
	}

	public String getName() {
		return name;
	}

	public int getDataType() {
		return dataType;
	}

	public void setRaw(byte[] raw) {
		this.raw = raw;
	}

	/** the raw value as the data type reads it */
	public Object getCurrentValue() {
		return DPConvert.toValue(raw, dataType);
	}
}
