/*
 * A QTRunnable whose safeRun hides the wait dialog of the ShellGUI given at construction; the
 * ConfigTool passed in is only stored.
 */
package test.bje.cp.tool;

import com.bje.cp.app.gui.util.QTRunnable;
import com.bje.cp.app.guimodel.spi.ShellGUI;

/**
 * QTRunnable for hiding the Wait dialog
 * 
 *
 */
class HideWaitDialogTask extends QTRunnable {

	private final ShellGUI shellSPI;
	private final ConfigTool tool;

	HideWaitDialogTask(ConfigTool tool, ShellGUI gui) {
		this.tool = tool;
		this.shellSPI = gui;
	}

	/*
	 * @see com.bje.cp.app.gui.util.QTRunnable#safeRun()
	 */
	public void safeRun() {
		this.shellSPI.hideWaitDialog();
	}
}
