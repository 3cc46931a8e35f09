/*
 * Stand-in for the panel platform: the GUI of one application (a screen).
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.app.guimodel;

public interface ApplicationGUI {
}
