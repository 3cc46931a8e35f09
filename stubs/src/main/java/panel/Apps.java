/*
 * Stand-in for the panel platform: the applications (ApplicationManager, factories, CPConfigManager) and a configurable service.
 * The applications and services are those of the data file; each config is the stored one (ConfigDBUtils), else
 * the data file's config lines. A project is a ZIP: entry "project" (its kind, then type|instanceId a line)
 * and configs/<type>_<instanceId>.bin or .xml.
 */
package panel;

import com.bje.cp.app.appmodel.ApplicationFactory;
import com.bje.cp.app.appmodel.ApplicationLocalizer;
import com.bje.cp.app.appmodel.ApplicationManager;
import com.bje.cp.app.appmodel.ApplicationService;
import com.bje.cp.app.guimodel.ApplicationGUIFactory;
import com.bje.cp.sys.config.CPConfigManager;
import com.bje.cp.sys.config.CPConfigurable;
import com.bje.cp.sys.config.ConfigNode;
import com.bje.cp.sys.config.DefaultCPConfigurable;
import com.bje.cp.sys.utils.ConfigDBUtils;
import com.bje.cp.sys.utils.ConfigUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.osgi.framework.BundleContext;

public class Apps implements ApplicationManager, ApplicationFactory, ApplicationGUIFactory, CPConfigManager {

	/** the instance types 0, 1, 2 by their names in the data file */
	static final List INSTANCE_TYPES = Arrays.asList(new String[] { "always", "singleton", "multiple" });
	/** the project kinds: eib holds CP-EIB alone */
	static final List KINDS = Arrays.asList(new String[] { "eib", "bin", "xml" });

	static final ApplicationLocalizer LOCALIZER = new ApplicationLocalizer() {
		public String getLocalizedSystemMessage(String key, Object[] args) {
			if (key.equals("Message.Title.Warning")) {
				return "Warning";
			} else if (key.equals("Message.Title.Error")) {
				return "Error";
			} else if (key.equals("Message.OK")) {
				return "OK";
			}
			return key;
		}
	};

	/** a configurable that keeps its config in the store and posts com/bje/config/changed on a change */
	static class Configurable extends DefaultCPConfigurable {

		Configurable(String type, int instanceId) {
			super(type, instanceId);
		}

		/** takes the stored config, else the data file's */
		void load() throws Exception {
			config = ConfigDBUtils.loadConfig(new String[] { type + "_" + instanceId });
			if (config != null) {
				return;
			}
			Vector lines = Launcher.data.get("config");
			for (int i = 0; i < lines.size(); i++) {
				String[] c = (String[]) lines.elementAt(i);
				if (c[0].equals(type) && Integer.parseInt(c[1]) == instanceId) {
					setProperty(ConfigUtils.pathToTree(c[2]), c[3], ConfigUtils.createPropertyValue(c[5], c[4]));
				}
			}
		}

		protected void configChanged(String[] tree) {
			ConfigDBUtils.saveConfig(type + "_" + instanceId, config);
			Hashtable props = new Hashtable();
			props.put("configType", type);
			props.put("instanceId", new Integer(instanceId));
			if (tree != null) {
				StringBuffer path = new StringBuffer();
				for (int i = 0; i < tree.length; i++) {
					path.append(i > 0 ? "/" : "").append(tree[i]);
				}
				props.put("config", path.toString());
			}
			Launcher.post("com/bje/config/changed", props);
		}
	}

	static class App extends Configurable implements ApplicationService {

		App(String type, int instanceId) {
			super(type, instanceId);
		}

		public ApplicationLocalizer getLocalizer() {
			return LOCALIZER;
		}
	}

	private Vector apps = new Vector();
	/** the application types, in data file order */
	private Vector types = new Vector();
	private Hashtable instanceTypes = new Hashtable();

	static void register(BundleContext bc) throws Exception {
		Apps manager = new Apps();
		Vector lines = Launcher.data.get("app");
		for (int i = 0; i < lines.size(); i++) {
			String[] a = (String[]) lines.elementAt(i);
			if (!manager.types.contains(a[0])) {
				manager.types.addElement(a[0]);
				manager.instanceTypes.put(a[0], new Integer(INSTANCE_TYPES.indexOf(a[2])));
			}
			App app = new App(a[0], Integer.parseInt(a[1]));
			app.load();
			manager.apps.addElement(app);
		}
		bc.registerService(new String[] { ApplicationManager.class.getName(), ApplicationFactory.class.getName(),
				ApplicationGUIFactory.class.getName(), CPConfigManager.class.getName() }, manager, null);

		lines = Launcher.data.get("service");
		for (int i = 0; i < lines.size(); i++) {
			String[] s = (String[]) lines.elementAt(i);
			Configurable service = new Configurable(s[0], Integer.parseInt(s[1]));
			service.load();
			Hashtable props = new Hashtable();
			props.put("appType", s[0]);
			bc.registerService(CPConfigurable.class.getName(), service, props);
		}
	}

	private static void post(String topic, Integer id, String type, int instanceId) {
		Hashtable props = new Hashtable();
		props.put("id", id);
		if (type != null) {
			props.put("configType", type);
			props.put("instanceId", new Integer(instanceId));
		}
		Launcher.post(topic, props);
	}

	public synchronized ApplicationService getApplication(String type, int instanceId) {
		for (int i = 0; i < apps.size(); i++) {
			App app = (App) apps.elementAt(i);
			if (app.getType().equals(type) && app.getInstanceId() == instanceId) {
				return app;
			}
		}
		return null;
	}

	public synchronized CPConfigurable[] getApplications(int instanceType) {
		Vector v = new Vector();
		for (int i = 0; i < apps.size(); i++) {
			App app = (App) apps.elementAt(i);
			if (getInstanceType(app.getType()) == instanceType) {
				v.addElement(app);
			}
		}
		return (CPConfigurable[]) v.toArray(new CPConfigurable[v.size()]);
	}

	public synchronized ApplicationService[] getApplications(String type) {
		Vector v = new Vector();
		for (int i = 0; i < apps.size(); i++) {
			App app = (App) apps.elementAt(i);
			if (app.getType().equals(type)) {
				v.addElement(app);
			}
		}
		return (ApplicationService[]) v.toArray(new ApplicationService[v.size()]);
	}

	public synchronized ApplicationService[] getAllApplications() {
		return (ApplicationService[]) apps.toArray(new ApplicationService[apps.size()]);
	}

	/** 0 always, 1 singleton, 2 multiple, -1 for a type not in the data file */
	public int getInstanceType(String type) {
		Integer t = (Integer) instanceTypes.get(type);
		return t == null ? -1 : t.intValue();
	}

	/** always and singleton applications get -1; a multiple one the id asked for, or the next free one for -1 */
	public synchronized int createApplication(String type, int instanceId) throws Exception {
		int instanceType = getInstanceType(type);
		if (instanceType < 0) {
			throw new Exception("Unknown application type: " + type);
		}
		if (instanceType != 2) {
			instanceId = -1;
		} else if (instanceId < 0) {
			ApplicationService[] same = getApplications(type);
			instanceId = 1;
			for (int i = 0; i < same.length; i++) {
				instanceId = Math.max(instanceId, same[i].getInstanceId() + 1);
			}
		}
		if (getApplication(type, instanceId) != null) {
			throw new Exception("Application exists: " + type + " " + instanceId);
		}
		apps.addElement(new App(type, instanceId));
		post("com/bje/app/created", EVENT_APPLICATION_CREATED, type, instanceId);
		return instanceId;
	}

	public synchronized void deleteApplication(String type, int instanceId) throws Exception {
		ApplicationService app = getApplication(type, instanceId);
		if (app == null) {
			throw new Exception("No application " + type + " " + instanceId);
		}
		if (getInstanceType(type) == 0) {
			throw new Exception("Application " + type + " is always there");
		}
		post("com/bje/app/deleting", EVENT_APPLICATION_DELETING, type, instanceId);
		apps.removeElement(app);
		ConfigDBUtils.saveConfig(type + "_" + instanceId, null);
	}

	/** deletes all but the always applications */
	public synchronized void deleteAllApplications() throws Exception {
		ApplicationService[] all = getAllApplications();
		for (int i = 0; i < all.length; i++) {
			if (getInstanceType(all[i].getType()) != 0) {
				deleteApplication(all[i].getType(), all[i].getInstanceId());
			}
		}
	}

	public String[] getApplicationTypes() {
		return (String[]) types.toArray(new String[types.size()]);
	}

	/** a project of kind bin or xml replaces the applications, one of kind eib sets those it holds */
	public synchronized int importCPConfig(InputStream in) throws Exception {
		Hashtable entries = new Hashtable();
		ZipInputStream zin = new ZipInputStream(in);
		ZipEntry entry;
		while ((entry = zin.getNextEntry()) != null) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = zin.read(b)) > 0) {
				buf.write(b, 0, n);
			}
			entries.put(entry.getName(), buf.toByteArray());
		}
		byte[] project = (byte[]) entries.get("project");
		if (project == null) {
			return 1;
		}
		String[] lines = new String(project, "UTF-8").split("\n");
		String kind = lines[0];
		if (!KINDS.contains(kind)) {
			return 2;
		}
		post("com/bje/update", new Integer(1), null, 0);
		if (!kind.equals("eib")) {
			deleteAllApplications();
		}
		String ext = kind.equals("xml") ? ".xml" : ".bin";
		for (int i = 1; i < lines.length; i++) {
			String[] a = lines[i].split("\\|");
			int instanceId = Integer.parseInt(a[1]);
			if (getApplication(a[0], instanceId) == null) {
				createApplication(a[0], instanceId);
			}
			byte[] config = (byte[]) entries.get("configs/" + a[0] + "_" + instanceId + ext);
			ConfigNode node = null;
			if (config != null && ext.equals(".xml")) {
				node = ConfigNode.fromXML(new ByteArrayInputStream(config));
			} else if (config != null) {
				node = new ConfigNode();
				node.readExternal(new DataInputStream(new ByteArrayInputStream(config)));
			}
			getApplication(a[0], instanceId).setConfig(node);
		}
		post("com/bje/update", new Integer(2), null, 0);
		return 0;
	}

	/** writes the kind that bje.export.type names, bin when unset */
	public synchronized void exportCPConfig(OutputStream out) throws Exception {
		String kind = System.getProperty("bje.export.type", "bin");
		if (!KINDS.contains(kind)) {
			throw new Exception("Export type not supported: " + kind);
		}
		ZipOutputStream zout = new ZipOutputStream(out);
		StringBuffer project = new StringBuffer(kind);
		for (int i = 0; i < apps.size(); i++) {
			App app = (App) apps.elementAt(i);
			if (kind.equals("eib") && !app.getType().equals("CP-EIB")) {
				continue;
			}
			project.append('\n').append(app.getType()).append('|').append(app.getInstanceId());
			if (app.getConfig() != null) {
				zout.putNextEntry(new ZipEntry("configs/" + app.getType() + "_" + app.getInstanceId() + (kind.equals("xml") ? ".xml" : ".bin")));
				if (kind.equals("xml")) {
					ConfigNode.toXML(app.getConfig(), zout);
				} else {
					app.getConfig().writeExternal(new DataOutputStream(zout));
				}
				zout.closeEntry();
			}
		}
		zout.putNextEntry(new ZipEntry("project"));
		zout.write(project.toString().getBytes("UTF-8"));
		zout.closeEntry();
		zout.finish();
	}

	/** deletes all but the always applications and resets their configs */
	public synchronized void resetCP() throws Exception {
		deleteAllApplications();
		for (int i = 0; i < apps.size(); i++) {
			((App) apps.elementAt(i)).setConfig(null);
		}
	}
}
