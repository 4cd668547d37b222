package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.JobIntentService;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.R;

/**
 * Plays the parts of the device that Robolectric leaves to the test: the main looper, the job
 * scheduler that runs JobIntentService work, the wait for the app's own background threads, the
 * GPS and the camera; and the user's finger on what the screen shows.
 */
public final class Device {
    private Device() {
    }

    /** Runs the main looper and queued job work, again and again, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            step();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets the app run for a while (background threads, posted work, delayed posts). */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        step();
    }

    public static void step() {
        shadowOf(Looper.getMainLooper()).idle();
        runJobs();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each enqueued JobIntentService work item, as the system's job scheduler would. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void runJobs() {
        Object[] work;
        while ((work = ShadowJobQueue.pending.poll()) != null) {
            try {
                Class cls = Class.forName((String) work[0]);
                Service service = (Service) Robolectric.buildService(cls).create().get();
                Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
                onHandleWork.setAccessible(true);
                onHandleWork.invoke(service, work[1]);
                service.onDestroy();
            } catch (Exception e) {
                throw new RuntimeException("job " + work[0] + " failed", e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the app starts an activity of this class; returns the Intent the app sent. */
    public static Intent startedIntent(Class<? extends Activity> cls) {
        return startedActivity(cls.getSimpleName() + " to start", addressedTo(cls));
    }

    /** Matches an Intent addressed to this class. */
    public static Predicate<Intent> addressedTo(Class<?> cls) {
        return intent -> intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName());
    }

    /** Waits until the app starts an activity whose Intent matches; the starts before it are passed over. */
    public static Intent startedActivity(String what, Predicate<Intent> matching) {
        return nextMatching(what, () -> app().getNextStartedActivity(), matching);
    }

    /** Waits until the app starts a service whose Intent matches; the starts before it are passed over. */
    public static Intent startedService(String what, Predicate<Intent> matching) {
        return nextMatching(what, () -> app().getNextStartedService(), matching);
    }

    private static Intent nextMatching(String what, Supplier<Intent> nextStart, Predicate<Intent> matching) {
        Intent[] found = new Intent[1];
        waitFor(what, () -> {
            Intent next;
            while (found[0] == null && (next = nextStart.get()) != null)
                if (matching.test(next))
                    found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Waits until the app starts an activity of this class, then creates, starts and resumes it
     * from the Intent the app sent.
     */
    public static <T extends Activity> ActivityController<T> started(Class<T> cls) {
        return Robolectric.buildActivity(cls, startedIntent(cls)).setup();
    }

    /** As {@link #started}, for a test that needs only the activity. */
    public static <T extends Activity> T launched(Class<T> cls) {
        return started(cls).get();
    }

    /**
     * Waits until the app's background work is done: the AsyncTasks queued so far have run and
     * none of its threads ("MagentoBackground", WebService's "UIHandler") is alive, a few looks in
     * a row, since a thread that ends posts work to the main looper that may start the next one.
     */
    public static void quiet() {
        AsyncTask<Void, Void, Void> marker = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                return null;
            }
        };
        marker.execute();
        int[] calmLooks = {0};
        waitFor("the app's background work", () -> (calmLooks[0] = marker.getStatus() == AsyncTask.Status.FINISHED
                && Thread.getAllStackTraces().keySet().stream().noneMatch(
                        t -> t.getName().equals("MagentoBackground") || t.getName().equals("UIHandler"))
                ? calmLooks[0] + 1 : 0) > 3);
    }

    /** Lets the app use the device's location. */
    public static void allowLocation() {
        app().grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The device's GPS reports this position, which is also its last known one; returns the fix. */
    public static Location moveTo(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        step();
        return fix;
    }

    /**
     * The camera answers the screen's request (its Intent): it writes a JPEG into the file the app
     * keeps for pictures (GlobalScope.myTempPath, behind the Uri it was given) and reports OK.
     */
    public static void takePicture(Activity screen, Intent camera) throws IOException {
        try (OutputStream file = new FileOutputStream(GlobalScope.myTempPath)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, file);
        }
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /**
     * Taps what shows this text in the top-most window that shows it (a dialog, a pop-up menu, a
     * screen), once one does.
     */
    public static void tap(String text) {
        View[] window = new View[1];
        waitFor("\"" + text + "\" on screen", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            List<View> windows = ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(
                    ReflectionHelpers.loadClass(Device.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance"), "mViews");
            for (int i = windows.size() - 1; i >= 0 && window[0] == null; i--)
                if (findText(windows.get(i), text) != null)
                    window[0] = windows.get(i);
            return window[0] != null;
        });
        tap(window[0], text);
    }

    /** Taps the text in this view as a finger would: the list item or the clickable view that shows it. */
    public static void tap(View root, String text) {
        View v = findText(root, text);
        if (v == null)
            fail("nothing shows " + text);
        while (v.getParent() instanceof View && !v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView))
            v = (View) v.getParent();
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> items = (AdapterView<?>) v.getParent();
            int position = items.getPositionForView(v);
            items.performItemClick(v, position, items.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
        step();
    }

    /** Taps this button of the MaterialDialog on top. */
    public static void tapDialogButton(DialogAction which) {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(which).performClick();
        step();
    }

    /** Taps the item with this title on the screen's toolbar, once its menu shows it. */
    public static void tapToolbarItem(Activity screen, String title) {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        MenuItem[] item = new MenuItem[1];
        waitFor("\"" + title + "\" on the toolbar", () -> {
            for (int i = 0; i < menu.size() && item[0] == null; i++)
                if (title.contentEquals(menu.getItem(i).getTitle()) && menu.getItem(i).isVisible())
                    item[0] = menu.getItem(i);
            return item[0] != null;
        });
        ((MenuBuilder) menu).performItemAction(item[0], 0);
        step();
    }

    /** Points the app's reachability check (ws.check) at a closed port; returns the setting to restore. */
    public static String unreachable() {
        String check = System.getProperty("ws.check");
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("ws.check", "localhost:" + socket.getLocalPort());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return check;
    }

    /** The text of the TextView with this id. */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with this id on the screen. */
    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The first view of this type in the view's tree, or null. */
    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The first visible TextView (Button, EditText…) showing this text, or null. */
    public static TextView findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE)
            return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = findText(g.getChildAt(i), text);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    /**
     * Puts every static field of the class back to the value it had when first seen, as a new
     * process would have it (collections and maps are refilled, arrays copied).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void restoreStatics(Class<?> cls) {
        Map<Field, Object> first = FIRST_VALUES.computeIfAbsent(cls, c -> {
            Map<Field, Object> values = new HashMap<>();
            for (Field f : c.getDeclaredFields())
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()))
                    values.put(f, copy(get(f)));
            return values;
        });
        try {
            for (Map.Entry<Field, Object> e : first.entrySet())
                e.getKey().set(null, copy(e.getValue()));
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static final Map<Class<?>, Map<Field, Object>> FIRST_VALUES = new HashMap<>();

    private static Object get(Field f) {
        try {
            f.setAccessible(true);
            return f.get(null);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object copy(Object value) {
        try {
            if (value instanceof Collection) {
                Collection c = (Collection) value.getClass().getDeclaredConstructor().newInstance();
                c.addAll((Collection) value);
                return c;
            }
            if (value instanceof Map) {
                Map m = (Map) value.getClass().getDeclaredConstructor().newInstance();
                m.putAll((Map) value);
                return m;
            }
            if (value instanceof Object[])
                return ((Object[]) value).clone();
            return value;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }
}
