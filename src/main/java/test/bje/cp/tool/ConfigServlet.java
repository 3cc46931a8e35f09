package test.bje.cp.tool;

import com.bje.cp.app.notification.NotificationCenter;
import com.bje.cp.app.notification.SystemNotifications;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;

/**
 * The /config page: panel info, applications, events log, posting an event and the mobile
 * device events.
 */
public class ConfigServlet extends HttpServlet {

	/**
	 * Formats the dates of the events log.
	 */
	public static DateFormat dateFormmater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private static NotificationCenter notificationCenter = null;
	private static SystemNotifications systemNotifications = null;

	private BundleContext bc;
	private ConfigTool configTool;
	private EventsManager eventsManager;

	public ConfigServlet(BundleContext bc, ConfigTool configTool) {
		this.bc = bc;
		this.configTool = configTool;
		// the static lookups of Utils need the context
		Utils.bc = bc;
		this.eventsManager = new EventsManager(bc);
	}

	public static void setNotificationCenter(NotificationCenter center) {
		notificationCenter = center;
	}

	public static void setSystemNotifications(SystemNotifications notifications) {
		systemNotifications = notifications;
	}

	public void cleanup() {
		eventsManager.close();
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/html; charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.println("<html><head><title>Config</title></head><body><h1>Config</h1></body></html>");
	}
}
