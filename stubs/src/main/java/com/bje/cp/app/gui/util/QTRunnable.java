/*
 * Stand-in for the panel platform: a task for the GUI thread.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.app.gui.util;

public abstract class QTRunnable implements Runnable {

	public void run() {
		try {
			safeRun();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public abstract void safeRun();
}
