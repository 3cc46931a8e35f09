/*
 * Stand-in for the panel JVM's dump class. JavaDump() writes the stack traces of all live
 * threads to javacore.<date>.txt in the working folder, HeapDump() writes heapdump.<date>.hprof
 * there through the platform's HotSpotDiagnosticMXBean. It is in the launcher's jar and not
 * exported to the bundle, which loads it through the system class loader.
 */
package com.ibm.jvm;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class Dump {

	private static File file(String prefix, String suffix) {
		return new File(prefix + "." + new SimpleDateFormat("yyyyMMdd.HHmmss.SSS").format(new Date()) + suffix).getAbsoluteFile();
	}

	public static void JavaDump() throws Exception {
		File f = file("javacore", ".txt");
		PrintStream ps = new PrintStream(new FileOutputStream(f));
		try {
			for (Iterator it = Thread.getAllStackTraces().entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				Thread t = (Thread) e.getKey();
				ps.println("\"" + t.getName() + "\" id=" + t.getId() + " state=" + t.getState());
				StackTraceElement[] trace = (StackTraceElement[]) e.getValue();
				for (int i = 0; i < trace.length; i++) {
					ps.println("\tat " + trace[i]);
				}
				ps.println();
			}
		} finally {
			ps.close();
		}
		System.out.println("[jvm] Java dump written to " + f);
	}

	/**
	 * The IBM JVM writes heap dumps in its own PHD format by default; this stub writes HPROF
	 * instead.
	 */
	public static void HeapDump() throws Exception {
		File f = file("heapdump", ".hprof");
		ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(f.getPath(), true);
		System.out.println("[jvm] Heap dump written to " + f);
	}
}
