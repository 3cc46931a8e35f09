/*
 * Integration tests that run shell commands through the statically imported run and match what the
 * shell, dialogs, devices and timers print. Several tests change global state: the clock and time
 * factor, mounts, a hidden service, System.out and a static field of ConfigTool. Those tests put
 * the state back in finally blocks. The file helpers write under PanelHost.work and read a file
 * whole before deleting it.
 */
package test.bje.cp.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static test.bje.cp.tool.PanelHost.run;

import com.bje.cp.sys.automation.PeriodicalTimer;
import com.bje.cp.sys.automation.SequenceManipulator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Collection;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.hooks.service.FindHook;

/**
 * Panel GUI, time, storage and firmware, sound and proximity, diagnostics, the state commands,
 * and the rules they rest on.
 */
public class GuiIT {

	static void has(String out, String part) {
		assertTrue(out, out.indexOf(part) != -1);
	}

	static File file(String name, String text) throws Exception {
		// Called only for its side effect before PanelHost.work is read; the return value is
		// ignored.
		PanelHost.get();
		File f = new File(PanelHost.work, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes());
		out.close();
		return f;
	}

	/** the text of a file, which is then deleted */
	static String text(File f) throws Exception {
		// A single read call is relied on to fill the buffer; the file is deleted once read.
		FileInputStream in = new FileInputStream(f);
		byte[] b = new byte[(int) f.length()];
		in.read(b);
		in.close();
		f.delete();
		return new String(b);
	}

	@Test
	public void guiCommandsReachTheShell() throws Exception {
		has(run("bje.hidecp"), "[shell] window hidden");
		has(run("bje.showcp"), "[shell] window shown");
		has(run("bje.identify"), "[shell] identify");
		has(run("bje.mm 0 0 100 50 10"), "mouse move 0,0 to 100,50 speed 10");
		has(run("bje.mp 10 20"), "mouse press 10,20");
		has(run("bje.mr 10 20"), "mouse release 10,20");
		has(run("bje.md 30 40"), "mouse drag 30,40");
		has(run("bje.mt 10 20 300"), "mouse touch 10,20 for 300 ms");
		// showscreen has no checked output; gcs then proves the switch took effect.
		run("bje.showscreen CP-TPRG 2");
		assertEquals("current screen: CP-TPRG 2", run("bje.gcs").trim());
		has(run("bje.dialog error \"Disk full\""), "[dialog] [Error] Disk full [OK]");
		has(run("bje.hwd"), "wait dialog hidden at once on GUI thread");
		has(run("bje.hwc"), "wait cursor hidden at once on GUI thread");
		String ss = run("bje.ss");
		has(ss, "active = CP-TPRG 2");
		has(ss, "State trees");
		has(ss, "title = Welcome home");
		File shot = new File(PanelHost.work, "shot.png");
		has(run("bje.screenshot " + shot), "Screenshot saved to " + shot.getAbsolutePath());
		assertTrue(shot.delete());
	}

	@Test
	public void stateOfAScreenIsShownTreedAndExported() throws Exception {
		// Only tprg 1 is shown, so its state has active true and tprg 2 has active false.
		run("bje.showscreen CP-TPRG 1");
		has(run("bje.state tprg 1"), "<property key=\"active\" type=\"boolean\" value=\"true\"/>");
		has(run("bje.statetree tprg 2"), "  active = false");
		assertEquals("[CP-TPRG]", run("bje.statetree tprg 1 false").trim());
		File xml = new File(PanelHost.work, "state.xml");
		has(run("bje.es tprg 1 -f " + xml), "exported.");
		has(text(xml), "<node name=\"CP-TPRG\">");
		has(run("bje.state nosuch"), "No such application: CP-NOSUCH -1");
	}

	@Test
	public void timeCommandsSpeedAndSetThePanelClock() throws Exception {
		try {
			has(run("bje.settimelapse 60"), "[SequenceManipulator] time factor 60");
			has(run("bje.ct"), "<<<< Factor >>>> 60");
			// The factor goes back to 1 before the date is set, so the timer check runs at normal
			// speed.
			run("bje.settimelapse 1");
			run("bje.date 10 30 0 24 12 2026");
			has(run("bje.date"), "24.12.2026, 10:30:0");
			String timers = run("bje.timers CP-TPRG");
			// With the clock at 10:30 on Dec 24, the morning timer next starts on Dec 25 at 06:30.
			has(timers, "CP-TPRG_1_morning' will start at Fri Dec 25 06:30:00");
			has(timers, "Total timers 2 for CP-TPRG");
			String ntp = run("bje.ntp localhost");
			// Either answer passes, since an NTP server on localhost may not be running.
			assertTrue(ntp, ntp.startsWith("Date from server: ") || ntp.startsWith("No answer from NTP server localhost"));
		} finally {
			run("bje.settimelapse 1");
			Calendar c = Calendar.getInstance();
			// Puts the clock back to the current local time. One is added to the month because
			// Calendar months count from 0.
			run("bje.date " + c.get(Calendar.HOUR_OF_DAY) + " " + c.get(Calendar.MINUTE) + " " + c.get(Calendar.SECOND) + " "
					+ c.get(Calendar.DAY_OF_MONTH) + " " + (c.get(Calendar.MONTH) + 1) + " " + c.get(Calendar.YEAR));
		}
	}

	@Test
	public void timeLapseSetsTheClockWithAndWithoutTheTimerServices() throws Exception {
		BundleContext bc = PanelHost.get().getTool().getBundleContext();
		// The hook empties every lookup of the two timer services, so settimelapse sees them
		// missing but still stores the factor, which ct shows as 5.
		ServiceRegistration hide = bc.registerService(FindHook.class.getName(), new FindHook() {
			public void find(BundleContext c, String name, String filter, boolean all, Collection refs) {
				if (PeriodicalTimer.class.getName().equals(name) || SequenceManipulator.class.getName().equals(name)) {
					refs.clear();
				}
			}
		}, null);
		try {
			String out = run("bje.settimelapse 5");
			has(out, "PeriodicalTimer service is not found");
			has(out, "SequenceManipulator service is not found");
			assertTrue(out, out.indexOf("time factor") == -1);
			has(run("bje.ct"), "<<<< Factor >>>> 5");
		} finally {
			hide.unregister();
			run("bje.settimelapse 1");
		}
		// At factor 1, ct prints no Factor line at all.
		assertTrue(run("bje.ct").indexOf("Factor") == -1);
		has(run("bje.settimelapse"), "Wrong arguments");
	}

	@Test
	public void storageAndFirmwareCommandsReachTheDevice() throws Exception {
		// Mount ids follow mount order, 0 for usb and 1 for net, so finally unmounts 1 before 0 to
		// keep both ids valid.
		run("bje.m usb");
		run("bje.m net //host/share user pass");
		try {
			String gm = run("bje.gm");
			has(gm, "0   usb");
			has(gm, "1   //host/share");
			has(run("bje.gam"), "share");
			has(run("bje.tp 1"), "//host/share");
			// lp prints the local path of mount 0, which is used to drop a file that mls must
			// list.
			File usb = new File(run("bje.lp 0").trim());
			new FileOutputStream(new File(usb, "a.txt")).close();
			has(run("bje.mls 0"), "File a.txt");
			assertTrue(new File(usb, "a.txt").delete());
		} finally {
			run("bje.um 1");
			run("bje.um 0");
		}
		has(run("bje.gm"), "No mounts found.");
		has(run("bje.info"), "processors");
		has(run("bje.fe"), "Subscribed for firmware events.");
		File image = file("image.bin", "os");
		has(run("bje.updateos " + image), "[firmware] update OS image " + image.getAbsolutePath());
		has(run("bje.fe"), "Unsubscribed for firmware events.");
		image.delete();
		// The same path, once deleted, must be refused.
		has(run("bje.updateos " + image), "OS image not found");
		has(run("bje.scanw"), "Found 2 WLAN network(s).");
	}

	@Test
	public void mountIdsAreIndexesThatShiftOnUnmount() throws Exception {
		run("bje.m usb");
		run("bje.m sd");
		try {
			has(run("bje.lp 2"), "Incorrect mount id.");
			has(run("bje.mls"), "Wrong number of arguments.");
			// Unmounting 0 shifts sd down to id 0, so id 1 no longer exists.
			has(run("bje.um 0"), "Done.");
			assertEquals("sd", run("bje.tp 0").trim());
			has(run("bje.um 1"), "Incorrect mount id.");
			has(run("bje.m net //host/share user"), "Wrong number of arguments for taget 'net'.");
			has(run("bje.m floppy"), "Incorrect target.");
		} finally {
			// Unmounts index 0 until "Done." stops appearing, which leaves no mounts however many
			// the test made.
			while (run("bje.um 0").indexOf("Done.") != -1) {
			}
		}
	}

	@Test
	public void soundPlaysUntilStoppedAndProximityTapsAndPlaysTheNotice() throws Exception {
		// the stop form looks the sound service up when nothing was played before
		PanelHost.get().getTool().loadClass("test.bje.cp.tool.ConfigTool").getField("soundFactory").set(null, null);
		has(run("bje.ap - media"), "### [media] IsPlaying: false, IsActive: false\n### [media] stopped.");
		File wav = file("some.wav", "");
		// A duration of 0 plays until stopped. The next "-" reports playing and stops it, and the
		// one after reports not playing.
		has(run("bje.ap " + wav + " 0 media"), "until stopped");
		has(run("bje.ap - media"), "### [media] IsPlaying: true, IsActive: true");
		has(run("bje.ap - media"), "### [media] IsPlaying: false, IsActive: false");
		wav.delete();
		has(run("bje.ps 50"), "Proximity intensity set to 50%");
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// Proximity output goes to System.out from another thread, so System.out is captured and
		// restored in finally.
		System.setOut(new PrintStream(buf, true));
		try {
			run("proximity.event 1");
			// Polls every 100 ms and fails after 50 tries, about 5 seconds.
			for (int i = 0; buf.toString().indexOf("01_notice_master_stereo.wav for 700 ms") == -1; i++) {
				assertTrue(buf.toString(), i < 50);
				Thread.sleep(100);
			}
		} finally {
			System.setOut(old);
		}
		has(buf.toString(), "[shell] mouse press 0,0");
		has(buf.toString(), "[shell] mouse release 1,0");
		has(run("bje.ap - system"), "### [system] IsPlaying: true");
		run("bje.ps 0");
		has(run("bje.sleep 300"), "# sleeping 300 ms.");
	}

	@Test
	public void threadsWritesTheStackOfEveryThread() throws Exception {
		String out = run("bje.th");
		has(out, "Threads stack dump stored in ");
		// 21 is the length of "Java dump written to "; the dump path runs from there to the next
		// newline.
		int at = out.indexOf("Java dump written to ") + 21;
		String dump = text(new File(out.substring(at, out.indexOf('\n', at))));
		has(dump, "\"" + Thread.currentThread().getName() + "\"");
		has(dump, "at test.bje.cp.tool.ConfigTool.dumpStackTraces(");
	}

	@Test
	public void dialogTypeWordsPickErrorOrWarning() throws Exception {
		// Short and prefix forms pick Error and the warn forms pick Warning. A lone word is taken
		// as the message with Warning, and "x" followed by a message is refused.
		String[] errors = { "error", "ERR", "e" };
		for (int i = 0; i < errors.length; i++) {
			has(run("bje.dialog " + errors[i] + " m"), "[dialog] [Error] m [OK]");
		}
		String[] warnings = { "warn1", "warn2", "Warn", "w", "w1", "W2" };
		for (int i = 0; i < warnings.length; i++) {
			has(run("bje.dlg " + warnings[i] + " m"), "[dialog] [Warning] m [OK]");
		}
		has(run("bje.dialog hello"), "[dialog] [Warning] hello [OK]");
		assertEquals("Invalid dialog type: x", run("bje.dialog x m").trim());
		has(run("bje.dialog"), "No message");
	}

	@Test
	public void mistakesAreAnsweredAsTheCodeSays() throws Exception {
		// mm needs five numbers; three are refused.
		assertEquals("Wrong arguments", run("bje.mm 0 0 100").trim());
		has(run("bje.ap missing.wav 0"), "/sounds/missing.wav' does not exitst!");
		has(run("bje.ap some.wav"), "Invalid arguments");
		assertEquals("Not specified config type", run("bje.timers").trim());
		has(run("bje.ntp"), "Wrong number of arguments.");
	}
}
