/*
 * Static helpers that find CPConfigurable applications through an OSGi BundleContext kept in the
 * shared static field bc, and delete directory trees. Lookups try the ApplicationManager service
 * first. Some also query the service registry directly, and getCPConfigurables merges both
 * sources. Every lookup except deleteDir dereferences bc, so bc must be assigned before any of
 * them is called.
 */
package test.bje.cp.tool;

import com.bje.cp.app.appmodel.ApplicationManager;
import com.bje.cp.app.appmodel.ApplicationService;
import com.bje.cp.sys.config.CPConfigurable;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class Utils {


	/**
	 * Context shared by every registry lookup in this class; while it is null, any lookup method
	 * throws NullPointerException.
	 */
	public static BundleContext bc = null;

	/**
	 * Recursively delete a directory
	 * @param dir
	 * @return
	 */
	public static boolean deleteDir(File dir) {
		// Children are deleted first because File.delete only removes an empty directory. A failed
		// child is logged and the loop continues, so the final delete then fails and returns
		// false.
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i=0; i<children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					System.out.println("[DELETE] " + new File(dir, children[i]) + " FAILED");
				}
			}
		}
		// For a plain file or a missing path, this is the only step taken.
		return dir.delete();
	}

	public static CPConfigurable getCPConfigurable(String type, int instanceId) {
		CPConfigurable rval = null;
		ApplicationManager appManager = getAppManagerService();
		if (appManager != null) {
			// The manager is tried first; the registry is consulted only when no manager is
			// registered or it returns null.
			rval = appManager.getApplication(type, instanceId);
			if(rval != null)
				return rval;
		}

		// let's go ahead and query the service registry and see what we find
		try {
			// Filters on the appType property only, so instanceId plays no part here and the first
			// matching reference is returned.
			String filter = "(appType=" + type + ")";
			ServiceReference[] refs = bc.getServiceReferences(CPConfigurable.class.getName(), filter);
			if(refs != null && refs.length > 0) {
				rval = (CPConfigurable)bc.getService(refs[0]);
			}
		} catch(Exception e) {
			// Errors are only printed, leaving rval null for the caller.
			e.printStackTrace();
		}
		return rval;
	}

	public static Vector getAppsAlways() {
		Vector apps = new Vector();
		ApplicationManager appManager = getAppManagerService();
		if(appManager != null) {
			// The same loop appears in getAppsSingleton and both multiple variants; only this
			// argument differs (0, 1 or 2).
			CPConfigurable[] appInfos = appManager.getApplications(0);
			for(int i=0; i<appInfos.length; i++){
				apps.addElement(appInfos[i]);
			}
		}
		return apps;
	}

	public static Vector getAppsSingleton() {
		Vector apps = new Vector();
		ApplicationManager appManager = getAppManagerService();
		if(appManager != null) {
			CPConfigurable[] appInfos = appManager.getApplications(1);
			for(int i=0; i<appInfos.length; i++){
				apps.addElement(appInfos[i]);
			}
		}
		return apps;
	}

	/**
	 * 
	 * @return Hashtable of <applicationType, Vector of CPConfigurable objects>
	 */
	public static Hashtable getAppsMultiple() {
		Hashtable apps = new Hashtable();
		ApplicationManager appManager = getAppManagerService();
		if(appManager != null) {
			CPConfigurable[] appInfos = appManager.getApplications(2);
			String type = null;
			for(int i=0; i<appInfos.length; i++){
				type = appInfos[i].getType();
				// Groups applications by type. Example: types A, B, A yield {A=[a1, a2], B=[b1]};
				// putting back an existing Vector just replaces it with itself.
				Vector multiApps = (Vector) apps.get(type);
				if(multiApps == null) {
					multiApps = new Vector();
				}
				multiApps.addElement(appInfos[i]);
				apps.put(type, multiApps);
			}
		}
		return apps;
	}
	
	/**
	 * Returns the multi-instance applications as a flat list.
	 * @return
	 */
	public static Vector getAppsMultiple_() {
		Vector apps = new Vector();
		ApplicationManager appManager = getAppManagerService();
		if(appManager != null) {
			CPConfigurable[] appInfos = appManager.getApplications(2);
			for(int i=0; i<appInfos.length; i++){
				apps.addElement(appInfos[i]);
			}
		}
		return apps;
	}

	public static Vector getCPConfigurablesApps() {
		Vector apps = new Vector();
		ApplicationManager appManager = getAppManagerService();
		if(appManager != null) {
			ApplicationService[] aps = appManager.getAllApplications();
			for(int i=0; i<aps.length; i++){
				apps.addElement(aps[i]);
			}
		}
		return apps;
	}

	public static Vector getCPConfigurablesServices() {
		Vector services = new Vector();
		try {
			// A null filter matches every registered CPConfigurable; references whose service
			// comes back null are skipped.
			ServiceReference[] refs = bc.getServiceReferences(CPConfigurable.class.getName(), null);
			if(refs != null) {
				for(int i=0; i< refs.length; i++) {
					CPConfigurable configurable = (CPConfigurable) bc.getService(refs[i]);
					if(configurable != null) {
						services.addElement(configurable);
					}
				}
			}

		} catch(Exception e) {
			e.printStackTrace();
		}
		return services;
	}

	/**
	 * returns Vector of CPConfigurable that is simply combination of above 2 calls.
	 * @return
	 */
	public static Vector getCPConfigurables() {
		Vector configurables = new Vector();

		Vector services = getCPConfigurablesServices();
		Vector apps = getCPConfigurablesApps();
		// Services are placed before applications, and no duplicates are removed.
		configurables.addAll(services);
		configurables.addAll(apps);

		return configurables;
	}


	
	public static ApplicationManager getAppManagerService() {
		// Returns null when no ApplicationManager is registered, which the callers treat as an
		// empty result.
		ServiceReference ref = bc.getServiceReference(ApplicationManager.class.getName());
		if(ref != null) {
			return (ApplicationManager)bc.getService(ref);			
		}
		return null;
	}
}
