/*
 * Stand-in for the panel platform: the project: import, export and reset.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.sys.config;

import java.io.InputStream;
import java.io.OutputStream;

public interface CPConfigManager {

	/** 0 when the stream is a project, 1 when it is not, another code for a kind not supported */
	public int importCPConfig(InputStream in) throws Exception;

	public void exportCPConfig(OutputStream out) throws Exception;

	public void resetCP() throws Exception;
}
