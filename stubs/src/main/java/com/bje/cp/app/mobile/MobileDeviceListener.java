/*
 * Stand-in for the panel platform: listener of mobile device events.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.app.mobile;

public interface MobileDeviceListener {

	/** names of the event types, indexed by the type */
	public static final String[] EVENTS_INFO = { "CONNECTED", "DISCONNECTED", "PAIRED", "UNPAIRED" };

	public void mobileDeviceEvent(int eventType, String deviceId, MobileDeviceInfo info);
}
