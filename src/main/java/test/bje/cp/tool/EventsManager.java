/*
 * Keeps a bounded, newest-first in-memory log of selected OSGi Event Admin events and lets callers
 * choose which topic groups are delivered. addListener and removeListener first edit
 * listenerTopics. They then register this object as an EventHandler, or update or drop that
 * registration, so the registered topic filter follows the list. handleEvent turns each delivered
 * event into an EventInfo with a sequential id and a text summary, and addEvent stores it.
 * clearEvents, deleteEvent and getEvents prune or copy the same list under the object's lock.
 * Enabling KNX listening also sets a system property, whose earlier value is saved so it can be
 * restored.
 */
package test.bje.cp.tool;

import com.bje.cp.app.appmodel.ApplicationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class EventsManager implements EventHandler
{    
    /**
     * In addListener this adds every missing topic group; in removeListener it drops the whole
     * registration; isListenerAdded returns false for it.
     */
    public static final byte LISTENER_ALL_TYPE=0;
    public static final byte LISTENER_PROJECT_TYPE=1;
    /**
     * The values 1..5 are also the EventInfo types that handleEvent records, so the two sets of
     * constants must stay in step.
     */
    public static final byte LISTENER_CONFIG_TYPE=2; //com/bje/config/*
    public static final byte LISTENER_KNX_TYPE=3; //com.bje.knxsent
    public static final byte LISTENER_APP_TYPE=4; //com.bje.app/*
    public static final byte LISTENER_SETTINGS_TYPE=5; //com.bje.settings/*
    
    /**
     * Used only to register this handler as a service.
     */
    private BundleContext bc = null;
    
    /**
     * Index 0 holds the newest entry; addEvent caps the size at MAX_EVENTS_SIZE; close sets it to
     * null.
     */
    private ArrayList events = null;
    /**
     * Each topic appears at most once, because every add path checks isListenerAdded first; the
     * list order becomes the order of the registered topic array.
     */
    private ArrayList listenerTopics;
    private ServiceRegistration eventHandlerReg = null;
    /**
     * The three comparators are created on first use and then reused.
     */
    private Comparator eventDateComparator = null;
    private Comparator eventTypeComparator = null;
    private Comparator eventInfoComparator = null;
   
    private static final String LISTENER_PROJECT_TOPIC = "com/bje/update";
    private static final String LISTENER_CONFIG_TOPIC = "com/bje/config/*";
    private static final String LISTENER_KNX_TOPIC = "com/bje/knxsent";
    private static final String LISTENER_APP_TOPIC = "com/bje/app/*";
    private static final String LISTENER_SETTINGS_TOPIC = "com/bje/settings/*";

    private static final String GROUP_ADDRESS_EVENT_KEY = "groupAddress";
    private static final String VALUE_EVENT_KEY = "value";

    private final static String KNX_EVENTS_ENABLE_PROP = "com.bje.knxsent"; 
    /**
     * When the 1001st entry is inserted at the front, the oldest entry at the end is dropped.
     */
    private static final int MAX_EVENTS_SIZE = 1000;
    
    /**
     * Incremented for every EventInfo built, including project events that are later discarded, so
     * ids rise and stay unique but may have gaps.
     */
    private long nextId;
    /**
     * Value the KNX property had before addKNXListener set it to "true"; null if it was unset
     * then.
     */
    private String knxsentProp=null;
    
    public EventsManager(BundleContext bc)
    {
	this.bc = bc;
	
	events = new ArrayList();
	
	listenerTopics = new ArrayList();
       
	nextId=0;
    }//end constructor

    /**
     * unregisterEventHandler also restores the KNX property and clears the topic list, before both
     * references are dropped.
     */
    public void close()
    {
	unregisterEventHandler();
	
	listenerTopics=null;
	
	events=null;
    }//end close()

    /**
     * Prefix checks let the config, app and settings branches accept any subtopic under the
     * wildcard subscriptions; project and KNX topics must match exactly. Unmatched topics are
     * printed and not stored.
     */
    public void handleEvent(Event event)
    {
	EventInfo eventInfo = null;
	String topic = event.getTopic();
	if (topic.startsWith("com/bje/config")) {
		eventInfo = new EventInfo(nextId++, EventInfo.TYPE_CONFIG);
		// Missing properties become placeholders: configType "light", no instanceId, config "a",
		// local set gives "light {instanceId} {a} local".
		String info = null;
		String appType = (String)event.getProperty("configType");
		Integer appId = (Integer)event.getProperty("instanceId");
		String tree = (String)event.getProperty("config");
		Object isLocalModification = event.getProperty("local");
		
		if (appType != null)
		    info = appType;
		else
		    info = "{configType}";
		
		if (appId != null)
		    info = info + " " + appId;
		else
		    info = info + " " + "{" + "instanceId" + "}";
		
		if (tree != null)
		    info = info + " {" + tree + "}";
		
		if (isLocalModification != null)
		    info = info + " local";
		
		eventInfo.setInfo(info);
	} else if (topic.startsWith("com/bje/app")) {
		eventInfo = new EventInfo(nextId++, EventInfo.TYPE_APP);
		Integer eventType = (Integer)event.getProperty("id");
		String appType = (String)event.getProperty("configType");
		Integer appId = (Integer)event.getProperty("instanceId");
		// Starting from an empty string gives every app summary a leading space, e.g. " light 3
		// created".
		String info = "";
		
		if (appType != null)
		    info = info + " " + appType;
		else
		    info = info + " " + "{" + "configType" + "}";
		
		if (appId != null)
		    info = info + " " + appId;
		else
		    info = info + " " + "{" + "instanceId" + "}";
		
		
		if (eventType != null) {
			// An id matching none of the three ApplicationManager constants is recorded as
			// "unknown".
			if (ApplicationManager.EVENT_APPLICATION_CREATED.equals(eventType))
			    info = info + " created";
			else if (ApplicationManager.EVENT_APPLICATION_DELETING.equals(eventType))
			    info = info + " deleting";
			else if (ApplicationManager.EVENT_APPLICATION_STOPPING.equals(eventType))
			    info = info + " stopping";
			else
			    info = info + " unknown";
		} else
		    info = info + " {" + "id" + "}";
	
		eventInfo.setInfo(info);
	} else if (topic.equals(LISTENER_PROJECT_TOPIC)) {
		eventInfo = new EventInfo(nextId++, EventInfo.TYPE_PROJECT);
		String info = null;
    	
                Integer eventType = (Integer)event.getProperty("id");
    	
                // Events with no id, or with an id other than 1 or 2, are discarded after already
                // taking an id.
                if (eventType == null)
                    return;
    	
                if (eventType.intValue() == 1)
                    info = "Update started";
                else if (eventType.intValue() == 2)
                    info = "Update finished";
                else
                    return;
    	
                eventInfo.setInfo(info);
	} else if (topic.equals(EventsManager.LISTENER_KNX_TOPIC)) {
		// Either property may be missing; a null address prints as "null" and a null value prints
		// as empty braces.
		String groupAddress = (String)event.getProperty(GROUP_ADDRESS_EVENT_KEY);
		byte[] value = (byte[])event.getProperty(VALUE_EVENT_KEY);
	
		eventInfo = new EventInfo(nextId++, EventInfo.TYPE_KNX);
		String info = createKNXEventInfo(groupAddress, value);
		eventInfo.setInfo(info);
	} else if (topic.startsWith("com/bje/settings/")) {
		eventInfo = new EventInfo(nextId++, EventInfo.TYPE_SETTINGS);
		// Settings events record only their topic.
		eventInfo.setInfo(topic);
	} else {
		System.out.println("[tool] UNHANDLED event " + topic);
		return;
	}
	
	addEvent(eventInfo);
    }//end handleEvent(Event)

    private void addEvent(EventInfo eventInfo)
    { 
	if (eventInfo == null)
	    return;
	
	// Locks on this object, as clearEvents, deleteEvent and getEvents do.
	synchronized (this)
	{
	    // Inserting at the front keeps newest first, and trimming the last element removes the
	    // oldest.
	    events.add(0, eventInfo);
	
	    if (events.size() > MAX_EVENTS_SIZE) //max size
		events.remove(events.size()-1);
	}//end synchronized block
    }//end addEvent()
    
    /**
     * An eventType of -1 clears everything; any other value removes only entries of that type. The
     * loop runs backwards so removals do not shift entries not yet visited.
     */
    public synchronized void clearEvents(byte eventType)
    {
	if (eventType == -1)
	{
	    events.clear();
	    return;
	}
	
	//else
	EventInfo event = null;
	int count = events.size();
	for (int i=count-1; i >= 0; i--)
	{
	    event = (EventInfo)events.get(i);
	    if (event.getType() == eventType)
		events.remove(event);
	}//end for
    }//end clearEvents()
    
    /**
     * Scans from the oldest end and stops at the first match; with unique ids, at most one entry
     * goes.
     */
    public synchronized void deleteEvent(long id)
    {
        EventInfo event = null;
        int count = events.size();
        for (int i=count-1; i >= 0; i--)
        {
            event = (EventInfo)events.get(i);
            if (event.getId() == id)
            {
                events.remove(event);
                return;
            }
        }//end for
    }//end deleteEvent(long)
    
    /**
     * Returns a new list, so the caller can use it outside the lock. eventType -1 selects all
     * entries. sortType -1 keeps newest-first order; 1 sorts by date, 2 by type and 3 by info.
     * Collections.sort is stable, so entries of equal type keep their newest-first order.
     */
    protected synchronized ArrayList getEvents(int eventType, int sortType)
    {
        ArrayList e = new ArrayList();
        
        EventInfo event = null;
        for (int i=0; i < events.size(); i++)
        {
            event = (EventInfo)events.get(i);
            if (eventType == -1 || event.getType() == eventType)
                e.add(event);
        }//end for-loop
        
        if (sortType != -1)
        {
            Comparator sort = null;
            if (sortType == 1) //date
        	sort = getEventDateComparator();
            else if (sortType == 2) //type
        	sort = getEventTypeComparator();
            else if (sortType == 3) //info
        	sort = getEventInfoComparator();
            
            Collections.sort(e, sort);
        }//end sort-block
        
        return e;
    }//end getEvents()
    
    /**
     * Not synchronized itself, but addListener and removeListener call it while holding the
     * object's lock.
     */
    public boolean isListenerAdded(byte listenerType)
    {
	switch(listenerType)
	{
	case LISTENER_PROJECT_TYPE:
	    return hasListenerTopic(LISTENER_PROJECT_TOPIC);
	case LISTENER_CONFIG_TYPE:
	    return hasListenerTopic(LISTENER_CONFIG_TOPIC);
	case LISTENER_KNX_TYPE:
	    return hasListenerTopic(LISTENER_KNX_TOPIC);
	case LISTENER_APP_TYPE:
	    return hasListenerTopic(LISTENER_APP_TOPIC);
	case LISTENER_SETTINGS_TYPE:
	    return hasListenerTopic(LISTENER_SETTINGS_TOPIC);
	}//end switch
	
	return false;
    }//end isListenerAdded()
    
    /**
     * After the list is updated, the first subscription registers the service and later ones
     * replace its topic property. Example: PROJECT registers with one topic; KNX then updates the
     * registration to the project and KNX topics.
     */
    public synchronized void addListener(byte listenerType)
    {
	switch(listenerType)
	{
	case LISTENER_PROJECT_TYPE:
	    if (isListenerAdded(LISTENER_PROJECT_TYPE))
		return;//already added
	    
	    addListenerTopic(LISTENER_PROJECT_TOPIC);
	break;
	case LISTENER_CONFIG_TYPE:
	    if (isListenerAdded(LISTENER_CONFIG_TYPE))
		return;//already added
	    
	    addListenerTopic(LISTENER_CONFIG_TOPIC);
	break;
	case LISTENER_KNX_TYPE:
	    if (isListenerAdded(LISTENER_KNX_TYPE))
		return;//already added
	    
	    addKNXListener();
	break;
	case LISTENER_APP_TYPE:
	    if (isListenerAdded(LISTENER_APP_TYPE))
		return;//already added
	    
	    addListenerTopic(LISTENER_APP_TOPIC);
		break;
	case LISTENER_SETTINGS_TYPE:
	    if (isListenerAdded(LISTENER_SETTINGS_TYPE))
		return;//already added
	    
	    addListenerTopic(LISTENER_SETTINGS_TOPIC);
	break;
	// Adds only the groups not yet present, so no topic is duplicated.
	case LISTENER_ALL_TYPE:
	    if (!isListenerAdded(LISTENER_PROJECT_TYPE))
    	    	addListenerTopic(LISTENER_PROJECT_TOPIC);
	    
	    if (!isListenerAdded(LISTENER_CONFIG_TYPE))
		addListenerTopic(LISTENER_CONFIG_TOPIC);
	    
	    if (!isListenerAdded(LISTENER_KNX_TYPE))
    		addKNXListener();
	
	    if (!isListenerAdded(LISTENER_APP_TYPE))
		addListenerTopic(LISTENER_APP_TOPIC);

	    if (!isListenerAdded(LISTENER_SETTINGS_TYPE))
		addListenerTopic(LISTENER_SETTINGS_TOPIC);
		break;
		
	default:
	    System.out.println("Unknown listenerType=" + listenerType);
	    return;
	}//end switch
	
	String[] eventTopics = createListenerTopics();
	if (eventTopics == null)
	    return;
	
	Dictionary serviceProperties = new Hashtable();
	serviceProperties.put(EventConstants.EVENT_TOPIC, eventTopics);
	
	if (eventHandlerReg == null)
	    registerEventHandler(serviceProperties);
	else
	    updateEventHandler(serviceProperties);
    }//end addListener()
    
    public synchronized void removeListener(byte listenerType)
    {
	// With no registration there are no topics to remove.
	if (eventHandlerReg == null)
	    return;
		
	switch(listenerType)
	{
	case LISTENER_PROJECT_TYPE:
	    if (!isListenerAdded(LISTENER_PROJECT_TYPE))
		return;
	    
	    removeListenerTopic(LISTENER_PROJECT_TOPIC);
	break;
	case LISTENER_CONFIG_TYPE:
	    if (!isListenerAdded(LISTENER_CONFIG_TYPE))
    	    	return;
	    
	    removeListenerTopic(LISTENER_CONFIG_TOPIC);
	break;
	case LISTENER_KNX_TYPE:
	    if (!isListenerAdded(LISTENER_KNX_TYPE))
    	    	return;
	    
	    removeKNXListener();
	break;
	case LISTENER_APP_TYPE:
	    if (!isListenerAdded(LISTENER_APP_TYPE))
    	    	return;
	    
	    removeListenerTopic(LISTENER_APP_TOPIC);
	    	break;
	case LISTENER_SETTINGS_TYPE:
	    if (!isListenerAdded(LISTENER_SETTINGS_TYPE))
    	    	return;
	    
	    removeListenerTopic(LISTENER_SETTINGS_TOPIC);
	break;

	// unregisterEventHandler also clears the topic list and restores the KNX property.
	case LISTENER_ALL_TYPE:
	    unregisterEventHandler();
	    return;

	default:
	    System.out.println("Unknown listenerType=" + listenerType);
	    return;
	}//end switch
	
	// If the last topic was removed, the registration is dropped instead of being left with an
	// empty filter.
	String[] eventTopics = createListenerTopics();
	if (eventTopics == null)
	    unregisterEventHandler();
	else
	{
	    Dictionary serviceProperties = new Hashtable();
	    serviceProperties.put(EventConstants.EVENT_TOPIC, eventTopics);
    
            updateEventHandler(serviceProperties);
	}//end if-else
    }//end removeListener()
    
    private void addKNXListener()
    {
	// The prior value is saved before it is overwritten, so removeKNXListener can put it back.
	knxsentProp = System.getProperty(KNX_EVENTS_ENABLE_PROP); 
		    
	System.setProperty(KNX_EVENTS_ENABLE_PROP, "true");
	
	addListenerTopic(LISTENER_KNX_TOPIC);
    }//end addKNXListener()
    
    private void removeKNXListener()
    {
	// Restores the saved value, or removes the property if none existed.
	if (knxsentProp != null)
	    System.setProperty(KNX_EVENTS_ENABLE_PROP, knxsentProp);
	else
	    System.clearProperty(KNX_EVENTS_ENABLE_PROP);
	
	removeListenerTopic(LISTENER_KNX_TOPIC);
    }//end removeKNXListener()
    
    private Comparator getEventTypeComparator()
    {
	if (eventTypeComparator != null)
	    return eventTypeComparator;
	
	eventTypeComparator = new Comparator()
	{
	    public int compare(Object o1, Object o2) {
		EventInfo e1 = (EventInfo)o1;
		EventInfo e2 = (EventInfo)o2;
		// Ascending type order.
		return (e1.getType() - e2.getType());
    	    }
	};
	
	return eventTypeComparator;
    }//end getEventTypeComparator()
    
    private Comparator getEventDateComparator()
    {
	if (eventDateComparator != null)
	    return eventDateComparator;
	
	eventDateComparator = new Comparator()
	{
	    public int compare(Object o1, Object o2) {
		EventInfo e1 = (EventInfo)o1;
		EventInfo e2 = (EventInfo)o2;
		// Newest first.
		return e2.getTimestamp() > e1.getTimestamp() ? 1 : (e2.getTimestamp() < e1.getTimestamp() ? -1 : 0);
    	    }
	};
	
	return eventDateComparator;
    }//end getEventDateComparator()
    
    private Comparator getEventInfoComparator()
    {
	if (eventInfoComparator != null)
	    return eventInfoComparator;
	
	eventInfoComparator = new Comparator()
	{
	    public int compare(Object o1, Object o2) {
    	    	EventInfo e1 = (EventInfo)o1;
    	    	EventInfo e2 = (EventInfo)o2;
    	    	// Ordinary String order of the summaries; app summaries begin with a space.
    	    	return (e1.getInfo().compareTo(e2.getInfo()));
    	    }
	};
	
	return eventInfoComparator;
    }//end getEventInfoComparator()

    private void unregisterEventHandler()
    {
	if (eventHandlerReg != null)
	{
	    eventHandlerReg.unregister();
	    eventHandlerReg = null;
	}//end if
	
	// With no saved value, the property is cleared only if the KNX topic is still listed, meaning
	// this class set it. This check reads the list, so it must run before clearListenerTopics.
	if (knxsentProp != null)
	    System.setProperty(KNX_EVENTS_ENABLE_PROP, knxsentProp);
	else if (hasListenerTopic(LISTENER_KNX_TOPIC))
	    System.clearProperty(KNX_EVENTS_ENABLE_PROP);
	
	clearListenerTopics();
    }//end unregisterEventHandler()
    
    private void registerEventHandler(Dictionary serviceProperties)
    {
	// Registers under the EventHandler interface name with the topic filter, and keeps the
	// registration for later updates.
	eventHandlerReg = bc.registerService(EventHandler.class.getName(), this, serviceProperties);
    }//end registerEventHandler()
    
    private void updateEventHandler(Dictionary serviceProperties)
    {
	if (eventHandlerReg == null)
	    return;
	
	eventHandlerReg.setProperties(serviceProperties);
    }//end updateEventHandler()
    
    private boolean hasListenerTopic(String topic)
    {
	return listenerTopics.contains(topic);
    }//end hasListenerTopic()
    
    private void addListenerTopic(String topic)
    {
	listenerTopics.add(topic);
    }//end addListenerTopic()
    
    private void removeListenerTopic(String topic)
    {
	listenerTopics.remove(topic);
    }//end removeListenerTopic()
    
    private void clearListenerTopics()
    {
	listenerTopics.clear();
    }//end clearListenerTopics()
    
    /**
     * Copies the list into the String array that EventConstants.EVENT_TOPIC expects; returns null
     * when nothing is subscribed.
     */
    private String[] createListenerTopics()
    {
	if (listenerTopics.size() == 0)
	    return null;
	
	String[] eventTopics = new String[listenerTopics.size()];
	
	for (int i =0; i < listenerTopics.size(); i++)
	{
	    eventTopics[i] = (String)listenerTopics.get(i);	
	}//end for-loop
	
	return eventTopics;
    }//end createListenerTopics()
    
    private static String createKNXEventInfo(String groupAddress, byte[] value)
    {
      // Address "X" with bytes {1,-56} gives "X&nbsp;&nbsp;{1,-56}", two HTML non-breaking spaces
      // before the braces.
      return groupAddress + "&nbsp;&nbsp;{" + dumpArray(value) + "}";
    }//end createKNXEventInfo()
    
    /**
     * Writes signed decimal byte values separated by commas without spaces, e.g. {0x01,(byte)0xC8}
     * gives "1,-56"; null or empty input gives "".
     */
    public static String dumpArray(byte[] array)
    {
	if (array == null || array.length == 0)
	    return "";
	
	
	StringBuffer sb = new StringBuffer();
	for (int i=0; i < array.length; i++)
	{
	    sb.append(array[i]);
	    if (i < array.length-1)
		sb.append(",");
	}//end for
	
	return sb.toString();
    }//end dumpArray(byte[])
    
}//end class
