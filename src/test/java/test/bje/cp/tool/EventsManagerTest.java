/*
 * Unit tests of EventsManager built without a bundle context. Events are delivered directly
 * through handleEvent and read back as a joined string of their info texts. The lock test holds
 * the manager's own monitor from the test thread to show that delivery waits on it.
 */
package test.bje.cp.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;

import org.junit.Test;
import org.osgi.service.event.Event;

/**
 * The rules of the events log: clear by type, the sort choices, and one lock for its changes.
 */
public class EventsManagerTest {

	private static String infos(ArrayList events) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < events.size(); i++) {
			sb.append(((EventInfo) events.get(i)).getInfo()).append(';');
		}
		return sb.toString();
	}

	/**
	 * Feeds three events: a config event (info "CP-B 1"), a settings event with no properties
	 * (info is its topic) and an update event (info "Update started"). The list keeps them newest
	 * first.
	 */
	private static EventsManager manager() {
		EventsManager m = new EventsManager(null);
		Dictionary p = new Hashtable();
		p.put("configType", "CP-B");
		p.put("instanceId", new Integer(1));
		m.handleEvent(new Event("com/bje/config/x", p));
		m.handleEvent(new Event("com/bje/settings/a", (Dictionary) null));
		p = new Hashtable();
		p.put("id", new Integer(1));
		m.handleEvent(new Event("com/bje/update", p));
		return m;
	}

	@Test
	public void sortChoices() throws Exception {
		EventsManager m = manager();
		// Sort 2 orders by type and sort 3 by info. Info sorting is case-sensitive: "CP-B 1" ('C'
		// 67) comes before "Update started" ('U' 85), which comes before "com/..." ('c' 99).
		assertEquals("Update started;com/bje/settings/a;CP-B 1;", infos(m.getEvents(-1, -1)));
		assertEquals("Update started;CP-B 1;com/bje/settings/a;", infos(m.getEvents(-1, 2)));
		assertEquals("CP-B 1;Update started;com/bje/settings/a;", infos(m.getEvents(-1, 3)));
		assertEquals("com/bje/settings/a;", infos(m.getEvents(5, -1)));
		// date sort, newest first, with the newest 3 * 2^30 ms (about 37 days) after the others
		ArrayList events = m.getEvents(-1, -1);
		// Times go in list order: update 0, settings 1, config 3 << 30 = 3221225472 ms. That last
		// value is above Integer.MAX_VALUE 2147483647, so the date order relies on comparing the
		// full long values.
		long[] times = { 0, 1, 3L << 30 };
		// timestamp is private to EventInfo, so reflection sets it directly.
		Field timestamp = EventInfo.class.getDeclaredField("timestamp");
		timestamp.setAccessible(true);
		for (int i = 0; i < events.size(); i++) {
			timestamp.setLong(events.get(i), times[i]);
		}
		assertEquals("CP-B 1;com/bje/settings/a;Update started;", infos(m.getEvents(-1, 1)));
	}

	@Test
	public void clearByTypeKeepsTheOthers() {
		EventsManager m = manager();
		// Clearing type 2 removes only the config event; -1 then removes all.
		m.clearEvents((byte) 2);
		assertEquals("Update started;com/bje/settings/a;", infos(m.getEvents(-1, -1)));
		m.clearEvents((byte) -1);
		assertEquals("", infos(m.getEvents(-1, -1)));
	}

	@Test
	public void deliveryWaitsForTheLockThatClearHolds() throws Exception {
		final EventsManager m = manager();
		Thread delivery = new Thread() {
			public void run() {
				m.handleEvent(new Event("com/bje/settings/b", (Dictionary) null));
			}
		};
		// the lock that clearEvents and deleteEvent take
		synchronized (m) {
			// Still alive after 300 ms shows handleEvent is blocked on this monitor. After release
			// it finishes and its event lands at the front.
			delivery.start();
			delivery.join(300);
			assertTrue(delivery.isAlive());
		}
		delivery.join();
		assertEquals("com/bje/settings/b;Update started;com/bje/settings/a;CP-B 1;", infos(m.getEvents(-1, -1)));
	}
}
