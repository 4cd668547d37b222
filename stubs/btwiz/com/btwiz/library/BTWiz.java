// Stand-in for com.btwiz.library.BTWiz (BTWiz library): Bluetooth helpers over android.bluetooth -
// adapter state, device lookup (paired devices, then discovery), discovery, and RFCOMM client links.
package com.btwiz.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BTWiz {

    /** The Serial Port Profile service, used when no service UUID is given. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final List<DiscoveryReceiver> discoveries = new ArrayList<>();
    private static final List<BTSocket> openSockets = new ArrayList<>();

    private static BluetoothAdapter adapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public static boolean isEnabled(Context context) throws DeviceNotSupportBluetooth {
        BluetoothAdapter adapter = adapter(context);
        if (adapter == null) {
            throw new DeviceNotSupportBluetooth();
        }
        return adapter.isEnabled();
    }

    /** The system request to turn Bluetooth on. */
    public static Intent enableBTIntent() {
        return new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    }

    /**
     * Offers the paired devices that the comparator accepts to the listener; if none is taken and
     * discoverIfNeeded is set, runs a discovery and offers the accepted devices it finds. The lookup
     * stops as soon as the listener returns false.
     */
    public static void lookupDeviceAsync(Context context, IDeviceComparator comparator,
                                         IDeviceLookupListener listener, boolean discoverIfNeeded) {
        BluetoothAdapter adapter = adapter(context);
        if (adapter == null || !adapter.isEnabled()) {
            listener.onDeviceNotFound(!discoverIfNeeded);
            return;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (comparator.match(device) && !listener.onDeviceFound(device, true)) {
                return;
            }
        }
        if (!discoverIfNeeded) {
            listener.onDeviceNotFound(true);
        } else if (!discover(context, adapter, comparator, listener, null)) {
            listener.onDeviceNotFound(false);
        }
    }

    /**
     * Starts a discovery that offers every device found to the listener and runs onComplete when it
     * ends (or is stopped by the listener or by cleanup).
     *
     * @return whether the discovery was started
     */
    public static boolean startDiscoveryAsync(Context context, Runnable onComplete, IDeviceLookupListener listener) {
        BluetoothAdapter adapter = adapter(context);
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }
        return discover(context, adapter, null, listener, onComplete);
    }

    private static boolean discover(Context context, BluetoothAdapter adapter, IDeviceComparator comparator,
                                    IDeviceLookupListener listener, Runnable onComplete) {
        DiscoveryReceiver receiver = new DiscoveryReceiver(context.getApplicationContext(), adapter,
                comparator, listener, onComplete);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        synchronized (discoveries) {
            discoveries.add(receiver);
        }
        receiver.context.registerReceiver(receiver, filter);
        if (adapter.isDiscovering() || adapter.startDiscovery()) {
            return true;
        }
        synchronized (discoveries) {
            discoveries.remove(receiver);
        }
        receiver.context.unregisterReceiver(receiver);
        return false;
    }

    /**
     * Opens an RFCOMM link to the device on a new thread (the Serial Port Profile when uuid is null)
     * and reports the outcome to the listener from that thread.
     */
    public static void connectAsClientAsync(final Context context, final BluetoothDevice device,
                                            final IDeviceConnectionListener listener, SecureMode mode,
                                            final UUID uuid) {
        new Thread("BTWiz-connect") {
            public void run() {
                BluetoothSocket socket = null;
                String step = "createSocket";
                try {
                    BluetoothAdapter adapter = adapter(context);
                    if (adapter != null) {
                        // A running discovery slows the connection down.
                        adapter.cancelDiscovery();
                    }
                    socket = device.createInsecureRfcommSocketToServiceRecord(uuid == null ? SPP_UUID : uuid);
                    step = "connect";
                    socket.connect();
                } catch (Exception e) {
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    }
                    listener.onConnectionError(e, step);
                    return;
                }
                BTSocket btSocket = new BTSocket(socket);
                synchronized (openSockets) {
                    openSockets.add(btSocket);
                }
                listener.onConnectSuccess(btSocket);
            }
        }.start();
    }

    public static void closeAllOpenSockets() {
        List<BTSocket> sockets;
        synchronized (openSockets) {
            sockets = new ArrayList<>(openSockets);
            openSockets.clear();
        }
        for (BTSocket socket : sockets) {
            try {
                socket.getBluetoothSocket().close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Stops the running lookups and discoveries (their completion callbacks run) and closes all links. */
    public static void cleanup(Context context) {
        List<DiscoveryReceiver> running;
        synchronized (discoveries) {
            running = new ArrayList<>(discoveries);
        }
        for (DiscoveryReceiver receiver : running) {
            receiver.finish();
        }
        closeAllOpenSockets();
    }

    private static class DiscoveryReceiver extends BroadcastReceiver {
        final Context context;
        private final BluetoothAdapter adapter;
        private final IDeviceComparator comparator;
        private final IDeviceLookupListener listener;
        private final Runnable onComplete;
        private boolean found;

        DiscoveryReceiver(Context context, BluetoothAdapter adapter, IDeviceComparator comparator,
                          IDeviceLookupListener listener, Runnable onComplete) {
            this.context = context;
            this.adapter = adapter;
            this.comparator = comparator;
            this.listener = listener;
            this.onComplete = onComplete;
        }

        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null && (comparator == null || comparator.match(device))) {
                    found = true;
                    if (!listener.onDeviceFound(device, device.getBondState() == BluetoothDevice.BOND_BONDED)) {
                        finish();
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                if (!found) {
                    listener.onDeviceNotFound(false);
                }
                finish();
            }
        }

        /** Ends this discovery once: unregisters and runs the completion. */
        void finish() {
            boolean last;
            synchronized (discoveries) {
                if (!discoveries.remove(this)) {
                    return;
                }
                last = discoveries.isEmpty();
            }
            // The adapter's scan is shared: it is stopped when no other lookup uses it.
            if (last) {
                adapter.cancelDiscovery();
            }
            context.unregisterReceiver(this);
            if (onComplete != null) {
                onComplete.run();
            }
        }
    }
}
