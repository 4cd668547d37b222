// Stand-in for ksoap2-android's org.ksoap2.serialization.Marshal: reads and writes the text of
// one XML Schema type that a SoapSerializationEnvelope does not handle itself.
package org.ksoap2.serialization;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public interface Marshal {
	/** Reads the value of the element the parser stands on, leaving the parser on its end tag. */
	Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected)
			throws IOException, XmlPullParserException;

	/** Writes the content of an element holding instance. */
	void writeInstance(XmlSerializer writer, Object instance) throws IOException;

	/** Adds this marshal's type mapping to the envelope. */
	void register(SoapSerializationEnvelope envelope);
}
