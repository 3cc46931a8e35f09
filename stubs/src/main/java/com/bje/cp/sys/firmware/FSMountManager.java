/*
 * Stand-in for the panel platform: the mounts of shares and storages.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.sys.firmware;

public interface FSMountManager {

	public FSMount[] listFSMounts();

	public FSMount mountNetShare(String path, String user, String pass, String usingApplication) throws Exception;

	public FSMount mountUSBStorage(String usingApplication) throws Exception;

	public FSMount mountSDCardStorage(String usingApplication) throws Exception;
}
