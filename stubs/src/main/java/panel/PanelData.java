/*
 * Stand-in for the panel platform: reads the data file that describes the stand-in panel.
 * One entry a line, fields split by '|', the first naming its kind (function, app, service, config,
 * timer, wlan); stubs/panel.txt says the fields of each. '#' starts a comment.
 */
package panel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public class PanelData {

	private Vector entries = new Vector();

	public PanelData(File file) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(file));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("#")) {
					entries.addElement(line.split("\\|"));
				}
			}
		} finally {
			in.close();
		}
	}

	/** the entries of one kind, each as its fields after the kind */
	public Vector get(String kind) {
		Vector result = new Vector();
		for (int i = 0; i < entries.size(); i++) {
			String[] fields = (String[]) entries.elementAt(i);
			if (fields[0].equals(kind)) {
				String[] rest = new String[fields.length - 1];
				System.arraycopy(fields, 1, rest, 0, rest.length);
				result.addElement(rest);
			}
		}
		return result;
	}
}
