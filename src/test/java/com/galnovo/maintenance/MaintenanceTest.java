/*
 * Drives the maintenance section end to end under Robolectric. openMaintenance signs in and opens
 * the section's menu, whose three buttons launch the vehicle info, the service schedule and the
 * service history screens. Tests set up the server state first (intervals, set points, dates, the
 * assigned vehicle), then read the schedule's cards with assertCard, which checks each card's
 * title, its status and the start of its detail text. Services are recorded through confirmation
 * dialogs or the service form, and the server state afterwards shows what was sent. Screens load
 * in the background, so each check first waits on isRefreshing, a toast or the list count.
 */
package com.galnovo.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Device.text;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.R;
import standin.server.State;
import testsupport.AppTest;
import testsupport.Device;

public class MaintenanceTest extends AppTest {

    @Test
    public void maintenanceShowsVehicleAndScheduleRecordsQuickAndDetailedServiceAndShowsHistory() {
        View menu = openMaintenance();

        menu.findViewById(R.id.btnVehInfo).performClick();
        VehInfo_Screen info = Device.launched(VehInfo_Screen.class);
        TextView odometer = info.findViewById(R.id.lblOdometer);
        Device.waitFor("the vehicle info", () -> odometer.getText().toString().endsWith("miles"));
        // This odometer reading, 45210.5, is the value later saved as each service's mileage.
        assertEquals("Odometer:45210.5 miles", odometer.getText().toString());
        assertEquals("Truck 12", info.getSupportActionBar().getTitle());
        assertEquals("Coolant Temperature: 88", ((ListView) info.findViewById(R.id.lvDiag)).getAdapter().getItem(0));

        menu.findViewById(R.id.btnMaint).performClick();
        Maintenance_Screen schedule = Device.launched(Maintenance_Screen.class);
        ListView list = schedule.findViewById(R.id.scanList);
        Device.waitFor("the schedule", () -> !schedule.isRefreshing);
        // Computed at run time so the expected day count follows today's date against the tire
        // rotation's fixed due instant.
        long daysLate = ChronoUnit.DAYS.between(Instant.parse("2025-05-01T09:00:00Z"), Instant.now());
        assertCard(list, 0, "Oil change", "Ok", "Due in 789 miles");
        assertCard(list, 1, "Tire rotation", "Due", "Past Due! " + daysLate + " days late");
        assertCard(list, 2, "Engine service", "Ok", "Due in 55 hours");

        // quick service: confirm, then no extra information
        card(list, 0).findViewById(R.id.btnCenter).performClick();
        // The first dialog confirms the service; NEGATIVE on the second declines extra
        // information, so the service is sent at once.
        Device.tapDialogButton(DialogAction.POSITIVE);
        Device.tapDialogButton(DialogAction.NEGATIVE);
        assertEquals("Successfully serviced!", ShadowToast.getTextOfLatestToast());
        Device.waitFor("the schedule reloaded", () -> !schedule.isRefreshing);
        // After the service, the oil change's set point moves to the current reading, so a full
        // 5000 miles remain.
        assertCard(list, 0, "Oil change", "Ok", "Due in 5000 miles");

        // detailed service: confirm, then add extra information on the service form
        card(list, 2).findViewById(R.id.btnCenter).performClick();
        Device.tapDialogButton(DialogAction.POSITIVE);
        // POSITIVE on both dialogs opens the service form instead of sending the service straight
        // away.
        Device.tapDialogButton(DialogAction.POSITIVE);
        Service_Item_Screen form = Device.launched(Service_Item_Screen.class);
        assertEquals("Engine service", text(form, R.id.txtService));
        // The form comes prefilled with the item and the vehicle's current operating time.
        assertEquals("3600000", text(form, R.id.txtOperatingTime));
        ((EditText) form.findViewById(R.id.txtTechnician)).setText("Mike");
        ((EditText) form.findViewById(R.id.txtCost)).setText("120.5");
        ((EditText) form.findViewById(R.id.txtWorkorder)).setText("WO-512");
        Device.tapToolbarItem(form, "Save maintenance item");
        assertEquals("Successfully sent!", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());

        State.Vehicle truck = server.state().company(403).vehicle(12);
        // Index 0 is the oil change; its set point is now the odometer reading at the time of
        // service.
        assertEquals(45210.5, truck.maintItems.get(0).mileageSet, 0);
        assertEquals(3600000, truck.maintItems.get(2).opTimeSet);
        // Index 3 holds the detailed service, recorded after the quick one; technician, work order
        // and cost come from the form, and the issuer comes from the signed-in account.
        State.MaintHist detailed = truck.maintHist.get(3);
        assertEquals("Engine service|Mike|WO-512|Bob Smith", detailed.item + "|" + detailed.technician + "|" + detailed.workOrder + "|" + detailed.issuedBy);
        assertEquals(120.5, detailed.serviceCost, 0);

        menu.findViewById(R.id.btnMaintHistory).performClick();
        Maintenance_History history = Device.launched(Maintenance_History.class);
        ListView rows = history.findViewById(R.id.scanList);
        // Four rows are the two stored entries plus the two services just recorded.
        Device.waitFor("the history", () -> rows.getCount() == 4);
        assertEquals("Vehicle: Truck 12", text(history, R.id.lblVehName));
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            shown.add(text(row, R.id.rowAsset) + " / " + text(row, R.id.rowAddress) + " / " + text(row, R.id.rowStatus) + " / " + text(row, R.id.rowScanMode));
        }
        // The quick service had no cost entered, so it shows n/a; contains is used because the
        // order of the new rows is not checked.
        assertTrue(shown.toString(), shown.contains("Oil change / Odometer: 45210.5|Engine OT: 3600000 / Cost: n/a / Entered by: Bob Smith"));
        assertTrue(shown.toString(), shown.contains("Engine service / Odometer: 45210.5|Engine OT: 3600000 / Cost: $120.5 / Entered by: Bob Smith"));
        // The last row is the older oil change, set at 41000 with a cost of 90.
        assertEquals("Oil change / Odometer: 41000|Engine OT: 3100000 / Cost: $90 / Entered by: Bob Smith", shown.get(3));
    }

    @Test
    public void statusIsDueWhenOverdueByAnyMeasureWarnsNearTheLimitAndFiltersByStatus() {
        State.Vehicle truck = server.state().company(403).vehicle(12);
        // 45210.5 minus 40000 gives 5210.5 miles since service, and the card shows the overrun in
        // whole miles as 210.
        truck.maintItems.get(0).mileageSet = 40000;            // 210.5 miles past due
        State.MaintItem tires = truck.maintItems.get(1);
        tires.chkMileage = true;                                 // 50 miles left, date not yet due
        tires.mileageInterval = 5000;
        // 45210.5 minus 40260.5 is 4950, so 50 of the 5000 miles remain, which is close enough to
        // warn.
        tires.mileageSet = 40260.5;
        tires.dateSet = Instant.now().minus(30, ChronoUnit.DAYS).toString();
        State.MaintItem engine = truck.maintItems.get(2);
        engine.opTimeSet = 1000000;                              // 222.2 hours past due, 50 miles left
        engine.chkMileage = true;
        engine.mileageInterval = 5000;
        engine.mileageSet = 40260.5;
        State.MaintItem filter = new State.MaintItem();          // 5 hours left
        filter.indx = 9;
        filter.item = "Air filter";
        filter.chkOPTime = true;
        filter.opTimeInterval = 36000;
        // 3600000 minus 3582000 leaves 18000 of the 36000 interval, which the card shows as 5
        // hours.
        filter.opTimeSet = 3600000 - 18000;
        truck.maintItems.add(filter);

        openMaintenance().findViewById(R.id.btnMaint).performClick();
        Maintenance_Screen schedule = Device.launched(Maintenance_Screen.class);
        ListView list = schedule.findViewById(R.id.scanList);
        Device.waitFor("the schedule", () -> !schedule.isRefreshing);
        assertCard(list, 0, "Oil change", "Due", "Past Due! Traveled an additional 210 miles");
        assertCard(list, 1, "Tire rotation", "Warn", "Due in 50 miles");
        // The engine card is Due because its operating time is overdue, even though its mileage
        // only warns; its body lists the mileage lines before the overdue line.
        assertCard(list, 2, "Engine service", "Due", "Due in 50 miles\nSet at 40260.5 miles\nPast Due! Operated an additional 222 hours");
        assertCard(list, 3, "Air filter", "Warn", "Due in 5 hours");

        // The status radio buttons filter the cards: no card is Ok, two are Due and two are Warn.
        schedule.findViewById(R.id.rdOk).performClick();
        assertEquals(0, list.getAdapter().getCount());
        schedule.findViewById(R.id.rdDue).performClick();
        assertEquals(2, list.getAdapter().getCount());
        // Under the Due filter the engine service moves to position 1, after the oil change.
        assertCard(list, 1, "Engine service", "Due", "Due in 50 miles");
        schedule.findViewById(R.id.rdWarn).performClick();
        assertEquals(2, list.getAdapter().getCount());
        assertCard(list, 0, "Tire rotation", "Warn", "Due in 50 miles");
    }

    @Test
    public void withoutAnAssignedVehicleEachScreenShowsItsEmptyState() {
        // Worker 2 is left without a vehicle, so every screen has nothing to load.
        server.state().company(403).workerById(2).currentVehicleID = -1;
        View menu = openMaintenance();

        menu.findViewById(R.id.btnVehInfo).performClick();
        VehInfo_Screen info = Device.launched(VehInfo_Screen.class);
        Device.waitFor("the failed info", () -> "Unable to retrieve vehicle information.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, info.findViewById(R.id.emptyState).getVisibility());

        menu.findViewById(R.id.btnMaint).performClick();
        Maintenance_Screen schedule = Device.launched(Maintenance_Screen.class);
        Device.waitFor("the empty schedule", () -> !schedule.isRefreshing);
        assertEquals(View.VISIBLE, schedule.findViewById(R.id.emptyState).getVisibility());
        assertEquals("No maintenance items.", ShadowToast.getTextOfLatestToast());

        menu.findViewById(R.id.btnMaintHistory).performClick();
        Maintenance_History history = Device.launched(Maintenance_History.class);
        Device.waitFor("the empty history", () -> text(history, R.id.lblVehName).equals("No vehicle selected."));
        assertEquals(View.VISIBLE, history.findViewById(R.id.emptyState).getVisibility());
    }

    @Test
    public void aDateDueWithinThreeDaysWarnsAndARefreshWithoutReplyKeepsTheItemsAndSaysSo() {
        State.MaintItem tires = server.state().company(403).vehicle(12).maintItems.get(1);
        tires.dateUnits = "Days";                                // due in 2.5 days
        tires.dateInterval = 30;
        // Set 27.5 days ago with a 30-day interval, the date leaves 2.5 days, which shows as 2
        // days and falls within the three-day warning range.
        tires.dateSet = Instant.now().minus(28, ChronoUnit.DAYS).plus(12, ChronoUnit.HOURS).toString();

        openMaintenance().findViewById(R.id.btnMaint).performClick();
        Maintenance_Screen schedule = Device.launched(Maintenance_Screen.class);
        ListView list = schedule.findViewById(R.id.scanList);
        Device.waitFor("the schedule", () -> !schedule.isRefreshing);
        assertCard(list, 1, "Tire rotation", "Warn", "Due in 2 days");

        // the server goes out of reach; the app's own check (a connectivity change) finds it
        String check = Device.unreachable();
        try {
            // The connectivity broadcast makes the app run its own check and switch to offline
            // mode.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            Device.waitFor("offline mode", () -> GlobalScope.offlineMode);
            Device.tapToolbarItem(schedule, "Refresh");
            Device.waitFor("the refresh", () -> !schedule.isRefreshing);
        } finally {
            System.setProperty("ws.check", check);
        }
        assertEquals("No maintenance items.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, schedule.findViewById(R.id.emptyState).getVisibility());
        // The refresh shows the empty state and the toast, yet the adapter still holds the three
        // items loaded before it.
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void aServiceIsSavedWhereTheDecimalPointIsAComma() {
        View menu = openMaintenance();
        menu.findViewById(R.id.btnMaint).performClick();
        Maintenance_Screen schedule = Device.launched(Maintenance_Screen.class);
        Device.waitFor("the schedule", () -> !schedule.isRefreshing);
        // The default locale is saved here and restored in finally so that other tests keep it.
        Locale locale = Locale.getDefault();
        // In the German locale numbers are formatted with a decimal comma, such as 45210,5.
        Locale.setDefault(Locale.GERMANY);
        try {
            schedule.findViewById(R.id.fab).performClick();
            Service_Item_Screen form = Device.launched(Service_Item_Screen.class);
            // The form is saved as prefilled, with the mileage and operating time it filled in
            // itself.
            Device.tapToolbarItem(form, "Save maintenance item");
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("Successfully sent!", ShadowToast.getTextOfLatestToast());
        // Index 2 is the new entry, after the two stored ones.
        State.MaintHist saved = server.state().company(403).vehicle(12).maintHist.get(2);
        // The mileage arrives as 45210.5, without losing its fraction and without failing to
        // parse.
        assertEquals(45210.5, saved.mileage, 0);
        assertEquals(3600000, saved.operatingTime);
    }

    /** Signs in as bob and opens Maintenance (drawer position 5); returns the menu's view. */
    private View openMaintenance() {
        // openSection returns the fragment, and its view holds the menu's three buttons.
        return openSection(signIn("northside", "north-2025", "bob", "bob123").get(), 5, Maintenance_Fragment.class).getView();
    }

    private static View card(ListView list, int position) {
        // Builds a fresh view with no view to reuse, so filtered adapters can be read position by
        // position.
        return list.getAdapter().getView(position, null, list);
    }

    private static void assertCard(ListView list, int position, String title, String status, String detailStart) {
        View card = card(list, position);
        assertEquals(title, text(card, R.id.cardTitle));
        // The status is shown in the cardDate view, and the title serves as the failure message.
        assertEquals(title, status, text(card, R.id.cardDate));
        // Only the start of the body is compared, because the body can continue with more lines,
        // such as the set point.
        assertTrue(text(card, R.id.cardBody), text(card, R.id.cardBody).startsWith(detailStart));
    }
}
