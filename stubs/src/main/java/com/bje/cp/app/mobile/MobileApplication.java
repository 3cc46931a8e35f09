/*
 * Stand-in for the panel platform: the service that follows the mobile devices.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.app.mobile;

public interface MobileApplication {

	public void addMobileDeviceListener(MobileDeviceListener l);

	public void removeMobileDeviceListener(MobileDeviceListener l);
}
