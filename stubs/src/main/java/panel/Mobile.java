/*
 * Stand-in for the panel platform: the mobile application and the other plain services the
 * bundle follows (RPC history, network cameras, notifications). A device event comes from the
 * console line "mobile.event <type> <deviceId>".
 */
package panel;

import com.bje.cp.app.mobile.MobileApplication;
import com.bje.cp.app.mobile.MobileDeviceInfo;
import com.bje.cp.app.mobile.MobileDeviceListener;
import com.bje.cp.app.mobile.RPCHistory;
import com.bje.cp.app.notification.NotificationCenter;
import com.bje.cp.app.notification.SystemNotifications;
import com.bje.cp.sys.ncc.NetworkCameraHandler;

import java.util.Vector;

import org.osgi.framework.BundleContext;

public class Mobile implements MobileApplication {

	static Mobile instance = new Mobile();

	private Vector listeners = new Vector();

	public void addMobileDeviceListener(MobileDeviceListener l) {
		listeners.addElement(l);
	}

	public void removeMobileDeviceListener(MobileDeviceListener l) {
		listeners.removeElement(l);
	}

	void fire(int type, String deviceId) {
		Object[] ls = listeners.toArray();
		for (int i = 0; i < ls.length; i++) {
			((MobileDeviceListener) ls[i]).mobileDeviceEvent(type, deviceId, new MobileDeviceInfo(deviceId));
		}
	}

	static void register(BundleContext bc) {
		bc.registerService(MobileApplication.class.getName(), instance, null);
		bc.registerService(RPCHistory.class.getName(), new RPCHistory() {
		}, null);
		bc.registerService(NetworkCameraHandler.class.getName(), new NetworkCameraHandler() {
		}, null);
		bc.registerService(NotificationCenter.class.getName(), new NotificationCenter() {
		}, null);
		bc.registerService(SystemNotifications.class.getName(), new SystemNotifications() {
		}, null);
	}
}
