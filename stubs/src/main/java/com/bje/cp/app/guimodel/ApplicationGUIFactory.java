/*
 * Stand-in for the panel platform: a service that makes application GUIs of some types.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.app.guimodel;

public interface ApplicationGUIFactory {

	public String[] getApplicationTypes();
}
