// Stand-in for ksoap2-android's org.ksoap2.SoapEnvelope: a SOAP 1.1 envelope that writes
// Envelope/Header/Body around an outgoing body and reads the Body of a reply.
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class SoapEnvelope {
	public static final int VER11 = 110;

	protected static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	protected static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
	protected static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	/** XML Schema namespace (types such as d:string, d:double). */
	public String xsd = "http://www.w3.org/2001/XMLSchema";

	/** The body object read from the reply (a SoapFault when the reply is a fault). */
	public Object bodyIn;
	/** The body object to send. */
	protected Object bodyOut;

	public SoapEnvelope(int version) {
		if (version != VER11)
			throw new IllegalArgumentException("only SOAP 1.1 is supported: " + version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** Writes the whole envelope (no XML prolog). */
	public void write(XmlSerializer writer) throws IOException {
		writer.setPrefix("i", XSI);
		writer.setPrefix("d", xsd);
		writer.setPrefix("c", ENC);
		writer.setPrefix("v", ENV);
		writer.startTag(ENV, "Envelope");
		writer.startTag(ENV, "Header");
		writer.endTag(ENV, "Header");
		writer.startTag(ENV, "Body");
		writeBody(writer);
		writer.endTag(ENV, "Body");
		writer.endTag(ENV, "Envelope");
		writer.flush();
	}

	/** Reads a reply envelope; the parser must process namespaces and stand before the root. */
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
		parser.nextTag();
		if (parser.getEventType() == XmlPullParser.START_TAG && ENV.equals(parser.getNamespace())
				&& "Header".equals(parser.getName())) {
			skip(parser);
			parser.nextTag();
		}
		parser.require(XmlPullParser.START_TAG, ENV, "Body");
		bodyIn = null;
		parser.nextTag();
		if (parser.getEventType() == XmlPullParser.START_TAG) {
			if (ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName()))
				bodyIn = readFault(parser);
			else
				bodyIn = parseBody(parser);
		}
	}

	protected abstract void writeBody(XmlSerializer writer) throws IOException;

	/** Reads the element the parser stands on (the Body's child) up to its end tag. */
	protected abstract Object parseBody(XmlPullParser parser) throws IOException, XmlPullParserException;

	private static SoapFault readFault(XmlPullParser parser) throws IOException, XmlPullParserException {
		String code = null;
		String text = null;
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			if ("faultcode".equals(parser.getName()))
				code = parser.nextText();
			else if ("faultstring".equals(parser.getName()))
				text = parser.nextText();
			else
				skip(parser);
		}
		return new SoapFault(code, text);
	}

	/** Skips the element the parser stands on, leaving the parser on its end tag. */
	protected static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
		int depth = 1;
		while (depth > 0) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG)
				depth++;
			else if (event == XmlPullParser.END_TAG)
				depth--;
			else if (event == XmlPullParser.END_DOCUMENT)
				throw new XmlPullParserException("unexpected end of document");
		}
	}
}
