/*
 * Stand-in for the panel platform: the window shell (KShell, ShellGUI). It keeps the window's
 * state and the active screen and prints what it is asked; a screen's state tells whether it is
 * the active one and the window is shown.
 */
package panel;

import com.bje.cp.app.appmodel.ApplicationManager;
import com.bje.cp.app.appmodel.ApplicationService;
import com.bje.cp.app.guimodel.ApplicationGUI;
import com.bje.cp.app.guimodel.KShell;
import com.bje.cp.app.guimodel.spi.ShellGUI;
import com.bje.cp.sys.config.CPState;
import com.bje.cp.sys.config.StateNode;
import com.bje.cp.sys.utils.ConfigUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintStream;

import javax.imageio.ImageIO;

import org.osgi.framework.BundleContext;

public class Shell implements KShell, ShellGUI {

	/** the panel's screen size */
	static final int WIDTH = 800;
	static final int HEIGHT = 480;

	/** the GUI of one application */
	static class Screen implements ApplicationGUI, CPState {

		private String type;
		private int instanceId;

		Screen(String type, int instanceId) {
			this.type = type;
			this.instanceId = instanceId;
		}

		public String getType() {
			return type;
		}

		public int getInstanceId() {
			return instanceId;
		}

		public String toString() {
			return type + " " + instanceId;
		}
	}

	private boolean shown = true;
	private Screen active;
	private Screen shell = new Screen("CP-SHELL", -1);

	static void register(BundleContext bc) {
		bc.registerService(new String[] { KShell.class.getName(), ShellGUI.class.getName() }, new Shell(), null);
	}

	private static void print(String text) {
		System.out.println("[shell] " + text);
	}

	private static ApplicationManager apps() {
		BundleContext bc = Launcher.context;
		return (ApplicationManager) bc.getService(bc.getServiceReference(ApplicationManager.class.getName()));
	}

	public void hideComfortPanelWindow() {
		shown = false;
		print("window hidden");
	}

	public void showComfortPanelWindow() {
		shown = true;
		print("window shown");
	}

	public void identifyPanel() {
		print("identify: the panel flashes its screen");
	}

	public void mouseMove(int x1, int y1, int x2, int y2, int speed) {
		print("mouse move " + x1 + "," + y1 + " to " + x2 + "," + y2 + " speed " + speed);
	}

	public void mousePress(int x, int y) {
		print("mouse press " + x + "," + y);
	}

	public void mouseRelease(int x, int y) {
		print("mouse release " + x + "," + y);
	}

	public void mouseDrag(int x, int y) {
		print("mouse drag " + x + "," + y);
	}

	public void mouseTouch(int x, int y, int pressTime) {
		print("mouse touch " + x + "," + y + " for " + pressTime + " ms");
	}

	public synchronized ApplicationGUI getActiveApplicationGUI() {
		return active;
	}

	public ApplicationGUI getShellApplicationGUI() {
		return shell;
	}

	public synchronized void showApplicationGUI(String appType, int instanceId) {
		active = new Screen(appType, instanceId);
		print("screen " + active + " shown");
	}

	/** the state of an application's screen; an unknown application is an IllegalArgumentException */
	public synchronized StateNode getStateNode(String appType, int instanceId) {
		if (apps().getApplication(appType, instanceId) == null) {
			throw new IllegalArgumentException("No such application: " + appType + " " + instanceId);
		}
		StateNode state = new StateNode(appType);
		state.setProperty("instanceId", new Integer(instanceId));
		state.setProperty("active", Boolean.valueOf(active != null && active.type.equals(appType) && active.instanceId == instanceId));
		state.setProperty("visible", Boolean.valueOf(shown));
		return state;
	}

	/** prints the GUI tree, then the state and the config tree of each application */
	public synchronized void createSnapshot(PrintStream out) {
		ApplicationService[] all = apps().getAllApplications();
		StateNode gui = new StateNode("GUI");
		gui.setProperty("window", shown ? "shown" : "hidden");
		gui.setProperty("active", String.valueOf(active));
		for (int i = 0; i < all.length; i++) {
			gui.addChild(new StateNode(all[i].getType() + " " + all[i].getInstanceId()));
		}
		ConfigUtils.printNodeTree(true, gui, out);
		out.println("State trees");
		for (int i = 0; i < all.length; i++) {
			ConfigUtils.printNodeTree(true, getStateNode(all[i].getType(), all[i].getInstanceId()), out);
		}
		out.println("Config trees");
		for (int i = 0; i < all.length; i++) {
			out.println(all[i].getType() + " " + all[i].getInstanceId() + (all[i].getConfig() == null ? ": null" : ":"));
			if (all[i].getConfig() != null) {
				ConfigUtils.printNodeTree(true, all[i].getConfig(), out);
			}
		}
	}

	/** writes a blank PNG of the screen's size */
	public boolean createScreenshot(File file) throws Exception {
		print("screenshot " + WIDTH + "x" + HEIGHT + " to " + file.getAbsolutePath());
		return ImageIO.write(new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB), "png", file);
	}

	public void hideWaitCursor() {
		print("wait cursor hidden on " + Thread.currentThread().getName());
	}

	public void hideWaitDialog() {
		print("wait dialog hidden on " + Thread.currentThread().getName());
	}

	public void immediatelyhideDialog() {
		print("wait dialog hidden at once on " + Thread.currentThread().getName());
	}

	public void immediatelyhideWaitCursor() {
		print("wait cursor hidden at once on " + Thread.currentThread().getName());
	}
}
