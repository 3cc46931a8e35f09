/*
 * Serves one HTML status page for every GET or POST. Each request first applies its "action"
 * parameter to the events log or posts an OSGi event, and only then writes the page. The page
 * shows panel info, the applications, the listener controls, the filtered and sorted events log, a
 * form for posting an event, and the mobile device events. The EventsManager is made in the
 * constructor and kept for the servlet's life until cleanup closes it. Every generated link and
 * form carries the current type and sort back, so the view survives each action.
 */
package test.bje.cp.tool;

import com.bje.cp.app.guimodel.ApplicationGUI;
import com.bje.cp.app.notification.NotificationCenter;
import com.bje.cp.app.notification.SystemNotifications;
import com.bje.cp.sys.config.CPConfigurable;
import com.bje.cp.sys.config.CPState;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

/**
 * The /config page: panel info, applications, events log, posting an event and the mobile
 * device events. Its forms and links come back to the page with an "action" parameter.
 */
public class ConfigServlet extends HttpServlet {

	/**
	 * Formats the dates of the events log.
	 */
	public static DateFormat dateFormmater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Labels of the sort choices, in index order. Index 0 submits -1, which getEvents takes as
	 * list order; every other index submits itself.
	 */
	private static final String[] SORTS = {"List order", "Date", "Type", "Info"};

	/**
	 * Static, so one value is shared by all instances; each call of the setter below replaces it.
	 */
	private static NotificationCenter notificationCenter = null;
	private static SystemNotifications systemNotifications = null;

	private BundleContext bc;
	private ConfigTool configTool;
	private EventsManager eventsManager;

	/**
	 * Utils.bc is a static shared by every caller, so a second servlet would replace the context
	 * the first one set.
	 */
	public ConfigServlet(BundleContext bc, ConfigTool configTool) {
		this.bc = bc;
		this.configTool = configTool;
		// the static lookups of Utils need the context
		Utils.bc = bc;
		// This manager owns the events log that all requests read and change; cleanup must be
		// called to close it.
		this.eventsManager = new EventsManager(bc);
	}

	public static void setNotificationCenter(NotificationCenter center) {
		notificationCenter = center;
	}

	public static void setSystemNotifications(SystemNotifications notifications) {
		systemNotifications = notifications;
	}

	/**
	 * Pairs with the constructor: the EventsManager created there is closed here.
	 */
	public void cleanup() {
		eventsManager.close();
	}

	/**
	 * Routing POST to doGet gives the post-event form the same path: the action runs first, then
	 * the page is rendered.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The action runs before anything is written, so the message and the changed log appear in
		// this same response.
		String message = doAction(request);
		// Missing or non-numeric values fall back to -1, which means all types and list order.
		int type = (int) param(request, "type", -1);
		int sort = (int) param(request, "sort", -1);

		response.setContentType("text/html; charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.println("<html><head><title>Config</title>");
		out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"/config/res/style.css\"></head><body>");
		out.println("<h1>Config</h1>");
		if (message != null) {
			out.println("<p class=\"message\">" + esc(message) + "</p>");
		}
		printPanel(out);
		printApps(out);
		printEvents(out, type, sort);

		out.println("<h2>Post an event</h2>");
		out.println("<form action=\"/config\" method=\"post\"><input type=\"hidden\" name=\"action\" value=\"post\">");
		out.println("Topic <input name=\"topic\" size=\"40\"><br>Properties, key=value a line:<br>");
		out.println("<textarea name=\"props\" rows=\"4\" cols=\"40\"></textarea><br>");
		out.println("<input type=\"radio\" name=\"mode\" value=\"send\" checked> send");
		out.println("<input type=\"radio\" name=\"mode\" value=\"post\"> post");
		out.println("<input type=\"submit\" value=\"Go\"></form>");

		out.println("<h2>Mobile device events</h2><ul>");
		// Turned into an array once, so the loop walks a fixed snapshot.
		Object[] mobile = Activator.getMobileDeviceEvents().toArray();
		for (int i = 0; i < mobile.length; i++) {
			out.println("<li>" + esc(mobile[i]) + "</li>");
		}
		out.println("</ul></body></html>");
	}

	/**
	 * Runs the action of the request; returns the text to show, or null.
	 */
	private String doAction(HttpServletRequest request) {
		String action = request.getParameter("action");
		if (action == null) {
			return null;
		}
		// The cast keeps only the low byte. A missing value gives -1, but 300 becomes 44 (300 -
		// 256).
		byte listener = (byte) param(request, "listener", -1);
		if (action.equals("add")) {
			eventsManager.addListener(listener);
		} else if (action.equals("remove")) {
			eventsManager.removeListener(listener);
		} else if (action.equals("clear")) {
			eventsManager.clearEvents(listener);
		} else if (action.equals("delete")) {
			// The event is deleted only if an event with this id appears in the full, unfiltered
			// list. A missing id becomes -1 and usually answers "No event -1".
			long id = param(request, "id", -1);
			ArrayList events = eventsManager.getEvents(-1, -1);
			for (int i = 0; i < events.size(); i++) {
				if (((EventInfo) events.get(i)).getId() == id) {
					eventsManager.deleteEvent(id);
					return "Event " + id + " deleted";
				}
			}
			return "No event " + id;
		} else if (action.equals("post")) {
			return postEvent(request);
		}
		return null;
	}

	/**
	 * Builds the event's properties from "key=value" lines. Keys and values are trimmed, and
	 * values that parse as int become Integer. For example, "count = 5" gives Integer 5 and
	 * "name=five" gives "five". A line with no '=' or with '=' first, such as "=x", is dropped.
	 * For a repeated key, the later line wins.
	 */
	private String postEvent(HttpServletRequest request) {
		String topic = request.getParameter("topic");
		Hashtable props = new Hashtable();
		String lines = request.getParameter("props");
		// Both CR and LF are delimiters, so CRLF input splits cleanly and blank lines yield no
		// tokens.
		StringTokenizer st = new StringTokenizer(lines == null ? "" : lines, "\r\n");
		while (st.hasMoreTokens()) {
			String line = st.nextToken();
			int eq = line.indexOf('=');
			if (eq > 0) {
				String key = line.substring(0, eq).trim();
				String value = line.substring(eq + 1).trim();
				try {
					props.put(key, Integer.valueOf(value));
				} catch (NumberFormatException e) {
					props.put(key, value);
				}
			}
		}
		Event event = null;
		try {
			// An invalid topic makes the Event constructor throw; its message is returned as the
			// page text instead of an error page.
			event = new Event(topic == null ? "" : topic, (Dictionary) props);
		} catch (IllegalArgumentException e) {
			return "ERROR topic: " + e.getMessage();
		}
		// Only the exact mode "send" calls sendEvent; any other or missing mode posts.
		boolean send = "send".equals(request.getParameter("mode"));
		// Activator answers with an error text, or null on success.
		String error = send ? Activator.sendEvent(event) : Activator.postEvent(event);
		if (error != null) {
			return error;
		}
		return (send ? "Sent " : "Posted ") + topic;
	}

	private void printPanel(PrintWriter out) {
		out.println("<h2>Panel</h2><table>");
		Properties net = CPInfo.loadNetworkData();
		row(out, "IP", CPInfo.checkAvailability(net.getProperty("IP")));
		row(out, "MAC", CPInfo.checkAvailability(net.getProperty("MAC")));
		Properties ver = CPInfo.loadVersionData();
		// The keys are copied into a TreeSet so the version rows come out in sorted order, not in
		// Properties hash order.
		for (Iterator it = new TreeSet(ver.keySet()).iterator(); it.hasNext();) {
			String key = (String) it.next();
			row(out, key, CPInfo.checkAvailability(ver.getProperty(key)));
		}
		// The array is read as index 0 used, 1 total, 2 free.
		int[] mem = configTool.getInfoMemory();
		row(out, "Memory", "used " + mem[0] + ", total " + mem[1] + ", free " + mem[2]);
		// While Activator.isLoading is set, no count is shown; otherwise a null funcs array counts
		// as 0.
		row(out, "KNX functions", Activator.isLoading ? "loading..." : "" + (Activator.funcs == null ? 0 : Activator.funcs.length));
		ApplicationGUI screen = configTool.getCurrentScreen();
		// The current screen must also be a CPState, or the cast throws ClassCastException.
		row(out, "Current screen", screen == null ? "none" : ((CPState) screen).getType() + " " + ((CPState) screen).getInstanceId());
		out.println("</table>");
	}

	private void printApps(PrintWriter out) {
		out.println("<h2>Applications</h2><table>");
		// Prints the groups in a fixed order: Always, Singleton, then each Multiple vector in
		// sorted key order. The keys of the Multiple table must be mutually comparable for the
		// TreeSet.
		printApps(out, "Always", Utils.getAppsAlways());
		printApps(out, "Singleton", Utils.getAppsSingleton());
		Hashtable multiple = Utils.getAppsMultiple();
		for (Iterator it = new TreeSet(multiple.keySet()).iterator(); it.hasNext();) {
			printApps(out, "Multiple", (Vector) multiple.get(it.next()));
		}
		out.println("</table>");
	}

	/**
	 * Every element of apps must be a CPConfigurable.
	 */
	private void printApps(PrintWriter out, String kind, Vector apps) {
		for (int i = 0; i < apps.size(); i++) {
			CPConfigurable app = (CPConfigurable) apps.elementAt(i);
			out.println("<tr><td>" + kind + "</td><td>" + esc(app.getType()) + "</td><td>" + app.getInstanceId() + "</td></tr>");
		}
	}

	private void printEvents(PrintWriter out, int type, int sort) {
		// Suffix appended to every link so the page after an action keeps its filter; type 5 with
		// sort 2 gives "&type=5&sort=2".
		String view = "&type=" + type + "&sort=" + sort;
		out.println("<h2>Events</h2><table><tr><th>Listener</th><th>Added</th><th></th></tr>");
		// One control row per listener type, from EventInfo.TYPE_PROJECT up to the last index of
		// NAMES.
		for (byte t = EventInfo.TYPE_PROJECT; t < EventInfo.NAMES.length; t++) {
			out.println("<tr><td>" + EventInfo.NAMES[t] + "</td><td>" + (eventsManager.isListenerAdded(t) ? "yes" : "no") + "</td><td>"
					+ link("add", t, view) + " " + link("remove", t, view) + " " + link("clear", t, view) + "</td></tr>");
		}
		// The All row adds and removes with LISTENER_ALL_TYPE but clears with -1, which
		// clearEvents takes as every type.
		out.println("<tr><td>All</td><td></td><td>" + link("add", EventsManager.LISTENER_ALL_TYPE, view) + " "
				+ link("remove", EventsManager.LISTENER_ALL_TYPE, view) + " " + link("clear", -1, view) + "</td></tr></table>");

		out.println("<form action=\"/config\" method=\"get\">Type <select name=\"type\">");
		option(out, -1, "All", type);
		for (int t = EventInfo.TYPE_PROJECT; t < EventInfo.NAMES.length; t++) {
			option(out, t, EventInfo.NAMES[t], type);
		}
		out.println("</select> Sort <select name=\"sort\">");
		for (int s = 0; s < SORTS.length; s++) {
			// Index 0 submits -1, matching the default of the sort parameter, so "List order"
			// shows as selected on a plain request.
			option(out, s == 0 ? -1 : s, SORTS[s], sort);
		}
		out.println("</select> <input type=\"submit\" value=\"Show\"></form>");

		out.println("<table><tr><th>Date</th><th>Name</th><th>Info</th><th></th></tr>");
		// Here -1 as type means no filter and -1 as sort means list order.
		ArrayList events = eventsManager.getEvents(type, sort);
		for (int i = 0; i < events.size(); i++) {
			EventInfo e = (EventInfo) events.get(i);
			// the info is HTML already (the KNX info carries &nbsp;)
			out.println("<tr><td>" + e.getDate() + "</td><td>" + e.getName() + "</td><td>" + e.getInfo()
					+ "</td><td><a href=\"/config?action=delete&id=" + e.getId() + view + "\">delete</a></td></tr>");
		}
		out.println("</table>");
	}

	/**
	 * For example, link("clear", 3, "&type=-1&sort=-1") links to
	 * "/config?action=clear&listener=3&type=-1&sort=-1" with the text "clear".
	 */
	private static String link(String action, int listener, String view) {
		return "<a href=\"/config?action=" + action + "&listener=" + listener + view + "\">" + action + "</a>";
	}

	/**
	 * The option equal to the current value is marked selected, so the form shows the active
	 * filter after a reload.
	 */
	private static void option(PrintWriter out, int value, String name, int selected) {
		out.println("<option value=\"" + value + "\"" + (value == selected ? " selected" : "") + ">" + name + "</option>");
	}

	private static void row(PrintWriter out, String name, String value) {
		out.println("<tr><td>" + esc(name) + "</td><td>" + esc(value) + "</td></tr>");
	}

	/** the number of a request parameter, or def when it is missing or no number */
	private static long param(HttpServletRequest request, String name, long def) {
		// Long.parseLong(null) also throws NumberFormatException, so a missing parameter returns
		// def, the same as a non-numeric one.
		try {
			return Long.parseLong(request.getParameter(name));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** text made safe for HTML */
	static String esc(Object o) {
		// String.valueOf turns null into "null". For example, a<b&"c" becomes
		// a&lt;b&amp;&quot;c&quot;.
		String s = String.valueOf(o);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '<') {
				sb.append("&lt;");
			} else if (c == '>') {
				sb.append("&gt;");
			} else if (c == '&') {
				sb.append("&amp;");
			} else if (c == '"') {
				sb.append("&quot;");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
