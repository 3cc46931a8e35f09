/*
 * Stand-in for the panel platform: the panel's micro controller (proximity sensor).
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.sys.atmel;

public interface AtmelHandler {

	public void setProximitySensorValue(int percent);
}
