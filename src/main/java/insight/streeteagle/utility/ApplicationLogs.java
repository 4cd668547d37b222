package insight.streeteagle.utility;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's own log: one text file, files/logs/app_log.txt, one line per entry with the time and a
 * tag. Settings shares it (FileAccess). It starts over once it passes 1 MB.
 */
public class ApplicationLogs {

    private static final String TAG = "ApplicationLogs";
    private static final long MAX_SIZE = 1024 * 1024;

    /**
     * The log file in the app's files dir (null before the application exists).
     */
    public static File getLogFile(Context context) {
        if (context == null)
            return null;
        File dir = new File(context.getFilesDir(), "logs");
        dir.mkdirs();
        return new File(dir, "app_log.txt");
    }

    /**
     * Appends a line about the app's use (who logs in on which device).
     */
    public static void appendLogInFile(String line) {
        append("Login", line);
    }

    /**
     * Appends a web service request (passwords already blanked by the caller).
     */
    public static void appendLogInFileRequest(String tag, String text) {
        append(tag, text);
    }

    private static synchronized void append(String tag, String text) {
        File file = getLogFile(GlobalScope.mApplication);
        if (file == null)
            return;
        try {
            boolean append = file.length() < MAX_SIZE;
            Writer writer = new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8");
            String time = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US).format(new Date());
            writer.write(time + "\t" + tag + "\t" + text + "\n");
            writer.close();
        } catch (Exception e) {
            Log.e(TAG, "Cannot write the log: " + e.getMessage());
        }
    }
}
