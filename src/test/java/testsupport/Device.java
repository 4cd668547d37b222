package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays the parts of the device that Robolectric leaves to the test: the main looper, the job
 * scheduler that runs JobIntentService work, and the wait for the app's own background threads.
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
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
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

    /**
     * Waits until the app starts an activity of this class, then creates, starts and resumes it
     * from the Intent the app sent.
     */
    public static <T extends Activity> T launched(Class<T> cls) {
        Intent[] found = new Intent[1];
        waitFor(cls.getSimpleName() + " to start", () -> {
            Intent next;
            while (found[0] == null && (next = app().getNextStartedActivity()) != null)
                if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName()))
                    found[0] = next;
            return found[0] != null;
        });
        return Robolectric.buildActivity(cls, found[0]).setup().get();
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
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
    }
}
