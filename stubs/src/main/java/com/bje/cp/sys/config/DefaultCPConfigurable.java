/*
 * Stand-in for the panel platform: a plain configurable: type, instance id, priority and config.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.sys.config;

public class DefaultCPConfigurable implements CPConfigurable {

	// TODO skeleton, filled by the config work
	public String getType() {
		return null;
	}

	public int getInstanceId() {
		return -1;
	}

	public int getConfigurationPriority() {
		return 1000;
	}

	public ConfigNode getConfig() {
		return null;
	}

	public void setConfig(ConfigNode config) {
	}

	public void setNode(String[] tree, ConfigNode node) {
	}

	public void setProperty(String[] tree, String key, Object value) {
	}

	public Object getProperty(String[] tree, String key) {
		return null;
	}

	public int compareTo(Object o) {
		return 0;
	}
}
