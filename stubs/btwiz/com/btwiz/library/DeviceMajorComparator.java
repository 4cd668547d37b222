// Stand-in for com.btwiz.library.DeviceMajorComparator (BTWiz library): matches a device by its major
// device class and its exact name.
package com.btwiz.library;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

public class DeviceMajorComparator implements IDeviceComparator {

    private final int majorClass;
    private final String name;

    public DeviceMajorComparator(int majorClass, String name) {
        this.majorClass = majorClass;
        this.name = name;
    }

    @Override
    public boolean match(BluetoothDevice device) {
        BluetoothClass btClass = device.getBluetoothClass();
        if (btClass == null || btClass.getMajorDeviceClass() != majorClass) {
            return false;
        }
        return name.equals(device.getName());
    }
}
