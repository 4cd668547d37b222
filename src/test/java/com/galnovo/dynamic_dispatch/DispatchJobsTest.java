/*
 * Tests the dispatch jobs feature as worker bob through the real screens, with Robolectric running
 * the app and a test server holding each company's messages, jobs, vehicles and attachments. Each
 * test starts with openJobs, which sets drawer and drawerController, gives the device a location
 * fix, opens drawer section 3 and waits until the first load has also marked the loaded jobs read.
 * Later helpers such as reload, jobsShown and the toolbar taps depend on those fields. Tests act
 * on list rows and dialogs, then check both what the list shows and what the server now holds.
 * Office-side changes are made on the server's state while holding its lock. The ProximityAlerts
 * shadow records the geofences the app registers.
 */
package com.galnovo.dynamic_dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Device.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnovo.custom_forms.Custom_Form;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import insight.streeteagle.utility.CaptureSignature;
import insight.streeteagle.utility.DrawerActivity;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.Map_Screen;
import insight.streeteagle.utility.R;
import standin.server.State;
import testsupport.AppTest;
import testsupport.Device;
import testsupport.ProximityAlerts;

/** Dispatch jobs (E1-E7, E9) as bob, a worker without live routes, uses them. */
@Config(shadows = ProximityAlerts.class)
public class DispatchJobsTest extends AppTest {

    /**
     * Set by openJobs; reload, jobsShown and the filter clicks read it, so they fail with a
     * NullPointerException if openJobs has not run.
     */
    private DrawerActivity drawer;
    /**
     * Kept so a test can pause and resume the main screen the way it would be covered and then
     * uncovered by another activity.
     */
    private ActivityController<DrawerActivity> drawerController;

    // ------------------------------------------------------------------ jobs

    @Test
    public void jobListLoadsFiltersSortsRefreshesAndMarksLoadedJobsRead() {
        ListView list = openJobs();
        assertEquals("Replace meter", title(list, 0));
        View meter = row(list, "Replace meter");
        assertEquals("Unread", text(meter, R.id.cardStatus));
        assertEquals("12 Main St\nCall on arrival", text(meter, R.id.cardBody));
        assertEquals("3/7/2025 2:05 PM", text(meter, R.id.cardDate));
        // The card still shows the status as loaded (Unread), but the load reports both job ids to
        // updateWorkStatus as one comma-joined string, after which the server holds Read.
        assertEquals("Read", job(1001).jobStatus);
        assertEquals("1001,1002", server.lastRequest("updateWorkStatus").get("msgStr"));

        // The office completes 1002 on the server, and the reload has to pick up the new status
        // without changing 1001's status.
        dispatch(1002, "Completed");
        reload();
        assertEquals("Completed", shown(list, "Inspect hydrant", R.id.cardStatus));
        assertEquals("Read", shown(list, "Replace meter", R.id.cardStatus));

        // With 1002 completed, each filter leaves exactly one row; All is restored so the sort
        // check below sees both jobs.
        drawer.findViewById(R.id.rdCompleted).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Inspect hydrant", title(list, 0));
        drawer.findViewById(R.id.rdIncomplete).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Replace meter", title(list, 0));
        drawer.findViewById(R.id.rdAll).performClick();

        // Sort switches the list to newest first and saves that choice in preferences, so the
        // reload keeps the new order.
        Device.tapToolbarItem(drawer, "Sort");
        assertEquals("Inspect hydrant", title(list, 0));
        assertTrue(GlobalScope.mApplication.myPrefs().getBoolean("job_screen_newestfirst", false));
        reload();
        assertEquals("Inspect hydrant", title(list, 0));
    }

    @Test
    public void goPutsTheJobInTransitWithItsOdometerGeofenceAndNavigation() {
        ListView list = openJobs();
        // btnLeft starts the job; the odometer prompt is pre-filled with vehicle 12's current
        // server mileage, 45210.5.
        row(list, "Inspect hydrant").findViewById(R.id.btnLeft).performClick();
        EditText reading = odometer();
        assertEquals("45210.5", reading.getText().toString());
        reading.setText("45260");
        confirm();
        Device.waitFor("the job in transit", () -> "In Transit".equals(job(1002).jobStatus));

        // Confirming stores the typed reading as the vehicle's mileage, registers one geofence at
        // the job's coordinates and starts navigation whose data ends with those same coordinates.
        assertEquals(45260, company().vehicle(12).mileage, 0);
        assertEquals(List.of("40.7201,-74.0021"), ProximityAlerts.shown());
        assertTrue(Device.startedActivity("the navigation", i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString().endsWith("q=40.7201,-74.0021"));
        reload();
        assertEquals("In Transit", shown(list, "Inspect hydrant", R.id.cardStatus));
    }

    @Test
    public void aStatusIsSetAndNotesAreWritten() {
        ListView list = openJobs();
        row(list, "Replace meter").findViewById(R.id.btnCenter).performClick();
        Device.tap("On Site");
        assertEquals("On Site", job(1001).jobStatus);
        assertEquals("On Site", shown(list, "Replace meter", R.id.cardStatus));
        // Once a status is set, the date field shows the status time instead of the dispatch time.
        assertNotEquals("the status time is shown", "3/7/2025 2:05 PM", shown(list, "Replace meter", R.id.cardDate));

        synchronized (server) {
            job(1001).jobNotes = "Old note\nPicture Attached";
        }
        reload();
        row(list, "Replace meter").findViewById(R.id.btnRight).performClick();
        Device.tap("Notes");
        AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = Device.find(notes.getWindow().getDecorView(), EditText.class);
        // The notes dialog shows the old text without its Picture Attached marker line, so the
        // worker edits only the typed notes.
        assertEquals("Old note", input.getText().toString());
        input.setText("Gate was locked");
        confirm();
        assertEquals("Gate was locked", job(1001).jobNotes);
        // The server receives only the typed text, while the card adds an Added Notes prefix and
        // keeps the marker line it had; after the reload the marker is gone because the server's
        // notes no longer hold it.
        assertTrue(shown(list, "Replace meter", R.id.cardBody).endsWith("Added Notes: Gate was locked\nPicture Attached"));
        reload();
        assertTrue(shown(list, "Replace meter", R.id.cardBody).endsWith("Added Notes: Gate was locked"));
    }

    @Test
    public void oneJobAndThenAllJobsAreDeleted() {
        ListView list = openJobs();
        row(list, "Replace meter").findViewById(R.id.btnDelete).performClick();
        Device.tap("YES");
        // Only the tapped job is deleted on the server, and the adapter drops it at once, before
        // any reload.
        assertTrue(job(1001).deleted);
        assertFalse(job(1002).deleted);
        assertEquals(1, list.getAdapter().getCount());
        reload();
        assertEquals("Inspect hydrant", title(list, 0));

        // Delete All asks for confirmation and deletes only jobs; message 2001 must survive.
        Device.tapToolbarItem(drawer, "Delete All");
        Device.tap("DELETE");
        Device.waitFor("the jobs deleted", () -> job(1002).deleted);
        assertEquals(0, list.getAdapter().getCount());
        assertFalse("messages stay", job(2001).deleted);
        reload();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void aPictureAndASignatureAreAttachedToTheJob() throws Exception {
        ListView list = openJobs();
        row(list, "Inspect hydrant").findViewById(R.id.btnRight).performClick();
        // Two taps by text: first the Picture menu entry, then the capitalised dialog button that
        // starts the camera.
        Device.tap("Picture");
        Device.tap("PICTURE");
        Intent camera = shadowOf(drawer).getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        Device.takePicture(drawer, camera);
        Device.waitFor("the picture noted", () -> job(1002).jobNotes.endsWith("Picture Attached"));
        // 1002 had empty notes, so the marker is appended after a newline, giving "\nPicture
        // Attached".
        assertEquals("\nPicture Attached", job(1002).jobNotes);
        State.Attachment picture = lastAttachment();
        // The attachment is filed under the job id with a J- prefix and a Picture data type.
        assertEquals("J-1002 Picture", picture.jobID + " " + picture.dataType);

        row(list, "Inspect hydrant").findViewById(R.id.btnRight).performClick();
        Device.tap("Signature");
        CaptureSignature pad = Device.launched(CaptureSignature.class);
        sign(pad, "Jo Ruiz");
        // The pad's result is handed back to the drawer by hand because the activity that started
        // it must receive the result for the signature to be saved.
        shadowOf(drawer).receiveResult(pad.getIntent(), Activity.RESULT_OK, shadowOf(pad).getResultIntent());
        Device.waitFor("the signature noted", () -> job(1002).jobNotes.endsWith("Signature Attached"));
        // The second marker is appended after the first, again on its own line.
        assertEquals("\nPicture Attached\nSignature Attached", job(1002).jobNotes);
        State.Attachment signature = lastAttachment();
        assertEquals("J-1002 Signature Jo Ruiz", signature.jobID + " " + signature.dataType + " " + signature.signatureName);
        reload();
        assertTrue(shown(list, "Inspect hydrant", R.id.cardBody).endsWith("Picture Attached\nSignature Attached"));
    }

    @Test
    public void aFormIsOpenedForAJobFromTheListAndThroughTheJobPicker() {
        ListView list = openJobs();
        row(list, "Replace meter").findViewById(R.id.btnRight).performClick();
        Device.tap("Form");
        Intent form = Device.startedIntent(Custom_Form.class);
        // The form receives the job id with its J- prefix in the currentJobID extra.
        assertEquals("J-1001", form.getStringExtra("currentJobID"));
        assertFalse("the main screen stays open", drawer.isFinishing());

        // the form's Attach action starts the job picker this way
        dispatch(1001, "Completed");
        // Built with the same intent and flag the form's Attach action uses, so the picker behaves
        // as it would there.
        Jobs_Selection_Screen picker = Robolectric.buildActivity(Jobs_Selection_Screen.class,
                new Intent(drawer, Jobs_Selection_Screen.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)).setup().get();
        ListView jobs = picker.findViewById(R.id.scanList);
        // The picker loads from the server itself, so it waits until 1001's Completed status
        // appears.
        Device.waitFor("the jobs", () -> "Completed".equals(shown(jobs, "Replace meter", R.id.cardStatus)));
        picker.findViewById(R.id.rdIncomplete).performClick();
        assertEquals(1, jobs.getAdapter().getCount());
        row(jobs, "Inspect hydrant").findViewById(R.id.btnCenter).performClick();
        // Choosing a job puts its prefixed id in the shared GlobalScope.jobID and closes the
        // picker.
        assertEquals("J-1002", GlobalScope.jobID);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void anAdHocJobIsAddedWhereTheWorkerIs() {
        ListView list = openJobs();
        drawer.findViewById(R.id.fab).performClick();
        // Pausing here means the later resume is what makes the main screen reload and show the
        // new job.
        drawerController.pause(); // covered by the form
        NewJobForm form = Device.launched(NewJobForm.class);
        ((EditText) form.findViewById(R.id.txtCustomer)).setText("Acme");
        ((EditText) form.findViewById(R.id.txtJobID)).setText("J-77");
        ((EditText) form.findViewById(R.id.txtJobNotes)).setText("Fix pipe\nBack door");
        Device.tapToolbarItem(form, "Send");
        assertTrue(form.isFinishing());
        State.Message added = company().job("J-77");
        // The customer comes first, followed by each line of the notes, all joined by the
        // separator shown; the position is the fix given in openJobs.
        assertEquals("Acme¿Fix pipe¿Back door", added.msgText);
        assertEquals(40.71, added.latitude, 1e-9);
        assertEquals(-74.0, added.longitude, 1e-9);

        drawerController.resume();
        // Two loaded jobs plus the ad hoc one make three rows.
        Device.waitFor("the new job listed", () -> list.getAdapter().getCount() == 3);
        assertEquals("Fix pipe\nBack door", shown(list, "Acme", R.id.cardBody));
    }

    @Test
    public void theJobsMapShowsEachJobWhereItIs() {
        Map_Screen map = openJobsMap();
        Spinner names = map.findViewById(R.id.spinner_nav);
        // Spinner entry 0 is All Jobs, so the jobs start at 1; selecting 2 picks Inspect hydrant,
        // whose coordinates end the navigation URI.
        assertEquals("Replace meter", names.getAdapter().getItem(1));
        names.setSelection(2);
        Device.tapToolbarItem(map, "Navigate to Asset");
        assertEquals("google.navigation:q=40.7201,-74.0021", Device.startedActivity("the navigation", i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());
    }

    @Test
    public void jobsScreenOpenedFromANotificationMarksReadLoadsAndActs() {
        openJobs();
        // a minute later, somewhere else, a new job comes in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        moveTo(40.73, -73.99);
        dispatch(1001, "Unread");
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting notification 7 lets the test check that the screen cancels the notification id
        // it is opened with.
        notifications.notify(7, new Notification.Builder(app, "jobs").setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("New job").build());
        ActivityController<Jobs_Screen> screen = Robolectric.buildActivity(Jobs_Screen.class,
                new Intent(app, Jobs_Screen.class).putExtra("notificationId", 7).putExtra("choice", 1)).create();
        // Creation alone cancels the notification; the following runJobs lets the background
        // marking run, which sets 1001 to Read.
        assertNull(shadowOf(notifications).getNotification(7));
        Device.runJobs();
        assertEquals("read on opening", "Read", job(1001).jobStatus);

        dispatch(1002, "On Site");
        // The rest of the lifecycle runs only now, so the first load has to show the On Site
        // status set in between.
        Jobs_Screen jobs = screen.start().postCreate(null).resume().visible().get();
        ListView list = jobs.findViewById(R.id.scanList);
        Device.waitFor("the first load", () -> "On Site".equals(shown(list, "Inspect hydrant", R.id.cardStatus)));

        row(list, "Inspect hydrant").findViewById(R.id.btnLeft).performClick();
        odometer();
        confirm();
        // The geofence is registered asynchronously, so the test waits for it before checking the
        // status.
        Device.waitFor("the geofence", () -> ProximityAlerts.shown().size() == 1);
        assertEquals("In Transit", job(1002).jobStatus);
        row(list, "Inspect hydrant").findViewById(R.id.btnCenter).performClick();
        Device.tap("Completed");
        assertEquals("Completed", job(1002).jobStatus);
        assertEquals("Completed", shown(list, "Inspect hydrant", R.id.cardStatus));
        // Completing the job removes its geofence only after queued work runs, hence the step
        // before the check.
        Device.step();
        assertEquals("geofence removed", List.of(), ProximityAlerts.shown());

        row(list, "Replace meter").findViewById(R.id.btnRight).performClick();
        Device.tap("Notes");
        AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
        Device.find(notes.getWindow().getDecorView(), EditText.class).setText("Ring twice");
        confirm();
        assertEquals("Ring twice", job(1001).jobNotes);
        row(list, "Replace meter").findViewById(R.id.btnDelete).performClick();
        Device.tap("YES");
        assertTrue(job(1001).deleted);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void popupsFromANotificationSetAJobStatusAndAnswerAMessage() {
        ListView list = openJobs();
        // A status popup for 1002 sets the status directly and closes itself.
        PopupActivity status = popup("jobStatus", "1002");
        Device.tap("On Site");
        assertEquals("On Site", job(1002).jobStatus);
        assertTrue(status.isFinishing());

        popup("msgReply", "2001");
        Device.tap("Yes");
        // The reply is sent to the server as the single letter Y, which the server stores as Yes.
        assertEquals("Y", server.lastRequest("sendMsgResponse").get("response"));
        assertEquals("Yes", job(2001).response);
        reload();
        assertEquals("On Site", shown(list, "Inspect hydrant", R.id.cardStatus));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void workerStatusesCountAsDoneAndDeletingWithAFilterOnTakesTheTappedJob() {
        ListView list = openJobs();
        // The style is masked with BOLD, so the check passes for bold-italic too; only unread rows
        // must be bold.
        assertEquals("unread shows bold", Typeface.BOLD, ((TextView) row(list, "Replace meter").findViewById(R.id.cardStatus)).getTypeface().getStyle() & Typeface.BOLD);
        // The lowercase worker status counts as done, so the Completed filter lists 1002.
        dispatch(1002, "in transit");
        reload();
        drawer.findViewById(R.id.rdCompleted).performClick();
        assertEquals("Inspect hydrant", title(list, 0));
        assertEquals(1, list.getAdapter().getCount());
        // With the filter on, the tapped row is 1002, and the delete has to take that job rather
        // than 1001, which sits at the same position in the full list.
        row(list, "Inspect hydrant").findViewById(R.id.btnDelete).performClick();
        Device.tap("YES");
        assertTrue(job(1002).deleted);
        assertFalse(job(1001).deleted);
        assertEquals(0, list.getAdapter().getCount());
        drawer.findViewById(R.id.rdAll).performClick();
        assertEquals("Replace meter", title(list, 0));

        dispatch(1001, "Completed");
        reload();
        row(list, "Replace meter").findViewById(R.id.btnCenter).performClick();
        // A completed job's status button only shows this toast and opens no status choice.
        assertEquals("Cannot change the status of a completed job.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOdometerIsAskedOnlyWhenTheServerSaysAndGatesTheStatus() {
        ListView list = openJobs();
        row(list, "Inspect hydrant").findViewById(R.id.btnLeft).performClick();
        odometer();
        // Cancelling the odometer prompt shows a toast and leaves the status as it was.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.step();
        assertEquals("Cannot change status without entering Odometer", ShadowToast.getTextOfLatestToast());
        row(list, "Inspect hydrant").findViewById(R.id.btnLeft).performClick();
        // A non-numeric reading is confirmed, yet neither the status nor the mileage changes.
        odometer().setText("lots");
        confirm();
        assertEquals("Read", job(1002).jobStatus);
        assertEquals(45210.5, company().vehicle(12).mileage, 0);

        row(list, "Inspect hydrant").findViewById(R.id.btnCenter).performClick();
        Device.tap("In Transit");
        // Choosing a status from the menu first asks the server whether that status needs a
        // reading; here it does, and the status is saved only once a valid reading is confirmed.
        assertEquals("In Transit", server.lastRequest("shouldCheckOdometer").get("status"));
        odometer().setText("45300");
        confirm();
        assertEquals("In Transit", job(1002).jobStatus);
        assertEquals(45300, company().vehicle(12).mileage, 0);
        assertEquals("In Transit", shown(list, "Inspect hydrant", R.id.cardStatus));
    }

    @Test
    public void anEmptyReplyShowsNoNewJobsAndKeepsTheList() {
        ListView list = openJobs();
        // With every message deleted, the server's reply is empty: the app shows a toast and the
        // empty state but keeps the two rows it already had.
        synchronized (server) {
            for (State.Message m : company().messages)
                m.deleted = true;
        }
        reload();
        assertEquals("No new jobs", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.emptyState).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void fiveMinutesChosenInSettingsRefreshesJobsOnATimer() {
        openJobs();
        // The preference is written before the screen is built so its setup reads it; the timer is
        // checked through its private field and stopped by pausing.
        GlobalScope.mApplication.myPrefs().edit().putString("defaultAutoRefresh", "5 minutes").apply();
        ActivityController<Jobs_Screen> jobs = Robolectric.buildActivity(Jobs_Screen.class).setup();
        assertNotNull(ReflectionHelpers.getField(jobs.get(), "refreshTimer"));
        jobs.pause();
    }

    // ------------------------------------------------------------------ helpers

    /** Signs in as bob through the real screens, with a location fix, and opens Dispatch (drawer position 3). */
    private ListView openJobs() {
        // Location must be allowed before sign-in so that the app receives the fix given in
        // moveTo.
        Device.allowLocation();
        drawerController = signIn("northside", "north-2025", "bob", "bob123");
        drawer = drawerController.get();
        moveTo(40.71, -74.0);
        openSection(drawer, 3, Dispatch_Job_Fragment.class);
        // Both conditions are needed: the refresh ending and the read-marking request, which is
        // sent after the load.
        Device.waitFor("the jobs", () -> !jobsShown().isRefreshing && server.lastRequest("updateWorkStatus") != null);
        Device.quiet();
        return drawer.findViewById(R.id.scanList);
    }

    /** Opens the Jobs Map from the jobs screen and waits for its three entries (All Jobs and two jobs). */
    private Map_Screen openJobsMap() {
        openJobs();
        Device.tapToolbarItem(drawer, "Jobs Map");
        Map_Screen map = Device.launched(Map_Screen.class);
        Spinner names = map.findViewById(R.id.spinner_nav);
        Device.waitFor("the markers", () -> names.getAdapter().getCount() == 3);
        return map;
    }

    /** PopupActivity as a notification opens it: the id it is about is left in the shared slot. */
    private static PopupActivity popup(String type, String id) {
        GlobalScope.garminDataStr[0] = id;
        return Robolectric.buildActivity(PopupActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PopupActivity.class).putExtra("popupType", type)).setup().get();
    }

    /** The device gets a location fix from its GPS, which reaches the app. */
    private static void moveTo(double lat, double lon) {
        Device.moveTo(lat, lon);
        // The assert confirms the fix reached the app's shared current location, which the job
        // features read.
        assertEquals(lat, GlobalScope.currentLocation.getLatitude(), 0);
    }

    /** Pulls to refresh through the menu and waits for the load. */
    private void reload() {
        Device.tapToolbarItem(drawer, "Refresh");
        Device.waitFor("the reload", () -> !jobsShown().isRefreshing);
        // One more step lets the UI work posted by the load run before the list is read.
        Device.step();
    }

    private Dispatch_Job_Fragment jobsShown() {
        Object shown = drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Null when another fragment fills the content frame, which makes the waits that read
        // isRefreshing throw.
        return shown instanceof Dispatch_Job_Fragment ? (Dispatch_Job_Fragment) shown : null;
    }

    /** The office changes a job's status on the server (under its lock, so the server sees it). */
    private void dispatch(long id, String status) {
        synchronized (server) {
            // Holding the server's lock keeps this write from racing with a request the server is
            // answering.
            job(id).jobStatus = status;
        }
    }

    private State.Company company() {
        return server.state().company(403);
    }

    private State.Message job(long id) {
        return server.state().message(id);
    }

    private State.Attachment lastAttachment() {
        List<State.Attachment> all = company().attachments;
        // Attachments are appended, so the last one belongs to the latest upload; throws when
        // there are none.
        return all.get(all.size() - 1);
    }

    /** The odometer prompt's reading field. */
    private static EditText odometer() {
        // The step lets the dialog open before its field is looked up.
        Device.step();
        return Device.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class);
    }

    /** OK / Save on the latest dialog. */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.step();
    }

    private static String title(ListView list, int position) {
        // Builds a fresh view from the adapter, so any position works, whether or not it is on
        // screen.
        return text(list.getAdapter().getView(position, null, list), R.id.cardTitle);
    }

    /** What the list shows for a job, or null. */
    private static String shown(ListView list, String title, int id) {
        // Rows are matched by title, and the first match wins; null means no row in the adapter
        // has that title.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View r = list.getAdapter().getView(i, null, list);
            if (title.equals(text(r, R.id.cardTitle)))
                return text(r, id);
        }
        return null;
    }

    /** The row the user sees for a job. */
    private static View row(ListView list, String title) {
        // Unlike shown, this searches only laid-out on-screen children, so it returns views whose
        // buttons can be clicked; the settle lets layout finish first.
        Device.settle(100);
        for (int i = 0; i < list.getChildCount(); i++)
            if (title.equals(text(list.getChildAt(i), R.id.cardTitle)))
                return list.getChildAt(i);
        throw new AssertionError("no row " + title);
    }

    @Test
    public void theJobsMapEmptiesOnARefreshWhenNoJobIsLeft() {
        Map_Screen map = openJobsMap();
        Spinner names = map.findViewById(R.id.spinner_nav);
        // Deleting both jobs leaves only All Jobs, restoring 1001 gives two entries, and deleting
        // every message, the worker's own included, must empty the map again.
        deleted(true, 1001, 1002); // bob's messages stay
        refresh(map);
        assertEquals("All Jobs only", 1, names.getAdapter().getCount());
        deleted(false, 1001);
        refresh(map);
        assertEquals(2, names.getAdapter().getCount());
        deleted(true, 1001, 2001, 2002, 2003); // NO-DATA
        refresh(map);
        assertEquals("All Jobs only", 1, names.getAdapter().getCount());
    }

    private void deleted(boolean deleted, long... ids) {
        synchronized (server) {
            for (long id : ids)
                job(id).deleted = deleted;
        }
    }

    /** Taps the map's refresh button and waits until it shows again. */
    private static void refresh(Map_Screen map) {
        map.findViewById(R.id.refresh).performClick();
        // The refresh button is hidden while loading, so its return marks the end of the reload.
        Device.waitFor("the refresh", () -> map.findViewById(R.id.refresh).getVisibility() == View.VISIBLE);
    }

    // ------------------------------------------------------------------ jobs the office changes meanwhile

    @Test
    public void theJobPickerListsAJobWithoutDetails() {
        openJobs();
        synchronized (server) {
            // The text becomes the title alone, so the picker has to show an empty body rather
            // than fail.
            job(1002).msgText = "Inspect hydrant";
        }
        Jobs_Selection_Screen picker = Robolectric.buildActivity(Jobs_Selection_Screen.class).setup().get();
        ListView jobs = picker.findViewById(R.id.scanList);
        Device.waitFor("the job without details", () -> "".equals(shown(jobs, "Inspect hydrant", R.id.cardBody)));
    }

    @Test
    public void aPictureForAJobTheOfficeDeletedMeanwhileLeavesTheOtherJobsNotes() throws Exception {
        ListView list = openJobs();
        row(list, "Replace meter").findViewById(R.id.btnRight).performClick();
        Device.tap("Picture");
        Device.tap("PICTURE");
        Intent camera = shadowOf(drawer).getNextStartedActivityForResult().intent;
        // 1001 is deleted while the camera is open, so after the reload the list holds only 1002,
        // which now sits where 1001 was.
        synchronized (server) {
            job(1001).deleted = true;
        }
        reload();
        Device.takePicture(drawer, camera);
        Device.waitFor("the picture noted", () -> job(1001).jobNotes.endsWith("Picture Attached"));
        Device.step();
        // The picture is still noted on 1001, and 1002's card must not gain the marker.
        assertFalse(shown(list, "Inspect hydrant", R.id.cardBody).contains("Picture Attached"));

        // the jobs screen, once the office has deleted the last job too
        Jobs_Screen screen = Robolectric.buildActivity(Jobs_Screen.class).setup().get();
        ListView jobs = screen.findViewById(R.id.scanList);
        Device.waitFor("the jobs screen's load", () -> !screen.isRefreshing);
        // The same flow on the standalone jobs screen, but here the list is empty when the picture
        // comes back.
        row(jobs, "Inspect hydrant").findViewById(R.id.btnRight).performClick();
        Device.tap("Picture");
        Device.tap("PICTURE");
        camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        synchronized (server) {
            job(1002).deleted = true;
        }
        Device.tapToolbarItem(screen, "Refresh");
        Device.waitFor("no jobs", () -> !screen.isRefreshing && jobs.getAdapter().getCount() == 0);
        Device.takePicture(screen, camera);
        // The test passes only if the picture is still noted on 1002 and the screen finishes
        // refreshing.
        Device.waitFor("the picture noted", () -> job(1002).jobNotes.endsWith("Picture Attached") && !screen.isRefreshing);
        Device.step();
    }

    @Test
    public void notesGoToTheirJobWhenAPushReloadsTheListWhileTheyAreTyped() {
        ListView list = openJobs();
        // Newest first puts the newer job 1006 at the top once it is assigned, which shifts the
        // row positions under the open dialog.
        Device.tapToolbarItem(drawer, "Sort");
        row(list, "Replace meter").findViewById(R.id.btnRight).performClick();
        Device.tap("Notes");
        AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
        Device.find(notes.getWindow().getDecorView(), EditText.class).setText("Gate was locked");
        synchronized (server) {
            job(1006).driverID = 2; // the office gives bob a newer job, listed first
        }
        // This broadcast makes the app reload its jobs; three seconds of looper time let the
        // reload start.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("mysay.intent.extra.SEND_ACTION").addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Device.waitFor("the reload", () -> !jobsShown().isRefreshing && list.getAdapter().getCount() == 3);
        // Confirming after the reload must save the notes on 1001, the job the dialog was opened
        // for, and leave 1002's notes empty.
        confirm();
        assertEquals("Gate was locked", job(1001).jobNotes);
        assertEquals("", job(1002).jobNotes);
    }

    @Test
    public void popupsForWorkNotYetInTheListSetTheStatusAndOfferAMessageBack() {
        openJobs();
        // the notifications come before the next load brings the new job and message
        State.Message newJob = new State.Message(), newMessage = new State.Message();
        // A new job of type W and a message of type T-out are added to the server before any load
        // brings them into the app.
        newJob.messageID = 1010;
        newJob.msgType = "W";
        newMessage.messageID = 2010;
        newMessage.msgType = "T-out";
        synchronized (server) {
            for (State.Message m : List.of(newJob, newMessage)) {
                m.driverID = 2;
                m.msgText = "Check the valve";
                m.created = "2025-03-07T15:00:00Z";
                company().messages.add(m);
            }
        }
        PopupActivity status = popup("jobStatus", "1010");
        Device.tap("On Site");
        // The status popup sets the status of a job the list has not loaded yet.
        assertEquals("On Site", job(1010).jobStatus);
        assertTrue(status.isFinishing());

        popup("msgReply", "2010");
        Device.tap("YES");
        // Answering YES to the new message opens the compose screen to write a reply.
        Device.startedIntent(Compose_Msg.class);
    }
}
