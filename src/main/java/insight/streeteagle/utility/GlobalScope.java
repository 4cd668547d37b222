package insight.streeteagle.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.galnovo.background.LocationUtils;
import com.galnovo.bean.JobObjectBean;
import com.galnovo.bean.StopOrderBean;
import com.galnovo.object.AssetInfo;
import com.galnovo.object.GarminData;
import com.galnovo.object.OfflineRouteUpdateBean;
import com.galnovo.object.ServiceLabel;
import com.galnovo.object.myInfo;
import com.galnovo.object.scanEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

/**
 * State shared by every screen and service of the app, and the small helpers they share. Everything
 * is static; the login screens fill the user fields, the screens and services the rest.
 */
public class GlobalScope {

    //region SHARED STATE
    public static final String DEBUG_TAG = "UTILITY-APP";

    public static AppState mApplication;
    public static Activity currentAct;
    public static AppCompatActivity drawerAct;
    public static Fragment currentFrag;
    // null until SplashScreen or CompanyLogin creates it; WorkerLogin sends a restarted process
    // back to CompanyLogin while it is null
    public static List<Activity> activityList = null;

    public static myInfo userInfo;
    public static List<String> userList;
    public static String previousUser = "";
    public static String registrationID;
    public static String versionName = "";
    public static boolean isDemoAccount = false;
    public static boolean isDebugging = false;
    public static boolean offlineMode = false;
    public static boolean isTAB = false;

    // login settings
    public static String[] driverStatus = new String[0];
    public static String[] jobStatus = new String[0];
    public static String jobLabel = "";
    public static String customerStartScreen = "none";
    public static boolean checkTimeclockPermission = false;
    public static boolean useSerial = false;
    public static String defaultAction = "";
    public static String lastScreenType = "";

    // vehicle: [0] name, [1] id ("" = none)
    public static String[] currentVehicle = {"", ""};
    public static String connectedIMEI = "";
    public static String btName = "";
    public static boolean isBTconnected = false;
    public static long selectedDriverID;

    // location, kept by AppState's listener
    public static Location currentLocation;
    public static LocationListener locationListener;

    // jobs and messages; read and changed from the UI and from worker threads
    public static List<GarminData> garminDataList = new CopyOnWriteArrayList<>();
    // [0] message id (or comma list of ids), [1] status or notes
    public static String[] garminDataStr = {"", ""};
    public static int currentNotifID = -1;
    public static String jobID = "-1";
    public static boolean REFRESH_FRAG = false;
    public static JobObjectBean GLOBAL_JOB_SELECTED = null;
    public static StopOrderBean GLOBAL_STOP_SELECTED = null;
    public static List<OfflineRouteUpdateBean> COPY_ROUTE_UPDATE_LIST = new ArrayList<>();
    public static List<ServiceLabel> serviceLabels = new ArrayList<>();

    // assets
    public static String assetID = "";
    public static List<AssetInfo> assetList = null;
    public static List<scanEvent> myScans = null;
    public static boolean promptUSer = false;
    public static boolean isClustering = false;

    // forms, pictures, signatures
    public static boolean ATTACH_FILE = false;
    public static boolean isEditForm = false;
    public static File myTempPath;
    public static Bitmap signatureBmp;
    public static File signatureFile;
    public static String signatureName = "";

    // in/out values for DatabaseIntent
    public static List<Object> databaseOjectList = new ArrayList<>();

    // events waiting to be sent, each "<method>~<payload>" (ShutdownReceiver sends them)
    public static Queue<String> submitEventQueue = new ConcurrentLinkedQueue<>();
    //endregion

    private static final String FILE_PROVIDER = "insight.streeteagle.utility.provider";
    private static final String UI_DATE = "MM/dd/yyyy hh:mm:ss a";
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_CAMERA = 100;

    //region MESSAGES AND EVENTS

    /**
     * Shows a message to the user. Safe from any thread.
     */
    public static void displayMsg(final Activity act, final String msg) {
        if (act == null)
            return;
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(act, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Queues an event ("type±data") to be sent with SubmitEvent.
     */
    public static void submitEventToQueue(String event) {
        submitEventQueue.add("SubmitEvent~" + event);
    }

    /**
     * Writes an error to the app log and queues it to be sent with the other events.
     */
    public static void sendErrorMessage(String error) {
        Log.e(DEBUG_TAG, error);
        ApplicationLogs.appendLogInFileRequest("Error", error);
        submitEventToQueue("app_error±" + error);
    }

    /**
     * Records a user action (screen, item, action) in the app log.
     */
    public static void writeAnalyticEvent(String screen, String item, String action, String extra, String user) {
        ApplicationLogs.appendLogInFileRequest("Analytics", screen + "\t" + item + "\t" + action + "\t" + extra + "\t" + user);
    }

    /**
     * Clears what was cached for the previous worker when another one logs in.
     */
    public static void removeAllGlobalObject() {
        garminDataList.clear();
        garminDataStr = new String[]{"", ""};
        COPY_ROUTE_UPDATE_LIST.clear();
        serviceLabels.clear();
        GLOBAL_JOB_SELECTED = null;
        GLOBAL_STOP_SELECTED = null;
        currentVehicle = new String[]{"", ""};
        assetList = null;
        myScans = null;
        promptUSer = false;
        jobID = "-1";
        myTempPath = null;
        signatureBmp = null;
        signatureFile = null;
        signatureName = "";
    }
    //endregion

    //region DATES AND NUMBERS

    /**
     * The current UTC time, e.g. "03/07/2024 02:05:09 PM".
     */
    public static String getCurrentUTC() {
        SimpleDateFormat format = new SimpleDateFormat(UI_DATE, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * A date read as local time from a GMT text, shown as the device's local time. null gives "".
     */
    public static String ToLocalDateTime(Date gmtDate) {
        if (gmtDate == null)
            return "";
        long time = gmtDate.getTime();
        Date local = new Date(time + TimeZone.getDefault().getOffset(time));
        return new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US).format(local);
    }

    /**
     * The server's GMT text (M/d/yyyy h:mm:ss a) as local time in "MM/dd/yyyy hh:mm:ss a". Text in
     * another form gives the current time.
     */
    public static String getNewDateFormate(String gmtDate) {
        SimpleDateFormat local = new SimpleDateFormat(UI_DATE, Locale.US);
        try {
            SimpleDateFormat gmt = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US);
            gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            return local.format(gmt.parse(gmtDate));
        } catch (Exception e) {
            return local.format(new Date());
        }
    }

    public static boolean isNumeric(String text) {
        return text != null && text.trim().matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)");
    }

    /**
     * Formats with a DecimalFormat pattern, always with '.' as the decimal point.
     */
    public static String doubleFormat(double value, String pattern) {
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    /**
     * Black or white, whichever reads better on the given background colour.
     */
    public static String getInverseBW(String hexColor) {
        try {
            int color = Color.parseColor(hexColor);
            double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
            return luminance > 150 ? "#000000" : "#FFFFFF";
        } catch (Exception e) {
            return "#000000";
        }
    }

    /**
     * Undoes the server's compression: Base64 of GZIP'd UTF-8 text. Throws on text that is not
     * compressed this way.
     */
    public static String decompress(String compressed) throws IOException {
        byte[] data = Base64.decode(compressed, Base64.DEFAULT);
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toString("UTF-8");
    }
    //endregion

    //region LOCATION

    /**
     * The address at a position, or "" when it cannot be looked up.
     */
    public static String getLocation(Context context, double lat, double lon) {
        List<Address> addresses = LocationUtils.reverseGeocode(context, lat, lon);
        if (addresses == null || addresses.isEmpty())
            return "";
        Address address = addresses.get(0);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (text.length() > 0)
                text.append(", ");
            text.append(address.getAddressLine(i));
        }
        return text.toString();
    }
    //endregion

    //region PICTURES

    /**
     * Starts the camera (mode 0) or the gallery (mode 1) with request code = mode.
     */
    public static void getPhoto(Activity act, int mode) {
        act.startActivityForResult(getPhotoFragment(act, mode), mode);
    }

    /**
     * The camera (mode 0, the picture goes to myTempPath) or gallery (mode 1) Intent.
     */
    public static Intent getPhotoFragment(Activity act, int mode) {
        if (mode == 0) {
            File dir = act.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (dir == null)
                dir = act.getCacheDir();
            dir.mkdirs();
            myTempPath = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
            Uri uri = FileProvider.getUriForFile(act, FILE_PROVIDER, myTempPath);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return intent;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        return intent;
    }

    /**
     * Decodes a picture file, scaled down by powers of two to about 1024 pixels on its long side.
     */
    public static Bitmap decodeFile(File file) {
        if (file == null)
            return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        int scale = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (scale * 2) >= 1024) {
            scale *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
        Matrix matrix = new Matrix();
        matrix.postScale((float) newWidth / bm.getWidth(), (float) newHeight / bm.getHeight());
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
    }
    //endregion

    //region PERMISSIONS

    public static boolean checkForPermission(Activity act, String permission) {
        return ContextCompat.checkSelfPermission(act, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestForPermission(Activity act, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(act, permissions, requestCode);
    }

    /**
     * Asks for the picture storage permissions that are not granted yet.
     */
    public static void verifyStoragePermissions(Activity act) {
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        else
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!checkForPermission(act, permission))
                missing.add(permission);
        }
        if (!missing.isEmpty())
            requestForPermission(act, missing.toArray(new String[0]), REQUEST_EXTERNAL_STORAGE);
    }

    public static void verifyCameraPermissions(Activity act) {
        if (!checkForPermission(act, Manifest.permission.CAMERA))
            requestForPermission(act, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }
    //endregion

    //region STORED ARRAYS

    /**
     * Stores the array under its name (a preferences file of its own): the size and each item.
     */
    public static boolean saveArray(String[] array, String arrayName, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(arrayName, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.putInt("size", array.length);
        for (int i = 0; i < array.length; i++) {
            editor.putString("item_" + i, array[i]);
        }
        return editor.commit();
    }

    /**
     * The array stored under the name; empty when nothing is stored.
     */
    public static String[] loadArray(String arrayName, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(arrayName, Context.MODE_PRIVATE);
        String[] array = new String[prefs.getInt("size", 0)];
        for (int i = 0; i < array.length; i++) {
            array[i] = prefs.getString("item_" + i, "");
        }
        return array;
    }
    //endregion
}
