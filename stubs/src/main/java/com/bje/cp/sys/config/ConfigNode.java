/*
 * Stand-in for the panel platform: a config tree node: name, typed properties, children; XML and binary forms.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.sys.config;

import com.bje.cp.sys.utils.ConfigUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigNode {

	/** the property types both forms keep, by the names ConfigUtils.createPropertyValue takes; the index is the binary type code */
	static final String[] TYPES = { "string", "int", "byte", "boolean", "long", "double", "float" };
	static final Class[] CLASSES = { String.class, Integer.class, Byte.class, Boolean.class, Long.class, Double.class, Float.class };

	private String name;
	private Vector keys = new Vector();
	private Hashtable properties = new Hashtable();
	private Vector children = new Vector();

	public ConfigNode() {
	}

	public ConfigNode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addChild(ConfigNode child) {
		children.addElement(child);
	}

	/** puts node in place of the child of that name, or adds it */
	void setChild(String childName, ConfigNode node) {
		ConfigNode old = getChild(childName);
		if (old != null) {
			children.setElementAt(node, children.indexOf(old));
		} else {
			children.addElement(node);
		}
	}

	/** the first child of that name, or null */
	public ConfigNode getChild(String childName) {
		for (int i = 0; i < children.size(); i++) {
			ConfigNode child = (ConfigNode) children.elementAt(i);
			if (child.name.equals(childName)) {
				return child;
			}
		}
		return null;
	}

	public ConfigNode getChildAt(int index) {
		return (ConfigNode) children.elementAt(index);
	}

	public int getChildrenCount() {
		return children.size();
	}

	public void setProperty(String key, Object value) {
		if (!keys.contains(key)) {
			keys.addElement(key);
		}
		properties.put(key, value);
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	/** the key of the property at index, in the order they were set */
	public String getPropertyKey(int index) {
		return (String) keys.elementAt(index);
	}

	public int propertiesSize() {
		return keys.size();
	}

	private static int typeOf(Object value) throws IOException {
		for (int i = 0; i < CLASSES.length; i++) {
			if (CLASSES[i].isInstance(value)) {
				return i;
			}
		}
		throw new IOException("Unsupported property type: " + value.getClass().getName());
	}

	public void readExternal(DataInput in) throws IOException {
		name = in.readUTF();
		keys.removeAllElements();
		properties.clear();
		children.removeAllElements();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			String key = in.readUTF();
			Object value;
			switch (in.readByte()) {
			case 0:
				value = in.readUTF();
				break;
			case 1:
				value = new Integer(in.readInt());
				break;
			case 2:
				value = new Byte(in.readByte());
				break;
			case 3:
				value = Boolean.valueOf(in.readBoolean());
				break;
			case 4:
				value = new Long(in.readLong());
				break;
			case 5:
				value = new Double(in.readDouble());
				break;
			case 6:
				value = new Float(in.readFloat());
				break;
			default:
				throw new IOException("Unknown property type code in " + name);
			}
			setProperty(key, value);
		}
		count = in.readInt();
		for (int i = 0; i < count; i++) {
			ConfigNode child = new ConfigNode();
			child.readExternal(in);
			addChild(child);
		}
	}

	public void writeExternal(DataOutput out) throws IOException {
		out.writeUTF(name);
		out.writeInt(keys.size());
		for (int i = 0; i < keys.size(); i++) {
			Object value = properties.get(keys.elementAt(i));
			int type = typeOf(value);
			out.writeUTF((String) keys.elementAt(i));
			out.writeByte(type);
			switch (type) {
			case 0:
				out.writeUTF((String) value);
				break;
			case 1:
				out.writeInt(((Integer) value).intValue());
				break;
			case 2:
				out.writeByte(((Byte) value).byteValue());
				break;
			case 3:
				out.writeBoolean(((Boolean) value).booleanValue());
				break;
			case 4:
				out.writeLong(((Long) value).longValue());
				break;
			case 5:
				out.writeDouble(((Double) value).doubleValue());
				break;
			case 6:
				out.writeFloat(((Float) value).floatValue());
				break;
			}
		}
		out.writeInt(children.size());
		for (int i = 0; i < children.size(); i++) {
			getChildAt(i).writeExternal(out);
		}
	}

	/** reads the XML form: <node name=".."> with <property key=".." type=".." value=".."/> and <node> children */
	public static ConfigNode fromXML(InputStream in) throws Exception {
		return fromElement(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
	}

	private static ConfigNode fromElement(Element element) throws Exception {
		ConfigNode node = new ConfigNode(element.getAttribute("name"));
		NodeList list = element.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) list.item(i);
				if (e.getTagName().equals("node")) {
					node.addChild(fromElement(e));
				} else if (e.getTagName().equals("property")) {
					node.setProperty(e.getAttribute("key"), ConfigUtils.createPropertyValue(e.getAttribute("value"), e.getAttribute("type")));
				}
			}
		}
		return node;
	}

	public static void toXML(ConfigNode node, OutputStream out) throws Exception {
		Writer w = new OutputStreamWriter(out, "UTF-8");
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		w.write(node.toString());
		w.write("\n");
		w.flush();
	}

	/** the XML form of the node */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		try {
			write(sb, "");
			sb.setLength(sb.length() - 1);
		} catch (IOException e) {
			sb.append(e.getMessage());
		}
		return sb.toString();
	}

	private void write(StringBuffer sb, String indent) throws IOException {
		sb.append(indent).append("<node name=\"").append(escape(name)).append("\"");
		if (keys.isEmpty() && children.isEmpty()) {
			sb.append("/>\n");
			return;
		}
		sb.append(">\n");
		for (int i = 0; i < keys.size(); i++) {
			Object value = properties.get(keys.elementAt(i));
			sb.append(indent).append("\t<property key=\"").append(escape((String) keys.elementAt(i))).append("\" type=\"").append(TYPES[typeOf(value)])
					.append("\" value=\"").append(escape(String.valueOf(value))).append("\"/>\n");
		}
		for (int i = 0; i < children.size(); i++) {
			getChildAt(i).write(sb, indent + "\t");
		}
		sb.append(indent).append("</node>\n");
	}

	private static String escape(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&' || c == '<' || c == '>' || c == '"' || c < ' ') {
				sb.append("&#").append((int) c).append(';');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
