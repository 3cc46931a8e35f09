/*
 * Integration tests that run shell commands through PanelHost.run and search the text they print.
 * Tests that change configs or applications call save first and call restore in finally, so a
 * failing assertion still puts the project back. Small helpers make temp files that are deleted on
 * JVM exit and read files whole as UTF-8.
 */
package test.bje.cp.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * Configurables read and changed, export and convert, project import and export,
 * and the rules they rest on. Tests that change configs or applications restore them from a
 * project exported first.
 */
public class ConfigIT {

	static File temp(String suffix) throws Exception {
		File f = File.createTempFile("config", suffix);
		f.deleteOnExit();
		return f;
	}

	/**
	 * Reads the file in one readFully, so the int cast limits it to files under 2 GB.
	 */
	static String read(File f) throws Exception {
		RandomAccessFile in = new RandomAccessFile(f, "r");
		byte[] b = new byte[(int) in.length()];
		in.readFully(b);
		in.close();
		return new String(b, "UTF-8");
	}

	static File write(String suffix, String text) throws Exception {
		File f = temp(suffix);
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	static void has(String out, String part) {
		// The whole output is the failure message, so a miss shows what the command actually
		// printed.
		assertTrue(out, out.indexOf(part) != -1);
	}

	/** exports the project, to be imported back in a finally */
	static File save() throws Exception {
		File saved = temp(".cp");
		has(PanelHost.run("bje.ep -f " + saved), "exported");
		return saved;
	}

	static void restore(File saved) throws Exception {
		has(PanelHost.run("bje.ip -f " + saved), "import finished.");
	}

	@Test
	public void readCommandsShowTheNestedTypedConfigs() throws Exception {
		String out = PanelHost.run("bje.list");
		has(out, "CP-WELCOME -1");
		has(out, "Services [");
		// Searching only after "Services [" proves CP-SETTINGS is listed in that section, not only
		// somewhere in the output.
		has(out.substring(out.indexOf("Services [")), "CP-SETTINGS -1");
		out = PanelHost.run("bje.list all");
		has(out, "CP-SHELL -1\t\t<always>");
		has(out, "CP-TPRG 1\t\t<mutilple>");
		has(out, "CP-SETTINGS -1\t<service>");
		out = PanelHost.run("bje.apps");
		has(out, "----- ApplicationFactory");
		// The apps output lists each instance id on its own double-tabbed line under its type.
		has(out, "\tCP-TPRG\n\t\t1\n\t\t2");
		has(out.substring(out.indexOf("----- ApplicationGUIFactory")), "\tCP-WELCOME");
		has(PanelHost.run("bje.config welcome"), "<property key=\"since\" type=\"long\" value=\"1262304000000\"/>");
		out = PanelHost.run("bje.tree welcome");
		has(out, "[CP-WELCOME]\n  title = Welcome home\n  [A]\n    ratio = 0.5\n    [B]\n      key = hello");
		// Passing false leaves the properties out of the tree. Stripping \r lets the exact
		// comparison hold when the output uses CRLF.
		assertEquals("[CP-WELCOME]\n  [A]\n    [B]\n", PanelHost.run("bje.tree welcome -1 false").replaceAll("\r", ""));
		has(PanelHost.run("bje.gp welcome -t A/B key"), "key=hello java.lang.String");
		has(PanelHost.run("bje.load eib"), "<property key=\"$ADDR0\" type=\"string\" value=\"knx://1/2/3\"/>");
		has(PanelHost.run("bje.tree eib"), "CP-EIB_-1.bin\n[CP-EIB]\n  [DATA_POINTS]");
		has(PanelHost.run("bje.config settings"), "type=\"byte\" value=\"80\"");
	}

	@Test
	public void changeCommandsChangeConfigsAndApplications() throws Exception {
		// The export is taken before any change, and the check after finally confirms the restore
		// brought the original key back.
		File saved = save();
		try {
			has(PanelHost.run("bje.up welcome -t A/B key 5 -type int"), "updated.");
			has(PanelHost.run("bje.gp welcome -t A/B key"), "key=5 java.lang.Integer");
			File node = write(".xml", "<node name=\"B\"><node name=\"C\"><property key=\"x\" type=\"double\" value=\"1.5\"/></node></node>");
			// uc replaces the subtree at A/B with the file's node. Afterwards C exists under B,
			// key is gone, and ratio on A is untouched.
			PanelHost.run("bje.uc welcome -t A/B -f " + node);
			has(PanelHost.run("bje.gp welcome -t A/B/C x"), "x=1.5 java.lang.Double");
			has(PanelHost.run("bje.gp welcome -t A/B key"), "key NOT FOUND!");
			has(PanelHost.run("bje.gp welcome -t A ratio"), "ratio=0.5 java.lang.Float");

			// update replaces the whole config, so the tree becomes just B holding C.
			PanelHost.run("bje.update welcome -f " + node);
			assertEquals("[B]\n  [C]\n", PanelHost.run("bje.tree welcome -1 false").replaceAll("\r", ""));
			PanelHost.run("bje.reset welcome");
			has(PanelHost.run("bje.config welcome"), "null");
			PanelHost.run("bje.update tprg 1 -f " + node);
			// resetall clears every config, including the one just given to tprg 1, which then
			// lists as <null>.
			PanelHost.run("bje.resetall");
			has(PanelHost.run("bje.list all"), "CP-TPRG 1\t\t<mutilple>\t<null>");

			// The new tprg instance gets id 3, after the existing ids 1 and 2.
			has(PanelHost.run("bje.create tprg -f " + node), "create.");
			has(PanelHost.run("bje.tree tprg 3"), "[B]");
			has(PanelHost.run("bje.delete tprg 3"), "deleted.");
			has(PanelHost.run("bje.tree tprg 3"), "No such application instance!");
			has(PanelHost.run("bje.delete shell"), "CP-SHELL is always there");
			// deleteall leaves two applications and removes CP-EIB.
			PanelHost.run("bje.deleteall");
			String out = PanelHost.run("bje.list");
			has(out, "Aplications [2]");
			assertTrue(out, out.indexOf("CP-EIB") == -1);
		} finally {
			restore(saved);
		}
		has(PanelHost.run("bje.gp welcome -t A/B key"), "key=hello");
	}

	@Test
	public void exportAndConvertRoundTripEveryType() throws Exception {
		// XML to binary and back must give byte-identical text, and a suffix other than these two
		// is refused.
		File xml = temp(".xml");
		has(PanelHost.run("bje.ec welcome -f " + xml), "exported.");
		String text = read(xml);
		has(text, "<node name=\"CP-WELCOME\">");
		has(PanelHost.run("bje.convert " + xml), "BIN export to: " + xml + ".bin");
		File bin = new File(xml + ".bin");
		bin.deleteOnExit();
		has(PanelHost.run("bje.convert " + bin), "XML export to: " + bin + ".xml");
		File back = new File(bin + ".xml");
		back.deleteOnExit();
		assertEquals(text, read(back));
		has(PanelHost.run("bje.convert " + temp(".txt")), "unsupported file");

		// the binary form read back as the config keeps every type
		String before = PanelHost.run("bje.config welcome");
		has(PanelHost.run("bje.update welcome -f " + bin), "updated.");
		assertEquals(before, PanelHost.run("bje.config welcome"));
	}

	@Test
	public void projectExportResetAndImportBringBackTheApplications() throws Exception {
		// resetcp leaves three configurables; importing the saved project must restore the listing
		// and the welcome config exactly.
		File saved = save();
		try {
			String apps = PanelHost.run("bje.list all");
			String welcome = PanelHost.run("bje.config welcome");
			PanelHost.run("bje.resetcp");
			has(PanelHost.run("bje.list all"), "CPConfigurables [3]");
			has(PanelHost.run("bje.config welcome"), "null");
			restore(saved);
			assertEquals(apps, PanelHost.run("bje.list all"));
			assertEquals(welcome, PanelHost.run("bje.config welcome"));

			File xml = temp(".cp");
			// The xml export type stores each config as an .xml entry inside the zip.
			has(PanelHost.run("bje.ep -f " + xml + " xml"), "export type: xml");
			ZipFile zip = new ZipFile(xml);
			assertTrue(zip.getEntry("configs/CP-WELCOME_-1.xml") != null);
			zip.close();
			PanelHost.run("bje.resetcp");
			restore(xml);
			assertEquals(welcome, PanelHost.run("bje.config welcome"));

			File eib = temp(".cp");
			// The eib export type keeps only the EIB config, so the welcome entry must be absent.
			PanelHost.run("bje.ep -f " + eib + " eib");
			zip = new ZipFile(eib);
			assertTrue(zip.getEntry("configs/CP-EIB_-1.bin") != null && zip.getEntry("configs/CP-WELCOME_-1.bin") == null);
			zip.close();
		} finally {
			restore(saved);
		}
	}

	@Test
	public void paramsParseTypeIdTreeAndFileAndAnswerMistakes() throws Exception {
		// A short lower-case type, the full type with id -1, and a tree with extra slashes must
		// all give identical output.
		String out = PanelHost.run("bje.gp welcome -t A/B key");
		assertEquals(out, PanelHost.run("bje.gp CP-WELCOME -1 -t A/B key"));
		assertEquals(out, PanelHost.run("bje.gp cp-welcome -t /A/B/ key"));
		assertEquals("The configType is missing!", PanelHost.run("bje.config").trim());
		has(PanelHost.run("bje.gp welcome A/B key"), "The \"-t\" option is missing!");
		has(PanelHost.run("bje.gp welcome -t"), "The \"-t\" option or the tree are missing!");
		has(PanelHost.run("bje.ec welcome out.xml"), "The \"-f\" option or the file are missing!");
		has(PanelHost.run("bje.ec welcome -x out.xml"), "The \"-f\" option is missing!");
		has(PanelHost.run("bje.config nosuch"), "CPConfigurable not found!");
		has(PanelHost.run("bje.delete nosuch"), "No application CP-NOSUCH -1");
		// Both a rejected type and the misspelled "-typ" option must leave key unchanged, as the
		// last check confirms.
		has(PanelHost.run("bje.up welcome -t A/B key 5 -type short"), "Failed to update property: key");
		has(PanelHost.run("bje.up welcome -t A/B key 5 -typ int"), "Wrong arguments");
		has(PanelHost.run("bje.gp welcome -t A/B key"), "key=hello");
	}

	@Test
	public void importAnswersItsStatusCodes() throws Exception {
		// A .cp file that is not a zip answers code 1.
		File none = write(".cp", "no project");
		has(PanelHost.run("bje.ip -f " + none), "Project is not OK:  INCORRECT. Code: 1");
		// other names than .cp have their status ignored
		has(PanelHost.run("bje.ip -f " + write(".zip", "no project")), "import finished.");
		File other = temp(".cp");
		// A zip whose project entry names the ets type answers code 2.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(other));
		zip.putNextEntry(new ZipEntry("project"));
		zip.write("ets\nCP-EIB|-1".getBytes("UTF-8"));
		zip.close();
		has(PanelHost.run("bje.ip -f " + other), "Project is not OK: NOT SUPPORTED. Code: 2");
		none.delete();
		has(PanelHost.run("bje.ip -f " + none), "File " + none.getAbsolutePath() + " not found");
		has(PanelHost.run("bje.ep -f " + other + " ets"), "Export type not supported: ets");
		// None of the failed imports or exports may remove the existing EIB application.
		has(PanelHost.run("bje.list"), "CP-EIB -1");
	}
}
