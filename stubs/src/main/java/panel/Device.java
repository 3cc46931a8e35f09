/*
 * Stand-in for the panel platform: the device services: firmware and mounts, WLAN scanner, sound channels, proximity sensor.
 */
package panel;

import org.osgi.framework.BundleContext;

public class Device {

	// TODO skeleton
	static void register(BundleContext bc) {
	}
}
