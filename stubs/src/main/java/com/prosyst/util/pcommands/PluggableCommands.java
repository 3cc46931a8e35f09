/*
 * Stand-in for the panel platform: a group of console commands, found by its "group" property.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.prosyst.util.pcommands;

import java.io.PrintStream;

public interface PluggableCommands {

	public void executeCommand(String command, String[] args, PrintStream out);

	public CommandInfo[] getCommandsInfo();

	public String getGroupHelpMessage();

	public String getGroupName();
}
