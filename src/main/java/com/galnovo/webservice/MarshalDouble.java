/*
 * A ksoap2 marshal mapping xsd:double to Double: readInstance parses the element text and
 * writeInstance writes Double.toString.
 */
package com.galnovo.webservice;

import java.io.IOException;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Lets an envelope carry Double values as xsd:double (Java's double text, e.g. 40.5, -73.9, 1.0E-4).
 */
public class MarshalDouble implements Marshal {

	public Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected)
			throws IOException, XmlPullParserException {
		// parseDouble ignores surrounding whitespace; text that is not a number throws
		// NumberFormatException to the caller.
		return Double.parseDouble(parser.nextText());
	}

	public void writeInstance(XmlSerializer writer, Object instance) throws IOException {
		writer.text(instance.toString());
	}

	public void register(SoapSerializationEnvelope envelope) {
		// After this call the envelope uses this marshal for every Double and every xsd:double
		// element.
		envelope.addMapping(envelope.xsd, "double", Double.class, this);
	}
}
