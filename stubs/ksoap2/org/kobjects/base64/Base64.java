// Stand-in for kobjects' org.kobjects.base64.Base64: standard Base64 text of a byte array.
package org.kobjects.base64;

public class Base64 {
	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
