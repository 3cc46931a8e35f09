/*
 * Stand-in for the panel platform: the console, which runs "group.command args" lines.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.prosyst.util.parser;

import java.io.OutputStream;

public interface ParserService {

	public void setOutputStream(OutputStream out);

	public void parseCommand(String line);
}
