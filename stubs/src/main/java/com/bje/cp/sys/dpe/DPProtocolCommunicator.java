/*
 * Stand-in for the panel platform: the KNX bus: its functions and group values.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.sys.dpe;

public interface DPProtocolCommunicator {

	public DPFunction[] loadFunctions();

	/** null loads all functions; else the named ones, as knx://a/b/c */
	public DPFunction[] loadFunctions(String[] addresses);

	/** address as a/b/c */
	public byte[] getCurrentGroupValue(String address);

	public void sendGroupValueWrite(String address, byte[] data, int priority, Object sender, Object callback) throws Exception;
}
