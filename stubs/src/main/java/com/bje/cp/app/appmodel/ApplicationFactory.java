/*
 * Stand-in for the panel platform: a service that makes applications of some types.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.app.appmodel;

public interface ApplicationFactory {

	public String[] getApplicationTypes();
}
