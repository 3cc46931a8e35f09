/*
 * Stand-in for the panel platform: the KNX bus (DPProtocolCommunicator): the data file's functions and their group values.
 */
package panel;

import org.osgi.framework.BundleContext;

public class Bus {

	// TODO skeleton
	static void register(BundleContext bc) {
	}
}
