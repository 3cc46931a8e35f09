/*
 * Stand-in for the panel platform: the dialogs on the panel's screen; showing one prints it.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.app.gui.dialogs;

import com.bje.cp.app.gui.dialogs.info.DialogInfo;

public class DialogManager {

	private static DialogManager instance = new DialogManager();

	public static DialogManager getInstance() {
		return instance;
	}

	public void showDialog(DialogInfo info, boolean wait) {
		System.out.println("[dialog] " + info);
	}
}
