/*
 * Robolectric tests that sign a user in through the app's real screens against the inherited test
 * server, then check background behaviour: notification action broadcasts, status-updating jobs,
 * connectivity and shutdown broadcasts, geofence work, location updates and the Bluetooth link to
 * an ELD device. Most tests begin with signIn, which grants location and places the device before
 * the sign-in helper builds the drawer activity, and openJobs then waits until
 * GlobalScope.garminDataList holds the jobs the assertions name. The tests read and write
 * GlobalScope statics directly (the job slot, the notification id, the event queue, the offline
 * flag), so each check depends on that shared state as the app leaves it. The ProximityAlerts and
 * EldDevice shadows let the tests see registered proximity alerts and feed the Bluetooth socket.
 */
package com.galnovo.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.galnovo.geofence_api.GeofenceManager;
import com.galnovo.object.GarminData;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import insight.streeteagle.utility.DrawerActivity;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.R;
import testsupport.AppTest;
import testsupport.Device;
import testsupport.ProximityAlerts;

/** Jobs H1-H5: notification actions, status jobs, connectivity and shutdown, geofences, location updates. */
@Config(shadows = {ProximityAlerts.class, BackgroundTest.EldDevice.class})
public class BackgroundTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // Read only by the permission test, which checks that no location update listener was
    // registered.
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    // Set by signIn and null before it, so openJobs and the location test must run signIn first.
    private ActivityController<DrawerActivity> drawer;

    /** The device knows where it is; bob signs in through the real screens and the main screen shows. */
    private void signIn() {
        Device.allowLocation();
        // Permission and a position are in place before sign-in, so the first location the app
        // holds is 40.70, -74.00, which the location test checks right after signIn.
        Device.moveTo(40.70, -74.00);
        drawer = signIn("northside", "north-2025", "bob", "bob123");
    }

    /** Dispatch (drawer position 3) shows bob's jobs; its load puts his jobs and messages in the shared list. */
    private ListView openJobs() {
        tapDrawerItem(drawer.get(), 3);
        // Job 1001 and message 2003 both have to be present because the load fills the shared list
        // in the background; the list view is returned only after that.
        Device.waitFor("bob's jobs", () -> job(1001) != null && job(2003) != null);
        return drawer.get().findViewById(R.id.scanList);
    }

    // Linear search of the shared list by message id; it returns null when no entry matches, which
    // the delete assertions rely on.
    private static GarminData job(long id) {
        for (GarminData g : GlobalScope.garminDataList)
            if (g.getMessageID() == id)
                return g;
        return null;
    }

    /** The missing push code's part (its job in the shared slot, its notification id), then the action tap. */
    private void tap(int id, String extra, String choice) throws Exception {
        // The slot holds the job id as text, and the notification id 7 matches the
        // "notificationId" extra on the intent below.
        GlobalScope.garminDataStr[0] = "" + id;
        GlobalScope.currentNotifID = 7;
        Intent action = new Intent(app, NotifBroadcastReceiver.class).putExtra("notificationId", 7).putExtra(extra, choice);
        // Each choice gets its own request code, so a new PendingIntent with this tap's extras is
        // made; with one shared code, Android would hand back an earlier PendingIntent that still
        // carries its old extras.
        PendingIntent.getBroadcast(app, choice.hashCode(), action, PendingIntent.FLAG_IMMUTABLE).send();
        Device.step();
    }

    private String status(long id) {
        // Reads the server's copy of the job, not the device's, so the assertions show what the
        // app sent.
        return server.state().message(id).jobStatus;
    }

    @Test
    public void notificationActionsChangeTheJobOrMessageOnTheServerAndTheDevice() throws Exception {
        signIn();
        openJobs();
        // "go" moves job 1001 to In Transit, starts navigation to the job's coordinates and
        // registers one proximity alert at that same point.
        tap(1001, "jobNotification", "go");
        assertEquals("In Transit", status(1001));
        assertEquals("google.navigation:q=40.7128,-74.006", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(List.of("40.7128,-74.006"), ProximityAlerts.shown());

        // "done" completes the job on the server and in the shared list, and removes the alert
        // that "go" added.
        tap(1001, "jobNotification", "done");
        assertEquals("Completed", status(1001));
        assertEquals("Completed", job(1001).getjobStatus());
        assertEquals(List.of(), ProximityAlerts.shown());

        tap(2003, "msgNotification", "read");
        assertEquals("Read", status(2003));
        assertEquals("Read", job(2003).getjobStatus());

        // Deleting message 2001 flags it deleted on the server and drops it from the shared list,
        // so job(2001) returns null.
        tap(2001, "msgNotification", "delete");
        assertTrue(server.state().message(2001).deleted);
        assertNull(job(2001));
    }

    @Test
    public void aTapAfterAScreenTookTheSharedSlotOverChangesNoJob() {
        signIn();
        openJobs();
        // job 1001's notification is posted, then a screen acts on job 1002 and takes the slot
        GlobalScope.garminDataStr[0] = "1001";
        GlobalScope.currentNotifID = 7;
        // The id goes from 7 to -1 and the slot from "1001" to "1002", so the tap below carries
        // notification id 7 while the current notification id is -1.
        GlobalScope.currentNotifID = -1;
        GlobalScope.garminDataStr[0] = "1002";
        app.sendBroadcast(new Intent(app, NotifBroadcastReceiver.class).putExtra("notificationId", 7).putExtra("jobNotification", "delete"));
        Device.step();
        assertFalse(server.state().message(1001).deleted);
        assertFalse(server.state().message(1002).deleted);
        // Both work entries (msgType "W") are still in the shared list, so the tap removed neither
        // job on the device.
        assertEquals(2, GlobalScope.garminDataList.stream().filter(g -> g.getmsgType().equals("W")).count());
    }

    @Test
    public void loadedJobsAndMessagesAreMarkedReadByTheStatusJobs() {
        signIn();
        openJobs();
        // Opening Dispatch alone gets job 1001 marked Read; message 2001 stays Unread until drawer
        // position 4 opens.
        Device.waitFor("UpdateDB to mark job 1001 read", () -> status(1001).equals("Read"));
        assertEquals("Unread", status(2001));
        tapDrawerItem(drawer.get(), 4);
        Device.waitFor("UpdateStatusService to mark the messages read", () -> status(2001).equals("Read") && status(2003).equals("Read"));
        // Both message ids go in one updateWorkStatus request, joined by a comma in msgStr.
        assertEquals("2001,2003", server.lastRequest("updateWorkStatus").get("msgStr"));
    }

    @Test
    public void theStatusServiceSendsNothingWithoutALocation() {
        // No signIn runs here, so the app has no location; the enqueued Read update must end
        // without an updateWorkStatus request.
        UpdateStatusService.enqueueWork(app, new Intent(app, UpdateStatusService.class).putExtra("msgId", "2001").putExtra("statusType", "Read"));
        Device.runJobs();
        assertNull(server.lastRequest("updateWorkStatus"));
    }

    @Test
    public void connectivityChangesSetOfflineModeAndShutdownSendsTheQueuedEventsOnlyOnline() throws Exception {
        signIn();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        Intent shutdown = new Intent(Intent.ACTION_SHUTDOWN);
        // Device.unreachable returns the old "ws.check" property, which the finally block puts
        // back, so the server is reachable again even when an assertion fails.
        String check = Device.unreachable();
        try {
            app.sendBroadcast(change);
            Device.waitFor("offline mode", () -> GlobalScope.offlineMode);
            GlobalScope.sendErrorMessage("scan failed");
            // While offline, the error event and the shutdown event stay queued: two entries, none
            // on the server.
            app.sendBroadcast(shutdown);
            Device.step();
            assertTrue(server.state().events.isEmpty());
            assertEquals(2, GlobalScope.submitEventQueue.size());
        } finally {
            System.setProperty("ws.check", check);
        }
        app.sendBroadcast(change);
        Device.waitFor("online again", () -> !GlobalScope.offlineMode);
        // Back online, a second shutdown sends the queue in order: the app_error first, then the
        // eld_info event, whose entryData is "powering off" and whose driverID is "2".
        app.sendBroadcast(shutdown);
        Device.step();
        assertTrue(GlobalScope.submitEventQueue.isEmpty());
        assertEquals("app_error", server.state().events.get(0).entryType);
        assertEquals("scan failed", server.state().events.get(0).entryData);
        assertEquals("eld_info", server.state().events.get(1).entryType);
        assertEquals("powering off", server.lastRequest("SubmitEvent").get("entryData"));
        assertEquals("2", server.lastRequest("SubmitEvent").get("driverID"));

        // With no active network the broadcast must turn offline mode on even though the server is
        // reachable again.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(change);
        Device.waitFor("offline without a network", () -> GlobalScope.offlineMode);
    }

    @Test
    public void aJobInTransitGetsItsGeofenceAndLosesItWhenDeleted() {
        signIn();
        ListView jobs = openJobs();
        // The left button on the "Replace meter" row starts the in-transit step, and the odometer
        // dialog's positive button confirms it.
        row(jobs, "Replace meter").findViewById(R.id.btnLeft).performClick();
        // bob's vehicle asks for the odometer before a job goes in transit
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.waitFor("job 1001 in transit", () -> status(1001).equals("In Transit"));
        assertEquals(List.of("40.7128,-74.006"), ProximityAlerts.shown());

        // Delete, then the confirm dialog's positive action, flags job 1001 deleted on the server
        // and removes its proximity alert.
        row(jobs, "Replace meter").findViewById(R.id.btnDelete).performClick();
        Device.tapDialogButton(DialogAction.POSITIVE);
        assertTrue(server.state().message(1001).deleted);
        assertEquals(List.of(), ProximityAlerts.shown());

        // a message has no place to go to
        GlobalScope.garminDataStr[0] = "2003";
        // With message 2003 in the slot, the add request registers no alert.
        GeofenceManager.enqueueWork(app, new Intent(app, GeofenceManager.class).putExtra("shouldAdd", true));
        Device.runJobs();
        assertEquals(List.of(), ProximityAlerts.shown());
    }

    // Each row view is built fresh from the adapter, not taken from the list on screen; an
    // AssertionError is thrown when no cardTitle matches.
    private static View row(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title.contentEquals(((TextView) row.findViewById(R.id.cardTitle)).getText()))
                return row;
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void locationUpdatesReachTheAppWhileTheMainScreenShows() {
        signIn();
        assertEquals(40.70, GlobalScope.currentLocation.getLatitude(), 1e-9);
        Location moved = Device.moveTo(40.75, -73.99);
        assertEquals(moved, GlobalScope.currentLocation);

        // While paused, the move to 40.80 must not reach the app, so currentLocation stays the
        // earlier fix.
        drawer.pause();
        // Idling 40 seconds runs every main-looper task posted within that time before the next
        // move.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        Device.moveTo(40.80, -73.95);
        assertEquals(moved, GlobalScope.currentLocation);

        // After resume and the same idle, updates flow again and the new fix becomes
        // currentLocation.
        drawer.resume();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        Location again = Device.moveTo(40.85, -73.90);
        assertEquals(again, GlobalScope.currentLocation);
    }

    @Test
    public void withoutLocationPermissionNoUpdatesAreAskedFor() {
        // No location permission was granted in this test, so starting the location service must
        // register no listener.
        insight.streeteagle.utility.AppState.getInstance().startLocationService();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aLinkTheEldDeviceDropsIsClosedAndReportedOnce() throws Exception {
        // bob keeps the time clock as his start screen; his logbook needs the ELD of his Truck 12
        app.getSharedPreferences("UserPreferences", 0).edit().putString("defaultScreen", "timeclock").commit();
        // Adds "Hos" to the stored worker's permission string before sign-in, so the app sees it
        // when it loads the user.
        server.state().company(403).workerById(2).permissions += ",Hos";
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // One bonded, enabled-adapter device named "HOS_HOS123" with an uncategorized class is set
        // up before signIn, so it is in place when the app looks for it.
        BluetoothDevice eld = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(eld).setName("HOS_HOS123");
        shadowOf(eld).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.UNCATEGORIZED));
        shadowOf(adapter).setBondedDevices(Set.of(eld));
        signIn();
        // The app's start request for BluetoothService is looked up, and the service is then
        // created and started from that same intent.
        Intent start = Device.startedService("the ELD link", Device.addressedTo(BluetoothService.class));
        Robolectric.buildService(BluetoothService.class, start).create().startCommand(0, 1);
        // The UUID does not matter here: this returns the socket the service connected, which the
        // test then watches and feeds.
        BluetoothSocket link = eld.createRfcommSocketToServiceRecord(UUID.randomUUID());
        Device.waitFor("the ELD link", link::isConnected);

        // the ELD sends a reading, then drops the link
        shadowOf(link).getInputStreamFeeder().write("+45210+".getBytes());
        // Closing the feeder ends the input stream after the reading, which drops the link.
        shadowOf(link).getInputStreamFeeder().close();
        Device.waitFor("the link closed", () -> !link.isConnected());
        // After the close, waiting 500 ms gives any repeated error report time to show up, so the
        // count of one is meaningful.
        Device.settle(500);
        assertEquals(1, GlobalScope.submitEventQueue.stream().filter(e -> e.contains("bluetooth_error")).count());
        // A fresh start request for BluetoothService must follow the dropped link.
        Device.startedService("a new ELD link", Device.addressedTo(BluetoothService.class));
    }

    /** The vehicle's ELD device: the app's link to it is Robolectric's one socket, which the test feeds. */
    @Implements(BluetoothDevice.class)
    public static class EldDevice extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // The insecure request is forwarded to the secure one, so either call the app makes
            // yields the same socket.
            return createRfcommSocketToServiceRecord(uuid);
        }
    }
}
