/*
 * Connects over Bluetooth to the vehicle's ELD device, named "HOS_" plus the user's current
 * vehicle EID, when the user has the "Hos" permission. onStartCommand starts an asynchronous
 * device lookup, and a found device with the matching name gets an asynchronous client connection.
 * On success, a ConnectedThread reads the stream and "REQ:ELD" is written to the device. The
 * reader collects text in the static builder sb and passes each piece from one '+' marker up to
 * the next to BackgroundFunctions.getELDdata. Connection errors and reader failures call
 * attemptBluetooth to start over.
 */
package com.galnovo.background;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.btwiz.library.BTSocket;
import com.btwiz.library.BTWiz;
import com.btwiz.library.DeviceMajorComparator;
import com.btwiz.library.DeviceNotSupportBluetooth;
import com.btwiz.library.IDeviceConnectionListener;
import com.btwiz.library.IDeviceLookupListener;
import com.btwiz.library.SecureMode;

import insight.streeteagle.utility.AppState;
import insight.streeteagle.utility.GlobalScope;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

public class BluetoothService extends Service {

    /**
     * Receive buffer shared by the service and every ConnectedThread because it is static. It is
     * emptied on create, destroy, each start, each new reader, cancel and the error paths, so
     * partial data from an old link is not joined to a new one.
     */
    private static StringBuilder sb = new StringBuilder();

    @Override
    public void onCreate() {
        // Cleanup old connection stuff
        try {
            // Drops library state left by an earlier connection before the service starts work.
            BTWiz.cleanup(GlobalScope.mApplication);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            sb.setLength(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            BTWiz.cleanup(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            sb.setLength(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            // Cleanup old connection stuff
            BTWiz.cleanup(GlobalScope.mApplication);
            try {
                sb.setLength(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Treat a missing vehicle as empty
            if (GlobalScope.userInfo != null) {
                // A missing EID, or the literal text "null", becomes empty, so the later check
                // runs on a non-null value and an unset vehicle skips the connection.
                if (GlobalScope.userInfo.currentVehicleEID == null) {
                    GlobalScope.userInfo.currentVehicleEID = "";
                } else if (GlobalScope.userInfo.currentVehicleEID.equals("null")) {
                    GlobalScope.userInfo.currentVehicleEID = "";
                }
            }

            if (GlobalScope.userInfo != null) {
                // Only Hos users with a vehicle are connected. For EID "123" the lookup targets a
                // device named "HOS_123", while btName keeps the bare EID. 7936 is passed as the
                // major device class, with insecure mode and no UUID.
                if ((GlobalScope.userInfo.permissions.contains("Hos")) && (!GlobalScope.userInfo.currentVehicleEID.equals(""))) {
                    // Setup insecure connection for ELD (HOS) tablet
                    String deviceName = "HOS_" + GlobalScope.userInfo.currentVehicleEID;
                    GlobalScope.btName = GlobalScope.userInfo.currentVehicleEID;
                    connectToDevice(AppState.getInstance().getApplicationContext(), 7936, deviceName, SecureMode.INSECURE, null);
                }
            }
        } catch (Exception e) {
            Log.e("Field-Test (1)", e.getMessage());
            e.printStackTrace();
        }
        // START_NOT_STICKY means that if the process is killed, the system does not restart the
        // service until it is started again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; the service is only started.
        return null;
    }

    /**
     * Makes sure Bluetooth is on, then looks up a device of the given major class and name and
     * connects to it as a client. If Bluetooth is off, the system enable prompt is started as a
     * new task, which Android requires when starting an activity from a non-activity context, and
     * this call returns without connecting or retrying. If the device has no Bluetooth, it returns
     * quietly.
     */
    private void connectToDevice(Context context, int majorDeviceClass, String deviceName, final SecureMode mode, final UUID uuid) {
        try {
            if (!BTWiz.isEnabled(context)) {
                Intent i = BTWiz.enableBTIntent();
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                return;
            }
        } catch (DeviceNotSupportBluetooth e1) {
            return;
        }

        try {
            // Listener for the connection to the device
            final IDeviceConnectionListener listener = new IDeviceConnectionListener() {
                @Override
                public void onConnectionError(Exception e, String from) {
                    try {
                        // Retries only when an exception is given and a vehicle EID is set; the
                        // attempting flag is set to false before attemptBluetooth is called.
                        if (e != null) {
                            Log.e("Field-Test(2)", "Connection error: " + e + " at " + from);
                            if (GlobalScope.userInfo != null) {
                                if (GlobalScope.userInfo.currentVehicleEID != null) {
                                    if (!GlobalScope.userInfo.currentVehicleEID.equals("")) {
                                        AppState.isAttemptingBluetooth = false;
                                        AppState.getInstance().attemptBluetooth();
                                    }
                                }
                            }
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                @Override
                public void onConnectSuccess(BTSocket btSocket) {
                    // Once connected, start a new thread to read the data
                    try {
                        // The reader thread is started before REQ:ELD is written, so it is already
                        // reading when data comes back.
                        AppState.getInstance().resetAttempts();
                        ConnectedThread mConnectedThread;
                        mConnectedThread = new ConnectedThread(btSocket.getBluetoothSocket(), "Insecure");
                        mConnectedThread.start();

                        // Tell the ELD device it's safe to send data
                        btSocket.write("REQ:ELD");
                    } catch (Exception e) {
                        Log.e("Field-Test(3)", e.getMessage());
                        e.printStackTrace();
                    }
                }
            };

            // Look up the device and connect to it
            final IDeviceLookupListener lookup_listener = new IDeviceLookupListener() {
                // Called for each device the lookup reports. On API 19 and later, a bond is
                // requested for each such device before its name is compared. Only a device whose
                // name equals "HOS_" plus the EID gets a connection, and a null name is treated as
                // empty. It returns false in every case.
                public boolean onDeviceFound(BluetoothDevice device, boolean isAlreadyPaired) {
                    try {
                        // Match the device name and attempt to bond
                        if ((GlobalScope.userInfo != null)) {
                            if ((GlobalScope.userInfo.currentVehicleEID != null)) {
                                String myBTname = "";
                                if (device.getName() != null) {
                                    myBTname = device.getName();
                                }
                                String vid = "HOS_" + GlobalScope.userInfo.currentVehicleEID;
                                // Allow bonding to take place for later versions of Android
                                try {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        device.createBond();
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(GlobalScope.currentAct, "Bonding didn't work...", Toast.LENGTH_SHORT).show();
                                }
                                Log.d("Tester", String.valueOf(device.getBondState()));
                                if (myBTname.equals(vid)) {
                                    // Connect to the ELD device
                                    BTWiz.connectAsClientAsync(context, device, listener, mode, uuid);

                                } // end the "HOS_" check
                            }
                        }
                    } catch (Exception e) {
                        Log.e("Field-Test(4)", e.getMessage());
                        e.printStackTrace();
                    }
                    return false;
                }

                public void onDeviceNotFound(boolean isAlreadyPaired) {
                }
            };

            // The comparator filters the lookup by major class and device name.
            BTWiz.lookupDeviceAsync(context, new DeviceMajorComparator(majorDeviceClass, deviceName), lookup_listener, true);
        } catch (Exception e) {
            Log.e("Field-Test(6)", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reads one connected socket until it drops or a read fails, then asks for a new connection.
     */
    private static class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private String TAG = "Field-Test(7)";
        private Queue<String> dataQueue = new ArrayDeque<>();

        ConnectedThread(BluetoothSocket socket, String socketType) {
            Log.d(TAG, "create ConnectedThread: " + socketType);
            mmSocket = socket;
            // If getInputStream throws, mmInStream stays null, so the first read fails and the run
            // loop ends through its error path with a reconnect.
            InputStream tmpIn = null;

            try {
                sb.setLength(0);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Get the BluetoothSocket input stream
            try {
                tmpIn = socket.getInputStream();
            } catch (IOException e) {
                Log.e(TAG, "temp sockets not created", e);
            }

            mmInStream = tmpIn;
        }

        public void run() {
            Log.i(TAG, "BEGIN mConnectedThread");
            byte[] buffer = new byte[1024];
            int bytes;

            // Keep listening to the InputStream while connected
            while (true) {
                // Marks how far the loop got, for the error log
                int step = 0;
                // step is 0 at the connection check, 3 around the read, 4 if decoding or the
                // marker search fails, and 5 afterwards.
                try {
                    // check for disconnect
                    if (mmSocket.isConnected() == false) {
                        try {
                            // Initiate new bluetooth process
                            GlobalScope.mApplication.attemptBluetooth();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                    step = 3;

                    // Read the data incoming and piece it together
                    bytes = mmInStream.read(buffer); // Read from the InputStream

                    // read blocks until data arrives; each chunk is decoded as UTF-8 and trimmed
                    // before it is appended. A read returning -1 at end of stream makes the String
                    // constructor throw, which is rethrown at step 4 and handled as a disconnect.
                    int firstP;
                    int secondP = -1;
                    try {
                        String readMessage = new String(buffer, 0, bytes, "UTF-8").trim();
                        sb.append(readMessage);

                        // get the + positions
                        firstP = sb.indexOf("+");
                        // The second marker is searched for only after a first one is found and
                        // once sb holds more than two characters.
                        if ((firstP != -1) && (sb.length() > 2)) {
                            secondP = sb.indexOf("+", firstP + 1);
                        }
                    } catch (Exception e) {
                        step = 4;
                        throw e;
                    }
                    step = 5;

                    // Example: sb "+123+45" gives firstP 0 and secondP 4, so "+123", with its
                    // leading marker, goes to getELDdata. Deleting from 0 to 4 leaves "+45", whose
                    // '+' opens the next piece.
                    if ((firstP != -1) && (secondP != -1) && (firstP != secondP)) {
                        try {
                            // Pass the data between the + markers on for processing
                            String odomMeter = sb.substring(firstP, secondP);
                            boolean alldone = BackgroundFunctions.getELDdata(odomMeter, "bluetooth");
                            // getELDdata always returns true, so the frame and anything before
                            // it are dropped; bytes after the frame ("45" above) stay for the next.
                            if (alldone) {
                                firstP = 0;
                            }

                            // A delete that throws leaves the buffer empty.
                            try {
                                sb.delete(firstP, secondP);
                            } catch (Exception e) {
                                sb.setLength(0);
                            }
                        } catch (Exception e) {
                            // A failure while handing over a piece discards all buffered text.
                            Log.e(TAG, "5:" + e.getMessage());
                            sb.setLength(0);
                            e.printStackTrace();
                        }
                    }

                } catch (Exception e) { // disconnected
                    // Any read or decode failure is logged with its step number and queued as a
                    // bluetooth_error event with the exception message before the buffer is
                    // cleared.
                    Log.e(TAG, step + "(2):" + e.getMessage());
                    GlobalScope.submitEventToQueue("bluetooth_error\u00c2\u00b1" + e.getMessage());
                    try {
                        sb.setLength(0);
                    } catch (Exception err) {
                        err.printStackTrace();
                    }

                    // This link is done: its socket is closed and this reader ends, so it cannot
                    // spin on failing reads or read beside the next connection's reader.
                    cancel();
                    try {
                        // Initiate new bluetooth process
                        GlobalScope.mApplication.attemptBluetooth();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    return;
                }
            }
        }

        /**
         * Closes the socket and clears the shared buffer; if close throws, the buffer is left as
         * it is.
         */
        public void cancel() {
            try {
                mmSocket.close();
                try {
                    sb.setLength(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    }
}
