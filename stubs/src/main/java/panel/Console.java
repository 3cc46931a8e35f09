/*
 * Stand-in for the panel platform: the console (ParserService). A line is "group.command args";
 * double-quoted words keep their spaces. The host's own lines: "help <group>", "gc", "info.mem",
 * "mobile.event <type> <deviceId>" and "proximity.event <value>", which posts the proximity
 * sensor's com/bje/proximity event with its String value.
 */
package panel;

import com.prosyst.util.parser.ParserService;
import com.prosyst.util.pcommands.CommandInfo;
import com.prosyst.util.pcommands.PluggableCommands;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class Console implements ParserService {

	private PrintStream out = System.out;

	public synchronized void setOutputStream(OutputStream stream) {
		out = (stream instanceof PrintStream) ? (PrintStream) stream : new PrintStream(stream, true);
	}

	public void parseCommand(String line) {
		PrintStream out = this.out;
		String[] words = split(line);
		if (words.length == 0) {
			return;
		}
		String[] args = new String[words.length - 1];
		System.arraycopy(words, 1, args, 0, args.length);
		try {
			if (words[0].equals("help")) {
				help(args, out);
			} else if (words[0].equals("gc")) {
				Runtime rt = Runtime.getRuntime();
				rt.gc();
				out.println("Used memory is: " + (rt.totalMemory() - rt.freeMemory()) / 1024);
			} else if (words[0].equals("info.mem")) {
				Runtime rt = Runtime.getRuntime();
				out.println("Used " + (rt.totalMemory() - rt.freeMemory()) / 1024);
				out.println("Total " + rt.totalMemory() / 1024);
				out.println("Free " + rt.freeMemory() / 1024);
			} else if (words[0].equals("mobile.event")) {
				if (args.length != 2) {
					out.println("usage: mobile.event <type> <deviceId>");
				} else {
					Mobile.instance.fire(Integer.parseInt(args[0]), args[1]);
				}
			} else if (words[0].equals("proximity.event")) {
				if (args.length != 1) {
					out.println("usage: proximity.event <value>");
				} else {
					Hashtable props = new Hashtable();
					props.put("value", args[0]);
					Launcher.post("com/bje/proximity", props);
				}
			} else {
				int dot = words[0].indexOf('.');
				PluggableCommands group = dot > 0 ? findGroup(words[0].substring(0, dot)) : null;
				if (group == null) {
					out.println("Unknown command: " + words[0]);
				} else {
					group.executeCommand(words[0].substring(dot + 1), args, out);
				}
			}
		} catch (Exception e) {
			e.printStackTrace(out);
		}
	}

	private void help(String[] args, PrintStream out) {
		PluggableCommands group = args.length > 0 ? findGroup(args[0]) : null;
		if (group == null) {
			out.println("usage: help <group>");
			return;
		}
		out.println(group.getGroupName() + " - " + group.getGroupHelpMessage());
		CommandInfo[] infos = group.getCommandsInfo();
		for (int i = 0; i < infos.length; i++) {
			StringBuffer names = new StringBuffer();
			String[] n = infos[i].getNames();
			for (int j = 0; j < n.length; j++) {
				names.append(j == 0 ? "" : "|").append(n[j]);
			}
			out.println("  " + names + " - " + infos[i].getHelp());
			String[] params = infos[i].getParams();
			for (int j = 0; j + 1 < params.length; j += 2) {
				out.println("      " + params[j] + "  " + params[j + 1]);
			}
		}
	}

	private PluggableCommands findGroup(String name) {
		BundleContext bc = Launcher.context;
		try {
			ServiceReference[] refs = bc.getServiceReferences(PluggableCommands.class.getName(), "(group=" + name + ")");
			if (refs != null) {
				return (PluggableCommands) bc.getService(refs[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/** words split at spaces; a double-quoted part keeps its spaces */
	static String[] split(String line) {
		Vector words = new Vector();
		StringBuffer word = null;
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"') {
				quoted = !quoted;
				if (word == null) {
					word = new StringBuffer();
				}
			} else if (c == ' ' && !quoted) {
				if (word != null) {
					words.addElement(word.toString());
					word = null;
				}
			} else {
				if (word == null) {
					word = new StringBuffer();
				}
				word.append(c);
			}
		}
		if (word != null) {
			words.addElement(word.toString());
		}
		return (String[]) words.toArray(new String[words.size()]);
	}
}
