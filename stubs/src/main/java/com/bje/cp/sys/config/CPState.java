/*
 * Stand-in for the panel platform: the type and instance of a screen.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.sys.config;

public interface CPState {

	public String getType();

	public int getInstanceId();
}
