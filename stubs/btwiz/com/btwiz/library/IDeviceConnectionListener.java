// Stand-in for com.btwiz.library.IDeviceConnectionListener (BTWiz library): the outcome of a client
// connection, reported on the connecting thread.
package com.btwiz.library;

public interface IDeviceConnectionListener {

    /**
     * @param e    the failure
     * @param where the step that failed
     */
    void onConnectionError(Exception e, String where);

    void onConnectSuccess(BTSocket socket);
}
