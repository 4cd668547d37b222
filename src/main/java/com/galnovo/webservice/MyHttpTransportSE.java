package com.galnovo.webservice;

import org.ksoap2.transport.HttpTransportSE;

/**
 * Transport of WebService's calls. getServiceConnection() (public in HttpTransportSE) returns
 * the connection the last call() used, so reading its status sends no second request.
 */
public class MyHttpTransportSE extends HttpTransportSE {

	public MyHttpTransportSE(String url) {
		super(url);
	}
}
