/*
 * Stand-in for the panel platform: config tree helpers.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.sys.utils;

import com.bje.cp.sys.config.ConfigNode;

import java.io.PrintStream;
import java.util.StringTokenizer;

public class ConfigUtils {

	/** prints the node and its children, one a line, indented by depth; with dumpProps their properties too */
	public static void printNodeTree(boolean dumpProps, ConfigNode node, PrintStream out) {
		print(dumpProps, node, out, "");
	}

	private static void print(boolean dumpProps, ConfigNode node, PrintStream out, String indent) {
		out.println(indent + "[" + node.getName() + "]");
		if (dumpProps) {
			for (int i = 0; i < node.propertiesSize(); i++) {
				String key = node.getPropertyKey(i);
				out.println(indent + "  " + key + " = " + node.getProperty(key));
			}
		}
		for (int i = 0; i < node.getChildrenCount(); i++) {
			print(dumpProps, node.getChildAt(i), out, indent + "  ");
		}
	}

	/** "A/B" to { "A", "B" }; empty parts are dropped, so "/" is the root */
	public static String[] pathToTree(String path) {
		StringTokenizer st = new StringTokenizer(path, "/");
		String[] tree = new String[st.countTokens()];
		for (int i = 0; i < tree.length; i++) {
			tree[i] = st.nextToken();
		}
		return tree;
	}

	/**
	 * type: string, int, byte, boolean, long, double, float, byte[] (decimal or 0x bytes split by
	 * commas or spaces, braces optional: "{12, 52}")
	 */
	public static Object createPropertyValue(String value, String type) throws Exception {
		if (type.equals("string")) {
			return value;
		} else if (type.equals("int")) {
			return Integer.valueOf(value);
		} else if (type.equals("byte")) {
			return Byte.valueOf(value);
		} else if (type.equals("boolean")) {
			return Boolean.valueOf(value);
		} else if (type.equals("long")) {
			return Long.valueOf(value);
		} else if (type.equals("double")) {
			return Double.valueOf(value);
		} else if (type.equals("float")) {
			return Float.valueOf(value);
		} else if (type.equals("byte[]")) {
			StringTokenizer st = new StringTokenizer(value, "{}, ");
			byte[] bytes = new byte[st.countTokens()];
			for (int i = 0; i < bytes.length; i++) {
				int b = Integer.decode(st.nextToken()).intValue();
				if (b < -128 || b > 255) {
					throw new Exception("not a byte: " + b);
				}
				bytes[i] = (byte) b;
			}
			return bytes;
		}
		throw new Exception("Unsupported property type: " + type);
	}
}
