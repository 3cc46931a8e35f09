/*
 * Stand-in for the panel platform: one WLAN found by a scan.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.sys.net;

public class WLAN {

	private String ssid;
	private String signal;
	private String security;

	public WLAN(String ssid, String signal, String security) {
		this.ssid = ssid;
		this.signal = signal;
		this.security = security;
	}

	public String toString() {
		return ssid + " signal=" + signal + " security=" + security;
	}
}
