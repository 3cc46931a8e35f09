/*
 * Checks the bje command group through both the console and the OSGi service registry. help must
 * name every command that the registered PluggableCommands service reports, and list and gcmem
 * must answer. Stopping the bundle must remove the group until it is started again, after which
 * the console and the /config page come back.
 */
package test.bje.cp.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prosyst.util.pcommands.CommandInfo;
import com.prosyst.util.pcommands.PluggableCommands;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The bundle starts in the host, answers its console group and stops cleanly.
 */
public class StartIT {

	@Test
	public void helpListsEveryCommandOfTheGroup() throws Exception {
		String help = PanelHost.run("help bje");
		assertTrue(help, help.startsWith("bje - " + ConfigTool.HELP));
		BundleContext bc = PanelHost.get().getTool().getBundleContext();
		// The command service of the group is found with the filter group=bje; only the first
		// reference is used.
		ServiceReference[] refs = bc.getServiceReferences(PluggableCommands.class.getName(), "(group=bje)");
		CommandInfo[] infos = ((PluggableCommands) bc.getService(refs[0])).getCommandsInfo();
		// The group must hold more than 60 commands.
		assertTrue(infos.length > 60);
		for (int i = 0; i < infos.length; i++) {
			// Each command's first name must appear in the help text after two spaces.
			assertTrue(infos[i].getNames()[0], help.indexOf("  " + infos[i].getNames()[0]) != -1);
		}
	}

	@Test
	public void listAnswersThroughTheConsole() throws Exception {
		String out = PanelHost.run("bje.list");
		assertTrue(out, out.indexOf("Aplications [") != -1);
		assertTrue(out, out.indexOf("Services [") != -1);
	}

	@Test
	public void hostMemoryLinesAreWhatTheToolParses() throws Exception {
		String out = PanelHost.run("bje.gcmem").trim();
		// gcmem prints one integer and nothing else, which must be positive.
		assertTrue(out, Integer.parseInt(out) > 0);
	}

	@Test
	public void stopUnregistersTheGroupAndStartRegistersItAgain() throws Exception {
		Bundle tool = PanelHost.get().getTool();
		tool.stop();
		try {
			// A stopped bundle is RESOLVED, and the console no longer knows its commands.
			assertEquals(Bundle.RESOLVED, tool.getState());
			assertTrue(PanelHost.run("bje.list").startsWith("Unknown command"));
		} finally {
			// Restarted in finally because the other tests share this host and need the bundle
			// running.
			tool.start();
		}
		assertTrue(PanelHost.run("bje.list").indexOf("Services [") != -1);
		// http retries until /config is registered again after the restart.
		assertTrue(PanelHost.http("/config").indexOf("<html") != -1);
	}
}
