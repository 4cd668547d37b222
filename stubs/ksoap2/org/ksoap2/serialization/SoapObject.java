// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapObject: a named element holding
// an ordered list of named properties (a request, or a structured part of a reply).
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	final String namespace;
	final String name;
	private final List<PropertyInfo> properties = new ArrayList<>();

	public SoapObject() {
		this("", "");
	}

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public void addProperty(String name, Object value) {
		PropertyInfo info = new PropertyInfo();
		info.name = name;
		info.setValue(value);
		properties.add(info);
	}

	public void addProperty(PropertyInfo info) {
		properties.add(info);
	}

	public int getPropertyCount() {
		return properties.size();
	}

	/** Throws IndexOutOfBoundsException for an index outside 0 to getPropertyCount()-1. */
	public PropertyInfo getPropertyInfo(int index) {
		return properties.get(index);
	}

	public Object getProperty(int index) {
		return properties.get(index).getValue();
	}

	/** Value of the first property with exactly this name. */
	public Object getProperty(String name) {
		for (PropertyInfo info : properties) {
			if (name.equals(info.name))
				return info.getValue();
		}
		throw new RuntimeException("illegal property: " + name);
	}

	/** name{prop=value; prop=value; } */
	public String toString() {
		StringBuilder text = new StringBuilder(name).append('{');
		for (PropertyInfo info : properties)
			text.append(info.name).append('=').append(info.getValue()).append("; ");
		return text.append('}').toString();
	}
}
