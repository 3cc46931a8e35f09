/*
 * Stand-in for the panel platform: what the logic services share: the time factor.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.sys.automation;

public interface ConfigManipulator {

	public void setTimeFactor(int factor);
}
