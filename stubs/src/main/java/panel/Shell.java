/*
 * Stand-in for the panel platform: the window shell (KShell, ShellGUI).
 */
package panel;

import org.osgi.framework.BundleContext;

public class Shell {

	// TODO skeleton
	static void register(BundleContext bc) {
	}
}
