// Stand-in for com.btwiz.library.SecureMode (BTWiz library): how an RFCOMM link is opened. The app only
// asks for insecure (unauthenticated, unencrypted) links.
package com.btwiz.library;

public enum SecureMode {
    INSECURE
}
