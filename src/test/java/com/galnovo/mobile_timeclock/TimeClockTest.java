/*
 * Robolectric tests that sign a worker in, wait for the time clock shown in the DrawerActivity,
 * operate it through its buttons, lists and dialogs, and then check both the screen and what the
 * test server recorded through server.state() and server.lastRequest(). Screen text is read by
 * walking view trees (texts), by asking adapters for fresh row views (rows, history) and from the
 * most recent dialog that is still showing (dialogView). The drawer field is filled by timeClock()
 * or directly from signIn(), and pickDriver, discoverScreen and the Intents built in tests read
 * it, so one of those must run first. The Bluetooth tests set the default adapter's state through
 * its shadow before signing in, and they drive the link service by hand.
 */
package com.galnovo.mobile_timeclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Device.tap;
import static testsupport.Device.text;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.galnovo.background.BluetoothService;
import com.galnovo.database.VehicleDBHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import insight.streeteagle.utility.DrawerActivity;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.R;
import standin.server.State;
import testsupport.AppTest;
import testsupport.Device;

/** Jobs B1-B6: the time clock (drawer position 0), vehicle assignment and the Bluetooth vehicle link. */
public class TimeClockTest extends AppTest {

    /**
     * Null until timeClock() or a test assigns it from signIn(). pickDriver reads its navigation
     * spinner, and tests use it as the context for the Intents they build.
     */
    private DrawerActivity drawer;

    /** Bob's time clock (his start screen) once it shows his status and history. */
    private View timeClock() {
        // signIn hands back an activity controller whose get() gives the running drawer; storing
        // it here lets later helpers reach the same activity.
        drawer = signIn("northside", "north-2025", "bob", "bob123").get();
        // The wait ends only once the grid is visible and the last status reads "On Duty", the
        // signed-in worker's status in the server data, so later assertions see loaded data rather
        // than empty placeholders.
        Device.waitFor("the time clock", () -> drawer.findViewById(R.id.statusHistoryGrid) != null
                && drawer.findViewById(R.id.statusHistoryGrid).getVisibility() == View.VISIBLE
                && text(drawer, R.id.lastStatus).equals("On Duty"));
        // Later lookups start from the content frame, so they see only the fragment shown in the
        // drawer and not the navigation views.
        return drawer.findViewById(R.id.content_frame);
    }

    /** The visible texts of a view, space separated. */
    private static String texts(View v) {
        // A view that is GONE or INVISIBLE contributes nothing, and neither does anything under
        // it; this is how hidden labels drop out of row texts.
        if (v.getVisibility() != View.VISIBLE)
            return "";
        // A TextView, including subclasses such as buttons, ends the walk with its own text even
        // when that text is empty; the parent loop then skips it.
        if (v instanceof TextView)
            return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        // A view that is neither text nor group yields an empty string, because the loop condition
        // fails at once. Example: visible children "Truck 12" and "for North yard" plus a hidden
        // label give "Truck 12 for North yard".
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = texts(((ViewGroup) v).getChildAt(i));
            if (!t.isEmpty())
                sb.append(sb.length() > 0 ? " " : "").append(t);
        }
        return sb.toString();
    }

    /**
     * Each row is rendered into a new view (no recycled view) and read, so rows that are scrolled
     * off or not yet laid out still count, and the result does not depend on screen size.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        return rows;
    }

    private static void pickRow(ListView list, String name) {
        // indexOf takes the first row whose whole text matches exactly, so the name must include
        // every visible piece of that row, such as the vehicle or assignment text.
        int i = rows(list).indexOf(name);
        // On failure the message lists the rows as they were, which shows what the screen held
        // when the name was missing.
        assertTrue(name + " in " + rows(list), i >= 0);
        // A null view is passed, and the position doubles as the id, so a listener that reads the
        // id gets the position rather than any record ID.
        list.performItemClick(null, i, i);
        // Lets the work posted by the click run before the caller checks its effects.
        Device.step();
    }

    /** The status history grid as "time status; time status". */
    private static String history(View clock) {
        GridView g = clock.findViewById(R.id.statusHistoryGrid);
        StringBuilder sb = new StringBuilder();
        // Cells alternate time and status, newest entry first. Index 0 gets no separator, odd
        // indexes join a status to its time with a space, and even indexes start a new entry with
        // "; ". Four cells t0 s0 t1 s1 become "t0 s0; t1 s1".
        for (int i = 0; i < g.getAdapter().getCount(); i++)
            sb.append(i == 0 ? "" : i % 2 == 0 ? "; " : " ").append(texts(g.getAdapter().getView(i, null, g)));
        return sb.toString();
    }

    private static View dialogView() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null both when no dialog was ever shown and when the latest one was dismissed,
        // so tests use null to mean no dialog is open.
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : null;
    }

    private void pickDriver(String name) {
        Spinner drivers = drawer.navSpinner;
        // Every item equal to the name is selected in turn, so with duplicates the last one wins.
        // An unknown name selects nothing and fails only at the caller's later wait.
        for (int i = 0; i < drivers.getCount(); i++)
            if (name.equals(drivers.getItemAtPosition(i)))
                drivers.setSelection(i, true);
        Device.step();
    }

    private Vehicle_Assignment vehicles(View clock) {
        clock.findViewById(R.id.btnChangeVehicle).performClick();
        // The change-vehicle button starts Vehicle_Assignment; Device.launched returns that
        // started screen.
        Vehicle_Assignment screen = Device.launched(Vehicle_Assignment.class);
        // The test server lists three vehicles for this company, so a count of three means the
        // list has been fetched and shown.
        Device.waitFor("the vehicle list", () -> list(screen).getCount() == 3);
        return screen;
    }

    private static ListView list(Vehicle_Assignment screen) {
        return screen.findViewById(R.id.vehList);
    }

    private State.Worker worker(long driverID) {
        // Reads the server's record, so assertions on it check what the app sent rather than what
        // the screen shows.
        return server.state().company(403).workerById(driverID);
    }

    @Test
    public void b1TimeClockShowsMyStatusVehicleAndHistory() {
        View clock = timeClock();
        assertEquals("Set on 3/7/2025 1:30 PM", text(clock, R.id.statusDate));
        assertEquals("Truck 12", text(clock, R.id.lastVehicle));
        assertEquals("Assigned on 3/7/2025 1:00 PM", text(clock, R.id.vehicleDate));
        // The history lists the newest change first.
        assertEquals("03/07/2025 01:30 PM On Duty; 03/06/2025 10:00 PM Off Duty", history(clock));
    }

    @Test
    public void b2ChangeMyStatus() {
        View clock = timeClock();
        clock.findViewById(R.id.btnChangeStatus).performClick();
        tap("Break");
        // The new entry's time is the moment of the change, so only its status and the two older
        // entries are matched exactly.
        Device.waitFor("the new history", () -> history(clock).endsWith(" Break; 03/07/2025 01:30 PM On Duty; 03/06/2025 10:00 PM Off Duty"));
        assertEquals("Status updated successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("Break", text(clock, R.id.lastStatus));
        // Driver 2 is the signed-in worker, so the server record shows that the change went out
        // for that worker.
        assertEquals("Break", worker(2).currentStatus);
        assertEquals("0.0", server.lastRequest("setDriverStat").get("latitude"));
    }

    @Test
    public void b3AdminChangesTheStatusOfSeveralDriversAtOnce() {
        View clock = timeClock();
        worker(4).assignmentText = "South yard"; // seen once "All Drivers" has reloaded the list
        // Choosing "All Drivers" makes the clock reload the full driver list, and only that reload
        // shows the assignment text changed above.
        pickDriver("All Drivers");
        ListView all = clock.findViewById(R.id.lvAllDrivers);
        // Waiting for the changed text proves the rows come from this reload rather than from
        // earlier data.
        Device.waitFor("all drivers", () -> rows(all).contains("Carl Diaz Assigned to: South yard"));
        assertEquals("[Amy Lee Van 15, Bob Smith Truck 12 for North yard, Carl Diaz Assigned to: South yard]", rows(all).toString());
        // Each pick adds one row to the selection, so the mass change below covers two workers.
        pickRow(all, "Amy Lee Van 15");
        pickRow(all, "Carl Diaz Assigned to: South yard");
        clock.findViewById(R.id.btnMassStatus).performClick();
        tap("Off Duty");
        // The toast counts the results per worker: both selected workers changed and none failed.
        assertEquals("2 successful, 0 failed!", ShadowToast.getTextOfLatestToast());
        assertEquals("Off Duty", worker(3).currentStatus);
        assertEquals("Off Duty", worker(4).currentStatus);
        // The signed-in worker was not picked, so the mass change left that record alone.
        assertEquals("On Duty", worker(2).currentStatus);

        // the status shown on top is still Bob's, and so is the next single change
        clock.findViewById(R.id.btnChangeStatus).performClick();
        tap("Break");
        assertEquals("Break", worker(2).currentStatus);
        assertEquals("Off Duty", worker(4).currentStatus);
    }

    @Test
    public void b3BrowsingToADriverWithNothingSetHidesTheDatesAndRefusesCommands() {
        View clock = timeClock();
        // Picking a single driver shows that driver's status and vehicle in the same fields used
        // for the signed-in worker.
        pickDriver("Carl Diaz");
        Device.waitFor("Carl's status", () -> text(clock, R.id.lastVehicle).equals("(not set)"));
        assertEquals("(not set)", text(clock, R.id.lastStatus));
        // With no status or vehicle set, the date labels are hidden instead of showing an empty
        // date.
        assertEquals(View.GONE, clock.findViewById(R.id.statusDate).getVisibility());
        assertEquals(View.GONE, clock.findViewById(R.id.vehicleDate).getVisibility());
        clock.findViewById(R.id.btnSendCmd).performClick();
        assertEquals("You must be assigned a vehicle before sending a remote command.", ShadowToast.getTextOfLatestToast());
        // The refusal comes before any request, so the server never sees SendRemoteCommand.
        assertNull(server.lastRequest("SendRemoteCommand"));

        pickDriver("Amy Lee");
        Device.waitFor("Amy's vehicle", () -> text(clock, R.id.lastVehicle).equals("Van 15"));
        // Moving to a driver who has a vehicle makes the date label visible again, so hiding does
        // not carry over from the previous driver.
        assertEquals(View.VISIBLE, clock.findViewById(R.id.vehicleDate).getVisibility());
        assertEquals("Assigned on 3/7/2025 12:45 PM", text(clock, R.id.vehicleDate));
    }

    @Test
    public void b4RemoteCommandsGoToMyVehicle() {
        View clock = timeClock();
        // With the command spinner untouched, its first entry is sent.
        clock.findViewById(R.id.btnSendCmd).performClick();
        assertNotNull(Device.findText(dialogView(), "Lock Door: Command sent"));
        ((Spinner) clock.findViewById(R.id.cmdSpin)).setSelection(4);
        clock.findViewById(R.id.btnSendCmd).performClick();
        assertNotNull(Device.findText(dialogView(), "Remote Start: Command sent"));
        // The server keeps commands in arrival order, each with the vehicle's insightID, the
        // sending user and a command code.
        List<State.Command> sent = server.state().commands;
        assertEquals(2, sent.size());
        assertEquals("5012 bob LOCK", sent.get(0).insightID + " " + sent.get(0).user + " " + sent.get(0).command);
        assertEquals("5012 bob START", sent.get(1).insightID + " " + sent.get(1).user + " " + sent.get(1).command);
    }

    @Test
    public void b5AssignAndUnassignAVehicle() {
        View clock = timeClock();
        Vehicle_Assignment screen = vehicles(clock);
        assertEquals("[Truck 12, Van 15, Pickup 17]", rows(list(screen)).toString());
        assertEquals("Truck 12", text(screen, R.id.txtMyVeh));
        pickRow(list(screen), "Pickup 17");
        // Picking a row only asks for confirmation; YES sends the assignment.
        tap("YES");
        assertEquals("Successfully assigned", ShadowToast.getTextOfLatestToast());
        // On success the screen finishes itself, and the clock shows the new vehicle once it
        // refreshes.
        assertTrue(screen.isFinishing());
        Device.waitFor("the new vehicle", () -> text(clock, R.id.lastVehicle).equals("Pickup 17"));
        assertEquals(17, worker(2).currentVehicleID);

        Vehicle_Assignment again = vehicles(clock);
        assertEquals("Pickup 17", text(again, R.id.txtMyVeh));
        // Unassign acts at once, with no confirmation tap.
        again.findViewById(R.id.btnUnassign).performClick();
        assertEquals("Successfully unassigned", ShadowToast.getTextOfLatestToast());
        Device.waitFor("no vehicle", () -> text(clock, R.id.lastVehicle).equals("(not set)"));
        // The server marks "no vehicle" with -1.
        assertEquals(-1, worker(2).currentVehicleID);
    }

    @Test
    public void b5TheVehicleListIsCachedAndReadBackOffline() throws Exception {
        View clock = timeClock();
        // Loading the list once and leaving with back stores it in the local vehicle database.
        vehicles(clock).onBackPressed();
        // Opens the app's own database through its helper to count the rows in the cache tables.
        SQLiteDatabase db = new VehicleDBHelper(drawer).getReadableDatabase();
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "available_vehicles"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "vehicle_lookup"));
        db.close();

        // the server goes out of reach; the app's own check (a connectivity change) finds it
        String check = Device.unreachable();
        try {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // GlobalScope.offlineMode is a static flag, so the wait reads it directly.
            Device.waitFor("offline mode", () -> GlobalScope.offlineMode);

            clock.findViewById(R.id.btnChangeVehicle).performClick();
            Vehicle_Assignment offline = Device.launched(Vehicle_Assignment.class);
            // Offline, the list comes from the cache written above and still holds the same three
            // vehicles.
            Device.waitFor("the cached list", () -> list(offline).getCount() == 3);
            assertEquals("[Truck 12, Van 15, Pickup 17]", rows(list(offline)).toString());
            pickRow(list(offline), "Van 15");
            tap("YES");
            assertTrue(offline.isFinishing());
            // Offline, the assignment is kept only in GlobalScope.userInfo, and no
            // setDriverAssignment request is made.
            assertEquals("Van 15", GlobalScope.userInfo.currentVehicle);
            assertNull(server.lastRequest("setDriverAssignment"));
        } finally {
            System.setProperty("ws.check", check);
        }
    }

    @Test
    public void b5AListRecordWithoutAllFieldsKeepsTheOthersInStep() {
        Vehicle_Assignment screen = vehicles(timeClock());
        // a record whose ID (and EID) is empty: split drops the trailing empty fields
        screen.getVehiclesMethod("15|Spare\u00B1\u00B1\u00BFVan 15\u00B1Van\u00B1\u00B115");
        // The short record still gets its own row, so the list has two entries.
        assertEquals("[Spare, Van 15]", rows(list(screen)).toString());
        assertEquals("Van 15", text(screen, R.id.txtMyVeh));
        pickRow(list(screen), "Van 15");
        tap("YES");
        // The request for the second row carries that record's own ID, 15, which shows the short
        // record did not shift the later record's fields away from its name.
        assertEquals("15", server.lastRequest("setDriverAssignment").get("vehicleID"));
    }

    @Test
    public void b5ARefusedAssignmentIsShownAndKeepsTheScreen() {
        Vehicle_Assignment screen = vehicles(timeClock());
        // The vehicle is dropped on the server after the list has loaded, so the screen still
        // offers it and the server refuses it.
        server.state().company(403).vehicles.removeIf(v -> v.vehicleID == 17);
        pickRow(list(screen), "Pickup 17");
        tap("YES");
        // The server's reply text is shown in the toast exactly as it came.
        assertEquals("FAIL|Unknown vehicle 17", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // The server record keeps vehicle 12.
        assertEquals(12, worker(2).currentVehicleID);
    }

    @Test
    public void b5ADetectedVehicleIsOfferedOnlyWhenNotAlreadyAssigned() {
        timeClock();
        // the screen as the vehicle's USB device would open it (that part of the app is absent)
        Intent detected = new Intent(drawer, Vehicle_Assignment.class).putExtra("usb_vehicle", "HOS123");
        // setup() runs the activity to resumed, as a normal launch would.
        Vehicle_Assignment mine = Robolectric.buildActivity(Vehicle_Assignment.class, detected).setup().get();
        Device.waitFor("the vehicle list", () -> list(mine).getCount() == 3);
        // The first value belongs to the vehicle already assigned, so no dialog is offered.
        assertNull(dialogView());

        // The same Intent is reused; putExtra replaces the usb_vehicle value for the second
        // screen.
        detected.putExtra("usb_vehicle", "356938035643809");
        Vehicle_Assignment other = Robolectric.buildActivity(Vehicle_Assignment.class, detected).setup().get();
        Device.waitFor("the vehicle list", () -> list(other).getCount() == 3);
        // The second value matches Pickup 17, a vehicle not assigned to this worker, so the screen
        // offers to switch.
        assertNotNull(Device.findText(dialogView(), "Pickup 17 detected. Auto-assigning to this vehicle."));
        tap("OK");
        // OK confirms the switch, and the server then holds vehicle 17.
        assertEquals(17, worker(2).currentVehicleID);
    }

    private static BluetoothAdapter radio(boolean on) {
        BluetoothAdapter radio = BluetoothAdapter.getDefaultAdapter();
        // The shadow sets whether the default adapter is enabled; returning the same adapter lets
        // tests check isDiscovering on it.
        shadowOf(radio).setEnabled(on);
        return radio;
    }

    /** Runs the Bluetooth link service the app asked for, as the system would. */
    private static void startLink() {
        // Robolectric only records service starts. This waits for the recorded start of
        // BluetoothService, then creates the service and delivers that Intent with flags 0 and
        // start id 1.
        Intent link = Device.startedService("the Bluetooth link to start", Device.addressedTo(BluetoothService.class));
        Robolectric.buildService(BluetoothService.class, link).create().startCommand(0, 1);
    }

    /** Vehicle_Assignment opened with fromStatus 2, the screen that discovers devices. */
    private Vehicle_Assignment discoverScreen() {
        // setup() runs the screen to resumed; drawer must already be set because it is the
        // Intent's context.
        return Robolectric.buildActivity(Vehicle_Assignment.class,
                new Intent(drawer, Vehicle_Assignment.class).putExtra("fromStatus", 2)).setup().get();
    }

    private static boolean searching() {
        // True while any receiver is registered for ACTION_FOUND, that is, while the app listens
        // for found devices; false means it has unregistered.
        return !shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty();
    }

    @Test
    public void b6TheEldLinkLooksForTheVehicleDeviceAndEndsWhenItIsAbsent() {
        worker(2).permissions += ",Hos"; // the link is only for ELD (Hos) drivers; Truck 12's device is HOS_HOS123
        BluetoothAdapter radio = radio(true);
        // The controller is not kept, because these tests work through the service and the global
        // flags.
        signIn("northside", "north-2025", "bob", "bob123");
        startLink();
        // The service has stored the assigned vehicle's device name in GlobalScope.btName and
        // started discovery.
        assertEquals("HOS123", GlobalScope.btName);
        assertTrue(radio.isDiscovering());
        assertTrue(searching());

        // A finished discovery with no device found ends the search: discovery stops, the
        // found-device receiver is removed, and no connection is flagged.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Device.step();
        assertFalse(radio.isDiscovering());
        assertFalse(searching());
        assertFalse(GlobalScope.isBTconnected);
    }

    @Test
    public void b6WithBluetoothOffTheLinkAsksToTurnItOn() {
        worker(2).permissions += ",Hos";
        BluetoothAdapter radio = radio(false);
        signIn("northside", "north-2025", "bob", "bob123");
        startLink();
        // With the radio off, the service asks the system to enable Bluetooth instead of starting
        // discovery.
        Device.startedActivity("the request to turn Bluetooth on", i -> BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(i.getAction()));
        assertFalse(radio.isDiscovering());
    }

    @Test
    public void b6DiscoverDevicesRunsAndEnds() {
        BluetoothAdapter radio = radio(true);
        drawer = signIn("northside", "north-2025", "bob", "bob123").get();
        // "Discover devices" shows only on the screen opened with fromStatus 2, which nothing in
        // the app opens (the ELD side that did is absent)
        Vehicle_Assignment screen = discoverScreen();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // The toolbar menu fills after the screen starts, so each poll advances the main looper by
        // 20 ms to let posted work run.
        Device.waitFor("the menu", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return menu.size() > 0;
        });
        MenuItem discover = menu.getItem(0);
        assertEquals("Discover devices", discover.getTitle().toString());
        assertTrue(discover.isVisible());
        // Performing the item's action runs the same handler as a tap.
        menu.performIdentifierAction(discover.getItemId(), 0);
        assertNotNull(Device.findText(dialogView(), "Searching for nearby vehicles..."));
        assertTrue(radio.isDiscovering());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // The finish broadcast dismisses the progress dialog; waiting for that lets the remaining
        // asserts see the ended state.
        Device.waitFor("the search to end", () -> dialogView() == null);
        assertFalse(radio.isDiscovering());
        assertFalse(searching());
    }

    @Test
    public void b6TheDiscoverScreenListsTheVehiclesAndWithBluetoothOffLeavesNoSpinner() {
        BluetoothAdapter radio = radio(false);
        drawer = signIn("northside", "north-2025", "bob", "bob123").get();
        Vehicle_Assignment screen = discoverScreen();
        // The discover screen loads the vehicle list just as the normal screen does.
        Device.waitFor("the vehicle list", () -> list(screen).getCount() == 3);
        assertEquals("[Truck 12, Van 15, Pickup 17]", rows(list(screen)).toString());

        Device.tapToolbarItem(screen, "Discover devices");
        Device.startedActivity("the request to turn Bluetooth on", r -> BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(r.getAction()));
        // With Bluetooth off, only the enable request starts: no progress dialog is shown and
        // discovery does not begin.
        assertNull(dialogView());
        assertFalse(radio.isDiscovering());
    }
}
