// Stand-in for com.btwiz.library.IDeviceLookupListener (BTWiz library): told about each device a lookup
// or a discovery finds, and when it ends having found none.
package com.btwiz.library;

import android.bluetooth.BluetoothDevice;

public interface IDeviceLookupListener {

    /**
     * @param isAlreadyPaired the device is bonded to this one
     * @return true to go on looking, false to stop
     */
    boolean onDeviceFound(BluetoothDevice device, boolean isAlreadyPaired);

    /**
     * @param isAlreadyPaired true when only the paired devices were searched, false after a discovery
     */
    void onDeviceNotFound(boolean isAlreadyPaired);
}
