/*
 * Tracks a fixed set of platform services through one ServiceTracker and keeps each in a static
 * field, so other classes can fetch them through the static getters or post events through
 * postEvent and sendEvent. start registers the ConfigTool as a console command provider and this
 * object as an EventHandler for update events. Function loading runs on a background thread into
 * the static funcs array whenever a DPProtocolCommunicator arrives or an update event with id 2 is
 * handled. When an HttpService appears, the config and logic servlets are registered on it. Mobile
 * device events are kept as a short newest-first list of text lines.
 */
package test.bje.cp.tool;

import com.bje.cp.app.mobile.MobileApplication;
import com.bje.cp.app.mobile.MobileDeviceInfo;
import com.bje.cp.app.mobile.MobileDeviceListener;
import com.bje.cp.app.mobile.RPCHistory;
import com.bje.cp.app.notification.NotificationCenter;
import com.bje.cp.app.notification.SystemNotifications;
import com.bje.cp.sys.automation.DPCommandProvider;
import com.bje.cp.sys.automation.PeriodicalTimer;
import com.bje.cp.sys.automation.RuleManipulator;
import com.bje.cp.sys.automation.SequenceManipulator;
import com.bje.cp.sys.dpe.DPFunction;
import com.bje.cp.sys.dpe.DPProtocolCommunicator;
import com.bje.cp.sys.ncc.NetworkCameraHandler;
import com.prosyst.util.parser.ParserService;
import com.prosyst.util.pcommands.PluggableCommands;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Used for loading the functions from the EIB Communicator bundle
 * Need to know when EIB Communicator starts loading. 
 * Will be notified when events are received from the EventAdmin.
 * 
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer, EventHandler, MobileDeviceListener {

	/**
	 * Pattern gives year-month-day, 24-hour time and the zone name; mobileDeviceEvent uses it to
	 * prefix each stored entry.
	 */
	public static DateFormat dateFormmater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
	
	/**
	 * Builds an LDAP OR filter of the form (|(objectClass=A)(objectClass=B)...) over thirteen
	 * service interfaces; a type added here also needs a branch in addingService and
	 * removedService, or it is tracked but never stored.
	 */
	private static final String FILTER = new StringBuffer()
			.append("(|(objectClass=").append(ParserService.class.getName()).append(")")
			.append("(").append(Constants.OBJECTCLASS).append('=')
			.append(EventAdmin.class.getName()).append(")")
			.append("(").append(Constants.OBJECTCLASS).append('=')
			.append(HttpService.class.getName()).append(")")
			.append("(").append(Constants.OBJECTCLASS).append('=')
			.append(DPProtocolCommunicator.class.getName()).append(")")
			.append("(").append(Constants.OBJECTCLASS).append('=')
			.append(NotificationCenter.class.getName()).append(")")
			.append("(").append(Constants.OBJECTCLASS).append('=')
			.append(SystemNotifications.class.getName()).append(")")
			.append("(").append(Constants.OBJECTCLASS).append('=')
			.append(MobileApplication.class.getName()).append(")")
			.append("(").append(Constants.OBJECTCLASS).append('=')
			.append(PeriodicalTimer.class.getName()).append(")")
			.append("(").append(Constants.OBJECTCLASS).append('=')
			.append(DPCommandProvider.class.getName()).append(")")
			.append("(").append(Constants.OBJECTCLASS).append('=')
			.append(SequenceManipulator.class.getName()).append(")")
			.append("(").append(Constants.OBJECTCLASS).append('=')
			.append(RuleManipulator.class.getName()).append(")")			
			.append("(").append(Constants.OBJECTCLASS).append('=')
			.append(NetworkCameraHandler.class.getName()).append(")")
			.append("(").append(Constants.OBJECTCLASS).append('=')
			.append(RPCHistory.class.getName()).append(")")
			.append(")")
				.toString();

	/**
	 * Created in start before the tracker opens and destroyed in stop; addingService and the
	 * loading thread both read it.
	 */
	private ConfigTool configTool = null;
	private ServiceRegistration commandsReg = null;
	private ServiceRegistration mediaCommandsReg = null;
	
	private BundleContext bc;	
	private ServiceTracker tracker;
	/**
	 * These statics are set in addingService and set back to null in removedService, so each
	 * getter returns null while its service is absent and callers must check.
	 */
	static DPProtocolCommunicator eibComm;
	static ParserService parserService;
	static EventAdmin eventAdmin;
	static MobileApplication mobileApplicationService;
	static PeriodicalTimer periodicalTimer;
	static DPCommandProvider dpCommandProvider;
	static SequenceManipulator sequenceManipulator;
	static RuleManipulator ruleManipulator;
	static NetworkCameraHandler cameraHandler;
	static RPCHistory rpcHistory;
	
	// HTTP service and servlets
	private HttpService httpService = null;	
	private ConfigServlet servlet;
	private LogicServlet logicServlet;
	
	/**
	 * True only while a loadFuncs thread runs; funcs below holds the array from the last completed
	 * load and is cleared in stop.
	 */
	static boolean isLoading = false;
	/**
	 * Here will be stored all functions in the project
	 */
	static DPFunction[] funcs; 
	/**
	 * Newest entry at index 0, capped at MAX_MOBILE_DEVICE_EVENTS; it stays null until start runs.
	 */
	private static ArrayList mobileDeviceEvents = null;
	private static int MAX_MOBILE_DEVICE_EVENTS = 30;
	
	
	/**
	 * Order matters: configTool and the event list must exist before the tracker opens, because
	 * opening it can call addingService at once for services already registered.
	 */
	public void start(BundleContext _bc) throws Exception {
		bc = _bc;
		
		// first create the config tool
		this.configTool = new ConfigTool(bc);
		mobileDeviceEvents = new ArrayList();
		
		// register the tracker
		this.tracker = new ServiceTracker(this.bc, this.bc.createFilter(FILTER), this);
		// open calls addingService synchronously for each matching service already present, so
		// some statics may be filled before start returns.
		tracker.open();
		
		// register the command provider service
		Hashtable reg_props = new Hashtable(3);
	    reg_props.put("group", ConfigTool.GROUP_NAME);
	    reg_props.put("description", ConfigTool.HELP);
		// The group and description properties label the ConfigTool commands for the console.
		this.commandsReg = bc.registerService(PluggableCommands.class.getName(), configTool, reg_props);
		
		//register an event handler for update events
		String[] topics = {"com/bje/update"};
		reg_props = new Hashtable(2);
		reg_props.put(EventConstants.EVENT_TOPIC, topics);
		// Only events on the com/bje/update topic reach handleEvent; this registration is not kept
		// in a field.
		bc.registerService(EventHandler.class.getName(), this, reg_props);
	}

	/**
	 * The tracker is closed first because closing calls removedService for every tracked service,
	 * which unregisters the servlets and uses bc to unget each service; bc is cleared only
	 * afterwards.
	 */
	public void stop(BundleContext bc) throws Exception {
		//Close the tracker
		if (tracker != null) {
			tracker.close();
			tracker = null;
		}
		//Unregister config tool command provider service
		if (this.commandsReg != null) {
			this.commandsReg.unregister();
			this.commandsReg = null;
		}		
		//Unregister media plugin command provider service
		
		if (this.mediaCommandsReg != null) {
			this.mediaCommandsReg.unregister();
			this.mediaCommandsReg = null;
		}
		// cleanup the config tool
		if (this.configTool != null) {
			this.configTool.destroy();
			this.configTool = null;
		}
		this.bc = null;
		// With bc null, a loadFuncs thread started after this point skips loading.
		funcs = null;
	}

	
	/**
	 * Each service is matched by instanceof in order, so an object implementing several of these
	 * interfaces fills only the first matching branch; returning the service keeps it tracked.
	 */
	public Object addingService(ServiceReference ref) {
	    Object service = bc.getService(ref);
	    if(service instanceof DPProtocolCommunicator) {
			eibComm = (DPProtocolCommunicator)service;
			loadFuncs();			
	    }else if(service instanceof EventAdmin) {
	    	eventAdmin = (EventAdmin)service;
	    }else if(service instanceof NotificationCenter) {
        	// NotificationCenter and SystemNotifications are not kept here but handed to
        	// ConfigServlet's static setters.
        	ConfigServlet.setNotificationCenter((NotificationCenter)service);
        }else if(service instanceof SystemNotifications) {
        	ConfigServlet.setSystemNotifications((SystemNotifications)service);
	    }else if(service instanceof PeriodicalTimer) {
        	periodicalTimer = (PeriodicalTimer)service;
        }else if(service instanceof DPCommandProvider) {
        	dpCommandProvider = (DPCommandProvider)service;
        }else if(service instanceof SequenceManipulator) {
        	sequenceManipulator = (SequenceManipulator)service;
        }else if(service instanceof RuleManipulator) {
        	ruleManipulator = (RuleManipulator)service;
	    }else if(service instanceof ParserService) {
			parserService = (ParserService)service;
	    }else if(service instanceof MobileApplication) {
			mobileApplicationService = (MobileApplication)service;
			// Registering here makes the application call mobileDeviceEvent; removedService
			// removes the listener again.
			mobileApplicationService.addMobileDeviceListener(this);
	    }else if(service instanceof NetworkCameraHandler) {
			cameraHandler = (NetworkCameraHandler)service;
	    }else if(service instanceof RPCHistory) {
			rpcHistory = (RPCHistory)service;
	    }else if(service instanceof HttpService) {
	    	httpService = (HttpService)service;
	    	// Separate try blocks let a failure while building or registering the config servlet
	    	// still allow the /logic servlet to register.
	    	try {
	    		servlet = new ConfigServlet(bc, configTool);
	    		httpService.registerServlet("/config", servlet, null, new HttpContextImpl(bc.getBundle()));
	    		// Serves the bundle's /resources entries under the /config/res alias through the
	    		// same HttpContextImpl type.
	    		httpService.registerResources("/config/res", "/resources", new HttpContextImpl(bc.getBundle()));
	    	}catch(Exception e) {
	    		e.printStackTrace();
	    	}
	    	try {
	    		logicServlet = new LogicServlet(bc);
	    		httpService.registerServlet("/logic", logicServlet, null, new HttpContextImpl(bc.getBundle()));
	    	}catch(Exception e) {
	    		e.printStackTrace();
	    	}
	    }
	    return service;
	}

	/**
	 * Mirrors addingService, clearing the matching static, and finally ungets the reference to
	 * release the getService call made when the service was added.
	 */
	public void removedService(ServiceReference ref, Object service) {
		if(service instanceof DPProtocolCommunicator) {
			eibComm = null;
	    }else if(service instanceof ParserService) {
			parserService = null;
	    }else if(service instanceof EventAdmin) {
			eventAdmin = null;
	    }else if(service instanceof MobileApplication) {
			mobileApplicationService.removeMobileDeviceListener(this);
	    	mobileApplicationService = null;
	    }else if(service instanceof NetworkCameraHandler) {
			cameraHandler = null;
	    }else if(service instanceof NotificationCenter) {
	    	ConfigServlet.setNotificationCenter(null);
	    }else if(service instanceof PeriodicalTimer) {
	    	periodicalTimer = null;
	    }else if(service instanceof RPCHistory) {
			rpcHistory = null;
	    }else if(service instanceof DPCommandProvider) {
	    	dpCommandProvider = null;
	    }else if(service instanceof SequenceManipulator) {
	    	sequenceManipulator = null;
	    }else if(service instanceof RuleManipulator) {
	    	ruleManipulator = null;
	    }else if(service instanceof SystemNotifications) {
	    	ConfigServlet.setSystemNotifications(null);
	    }else if(service instanceof HttpService) {
	    	if (httpService != null) {
	    		// servlet is set only in addingService; if its construction threw, it is null
	    		// here, and an alias that failed to register cannot be unregistered.
	    		if (servlet != null)
	    			servlet.cleanup();
	    		try {
	    			httpService.unregister("/config/res");
	    			httpService.unregister("/config");
	    			httpService.unregister("/logic");
	    		}catch(Exception e) {
	    			e.printStackTrace();
	    		}
	    		httpService = null;
	    	}
	    	httpService = null;
	    }
		bc.ungetService(ref);
	}

	/**
	 * Property changes do not alter the stored references, so nothing needs to happen here.
	 */
	public void modifiedService(ServiceReference reference, Object service) {
	}
	
	public static RPCHistory getRPCHistory() {
		return rpcHistory;
	}
	
	public static ParserService getParserService() {
		return parserService;
	}
	
	public static NetworkCameraHandler getNetworkCameraHandler() {
		return cameraHandler;
	}
	
	public static MobileApplication getMobileApplicationService() {
		return mobileApplicationService;
	}
	
	/**
	 * Returns the live list, not a copy, so callers see entries added later by mobileDeviceEvent.
	 */
	public static ArrayList getMobileDeviceEvents() {
		return mobileDeviceEvents;
	}
	
	public static PeriodicalTimer getPeriodicalTimer() {
		return periodicalTimer;
	}
	
	public static DPCommandProvider getDPCommandProvider() {
		return dpCommandProvider;
	}
	
	public static SequenceManipulator getSequenceManipulator() {
		return sequenceManipulator;
	}
	
	public static RuleManipulator getRuleManipulator() {
		return ruleManipulator;
	}
	
	/**
	 * Returns null on success and an error text otherwise; EventAdmin.postEvent delivers
	 * asynchronously, so handler outcomes are not reflected here.
	 */
	public static String postEvent(Event event) {
		if(eventAdmin == null) return "No EventAdmin";
		try {
			eventAdmin.postEvent(event);
		}catch(Exception e) {
			return "ERROR post event: "+e.getMessage();
		}
		return null;
	}
	
	/**
	 * Same result contract as postEvent, but EventAdmin.sendEvent delivers synchronously and
	 * returns only after the handlers have run.
	 */
	public static String sendEvent(Event event) {
		if(eventAdmin == null) return "No EventAdmin";
		try {
			eventAdmin.sendEvent(event);
		}catch(Exception e) {
			return "ERROR post event: "+e.getMessage();
		}
		return null;
	}
	
	/**
	 * Events without an id property are ignored, as are all ids other than 2.
	 */
	public void handleEvent(Event event) {
		Integer type = (Integer)event.getProperty("id");
		if(type == null) return;
		// id 2: project updated, reload the functions
		if(type.intValue() == 2) {
			loadFuncs();
		}
	}
	
	/**************************************************************
     * MobileDeviceListener Implementation
     **************************************************************/
	public void mobileDeviceEvent(int eventType, String deviceId, MobileDeviceInfo info){
		String time = dateFormmater.format(new Date());
		// The event type indexes MobileDeviceListener.EVENTS_INFO, so each line reads time, event
		// name, device id and the info's string form.
		String eventInfo = time+" "+MobileDeviceListener.EVENTS_INFO[eventType]+" "+deviceId+" "+info;
		System.out.println("MobileDeviceEvent: "+eventInfo);
		// Inserting at index 0 keeps the newest first; when a 31st entry arrives, index 30 (the
		// oldest) is removed, holding the list at 30.
		mobileDeviceEvents.add(0, eventInfo);
		if(mobileDeviceEvents.size() > MAX_MOBILE_DEVICE_EVENTS)
			mobileDeviceEvents.remove(MAX_MOBILE_DEVICE_EVENTS);
	}

	/**
	 * Each call starts a new thread, so the caller (the tracker or the event dispatch) is not
	 * blocked while loadFunctions runs; funcs is replaced only when loading succeeds.
	 */
	void loadFuncs() {		
		Runnable r = new Runnable() {
			public void run() {
				isLoading = true;
				// eibComm is static and may be nulled by removedService, and configTool and its
				// gaListener by stop, while this thread runs, so each is read once.
				DPProtocolCommunicator comm = eibComm;
				ConfigTool tool = configTool;
				GAListener listener = (tool == null ? null : tool.gaListener);
				// A null bc, communicator or listener means the bundle or the communicator has
				// gone; loading is skipped, and isLoading is reset even when loading throws.
				try {
					if(bc != null && comm != null && listener != null) {
						funcs = comm.loadFunctions();
						// The listener is reset only after funcs holds the newly loaded array.
						listener.reset();
					}
				}finally {
					isLoading = false;
				}
			}
		};
		// The thread name identifies the loader in thread dumps.
		new Thread(r, "ConfigToolLoadingFuncs").start();
	}
}
