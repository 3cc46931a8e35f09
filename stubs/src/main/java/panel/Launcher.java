/*
 * Stand-in for the panel platform: the launcher. It starts Apache Felix with the served bundles
 * (EventAdmin, HTTP Jetty), registers the stand-in services of the panel, installs and starts the
 * config tool bundle, and runs the console stand-in on standard input until its end.
 */
package panel;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;

import com.prosyst.util.parser.ParserService;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class Launcher {

	/** the packages of the stand-in platform, exported by the system bundle */
	static final String PLATFORM_PACKAGES = "com.bje.cp.app.appmodel,com.bje.cp.app.gui.dialogs,com.bje.cp.app.gui.dialogs.info,"
			+ "com.bje.cp.app.gui.util,com.bje.cp.app.guimodel,com.bje.cp.app.guimodel.spi,com.bje.cp.app.mobile,"
			+ "com.bje.cp.app.notification,com.bje.cp.sys.atmel,com.bje.cp.sys.automation,com.bje.cp.sys.config,"
			+ "com.bje.cp.sys.dpe,com.bje.cp.sys.firmware,com.bje.cp.sys.ncc,com.bje.cp.sys.net,com.bje.cp.sys.sound,"
			+ "com.bje.cp.sys.utils,com.prosyst.mbs.services.knx.cemi.frames,com.prosyst.util.parser,"
			+ "com.prosyst.util.pcommands,com.trolltech.qt.core,org.osgi.service.event;version=1.4.0";

	/** the served bundles, in start order */
	static final String[] SERVED = { "org.apache.felix.http.servlet-api", "org.apache.felix.eventadmin", "org.apache.felix.http.jetty" };

	static BundleContext context;
	static PanelData data;

	private Felix felix;
	private Console console;
	private Bundle tool;

	/**
	 * Points the settings the bundle reads at the stand-in data in stubs/, where they are unset.
	 * Paths are relative to the working folder stubs/run.
	 */
	static void settings() {
		setDefault("bje.cp.netinfo", "../netinfo.properties");
		setDefault("mbs.cp.static.resources", "../resources");
		setDefault("mbs.storage.root", "storage");
		setDefault("panel.data", "../panel.txt");
		setDefault("panel.http.port", "8080");
	}

	private static void setDefault(String key, String value) {
		if (System.getProperty(key) == null) {
			System.setProperty(key, value);
		}
	}

	public static Launcher start(File bundleJar, File bundlesDir) throws Exception {
		settings();
		data = new PanelData(new File(System.getProperty("panel.data")));

		File cache = File.createTempFile("felix", "cache");
		cache.delete();
		Map config = new HashMap();
		config.put("org.osgi.framework.storage", cache.getAbsolutePath());
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		config.put("org.osgi.framework.system.packages.extra", PLATFORM_PACKAGES);
		config.put("org.osgi.service.http.port", System.getProperty("panel.http.port"));
		config.put("org.apache.felix.http.host", "127.0.0.1");

		Launcher launcher = new Launcher();
		launcher.felix = new Felix(config);
		launcher.felix.init();
		launcher.felix.start();
		context = launcher.felix.getBundleContext();

		launcher.console = new Console();
		context.registerService(ParserService.class.getName(), launcher.console, null);
		Bus.register(context);
		Apps.register(context);
		Shell.register(context);
		Device.register(context);
		Logic.register(context);
		Mobile.register(context);

		File[] jars = bundlesDir.listFiles();
		for (int s = 0; s < SERVED.length; s++) {
			for (int i = 0; jars != null && i < jars.length; i++) {
				if (jars[i].getName().startsWith(SERVED[s] + "-")) {
					context.installBundle(jars[i].toURI().toString()).start();
				}
			}
		}
		launcher.tool = context.installBundle(bundleJar.getAbsoluteFile().toURI().toString());
		launcher.tool.start();
		return launcher;
	}

	public void stop() throws Exception {
		felix.stop();
		felix.waitForStop(10000);
		context = null;
	}

	/** the config tool bundle */
	public Bundle getTool() {
		return tool;
	}

	/**
	 * Runs one console line and returns what it printed, on the console and on System.out.
	 */
	public String run(String line) {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		final PrintStream old = System.out;
		final PrintStream capture = new PrintStream(buf, true);
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				old.write(b);
				capture.write(b);
			}

			public void write(byte[] b, int off, int len) {
				old.write(b, off, len);
				capture.write(b, off, len);
			}
		}, true));
		try {
			console.setOutputStream(capture);
			console.parseCommand(line);
		} finally {
			console.setOutputStream(old);
			System.setOut(old);
		}
		return buf.toString();
	}

	/** posts an event through the EventAdmin, as the panel's services do */
	static void post(String topic, Dictionary props) {
		BundleContext bc = context;
		if (bc == null) {
			return;
		}
		ServiceReference ref = bc.getServiceReference(EventAdmin.class.getName());
		if (ref != null) {
			((EventAdmin) bc.getService(ref)).postEvent(new Event(topic, props));
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.out.println("usage: java -jar panel-stubs.jar <bundle jar>   (console lines on standard input)");
			System.exit(2);
		}
		File here = new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
		File bundles = new File(System.getProperty("panel.bundles", new File(here, "bundles").getPath()));
		Launcher launcher = start(new File(args[0]), bundles);

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			launcher.console.parseCommand(line);
		}
		launcher.stop();
		System.exit(0);
	}
}
