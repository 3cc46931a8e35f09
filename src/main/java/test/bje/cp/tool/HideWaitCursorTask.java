package test.bje.cp.tool;

import com.bje.cp.app.gui.util.QTRunnable;
import com.bje.cp.app.guimodel.spi.ShellGUI;

/**
 * QTRunnable for hiding the wait cursor
 * 
 *
 */
class HideWaitCursorTask extends QTRunnable {

	private final ShellGUI shellSPI;
	private final ConfigTool tool;

	/**
	 * tool is kept but not used by safeRun.
	 */
	HideWaitCursorTask(ConfigTool tool, ShellGUI gui) {
		this.tool = tool;
		this.shellSPI = gui;
	}

	/*
	 * @see com.bje.cp.app.gui.util.QTRunnable#safeRun()
	 */
	public void safeRun() {
		// hide wait cursor 
		this.shellSPI.hideWaitCursor();
	}
}
