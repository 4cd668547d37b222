/*
 * Starts the SOAP test server, launches the activity the manifest names as launcher under
 * Robolectric, waits for the splash screen's buttons, prints the visible view tree and writes a
 * PNG of the window. main runs the single test through JUnitCore and turns its result into the
 * process exit code. NATIVE graphics mode lets drawing to the canvas produce real pixels.
 */
package insight.streeteagle.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.server.StandInServer;
import testsupport.Device;

/**
 * "Starts the app": starts the stand-in SOAP server, launches the manifest's launcher activity under
 * Robolectric against it, prints its views and saves a PNG of it. Not matched by Surefire's default
 * includes; run with {@code mvn -q test -Dtest=LaunchApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    public static void main(String[] args) {
        // Exits with 0 when the test passes and 1 otherwise.
        System.exit(JUnitCore.runClasses(LaunchApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        System.out.println("Stand-in server: " + StandInServer.startForTests().url());
        Context context = RuntimeEnvironment.getApplication();
        // The launcher is found through the package manager, not named in code. Its class is then
        // loaded by name for buildActivity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The controller is closed when the try block ends.
        try (ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup()) {
            // the splash screen shows its buttons once its network check has run
            Device.waitFor("the splash screen's buttons", () -> controller.get().findViewById(R.id.login_layout).getVisibility() == View.VISIBLE);
            View root = controller.get().getWindow().getDecorView();
            System.out.println("Launched " + cls.getName());
            dump(root, "  ");
            // The bitmap takes the decor view's laid-out size, and draw renders the whole window
            // into it.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path comes from the "shot" system property, or target/launch.png by default.
            File out = new File(System.getProperty("shot", "target/launch.png")).getAbsoluteFile();
            try (FileOutputStream fos = new FileOutputStream(out)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            System.out.println("Screenshot: " + out);
        }
    }

    private static void dump(View v, String indent) {
        // Any view that is not VISIBLE is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // Adds the resource entry name only for views that have an ID.
        String id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Each level of children is indented two more spaces.
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
