/*
 * Tests the live route screen as amy against the server state. Stop buttons and the stop menu
 * queue or send updates, and the job tab shows and changes the same jobs. A stop tap does not
 * reach the server at once: the update waits in the fragment's private list or in the process-wide
 * GlobalScope.COPY_ROUTE_UPDATE_LIST (both read here by reflection) until a loop on a 10 s beat
 * sends it. openDispatch() or openRoutes() must run first in every test, because they set the
 * drawer and route fields that every other helper reads.
 */
package com.galnovo.dynamic_dispatch.live_route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Device.text;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import insight.streeteagle.utility.CaptureSignature;
import insight.streeteagle.utility.DrawerActivity;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.R;
import standin.server.State;
import testsupport.AppTest;
import testsupport.Device;

/** E8: the live route screen of a live-route worker (amy, route R1 with the stops of jobs 1003-1005). */
public class RouteJobFragmentTest extends AppTest {
    /**
     * Set by openDispatch(): the activity amy lands on after sign-in, and the fragment opened at
     * drawer position 3.
     */
    private DrawerActivity drawer;
    private RouteJobFragment route;

    @Test
    public void stopsAreCompletedSkippedAndSetAndTheNextLoadShowsIt() {
        openRoutes();
        assertEquals("Monday north", ((TextView) ((Spinner) view(R.id.route_name_spinner)).getSelectedView()).getText().toString());
        assertEquals("Acme Corp", text(row(0), R.id.stop_order_name));
        // Green completes stop 0, red skips stop 1, and orange opens a status list from which On
        // Site is chosen for stop 2.
        row(0).findViewById(R.id.green_btn).performClick();
        row(1).findViewById(R.id.red_btn).performClick();
        row(2).findViewById(R.id.orange_btn).performClick();
        Device.tap("On Site");
        // All three updates are still waiting; none was sent on its tap.
        assertEquals(3, queued());
        flush();
        assertEquals("Completed", message(1003).jobStatus);
        assertEquals("Skipped", message(1004).jobStatus);
        assertEquals("On Site", message(1005).jobStatus);
        // The position sent with the completion is the device position that openDispatch() gave.
        assertEquals(40.7359, message(1003).statusHistory.get(message(1003).statusHistory.size() - 1).lat, 1e-9);

        // Holding on to the old adapter lets the wait tell a fresh load from the rows already
        // drawn.
        Object shown = ((RecyclerView) view(R.id.route_recycler_view)).getAdapter();
        shadowOf(drawer).clickMenuItem(R.id.menu_refresh);
        Device.waitFor("the stops again", () -> ((RecyclerView) view(R.id.route_recycler_view)).getAdapter() != shown && row(2) != null);
        // After the reload, the On Site stop's info reports its status as other.
        assertEquals("other", info(2).get(0));
        // The job tab reads the same jobs, so the statuses set on the route tab show on their
        // cards.
        view(R.id.job_option).performClick();
        Device.waitFor("the jobs with their new status", () -> "Completed".equals(jobText("Acme Corp", R.id.cardStatus)));
        assertEquals("Skipped", jobText("Baker Supply", R.id.cardStatus));
    }

    @Test
    public void offlineTheUpdatesStayQueuedAndGoOnceOnlineWithTheTimeAndPlaceOfTheTap() throws Exception {
        openRoutes();
        // Makes the reachability check fail and returns the old ws.check value, which the finally
        // block restores so that the server can be reached again.
        String check = Device.unreachable();
        try {
            row(0).findViewById(R.id.green_btn).performClick();
            // Ten seconds let the flush loop run, fail its check and switch the app to offline
            // mode.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            Device.waitFor("the reachability check to fail", () -> GlobalScope.offlineMode);
            assertEquals(1, queued());
            // Offline, the update stays queued and the server still holds the job as Read.
            assertEquals("Read", message(1003).jobStatus);
            // The device moves while offline; the update sent later must still carry the position
            // of the tap, 40.7359, and not this one.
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
        // Index 0 is the status; the title, the message with its line breaks and the creation time
        // follow.
        List<String> info = info(0);
        assertEquals("Acme Corp", info.get(1));
        assertEquals("Acme Corp\n200 Pine St\nDock 4", info.get(2));
        assertEquals("3/7/2025 1:00 PM", info.get(3));

        // Navigate first asks for the odometer reading, prefilled with 18230.
        stopMenu(0, "Navigate");
        AlertDialog odometer = ShadowAlertDialog.getLatestAlertDialog();
        EditText reading = Device.find(odometer.getWindow().getDecorView(), EditText.class);
        assertEquals("18230", reading.getText().toString());
        reading.setText("18251");
        // Confirming stores 18251 as vehicle 15's mileage, starts a map view intent on the stop's
        // coordinates and sets the job to In Transit.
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
        // Picture opens a chooser whose PICTURE button starts the camera for a result, which is
        // answered here with a taken picture.
        Device.tap("Picture");
        Device.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "PICTURE");
        ShadowActivity.IntentForResult camera = shadowOf(drawer).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Device.takePicture(drawer, camera.intent);
        Device.waitFor("the picture note", () -> message(1003).jobNotes.endsWith("Picture Attached"));

        stopMenu(0, "Attach");
        Device.tap("Signature");
        ShadowActivity.IntentForResult pad = shadowOf(drawer).getNextStartedActivityForResult();
        // The signature pad runs as its own activity from the requested intent, and its result is
        // handed back to the drawer by hand.
        CaptureSignature signer = Robolectric.buildActivity(CaptureSignature.class, pad.intent).setup().get();
        sign(signer, "Jo Acme");
        shadowOf(drawer).receiveResult(pad.intent, shadowOf(signer).getResultCode(), shadowOf(signer).getResultIntent());
        Device.waitFor("the signature note", () -> message(1003).jobNotes.endsWith("Signature Attached"));

        // Each attachment appends a line to the job notes, so the notes end as a leading line
        // break followed by the two lines.
        assertEquals("\nPicture Attached\nSignature Attached", message(1003).jobNotes);
        List<State.Attachment> all = server.state().company(403).attachments;
        // The company's last two attachments are the picture and then the signature, both filed
        // under J-2001.
        State.Attachment picture = all.get(all.size() - 2), signature = all.get(all.size() - 1);
        assertEquals("J-2001 Picture", picture.jobID + " " + picture.dataType);
        assertEquals("J-2001 Signature Jo Acme", signature.jobID + " " + signature.dataType + " " + signature.signatureName);
    }

    @Test
    public void theJobTabSetsAStatusKeepsNotesAndDeletesTheRightJobWithAFilterOn() {
        openDispatch();
        // btnLeft on a job card is navigation, again behind the odometer dialog.
        jobButton("City Library", R.id.btnLeft).performClick();
        AlertDialog odometer = ShadowAlertDialog.getLatestAlertDialog();
        Device.find(odometer.getWindow().getDecorView(), EditText.class).setText("18240");
        odometer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.step();
        assertTrue(shadowOf(drawer).getNextStartedActivity().getDataString().endsWith("q=40.7532,-73.9822"));
        assertEquals("In Transit", message(1005).jobStatus);

        // btnCenter sets a status from a list, and the card shows the new status straight away.
        jobButton("Acme Corp", R.id.btnCenter).performClick();
        Device.tap("On Site");
        assertEquals("On Site", message(1003).jobStatus);
        assertEquals("On Site", jobText("Acme Corp", R.id.cardStatus));

        // btnRight opens the job options; Notes saves the text as the job notes, and the card body
        // appends it.
        jobButton("Baker Supply", R.id.btnRight).performClick();
        Device.tap("Notes");
        AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
        Device.find(notes.getWindow().getDecorView(), EditText.class).setText("Gate code 42");
        notes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.step();
        assertEquals("Gate code 42", message(1004).jobNotes);
        assertTrue(jobText("Baker Supply", R.id.cardBody).endsWith("Added Notes: Gate code 42"));

        // Incomplete shows Baker Supply and City Library. While the delete question is open the
        // dispatcher puts Baker Supply on site and Acme Corp back, and the push reloads the list.
        view(R.id.rdIncomplete).performClick();
        Device.waitFor("the filtered list", () -> jobRows() == 2);
        // The delete question opens for Baker Supply before the list changes under it.
        jobButton("Baker Supply", R.id.btnDelete).performClick();
        Dialog question = ShadowDialog.getLatestDialog();
        message(1003).jobStatus = "Read";
        message(1004).jobStatus = "On Site";
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("mysay.intent.extra.SEND_ACTION").addCategory(Intent.CATEGORY_DEFAULT));
        // Four seconds let the push broadcast be handled and the filtered list reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Device.waitFor("the reloaded list", () -> jobRow("Acme Corp") != null);
        // YES must still delete Baker Supply, the job the question was opened for, even though the
        // rows have moved; two rows remain.
        Device.tap(question.getWindow().getDecorView(), "YES");
        assertTrue(message(1004).deleted);
        assertEquals(2, jobRows());
        assertNotNull(jobRow("City Library"));
    }

    @Test
    public void aStopIsNotQueuedTwiceForTheSameStatusAndACompletedStopKeepsItsStatusMenuClosed() {
        openRoutes();
        View green = row(0).findViewById(R.id.green_btn);
        // The second green tap is refused with a toast instead of queuing a second Completed
        // update.
        green.performClick();
        green.performClick();
        assertEquals("This stop is already completed.", ShadowToast.getTextOfLatestToast());
        // The Set Status item of a completed stop is refused as well.
        stopMenu(0, "Set Status");
        assertEquals("A completed stop cannot be changed.", ShadowToast.getTextOfLatestToast());
        // A different status for the same stop is still queued, which gives two updates.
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
        // The title contains a bar, which the spinner must show whole.
        server.state().company(403).routes.get(0).Title = "North | Monday";
        openRoutes();
        assertEquals("North | Monday", ((TextView) ((Spinner) view(R.id.route_name_spinner)).getSelectedView()).getText().toString());
        // With no routes left, a refresh hides the route section and shows the empty label.
        server.state().company(403).routes.clear();
        shadowOf(drawer).clickMenuItem(R.id.menu_refresh);
        Device.waitFor("the empty label", () -> view(R.id.no_route_label).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.route_section).getVisibility());
    }

    @Test
    public void fiveMinutesOfAutoRefreshFromSettingsStartsTheRefreshTimer() throws Exception {
        // The preference is written before openDispatch(), so the fragment finds five minutes when
        // it is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit().putString("defaultAutoRefresh", "5 minutes").commit();
        openDispatch();
        // refreshTimer is private, so it is read by reflection; a non-null value means the timer
        // was started.
        Field timer = RouteJobFragment.class.getDeclaredField("refreshTimer");
        timer.setAccessible(true);
        assertNotNull(timer.get(route));
    }

    // ------------------------------------------------------------------ the device and the user

    private State.Message message(long messageID) {
        return server.state().message(messageID);
    }

    /** Signs amy in (location allowed), gives the device a position and opens Dispatch (drawer position 3). */
    private void openDispatch() {
        // Location must be allowed before sign-in, while the position is given after it through
        // moveTo(); the wait for three job rows means the job list has loaded.
        Device.allowLocation();
        drawer = signIn("northside", "north-2025", "amy", "amy123").get();
        moveTo(40.7359, -73.9911);
        route = openSection(drawer, 3, RouteJobFragment.class);
        Device.waitFor("the jobs", () -> jobRows() == 3);
    }

    private void openRoutes() {
        openDispatch();
        // route_option switches to the route tab; R1's three stops must be drawn before a test
        // taps rows 0 to 2.
        view(R.id.route_option).performClick();
        Device.waitFor("the stops of R1", () -> ((RecyclerView) view(R.id.route_recycler_view)).getChildCount() == 3);
    }

    /** Half a minute later the location provider reports this position. */
    private void moveTo(double lat, double lon) {
        // Idling first moves the clock on before the new position is reported; the wait compares
        // the latitude exactly, which holds because the same double is passed through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Device.moveTo(lat, lon);
        Device.waitFor("the position", () -> GlobalScope.currentLocation != null && GlobalScope.currentLocation.getLatitude() == lat);
    }

    private View view(int id) {
        return route.getView().findViewById(id);
    }

    private View row(int i) {
        return ((RecyclerView) view(R.id.route_recycler_view)).getChildAt(i);
    }

    private int jobRows() {
        ListView list = (ListView) view(R.id.scanList);
        // Returning -1 while no adapter is set tells a list that has not loaded apart from an
        // empty one.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    /** The job's card, scrolled into view. */
    private View jobRow(String title) {
        ListView list = (ListView) view(R.id.scanList);
        for (int i = 0; i < jobRows(); i++) {
            // setSelection scrolls position i into view and the step lays it out. The child index
            // subtracts the first visible position because a ListView only holds the rows on
            // screen.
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
        // Throws a NullPointerException when no card has this title.
        return jobRow(title).findViewById(id);
    }

    /** Stop updates not yet sent: the screen's list and the process-wide retry list. */
    @SuppressWarnings("unchecked")
    private int queued() {
        try {
            Field pending = RouteJobFragment.class.getDeclaredField("offlineRouteUpdateBeanArrayList");
            pending.setAccessible(true);
            // Both lists count, since an update can sit in either one until the flush loop sends
            // it.
            return ((List<Object>) pending.get(route)).size() + GlobalScope.COPY_ROUTE_UPDATE_LIST.size();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets the 10 s flush loop come round and waits until it has sent every queued update. */
    private void flush() {
        // Ten seconds of main-looper time make sure at least one pass of the loop falls inside the
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Device.waitFor("the queued updates to go", () -> queued() == 0);
    }

    private void stopMenu(int stop, String item) {
        // overlay_btn opens the stop's menu, whose item is then tapped by its text.
        row(stop).findViewById(R.id.overlay_btn).performClick();
        Device.tap(item);
    }

    /** The stop's info dialog: status, title, message, date; closed again. */
    private List<String> info(int stop) {
        stopMenu(stop, "Info");
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d.getWindow().getDecorView();
        List<String> shown = List.of(text(v, R.id.job_status), text(v, R.id.job_title), text(v, R.id.job_msg), text(v, R.id.job_date_created));
        // Closing the dialog keeps it from catching the next tap.
        d.findViewById(R.id.close_model).performClick();
        return shown;
    }

    @Test
    public void aJobPushOnTheRouteTabShowsOnTheJobTab() {
        openRoutes();
        // The job is deleted on the server and the push is broadcast while the route tab is
        // showing.
        message(1003).deleted = true;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("mysay.intent.extra.SEND_ACTION").addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        synchronized (server) { // the job tab is drawn before the server answers its reload
            view(R.id.job_option).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ListView list = (ListView) view(R.id.scanList);
            // While the server is held, the job tab's first card is already Baker Supply, so the
            // list drawn before the reload already lacks Acme Corp.
            assertEquals("Baker Supply", text(list.getChildAt(0), R.id.cardTitle));
        }
        // Once the lock is released, the reload is answered and leaves two jobs.
        Device.waitFor("the jobs without Acme Corp", () -> jobRows() == 2);
        assertNull(jobRow("Acme Corp"));
    }

    @Test
    public void aPictureForAJobTheOfficeDeletedMeanwhileLeavesTheOtherJobsNotes() throws Exception {
        openDispatch();
        jobButton("Baker Supply", R.id.btnRight).performClick();
        Device.tap("Picture");
        Device.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "PICTURE");
        // The camera intent is kept while Baker Supply is deleted and the list reloads without it.
        Intent camera = shadowOf(drawer).getNextStartedActivityForResult().intent;
        message(1004).deleted = true;
        shadowOf(drawer).clickMenuItem(R.id.menu_refresh);
        Device.waitFor("the jobs without Baker Supply", () -> jobRows() == 2);
        Device.takePicture(drawer, camera);
        // The note still goes to message 1004, the job the picture was started for, and not to
        // whichever job now sits in its place.
        Device.waitFor("the picture note", () -> message(1004).jobNotes.endsWith("Picture Attached"));
        Device.step();
        assertFalse(jobText("City Library", R.id.cardBody).contains("Picture Attached"));
    }
}
