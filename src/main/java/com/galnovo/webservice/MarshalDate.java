/*
 * A ksoap2 marshal. register maps xsd:dateTime to Date, so the envelope parses such elements with
 * readInstance and formats Date values with writeInstance.
 */
package com.galnovo.webservice;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Lets an envelope carry java.util.Date values as xsd:dateTime. Dates are written in UTC
 * (yyyy-MM-ddTHH:mm:ss.SSSZ); read values may carry a fraction and a Z or +hh:mm offset, and
 * without an offset are taken in the device's zone.
 */
public class MarshalDate implements Marshal {

	public Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected)
			throws IOException, XmlPullParserException {
		String text = parser.nextText().trim();
		String value = text;
		TimeZone zone = TimeZone.getDefault();
		if (value.endsWith("Z")) {
			zone = TimeZone.getTimeZone("GMT");
			value = value.substring(0, value.length() - 1);
		} else if (value.length() > 19 && (value.charAt(value.length() - 6) == '+' || value.charAt(value.length() - 6) == '-')) {
			zone = TimeZone.getTimeZone("GMT" + value.substring(value.length() - 6));
			value = value.substring(0, value.length() - 6);
		}
		int millis = 0;
		int dot = value.indexOf('.');
		if (dot >= 0) {
			// The fraction is padded with "00" and cut to three digits: ".5" gives 500 ms, and
			// ".123456" gives 123 ms.
			millis = Integer.parseInt((value.substring(dot + 1) + "00").substring(0, 3));
			value = value.substring(0, dot);
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		format.setTimeZone(zone);
		try {
			// The parse covers whole seconds; the milliseconds are added afterwards.
			return new Date(format.parse(value).getTime() + millis);
		} catch (ParseException | NumberFormatException e) {
			// Parse and number errors are reported as an XmlPullParserException carrying the
			// original text.
			throw new XmlPullParserException("not an xsd:dateTime: " + text);
		}
	}

	public void writeInstance(XmlSerializer writer, Object instance) throws IOException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		// Output is always in UTC with a literal Z, so readers in any zone get the same instant.
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		writer.text(format.format((Date) instance));
	}

	public void register(SoapSerializationEnvelope envelope) {
		envelope.addMapping(envelope.xsd, "dateTime", Date.class, this);
	}
}
