/*
 * Stand-in for the panel platform: the KNX bus (DPProtocolCommunicator): the data file's functions
 * and the group values of the bus, zero until written. A write keeps the value and posts the bus
 * echo, and com/bje/knxsent while the system property com.bje.knxsent is "true".
 */
package panel;

import com.bje.cp.sys.dpe.DPConvert;
import com.bje.cp.sys.dpe.DPFunction;
import com.bje.cp.sys.dpe.DPProtocolCommunicator;
import com.prosyst.mbs.services.knx.cemi.frames.L_Data_cEMI;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;

public class Bus implements DPProtocolCommunicator {

	/** group values (byte[]) by a/b/c */
	private Hashtable values = new Hashtable();

	Bus() throws Exception {
		Vector funcs = Launcher.data.get("function");
		for (int i = 0; i < funcs.size(); i++) {
			String[] f = (String[]) funcs.elementAt(i);
			values.put(f[0], DPConvert.convertToBytes("0", Integer.parseInt(f[1])));
		}
	}

	static void register(BundleContext bc) throws Exception {
		bc.registerService(DPProtocolCommunicator.class.getName(), new Bus(), null);
	}

	public DPFunction[] loadFunctions() {
		return loadFunctions(null);
	}

	public DPFunction[] loadFunctions(String[] addresses) {
		Vector result = new Vector();
		Vector funcs = Launcher.data.get("function");
		for (int i = 0; i < funcs.size(); i++) {
			String[] f = (String[]) funcs.elementAt(i);
			if (addresses == null || Arrays.asList(addresses).contains("knx://" + f[0])) {
				DPFunction func = new DPFunction("knx://" + f[0], f[2], Integer.parseInt(f[1]));
				func.setRaw(getCurrentGroupValue(f[0]));
				result.addElement(func);
			}
		}
		return (DPFunction[]) result.toArray(new DPFunction[result.size()]);
	}

	public byte[] getCurrentGroupValue(String address) {
		return (byte[]) values.get(address);
	}

	public void sendGroupValueWrite(String address, byte[] data, int priority, Object sender, Object callback) throws Exception {
		String[] parts = address.split("/");
		if (parts.length != 3 || Integer.parseInt(parts[0]) > 31 || Integer.parseInt(parts[1]) > 7 || Integer.parseInt(parts[2]) > 255) {
			throw new Exception("not a group address: " + address);
		}
		int destination = Integer.parseInt(parts[0]) << 11 | Integer.parseInt(parts[1]) << 8 | Integer.parseInt(parts[2]);
		values.put(address, data);
		Hashtable props = new Hashtable();
		props.put("frame", new L_Data_cEMI(destination, 0x80, data));
		props.put("com.bje.cp.sys.dpe.Sender", sender);
		Launcher.post("com/prosyst/mbs/services/knx/layerData/FrameEvent", props);
		if ("true".equals(System.getProperty("com.bje.knxsent"))) {
			props = new Hashtable();
			props.put("groupAddress", address);
			props.put("value", data);
			Launcher.post("com/bje/knxsent", props);
		}
	}
}
