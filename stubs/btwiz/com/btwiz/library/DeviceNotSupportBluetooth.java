// Stand-in for com.btwiz.library.DeviceNotSupportBluetooth (BTWiz library): thrown when the device has no
// Bluetooth adapter.
package com.btwiz.library;

public class DeviceNotSupportBluetooth extends Exception {

    public DeviceNotSupportBluetooth() {
        super("This device has no Bluetooth adapter");
    }
}
