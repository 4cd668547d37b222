package com.galnovo.dynamic_dispatch.live_route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.galnovo.searchspinner.SearchableSpinner;

import insight.streeteagle.utility.CaptureSignature;
import insight.streeteagle.utility.CompanyLogin;
import insight.streeteagle.utility.DrawerActivity;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.R;
import insight.streeteagle.utility.SplashScreen;
import insight.streeteagle.utility.WorkerLogin;
import standin.server.State;
import testsupport.AppTest;
import testsupport.Device;

/** E8: the live route screen of a live-route worker (amy, route R1 with the stops of jobs 1003-1005). */
public class RouteJobFragmentTest extends AppTest {
    private DrawerActivity drawer;
    private RouteJobFragment route;

    @Test
    public void stopsAreCompletedSkippedAndSetAndTheNextLoadShowsIt() {
        openRoutes();
        assertEquals("Monday north", ((TextView) ((Spinner) view(R.id.route_name_spinner)).getSelectedView()).getText().toString());
        assertEquals("Acme Corp", text(row(0), R.id.stop_order_name));
        row(0).findViewById(R.id.green_btn).performClick();
        row(1).findViewById(R.id.red_btn).performClick();
        row(2).findViewById(R.id.orange_btn).performClick();
        tapMenuItem("On Site");
        assertEquals(3, queued());
        flush();
        assertEquals("Completed", message(1003).jobStatus);
        assertEquals("Skipped", message(1004).jobStatus);
        assertEquals("On Site", message(1005).jobStatus);
        assertEquals(40.7359, message(1003).statusHistory.get(message(1003).statusHistory.size() - 1).lat, 1e-9);

        Object shown = ((RecyclerView) view(R.id.route_recycler_view)).getAdapter();
        shadowOf(drawer).clickMenuItem(R.id.menu_refresh);
        Device.waitFor("the stops again", () -> ((RecyclerView) view(R.id.route_recycler_view)).getAdapter() != shown && row(2) != null);
        assertEquals("other", info(2).get(0));
        view(R.id.job_option).performClick();
        Device.waitFor("the jobs with their new status", () -> "Completed".equals(jobText("Acme Corp", R.id.cardStatus)));
        assertEquals("Skipped", jobText("Baker Supply", R.id.cardStatus));
    }

    @Test
    public void offlineTheUpdatesStayQueuedAndGoOnceOnlineWithTheTimeAndPlaceOfTheTap() throws Exception {
        openRoutes();
        String check = System.getProperty("ws.check");
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        try {
            System.setProperty("ws.check", "localhost:" + closed);
            row(0).findViewById(R.id.green_btn).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            Device.waitFor("the reachability check to fail", () -> GlobalScope.offlineMode);
            assertEquals(1, queued());
            assertEquals("Read", message(1003).jobStatus);
            moveTo(40.80, -73.95);
        } finally {
            System.setProperty("ws.check", check);
        }
        flush();
        State.StatusChange sent = message(1003).statusHistory.get(message(1003).statusHistory.size() - 1);
        assertEquals("Completed", sent.status);
        assertEquals(40.7359, sent.lat, 1e-9);
    }

    @Test
    public void stopInfoAndNavigationToTheStop() {
        openRoutes();
        List<String> info = info(0);
        assertEquals("Acme Corp", info.get(1));
        assertEquals("Acme Corp\n200 Pine St\nDock 4", info.get(2));
        assertEquals("3/7/2025 1:00 PM", info.get(3));

        stopMenu(0, "Navigate");
        AlertDialog odometer = ShadowAlertDialog.getLatestAlertDialog();
        EditText reading = find(odometer.getWindow().getDecorView(), EditText.class);
        assertEquals("18230", reading.getText().toString());
        reading.setText("18251");
        odometer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.step();
        Intent nav = shadowOf(drawer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, nav.getAction());
        assertTrue(nav.getDataString().endsWith("q=40.7359,-73.9911"));
        assertEquals(18251, server.state().company(403).vehicle(15).mileage, 1e-9);
        assertEquals("In Transit", message(1003).jobStatus);
    }

    @Test
    public void aPictureAndASignatureAreAttachedToTheStop() throws Exception {
        openRoutes();
        stopMenu(0, "Attach");
        tapMenuItem("Picture");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "PICTURE");
        ShadowActivity.IntentForResult camera = shadowOf(drawer).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        try (FileOutputStream out = new FileOutputStream(GlobalScope.myTempPath)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(drawer).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Device.waitFor("the picture note", () -> message(1003).jobNotes.endsWith("Picture Attached"));

        stopMenu(0, "Attach");
        tapMenuItem("Signature");
        ShadowActivity.IntentForResult pad = shadowOf(drawer).getNextStartedActivityForResult();
        CaptureSignature signer = Robolectric.buildActivity(CaptureSignature.class, pad.intent).setup().get();
        View surface = signer.findViewById(R.id.signaturePad);
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 80, 40, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 80, 40, 0));
        ((EditText) signer.findViewById(R.id.txtSignerName)).setText("Jo Acme");
        signer.findViewById(R.id.btnSaveSignature).performClick();
        shadowOf(drawer).receiveResult(pad.intent, shadowOf(signer).getResultCode(), shadowOf(signer).getResultIntent());
        Device.waitFor("the signature note", () -> message(1003).jobNotes.endsWith("Signature Attached"));

        assertEquals("\nPicture Attached\nSignature Attached", message(1003).jobNotes);
        List<State.Attachment> all = server.state().company(403).attachments;
        State.Attachment picture = all.get(all.size() - 2), signature = all.get(all.size() - 1);
        assertEquals("J-2001 Picture", picture.jobID + " " + picture.dataType);
        assertEquals("J-2001 Signature Jo Acme", signature.jobID + " " + signature.dataType + " " + signature.signatureName);
    }

    @Test
    public void theJobTabSetsAStatusKeepsNotesAndDeletesTheRightJobWithAFilterOn() {
        openDispatch();
        jobButton("City Library", R.id.btnLeft).performClick();
        AlertDialog odometer = ShadowAlertDialog.getLatestAlertDialog();
        find(odometer.getWindow().getDecorView(), EditText.class).setText("18240");
        odometer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.step();
        assertTrue(shadowOf(drawer).getNextStartedActivity().getDataString().endsWith("q=40.7532,-73.9822"));
        assertEquals("In Transit", message(1005).jobStatus);

        jobButton("Acme Corp", R.id.btnCenter).performClick();
        tapMenuItem("On Site");
        assertEquals("On Site", message(1003).jobStatus);
        assertEquals("On Site", jobText("Acme Corp", R.id.cardStatus));

        jobButton("Baker Supply", R.id.btnRight).performClick();
        tapMenuItem("Notes");
        AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
        find(notes.getWindow().getDecorView(), EditText.class).setText("Gate code 42");
        notes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.step();
        assertEquals("Gate code 42", message(1004).jobNotes);
        assertTrue(jobText("Baker Supply", R.id.cardBody).endsWith("Added Notes: Gate code 42"));

        // Incomplete shows Baker Supply and City Library. While the delete question is open the
        // dispatcher puts Baker Supply on site and Acme Corp back, and the push reloads the list.
        view(R.id.rdIncomplete).performClick();
        Device.waitFor("the filtered list", () -> jobRows() == 2);
        jobButton("Baker Supply", R.id.btnDelete).performClick();
        Dialog question = ShadowDialog.getLatestDialog();
        message(1003).jobStatus = "Read";
        message(1004).jobStatus = "On Site";
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("mysay.intent.extra.SEND_ACTION").addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Device.waitFor("the reloaded list", () -> jobRow("Acme Corp") != null);
        tap(question.getWindow().getDecorView(), "YES");
        assertTrue(message(1004).deleted);
        assertEquals(2, jobRows());
        assertNotNull(jobRow("City Library"));
    }

    @Test
    public void aStopIsNotQueuedTwiceForTheSameStatusAndACompletedStopKeepsItsStatusMenuClosed() {
        openRoutes();
        View green = row(0).findViewById(R.id.green_btn);
        green.performClick();
        green.performClick();
        assertEquals("This stop is already completed.", ShadowToast.getTextOfLatestToast());
        stopMenu(0, "Set Status");
        assertEquals("A completed stop cannot be changed.", ShadowToast.getTextOfLatestToast());
        row(0).findViewById(R.id.red_btn).performClick();
        assertEquals(2, queued());
        flush();
        // sent in the order of the taps
        List<State.StatusChange> history = message(1003).statusHistory;
        assertEquals("Completed", history.get(history.size() - 2).status);
        assertEquals("Skipped", history.get(history.size() - 1).status);
    }

    @Test
    public void routeRepliesKeepABarInTheTitleAndNoRouteShowsTheEmptyLabel() {
        server.state().company(403).routes.get(0).Title = "North | Monday";
        openRoutes();
        assertEquals("North | Monday", ((TextView) ((Spinner) view(R.id.route_name_spinner)).getSelectedView()).getText().toString());
        server.state().company(403).routes.clear();
        shadowOf(drawer).clickMenuItem(R.id.menu_refresh);
        Device.waitFor("the empty label", () -> view(R.id.no_route_label).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.route_section).getVisibility());
    }

    @Test
    public void fiveMinutesOfAutoRefreshFromSettingsStartsTheRefreshTimer() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().putString("defaultAutoRefresh", "5 minutes").commit();
        openDispatch();
        Field timer = RouteJobFragment.class.getDeclaredField("timer2");
        timer.setAccessible(true);
        assertNotNull(timer.get(route));
    }

    // ------------------------------------------------------------------ the device and the user

    private State.Message message(long messageID) {
        return server.state().message(messageID);
    }

    /** Signs amy in (location allowed), gives the device a position and opens Dispatch (drawer position 3). */
    private void openDispatch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Device.waitFor("the sign-in buttons", () -> splash.findViewById(R.id.login_layout).getVisibility() == View.VISIBLE);
        splash.findViewById(R.id.btnSignIn).performClick();
        CompanyLogin company = Device.launched(CompanyLogin.class);
        ((EditText) company.findViewById(R.id.txtCompanyUser)).setText("northside");
        ((EditText) company.findViewById(R.id.txtCompanyPassword)).setText("north-2025");
        company.findViewById(R.id.btnCompanySignIn).performClick();
        WorkerLogin worker = Device.launched(WorkerLogin.class);
        SearchableSpinner workers = worker.findViewById(R.id.workerSpin);
        workers.setSelectedItem(GlobalScope.userList.indexOf("amy"));
        ((EditText) worker.findViewById(R.id.txtPassword)).setText("amy123");
        worker.findViewById(R.id.btnNext).performClick();
        drawer = Device.launched(DrawerActivity.class);
        // The start screen's requests run on threads of their own. One that crosses the request
        // of the drawer's first resume (WebService keeps it in statics) keeps the location updates
        // from starting, so once the start screen is quiet the worker leaves the app and comes back.
        int[] calm = {0};
        Device.waitFor("the start screen's requests", () -> (calm[0] = Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.isAlive() && t.getName().equals("MagentoBackground")) ? 0 : calm[0] + 1) > 3);
        ReflectionHelpers.callInstanceMethod(Activity.class, drawer, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, drawer, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "back"));
        moveTo(40.7359, -73.9911);

        ListView items = drawer.findViewById(android.R.id.list);
        items.performItemClick(items.getAdapter().getView(3, null, items), 3, 3);
        Device.waitFor("the route screen", () -> drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof RouteJobFragment);
        route = (RouteJobFragment) drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        Device.waitFor("the jobs", () -> jobRows() == 3);
    }

    private void openRoutes() {
        openDispatch();
        view(R.id.route_option).performClick();
        Device.waitFor("the stops of R1", () -> ((RecyclerView) view(R.id.route_recycler_view)).getChildCount() == 3);
    }

    /** The position as the location provider reports it. */
    private void moveTo(double lat, double lon) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) drawer.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        Device.waitFor("the position", () -> GlobalScope.currentLocation != null && GlobalScope.currentLocation.getLatitude() == lat);
    }

    private View view(int id) {
        return route.getView().findViewById(id);
    }

    private static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    private View row(int i) {
        return ((RecyclerView) view(R.id.route_recycler_view)).getChildAt(i);
    }

    private int jobRows() {
        ListView list = (ListView) view(R.id.scanList);
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    /** The job's card, scrolled into view. */
    private View jobRow(String title) {
        ListView list = (ListView) view(R.id.scanList);
        for (int i = 0; i < jobRows(); i++) {
            list.setSelection(i);
            Device.step();
            View row = list.getChildAt(i - list.getFirstVisiblePosition());
            if (row != null && title.equals(text(row, R.id.cardTitle)))
                return row;
        }
        return null;
    }

    private String jobText(String title, int id) {
        View row = jobRow(title);
        return row == null ? null : text(row, id);
    }

    private View jobButton(String title, int id) {
        return jobRow(title).findViewById(id);
    }

    /** Stop updates not yet sent: the screen's list and the process-wide retry list. */
    @SuppressWarnings("unchecked")
    private int queued() {
        try {
            Field pending = RouteJobFragment.class.getDeclaredField("offlineRouteUpdateBeanArrayList");
            pending.setAccessible(true);
            return ((List<Object>) pending.get(route)).size() + GlobalScope.COPY_ROUTE_UPDATE_LIST.size();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets the 10 s flush loop come round and waits until it has sent every queued update. */
    private void flush() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Device.waitFor("the queued updates to go", () -> queued() == 0);
    }

    private void stopMenu(int stop, String item) {
        row(stop).findViewById(R.id.overlay_btn).performClick();
        tapMenuItem(item);
    }

    /** The stop's info dialog: status, title, message, date; closed again. */
    private List<String> info(int stop) {
        stopMenu(stop, "Info");
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d.getWindow().getDecorView();
        List<String> shown = List.of(text(v, R.id.job_status), text(v, R.id.job_title), text(v, R.id.job_msg), text(v, R.id.job_date_created));
        d.findViewById(R.id.close_model).performClick();
        return shown;
    }

    private static void tap(View root, String text) {
        Device.step();
        TextView v = Device.findText(root, text);
        assertNotNull(text, v);
        v.performClick();
        Device.step();
    }

    private static <T extends View> T find(View v, Class<T> type) {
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

    /** Taps the item with this title in the pop-up menu on screen. */
    @SuppressWarnings("unchecked")
    private void tapMenuItem(String title) {
        Device.step();
        List<View> windows;
        try {
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            windows = new ArrayList<>((List<View>) global.getClass().getMethod("getWindowViews").invoke(global));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        for (int w = windows.size() - 1; w >= 0; w--) {
            View item = Device.findText(windows.get(w), title);
            if (item == null)
                continue;
            while (!(item.getParent() instanceof AdapterView))
                item = (View) item.getParent();
            AdapterView<?> list = (AdapterView<?>) item.getParent();
            int pos = list.getPositionForView(item);
            list.performItemClick(item, pos, list.getItemIdAtPosition(pos));
            Device.step();
            return;
        }
        throw new AssertionError("no menu item " + title);
    }
}
