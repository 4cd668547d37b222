// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapSerializationEnvelope: writes a
// SoapObject request in SOAP section 5 encoding and reads an untyped (.NET style) reply into
// SoapObject / SoapPrimitive trees.
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/** .NET style: request parameters sit in the method's namespace, declared as the default. */
	public boolean dotNet;

	private final List<Mapping> mappings = new ArrayList<>();

	private static class Mapping {
		final String namespace;
		final String name;
		final Class clazz;
		final Marshal marshal;

		Mapping(String namespace, String name, Class clazz, Marshal marshal) {
			this.namespace = namespace;
			this.name = name;
			this.clazz = clazz;
			this.marshal = marshal;
		}
	}

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/** Maps the XML type {namespace}name to clazz; a reply value of that type cannot be read without a Marshal. */
	public void addMapping(String namespace, String name, Class clazz) {
		addMapping(namespace, name, clazz, null);
	}

	/** Maps the XML type {namespace}name to clazz, written and read by marshal. */
	public void addMapping(String namespace, String name, Class clazz, Marshal marshal) {
		mappings.add(new Mapping(namespace, name, clazz, marshal));
	}

	/**
	 * The result of the reply: throws the Fault if the reply was one; null when the response
	 * element has no child, the child's value when it has one, a Vector of the values otherwise.
	 */
	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault)
			throw (SoapFault) bodyIn;
		SoapObject response = (SoapObject) bodyIn;
		if (response == null || response.getPropertyCount() == 0)
			return null;
		if (response.getPropertyCount() == 1)
			return response.getProperty(0);
		Vector<Object> values = new Vector<>();
		for (int i = 0; i < response.getPropertyCount(); i++)
			values.add(response.getProperty(i));
		return values;
	}

	protected void writeBody(XmlSerializer writer) throws IOException {
		SoapObject request = (SoapObject) bodyOut;
		// .NET: <method xmlns="ns" ...> with unprefixed parameters that inherit ns; the
		// declaration is written by hand so that it comes first, before id and c:root.
		String methodNamespace = dotNet ? "" : request.namespace;
		writer.startTag(methodNamespace, request.name);
		if (dotNet)
			writer.attribute("", "xmlns", request.namespace);
		writer.attribute("", "id", "o0");
		writer.attribute(ENC, "root", "1");
		for (int i = 0; i < request.getPropertyCount(); i++)
			writeProperty(writer, "", request.getPropertyInfo(i));
		writer.endTag(methodNamespace, request.name);
	}

	private void writeProperty(XmlSerializer writer, String namespace, PropertyInfo info) throws IOException {
		Object value = info.getValue();
		writer.startTag(namespace, info.name);
		if (value == null) {
			writer.attribute(XSI, "null", "true");
		} else {
			Marshal marshal = null;
			String type;
			if (value instanceof String)
				type = "string";
			else if (value instanceof Long)
				type = "long";
			else if (value instanceof Integer)
				type = "int";
			else if (value instanceof Boolean)
				type = "boolean";
			else {
				Mapping mapping = null;
				for (Mapping m : mappings) {
					if (m.clazz == value.getClass() && m.marshal != null)
						mapping = m;
				}
				if (mapping == null)
					throw new RuntimeException("Cannot serialize: " + value);
				marshal = mapping.marshal;
				type = mapping.name;
			}
			writer.attribute(XSI, "type", writer.getPrefix(xsd, true) + ":" + type);
			if (marshal == null)
				writer.text(value.toString());
			else
				marshal.writeInstance(writer, value);
		}
		writer.endTag(namespace, info.name);
	}

	/** The Body's child (the method's response element) always becomes a SoapObject. */
	protected Object parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
		SoapObject response = new SoapObject(parser.getNamespace(), parser.getName());
		readContent(parser, response);
		return response;
	}

	/**
	 * Value of the element the parser stands on: null for xsi:nil / xsi:null; through the Marshal
	 * mapped to its xsi:type; otherwise a SoapPrimitive of its text, or a SoapObject of its child
	 * elements in order (an empty one when it has neither).
	 */
	private Object readValue(XmlPullParser parser) throws IOException, XmlPullParserException {
		if ("true".equals(parser.getAttributeValue(XSI, "nil")) || "true".equals(parser.getAttributeValue(XSI, "null"))) {
			skip(parser);
			return null;
		}
		String type = parser.getAttributeValue(XSI, "type");
		if (type != null && type.indexOf(':') > 0) {
			String typeNamespace = parser.getNamespace(type.substring(0, type.indexOf(':')));
			String typeName = type.substring(type.indexOf(':') + 1);
			for (Mapping m : mappings) {
				if (m.namespace.equals(typeNamespace) && m.name.equals(typeName)) {
					if (m.marshal == null)
						throw new RuntimeException("no deserializer for " + m.clazz);
					PropertyInfo expected = new PropertyInfo();
					expected.name = parser.getName();
					expected.type = m.clazz;
					return m.marshal.readInstance(parser, typeNamespace, typeName, expected);
				}
			}
		}
		SoapObject object = new SoapObject(xsd, "anyType");
		String text = readContent(parser, object);
		if (object.getPropertyCount() == 0 && text.trim().length() > 0)
			return new SoapPrimitive(text);
		return object;
	}

	/** Adds the child elements to object, returns the text, and leaves the parser on the end tag. */
	private String readContent(XmlPullParser parser, SoapObject object) throws IOException, XmlPullParserException {
		StringBuilder text = new StringBuilder();
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG)
				object.addProperty(parser.getName(), readValue(parser));
			else if (event == XmlPullParser.TEXT)
				text.append(parser.getText());
			else if (event == XmlPullParser.END_TAG)
				return text.toString();
			else if (event == XmlPullParser.END_DOCUMENT)
				throw new XmlPullParserException("unexpected end of document");
		}
	}
}
