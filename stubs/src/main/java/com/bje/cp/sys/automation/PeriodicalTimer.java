/*
 * Stand-in for the panel platform: the timers of the applications.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.sys.automation;

public interface PeriodicalTimer {

	public String[] getRunningTimers(String appType);

	public java.util.Date getStartTime(String timerId);
}
