/*
 * Runs the bje console commands on a shared host and checks what they print. The commands cover
 * listing and filtering group addresses, writing values, watching and listening, playing a KNX
 * message file, and reloading the functions after an update event. setUp first polls until the six
 * group addresses are loaded, then points System.out at a buffer, so that prints made later from
 * other threads can be polled with waitFor. tearDown puts the old stream back. play waits for any
 * earlier playback thread to end before it starts a file, because a knx-f call during a playback
 * stops that playback instead.
 */
package test.bje.cp.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * KNX group addresses and KNX file playback on the stand-in bus, and the reload of
 * the functions on com/bje/update id 2.
 */
public class KnxIT {

	/**
	 * The stream that was System.out before setUp replaced it; tearDown restores it so later test
	 * classes print normally.
	 */
	private PrintStream before;
	/**
	 * JUnit makes a new instance for each test method, so every test starts with an empty buffer.
	 */
	private ByteArrayOutputStream seen = new ByteArrayOutputStream();

	/** waits for the functions; the asynchronous prints of the test's span land in seen */
	@Before
	public void setUp() throws Exception {
		// Polls every 100 ms and fails after 50 tries, about 5 s, because the functions load in
		// the background after the host starts.
		for (int i = 0; PanelHost.run("bje.ga").indexOf("Found 6 group addresses.") == -1; i++) {
			assertTrue(i < 50);
			Thread.sleep(100);
		}
		// The redirect comes after the wait, so the polling output of bje.ga never lands in seen.
		before = System.out;
		// With autoflush on, each println reaches seen at once, so waitFor sees text as soon as it
		// is printed.
		System.setOut(new PrintStream(seen, true));
	}

	@After
	public void tearDown() {
		System.setOut(before);
	}

	/**
	 * Polls the captured output every 100 ms for up to 50 tries; the failure message carries the
	 * whole buffer to show what was printed instead.
	 */
	private void waitFor(String text) throws Exception {
		for (int i = 0; seen.toString().indexOf(text) == -1; i++) {
			assertTrue(text + " not in " + seen, i < 50);
			Thread.sleep(100);
		}
	}

	/** waits up to 2 s for the end of the KNX file playback */
	private static void waitPlayed() throws Exception {
		// 20 checks 100 ms apart give the 2 s limit; playback counts as running while any live
		// thread is named KNXSenderThread.
		for (int i = 0; i < 20; i++) {
			Iterator it = Thread.getAllStackTraces().keySet().iterator();
			boolean playing = false;
			while (it.hasNext()) {
				// The OR keeps the flag set once one matching thread has been seen, whatever the
				// later threads are.
				playing |= ((Thread) it.next()).getName().equals("KNXSenderThread");
			}
			if (!playing) {
				return;
			}
			Thread.sleep(100);
		}
		// Reached only when a sender thread was still alive at all 20 checks.
		assertTrue("still playing", false);
	}

	private static String play(String lines) throws Exception {
		File f = File.createTempFile("knx", ".txt");
		FileWriter w = new FileWriter(f);
		w.write(lines);
		w.close();
		// Waiting here matters because knx-f called during a playback stops it and does not play
		// the new file.
		waitPlayed();
		// The trailing 10 is the wait the tests then see for a line without a usable timestamp, as
		// the " [2/4] wait: 10" check shows.
		return PanelHost.run("bje.knx-f " + f + " 10");
	}

	@Test
	public void gaListsFiltersAndShowsOne() throws Exception {
		String all = PanelHost.run("bje.ga");
		assertTrue(all, all.indexOf("GA: knx://2/1/0, [type:9 - 2byte float], (Living room temperature), bytes=[ ") != -1);
		// The star stands for the first part only, so exactly 1/1/0 and 2/1/0 match.
		String some = PanelHost.run("bje.ga */1/0");
		assertTrue(some, some.indexOf("knx://1/1/0") != -1 && some.indexOf("knx://2/1/0") != -1 && some.indexOf("Found 2 group") != -1);
		assertTrue(PanelHost.run("bje.ga 1/2/*").indexOf("Found 2 group addresses.") != -1);
		String one = PanelHost.run("bje.ga 3/0/7");
		// A single exact address prints just its own line, with no "Found" count after it.
		assertTrue(one, one.startsWith("GA: knx://3/0/7, [type:7 - 2byte signed], (Door counter), bytes=[ ") && one.indexOf("Found") == -1);
		assertEquals("No such GA: 9/9/9", PanelHost.run("bje.ga 9/9/9").trim());
	}

	@Test
	public void valueShowsTheTypesAndWritesTheBus() throws Exception {
		String types = PanelHost.run("bje.ga 2/1/0 -value");
		assertTrue(types, types.indexOf("javatype is: class java.lang.Float") != -1 && types.indexOf("datatype is: 9 - 2byte float") != -1);
		PanelHost.run("bje.ga 2/1/0 -value -30.5");
		// KNX type 9 stores 0.01 × mantissa × 2^exponent. -30.5 is -3050 hundredths, which equals
		// -1525 × 2, so the exponent is 1. With the sign bit and the 12-bit mantissa 0xA0B, the
		// bytes are 8A 0B.
		assertTrue(PanelHost.run("bje.ga 2/1/0").indexOf("bytes=[ 8A 0B ], value=-30.5") != -1);
		// 40000 is above 32767, the largest 2-byte signed value, so the write is refused.
		assertTrue(PanelHost.run("bje.ga 3/0/7 -value 40000").indexOf("Cannot argument string: 40000") != -1);
	}

	@Test
	public void watchKeepsTheBusWritesAsHistory() throws Exception {
		// -watch starts one watch for every address matching the filter; the check looks only for
		// the line of 1/2/4.
		assertTrue(PanelHost.run("bje.ga 1/2/* -watch").indexOf("start watching for GA: knx://1/2/4") != -1);
		try {
			// 1 rides in the frame's short data, 200 in its long data
			play("1/2/3#1\n1/2/4#{200}\n");
			// 200 is C8 in the byte list, and the date shows the event went into the watched
			// history.
			waitFor("(Kitchen dimmer), bytes=[ C8 ], value=200, date=");
			String h = PanelHost.run("bje.ga 1/2/* -history");
			// The history gives a count line for each address, then its events; the single bit 1
			// prints as bytes 01 and value=true.
			assertTrue(h, h.indexOf("(Kitchen light) total events: 1\nGA: knx://1/2/3 [1 - bit1], (Kitchen light), bytes=[ 01 ], value=true, date=") != -1);
			assertTrue(h, h.indexOf("(Kitchen dimmer) total events: 1\n") != -1);
		} finally {
			// Stopping the watches in finally keeps them from leaking into other tests on the
			// shared host.
			PanelHost.run("bje.ga 1/2/* -nowatch");
		}
		assertTrue(PanelHost.run("bje.ga 1/2/3 -history").indexOf("is not being watched") != -1);
	}

	@Test
	public void listenPrintsTheFramesOfOthers() throws Exception {
		// Listening prints the frames seen on the bus; the check below requires that value 7,
		// written through the console, is never printed, while 9, played from the file, is.
		assertTrue(PanelHost.run("bje.ga 1/2/* -listen").indexOf("start listening for 1/2/*") != -1);
		try {
			PanelHost.run("bje.ga 1/2/4 -value 7");
			play("1/2/4#{9}\n");
			waitFor("(Kitchen dimmer), bytes=[ 09 ], value=9, date=");
			assertTrue(seen.toString().indexOf("value=7, date=") == -1);
		} finally {
			// The stop is asserted inside finally, so a failed unlisten is reported even after the
			// body passed.
			assertTrue(PanelHost.run("bje.ga 1/2/* -unlisten").indexOf("stop listening for 1/2/*") != -1);
		}
	}

	@Test
	public void whereNamesTheConfigsHoldingTheGA() throws Exception {
		String out = PanelHost.run("bje.ga 1/2/* -where");
		// For each address, -where prints the config type and instance, here CP-EIB -1, then the
		// data point and property that hold it.
		assertTrue(out, out.indexOf("(Kitchen light)\n CP-EIB -1\n   DP0,$ADDR0 = knx://1/2/3\nUsage of GA knx://1/2/4 ") != -1);
	}

	@Test
	public void searchShowsTheMatches() throws Exception {
		// KITCHEN finds names written "Kitchen", so the search ignores case; the Hall entries must
		// not match.
		String out = PanelHost.run("bje.ga * -search KITCHEN");
		assertTrue(out, out.indexOf("(Kitchen light)") != -1 && out.indexOf("(Kitchen dimmer)") != -1 && out.indexOf("(Hall") == -1);
		// The search text can also match the type description, here "float".
		assertTrue(PanelHost.run("bje.ga 2/1/0 -search float").indexOf("(Living room temperature), bytes=") != -1);
		assertEquals("Required search parameter", PanelHost.run("bje.ga 1/2/* -search").trim());
	}

	@Test
	public void loadfunPrintsTheFetchedFunctions() throws Exception {
		assertTrue(PanelHost.run("bje.loadfun").indexOf("Total Number: 6") != -1);
		String out = PanelHost.run("bje.lf 1/2/3 2306");
		assertTrue(out, out.indexOf("Total Number: 2") != -1 && out.indexOf("knx://1/2/3    Kitchen light") != -1 && out.indexOf("knx://1/1/2    Hall dimmer") != -1);
	}

	@Test
	public void knxFilePlaysWithItsDelaysAndASecondCallStopsIt() throws Exception {
		// The lines are address#{bytes}#time. The first line's time 0 is the base. The second line
		// has no time and waits the 10. The third waits 900 - 0 = 900. The fourth waits 3900 - 900
		// = 3000, printed as 3sec.
		assertTrue(play("3/0/7#{1, 0}#0\n3/0/7#{3, 0}\n3/0/7#{4, 0}#900\n3/0/7#{2, 0}#3900\n").indexOf("Parsing KNX messages from file") != -1);
		waitFor(" [4/4] wait: 3sec");
		assertTrue(seen.toString(), seen.toString().indexOf(" [2/4] wait: 10\n") != -1 && seen.toString().indexOf(" [3/4] wait: 900\n") != -1);
		// During the 3 s wait the third line has been sent: bytes 04 00 read as 1024.
		assertTrue(PanelHost.run("bje.ga 3/0/7").indexOf("bytes=[ 04 00 ], value=1024") != -1);
		// Any second knx-f call during playback stops it; the argument x is never read as a file
		// here.
		assertTrue(PanelHost.run("bje.knx-f x").indexOf("Currently running. Stop it") != -1);
		waitPlayed();
		// The fourth line, {2, 0}, was never sent, so the value is still 1024 after the stop.
		assertTrue(PanelHost.run("bje.ga 3/0/7").indexOf("value=1024") != -1);
		// With no playback running, x is treated as a file name.
		assertTrue(PanelHost.run("bje.knx-f x").indexOf("file does not exist") != -1);
		// a first line without a timestamp gives no base: the next timed line waits the timeout
		play("3/0/7#{5, 0}\n3/0/7#{6, 0}#1000\n");
		waitFor(" [2/2] wait: 10\n");
	}

	@Test
	public void updateTwoReloadsTheFunctionsAndClearsTheHistories() throws Exception {
		// A watched address, so the clearing of histories can be seen below.
		PanelHost.run("bje.ga 2/1/0 -watch");
		BundleContext bc = PanelHost.get().getTool().getBundleContext();
		Dictionary props = new Hashtable();
		// The update event carries id 2.
		props.put("id", new Integer(2));
		((EventAdmin) bc.getService(bc.getServiceReference(EventAdmin.class.getName()))).postEvent(new Event("com/bje/update", props));
		// EventAdmin.postEvent delivers asynchronously, so the test polls until the watch on 2/1/0
		// is gone.
		for (int i = 0; PanelHost.run("bje.ga 2/1/0 -history").indexOf("is not being watched") == -1; i++) {
			assertTrue(i < 50);
			Thread.sleep(100);
		}
	}
}
