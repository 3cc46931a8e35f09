/*
 * Stand-in for the panel platform: the store of the configs, <mbs.storage.root>/configs/<type>_<instanceId>.bin
 * in the binary form of ConfigNode.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.sys.utils;

import com.bje.cp.sys.config.ConfigNode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ConfigDBUtils {

	/** the store file of id, <type>_<instanceId> */
	static File getFile(String id) {
		return new File(new File(System.getProperty("mbs.storage.root", "storage"), "configs"), id + ".bin");
	}

	/** the config stored under the first of ids that has one, or null */
	public static ConfigNode loadConfig(String[] ids) throws Exception {
		for (int i = 0; i < ids.length; i++) {
			File file = getFile(ids[i]);
			if (file.exists()) {
				DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
				try {
					ConfigNode node = new ConfigNode();
					node.readExternal(in);
					return node;
				} finally {
					in.close();
				}
			}
		}
		return null;
	}

	/** stores config under id; null removes it */
	public static void saveConfig(String id, ConfigNode config) {
		File file = getFile(id);
		if (config == null) {
			file.delete();
			return;
		}
		try {
			file.getParentFile().mkdirs();
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			try {
				config.writeExternal(out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			System.out.println("[ConfigDBUtils] " + id + " not stored: " + e);
		}
	}
}
