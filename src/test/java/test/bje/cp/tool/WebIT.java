/*
 * Drives the /config and /logic pages of the started host through PanelHost.http, which retries
 * until a path answers 200. The events log on /config is switched by numbered listeners with
 * action=add, remove and clear, and send posts an event through the page's form. Tests that add a
 * listener or change a system property undo it in finally, because all test classes share one
 * host. Asynchronous results, such as a KNX write reaching the log, are found by fetching the page
 * again until they show.
 */
package test.bje.cp.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The /config and /logic pages, the events log, the mobile device events and the
 * stylesheet, over HTTP against the started host.
 */
public class WebIT {

	/** sends an event through the form of /config; props are key=value lines */
	static String send(String topic, String props) throws Exception {
		// Both topic and props are URL-encoded, so the newlines that separate the props and any &
		// in them reach the server intact.
		return PanelHost.http("/config", "action=post&mode=send&topic=" + URLEncoder.encode(topic, "UTF-8")
				+ "&props=" + URLEncoder.encode(props, "UTF-8"));
	}

	@Test
	public void eventsLogShowsSentEventsAndDeletesOne() throws Exception {
		// Listener 2 logs config events, which appear under the Config label.
		PanelHost.http("/config?action=add&listener=2");
		try {
			String page = send("com/bje/config/web", "configType=CP-WEB\ninstanceId=7");
			assertTrue(page, page.indexOf("Sent com/bje/config/web") != -1);
			// Takes the event id from the delete link of the logged CP-WEB 7 row.
			Matcher m = Pattern.compile("<td>Config</td><td>CP-WEB 7</td><td><a href=\"/config\\?action=delete&id=(\\d+)").matcher(page);
			assertTrue(page, m.find());
			page = PanelHost.http("/config?action=delete&id=" + m.group(1));
			assertTrue(page, page.indexOf("Event " + m.group(1) + " deleted") != -1);
			assertTrue(page, page.indexOf("CP-WEB 7") == -1);
			// A second delete of the same id finds nothing and says so.
			page = PanelHost.http("/config?action=delete&id=" + m.group(1));
			assertTrue(page, page.indexOf("No event " + m.group(1)) != -1);
		} finally {
			PanelHost.http("/config?action=remove&listener=2");
		}
	}

	@Test
	public void listenersFollowAddAndRemoveAndTheKnxPropertyIsRestored() throws Exception {
		String old = System.getProperty("com.bje.knxsent");
		// Setting the property false first shows that adding listener 3 switches it to true and
		// removing it switches it back.
		System.setProperty("com.bje.knxsent", "false");
		try {
			String page = PanelHost.http("/config?action=add&listener=3");
			assertTrue(page.indexOf("<td>KNX</td><td>yes</td>") != -1);
			assertEquals("true", System.getProperty("com.bje.knxsent"));
			PanelHost.run("bje.ga 1/1/0 -value 1");
			// The KNX write reaches the log asynchronously, so the page is fetched again up to 50
			// times.
			for (int i = 0; page.indexOf("<td>KNX</td><td>1/1/0&nbsp;&nbsp;{1}</td>") == -1 && i < 50; i++) {
				Thread.sleep(100);
				page = PanelHost.http("/config");
			}
			assertTrue(page, page.indexOf("<td>KNX</td><td>1/1/0&nbsp;&nbsp;{1}</td>") != -1);
			page = PanelHost.http("/config?action=remove&listener=3");
			assertTrue(page.indexOf("<td>KNX</td><td>no</td>") != -1);
			assertEquals("false", System.getProperty("com.bje.knxsent"));

			PanelHost.http("/config?action=add&listener=5");
			// While listener 5 is on, settings events are logged; once it is removed, web2 must
			// not appear.
			assertTrue(send("com/bje/settings/web1", "").indexOf("<td>Settings</td><td>com/bje/settings/web1</td>") != -1);
			PanelHost.http("/config?action=remove&listener=5");
			assertTrue(send("com/bje/settings/web2", "").indexOf("com/bje/settings/web2</td>") == -1);
		} finally {
			// Clears both listeners, then restores the property as it was before the test,
			// removing it if it was unset.
			PanelHost.http("/config?action=clear&listener=5");
			PanelHost.http("/config?action=clear&listener=3");
			if (old == null) {
				System.clearProperty("com.bje.knxsent");
			} else {
				System.setProperty("com.bje.knxsent", old);
			}
		}
	}

	@Test
	public void configPageShowsPanelInfoAndAnswersBadTopics() throws Exception {
		String page = PanelHost.http("/config");
		// The IP and firmware shown must equal what CPInfo loads.
		assertTrue(page, page.indexOf("<td>IP</td><td>" + CPInfo.loadNetworkData().getProperty("IP") + "</td>") != -1);
		assertTrue(page, page.indexOf("<td>Firmware</td><td>" + CPInfo.loadVersionData().getProperty("Firmware") + "</td>") != -1);
		assertTrue(page, page.indexOf("<td>Always</td><td>CP-SHELL</td><td>-1</td>") != -1);
		assertTrue(page, Pattern.compile("used \\d+, total \\d+, free \\d+").matcher(page).find());
		// An empty topic and a topic with an empty segment are refused with different messages.
		assertTrue(page, send("", "").indexOf("ERROR topic: empty topic") != -1);
		assertTrue(page, send("com//bje", "").indexOf("ERROR topic: invalid topic") != -1);
	}

	@Test
	public void mobileDeviceEventsShowNewestFirst() throws Exception {
		// Event types 0 and 1 print as CONNECTED and DISCONNECTED.
		PanelHost.run("mobile.event 0 webPhone1");
		PanelHost.run("mobile.event 1 webPhone2");
		String page = PanelHost.http("/config");
		int first = page.indexOf("CONNECTED webPhone1");
		assertTrue(page, first != -1);
		// The later event appears above the earlier one.
		assertTrue(page, page.indexOf("DISCONNECTED webPhone2") < first);
	}

	@Test
	public void logicPageListsServicesAndTimers() throws Exception {
		String page = PanelHost.http("/logic");
		// Each logic service must show as available; any "not available" fails the test.
		assertTrue(page, page.indexOf("<td>RuleManipulator</td><td>available</td>") != -1);
		assertTrue(page, page.indexOf("not available") == -1);
		page = PanelHost.http("/logic?type=CP-TPRG");
		// Each running timer shows its start date and a 06:30:00 time.
		assertTrue(page, Pattern.compile("<td>CP-TPRG_1_morning</td><td>[-0-9]+ 06:30:00</td>").matcher(page).find());
	}

	@Test
	public void stylesheetIsServedAndLinked() throws Exception {
		// The page links the stylesheet, and the same path serves its text.
		assertTrue(PanelHost.http("/config").indexOf("href=\"/config/res/style.css\"") != -1);
		assertTrue(PanelHost.http("/config/res/style.css").indexOf("body {") != -1);
	}
}
