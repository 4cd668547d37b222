// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapPrimitive: the text of a reply
// element that has no child elements.
package org.ksoap2.serialization;

public class SoapPrimitive {
	private final String value;

	public SoapPrimitive(String value) {
		this.value = value;
	}

	public String toString() {
		return value;
	}
}
