/*
 * Stand-in for the panel platform: the firmware: system info, time, OS image, mounts.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.sys.firmware;

import java.util.Dictionary;

public interface FirmwareHandler {

	public FSMountManager getFSMountManager();

	public Dictionary getCurrentSystemInfo();

	public void adjustSystemTime(int hours, int minutes, int seconds, int day, int month, int year);

	public void updateOSImage(String file) throws Exception;

	public long getNTPServerTime(String host) throws Exception;
}
