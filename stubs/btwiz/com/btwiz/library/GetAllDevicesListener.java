// Stand-in for com.btwiz.library.GetAllDevicesListener (BTWiz library): a lookup listener that keeps
// every device found and never stops the search.
package com.btwiz.library;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GetAllDevicesListener implements IDeviceLookupListener {

    private final List<BluetoothDevice> devices = new ArrayList<>();

    @Override
    public synchronized boolean onDeviceFound(BluetoothDevice device, boolean isAlreadyPaired) {
        if (!devices.contains(device)) {
            devices.add(device);
        }
        return true;
    }

    @Override
    public void onDeviceNotFound(boolean isAlreadyPaired) {
    }

    /** A copy of the devices found so far. */
    public synchronized Collection<BluetoothDevice> getAll() {
        return new ArrayList<>(devices);
    }
}
