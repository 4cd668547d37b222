// Stand-in for com.btwiz.library.IDeviceComparator (BTWiz library): decides whether a device is the one
// a lookup is after.
package com.btwiz.library;

import android.bluetooth.BluetoothDevice;

public interface IDeviceComparator {

    boolean match(BluetoothDevice device);
}
