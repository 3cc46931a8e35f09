/*
 * Calls ConfigTool.acceptGAFilter and GAListener.EventQueue directly, with no host running. The
 * filter tests show that a star stands for one whole address part: other parts must match exactly,
 * so 20 is not 2 and 01 is not 0. The queue test shows the history keeps at most twenty events and
 * returns them oldest first.
 */
package test.bje.cp.tool;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bje.cp.sys.dpe.DPFunction;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.osgi.framework.BundleContext;

/**
 * The rules the ga command rests on: the address filter and the history ring.
 */
public class KnxTest {

	@Test
	public void filterMatchesAroundTheStar() {
		assertTrue(ConfigTool.acceptGAFilter("1/2/*", "1/2/3"));
		assertFalse(ConfigTool.acceptGAFilter("1/2/*", "1/20/3"));
		assertTrue(ConfigTool.acceptGAFilter("*/1/0", "2/1/0"));
		assertFalse(ConfigTool.acceptGAFilter("*/1/0", "2/1/01"));
		assertTrue(ConfigTool.acceptGAFilter("1/*/0", "1/1/0"));
		assertFalse(ConfigTool.acceptGAFilter("1/*/0", "1/2/3"));
		assertTrue(ConfigTool.acceptGAFilter("*", "31/7/255"));
	}

	@Test
	public void historyKeepsTheLastTwentyOldestFirst() {
		// A proxy that answers null to every call is enough to construct the GAListener this test
		// needs.
		BundleContext bc = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { BundleContext.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				return null;
			}
		});
		// EventQueue is an inner class, so it is created through a GAListener instance.
		GAListener.EventQueue q = new GAListener(bc).new EventQueue(new DPFunction("knx://1/2/4", "dimmer", 5));
		q.initReading();
		// A queue with no events gives null straight away.
		assertNull(q.nextEvent());
		for (int i = 1; i <= 25; i++) {
			q.addEvent(new byte[] { (byte) i });
			if (i == 3 || i == 20 || i == 25) {
				q.initReading();
				// At i = 25 the reads run over j = 6 to 25: the first five events have been
				// dropped and the last twenty come back in order.
				for (int j = Math.max(1, i - 19); j <= i; j++) {
					assertTrue(q.nextEvent().indexOf("value=" + j + ",") != -1);
				}
				assertNull(q.nextEvent());
			}
		}
	}
}
