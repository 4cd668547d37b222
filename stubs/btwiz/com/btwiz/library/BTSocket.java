// Stand-in for com.btwiz.library.BTSocket (BTWiz library): a connected RFCOMM socket.
package com.btwiz.library;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class BTSocket {

    private final BluetoothSocket socket;

    BTSocket(BluetoothSocket socket) {
        this.socket = socket;
    }

    public BluetoothSocket getBluetoothSocket() {
        return socket;
    }

    /** Sends the text as UTF-8 bytes. */
    public void write(String text) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
