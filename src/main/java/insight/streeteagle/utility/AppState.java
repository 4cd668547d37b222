package insight.streeteagle.utility;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.galnovo.background.BluetoothService;
import com.galnovo.background.ConnectionChangeReceiver;
import com.galnovo.background.ShutdownReceiver;
import com.galnovo.webservice.WebService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.ksoap2.serialization.SoapObject;

/**
 * The application: shared preferences, device capabilities, the location updates behind
 * GlobalScope.currentLocation, the vehicle data link (Bluetooth ELD or USB serial) and the push
 * token registration.
 */
public class AppState extends Application {

    private static final String TAG = "AppState";
    private static final long LOCATION_INTERVAL = 30000;
    private static final float LOCATION_DISTANCE = 10;
    private static final int MAX_BLUETOOTH_ATTEMPTS = 5;

    private static AppState instance;

    // set while a Bluetooth connection attempt runs (BluetoothService clears it on an error)
    public static boolean isAttemptingBluetooth = false;
    private static boolean activityVisible = false;
    private int bluetoothAttempts = 0;

    public String regid;
    public boolean barcodeSupport = false;
    public boolean nfcSupport = false;
    // true when an attached USB device owns the vehicle data start-up
    public boolean initialUsbCheck = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "Connected to " + name);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "Disconnected from " + name);
        }
    };

    public static AppState getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        GlobalScope.mApplication = this;

        barcodeSupport = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        nfcSupport = NfcAdapter.getDefaultAdapter(this) != null;
        // CONNECTIVITY_CHANGE no longer reaches receivers declared only in the manifest (API 24+)
        registerReceiver(new ConnectionChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // ACTION_SHUTDOWN reaches only receivers registered in code (API 28+)
        registerReceiver(new ShutdownReceiver(), new IntentFilter(Intent.ACTION_SHUTDOWN));

        GlobalScope.locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                GlobalScope.currentLocation = location;
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
    }

    public SharedPreferences myPrefs() {
        return getSharedPreferences("UserPreferences", MODE_PRIVATE);
    }

    //region FOREGROUND
    public void activityResumed() {
        activityVisible = true;
    }

    public void activityPaused() {
        activityVisible = false;
    }
    //endregion

    //region LOCATION

    /**
     * Keeps GlobalScope.currentLocation up to date from the GPS and network providers, when a
     * location permission is granted.
     */
    public void startLocationService() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager == null)
            return;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (!manager.getAllProviders().contains(provider))
                    continue;
                manager.requestLocationUpdates(provider, LOCATION_INTERVAL, LOCATION_DISTANCE, GlobalScope.locationListener, Looper.getMainLooper());
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (GlobalScope.currentLocation == null || last.getTime() > GlobalScope.currentLocation.getTime()))
                    GlobalScope.currentLocation = last;
            } catch (SecurityException | IllegalArgumentException e) {
                Log.e(TAG, provider + ": " + e.getMessage());
            }
        }
    }

    public void stopLocationService() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager != null)
            manager.removeUpdates(GlobalScope.locationListener);
    }
    //endregion

    //region BLUETOOTH

    /**
     * (Re)starts the Bluetooth link to the vehicle's ELD device, unless an attempt is running or
     * the retries are used up.
     */
    public void attemptBluetooth() {
        if (isAttemptingBluetooth || bluetoothAttempts >= MAX_BLUETOOTH_ATTEMPTS)
            return;
        isAttemptingBluetooth = true;
        bluetoothAttempts++;
        try {
            startService(new Intent(this, BluetoothService.class));
        } catch (Exception e) {
            // not allowed from the background (API 26+)
            isAttemptingBluetooth = false;
            Log.e(TAG, "Bluetooth: " + e.getMessage());
        }
    }

    /**
     * Called once connected: the retries start again from zero.
     */
    public void resetAttempts() {
        bluetoothAttempts = 0;
        isAttemptingBluetooth = false;
    }

    /**
     * Starts the vehicle data feed for GlobalScope.userInfo.currentVehicleEID.
     */
    public void startDataTransmission() {
        resetAttempts();
        attemptBluetooth();
    }

    public void stopDataTransmission() {
        stopService(new Intent(this, BluetoothService.class));
        isAttemptingBluetooth = false;
        GlobalScope.isBTconnected = false;
    }
    //endregion

    //region USB

    /**
     * Looks for a vehicle device on USB right after login; when one is attached it owns the data
     * start-up.
     */
    public void startInitialUSbCheck() {
        initialUsbCheck = findUsbDevice() != null;
        if (initialUsbCheck)
            startUSBService();
    }

    /**
     * The serial data feed of an attached USB device.
     */
    public void startUSBService() {
        UsbDevice device = findUsbDevice();
        if (device == null)
            return;
        UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        Log.i(TAG, "USB device " + device.getDeviceName() + (manager.hasPermission(device) ? " ready" : " needs permission"));
    }

    private UsbDevice findUsbDevice() {
        UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        if (manager == null)
            return null;
        for (UsbDevice device : manager.getDeviceList().values()) {
            return device;
        }
        return null;
    }

    /**
     * Assigns to the driver the vehicle whose device has this IMEI (its EID), then starts its data
     * feed.
     */
    public void autoAssignVehicle(final String imei) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SoapObject vehicles = WebService.InvokeMethod("GetVehiclesByCustID");
                if (vehicles == null)
                    return;
                String reply = vehicles.getProperty(0).toString();
                if (!reply.contains("|"))
                    return;
                // "currentID|name±info±EID±vehicleID¿…"
                for (String unit : reply.split("[\\|]", 2)[1].split("\u00BF")) {
                    String[] data = unit.split("\u00B1");
                    if (data.length == 4 && data[2].equals(imei)) {
                        GlobalScope.currentVehicle[0] = data[0];
                        GlobalScope.currentVehicle[1] = data[3];
                        SoapObject result = WebService.InvokeMethod("setDriverAssignment");
                        if (result != null && result.getProperty(0).toString().contains("Successful")) {
                            GlobalScope.userInfo.currentVehicle = data[0];
                            GlobalScope.userInfo.setcurrentVehicleEID(data[2]);
                            if (GlobalScope.useSerial)
                                startUSBService();
                            else
                                startDataTransmission();
                        }
                        return;
                    }
                }
            }
        }, "MagentoBackground").start();
    }

    public ServiceConnection getServiceConnection() {
        return serviceConnection;
    }
    //endregion

    //region PUSH REGISTRATION
    public boolean checkPlayServices(Activity activity) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }

    /**
     * Registers GlobalScope.registrationID with the server (registerDevice) in the background.
     */
    public void sendRegistrationIdToBackend() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SoapObject result = WebService.InvokeMethod("registerDevice");
                if (result != null)
                    Log.i(TAG, "registerDevice: " + result.getProperty(0));
            }
        }, "MagentoBackground").start();
    }
    //endregion
}
