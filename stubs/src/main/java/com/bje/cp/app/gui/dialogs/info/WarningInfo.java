/*
 * Stand-in for the panel platform: a warning dialog.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.app.gui.dialogs.info;

public class WarningInfo extends DialogInfo {

	public WarningInfo(String appType, boolean modal) {
		super(appType, modal);
	}
}
