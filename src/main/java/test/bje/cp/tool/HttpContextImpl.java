package test.bje.cp.tool;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.service.http.HttpContext;

/**
 * HttpContext of the config tool pages. Resources are the bundle's own entries, e.g.
 * "/resources/style.css"; every request is allowed.
 */
public class HttpContextImpl implements HttpContext {

	private Bundle bundle;

	public HttpContextImpl(Bundle bundle) {
		this.bundle = bundle;
	}

	public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) throws IOException {
		return true;
	}

	public URL getResource(String name) {
		// getEntry looks in the bundle itself, not its class path or fragments; an unknown name
		// gives null.
		return bundle.getEntry(name);
	}

	/**
	 * null lets the HTTP service guess the type from the name.
	 */
	public String getMimeType(String name) {
		// Returning null defers the choice to the HTTP service.
		return null;
	}
}
