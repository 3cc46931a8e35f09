/*
 * Renders a single HTML page showing whether each of the four logic services is currently
 * available from Activator. When a "type" parameter is given and the timer service exists, it also
 * lists that type's running timers with their start times.
 */
package test.bje.cp.tool;

import com.bje.cp.sys.automation.PeriodicalTimer;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;

/**
 * The /logic page: the logic services and the running timers of a type.
 */
public class LogicServlet extends HttpServlet {

	private BundleContext bc;

	public LogicServlet(BundleContext bc) {
		this.bc = bc;
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Null when the parameter is absent; the form field is then left empty rather than showing
		// "null".
		String type = request.getParameter("type");
		response.setContentType("text/html; charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.println("<html><head><title>Logic</title>");
		out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"/config/res/style.css\"></head><body>");
		out.println("<h1>Logic</h1><table>");
		row(out, "PeriodicalTimer", Activator.getPeriodicalTimer());
		row(out, "DPCommandProvider", Activator.getDPCommandProvider());
		row(out, "SequenceManipulator", Activator.getSequenceManipulator());
		row(out, "RuleManipulator", Activator.getRuleManipulator());
		out.println("</table>");
		out.println("<form action=\"/logic\" method=\"get\">Application type <input name=\"type\" value=\""
				+ (type == null ? "" : ConfigServlet.esc(type)) + "\"> <input type=\"submit\" value=\"Timers\"></form>");
		// Fetched again here because the timer table needs the service itself, not only its
		// availability. The table is written only when both a type and the service are present.
		PeriodicalTimer timer = Activator.getPeriodicalTimer();
		if (type != null && timer != null) {
			out.println("<h2>Running timers of " + ConfigServlet.esc(type) + "</h2><table><tr><th>Timer</th><th>Start</th></tr>");
			String[] timers = timer.getRunningTimers(type);
			// A null array from getRunningTimers counts as no timers and leaves the table empty.
			for (int i = 0; timers != null && i < timers.length; i++) {
				Date start = timer.getStartTime(timers[i]);
				// A timer with no start time shows "X". Otherwise the time uses ConfigServlet's
				// shared static formatter.
				out.println("<tr><td>" + ConfigServlet.esc(timers[i]) + "</td><td>"
						+ (start == null ? "X" : ConfigServlet.dateFormmater.format(start)) + "</td></tr>");
			}
			out.println("</table>");
		}
		out.println("</body></html>");
	}

	/**
	 * Reports only whether the reference is null; the service itself is not called.
	 */
	private static void row(PrintWriter out, String name, Object service) {
		out.println("<tr><td>" + name + "</td><td>" + (service != null ? "available" : "not available") + "</td></tr>");
	}
}
