/*
 * Stand-in for the panel platform: an error dialog.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.app.gui.dialogs.info;

public class ErrorInfo extends DialogInfo {

	public ErrorInfo(String appType, boolean modal) {
		super(appType, modal);
	}
}
