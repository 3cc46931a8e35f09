/*
 * Stand-in for the panel platform: something that holds a config tree: an application or a service.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.sys.config;

public interface CPConfigurable extends Comparable {

	public String getType();

	public int getInstanceId();

	public int getConfigurationPriority();

	public ConfigNode getConfig();

	public void setConfig(ConfigNode config);

	public void setNode(String[] tree, ConfigNode node);

	public void setProperty(String[] tree, String key, Object value);

	public Object getProperty(String[] tree, String key);
}
