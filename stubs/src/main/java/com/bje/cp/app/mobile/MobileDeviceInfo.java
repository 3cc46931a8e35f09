/*
 * Stand-in for the panel platform: what is known of a mobile device.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.app.mobile;

public class MobileDeviceInfo {

	private String deviceId;

	public MobileDeviceInfo(String deviceId) {
		this.deviceId = deviceId;
	}

	public String toString() {
		return "[device " + deviceId + "]";
	}
}
