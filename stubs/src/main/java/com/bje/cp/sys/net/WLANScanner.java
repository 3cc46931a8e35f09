/*
 * Stand-in for the panel platform: the WLAN scanner.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.sys.net;

public interface WLANScanner {

	public WLAN[] scan();
}
