/*
 * Stand-in for the panel platform: a plain configurable: type, instance id, priority and config.
 * Tree paths start below the config's root node.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.sys.config;

public class DefaultCPConfigurable implements CPConfigurable {

	protected String type;
	protected int instanceId;
	protected int priority = 1000;
	protected ConfigNode config;

	public DefaultCPConfigurable(String type, int instanceId) {
		this.type = type;
		this.instanceId = instanceId;
	}

	public String getType() {
		return type;
	}

	public int getInstanceId() {
		return instanceId;
	}

	public int getConfigurationPriority() {
		return priority;
	}

	public ConfigNode getConfig() {
		return config;
	}

	public void setConfig(ConfigNode config) {
		this.config = config;
		configChanged(null);
	}

	/** puts node in place of the node at tree */
	public void setNode(String[] tree, ConfigNode node) {
		if (tree.length == 0) {
			setConfig(node);
			return;
		}
		getNode(tree, tree.length - 1, true).setChild(tree[tree.length - 1], node);
		configChanged(tree);
	}

	public void setProperty(String[] tree, String key, Object value) {
		getNode(tree, tree.length, true).setProperty(key, value);
		configChanged(tree);
	}

	public Object getProperty(String[] tree, String key) {
		ConfigNode node = getNode(tree, tree.length, false);
		return node == null ? null : node.getProperty(key);
	}

	/** the node at the first depth names of tree; with make, missing nodes (and the root, named by the type) are added */
	private ConfigNode getNode(String[] tree, int depth, boolean make) {
		if (config == null && make) {
			config = new ConfigNode(type);
		}
		ConfigNode node = config;
		for (int i = 0; i < depth && node != null; i++) {
			ConfigNode child = node.getChild(tree[i]);
			if (child == null && make) {
				child = new ConfigNode(tree[i]);
				node.addChild(child);
			}
			node = child;
		}
		return node;
	}

	/** called after each change of the config; tree is the changed path, null for the whole config */
	protected void configChanged(String[] tree) {
	}

	/** by priority, then type, then instance id */
	public int compareTo(Object o) {
		CPConfigurable other = (CPConfigurable) o;
		if (priority != other.getConfigurationPriority()) {
			return priority < other.getConfigurationPriority() ? -1 : 1;
		}
		int c = type.compareTo(other.getType());
		if (c != 0) {
			return c;
		}
		return instanceId < other.getInstanceId() ? -1 : (instanceId == other.getInstanceId() ? 0 : 1);
	}
}
