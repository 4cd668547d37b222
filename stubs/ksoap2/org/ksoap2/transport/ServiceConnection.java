// Stand-in for ksoap2-android's org.ksoap2.transport.ServiceConnection: the HTTP connection
// one HttpTransportSE.call() used.
package org.ksoap2.transport;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ServiceConnection {
	final HttpURLConnection connection;

	ServiceConnection(String url) throws IOException {
		connection = (HttpURLConnection) new URL(url).openConnection();
	}

	/** HTTP status of the request already made on this connection (sends nothing new). */
	public int getResponseCode() throws IOException {
		return connection.getResponseCode();
	}
}
