package insight.streeteagle.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a data connection. The callers then open a socket to host():port() to
 * see whether the internet is really reachable; system property ws.check ("host:port") sets that
 * address.
 */
public class CheckNetwork {

    private final Context context;

    public CheckNetwork(Context context) {
        this.context = context;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
            return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String host() {
        String check = check();
        return check.substring(0, check.lastIndexOf(':'));
    }

    public static int port() {
        String check = check();
        return Integer.parseInt(check.substring(check.lastIndexOf(':') + 1));
    }

    private static String check() {
        return System.getProperty("ws.check", "www.google.com:80");
    }
}
