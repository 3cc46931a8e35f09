/*
 * Console command group for inspecting and driving a running panel application from an OSGi shell.
 * executeCommand matches the command name, or a short alias, against the constants below and
 * passes the arguments to one private handler per command; each handler writes its results or
 * errors to the PrintStream it is given. Most handlers look up an OSGi service through the
 * BundleContext on every call and print a notice when that service is missing. Config and state
 * commands parse their arguments with the inner Params class, then read or replace ConfigNode
 * trees through XML or binary files. State lasts across commands: the mounts made by the mount
 * command, event registrations toggled by fe and proximity, the GA listener, and the KNX file
 * sender thread, which destroy shuts down.
 */
package test.bje.cp.tool;

import com.bje.cp.app.appmodel.ApplicationFactory;
import com.bje.cp.app.appmodel.ApplicationLocalizer;
import com.bje.cp.app.appmodel.ApplicationManager;
import com.bje.cp.app.appmodel.ApplicationService;
import com.bje.cp.app.gui.dialogs.DialogManager;
import com.bje.cp.app.gui.dialogs.info.DialogInfo;
import com.bje.cp.app.gui.dialogs.info.ErrorInfo;
import com.bje.cp.app.gui.dialogs.info.WarningInfo;
import com.bje.cp.app.guimodel.ApplicationGUI;
import com.bje.cp.app.guimodel.ApplicationGUIFactory;
import com.bje.cp.app.guimodel.KShell;
import com.bje.cp.app.guimodel.spi.ShellGUI;
import com.bje.cp.sys.atmel.AtmelHandler;
import com.bje.cp.sys.automation.ConfigManipulator;
import com.bje.cp.sys.automation.PeriodicalTimer;
import com.bje.cp.sys.automation.SequenceManipulator;
import com.bje.cp.sys.config.CPConfigManager;
import com.bje.cp.sys.config.CPConfigurable;
import com.bje.cp.sys.config.CPState;
import com.bje.cp.sys.config.ConfigNode;
import com.bje.cp.sys.config.DefaultCPConfigurable;
import com.bje.cp.sys.config.StateNode;
import com.bje.cp.sys.dpe.DPConvert;
import com.bje.cp.sys.dpe.DPFunction;
import com.bje.cp.sys.dpe.DPProtocolCommunicator;
import com.bje.cp.sys.firmware.FSMount;
import com.bje.cp.sys.firmware.FSMountManager;
import com.bje.cp.sys.firmware.FirmwareHandler;
import com.bje.cp.sys.net.WLAN;
import com.bje.cp.sys.net.WLANScanner;
import com.bje.cp.sys.sound.SoundChannel;
import com.bje.cp.sys.sound.SoundChannelFactory;
import com.bje.cp.sys.utils.ConfigDBUtils;
import com.bje.cp.sys.utils.ConfigUtils;
import com.bje.cp.sys.utils.CurrentTime;
import com.bje.cp.sys.utils.DateUtils;
import com.bje.cp.sys.utils.KnxUtil;
import com.prosyst.util.parser.ParserService;
import com.prosyst.util.pcommands.CommandInfo;
import com.prosyst.util.pcommands.PCommandsUtils;
import com.prosyst.util.pcommands.PluggableCommands;
import com.trolltech.qt.core.QCoreApplication;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class ConfigTool implements PluggableCommands, SoundChannel.SoundPlayerCallback {

	/**
	 * Returned by getGroupName as this group's name; HELP is what getGroupHelpMessage returns.
	 */
	public static final String GROUP_NAME = "bje";
	public static final String HELP = "This group enabled bje config commands";

	// commands
	public static final String LIST_COMMAND = "list";
	/**
	 * Single-name commands are compared with equals in executeCommand, so they are case-sensitive.
	 * Only the export commands and knx-f use equalsIgnoreCase.
	 */
	public static final String TREE_COMMAND = "tree";
	
	public static final String DELETE_ALL_COMMAND = "deleteall";
	public static final String RESET_ALL_COMMAND = "resetall";
	public static final String RESET_CP_COMMAND = "resetcp";

	public static final String HIDE_CP_COMMAND = "hidecp";
	public static final String SHOW_CP_COMMAND = "showcp";
	public static final String IDENTIFY_CP_COMMAND = "identify";
	public static final String MOUSE_CURSOR = "mouse";

	public static final String CONFIG_COMMAND = "config";
	public static final String EXPORT_CONFIG_COMMAND = "exportconfig";
	public static final String EXPORT_CONFIG_COMMAND_SHORT = "ec";

	public static final String UPDATE_COMMAND = "update";
	public static final String CREATE_COMMAND = "create";
	public static final String DELETE_COMMAND = "delete";
	public static final String RESET_COMMAND = "reset";
	public static final String LOAD_COMMAND = "load";
	
	public static final String STATE_COMMAND = "state";
	public static final String TREE_STATE_COMMAND = "statetree";
	public static final String EXPORT_STATE_COMMAND = "exportstate";
	public static final String EXPORT_STATE_COMMAND_SHORT = "es";

	public static final String UPDATE_CONFIG_COMMAND = "updateconfig";
	public static final String UPDATE_PROPERTY_COMMAND = "updateproperty";
	public static final String GET_PROPERTY_COMMAND = "getproperty";

	public static final String IMPORT_PROJECT_COMMAND = "importproject";
	public static final String EXPORT_PROJECT_COMMAND = "exportproject";

	public static final String MOUSE_MOVE_COMMAND = "mousemove";
	public static final String MOUSE_PRESS_COMMAND = "mousepress";
	public static final String MOUSE_RELEASE_COMMAND = "mouserelease";
	public static final String MOUSE_TOUCH_COMMAND = "mousetouch";
	public static final String MOUSE_DRAG_COMMAND = "mousedrag";
	
	public static final String GET_CURRENT_SCREEN_COMMAND = "getcurrentscreen";
	public static final String SHOW_SCREEN_COMMAND = "showscreen";
	public static final String SET_TIME_LAPSE_COMMAND = "settimelapse";

	public static final String SCAN_WLAN_COMMAND = "scanw";
	public static final String NTP_COMMAND = "ntp";

        public static final String SLEEP_COMMAND = "sleep";

	/**
	 * Array-valued commands hold a long name and, where present, a short alias. executeCommand
	 * tests index 0 and, where it exists, index 1; getCommandsInfo passes the whole array as the
	 * names of one help entry.
	 */
	public static final String[] MOUNT_COMMAND = {"mount", "m"};
	public static final String[] MOUNTG_COMMAND = {"getmounts", "gm"};
	public static final String[] MOUNTALLG_COMMAND = {"getallmounts", "gam"};
	public static final String[] MOUNTLS_COMMAND = {"mountls", "mls"};
	public static final String[] UNMOUNT_COMMAND = {"unmount", "um"};
	public static final String[] LOCALPATH_COMMAND = {"locpath", "lp"};
	public static final String[] TARGETPATH_COMMAND = {"tarpath", "tp"};

	public static final String[] INFO_COMMAND = {"info"};
	public static final String[] FEVENTS_COMMAND = {"fe"};
	public static final String[] UPDATEOS_COMMAND = {"updateos"};
	public static final String[] DATE_COMMAND = {"date"};

	/**
	 * Reads a register of KNX group address
	 */
	public static final String[] GA_COMMAND = { "ga"};
	/**
	 * Takes a project snapshot.
	 */
	public static final String[] SNAPSHOT_COMMAND = { "snapshot", "ss" };
	/**
	 * Makes a desktop screenshot and save it to file
	 */
	public static final String[] SCREENSHOT_COMMAND = { "screenshot" };
	/**
	 * Dumps stack traces for all threads
	 */
	public static final String[] STACKTRACE_COMMAND = { "threads", "th" };
	/**
	 * Dumps current heap. There is ability to load it to IBM Diagnostic Tool Framework
	 * Adapter for Eclipse Memory Analyzer Tool
	 */
	public static final String[] HEAP_DUMP_COMMAND = { "heap" };

	/**
	 * Returns the current time - is taking in account the factor!
         * Unlike the console command "date", this command prints ONLY the time. 
	 */
	public static final String[] CURRENT_TIME_COMMAND = { "currentime", "ct" };
	
	/**
	 * Identify remote panel
	 */
	public static final String[] IDENTIFY_REMOTE_PANEL_COMMAND = { "irp" };
	/**
	 * Load functions from KNX
	 */
	public static final String[] LOADF_COMMAND = { "loadfun", "lf" };

	/**
	 * Get running timers for requested CPType
	 */
	public static final String[] TIMERS_COMMAND = { "timers", "tm" };

	/**
	 * Converts binary config node to XML and back
	 */
	public static final String[] CONVERT_COMMAND = { "convert" };

	/**
	 * Shows Dialog
	 */
	public static final String[] DIALOG_COMMAND = { "dialog", "dlg" };
	/**
	 * Hide wait dialog
	 */
	public static final String[] HIDE_WAIT_DIALOG_COMMAND = { "hidewaitdialog", "hwd" };

	/**
	 * Hide wait cursor
	 */
	public static final String[] HIDE_WAIT_CURSOR_COMMAND = { "hidewaitcursor", "hwc" };
	/**
	 * Plays sound file
	 */
	public static final String[] APLAY_COMMAND = { "aplay", "ap" };
	/**
	 * Sets proximity led intensity
	 */
	public static final String[] PROXIMITY_COMMAND = { "proximity", "ps" };

	/**
	 * Parse input file for KNX messages and sends them on bus
	 */
	private static final String[] SEND_KNX_MESSAGE_FILE = new String[]{"knx-f"};

	/**
	 * Mounts made through the mount command, in creation order. A mount's index in this vector is
	 * the id taken by mls, um, lp and tp. unmount removes its entry, so every later id moves down
	 * by one. getallmounts lists the mount manager's mounts instead of this vector.
	 */
	private Vector mounts = new Vector();

	/**
	 * Firmware event registration while fe is subscribed. fevents treats null as "not subscribed"
	 * and decides from it whether to subscribe or unsubscribe.
	 */
	private ServiceRegistration fhEvents;
	
	/**
	 * Context for every service lookup and event registration in this class; it is set once in the
	 * constructor.
	 */
	private BundleContext bc = null;
	
	/**
	 * Built in the constructor. It answers the history, watch, listen and datatype requests of the
	 * ga command, and changeGAValue passes it as an argument of sendGroupValueWrite. destroy sets
	 * it to null.
	 */
	GAListener gaListener;
	/**
	 * Sender started by knx-f. If knx-f runs again while this sender is still running, it stops
	 * the sender instead of starting a second one. destroy also stops it.
	 */
	private KNXSenderThread knxFileSender = null;

	/**
	 * The sound channel factory
	 */
	public static SoundChannelFactory soundFactory = null;

	/**
	 * Stores the context and creates the GAListener at once, so GA commands work from the first
	 * call.
	 */
	public ConfigTool(BundleContext bc) {
		this.bc = bc;
		this.gaListener = new GAListener(bc);
	}

	/**
	 * Registers h for a single event topic through the "event.topics" property.
	 */
	private ServiceRegistration registerEventHandler(EventHandler h, String topic) {
		// EVENT_TOPIC takes an array of topic strings. A trailing '*', as in the firmware topic
		// used by fevents, matches every subtopic under OSGi event topic rules.
		String[] topics = { topic };
		Hashtable props = new Hashtable(2);
		props.put(EventConstants.EVENT_TOPIC, topics);
		// The caller keeps the returned registration, and unregistering it is the only way to stop
		// events reaching h.
		return bc.registerService(EventHandler.class.getName(), h, props);
	}

	/**
	 * Dispatches one shell command through an if-else chain on its name. Branches with their own
	 * try print either only the exception message (mouse, mount, info, aplay and similar) or the
	 * full stack trace (config, state and project commands). Branches without an inner try (ga,
	 * ntp, snapshot, dialog, knx-f and others) rely on the outer catch, which prints the stack
	 * trace to out. A name that matches no branch prints "Unknown command!".
	 */
	@SuppressWarnings("unchecked")
	public void executeCommand(String command, String[] args, PrintStream out) {
		try {
			// "ls" is an alias of list that getCommandsInfo does not mention. Failures here print
			// only their message.
			if (command.equals(LIST_COMMAND) || command.equals("ls")) {
				try {
					listCPConfigurables(args, out);
				} catch (Exception ex) {
					out.println(ex.getMessage());
				}
			} else if (command.equals(TREE_COMMAND)) {
				try {
					showConfigTree(args, out);
				} catch (Exception ex) {
					ex.printStackTrace(out);
				}
			} else if (command.equals(CONFIG_COMMAND)) {
				try {
					showConfig(args, out);
				} catch (Exception ex) {
					ex.printStackTrace(out);
				}
			} else if (command.equals(STATE_COMMAND)) {
				try {
					showState(args, out);
				} catch (Exception ex) {
					ex.printStackTrace(out);
				}
			} else if (command.equals(TREE_STATE_COMMAND)) {
				try {
					showStateTree(args, out);
				} catch (Exception ex) {
					ex.printStackTrace(out);
				}
			} else if (command.equals(UPDATE_COMMAND)) {
				try {
					updateConfig(args, out);
					// "updated." is also printed when updateConfig has already reported a bad file
					// or a missing configurable. Those paths print and then return normally, so
					// nothing reaches this catch.
					out.println("updated.");
				} catch (Exception ex) {
					ex.printStackTrace(out);
				}
			} else if (command.equalsIgnoreCase(EXPORT_CONFIG_COMMAND) || command.equalsIgnoreCase(EXPORT_CONFIG_COMMAND_SHORT)) {
				try {
					exportConfig(args, out);
					out.println("exported.");
				} catch (Exception ex) {
					ex.printStackTrace(out);
				}
			} else if (command.equalsIgnoreCase(EXPORT_STATE_COMMAND) || command.equalsIgnoreCase(EXPORT_STATE_COMMAND_SHORT)) {
				try {
					exportState(args, out);
					out.println("exported.");
				} catch (Exception ex) {
					ex.printStackTrace(out);
				}
			} else if (command.equals(DELETE_COMMAND)) {
				try {
					deleteApplication(args, out);
					// Printed once deleteApplication returns, including when the
					// ApplicationManager was missing and only a notice was printed.
					out.println("deleted.");
				} catch (Exception ex) {
					ex.printStackTrace(out);
				}
			} else if (command.equals(CREATE_COMMAND)) {
				try {
					createApplication(args, out);
					out.println("create.");
				} catch (Exception ex) {
					ex.printStackTrace(out);
				}
			} else if (command.equals(LOAD_COMMAND)) {
				try {
					loadConfigFromDB(args, out);
					out.println("loaded.");
				} catch (Exception ex) {
					ex.printStackTrace(out);
				}
			} else if (command.equals(RESET_COMMAND)) {
				try {
					reset(args, out);
					out.println("reset.");
				} catch (Exception ex) {
					ex.printStackTrace(out);
				}
			} else if (command.equals(DELETE_ALL_COMMAND)) {
				try {
					deleteAllApplications(args, out);
					out.println("deleted.");
				} catch (Exception ex) {
					ex.printStackTrace(out);
				}
			} else if (command.equals(RESET_ALL_COMMAND)) {
				try {
					resetAllApplications(args, out);
					out.println("reset.");
				} catch (Exception ex) {
					ex.printStackTrace(out);
				}
			} else if (command.equals(UPDATE_CONFIG_COMMAND) || command.equals("uc")) {
				try {
					updateConfigNode(args, out);
					out.println("updated.");
				} catch (Exception ex) {
					ex.printStackTrace(out);
				}
			} else if (command.equals(UPDATE_PROPERTY_COMMAND) || command.equals("up")) {
				try {
					updateProperty(args, out);
					out.println("updated.");
				} catch (Exception ex) {
					ex.printStackTrace(out);
				}
			} else if (command.equals(GET_PROPERTY_COMMAND) || command.equals("gp")) {
				try {
					getProperty(args, out);
					out.println("get.");
				} catch (Exception ex) {
					ex.printStackTrace(out);
				}
			} else if (command.equals(IMPORT_PROJECT_COMMAND) || command.equals("ip")) {
				try {
					// importZIP prints its own progress and result lines, so this branch adds no
					// closing line.
					importZIP(args, out);
				} catch (Exception ex) {
					ex.printStackTrace(out);
				}
			} else if (command.equals(EXPORT_PROJECT_COMMAND) || command.equals("ep")) {
				try {
					exportZIP(args, out);
				} catch (Exception ex) {
					ex.printStackTrace(out);
				}
			} else if (command.equals(RESET_CP_COMMAND)) {
				try {
					resetCP(args, out);
					out.println("reset.");
				} catch (Exception ex) {
					ex.printStackTrace(out);
				}
			} else if (command.equals(HIDE_CP_COMMAND)) {
				try {
					// Looked up on every call; null when no KShell service is registered.
					KShell shell = getKShellService();
					if (shell != null) {
						shell.hideComfortPanelWindow();
						out.println("Comfort Panel hidden.");
					} else {
						out.println("KShell service is not available");
					}
				} catch (Exception e) {
					out.println(e.getMessage());
				}
			} else if (command.equals(SHOW_CP_COMMAND)) {
				try {
					KShell shell = getKShellService();
					if (shell != null) {
						shell.showComfortPanelWindow();
						out.println("Comfort Panel shown.");
					} else {
						out.println("KShell service is not available");
					}
				} catch (Exception e) {
					out.println(e.getMessage());
				}
			} else if (command.equals(IDENTIFY_CP_COMMAND)) {
				// Unlike hide and show, this branch prints nothing and has no inner try. A missing
				// shell is silent, and exceptions go to the outer catch.
				KShell shell = getKShellService();
				if (shell != null) {
					shell.identifyPanel();
				}
			} else if (command.equals(MOUSE_CURSOR)) {
				out.println("not implemented yet.");
			} else if (command.equals(MOUSE_MOVE_COMMAND) || command.equals("mm")) {
				try {
					// NumberFormatException from a non-numeric coordinate arrives here, and only
					// its message is printed.
					mouseMove(args, out);
					out.println("mouse moved.");
				} catch (Exception ex) {
					out.println(ex.getMessage());
				}
			} else if (command.equals(MOUSE_PRESS_COMMAND) || command.equals("mp")) {
				try {
					mousePress(args, out);
					out.println("mouse pressed.");
				} catch (Exception ex) {
					out.println(ex.getMessage());
				}
			} else if (command.equals(MOUSE_RELEASE_COMMAND) || command.equals("mr")) {
				try {
					mouseRelease(args, out);
					out.println("mouse released.");
				} catch (Exception ex) {
					out.println(ex.getMessage());
				}
			} else if (command.equals(MOUSE_DRAG_COMMAND)|| command.equals("md")) {
				try {
					mouseDrag(args, out);
					out.println("mouse dragged.");
				} catch (Exception ex) {
					out.println(ex.getMessage());
				}
			} else if (command.equals(MOUSE_TOUCH_COMMAND) || command.equals("mt")) {
				try {
					mouseTouch(args, out);
					out.println("mouse touched.");
				} catch (Exception ex) {
					out.println(ex.getMessage());
				}
			} else if (command.equals(GET_CURRENT_SCREEN_COMMAND) || command.equals("gcs")) {
				try {
					getCurrentScreen(args, out);
				} catch (Exception ex) {
					out.println(ex.getMessage());
				}
			} else if (command.equals(SET_TIME_LAPSE_COMMAND)) {
				try {
					setTimeLapse(args, out);
				} catch (Exception ex) {
					out.println(ex.getMessage());
				}
			} else if (command.equals(SCAN_WLAN_COMMAND)) {
				try {
					scanWLAN(out);
				} catch (Exception ex) {
					out.println(ex.getMessage());
				}
			} else if (command.equals(MOUNT_COMMAND[0]) || command.equals(MOUNT_COMMAND[1])) {
				try {
					mount(args, out);
				} catch (Exception ex) {
					out.println(ex.getMessage());
				}
			} else if (command.equals(MOUNTG_COMMAND[0]) || command.equals(MOUNTG_COMMAND[1])) {
				try {
					getmounts(args, out);
				} catch (Exception ex) {
					out.println(ex.getMessage());
				}
			} else if (command.equals(MOUNTLS_COMMAND[0]) || command.equals(MOUNTLS_COMMAND[1])) {
				try {
					lsmount(args, out);
				} catch (Exception ex) {
					out.println(ex.getMessage());
				}
			} else if (command.equals(UNMOUNT_COMMAND[0]) || command.equals(UNMOUNT_COMMAND[1])) {
				try {
					unmount(args, out);
				} catch (Exception ex) {
					out.println(ex.getMessage());
				}
			} else if (command.equals(LOCALPATH_COMMAND[0]) || command.equals(LOCALPATH_COMMAND[1])) {
				try {
					lpath(args, out);
				} catch (Exception ex) {
					out.println(ex.getMessage());
				}
			} else if (command.equals(TARGETPATH_COMMAND[0]) || command.equals(TARGETPATH_COMMAND[1])) {
				try {
					tpath(args, out);
				} catch (Exception ex) {
					out.println(ex.getMessage());
				}
			} else if (command.equals(MOUNTALLG_COMMAND[0]) || command.equals(MOUNTALLG_COMMAND[1])) {
				try {
					getAllMounts(args, out);
				} catch (Exception ex) {
					out.println(ex.getMessage());
				}
			} else if (command.equals(INFO_COMMAND[0])) {
				try {
					info(args, out);
				} catch (Exception ex) {
					out.println(ex.getMessage());
				}
			} else if (command.equals(FEVENTS_COMMAND[0])) {
				try {
					fevents(args, out);
				} catch (Exception ex) {
					out.println(ex.getMessage());
				}
			} else if (command.equals(UPDATEOS_COMMAND[0])) {
				try {
					updateos(args, out);
				} catch (Exception ex) {
					out.println(ex.getMessage());
				}
			} else if (command.equals(DATE_COMMAND[0])) {
				try {
					date(args, out);
				} catch (Exception ex) {
					// printStackTrace() with no argument writes to the process's standard error.
					// The message alone goes to out.
					ex.printStackTrace();
					out.println(ex.getMessage());
				}
			} else if (command.equals(GA_COMMAND[0])) {
				// From here down, most branches call the handler with no inner try. Anything a
				// handler throws is printed as a stack trace by the outer catch.
				gaCommand(args, out);
			} else if (command.equals(NTP_COMMAND)) {
				ntpCommand(args, out);
			} else if (command.equals(SNAPSHOT_COMMAND[0]) || command.equals(SNAPSHOT_COMMAND[1])) {
				snapshot(out);
			} else if (command.equals(SCREENSHOT_COMMAND[0])) {
				screenshot(args, out);
			} else if (command.equals(STACKTRACE_COMMAND[0]) || command.equals(STACKTRACE_COMMAND[1])) {
				dumpStackTraces(out);
			} else if (command.equals(HEAP_DUMP_COMMAND[0])) {
				dumpJavaHeap(out);
			} else if (command.equals(CURRENT_TIME_COMMAND[0]) || command.equals(CURRENT_TIME_COMMAND[1])) {
				currentTime(out);
			} else if (command.equals(IDENTIFY_REMOTE_PANEL_COMMAND[0])) {
				indentifyRemotePanel(args, out);
			} else if (command.equals(LOADF_COMMAND[0]) || command.equals(LOADF_COMMAND[1])) {
				loadFunctions(args, out);
			} else if (command.equals(TIMERS_COMMAND[0]) || command.equals(TIMERS_COMMAND[1])) {
				getRunningTimers(args, out);
			} else if (command.equals(CONVERT_COMMAND[0])) {
				convert(args, out);
			} else if (command.equals(SHOW_SCREEN_COMMAND)) {
				showScreen(args, out);
			} else if (command.equals("apps")) {
				listApplications(args, out);
			} else if (command.equals("gcmem")) {
				// getGCMemory returns -1 when the parser service is missing or its output has no
				// "Used memory is:" line.
				int memory = getGCMemory();
				out.println(memory);
			} else if (command.equals(DIALOG_COMMAND[0]) || command.equals(DIALOG_COMMAND[1])) {
                            showDialog(args, out);
			} else if (command.equals(HIDE_WAIT_DIALOG_COMMAND[0]) || command.equals(HIDE_WAIT_DIALOG_COMMAND[1])) {
                            hideWaitDialog(args, out);
			} else if (command.equals(HIDE_WAIT_CURSOR_COMMAND[0]) || command.equals(HIDE_WAIT_CURSOR_COMMAND[1])) {
                            hideWaitCursor(args, out);
			} else if (command.equals(APLAY_COMMAND[0]) || command.equals(APLAY_COMMAND[1])) {
                            try {
                                aplay(args, out);
                            } catch (Exception e){
                               out.println(e.getMessage());
                            }
			} else if (command.equals(SLEEP_COMMAND)) {
                            try {
                                sleep(args, out);
                            } catch (Exception e){
                               out.println(e.getMessage());
                            }
			} else if (command.equalsIgnoreCase(SEND_KNX_MESSAGE_FILE[0])) {
                            // Matched case-insensitively and called with no inner try, so "missing
                            // arguments", a bad timeout or a missing file reach the outer catch as
                            // stack traces.
                            sendKNXMessageFile(args, out);
			} else if (command.equals(PROXIMITY_COMMAND[0]) || command.equals(PROXIMITY_COMMAND[1])) {
                          try {
                              proximity(args, out);
                          } catch (Exception e){
                             out.println(e.getMessage());
                          }
			} else {
				out.println("Unknown command!");
			}
		} catch (Exception ex) {
			ex.printStackTrace(out);
		}
	}

	/**
	 * Builds the help entries for the shell. Each CommandInfo takes the command names, a
	 * description, and a flat array of alternating parameter names and parameter descriptions. The
	 * list is copied into an array in the order the entries are added below. A short alias appears
	 * only where an array constant is passed or the alias is written into the names array.
	 */
	@SuppressWarnings("unused")
	public CommandInfo[] getCommandsInfo() {
		ArrayList commands = new ArrayList();
		
		commands.add(new CommandInfo(new String[] { LIST_COMMAND }, "List all CPConfigurable", new String[] { "[all]", "list CPConfigurables without app/service separtion"}));

		commands.add(new CommandInfo(new String[] { CONFIG_COMMAND }, "Show config of CPConfigurable", new String[] { "configType", "the config type of CPConfigurable", "instanceId", "the instacneId of CPConfigurable" }));
		commands.add(new CommandInfo(new String[] { TREE_COMMAND }, "Show config of CPConfigurable", new String[] { "configType", "the config type of CPConfigurable", "instanceId", "the instacneId of CPConfigurable", "false", " optional - not print props, just tree" }));

		commands.add(new CommandInfo(new String[] { STATE_COMMAND }, "Show state of CPConfigurable", new String[] { "configType", "the config type of CPConfigurable", "instanceId", "the instacneId of CPConfigurable" }));
		commands.add(new CommandInfo(new String[] { TREE_STATE_COMMAND }, "Show state of CPConfigurable", new String[] { "configType", "the config type of CPConfigurable", "instanceId", "the instacneId of CPConfigurable", "false", " optional - not print props, just tree" }));

		// Parameters follow what Params parses with plusFile: type, optional instance id, then
		// "-f" and the file.
		commands.add(new CommandInfo(new String[] { UPDATE_COMMAND }, "Full config update of CPConfigurable from file. Restart application bundle if config contains automation configuration.", new String[] { "configType",
				"the config type of CPConfigurable", "instanceId", "the instacneId of CPConfigurable", "-f", "Define xml file", "file", "Config xml file" }));
		commands.add(new CommandInfo(new String[] { EXPORT_CONFIG_COMMAND, EXPORT_CONFIG_COMMAND_SHORT }, "Export config of CPConfigurable to file", new String[] { "configType", "the config type of CPConfigurable",
				"instanceId", "the instacneId of CPConfigurable", "-f", "Define xml file", "file", "Config xml file" }));

		commands.add(new CommandInfo(new String[] { EXPORT_STATE_COMMAND, EXPORT_STATE_COMMAND_SHORT }, "Export state of CPConfigurable to file", new String[] { "configType", "the config type of CPConfigurable",
				"instanceId", "the instacneId of CPConfigurable", "-f", "Define xml file", "file", "State xml file" }));

		commands.add(new CommandInfo(new String[] { CREATE_COMMAND }, "Create KApplication and set config from file", new String[] { "configType", "the config type of KApplication", "instanceId",
				"the instacneId of KApplication", "-f", "Define xml file", "file", "Config xml file" }));

		commands.add(new CommandInfo(new String[] { RESET_COMMAND }, "Reset CPConfigurable - call setConfig(null)", new String[] { "configType", "the config type of CPConfigurable", "instanceId",
				"the instacneId of CPConfigurable" }));
		commands.add(new CommandInfo(new String[] { DELETE_COMMAND }, "Delete KApplication", new String[] { "configType", "the config type of KApplication", "instanceId",
				"the instacneId of KApplication" }));
		commands.add(new CommandInfo(new String[] { LOAD_COMMAND }, "Load config of CPConfigurable from DB", new String[] { "configType", "the config type of CPConfigurable", "instanceId",
				"the instacneId of CPConfigurable" }));

		// Order matters here: Params expects "-t tree" before "-f file".
		commands.add(new CommandInfo(new String[] { UPDATE_CONFIG_COMMAND }, "Partial update config of CPConfigurable. Restart application bundle if config contains automation configuration.", new String[] { "configType",
				"the config type of CPConfigurable", "instanceId", "the instacneId of CPConfigurable", "-t", "Definde tree", "tree", "Tree of the config slash '/' sperated. e.g CP-WELCOME/NODE1", "-f", "Define config xml file",
				"file", "Config xml file" }));
		commands.add(new CommandInfo(new String[] { GET_PROPERTY_COMMAND }, "Get config property of CPConfigurable", new String[] { "configType", "the config type of CPConfigurable", "instanceId",
				"the instacneId of CPConfigurable", "-t", "Definde tree", "tree", "Tree of the config slash '/' sperated. e.g CP-WELCOME/NODE1", "key", "Property key" }));
		// The "-type" pair is optional. updateProperty checks for it only when exactly four
		// arguments remain after the tree.
		commands.add(new CommandInfo(new String[] { UPDATE_PROPERTY_COMMAND }, "Update config property of CPConfigurable. Restart application bundle if config contains automation configuration.", new String[] { "configType",
				"the config type of CPConfigurable.", "instanceId", "the instacneId of CPConfigurable", "-t", "Definde tree", "tree", "Tree of the config slash '/' sperated. e.g CP-WELCOME/NODE1", "key",
				"Property key", "value", "Property value", "-type", "Define property type", "type", "Type of the property (string|int|byte|boolean|long|double|float)" }));

		commands.add(new CommandInfo(new String[] { DELETE_ALL_COMMAND }, "Delete all KApplications", new String[] {}));
		commands.add(new CommandInfo(new String[] { RESET_ALL_COMMAND }, "Reset all CPConfigurable - call setConfig(null)", new String[] {}));

		commands.add(new CommandInfo(new String[] { IMPORT_PROJECT_COMMAND }, "Import project ZIP", new String[] { "-f", "define project zip", "file", "project zip file" }));
		commands.add(new CommandInfo(new String[] { EXPORT_PROJECT_COMMAND }, "Export project ZIP", new String[] { "-f", "define project zip", "file", "project zip file", "<exportType>",
				"Export type eib|bin|xml" }));
		commands.add(new CommandInfo(new String[] { RESET_CP_COMMAND }, "Reset CP", new String[] {}));

		commands.add(new CommandInfo(HIDE_WAIT_CURSOR_COMMAND, "Hide wait cursor", new String[] {}));
		commands.add(new CommandInfo(HIDE_WAIT_DIALOG_COMMAND, "Hide wait dialog", new String[] {}));
		commands.add(new CommandInfo(new String[] { HIDE_CP_COMMAND }, "Hide Comfort Panel GUI", new String[] {}));
		commands.add(new CommandInfo(new String[] { SHOW_CP_COMMAND }, "Show Comfort Panel GUI", new String[] {}));
		commands.add(new CommandInfo(new String[] { IDENTIFY_CP_COMMAND }, "Identify CP", new String[] {}));

		commands.add(new CommandInfo(new String[] { MOUSE_CURSOR }, "Show hide mouse cursor", new String[] { "state", "true/false" }));
		commands.add(new CommandInfo(new String[] { MOUSE_MOVE_COMMAND }, "Mouse move", new String[]
			{ "xpos1", "X1 position", "ypos1", "Y1 position", "xpos2", "X2 position", "ypos2", "Y2 position", "spped", "speed" }));
		commands.add(new CommandInfo(new String[] { MOUSE_PRESS_COMMAND }, "Mouse press", new String[] { "xpos", "X position", "ypos", "Y position" }));
		commands.add(new CommandInfo(new String[] { MOUSE_RELEASE_COMMAND }, "Mouse release", new String[] { "xpos", "X position", "ypos", "Y position" }));
		commands.add(new CommandInfo(new String[] { MOUSE_DRAG_COMMAND }, "Mouse drag", new String[] { "xpos", "X position", "ypos", "Y position" }));
		commands.add(new CommandInfo(new String[] { MOUSE_TOUCH_COMMAND }, "Mouse touch", new String[] { "xpos", "X position", "ypos", "Y position", "presstime", "press time" }));
		commands.add(new CommandInfo(new String[] { GET_CURRENT_SCREEN_COMMAND }, "Get current screen", new String[] {}));
		commands.add(new CommandInfo(new String[] { SHOW_SCREEN_COMMAND }, "Show screen", new String[] {"configType", "the config type of application", "instanceId", "the instanceId of application"}));
		commands.add(new CommandInfo(new String[] { SET_TIME_LAPSE_COMMAND }, "Set time lapse", new String[] { "factor", "time lapse factor" }));

		commands.add(new CommandInfo(new String[] { SCAN_WLAN_COMMAND }, "Scan for WLANs", new String[] {}));

		// For "net", the mount handler needs exactly four arguments: target, share path, user and
		// password.
		commands.add(new CommandInfo(MOUNT_COMMAND, "Mounts a network share, usb or sd card", new String[] { "target", "net, usb OR sd", "[netpath]",
				"network path of the share. Only for 'net'", "[user]", "user name for the share. Only for 'net'", "[pass]", "pssword for the share. Only for 'net'" }));
		commands.add(new CommandInfo(MOUNTG_COMMAND, "Gets the current mounts", new String[] {}));
		commands.add(new CommandInfo(MOUNTLS_COMMAND, "List the mount directory", new String[] { "mid", "mount id" }));
		commands.add(new CommandInfo(UNMOUNT_COMMAND, "Unmount", new String[] { "mid", "mount id" }));
		commands.add(new CommandInfo(LOCALPATH_COMMAND, "Return the local path of the mount", new String[] { "mid", "mount id" }));
		commands.add(new CommandInfo(TARGETPATH_COMMAND, "Return the target path of the mount", new String[] { "mid", "mount id" }));
		commands.add(new CommandInfo(MOUNTALLG_COMMAND, "Return all current mounts", new String[] {}));

		commands.add(new CommandInfo(INFO_COMMAND, "Return system info", new String[] {}));
		commands.add(new CommandInfo(FEVENTS_COMMAND, "Enables/disables reception of Firmware events", new String[] {}));
		commands.add(new CommandInfo(UPDATEOS_COMMAND, "Updates the os", new String[] { "file", "the os image file" }));
		// The parameter order matches the order date parses: hours, minutes, seconds, day, month,
		// year.
		commands
				.add(new CommandInfo(DATE_COMMAND, "Changes system date", new String[] { "hh", "hours (0-23)", "mm", "minutes (0-59)", "ss", "seconds (0-59)", "DD", "day of month (0-31)", "MM",
						"month (1-12)", "YYYY", "year" }));
		// The forms described here are handled by gaCommand. A filter containing '*' goes through
		// listAllGA, except -listen and -unlisten, which go to the GA listener.
		commands
				.add(new CommandInfo(
						GA_COMMAND,
						"Show Group Addresses and their values",
						new String[]
							{
								"[<GA>]",
								"Group Address. Can be a single GA like 1/2/3 or filter like: 1/2/* or '*'/1/0. If nothing is specified list all current Group Addresses.",
								"-value", "If not specified display GA current value. If specified change the GA value with the entered parameters", " [<params>]",
								"If not specified show the required parameters to change the GA value. If specified change the value", "-history",
								"If specified display last 20 values of the specified GA.", "-watch",
								"If specified dump immediately when GA value is changed of the specified GA.", "-nowatch", "Stop watching for value changes of the specified GA.", "-where",
								"Shows where is used the given Group Address", "-search", "Shows GA which type or info contains the specified word",
								"-listen", "Start listening for the specified GA. Listener survives project import.",
								"-unlisten", "Start listening for the specified GA."}));

		commands.add(new CommandInfo(new String[] { NTP_COMMAND }, "Reads NTP time", new String[] { "server", "NTP server address" }));

		commands.add(new CommandInfo(SNAPSHOT_COMMAND, "Create project snapshot", new String[] { "", "Save gui, state trees, and config trees" }));
		commands.add(new CommandInfo(SCREENSHOT_COMMAND, "Create panel screenshot", new String[] { "[filename]", "screenshot file {desktop.png}" }));

		commands.add(new CommandInfo(STACKTRACE_COMMAND, "Dumps Stack Traces of all threads for analyzing with IBM Thread and Monitor Dump Analyzer for Java", new String[] { "", "" }));
		commands.add(new CommandInfo(HEAP_DUMP_COMMAND, "Dumps Java Heap for analyzing with IBM Diagnostic Tool Framework Adapter for Eclipse Memory Analyzer Tool", new String[] { "", "" }));

		commands.add(new CommandInfo(IDENTIFY_REMOTE_PANEL_COMMAND, "Identify remote panel", new String[] { "host", "host", "[port]", "port default:2339" }));
		commands.add(new CommandInfo(LOADF_COMMAND, "Loads all or requested Group Addresses.", new String[] { "[ga]",
				"list of group addresses, separated with space. a/b/c or NN format is supported. If nothing is specified loads all current Group Addresses." }));

		commands.add(new CommandInfo(TIMERS_COMMAND, "Shows all running timers for requested app type.", new String[] { "<type>",
				"application type, e.g. CP-TPRG for WeeklyTimer or CP-ALARM for Alarm Clock" }));

		commands.add(new CommandInfo(CONVERT_COMMAND, "Convert ConfigNode from XML file to binary file", new String[] { "xml file", "confignode xml file" }));
		
		commands.add(new CommandInfo(DIALOG_COMMAND, "Shows Dialog", new String[] { "type", "the dialog type - warn1, warn2, error", "message", "the message of the dialog" }));

		// aplay passes playTime to SoundChannel.playSoundFile unchanged, so the meaning described
		// here belongs to the sound channel.
		commands.add(new CommandInfo(APLAY_COMMAND, "Plays wav file on specified sofvol channel", new String[] 
                    { "[wav path]", "Path to wav file or \"-\" to stop playback on specified channel (e.g. 'aplay - media')", 
			"playTime", "if > 0: total sound playtime; if < 0: repeat -playTime; if 0: play infinitely",
			"Channel", "One of the following sofvol chanels: master, system, communication, media, ringtone. If missing, system is assumed" }));

                commands.add(new CommandInfo(new String[]{SLEEP_COMMAND}, "Sleeps specified ms.",
                        new String[]{"ms", "milliseconds to pause parser service."}));
              
                commands.add(new CommandInfo(PROXIMITY_COMMAND, "Set proximity led intensity.",
                        new String[]{"percent", "intensity in percents."}));
              
                commands.add(new CommandInfo(SEND_KNX_MESSAGE_FILE, "sends KNXMessages from file", new String[]
                    {"filename", "file to read", "timeout", "[opt] time to wait between messages in milliseconds"}));

		// Copies the list into an array typed CommandInfo[]; it gives the same result as toArray
		// with such an array.
		CommandInfo[] commandsInfo = new CommandInfo[commands.size()];
		for (int i = 0; i < commands.size(); i++) {
			commandsInfo[i] = (CommandInfo) commands.get(i);
		}
		return commandsInfo;
	}

	public String getGroupHelpMessage() {
		return HELP;
	}

	public String getGroupName() {
		return GROUP_NAME;
	}

	/**
	 * Without "all", prints two sorted sections: applications from the ApplicationManager, and
	 * CPConfigurable services from the registry. With "all", it merges both into one sorted list
	 * showing priority, instance kind, a <null> marker when there is no config, and the class
	 * name. Collections.sort needs the elements to be mutually Comparable. The two vectors are
	 * gathered separately and duplicates are not removed.
	 */
	private void listCPConfigurables(String[] args, PrintStream out) throws Exception {
		boolean dumpAll = false;
		if (args != null && args.length > 0 && args[0].equals("all")) {
			dumpAll = true;
		}

		getAtmelService();

		ApplicationManager appManager = getAppManagerService();
		Vector apps = getApplications();
		Vector services = getCPConfigurableServices();
		if (dumpAll) {
			Vector configuralbes = new Vector();
			configuralbes.addAll(apps);
			configuralbes.addAll(services);
			Collections.sort(configuralbes);

			out.println("\r\nCPConfigurables [" + configuralbes.size() + "]\r\n====================");
			for (int i = 0; i < configuralbes.size(); i++) {
				CPConfigurable configuralbe = (CPConfigurable) configuralbes.elementAt(i);
				String cpInfo = configuralbe.getType() + " " + configuralbe.getInstanceId();
				int prio = configuralbe.getConfigurationPriority();
				// Example: priority 500 prints "[500] " before the name; 1000 prints four spaces
				// instead, so names stay in one column.
				String prioInfo = prio != 1000 ? "[" + prio + "] " : "    ";

				String cpTypeInfo = "<service>";
				if (configuralbe instanceof ApplicationService) {
					// Instance kinds from the ApplicationManager: 0 is always, 1 singleton, 2
					// multiple, and any other value unknown. The labels are printed exactly as
					// spelled below. Entries that are not ApplicationService keep "<service>".
					int intstanceType = appManager.getInstanceType(configuralbe.getType());
					switch (intstanceType) {
					case 0:
						cpTypeInfo = "<always>";
						break;
					case 1:
						cpTypeInfo = "<singleton>";
						break;
					case 2:
						cpTypeInfo = "<mutilple>";
						break;
					default:
						cpTypeInfo = "<unknown>";
						break;
					}
				}

				String cpConfigInfo = configuralbe.getConfig() == null ? "<null>" : "";
				String cpClassInfo = configuralbe.getClass().getName();
				// Names shorter than 12 characters get two tabs before the kind. For example,
				// "CP-EIB -1" is 9 characters and gets two tabs, so the kind column stays roughly
				// aligned.
				out.println(prioInfo + cpInfo + (cpInfo.length() < 12 ? "\t\t" + cpTypeInfo : "\t" + cpTypeInfo) + "\t" + cpConfigInfo + "\t" + cpClassInfo);
			}
		} else {
			Collections.sort(apps);
			out.println("\r\nAplications [" + apps.size() + "]\r\n====================");
			if (apps.size() != 0) {
				for (int i = 0; i < apps.size(); i++) {
					ApplicationService app = (ApplicationService) apps.elementAt(i);
					// Type, id and priority are read through a DefaultCPConfigurable cast. An
					// application of another class would throw ClassCastException, whose message
					// executeCommand prints.
					int prio = ((DefaultCPConfigurable) app).getConfigurationPriority();
					out.println(((DefaultCPConfigurable) app).getType() + " " + ((DefaultCPConfigurable) app).getInstanceId()
							+ (prio != 1000 ? "\t[" + prio + "]" : ""));
				}
			} else {
				out.println(" none");
			}

			Collections.sort(services);
			out.println("\r\nServices [" + services.size() + "]\r\n====================");
			if (services.size() != 0) {
				for (int i = 0; i < services.size(); i++) {
					CPConfigurable cpConfigurable = (CPConfigurable) services.elementAt(i);
					int prio = cpConfigurable.getConfigurationPriority();
					out.println(cpConfigurable.getType() + " " + cpConfigurable.getInstanceId() + (prio != 1000 ? "\t[" + prio + "]" : ""));
				}
			} else {
				out.println(" none");
			}
		}
	}

	/**
	 * Returns the AtmelHandler service, or null when none is registered.
	 */
	private AtmelHandler getAtmelService() {
		ServiceReference ref = bc.getServiceReference(AtmelHandler.class.getName());
		if (ref != null) {
			return (AtmelHandler) bc.getService(ref);
		}
		return null;
	}

	/**
	 * Prints the config through its toString. PrintStream.println prints "null" when the
	 * configurable has no config.
	 */
	private void showConfig(String[] args, PrintStream out) throws Exception {
		Params params = new Params(args, out);
		if (!params.isOk) {
			return;
		}
		CPConfigurable app = getCPConfigurable(params.configType, params.instanceId);
		if (app != null) {
			out.println(app.getConfig());
		} else {
			out.println("CPConfigurable not found!");
		}
	}

	/**
	 * After type and id, an optional "false" prints the tree without properties. Any other word
	 * prints properties too. With no extra argument, args[0] throws, the exception is ignored, and
	 * properties are printed. For CP-EIB the tree is read from the binary config file instead of
	 * the live config, and "null" is printed when that file is missing.
	 */
	private void showConfigTree(String[] args, PrintStream out) throws Exception {
		Params params = new Params(args, out);
		if (!params.isOk) {
			return;
		}
		boolean dumpProps = true;
		try {
			// Trace of "tree eib 1 false": Params gives CP-EIB, instance 1 and args {"false"}, so
			// dumpProps becomes false.
			dumpProps = !"false".equalsIgnoreCase(params.args[0].trim());
		} catch (Exception e) {
			// ignored
		}
		CPConfigurable app = getCPConfigurable(params.configType, params.instanceId);
		if (app != null) {
			ConfigNode cfgNode = null;
			boolean toClear = false;
			if (params.configType.equals("CP-EIB")) {
				cfgNode = loadConfigFromBinary(params.configType, params.instanceId);
				toClear = true;
			} else {
				cfgNode = app.getConfig();
			}
			if (cfgNode != null) {
				ConfigUtils.printNodeTree(dumpProps, cfgNode, out);
				// Only the local reference to the tree loaded from the file is dropped. Nothing
				// else in this class keeps that tree.
				if (toClear) {
					cfgNode = null;
				}
			} else {
				out.println("null");
			}
		} else {
			out.println("No such application instance!");
		}
	}

	/**
	 * Same argument handling as showConfigTree, but the node comes from the shell's state for that
	 * type and id. A null node prints "null".
	 */
	private void showStateTree(String[] args, PrintStream out) throws Exception {
		Params params = new Params(args, out);
		if (!params.isOk) {
			return;
		}
		boolean dumpProps = true;
		try {
			dumpProps = !"false".equalsIgnoreCase(params.args[0].trim());
		} catch (Exception e) {
			// ignored
		}		
		KShell shell = getKShellService();
		if (shell == null) {
			out.println("Missing KShell service!");
			return;
		}
		try {
			StateNode stateNode = shell.getStateNode(params.configType, params.instanceId);
			if (stateNode != null) {
				ConfigUtils.printNodeTree(dumpProps, stateNode, out);
			} else {
				out.println(stateNode);
			}
		} catch (Exception e) {
			out.println(e.getMessage());
		}
	}

	/**
	 * Prints the whole state node through its toString. Errors from the shell are printed by
	 * message only.
	 */
	private void showState(String[] args, PrintStream out) throws Exception {
		Params params = new Params(args, out);
		if (!params.isOk) {
			return;
		}
		KShell shell = getKShellService();
		if (shell == null) {
			out.println("Missing KShell service!");
			return;
		}
		try {
			StateNode stateNode = shell.getStateNode(params.configType, params.instanceId);
			out.println(stateNode);
		} catch (Exception e) {
			out.println(e.getMessage());
		}
	}

	/**
	 * Params with plusFile needs "-f file" after the type and the optional id. A name ending in
	 * ".bin" is read with ConfigNode.readExternal; any other name is read as XML. The result
	 * replaces the whole config through setConfig. Read and setConfig failures are printed here
	 * and are not rethrown.
	 */
	private void updateConfig(String[] args, PrintStream out) throws Exception {
		Params params = new Params(args, out, false, true);
		if (!params.isOk) {
			return;
		}
		CPConfigurable app = getCPConfigurable(params.configType, params.instanceId);
		if (app != null) {
			try {
		           	ConfigNode updatedConfigNode = null;
				if (params.fileName.endsWith(".bin")) {
		            	updatedConfigNode = deserialize(params.fileName);
				} else {
					updatedConfigNode = xmlImport(params.fileName);
				}
				app.setConfig(updatedConfigNode);
			} catch (Exception e) {
				out.println("Failed to load file: " + params.fileName);
				e.printStackTrace(out);
			}
		} else {
			out.println("CPConfigurable not found!");
		}
	}

	/**
	 * Writes the config as XML to the -f file. As in showConfigTree, CP-EIB takes its source from
	 * the binary config file rather than from getConfig.
	 */
	private void exportConfig(String[] args, PrintStream out) throws Exception {
		Params params = new Params(args, out, false, true);
		if (!params.isOk) {
			return;
		}
		CPConfigurable app = getCPConfigurable(params.configType, params.instanceId);
		if (app != null) {
			try {
				ConfigNode cfgNode;
				if (params.configType.equals("CP-EIB")) {
					cfgNode = loadConfigFromBinary(params.configType, params.instanceId);
				} else {
					cfgNode = app.getConfig();
				}
				xmlExport(cfgNode, params.fileName);
				} catch (Exception e) {
				out.println("Failed to export file: " + params.fileName);
				e.printStackTrace(out);
			}
		} else {
			out.println("CPConfigurable not found!");
		}
	}

	/**
	 * Writes the shell's state node for the type and id as XML to the -f file. Failures print only
	 * their message.
	 */
	private void exportState(String[] args, PrintStream out) throws Exception {
		Params params = new Params(args, out, false, true);
		if (!params.isOk) {
			return;
		}
		KShell shell = getKShellService();
		if (shell == null) {
			out.println("Missing KShell service!");
			return;
		}
		try {
			StateNode stateNode = shell.getStateNode(params.configType, params.instanceId);
			xmlExport(stateNode, params.fileName);
		} catch (Exception e) {
			out.println(e.getMessage());
		}
	}
	
	/**
	 * Needs both "-t tree" and "-f file", in that order. The XML node replaces the node at the
	 * slash-separated path, for example "-t CP-WELCOME/NODE1", through setNode. Only XML is read
	 * here, while updateConfig also accepts .bin files.
	 */
	private void updateConfigNode(String[] args, PrintStream out) throws Exception {
		Params params = new Params(args, out, true, true);
		if (!params.isOk) {
			return;
		}
		CPConfigurable app = getCPConfigurable(params.configType, params.instanceId);
		if (app != null) {
			try {
		            ConfigNode updatedChildNode = xmlImport(params.fileName);
				app.setNode(params.tree, updatedChildNode);
			} catch (Exception e) {
				out.println("Failed to load file: " + params.fileName);
				e.printStackTrace(out);
			}
		} else {
			out.println("CPConfigurable not found!");
		}
	}

	/**
	 * After type, id and "-t tree", expects a key and a value, optionally followed by "-type T".
	 * Example: "up welcome 1 -t CP-WELCOME/NODE1 TITLE Hi -type string" gives key TITLE and the
	 * value "Hi", built by ConfigUtils.createPropertyValue for type string. With three or five
	 * remaining arguments the check is skipped and the type stays string. Only exactly four
	 * trigger the -type check.
	 */
	private void updateProperty(String[] args, PrintStream out) throws Exception {
		Params params = new Params(args, out, true, false);
		if (!params.isOk) {
			return;
		}
		if (params.args.length < 2) {
			throw new Exception("Wrong arguments");
		}

		String key = null;
		String valueStr = null;
		String type = "string";

		key = params.args[0];
		valueStr = params.args[1];

		if (params.args.length == 4) {
			if (!params.args[2].equals("-type")) {
				throw new Exception("Wrong arguments");
			}

			type = params.args[3];
		}

		CPConfigurable app = getCPConfigurable(params.configType, params.instanceId);
		if (app != null) {
			try {
				Object value = ConfigUtils.createPropertyValue(valueStr, type);
				app.setProperty(params.tree, key, value);
			} catch (Exception e) {
				out.println("Failed to update property: " + key);
				e.printStackTrace(out);
			}
		} else {
			out.println("CPConfigurable not found!");
		}
	}

	/**
	 * Prints "key=value" followed by the value's class name, or "key NOT FOUND!" when getProperty
	 * returns null. Arguments after the key are ignored.
	 */
	private void getProperty(String[] args, PrintStream out) throws Exception {
		Params params = new Params(args, out, true, false);
		if (!params.isOk) {
			return;
		}
		if (params.args.length < 1) {
			throw new Exception("Wrong arguments");
		}

		String key = params.args[0];

		CPConfigurable app = getCPConfigurable(params.configType, params.instanceId);
		if (app != null) {
			try {
				Object value = app.getProperty(params.tree, key);
				if (value != null) {
					out.println(key + "=" + value + " " + value.getClass().getName());
				} else {
					out.println(key + " NOT FOUND!");
				}
			} catch (Exception e) {
				out.println("Failed to get property: " + key);
				e.printStackTrace(out);
			}
		} else {
			out.println("CPConfigurable not found!");
		}
	}

	/**
	 * The type and id come from Params, so "delete welcome 2" deletes CP-WELCOME instance 2.
	 * Without an id, -1 is passed.
	 */
	private void deleteApplication(String[] args, PrintStream out) throws Exception {
		Params params = new Params(args, out);
		if (!params.isOk) {
			return;
		}
		ApplicationManager appManager = getAppManagerService();
		if (appManager != null) {
			appManager.deleteApplication(params.configType, params.instanceId);
		} else {
			out.println("ApplicationManager is not available!");
		}
	}

	/**
	 * Asks the manager to create an instance, then looks it up by the id the manager returns,
	 * which may differ from the one requested. Its config is then set from the XML file. The XML
	 * is read only after creation, so a bad file leaves the new application without that config
	 * while the exception propagates.
	 */
	@SuppressWarnings("unused")
	private void createApplication(String[] args, PrintStream out) throws Exception {
		Params params = new Params(args, out, false, true);
		if (!params.isOk) {
			return;
		}
		ApplicationManager appManager = getAppManagerService();
		if (appManager != null) {
			int returnId = appManager.createApplication(params.configType, params.instanceId);
			ApplicationService app = appManager.getApplication(params.configType, returnId);
			if (app != null) {
				ConfigNode configNode = xmlImport(params.fileName);
				app.setConfig(configNode);
			} else {
				throw new Exception("Application is not created.");
			}
		} else {
			out.println("ApplicationManager is not available!");
		}
	}

	/**
	 * Deletes every application through the manager in one call. Arguments are ignored.
	 */
	private void deleteAllApplications(String[] args, PrintStream out) throws Exception {
		ApplicationManager appManager = getAppManagerService();
		if (appManager != null) {
			appManager.deleteAllApplications();
		} else {
			out.println("ApplicationManager is not available!");
		}
	}

	/**
	 * Clears the config of every application by passing null to setConfig. CPConfigurable services
	 * that are not applications are left alone, unlike resetcp.
	 */
	private void resetAllApplications(String[] args, PrintStream out) throws Exception {
		Vector apps = getApplications();
		if (apps.size() != 0) {
			for (int i = 0; i < apps.size(); i++) {
				ApplicationService app = (ApplicationService) apps.elementAt(i);
				if (app != null) {
					app.setConfig(null);
				} else {
					out.println("Application not found!");
				}
			}
		} else {
			out.println(" Applications not found!");
		}
	}

	/**
	 * Same effect as resetall, for one configurable found by type and id.
	 */
	private void reset(String[] args, PrintStream out) throws Exception {
		Params params = new Params(args, out);
		if (!params.isOk) {
			return;
		}
		CPConfigurable app = getCPConfigurable(params.configType, params.instanceId);
		if (app != null) {
			app.setConfig(null);
		} else {
			out.println("CPConfigurable not found!");
		}
	}

	/**
	 * The database key is type and instance id joined by '_'. For example, "load welcome" looks up
	 * "CP-WELCOME_-1".
	 */
	private void loadConfigFromDB(String[] args, PrintStream out) throws Exception {
		Params params = new Params(args, out);
		if (!params.isOk) {
			return;
		}
		ConfigNode loadNode = ConfigDBUtils.loadConfig(new String[] { params.configType + "_" + params.instanceId });
		out.println(loadNode);
	}

	/**
	 * With no arguments, imports "project.cp" from the working directory. Otherwise the first two
	 * arguments must be "-f" and a path; any further ones are ignored. importProject returns an
	 * error text, which is rethrown so executeCommand prints it as a stack trace.
	 */
	private void importZIP(String[] args, PrintStream out) throws Exception {
		if (args == null || args.length == 0) {
			args = new String[] { "-f", "project.cp" };
		}

		if (args.length < 2) {
			throw new Exception("Wrong arguments");
		}

		String fileName = null;
		if (args[0].equals("-f")) {
			fileName = args[1];
			File file = new File(fileName);
			out.println("importing from " + file.getAbsolutePath());
			String error = importProject(file);
			if (error != null) {
				throw new Exception(error);
			} else {
				out.println("import finished.");
			}
		} else {
			throw new Exception("Wrong arguments");
		}
	}

	/**
	 * Returns null on success, or an error text for a null or missing file, a missing config
	 * manager, or a failed import. Only names ending in ".cp" have their status checked: 0 is
	 * success, 1 is reported as INCORRECT and any other code as NOT SUPPORTED. Status 3, for
	 * example, gives "Project is not OK: NOT SUPPORTED. Code: 3". For other files the status is
	 * discarded. The stream is closed in finally once it has opened.
	 */
	protected String importProject(File file) {
		if (file != null) {
			if (file.exists()) {
				CPConfigManager cpConfigManager = getCPConfigManager();
				if (cpConfigManager != null) {
					FileInputStream fin = null;
					try {
						fin = new FileInputStream(file);
						if (file.getName().endsWith(".cp")) {
							int status = cpConfigManager.importCPConfig(fin);
							if (status != 0) {
								// Because of the leading space, status 1 yields "Project is not
								// OK:  INCORRECT. Code: 1", with two spaces.
								String errorMessage = (status == 1) ? " INCORRECT" : "NOT SUPPORTED";
								return "Project is not OK: " + errorMessage + ". Code: " + status;
							}
						} else {
							cpConfigManager.importCPConfig(fin);
						}
						return null;
					} catch (Exception e) {
						return "ERROR: " + e.getMessage();
					} finally {
						if (fin != null) {
							try {
								fin.close();
							} catch (Exception fine) {
								// no action
							}
						}
					}
				} else {
					return "CPConfigManager service is not available";
				}
			} else {
				return "File " + file.getAbsolutePath() + " not found";
			}
		} else {
			return "File is null";
		}
	}

	/**
	 * Defaults to "exported.cp" in the working directory. With two or more arguments the first
	 * must be "-f". An optional third argument sets the export type for exportProject. A single
	 * argument is ignored and the default name is used.
	 */
	private void exportZIP(String[] args, PrintStream out) throws Exception {
		String fileName = "exported.cp";
		if (args.length > 1) {
			if (args[0].equals("-f")) {
				fileName = args[1];
			} else {
				throw new Exception("wrong arguments");
			}
		}

		String exportType = null;
		if (args.length > 2) {
			exportType = args[2];
		}

		if (exportType != null) {
			out.println("export type: " + exportType);
		}

		File file = new File(fileName);
		out.println("exporting to " + file.getAbsolutePath());
		exportProject(file, exportType);
		out.println("exported");
	}

	/**
	 * When a type is given, sets the system property bje.export.type for the length of
	 * exportCPConfig, then restores it. If the property had a value, that value is put back; if it
	 * had none, the property is removed. Example: previous "xml", requested "bin" gives "bin"
	 * during the export and "xml" afterwards. Without a type the property is not touched.
	 */
	protected void exportProject(File file, String exportType) throws Exception {
		CPConfigManager cpConfigManager = getCPConfigManager();
		if (cpConfigManager != null) {
			String currentExportType = System.getProperty("bje.export.type");
			if (exportType != null) {
				System.setProperty("bje.export.type", exportType);
			}
			FileOutputStream fout = null;
			try {
				fout = new FileOutputStream(file);
				cpConfigManager.exportCPConfig(fout);
			} catch (Exception e) {
				// Rethrown unchanged, so the finally block restores the property and closes the
				// file before the exception reaches the caller.
				throw e;
			} finally {
				if (currentExportType != null) {
					if (exportType != null) {
						System.setProperty("bje.export.type", currentExportType);
					}
				} else {
					if (exportType != null) {
						System.getProperties().remove("bje.export.type");
					}
				}
				if (fout != null) {
					try {
						fout.close();
					} catch (Exception fine) {
						// no action
					}
				}
			}
		} else {
			throw new Exception("No CPConfigManager");
		}
	}

	/**
	 * Delegates to the config manager's resetCP. When the manager is missing, a notice is printed
	 * and resetcp still prints "reset.".
	 */
	private void resetCP(String[] args, PrintStream out) throws Exception {
		CPConfigManager cpConfigManager = getCPConfigManager();
		if (cpConfigManager != null) {
			cpConfigManager.resetCP();
		} else {
			out.println("CPConfigManager service is not available");
		}
	}

	/**
	 * Five integers in the order x1, y1, x2, y2, speed. A non-numeric value throws
	 * NumberFormatException before the shell is looked up.
	 */
	private void mouseMove(String[] args, PrintStream out) throws Exception {
		if (args.length < 5) {
			throw new Exception("Wrong arguments");
		}
		int xpos1 = Integer.parseInt(args[0]);
		int ypos1 = Integer.parseInt(args[1]);
		int xpos2 = Integer.parseInt(args[2]);
		int ypos2 = Integer.parseInt(args[3]);
		int speed = Integer.parseInt(args[4]);
		KShell shell = getKShellService();
		if (shell != null) {
			shell.mouseMove(xpos1, ypos1, xpos2, ypos2, speed);
		} else {
			out.println("KShell service is not available");
		}
	}

	/**
	 * Takes the x and y coordinates; extra arguments are ignored. The press is sent to the shell
	 * as given, with no matching release.
	 */
	private void mousePress(String[] args, PrintStream out) throws Exception {
		if (args.length < 2) {
			throw new Exception("Wrong arguments");
		}
		int xpos = Integer.parseInt(args[0]);
		int ypos = Integer.parseInt(args[1]);
		KShell shell = getKShellService();
		if (shell != null) {
			shell.mousePress(xpos, ypos);
		} else {
			out.println("KShell service is not available");
		}
	}

	/**
	 * Pairs with mousePress; the coordinates go to the shell as given.
	 */
	private void mouseRelease(String[] args, PrintStream out) throws Exception {
		if (args.length < 2) {
			throw new Exception("Wrong arguments");
		}
		int xpos = Integer.parseInt(args[0]);
		int ypos = Integer.parseInt(args[1]);
		KShell shell = getKShellService();
		if (shell != null) {
			shell.mouseRelease(xpos, ypos);
		} else {
			out.println("KShell service is not available");
		}
	}

	/**
	 * Takes only the target point. Any start point is the shell's business.
	 */
	private void mouseDrag(String[] args, PrintStream out) throws Exception {
		if (args.length < 2) {
			throw new Exception("Wrong arguments");
		}
		int xpos = Integer.parseInt(args[0]);
		int ypos = Integer.parseInt(args[1]);
		KShell shell = getKShellService();
		if (shell != null) {
			shell.mouseDrag(xpos, ypos);
		} else {
			out.println("KShell service is not available");
		}
	}

	/**
	 * Takes x, y and a press time, all passed to the shell as integers.
	 */
	private void mouseTouch(String[] args, PrintStream out) throws Exception {
		if (args.length < 3) {
			throw new Exception("Wrong arguments");
		}
		int xpos = Integer.parseInt(args[0]);
		int ypos = Integer.parseInt(args[1]);
		int presstime = Integer.parseInt(args[2]);
		KShell shell = getKShellService();
		if (shell != null) {
			shell.mouseTouch(xpos, ypos, presstime);
		} else {
			out.println("KShell service is not available");
		}
	}

	/**
	 * The active GUI is cast to CPState to read its type and instance id, so every active screen
	 * must implement CPState.
	 */
	private void getCurrentScreen(String[] args, PrintStream out) throws Exception {
		ApplicationGUI appGUI = getCurrentScreen();
		if (appGUI != null) {
			out.println("current screen: " + ((CPState) appGUI).getType() + " " + ((CPState) appGUI).getInstanceId());
		} else {
			out.println("no current screen");
		}
	}

	/**
	 * Returns null when no shell is registered; otherwise returns whatever the shell reports as
	 * active.
	 */
	protected ApplicationGUI getCurrentScreen() {
		KShell shell = getKShellService();
		if (shell == null) {
			return null;
		}
		return shell.getActiveApplicationGUI();
        }

	/**
	 * Like getCurrentScreen, but returns the shell's own GUI rather than the active one.
	 */
	protected ApplicationGUI getShellGUI() {
		KShell shell = getKShellService();
		if (shell == null) {
			return null;
		}
		return shell.getShellApplicationGUI();
	}

	/**
	 * The type is passed as typed, without the upper-casing and "CP-" prefix that Params adds. The
	 * instance id defaults to -1.
	 */
	private void showScreen(String[] args, PrintStream out) throws Exception {
		if (args.length < 1) {
			out.println("Missing appType");
			return;
		}
		String appType = args[0];
		int instanceId = -1;
		if (args.length > 1) {
			instanceId = Integer.parseInt(args[1]);
		}
		showScreen(appType, instanceId);
	}

	/**
	 * Unlike the console form, this throws when the shell is missing, so callers must handle the
	 * exception.
	 */
	protected void showScreen(String appType, int instanceId) throws Exception {
		KShell shell = getKShellService();
		if (shell == null) {
			throw new Exception("No KShell service");
		}
		shell.showApplicationGUI(appType, instanceId);
	}

	/**
	 * Runs the parser service command "info.mem" with its output redirected into a byte buffer,
	 * then reads the lines starting with Used, Total and Free into slots 0, 1 and 2. A slot keeps
	 * -1 when its line is missing or cannot be parsed. Output goes back to System.out in finally,
	 * whatever stream the service used before.
	 */
	protected int[] getInfoMemory() {
		int[] result = {-1, -1, -1};

		ParserService parserService = Activator.getParserService();
		if (parserService == null) {
			return result;
		}
		ByteArrayOutputStream baOut = null;
		BufferedReader baIn = null;
		try {
			baOut = new ByteArrayOutputStream();
			parserService.setOutputStream(baOut);
			parserService.parseCommand("info.mem");

			byte[] bytes = baOut.toByteArray();

			baIn = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes)));
			String line = null;
			while ((line = baIn.readLine()) != null) {
				if (line.length() > 0) {
					if (line.startsWith("Used")) {
						// Example: "Used 1234" gives "1234" after the prefix and trim, so
						// result[0] = 1234.
						String used = line.substring("Used ".length(), line.length()).trim();
						result[0] = Integer.parseInt(used);
					} else if (line.startsWith("Total")) {
						String total = line.substring("Total ".length(), line.length()).trim();
						result[1] = Integer.parseInt(total);
					} else if (line.startsWith("Free")) {
						String free = line.substring("Free ".length(), line.length()).trim();
						result[2] = Integer.parseInt(free);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (baOut != null) {
				try { baOut.close(); } catch (Exception fine) {}
			}
			if (baIn != null) {
				try { baIn.close(); } catch (Exception fine) {}
			}
			parserService.setOutputStream(System.out);
		}
		
		return result;
	}
	
	/**
	 * Same redirection as getInfoMemory, for the "gc" command. The value after "Used memory is: "
	 * is parsed, and the last such line wins when there are several.
	 */
	protected int getGCMemory() {
		int result = -1;
		ParserService parserService = Activator.getParserService();
		if (parserService == null) {
			return result;
		}
		ByteArrayOutputStream baOut = null;
		BufferedReader baIn = null;
		try {
			baOut = new ByteArrayOutputStream();
			parserService.setOutputStream(baOut);
			parserService.parseCommand("gc");

			byte[] bytes = baOut.toByteArray();

			baIn = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes)));
			String line = null;
			while ((line = baIn.readLine()) != null) {
				if (line.length() > 0) {
					if (line.startsWith("Used memory is: ")) {
						String gc = line.substring("Used memory is: ".length(), line.length()).trim();
						result = Integer.parseInt(gc);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (baOut != null) {
				try { baOut.close(); } catch (Exception fine) {}
			}
			if (baIn != null) {
				try { baIn.close(); } catch (Exception fine) {}
			}
			parserService.setOutputStream(System.out);
		}
		
		return result;
	}

	/**
	 * For every ApplicationFactory service, prints its class, each type it offers, and, when the
	 * manager is present, the instance ids of that type. Then prints each ApplicationGUIFactory
	 * with its types. getServiceReferences returns null when nothing is registered, hence the null
	 * checks.
	 */
	private void listApplications(String[] args, PrintStream out) throws Exception {
			ApplicationManager appManager = getAppManagerService();
			out.println("----- ApplicationFactory ----------");
			ServiceReference[] appFactoryRefs = bc.getServiceReferences(ApplicationFactory.class.getName(), null);
			if (appFactoryRefs != null) {
				for (int i = 0; i < appFactoryRefs.length; i++) {
					ApplicationFactory appFactory = (ApplicationFactory) bc.getService(appFactoryRefs[i]);
					out.println(appFactory.getClass().getName());
					String[] types = appFactory.getApplicationTypes();
					for (int j = 0; j < types.length; j++) {
						out.println("\t" + types[j]);
						if (appManager != null) {
							ApplicationService[] services = appManager.getApplications(types[j]);
							for (int k = 0; k < services.length; k++) {
								// Instance ids are read through a DefaultCPConfigurable cast, as
								// in listCPConfigurables.
								out.println("\t\t" + ((DefaultCPConfigurable) services[k]).getInstanceId());
							}
						}
					}
			}
		}
		out.println("");
		out.println("----- ApplicationGUIFactory ----------");
			ServiceReference[] appGUIFactoryRefs = bc.getServiceReferences(ApplicationGUIFactory.class.getName(), null);
			if (appGUIFactoryRefs != null) {
				for (int i = 0; i < appGUIFactoryRefs.length; i++) {
					ApplicationGUIFactory appGUIFactory = (ApplicationGUIFactory) bc.getService(appGUIFactoryRefs[i]);
					out.println(appGUIFactory.getClass().getName());
					String[] types = appGUIFactory.getApplicationTypes();
					for (int j = 0; j < types.length; j++) {
						out.println("\t" + types[j]);
					}
				}
			}
		}
		
	/**
	 * The factor is parsed first, so a bad argument changes nothing. It is applied to the
	 * CurrentTime singleton before the services, so currentTime shows it even when either service
	 * is missing. Both automation services are then updated through their ConfigManipulator side.
	 * Example: "settimelapse 60" sets factor 60 in all three places that are present.
	 */
	private void setTimeLapse(String[] args, PrintStream out) throws Exception {
		if (args.length < 1) {
			throw new Exception("Wrong arguments");
		}
		int factor = Integer.parseInt(args[0]);

		PeriodicalTimer periodicalTimer = getPeriodicalTimer();
		SequenceManipulator sequenceManipulator = getSequenceManipulator();

		CurrentTime.getInstance().setTimeFactor(factor);
		if (periodicalTimer != null) {
			((ConfigManipulator) periodicalTimer).setTimeFactor(factor);
		} else {
			out.println("PeriodicalTimer service is not found");
		}
		if (sequenceManipulator != null) {
			((ConfigManipulator) sequenceManipulator).setTimeFactor(factor);
		} else {
			out.println("SequenceManipulator service is not found");
		}
	}

	/**
	 * Every service getter here follows the same pattern: take the reference OSGi picks for the
	 * interface name, which is the highest-ranked one, and return its service object, or null when
	 * nothing is registered.
	 */
	private CPConfigManager getCPConfigManager() {
		ServiceReference ref = bc.getServiceReference(CPConfigManager.class.getName());
		if (ref != null) {
			return (CPConfigManager) bc.getService(ref);
		}
		return null;
	}

	/**
	 * Protected, like getKShellService, so subclasses reuse the same lookup. Callers treat null as
	 * "manager not available".
	 */
	protected  ApplicationManager getAppManagerService() {
		ServiceReference ref = bc.getServiceReference(ApplicationManager.class.getName());
		if (ref != null) {
			return (ApplicationManager) bc.getService(ref);
		}
		return null;
	}

	private  ShellGUI getShellSPI() {
		ServiceReference ref = bc.getServiceReference(ShellGUI.class.getName());
		if (ref != null) {
			return (ShellGUI) bc.getService(ref);
		}
		return null;
	}

	protected KShell getKShellService() {
		ServiceReference ref = bc.getServiceReference(KShell.class.getName());
		if (ref != null) {
			return (KShell) bc.getService(ref);
		}
		return null;
	}

	private PeriodicalTimer getPeriodicalTimer() {
		ServiceReference ref = bc.getServiceReference(PeriodicalTimer.class.getName());
		if (ref != null) {
			return (PeriodicalTimer) bc.getService(ref);
		}
		return null;
	}

	private SequenceManipulator getSequenceManipulator() {
		ServiceReference ref = bc.getServiceReference(SequenceManipulator.class.getName());
		if (ref != null) {
			return (SequenceManipulator) bc.getService(ref);
		}
		return null;
	}

	/**
	 * Wraps the manager's application array in a Vector. The Vector is empty when the manager is
	 * missing.
	 */
	private Vector getApplications() {
		Vector apps = new Vector();
		ApplicationManager appManager = getAppManagerService();
		if (appManager != null) {
			ApplicationService[] aps = appManager.getAllApplications();
			for (int i = 0; i < aps.length; i++) {
				apps.addElement(aps[i]);
			}
		}
		return apps;
	}

	/**
	 * Gathers every registered CPConfigurable service. A null filter cannot be malformed, and any
	 * other failure leaves whatever was gathered before it.
	 */
	private Vector getCPConfigurableServices() {
		Vector services = new Vector();
		try {
			ServiceReference[] refs = bc.getServiceReferences(CPConfigurable.class.getName(), null);
			if (refs != null) {
				for (int i = 0; i < refs.length; i++) {
					CPConfigurable configurable = (CPConfigurable) bc.getService(refs[i]);
					if (configurable != null) {
						services.addElement(configurable);
					}
				}
			}
		} catch (Exception ex) {
		}
		return services;
	}

	/**
	 * The ApplicationManager is checked first. If it has no match, the first CPConfigurable
	 * service whose appType property equals the type is returned; the instance id plays no part in
	 * that fallback. A filter made invalid by special characters in the type is caught, logged to
	 * System.out, and gives null.
	 */
	private CPConfigurable getCPConfigurable(String appType, int instanceId) {
		ApplicationManager appManager = getAppManagerService();
		if (appManager != null) {
			CPConfigurable app = appManager.getApplication(appType, instanceId);
			if (app != null) {
				return app;
			}
		}
		try {
			// Example: type CP-EIB gives "(&(appType=CP-EIB))".
			String filter = "(&(appType=" + appType + ")" + ")";
			ServiceReference[] refs = bc.getServiceReferences(CPConfigurable.class.getName(), filter);
			if (refs != null && refs.length > 0) {
				return (CPConfigurable) bc.getService(refs[0]);
			}
			return null;
		} catch (Exception e) {
			System.out.println("WRONG FILTER");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads a ConfigNode in its binary form with readExternal. The stream is closed even when
	 * reading fails, and the failure still propagates.
	 */
	private ConfigNode deserialize(String fromBin) throws Exception {
		DataInputStream in = null;
		try {
			in = new DataInputStream(new FileInputStream(fromBin));
			ConfigNode configNode = new ConfigNode();
			configNode.readExternal(in);
			return configNode;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception fine) {}
			}
		}
	}

	/**
	 * The empty starting node is always replaced by fromXML's result, unless fromXML throws.
	 */
	private ConfigNode xmlImport(String fromXML) throws Exception {
		ConfigNode node = new ConfigNode();

		FileInputStream fin = null;
		try {
			fin = new FileInputStream(fromXML);
			node = ConfigNode.fromXML(fin);
		} catch (Exception e) {
			throw e;
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (Exception fine) {
				}
			}
		}

		return node;
	}

	/**
	 * Creates or overwrites the file, then writes the node with ConfigNode.toXML. The stream is
	 * closed on every path after it opens.
	 */
	private void xmlExport(ConfigNode node, String fileName) throws Exception {
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(fileName);
			ConfigNode.toXML(node, fout);
		} catch (Exception e) {
			throw e;
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (Exception fine) {
					// no action
				}
			}
		}
	}

	/**
	 * Prints the number of networks found, then each one through its toString.
	 */
	private void scanWLAN(PrintStream out) {
		ServiceReference sRef = bc.getServiceReference(WLANScanner.class.getName());
		WLANScanner wscan = (WLANScanner) bc.getService(sRef);
		WLAN[] wlans = wscan.scan();
		if (wlans.length == 0) {
			out.println("No WLAN networks found.");
		} else {
			out.println("Found " + wlans.length + " WLAN network(s).");
			for (int i = 0; i < wlans.length; i++) {
				out.println(wlans[i]);
			}
		}
	}

	/**
	 * Gets all current mounts.
	 * 
	 * @param args command arguments
	 * @param out output stream
	 * @throws Exception
	 */
	private void getAllMounts(String[] args, PrintStream out) throws Exception {
		// Lists the mount manager's mounts, not only those made here; "#" is the position in the
		// manager's list. A path that throws is replaced by the exception message, so one broken
		// mount does not stop the table.
		if (args.length != 0) {
			out.println("Wrong number of arguments.");
			return;
		}
		FSMountManager mmanager = getFWHandler().getFSMountManager();
		FSMount[] mnts = mmanager.listFSMounts();
		if (mnts.length == 0) {
			out.println("No mounts found.");
		} else {
			out.println("#   Local Path                 Target Path                       Using Application");
			out.println("----------------------------------------------------------------------------------");
			for (int i = 0; i < mnts.length; i++) {
				String s = "" + (i);
				out.print(i);
				String localPath = null;
				try {
					localPath = mnts[i].getLocalPath().toString();
				} catch (Exception ex) {
					localPath = ex.getMessage();
				}
				// printSpaces takes the column width and the printed length, so columns start at
				// fixed widths of 4, 27 and 34.
				PCommandsUtils.printSpaces(out, 4, s.length());
				out.print(localPath);
				PCommandsUtils.printSpaces(out, 27, localPath.length());
				String targetPath = null;
				try {
					targetPath = mnts[i].getTargetPath().toString();
				} catch (Exception ex) {
					targetPath = ex.getMessage();
				}
				out.print(targetPath);
				PCommandsUtils.printSpaces(out, 34, targetPath.length());
				out.println(mnts[i].getUsingApplication());
			}
			out.println();
		}
	}

	/**
	 * Gets the target path of the network share of a mount.
	 * 
	 * @param args command arguments
	 * @param out output stream
	 * @throws Exception
	 */
	private void tpath(String[] args, PrintStream out) throws Exception {
		if (args.length != 1) {
			out.println("Wrong number of arguments.");
			return;
		}

		int i = Integer.parseInt(args[0]);
		// Ids are zero-based. With two mounts, ids 0 and 1 pass, and 2 fails because 3 > 2.
		if (i + 1 > mounts.size()) {
			out.println("Incorrect mount id.");
			return;
		}

		FSMount mount = (FSMount) mounts.elementAt(i);
		out.println(mount.getTargetPath());
	}

	/**
	 * Gets the local path of the network share of a mount.
	 * 
	 * @param args command arguments
	 * @param out output stream
	 * @throws Exception
	 */
	private void lpath(String[] args, PrintStream out) throws Exception {
		if (args.length != 1) {
			out.println("Wrong number of arguments.");
			return;
		}

		int i = Integer.parseInt(args[0]);
		if (i + 1 > mounts.size()) {
			out.println("Incorrect mount id.");
			return;
		}

		FSMount mount = (FSMount) mounts.elementAt(i);
		out.println(mount.getLocalPath());
	}

	/**
	 * Unmounts a mount and removes it from the list of mounts.
	 * 
	 * @param args command arguments
	 * @param out output stream
	 * @throws Exception
	 */
	private void unmount(String[] args, PrintStream out) throws Exception {
		if (args.length != 1) {
			out.println("Wrong number of arguments.");
			return;
		}
		int i = Integer.parseInt(args[0]);
		if (i + 1 > mounts.size()) {
			out.println("Incorrect mount id.");
			return;
		}

		// The entry leaves the vector before unmount is called, so its id is freed even if unmount
		// throws.
		FSMount mount = (FSMount) mounts.remove(i);
		mount.unmount();
		out.println("Done.");
	}

	/**
	 * List the local path of the network share of a mount.
	 * 
	 * @param args command arguments
	 * @param out output stream
	 * @throws Exception
	 */
	private void lsmount(String[] args, PrintStream out) throws Exception {
		// Prints directories first, then files with their sizes in bytes. File.listFiles returns
		// null for a path it cannot list, which gets its own message.
		if (args.length != 1) {
			out.println("Wrong number of arguments.");
			return;
		}
		int i = Integer.parseInt(args[0]);
		if (i + 1 > mounts.size()) {
			out.println("Incorrect mount id.");
			return;
		}

		FSMount mount = (FSMount) mounts.elementAt(i);
		File f = mount.getLocalPath();
		File[] list = f.listFiles();
		if (list == null) {
			out.println("Cannot list folder: " + f);
		} else if (list.length == 0) {
			out.println("Folder is empty.");
		} else {
			out.println("Attr File                                    Size");
			out.println("------------------------------------------------------------");
			for (int j = 0; j < list.length; j++) {
				if (list[j].isDirectory()) {
					String type = "Dir";
					out.print(type);
					PCommandsUtils.printSpaces(out, 5, type.length());
					out.println(list[j].getName());
				}
			}
			for (int j = 0; j < list.length; j++) {
				if (list[j].isFile()) {
					String type = "File";
					out.print(type);
					PCommandsUtils.printSpaces(out, 5, type.length());
					out.print(list[j].getName());
					PCommandsUtils.printSpaces(out, 40, list[j].getName().length());
					out.println(list[j].length());
				}
			}
		}
	}

	/**
	 * Gets the current mounts.
	 * 
	 * @param args command arguments
	 * @param out output stream
	 * @throws Exception
	 */
	private void getmounts(String[] args, PrintStream out) throws Exception {
		// Lists only the mounts in this class's vector, with their ids for the other mount
		// commands.
		if (args.length != 0) {
			out.println("Wrong number of arguments.");
			return;
		}

		if (mounts.size() == 0) {
			out.println("No mounts found.");
		} else {
			out.println("ID  Target Path                       Using Application");
			out.println("------------------------------------------------------------");
			for (int i = 0; i < mounts.size(); i++) {
				FSMount mount = (FSMount) mounts.elementAt(i);
				String s = "" + (i);
				out.print(i);
				PCommandsUtils.printSpaces(out, 4, s.length());
				out.print(mount.getTargetPath());
				PCommandsUtils.printSpaces(out, 34, mount.getTargetPath().length());
				out.println(mount.getUsingApplication());
			}
			out.println();
		}
	}

	/**
	 * Mounts a network share or a local drive.
	 * 
	 * @param args command arguments
	 * @param out output stream
	 * @throws Exception
	 */
	private void mount(String[] args, PrintStream out) throws Exception {
		// "net" needs exactly four arguments: target, share path, user and password. "usb" and
		// "sd" ignore any extra arguments. Each new mount is appended to the vector, so its id
		// equals the vector's size before the call. "Console Reader" is passed to the mount
		// manager as the using application's name.
		if (args.length == 0) {
			out.println("Wrong number of arguments.");
			return;
		}

		FSMountManager mmanager = getFWHandler().getFSMountManager();
		if (args[0].equals("net")) {
			if (args.length != 4) {
				out.println("Wrong number of arguments for taget 'net'.");
				return;
			}
			FSMount mount = mmanager.mountNetShare(args[1], args[2], args[3], "Console Reader");
			mounts.add(mount);
		} else if (args[0].equals("usb")) {
			FSMount mount = mmanager.mountUSBStorage("Console Reader");
			mounts.add(mount);
		} else if (args[0].equals("sd")) {
			FSMount mount = mmanager.mountSDCardStorage("Console Reader");
			mounts.add(mount);
		} else {
			out.println("Incorrect target.");
		}
	}

	/**
	 * Gets the additional firmware information.
	 * 
	 * @param args command arguments
	 * @param out output stream
	 */
	private void info(String[] args, PrintStream out) throws Exception {
		// Prints every entry of the firmware's system info Dictionary, each key padded to 30
		// columns.
		if (args.length != 0) {
			out.println("Wrong number of arguments.");
			return;
		}

		FirmwareHandler fw = getFWHandler();
		Dictionary props = fw.getCurrentSystemInfo();
		for (Enumeration en = props.keys(); en.hasMoreElements();) {
			Object key = en.nextElement();
			out.print(key);
			PCommandsUtils.printSpaces(out, 30, key.toString().length());
			out.println(props.get(key));
		}
		out.println();
	}

	/**
	 * The reference is released right after getService, while the returned object is still used by
	 * the caller. Null when no FirmwareHandler is registered.
	 */
	private FirmwareHandler getFWHandler() {
		ServiceReference ref = bc.getServiceReference(FirmwareHandler.class.getName());
		if (ref != null) {
			FirmwareHandler fh = (FirmwareHandler) bc.getService(ref);
			bc.ungetService(ref);
			return fh;
		}
		return null;
	}

	/**
	 * Enables/Disables the reception of Firmware events.
	 * 
	 * @param args command arguments
	 * @param out output stream
	 */
	private void fevents(String[] args, final PrintStream out) throws Exception {
		// Each call switches the subscription: the first subscribes to all topics under
		// com/bje/fwh, the next unsubscribes and clears fhEvents.
		if (fhEvents == null) {
			EventHandler eh = new EventHandler() {
				// Writes to the stream of the fe call that subscribed, which stays captured until
				// an unsubscribe.
				public void handleEvent(Event ev) {
					out.println("Received event: " + ev.getTopic());
				}
			};
			fhEvents = registerEventHandler(eh, "com/bje/fwh/*");
			out.println("Subscribed for firmware events.");
		} else {
			fhEvents.unregister();
			out.println("Unsubscribed for firmware events.");
			fhEvents = null;
		}
	}

	/**
	 * Sets the system date.
	 * 
	 * @param args command arguments
	 * @param out output stream
	 */
	private void date(String[] args, PrintStream out) {
		// Any argument count other than six prints the current local date and time, plus the same
		// moment in GMT, instead of setting the clock.
		if (args.length != 6) {
			out.println("Current Date:");
			out.println("  " + DateUtils.getCurrentDate() + ", " + DateUtils.getCurrentTime(true) + ", zone: " + TimeZone.getDefault().getDisplayName());

			SimpleDateFormat dateFormat = new SimpleDateFormat("EEE dd/MMM/yyyy HH:mm:ss z zzzz", Locale.getDefault());
			// The formatter's zone is set to GMT, so the second line shows UTC whatever the
			// default zone is.
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			String result = dateFormat.format(new Date());
			out.println("  GMT: " + result);

			return;
		}

		// Arguments in order: hours, minutes, seconds, day, month, year. A non-numeric value
		// throws before the firmware handler is reached.
		int hours = Integer.parseInt(args[0]);
		int minutes = Integer.parseInt(args[1]);
		int seconds = Integer.parseInt(args[2]);
		int day = Integer.parseInt(args[3]);
		int month = Integer.parseInt(args[4]);
		int year = Integer.parseInt(args[5]);

		FirmwareHandler fw = getFWHandler();
		fw.adjustSystemTime(hours, minutes, seconds, day, month, year);
	}

	/**
	 * Updates the OS image.
	 * 
	 * @param args command arguments
	 * @param out output stream
	 */
	private void updateos(String[] args, PrintStream out) throws Exception {
		if (args.length != 1) {
			out.println("Wrong number of arguments.");
			return;
		}
		FirmwareHandler fw = getFWHandler();
		fw.updateOSImage(args[0]);
	}

	/**
	 * Reads a register of KNX group address
	 * 
	 * @param args Arguments
	 * @param out Std out
	 */
	private void gaCommand(String[] args, PrintStream out) {
			if (args.length == 0) {
			listAllGA(out, null, null, null);
		} else {
			String gas = args[0];
			if (gas.indexOf('*') != -1) {
				if (args.length == 1) {
					listAllGA(out, gas, null, null);
				} else if (args.length == 2 && args[1].equals("-history")){
					listAllGA(out, gas, "-history", args);
				} else if (args.length == 2 && args[1].equals("-watch")){
					listAllGA(out, gas, "-watch", args);
				} else if (args.length == 2 && args[1].equals("-listen")){
					gaListener.addGAListener(out, gas);
				} else if (args.length == 2 && args[1].equals("-nowatch")){
					listAllGA(out, gas, "-nowatch", args);
                                } else if (args.length == 2 && args[1].equals("-unlisten")){
                                        gaListener.removeGAListener(out, gas);
				} else if (args.length == 2 && args[1].equals("-where")){
					listAllGA(out, gas, "-where", args);
				} else if (args.length >= 2 && args[1].equals("-search")){
					if (args.length == 2) {
						out.println("Required search parameter");
						return;
					}
					listAllGA(out, gas, "-search", args);
				} else {
					out.println("Not valid parameter: " + args[1]);
				}
				return;
			}
			DPFunction func = findFunction(gas);
			if (func == null) {
				out.println("No such GA: " + gas);
			} else {
				if (args.length == 1) {
					dumpGAcu(out, func);
				} else {
					// These are the only options accepted for an exact address. -listen and
					// -unlisten work only with a filter.
					if (	args[1].equals("-value") ||
						args[1].equals("-history") ||
						args[1].equals("-watch") ||
						args[1].equals("-nowatch") ||
						args[1].equals("-where") ||
						args[1].equals("-search")) {
						if (args.length == 2 && args[1].equals("-history")) {
							gaListener.showStateVarHistory(out, func);
							return;
						}
						if (args.length == 2 && args[1].equals("-watch")){
							gaListener.addGAListener(out, func);
							return;
						}
						if (args.length == 2 && args[1].equals("-nowatch")){
							gaListener.removeGAListener(out, func);
							return;
						}
						if (args.length == 2 && args[1].equals("-where")){
							dumpGAwhere(out, func);
							return;
						}
						if (args.length >= 2 && args[1].equals("-search")){
							if (args.length == 2) {
								out.println("Required search parameter");
								return;
							}
							dumpGAsearch(out, func, args[2]);
							return;
						}

						if (args.length == 2 && args[1].equals("-value")) {
							dumpGAActionParams(out, func);
							return;
						}
						// Any remaining form with three or more arguments converts args[2] to
						// bytes for the GA's datatype and writes it; "ga 1/2/3 -value 1" is an
						// example. The current value is then printed.
						if (args.length > 2) {
							changeGAValue(out, func, args);
						}
						dumpGAcu(out, func);
					} else {
						out.println("Required parameter: -value");
					}
								}
			}
		}
	}

	private void listAllGA( PrintStream out, String filter, String action, String[] params) {
		int found = 0;
		for (int i = 0; i < Activator.funcs.length; i++) {
			if (filter == null || acceptGAFilter(filter, Activator.funcs[i].getAddress().substring(6))) {
				found++;
				if (action == null || action.equals("list")) {
					dumpGAcu(out, Activator.funcs[i]);
				} else if (action.equals("-history")){
					 gaListener.showStateVarHistory(out, Activator.funcs[i]);
				} else if (action.equals("-watch")){
					 gaListener.addGAListener(out, Activator.funcs[i]);
				 } else if (action.equals("-nowatch")){
					 gaListener.removeGAListener(out, Activator.funcs[i]);
					 } else if (action.equals("-where")){
						 dumpGAwhere(out, Activator.funcs[i]);
					 } else if (action.equals("-search")){
						 dumpGAsearch(out, Activator.funcs[i], params[2]);
					 }
			}
		}
		out.println("Found " + found + " group addresses.");
	}

	static DPFunction getFunction(String addr) {
		for (int i = 0; i < Activator.funcs.length; i++) {
			if (Activator.funcs[i].getAddress().substring(6).equals(addr)) {
				return Activator.funcs[i];
			}
		}
		return null;
	}

	/**
	 * Returns true if the next filter should accept addr
	 * 
	 * @param filter filter
	 * @param id id
	 */
	static boolean acceptGAFilter(String filter, String id) {
		int asteriks = filter.indexOf('*');
		String after = asteriks >= 0 ? filter.substring(asteriks + 1) : "";
		String before = asteriks > 0 ? filter.substring(0, asteriks) : "";
		if (id.startsWith(before) && id.endsWith(after)) {
			return true;
		}
		return false;
	}

	private DPFunction findFunction(String ga) {
		DPFunction[] funcs = Activator.funcs;
		ga = "knx://" + ga;
		for (int i = 0; i < funcs.length; i++) {
			if (ga.equals(funcs[i].getAddress())) {
				return funcs[i];
			}
		}
		return null;
	}

	/**
	 * Reads the current raw value from the communicator and stores it in the function before its
	 * value is read. Then prints address, datatype, name, hex bytes and value on one line. If
	 * formatting fails, a problem line and trace are printed, followed by the partial line. The
	 * dump methods are synchronized on this instance, so two of them do not interleave their
	 * output.
	 */
	private synchronized void dumpGAcu(PrintStream out, DPFunction func) {
		byte[] raw = Activator.eibComm.getCurrentGroupValue(func.getAddress().substring(6));
		func.setRaw(raw);

		StringBuffer sb = new StringBuffer(50);

		sb.append("GA: " + func.getAddress());
		try {
			sb.append(", [type:" + gaListener.getGADatatype(func) + "]");

			sb.append(", (" + func.getName() + ")");

			String bytesString = toHex(raw);
			sb.append(", bytes=" + bytesString);
			sb.append(", value=" + func.getCurrentValue());
			sb.append(" ");
		} catch (Throwable t) {
			out.println(" problem: " + t);
			t.printStackTrace(out);
		}

		out.println(sb.toString());
	}

	@SuppressWarnings("unused")
	private String getTime(Long timeStamp) {
		return (timeStamp == null) ? "not yet" : new Date(timeStamp).toString();
	}

	private String getGATypeId(DPFunction func) {
		return "GA " + func.getAddress() + " [" + gaListener.getGADatatype(func) + "], (" + func.getName() + ")";
	}

	private synchronized void dumpGAwhere(PrintStream out, DPFunction func) {
		out.println("Usage of " + getGATypeId(func));
		String ga = func.getAddress();
		Vector apps = getApplications();
		for (int i = 0; i < apps.size(); i++) {
			ApplicationService app = (ApplicationService) apps.elementAt(i);
			checkGAUsage(out, app, ga);
		}

		Vector services = getCPConfigurableServices();
		for (int i = 0; i < services.size(); i++) {
			CPConfigurable cpConfigurable = (CPConfigurable) services.elementAt(i);
			checkGAUsage(out, cpConfigurable, ga);
		}
	}

	/**
	 * Finds the DATA_POINTS node in the config, then scans its children named DP0, DP1 and so on
	 * up to the child count. In each one it compares the properties $ADDR0 up to the property
	 * count with the address. The configurable heading is printed once, and each DP name once
	 * before its matching address keys.
	 */
	private void checkGAUsage(PrintStream out, CPConfigurable configurable, String groupAddress) {
		ConfigNode datapoints = findDataPoints(configurable.getConfig());
		boolean gaFound = false;
		int dpFound = -1;

		if (datapoints == null) {
			return;
		}
		int children = datapoints.getChildrenCount();
		for (int dpIndex = 0; dpIndex < children; dpIndex++) {
			String dpName = "DP" + dpIndex;
			ConfigNode dpX = datapoints.getChild(dpName);
			if (dpX != null) {
				int addrCount = dpX.propertiesSize();
				for (int a = 0; a < addrCount; a++) {
					// $ADDR indices run from 0 to the property count minus one, so addresses must
					// sit under consecutive keys. Other properties on a DP node only raise the
					// count.
					String addressID = "$ADDR" + a;
					if (groupAddress.equals(dpX.getProperty(addressID))) {
						if (!gaFound) {
							out.println(" " + configurable.getType() + " " + configurable.getInstanceId());
							gaFound = true;
						}
						if (dpFound != dpIndex) {
							out.print("   " + dpName);
							dpFound = dpIndex;
						}
						out.println("," + addressID + " = " + groupAddress);
					}
				}
			}
		}
	}

	/**
	 * At each level all direct children are checked for DATA_POINTS before any descent, then each
	 * child's subtree is searched depth-first in order. So a DATA_POINTS directly under the root
	 * wins, but one deep in the first child's subtree wins over one just below a later child.
	 */
	private ConfigNode findDataPoints(ConfigNode parentNode) {
		if (parentNode == null) {
			return null;
		}
		int children = parentNode.getChildrenCount();
		for (int i = 0; i < children; i++) {
			ConfigNode childNode = parentNode.getChildAt(i);
			if (childNode.getName().equals("DATA_POINTS")) {
				return childNode;
			}
		}

		for (int i = 0; i < children; i++) {
			ConfigNode childNode = parentNode.getChildAt(i);
			ConfigNode subChildNode = findDataPoints(childNode);
			if (subChildNode != null) {
				return subChildNode;
			}
		}
		return null;
	}

	/**
	 * Case-insensitive substring search over the text from getGATypeId. On a match the GA's
	 * current value is printed.
	 */
	private synchronized void dumpGAsearch(PrintStream out, DPFunction func, String search) {
		String type_info = getGATypeId(func).toLowerCase();
		search = search.toLowerCase();
		if (type_info.indexOf(search) != -1) {
			dumpGAcu(out, func);
		}
	}

	/**
	 * Appends bytes from offset up to offset+length, with the end clamped to the array. A negative
	 * offset or length counts as 0. A null array or an offset past the end appends "[ null ]".
	 * Each byte becomes two upper-case hex digits and a space. Example: {0x0A, (byte)0xFF}, offset
	 * 1, length 5 gives "[ FF ]".
	 */
	public static final StringBuffer toHex(StringBuffer out, byte[] b, int offset, int length) {
		if (b == null || offset >= b.length)
			return out.append("[ null ]");
		if (offset < 0)
			offset = 0;
		if (length < 0)
			length = 0;
		length += offset;
		if (length > b.length)
			length = b.length;
		out.append("[ ");
		for (int i = offset; i < length; ++i) {
			if (b[i] >= 0 && b[i] < 16)
				out.append('0');
			out.append(Integer.toHexString(b[i] & 0xFF).toUpperCase()).append(' ');
		}
		return out.append(']');
	}

	/**
	 * Formats a whole array: {0x0A, (byte)0xFF} gives "[ 0A FF ]".
	 */
	public static final String toHex(byte[] b) {
		// Each byte takes up to three characters ("XX "), plus the brackets, so the buffer needs
		// no growth; a null array goes on to the overload, which prints it.
		if (b == null)
			return toHex(new StringBuffer(), b, 0, 0).toString();
		return toHex(new StringBuffer(b.length * 3 + 3), b, 0, b.length).toString();
	}

	/**
	 * Casts the argument to byte[] and formats all of it like toHex(byte[]).
	 */
	public static final String toHex(Object bytes) {
		byte[] b = (byte[]) bytes;
		return toHex(new StringBuffer(b.length * 3 + 3), b, 0, b.length).toString();
	}

	/**
	 * Unsigned decimal values in braces: {10, -1} gives "{10, 255}", and null gives null.
	 */
	public static String byteArray2String(Object bytesValue) {
		if (bytesValue == null) {
			return null;
		}
		String str = "{";
		byte[] bytes = (byte[])bytesValue;
		int n = bytes.length;
		for (int i = 0; i < n; i++) {
			str += bytes[i] & 0xFF;
			if (i < n - 1) {
				str += ", ";
			}
		}
		str += "}";
		return str;
	}

	/**
	 * Builds "{a, b}" from each element's string form; null elements print as "null".
	 */
	private String array2String(Object[] values) {
		if (values == null) {
			return null;
		}
		String str = "{";
		int n = values.length;
		for (int i = 0; i < n; i++) {
			str += values[i];
			if (i < n - 1) {
				str += ", ";
			}
		}
		str += "}";
		return str;
	}	

	/**
	 * Change GA value bytes input
	 * 
	 * @param out Output
	 * @param func DPFunction
	 * @param args command arguments
	 */
	private void changeGAValue(PrintStream out, DPFunction func, String[] args) {
		// The value text is converted with the GA's datatype. A conversion failure is printed and
		// nothing is sent.
		byte[] data = null;
		try {
			data = DPConvert.convertToBytes(args[2], func.getDataType());
		} catch (Exception e) {
			e.printStackTrace();
			out.println("Cannot argument string: " + args[2] + ", because: " + e);
			return;
		}
		try {
			Activator.eibComm.sendGroupValueWrite(func.getAddress().substring(6), data, 3, gaListener, null);
		} catch (Exception e) {
			out.println("Cannot change GA value: " + e);
		}
	}

	/**
	 * Values dump depending on data type
	 * 
	 * @param out
	 * @param func
	 */
	private void dumpGAActionParams(PrintStream out, DPFunction func) {
		// Shows the Java class of the current value and the GA's datatype, as guidance for the
		// value argument.
		out.println("GA: " + func.getAddress() + ", javatype is: " + func.getCurrentValue().getClass());
		out.println("GA: " + func.getAddress() + ", datatype is: " + gaListener.getGADatatype(func));
	}

	/**
	 * Reads NTP time from the specified NTP server
	 * 
	 * @param args host
	 * @param out Output
	 */
	private void ntpCommand(String[] args, PrintStream out) {
		// Needs exactly one argument, the NTP server address. The firmware handler returns the
		// server's time in milliseconds; it is set on a GMT calendar, and Date.toString prints it
		// in the JVM default zone.
		if (args.length != 1) {
			out.println("Wrong number of arguments.");
			return;
		}
		try {
			long time = getFWHandler().getNTPServerTime(args[0]);
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			c.setTimeInMillis(time);
			out.println("Date from server: " + c.getTime());
		} catch (Exception ex) {
			out.println(ex.getMessage());
		}
	}

	/**
	 * The shell writes the snapshot and its own progress to out. Failures print only their
	 * message.
	 */
	protected void snapshot(PrintStream out) {
		try {
			KShell shell = getKShellService();
			if (shell != null) {
				shell.createSnapshot(out);
			} else {
				out.println("KShell service is not available");
			}
		} catch (Exception e) {
			out.println(e.getMessage());
		}
	}

	/**
	 * Creates desktop screenshot and saves it to file
	 * 
	 * @param args file, where to store desktop.png
	 * @param out output
	 */
	protected void screenshot(String[] args, PrintStream out) {
		// Defaults to "desktop.png" in the working directory. The absolute path is printed only
		// when the shell reports success.
		String filename = "desktop.png";
		if (args != null && args.length > 0) {
			filename = args[0];
		}
		File file = new File(filename);
		try {
			boolean created = createScreenshot(file);
			if (created) {
				out.println("Screenshot saved to " + file.getAbsolutePath());
			} else {
				out.println("Screenshot not created");
			}
		} catch (Exception e) {
			e.printStackTrace(out);
		}
	}

	/**
	 * False when no shell is registered; otherwise the shell's own result.
	 */
	protected boolean createScreenshot(File file) throws Exception {
		KShell shell = getKShellService();
		if (shell == null) {
			return false;
		}
		return shell.createScreenshot(file);
	}

	/**
	 * Dumps IBM J9 threads
	 * @param out 
	 */
	private void dumpStackTraces(PrintStream out) throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {
		// Loads the dump class by name through the system class loader and calls its static
		// JavaDump() reflectively. Throwable is caught, so none of the declared checked exceptions
		// leave the method. The storage path printed is fixed text, not read from the dump.
		try {
			System.out.println("load class com.ibm.jvm.Dump");
			Class clazz = ClassLoader.getSystemClassLoader().loadClass("com.ibm.jvm.Dump");
			Method method = clazz.getMethod("JavaDump");
			System.out.println("run method JavaDump()");
			method.invoke(null);
			System.out.println("Done!");
			out.println("Threads stack dump stored in /dynamic/bjestorage/javadumps");
		} catch (Throwable t) {
			out.println("Cannot make threads stack dump: " + t);
			t.printStackTrace();
		}
	}

	/**
	 * Returns null when the dump class cannot be loaded, so createThreadStackTraceFile can be
	 * called with the result directly.
	 */
	protected Class loadJVMDumpClass() {
		try {
			return ClassLoader.getSystemClassLoader().loadClass("com.ibm.jvm.Dump");
		} catch (Exception t) {
			return null;
		}
	}

	/**
	 * Calls the static no-argument JavaDump with a null receiver. Returns true only when that call
	 * returns normally.
	 */
	protected boolean createThreadStackTraceFile(Class dumpClass) throws Exception {
		if (dumpClass == null) {
			return false;
		}
		Method method = dumpClass.getMethod("JavaDump");
		method.invoke(null);
		return true;
	}

	/**
	 * Dumps java heap
	 * @param out 
	 */
	private void dumpJavaHeap(PrintStream out) {
		// Same reflective route as dumpStackTraces, calling HeapDump() instead. Any Throwable is
		// printed to out.
		try {
			System.out.println("preload so file");

			System.out.println("load class com.ibm.jvm.Dump");
			Class clazz = ClassLoader.getSystemClassLoader().loadClass("com.ibm.jvm.Dump");
			Method method = clazz.getMethod("HeapDump");
			System.out.println("run method HeapDump()");
			method.invoke(null);
			System.out.println("Done!");
			out.println("Java Heap dump stored in /dynamic/bjestorage/javadumps");
		} catch (Throwable t) {
			out.println("Cannot make Java Heap dump: " + t);
			t.printStackTrace();
		}
	}

	/**
	 * Print the current time only
	 * @param out
	 */
	private void currentTime(PrintStream out) {
		// Always prints the real clock. The factored clock from CurrentTime is added only when the
		// factor is above 1.
		out.println("Current time : " + new Date(System.currentTimeMillis()));

		int factor = CurrentTime.getInstance().getTimeFactor();
		if (factor > 1) {
			out.println("<<<< Factor >>>> " + factor);
			out.println("Factor time  : " + new Date(CurrentTime.getInstance().getCurrentTime()));
		}
	}

	/**
	 * To identify a remote panel
	 * @param out 
	 */
	private void indentifyRemotePanel(String[] args, PrintStream out) {
		out.println("not implemented yet.");
	}

	/**
	 * Stops a running KNX file sender and shuts down the GA listener. After this gaListener is
	 * null, so destroy must come after the last GA command.
	 */
	public void destroy() {
		if (knxFileSender != null) {
			knxFileSender.stopRunning();
			knxFileSender = null;
		}
		gaListener.destroy();
		gaListener = null;
	}

	/**
	 * Loads and prints Group Addresses
	 * @param args Group Addresses
	 * @param out Output
	 */
	private void loadFunctions(String[] args, PrintStream out) {
		String[] adds = null;
		try {
			if (args.length > 0) {
				adds = new String[args.length];
				for (int i = 0; i < args.length; i++) {
					int d = -1;
					try {  d = Integer.parseInt(args[i]); }
					catch (Exception e) {	}
					if (d == -1) {
						adds[i] = "knx://" + args[i];
					} else {
						adds[i] = "knx://" + KnxUtil.toString(d); 
					}
				}
			}
		} catch (Exception ex) {
			out.println("Wrong arguments: " + ex);
			return;
		}

		ServiceReference dpRef = bc.getServiceReference(DPProtocolCommunicator.class.getName());
		if (dpRef != null) {
			DPProtocolCommunicator dpCommunicator = (DPProtocolCommunicator) bc.getService(dpRef);

			out.print("Fetching ...");
			long t = System.currentTimeMillis();
			// Timing covers only the loadFunctions call. The address table is printed only when
			// specific addresses were requested; for a full load only the total appears.
			DPFunction[] allFunctions = dpCommunicator.loadFunctions(adds);
			out.println(" Done for: " + (System.currentTimeMillis() - t) + " ms.");
			out.println("Total Number: " + allFunctions.length);
			out.println();

			if (adds != null) {
				out.println("Group Address  Description");
				out.println("-------------------------------------------------------------------------------");
				for (int i = 0; i < allFunctions.length; i++) {
					out.print(allFunctions[i].getAddress());
					PCommandsUtils.printSpaces(out, 15, allFunctions[i].getAddress().length());
					out.println(allFunctions[i].getName());
				}
				out.println();
			}
		} else {
			out.println("DPProtocolCommunicator service not available.");
		}
	}

	/**
	 * Loads binary EIB config from storage/configs folder
	 * @param configType
	 * @param instanceId
	 * @return ConfigNode
	 * @throws Exception
	 */
	protected ConfigNode loadConfigFromBinary(String configType, int instanceId) throws Exception {
		// Returns null when the binary file does not exist. Otherwise its path is logged to
		// System.out and it is deserialized.
		File binFile = getConfigBinaryFile(configType, "" + instanceId);
		if (!binFile.exists()) {
			return null;
		}
		System.out.println("Load " + binFile.getAbsolutePath());

		return deserialize(binFile.getAbsolutePath());
	}

	/**
	 * Checks if binary config exists
	 * @param configType
	 * @param insid
	 * @return
	 */
	protected boolean isConfigBinaryExists(String configType, String insid) {
		return getConfigBinaryFile(configType, insid).exists();
	}

	/**
	 * Returns binary config file path
	 * @param configType
	 * @param insid
	 * @return
	 */
	protected File getConfigBinaryFile(String configType, String insid) {
		// The root comes from mbs.storage.root, default "storage". Example: CP-EIB with instance
		// "-1" gives storage/configs/CP-EIB_-1.bin.
		String storage = System.getProperty("mbs.storage.root", "storage");
		File configsDir = new File(storage, "configs");
		return new File(configsDir, configType + "_" + insid + ".bin");
	}

	/**
	 * Returns all running timers for requested application type
	 * @param args
	 * @param out
	 */
	private void getRunningTimers(String[] args, PrintStream out) {
		// The type is used exactly as typed, with no "CP-" prefix added. Each timer id is printed
		// with its index and its start time from the PeriodicalTimer.
		if (args.length == 0) {
			out.println("Not specified config type");
			return;
		}
		String type = args[0];

		PeriodicalTimer timer = getPeriodicalTimer();
		String[] timers = timer.getRunningTimers(type);
		for (int i = 0; i < timers.length; i++) {
			String timerId = timers[i];
			out.println("[" + i + "] = ' " + timerId + "' will start at " + timer.getStartTime(timerId));
		}
		out.println("Total timers " + timers.length + " for " + type);
	}

	/**
	 * Convert xml to binary config and vice versa.
	 * @param args
	 * @param out
	 * @throws Exception
	 */
	private void convert(String[] args, PrintStream out) throws Exception {
		// Picks the direction from the extension and writes next to the source with the other
		// extension appended: "a.bin" gives "a.bin.xml", and "a.xml" gives "a.xml.bin". A bare
		// file name has a null parent, and File treats a null parent as no parent.
		if (args.length == 0) {
			out.println("Not specified config file");
			return;
		}

		String fromFileName = args[0];
		if (fromFileName.endsWith(".bin")) {
			ConfigNode configNode = deserialize(fromFileName);
			File fromFile = new File(fromFileName);
			File toFile = new File(fromFile.getParent(), fromFile.getName() + ".xml");
			out.println("XML export to: " + toFile);
			xmlExport(configNode, toFile.getAbsolutePath());
		} else if (fromFileName.endsWith(".xml")) {
			ConfigNode configNode = xmlImport(fromFileName);
			File fromFile = new File(fromFileName);
			File toFile = new File(fromFile.getParent(), fromFile.getName() + ".bin");
			out.println("BIN export to: " + toFile);
			saveToFile(toFile, configNode);
		} else {
			out.println("unsupported file: " + fromFileName);
		}
	}

	/**
	 * Saves the config node to file.
	 * 
	 * @param file the file
	 * @param rootNode the root node
	 * @throws Exception
	 */
	protected void saveToFile(File file, ConfigNode rootNode) throws Exception {
		// Writes the node with writeExternal through a 2048-byte buffer. Closing flushes the
		// buffer, and a failure to close is ignored.
		DataOutputStream out = null;
		try {
			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file), 2048));
			rootNode.writeExternal(out);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception fine) {
				}
			}
		}
	}

	/**
	 * Shows dialog 
	 * @param args args[0] can be one of: warn, error
	 * @param out
	 * @throws Exception
	 */
	private void showDialog(String[] args, PrintStream out) throws Exception {
		// With one argument, that argument is the message and a warning is shown. With two,
		// args[0] picks the type (error, err, e, or warn1, warn2, warn, w, w1, w2, any case) and
		// args[1] is the message. Any other type word prints an error and shows nothing. Example:
		// "dlg e Failed" shows an error dialog with "Failed".
		if (args.length == 0) {
			out.println("No message");
			return;
		}
		// 2 = warning, 4 = error
		int type = 2;
		String message = args[0];
		if (args.length > 1) {
			if ("error".equalsIgnoreCase(args[0]) || "err".equalsIgnoreCase(args[0]) || "e".equalsIgnoreCase(args[0])){
				type = 4;
			} else if ("warn1".equalsIgnoreCase(args[0]) || "warn2".equalsIgnoreCase(args[0]) || "warn".equalsIgnoreCase(args[0])
					|| "w".equalsIgnoreCase(args[0]) || "w1".equalsIgnoreCase(args[0]) || "w2".equalsIgnoreCase(args[0])) {
				// do nothing
			} else {
				out.println("Invalid dialog type: " + args[0]);
				return;
			}

			message = args[1];
		}

		// Title and button texts come from the localizer of the CP-SHELL application, instance -1.
		ApplicationLocalizer localizer = getAppManagerService().getApplication("CP-SHELL", -1).getLocalizer();

		DialogInfo dialog = (type == 2) ? new WarningInfo("CP-SHELL", true) : new ErrorInfo("CP-SHELL", true);
		dialog.setTitle(localizer.getLocalizedSystemMessage((type == 2) ? 
				"Message.Title.Warning" : "Message.Title.Error", null));
		dialog.setButtonText(localizer.getLocalizedSystemMessage("Message.OK", null));
		dialog.setMessage(message);
		// The message text is also set as the dialog's app subtype.
		dialog.setAppSubType(message);

		DialogManager.getInstance().showDialog(dialog, false);
	}

	/**
	* Hide wait dialog
	* @param args command arguments
	* @param out
	* @throws Exception
	*/
	private void hideWaitDialog(String[] args, PrintStream out) throws Exception {
		// Reports whether the shell GUI service was present; the hide request itself returns
		// nothing.
		if (hideWaitDialog()) {
			out.println("Hide wait dialog called");
                } else {
			out.println("Hide wait dialog NOT called");
                }
        }

	/**
	* Hide wait cursor.
	* @param args command arguments
	* @param out
	* @throws Exception
	*/
	private void hideWaitCursor(String[] args, PrintStream out) throws Exception {
		// Same as hidewaitdialog, for the wait cursor.
		if (hideWaitCursor()) {
			out.println("Hide wait cursor called");
                } else {
			out.println("Hide wait cursor NOT called");
                }
        }

	/**
         * Hides wait dialog immediately.
         * @return true if hide dialog called or false if not (shellSPI == null)
         * @throws Exception
         */
        protected boolean hideWaitDialog() throws Exception {
		// Final so the Runnable below can capture it. Null means no ShellGUI service, and the
		// method returns false.
		final ShellGUI shellSPI = getShellSPI();
		if (shellSPI == null) {
			return false;
		}

		// invokeAndWait runs the call on the Qt application's thread and blocks until it has
		// finished, so true is returned only after the hide has run.
		QCoreApplication.invokeAndWait(new Runnable() {
			public void run() {
                               shellSPI.immediatelyhideDialog();
			}
		});
		return true;
        }

	/**
        * Hides wait cursor immediately.
        *
        * @return true if hide cursor called or false if not (shellSPI == null)
        * @throws Exception
        */
       protected boolean hideWaitCursor() throws Exception {
               // Same shape as hideWaitDialog: capture the service, return false when it is
               // missing.
               final ShellGUI shellSPI = getShellSPI();
               if (shellSPI == null) {
                       return false;
               }
             
               // Runs on the Qt application's thread and blocks until the cursor call has run.
               QCoreApplication.invokeAndWait(new Runnable() {
                       public void run() {
                              shellSPI.immediatelyhideWaitCursor();
                       }
               });
               return true;
       }

	/**
	* Plays a wav file on a sound channel or stops the playback on it
	* @param args wav file, play time and optional channel, or "-" and optional channel
	* @param out
	*/
	private void aplay(String[] args, PrintStream out) {
		// The factory is cached in a static field on first use and shared by every instance.
		if (soundFactory == null) {
			ServiceReference sRef = bc.getServiceReference(SoundChannelFactory.class.getName());
			if (sRef == null) {
				out.println("Can't get SoundChannelFactory service!");
				return;
			}
			soundFactory = (SoundChannelFactory) bc.getService(sRef);
		}

		// The "-" form stops playback on a channel, "system" by default.
		if (args != null && args.length >= 1 && "-".equals(args[0])) {
			// "aplay - media" stops the media channel; with no channel name, "system" is stopped.
			// The playing and active flags are printed before stopping.
			String chan = (args.length > 1) ? args[1] : "system";
			SoundChannel channel = soundFactory.getChannelInstance(chan);
			out.println("### [" + chan + "] IsPlaying: " + channel.isPlaying() + ", IsActive: " + channel.isActive());
			channel.stopPlaying();
			out.println("### [" + chan + "] stopped.");
			return;
		}

		// The play form needs a file and a play time, with an optional channel, so two or three
		// arguments.
		if (args == null || args.length < 2 || args.length > 3) {
			out.println("Invalid arguments");
			return;
		}

		String wav      = args[0];
		String playT    = args[1];
		String chan     = args.length > 2 ? args[2] : "system";
		int playTime    = Integer.parseInt(playT);

		File f = new File(wav);
		// A file that does not exist as given is looked for in the sounds folder under
		// mbs.cp.static.resources, default "../../../resources". The error shows only that second
		// path.
		if (!f.exists()) {
			//try to play the file from resources root folder
			f = new File(System.getProperty("mbs.cp.static.resources", "../../../resources") + "/sounds/", wav);
			if (!f.exists()) {
				out.println("wav file '" + f.getAbsolutePath() + "' does not exitst!");
				return;
			}
		}
		wav = f.getAbsolutePath();
		SoundChannel channel = soundFactory.getChannelInstance(chan);
		if (channel != null) {
			out.println("### aplay " + wav + ", " + playTime + " on [" + chan + "]");
			// Passes this instance as the callback, so the channel calls playingStopped when
			// playback ends.
			channel.playSoundFile(wav, playTime, this);
		}
	}

	/**
	 * Static switch, false here and not changed in this class. When true, playingStopped prints
	 * the calling stack.
	 */
	static boolean dumpStoppedCb = false;
	/**
	 * Callback from SoundChannel. With the flag off, it does nothing.
	 */
	public void playingStopped() {
		if (dumpStoppedCb) {
			// dump the stack
			System.out.println("### playingStopped() called from:");
			Thread.dumpStack();
		}
	}

	/**
	 * Blocks the thread running executeCommand, so the next console command waits. Zero or a
	 * negative value returns at once without a message.
	 */
	private void sleep(String[] args, PrintStream out) throws InterruptedException{
            if (args != null && args.length == 1){
                String time = args[0];
                int ms = Integer.parseInt(time);
                if (ms > 0) {
                    out.println("# sleeping " + ms + " ms.");
                    Thread.sleep(ms);
                }
            } else {
                out.println("Invalid arguments");
            }
        }

	 /**
	  * A second knx-f while the sender is running stops it and returns, so the command works as a
	  * toggle. Otherwise it reads the whole file into a list of {address, value, timestamp}
	  * triples, then starts a KNXSenderThread with the list and the delay between messages, 1000
	  * ms by default. Blank lines are skipped.
	  */
	 private void sendKNXMessageFile(String[] params, PrintStream out) throws Exception{
            if (knxFileSender != null && knxFileSender.isRunning()) {
                out.println("Currently running. Stop it");
                knxFileSender.stopRunning();
                return;
            }
            if (params == null || params.length < 1) {
                throw new Exception("missing arguments");
            }
            final String filename = params[0];
            long timeout          = 1000; // 1 sec default.
            if (params.length >= 2) {
                try {
                    timeout = Long.parseLong(params[1]);
                } catch(Exception e) {
                    throw new Exception("incorrect timeout argument");
                }
            }

            File file = new File(filename);
            if (!file.exists()) {
                throw new Exception("file does not exist: " + file.getAbsolutePath());
            }

            out.println("Parsing KNX messages from file: " + file.getAbsolutePath());

            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line = null;
            List commands = new ArrayList();
            try {
                while((line = in.readLine()) != null){
                    if (line.trim().length() == 0){
                        continue;
                    }

                    // Example: "1/2/3#1#500" gives {"1/2/3", "1", "500"}, and "1/2/3#1" gives the
                    // timestamp "-1". A line with a single token makes the second nextToken throw
                    // NoSuchElementException, and the sender is not started.
                    StringTokenizer st = new StringTokenizer(line, "#");
                    String knx         = st.nextToken();
                    String value       = st.nextToken();
                    String timestamp   = st.hasMoreTokens() ? st.nextToken() : "-1";

                    commands.add(new String[]{knx, value, timestamp});
                }
            } finally {
                try {
                    in.close();
                } catch (Exception fine) {
                }
            }
            // The list is built before the thread starts, so the file is closed while messages are
            // still being sent.
            knxFileSender = new KNXSenderThread(this, commands, out, timeout);
            knxFileSender.startRunning();
        }

	 protected boolean sendKNXMessage(String address, String value) throws Exception{
            byte[] data = (byte[]) ConfigUtils.createPropertyValue(value, "byte[]");
            if (data != null) {
                System.out.println("[" + new Date() + "] " + address + "=" + value);
                Activator.eibComm.sendGroupValueWrite(address, data, 3, "config-tool", null);
                return true;
            } else {
                return false;
            }
        }

	/**
	 * Parses the intensity percent and sends it to the AtmelHandler when one is registered. The
	 * success line is printed either way. The first successful call also subscribes to proximity
	 * events. Any exception inside, including one from the subscription, is replaced by "incorrect
	 * value argument".
	 */
	private void proximity(String[] params, PrintStream out) throws Exception {
		if (params != null && params.length >= 1) {
			int value = 0;
			try {
				value = Integer.parseInt(params[0]);
				AtmelHandler atmel = getAtmelService();
				if (atmel != null) {
					atmel.setProximitySensorValue(value);
				}
				out.println("Proximity intensity set to " + value + "%");

				if (pEvents == null) {
					proximityEvents(out);
				}
			} catch (Exception e){
				throw new Exception("incorrect value argument");
			}
		} else {
			throw new Exception("missing value argument");
		}
	}

	/**
	 * Registration of the proximity event handler. proximity subscribes only while this is null,
	 * so the unsubscribe branch below is never reached from proximity.
	 */
	ServiceRegistration pEvents  = null;
	/**
	 * Toggles a handler for the com/bje/proximity topic. Each event is printed to the stream of
	 * the subscribing call.
	 */
	private void proximityEvents(final PrintStream out) throws Exception {
		if (pEvents == null) {
			EventHandler eh = new EventHandler() {
				public void handleEvent(Event ev) {
					String val = (String)ev.getProperty("value");
					out.println("### Received event: " + ev.getTopic() + " : " + val);
					if ("1".equals(val)) {
						try {
							// An event whose value is "1" simulates a tap: press at (0,0), then
							// release at (1,0). Failures are ignored so the sound still plays.
							mousePress(new String[]{"0", "0"}, out);
							mouseRelease(new String[]{"1", "0"}, out);
						} catch (Exception e){
						}
						// Plays the named file with play time 700 on the default system channel,
						// using the resources fallback in aplay.
						String[] aplay_cmd = new String[]{"01_notice_master_stereo.wav", "700"};
						aplay(aplay_cmd, out);
					}
				}
			};
			pEvents = registerEventHandler(eh, "com/bje/proximity");

			out.println("Subscribed for proximity events.");
		} else {
			pEvents.unregister();
			out.println("Unsubscribed for proximity events.");
			pEvents = null;
		}
	}

        /**
         * Parses the arguments shared by the config and state commands: config type, optional
         * instance id, then "-t tree" and "-f file" when asked for. Whatever is left goes into
         * args for the caller.
         */
        private final class Params {

        	/**
        	 * Upper-cased and always starting with "CP-". Null when parsing failed.
        	 */
        	String configType;
        	/**
        	 * -1 when no numeric id follows the type, or when parsing failed.
        	 */
        	int instanceId;
        	/**
        	 * Path segments from the "-t" value, split by ConfigUtils.pathToTree. Stays null when
        	 * no tree was asked for.
        	 */
        	String[] tree;
        	String fileName;
        	/**
        	 * Arguments left after the parsed parts. After an error, this is the original array.
        	 */
        	String[] args;

        	/**
        	 * Callers must check this first. It is true only when parsing reached the end.
        	 */
        	boolean isOk;

        	/**
        	 * Consumes arguments from left to right with count as the cursor. An error sets
        	 * errorMsg and returns early; finally then resets the fields and prints the message.
        	 * Trace of "eib 1 -f x.xml" with plusFile: type CP-EIB, id 1, count 2, the -f check
        	 * passes, fileName "x.xml", count 4, args empty.
        	 */
        	Params(String[] fArgs, PrintStream out, boolean plusTree, boolean plusFile) {
        		String errorMsg = null;
        		try {
        			int count = 0;
        			final int length = fArgs.length;

        			if (length == 0) {
        				errorMsg = "The configType is missing!";
        				return;
        			}

        			if (length >= 1) {
        				// "eib" and "cp-eib" both become "CP-EIB".
        				configType = fArgs[count];
        				configType = configType.toUpperCase();
        				if (!configType.startsWith("CP-")) {
        					configType = "CP-" + configType;
        				}
        				count++;
        			}

        			instanceId = -1;
        			if (length >= 2) {
        				try {
        					// A non-numeric second argument keeps count where it is, so it becomes
        					// the next token. "tree welcome false" gives id -1 and args {"false"}.
        					instanceId = Integer.parseInt(fArgs[count]);
        					count++;
        				} catch (NumberFormatException e) {
        				}
        			}

        			if (plusTree) {
        				// Both the option and its value must remain. With count 2 and length 3, 3
        				// >= 3 fails.
        				if (count + 1 >= length) {
        					errorMsg = "The \"-t\" option or the tree are missing!";
        					return;
        				}

        				if (!fArgs[count].equalsIgnoreCase("-t")) {
        					errorMsg = "The \"-t\" option is missing!";
        					return;
        				}

        				count++;
        				tree = ConfigUtils.pathToTree(fArgs[count++]);
        			}

        			if (plusFile) {
        				if (count + 1 >= length) {
        					errorMsg = "The \"-f\" option or the file are missing!";
        					return;
        				}

        				if (!fArgs[count].equalsIgnoreCase("-f")) {
        					errorMsg = "The \"-f\" option is missing!";
        					return;
        				}

        				count++;
        				fileName = fArgs[count++];
        			}

        			// Everything after the parsed parts, possibly an empty array.
        			args = new String[length - count];
        			System.arraycopy(fArgs, count, args, 0, args.length);

        			isOk = true;
        		} finally {
        			// An early return with an error message ends up here. The partly parsed fields
        			// are cleared so no caller acts on half a parse.
        			if (errorMsg != null) {
        				configType = null;
        				instanceId = -1;
        				if (plusTree) {
        					tree = new String[0];
        				}
        				if (plusFile) {
        					fileName = null;
        				}
        				args = fArgs;

        				isOk = false;

        				out.println(errorMsg);
        			}
        		}
        	}

        	/**
        	 * Form without tree or file, used by the commands that take only type and id.
        	 */
        	Params(String[] fArgs, PrintStream out) {
        		this(fArgs, out, false, false);
        	}
        }
}
