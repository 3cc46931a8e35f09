/*
 * Stand-in for the panel platform: the state tree of a screen.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.sys.config;

public class StateNode extends ConfigNode {

	public StateNode(String name) {
		super(name);
	}
}
