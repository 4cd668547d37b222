// Stand-in for ksoap2-android's org.ksoap2.SoapFault: a SOAP 1.1 Fault read from a reply,
// thrown by SoapSerializationEnvelope.getResponse().
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
	public SoapFault(String faultcode, String faultstring) {
		super(faultcode + ": " + faultstring);
	}
}
