/*
 * Stand-in for the panel platform: the texts of an application.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.app.appmodel;

public interface ApplicationLocalizer {

	public String getLocalizedSystemMessage(String key, Object[] args);
}
