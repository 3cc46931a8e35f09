package test.bje.cp.tool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import panel.Launcher;

/**
 * The host the tests share: the launcher of stubs/ started once with the built bundle, on a free
 * port and a fresh storage folder.
 */
public class PanelHost {

	private static Launcher launcher;
	static int port;
	static File work;

	static synchronized Launcher get() throws Exception {
		if (launcher == null) {
			// Binding port 0 lets the system choose a free port; the socket is closed so the host
			// can take that port.
			ServerSocket socket = new ServerSocket(0);
			port = socket.getLocalPort();
			socket.close();
			// This gives a unique temp name, which is then turned from a file into a folder.
			work = File.createTempFile("panel", "work");
			work.delete();
			work.mkdirs();
			// Set before Launcher.start, so the host starts with this port and this storage
			// folder.
			System.setProperty("panel.http.port", "" + port);
			System.setProperty("mbs.storage.root", new File(work, "storage").getPath());
			// panel.bundle and panel.bundles must be given to the test JVM as system properties.
			launcher = Launcher.start(new File(System.getProperty("panel.bundle")), new File(System.getProperty("panel.bundles")));
			// All test classes share the host, so it is stopped only when the JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					try {
						launcher.stop();
					} catch (Exception e) {
					}
				}
			});
		}
		return launcher;
	}

	/** runs a console line and returns what it printed */
	static String run(String line) throws Exception {
		return get().run(line);
	}

	/** GET of a path of the HTTP service; waits for the path to be registered */
	static String http(String path) throws Exception {
		return http(path, null);
	}

	/** POST of a form body (name=value&amp;..., URL-encoded) to a path, or GET when body is null */
	static String http(String path, String body) throws Exception {
		get();
		// Up to 51 tries, 100 ms apart (about 5 s). Non-200 answers and connection errors are
		// retried while the path is not yet registered; after that, the code is returned or the
		// error thrown.
		for (int i = 0; ; i++) {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
			try {
				if (body != null) {
					c.setDoOutput(true);
					c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					c.getOutputStream().write(body.getBytes("UTF-8"));
				}
				if (c.getResponseCode() == 200) {
					InputStream in = c.getInputStream();
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					byte[] b = new byte[4096];
					int n;
					while ((n = in.read(b)) > 0) {
						buf.write(b, 0, n);
					}
					return buf.toString("UTF-8");
				}
				if (i > 50) {
					return "HTTP " + c.getResponseCode();
				}
			} catch (java.io.IOException e) {
				if (i > 50) {
					throw e;
				}
			}
			Thread.sleep(100);
		}
	}
}
