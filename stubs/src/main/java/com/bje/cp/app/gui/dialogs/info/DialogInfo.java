/*
 * Stand-in for the panel platform: what a dialog shows.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.app.gui.dialogs.info;

public class DialogInfo {

	private String appType;
	private boolean modal;
	private String title;
	private String buttonText;
	private String message;
	private String appSubType;

	public DialogInfo(String appType, boolean modal) {
		this.appType = appType;
		this.modal = modal;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setButtonText(String buttonText) {
		this.buttonText = buttonText;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setAppSubType(String appSubType) {
		this.appSubType = appSubType;
	}

	public String toString() {
		return "[" + title + "] " + message + " [" + buttonText + "]";
	}
}
