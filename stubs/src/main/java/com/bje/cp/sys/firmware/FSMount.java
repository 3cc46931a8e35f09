/*
 * Stand-in for the panel platform: one mount.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.sys.firmware;

import java.io.File;

public interface FSMount {

	public File getLocalPath();

	public String getTargetPath();

	public String getUsingApplication();

	public void unmount() throws Exception;
}
