/*
 * Holds one logged event: an id, a group type, an optional description and its creation time in
 * milliseconds. The type byte indexes NAMES, and toString combines the formatted date, group name
 * and info as [date] Name info.
 */
package test.bje.cp.tool;

import java.util.Date;

/**
 * Structure for storing the events that have occured.
 * Project, config, KNX, application, settings events
 * 
 *
 */

public class EventInfo {
	public static final byte TYPE_UNKNOWN = 0;
	public static final byte TYPE_PROJECT = 1;
	public static final byte TYPE_CONFIG = 2;
	public static final byte TYPE_KNX = 3;
	public static final byte TYPE_APP = 4;
	public static final byte TYPE_SETTINGS = 5;	
	/**
	 * Order must match the TYPE constants, since getName uses the type value as the index.
	 */
	public static final String[] NAMES = {
		"Unknown",
		"Project",
		"Config",
		"KNX",
		"App",
		"Settings"
	};
	
	private long id;		// event id
	private byte type;		// event group
	private long timestamp;	// event timestamp
	private String info;	// event description

	public EventInfo(long id){
		this(id, EventInfo.TYPE_UNKNOWN);
	}

	public EventInfo(long id, byte type){
		this(id, type, null);
	}
	
	/**
	 * The timestamp is taken when the object is built and cannot be changed later.
	 */
	public EventInfo(long id, byte type, String info){
		this.id = id;
		this.type = type;
		this.timestamp = System.currentTimeMillis();
		this.info = info;
	}

	public long getId(){
		return this.id;
	}

	public byte getType(){
		return this.type;
	}
	
	public long getTimestamp(){
		return this.timestamp;
	}

	/** return formated date string */
	public String getDate(){
		// Uses ConfigServlet's shared formatter, so all event dates share one format.
		return ConfigServlet.dateFormmater.format(new Date(this.timestamp));
	}

	public void setInfo(String info){
		this.info = info;
	}

	public String getInfo(){
		// A null description is reported as none, so toString never prints null.
		if(this.info != null){
			return this.info;
		}
		return "none";
	}

	/** return event name */
	public String getName(){
		// Type 3 gives KNX, while a value of 6 or more gives NONAME.
		if(this.type < EventInfo.NAMES.length){
			return(EventInfo.NAMES[this.type]);
		}
		return("NONAME");
	}

	public String toString(){
		return ("[" + this.getDate() + "] " + this.getName() + " " + this.getInfo());
	}
}
