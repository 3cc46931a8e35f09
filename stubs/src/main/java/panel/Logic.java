/*
 * Stand-in for the panel platform: the logic services. The timers are those of the data file,
 * each starting daily at its HH:mm on the panel's clock; the time factor is kept and printed.
 */
package panel;

import com.bje.cp.sys.automation.ConfigManipulator;
import com.bje.cp.sys.automation.DPCommandProvider;
import com.bje.cp.sys.automation.PeriodicalTimer;
import com.bje.cp.sys.automation.RuleManipulator;
import com.bje.cp.sys.automation.SequenceManipulator;
import com.bje.cp.sys.utils.CurrentTime;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import org.osgi.framework.BundleContext;

public class Logic implements ConfigManipulator {

	private String name;
	int timeFactor = 1;

	Logic(String name) {
		this.name = name;
	}

	public void setTimeFactor(int factor) {
		timeFactor = factor;
		System.out.println("[" + name + "] time factor " + factor);
	}

	static class Timers extends Logic implements PeriodicalTimer {

		Timers() {
			super("PeriodicalTimer");
		}

		public String[] getRunningTimers(String appType) {
			Vector ids = new Vector();
			Vector timers = Launcher.data.get("timer");
			for (int i = 0; i < timers.size(); i++) {
				String[] t = (String[]) timers.elementAt(i);
				if (t[0].equals(appType)) {
					ids.addElement(t[1]);
				}
			}
			return (String[]) ids.toArray(new String[ids.size()]);
		}

		/** the next time of day the data file gives the timer, or null for an unknown one */
		public Date getStartTime(String timerId) {
			Vector timers = Launcher.data.get("timer");
			for (int i = 0; i < timers.size(); i++) {
				String[] t = (String[]) timers.elementAt(i);
				if (t[1].equals(timerId)) {
					String[] hm = t[2].split(":");
					long now = CurrentTime.getInstance().getCurrentTime();
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(now);
					c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
					c.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
					c.set(Calendar.SECOND, 0);
					c.set(Calendar.MILLISECOND, 0);
					if (c.getTimeInMillis() <= now) {
						c.add(Calendar.DAY_OF_MONTH, 1);
					}
					return c.getTime();
				}
			}
			return null;
		}
	}

	static class Sequences extends Logic implements SequenceManipulator {
		Sequences() {
			super("SequenceManipulator");
		}
	}

	static void register(BundleContext bc) {
		bc.registerService(PeriodicalTimer.class.getName(), new Timers(), null);
		bc.registerService(SequenceManipulator.class.getName(), new Sequences(), null);
		bc.registerService(DPCommandProvider.class.getName(), new DPCommandProvider() {
			public String toString() {
				return "DPCommandProvider stand-in";
			}
		}, null);
		bc.registerService(RuleManipulator.class.getName(), new RuleManipulator() {
			public String toString() {
				return "RuleManipulator stand-in";
			}
		}, null);
	}
}
