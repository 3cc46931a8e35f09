package test.bje.cp.tool;

import java.io.IOException;
import java.io.PrintWriter;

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
		response.setContentType("text/html; charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.println("<html><head><title>Logic</title></head><body><h1>Logic</h1></body></html>");
	}
}
