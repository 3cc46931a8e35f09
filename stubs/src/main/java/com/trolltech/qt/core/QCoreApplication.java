/*
 * Stand-in for the panel platform: the GUI toolkit's thread; tasks run on one GUI thread.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.trolltech.qt.core;

public class QCoreApplication {

	private static Thread guiThread;
	private static final java.util.LinkedList queue = new java.util.LinkedList();

	/** runs r on the GUI thread and waits until it has run */
	public static void invokeAndWait(Runnable r) {
		final Runnable task = r;
		final boolean[] done = { false };
		Runnable wrapper = new Runnable() {
			public void run() {
				try {
					task.run();
				} finally {
					synchronized (done) {
						done[0] = true;
						done.notifyAll();
					}
				}
			}
		};
		if (Thread.currentThread() == guiThread) {
			wrapper.run();
			return;
		}
		synchronized (queue) {
			if (guiThread == null) {
				guiThread = new Thread(new Runnable() {
					public void run() {
						while (true) {
							Runnable next;
							synchronized (queue) {
								while (queue.isEmpty()) {
									try {
										queue.wait();
									} catch (InterruptedException e) {
										return;
									}
								}
								next = (Runnable) queue.removeFirst();
							}
							next.run();
						}
					}
				}, "GUI thread");
				guiThread.setDaemon(true);
				guiThread.start();
			}
			queue.addLast(wrapper);
			queue.notifyAll();
		}
		synchronized (done) {
			while (!done[0]) {
				try {
					done.wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
