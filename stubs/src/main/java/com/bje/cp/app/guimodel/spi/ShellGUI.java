/*
 * Stand-in for the panel platform: the shell's GUI side: wait dialog and wait cursor.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.app.guimodel.spi;

public interface ShellGUI {

	public void hideWaitCursor();

	public void hideWaitDialog();

	public void immediatelyhideDialog();

	public void immediatelyhideWaitCursor();
}
