/*
 * Stand-in for the panel platform: the applications (ApplicationManager, factories, CPConfigManager) and a configurable service.
 */
package panel;

import org.osgi.framework.BundleContext;

public class Apps {

	// TODO skeleton
	static void register(BundleContext bc) {
	}
}
