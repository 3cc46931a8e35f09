/*
 * Stand-in for the panel platform: the help of one console command: its names, text and parameter pairs.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.prosyst.util.pcommands;

public class CommandInfo {

	private String[] names;
	private String help;
	private String[] params;

	public CommandInfo(String[] names, String help, String[] params) {
		this.names = names;
		this.help = help;
		this.params = params;
	}

	public String[] getNames() {
		return names;
	}

	public String getHelp() {
		return help;
	}

	/** name, description, name, description ... */
	public String[] getParams() {
		return params;
	}
}
