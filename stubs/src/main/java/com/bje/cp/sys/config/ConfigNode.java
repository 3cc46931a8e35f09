/*
 * Stand-in for the panel platform: a config tree node: name, typed properties, children; XML and binary forms.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.sys.config;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.InputStream;
import java.io.OutputStream;

public class ConfigNode {

	// TODO skeleton, filled by the config work
	public ConfigNode() {
	}

	public ConfigNode(String name) {
	}

	public String getName() {
		return null;
	}

	public void addChild(ConfigNode child) {
	}

	public ConfigNode getChild(String name) {
		return null;
	}

	public ConfigNode getChildAt(int index) {
		return null;
	}

	public int getChildrenCount() {
		return 0;
	}

	public void setProperty(String key, Object value) {
	}

	public Object getProperty(String key) {
		return null;
	}

	public int propertiesSize() {
		return 0;
	}

	public void readExternal(DataInput in) throws java.io.IOException {
	}

	public void writeExternal(DataOutput out) throws java.io.IOException {
	}

	public static ConfigNode fromXML(InputStream in) throws Exception {
		return null;
	}

	public static void toXML(ConfigNode node, OutputStream out) throws Exception {
	}
}
