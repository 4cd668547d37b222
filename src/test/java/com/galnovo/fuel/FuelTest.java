/*
 * Drives the fuel section end to end under Robolectric against a server whose state each test
 * reads and edits. openFuel signs in, grants location, sets a GPS fix and opens the purchase
 * history, and newLog opens the log form from the history's add button and waits for its three
 * vehicles. Tests then fill the form, save through the toolbar, and check the toast, the fields of
 * the save request and the log the server stored. Two nested shadows replace platform calls: a
 * geocoder that knows two addresses, and a picture loader that decodes the real file behind a Uri.
 * newLog uses the drawer and fuel fields that openFuel sets, so openFuel must run first in each
 * test.
 */
package com.galnovo.fuel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Device.text;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.DialogAction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import insight.streeteagle.utility.DrawerActivity;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.R;
import standin.server.State;
import testsupport.AppTest;
import testsupport.Device;

/**
 * Installs both nested shadows for every test in this class, so each Geocoder lookup and each
 * MediaStore bitmap load the app makes goes through them.
 */
@Config(shadows = {FuelTest.DeviceGeocoder.class, FuelTest.DevicePictures.class})
public class FuelTest extends AppTest {

    // The signed-in drawer activity, set by openFuel; it is paused while a form covers it and
    // resumed afterwards so the history loads again.
    private ActivityController<DrawerActivity> drawer;
    // The history fragment that openFuel opens; newLog clicks its add button, and tests read its
    // list and its empty state.
    private FuelHistoryFragment fuel;

    @Test
    public void fuelListsPurchasesAndLogsOneWithVehicleLocationAddressTypeAmountsAndReceipt() throws Exception {
        ListView list = openFuel();
        // Each row is the six texts that row() joins with " / ": date, fuel type, cost, gallons,
        // status and vehicle.
        String newest = "3/5/2025 4:00 PM / Fuel type: DIESEL / Total cost: $145.10 / Gallons: 36.20 / Fill-up / Vehicle: Truck 12";
        // The purchases arrive from a background request, so the test waits instead of asserting
        // at once; the two stored logs are listed with the later one first.
        Device.waitFor("the purchases, newest first", () -> list.getCount() == 2 && row(list, 0).equals(newest));
        // The history request asks the server to compress its reply.
        assertEquals("true", server.lastRequest("getGenericMethod").get("compressData"));
        // The older purchase has an empty status text, which leaves two spaces between its
        // separators.
        assertEquals("3/1/2025 8:00 AM / Fuel type: DIESEL / Total cost: $80.00 / Gallons: 20.50 /  / Vehicle: Truck 12", row(list, 1));

        Fuel_Logging form = newLog();
        assertEquals("Truck 12", ((Spinner) form.findViewById(R.id.spinner)).getSelectedItem());
        // The location field starts as the GPS fix set in openFuel, written as latitude:longitude,
        // and the geocoder shadow turns it into the City Hall Park address.
        assertEquals("40.7128:-74.006", text(form, R.id.txtLocation));
        assertEquals("City Hall Park, New York, NY 10007", placeText(form));

        // prefill odometer and location from the vehicle's history
        form.findViewById(R.id.imgSearch).performClick();
        // The search fills the odometer from a background request, so non-empty odometer text
        // shows that the vehicle's history has arrived.
        Device.waitFor("the vehicle's history", () -> text(form, R.id.txtOdometer).length() > 0);
        assertEquals("45180", text(form, R.id.txtOdometer));
        // Both the position and the address move to the history's reading at 40.73,-73.99, which
        // the geocoder resolves to Union Square.
        assertEquals("40.73:-73.99", text(form, R.id.txtLocation));
        assertEquals("Union Square, New York, NY 10003", placeText(form));

        form.findViewById(R.id.btnFuelType).performClick();
        ListView types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the entry at position 1, which the next line shows to be DIESEL.
        types.performItemClick(types.getAdapter().getView(1, null, types), 1, 1);
        assertEquals("DIESEL", text(form, R.id.btnFuelType));
        ((EditText) form.findViewById(R.id.txtFuelCost)).setText("61.25");
        ((EditText) form.findViewById(R.id.txtFuelGallons)).setText("15.5");
        ((EditText) form.findViewById(R.id.txtNotes)).setText("Pump 4");

        // the receipt: the camera writes its picture where it was asked to and answers OK
        Device.step();
        // The receipt button opens a choice dialog; NEGATIVE there takes the camera path, and
        // POSITIVE in pickReceipt takes the gallery path.
        form.findViewById(R.id.btnReceipt).performClick();
        Device.tapDialogButton(DialogAction.NEGATIVE);
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Device.takePicture answers the captured intent with RESULT_OK after writing a picture to
        // the place the intent named.
        Device.takePicture(form, camera);

        Device.tapToolbarItem(form, "Save fuel log");
        Device.waitFor("the log saved", form::isFinishing);
        assertEquals("Fuel log saved", ShadowToast.getTextOfLatestToast());
        // The save request's input is one pipe-separated string; splitting it gives positional
        // fields for the assertions below.
        List<String> sent = Arrays.asList(server.lastRequest("setGenericMethod").get("input").split("\\|"));
        // The fourth and sixth fields match the company 403 and the vehicle 12 that the server
        // state is looked up by.
        assertEquals("[FUEL, SAVE_FUEL_LOG, 1, 403, 2, 12]", sent.subList(0, 6).toString());
        // Field 6 is the log time, with two-digit month, day, hour and minute and an AM or PM
        // mark; only its shape is checked because it follows the clock.
        assertTrue(sent.get(6), sent.get(6).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d [AP]M"));
        // The remaining fields come in order: latitude, longitude, odometer, fuel type, cost,
        // gallons and notes, then two flags that are both true.
        assertEquals("[40.73, -73.99, 45180, DIESEL, 61.25, 15.5, Pump 4, true, true]", sent.subList(7, 16).toString());
        // Index 2 is the new log, after the two purchases already in the server state.
        State.FuelLog log = server.state().company(403).fuelLogs.get(2);
        // The server keeps the odometer as a number, so 45180 comes back as 45180.0.
        assertEquals("12 40.73 -73.99 45180.0 DIESEL 61.25 15.5", log.vehicleID + " " + log.lat + " " + log.lng + " " + log.odometer + " " + log.fuelType + " " + log.cost + " " + log.gallons);
        byte[] receipt = java.util.Base64.getDecoder().decode(log.receipt);
        // The receipt reaches the server as Base64; its first two decoded bytes are checked
        // against the JPEG start-of-image marker.
        assertEquals(0xFF, receipt[0] & 0xFF);
        assertEquals(0xD8, receipt[1] & 0xFF);

        // Resuming the drawer makes the history load again, and that is how the new purchase
        // appears.
        drawer.resume(); // back on the history once the form has closed
        // Only the end of the row is matched because its date is the save time.
        Device.waitFor("the new purchase on top", () -> list.getCount() == 3
                && row(list, 0).endsWith(" / Fuel type: DIESEL / Total cost: $61.25 / Gallons: 15.50 / Fill-up / Vehicle: Truck 12"));

        // a second log in the same run starts without the first one's receipt
        Fuel_Logging second = newLog();
        ((EditText) second.findViewById(R.id.txtFuelCost)).setText("30");
        ((EditText) second.findViewById(R.id.txtFuelGallons)).setText("7.5");
        Device.tapToolbarItem(second, "Save fuel log");
        Device.waitFor("the second log saved", second::isFinishing);
        assertEquals("Fuel log saved", ShadowToast.getTextOfLatestToast());
        // The second log lands at index 3 with no receipt, so the first log's picture does not
        // carry over into the next form.
        assertNull(server.state().company(403).fuelLogs.get(3).receipt);
    }

    @Test
    public void aLogNeedsNumericCostAndGallonsAndATimeNotInTheFuture() {
        // a device zone where it is about noon now, so that 23:59 today lies ahead
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - LocalTime.now(ZoneOffset.UTC).getHour())));
        openFuel();
        Fuel_Logging form = newLog();

        Device.tapToolbarItem(form, "Save fuel log");
        // Saving with an empty cost stops at the first check and shows a toast.
        Device.waitFor("the message", () -> "Please enter a value for the fuel cost".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) form.findViewById(R.id.txtFuelCost)).setText("20");
        ((EditText) form.findViewById(R.id.txtFuelGallons)).setText("5.x");
        Device.tapToolbarItem(form, "Save fuel log");
        // Cost 20 now passes, and the gallons text 5.x is rejected by a toast before any request
        // is made.
        Device.waitFor("the message", () -> "lease enter a valid value for the fuel cost".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) form.findViewById(R.id.txtFuelGallons)).setText("5");
        form.findViewById(R.id.btnTime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets 23:59 and confirms it, giving a log time later today, which lies in the future in
        // the zone set above.
        picker.updateTime(23, 59);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.tapToolbarItem(form, "Save fuel log");
        Device.waitFor("the message", () -> "Cannot add a log in the future".equals(ShadowToast.getTextOfLatestToast()));
        // Every rejection closes the wait dialog, and none of them sends a save request to the
        // server.
        assertFalse(form.progDialog.isShowing());
        assertNull(server.lastRequest("setGenericMethod"));
    }

    @Test
    public void offlineTheFormListsTheStoredVehiclesAndANullReplyClosesTheWait() {
        openFuel();
        Fuel_Logging online = newLog();
        // The first form stores the vehicle list on the device from its thread; waiting for that
        // thread and then running queued jobs makes sure the list is stored before the app goes
        // offline.
        Device.waitFor("the vehicle list stored on the device", () -> !online.thread.isAlive());
        Device.runJobs();
        online.finish();
        drawer.resume();
        // From here on the app does not reach the server, so the next form must take its vehicles
        // from storage.
        GlobalScope.offlineMode = true;

        Fuel_Logging form = newLog();
        assertEquals("Truck 12", ((Spinner) form.findViewById(R.id.spinner)).getSelectedItem());
        ((EditText) form.findViewById(R.id.txtFuelCost)).setText("20");
        ((EditText) form.findViewById(R.id.txtFuelGallons)).setText("5");
        Device.tapToolbarItem(form, "Save fuel log");
        // Offline, the save gets a null reply; the form reports it in a toast and closes the wait
        // dialog.
        Device.waitFor("the message", () -> "Error saving fuel log: no reply from the server".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.progDialog.isShowing());
    }

    @Test
    public void withoutPurchasesTheHistoryShowsItsEmptyState() {
        // With the server's logs cleared, the history has nothing to show.
        server.state().company(403).fuelLogs.clear();
        openFuel();
        Device.waitFor("the message", () -> "No fuel purchases.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, fuel.getView().findViewById(R.id.emptyState).getVisibility());
    }

    @Test
    public void aRowWithAVehicleShowsItsVehicleInARowViewThatShowedOneWithout() {
        // Vehicle 99 is not among the company's vehicles, so the older purchase's row hides its
        // vehicle line.
        server.state().company(403).fuelLogs.get(0).vehicleID = 99; // the older purchase's vehicle is gone
        ListView list = openFuel();
        Device.waitFor("the purchases", () -> list.getCount() == 2);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.rowScanMode).getVisibility());
        // scrolled: the list hands that row's view over to the newest purchase
        row = list.getAdapter().getView(0, row, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.rowScanMode).getVisibility());
        assertEquals("Vehicle: Truck 12", text(row, R.id.rowScanMode));
    }

    @Test
    public void aNewFormTakesTheServersVehicleAndAHistoryWithoutAPositionKeepsTheFix() {
        // Setting latitude and longitude to -1 in every reading leaves the history with odometer
        // values but no usable position.
        for (State.Reading r : server.state().company(403).vehicle(12).readings)
            r.lat = r.lng = -1; // Truck 12's history holds odometer readings only
        openFuel();
        fuel.getView().findViewById(R.id.fab).performClick();
        drawer.pause();
        // Device.started returns the form's controller instead of the activity, so the test can
        // recreate the form.
        ActivityController<Fuel_Logging> turned = Device.started(Fuel_Logging.class);
        Spinner vehicles = turned.get().findViewById(R.id.spinner);
        Device.waitFor("the vehicles", () -> vehicles.getCount() == 3 && "Truck 12".equals(vehicles.getSelectedItem()));
        // Picks whichever of the first two positions is not selected: 1 if position 0 holds the
        // default, otherwise 0.
        int other = vehicles.getSelectedItemPosition() == 0 ? 1 : 0;
        vehicles.setSelection(other);
        turned.recreate(); // the device turns and the form keeps its vehicle
        Spinner kept = turned.get().findViewById(R.id.spinner);
        // After recreation the spinner must load all three vehicles again and still point at the
        // chosen one, not the server's default.
        Device.waitFor("the chosen vehicle", () -> kept.getCount() == 3 && kept.getSelectedItemPosition() == other);
        turned.get().finish();
        drawer.resume();

        // A fresh form goes back to the server's vehicle, Truck 12, because the choice made in the
        // recreated form does not carry over.
        Fuel_Logging form = newLog();
        assertEquals("Truck 12", ((Spinner) form.findViewById(R.id.spinner)).getSelectedItem());
        form.findViewById(R.id.imgSearch).performClick();
        Device.waitFor("the vehicle's history", () -> text(form, R.id.txtOdometer).length() > 0);
        assertEquals("45180", text(form, R.id.txtOdometer));
        // With no position in the history, the location keeps the GPS fix and its address while
        // the odometer still fills.
        assertEquals("40.7128:-74.006", text(form, R.id.txtLocation));
        assertEquals("City Hall Park, New York, NY 10007", placeText(form));
    }

    @Test
    public void aGalleryReceiptThatCannotBeReadClosesTheWaitAndAReceiptGoesWithOneLogOnly() throws Exception {
        // bob's default action opens a new log with Fuel; that form stays open after a save
        RuntimeEnvironment.getApplication().getSharedPreferences("UserPreferences", 0).edit().putString("defaultAction", "fuel log").commit();
        openFuel();
        // Waits long enough for the default action to launch the form without a click.
        Device.settle(1200);
        Fuel_Logging form = Device.launched(Fuel_Logging.class);
        Spinner vehicles = form.findViewById(R.id.spinner);
        Device.waitFor("the vehicles", () -> vehicles.getCount() == 3 && vehicles.getSelectedItem() != null);
        ((EditText) form.findViewById(R.id.txtFuelCost)).setText("20");
        ((EditText) form.findViewById(R.id.txtFuelGallons)).setText("5");

        // The cache file has not been written yet, so the first pick points at a missing picture.
        File picture = new File(form.getCacheDir(), "receipt.jpg");
        pickReceipt(form, Uri.fromFile(picture)); // not there (any more)
        Device.tapToolbarItem(form, "Save fuel log");
        // The failed read is reported in a toast that names the file, and the wait dialog is
        // closed.
        Device.waitFor("the message", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("receipt.jpg"));
        assertFalse(form.progDialog.isShowing());

        try (OutputStream file = new FileOutputStream(picture)) {
            // Writes a real 64 by 48 JPEG so that the DevicePictures shadow decodes an actual
            // bitmap from the file.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, file);
        }
        pickReceipt(form, Uri.fromFile(picture));
        Device.tapToolbarItem(form, "Save fuel log");
        List<State.FuelLog> logs = server.state().company(403).fuelLogs;
        // Three logs means the two stored purchases plus this save; the form stays open, so the
        // test also waits for the wait dialog to close.
        Device.waitFor("the log saved", () -> logs.size() == 3 && !form.progDialog.isShowing());
        assertTrue(logs.get(2).receipt != null);

        ((EditText) form.findViewById(R.id.txtFuelCost)).setText("30");
        Device.tapToolbarItem(form, "Save fuel log");
        Device.waitFor("the next log saved", () -> logs.size() == 4 && !form.progDialog.isShowing());
        // The next save from the same open form has no receipt, so a picked receipt goes with one
        // log only.
        assertNull(logs.get(3).receipt);
    }

    /** The user picks this picture in the gallery as the form's receipt. */
    private static void pickReceipt(Fuel_Logging form, Uri picture) {
        Device.step();
        form.findViewById(R.id.btnReceipt).performClick();
        // POSITIVE in the receipt dialog chooses the gallery.
        Device.tapDialogButton(DialogAction.POSITIVE);
        Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // Answers the gallery request the way the platform would, with RESULT_OK and the picture's
        // Uri as data.
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
    }

    /**
     * Signs in as bob on a device with location permission, gives it a GPS fix and opens Fuel
     * (drawer position 8); returns the purchase list.
     */
    private ListView openFuel() {
        // Location permission is granted before sign-in so the app can take the fix that is set
        // two lines below.
        Device.allowLocation();
        drawer = signIn("northside", "north-2025", "bob", "bob123");
        Device.moveTo(40.7128, -74.006);
        Device.waitFor("the GPS fix", () -> GlobalScope.currentLocation != null);
        // Keeps the fragment in the fuel field for newLog and for the tests.
        fuel = openSection(drawer.get(), 8, FuelHistoryFragment.class);
        return fuel.getView().findViewById(R.id.scanList);
    }

    /** Opens a new fuel log from the history's add button and waits for its vehicle list. */
    private Fuel_Logging newLog() {
        fuel.getView().findViewById(R.id.fab).performClick();
        drawer.pause(); // covered by the form
        Fuel_Logging form = Device.launched(Fuel_Logging.class);
        Spinner vehicles = form.findViewById(R.id.spinner);
        // The form has loaded once its spinner holds all three vehicles and one of them is
        // selected.
        Device.waitFor("the vehicles", () -> vehicles.getCount() == 3 && vehicles.getSelectedItem() != null);
        return form;
    }

    private static String row(ListView list, int position) {
        // Builds a fresh view with no view to reuse, so the texts come only from this position.
        View row = list.getAdapter().getView(position, null, list);
        StringBuilder shown = new StringBuilder(text(row, R.id.rowDate));
        for (int id : new int[]{R.id.rowAsset, R.id.rowAddress, R.id.rowGallon, R.id.rowStatus, R.id.rowScanMode})
            shown.append(" / ").append(text(row, id));
        return shown.toString();
    }

    private static String placeText(Fuel_Logging form) {
        // The autocomplete fragment's root view is a TextView that shows the resolved address.
        return ((TextView) form.getFragmentManager().findFragmentById(R.id.place_autocomplete_fragment).getView()).getText().toString();
    }

    /** The device's geocoder service: the addresses it knows, found by position. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Each entry matches a position the tests use: the GPS fix and the history reading.
         */
        private static final List<Address> KNOWN = Arrays.asList(
                address(40.7128, -74.006, "City Hall Park", "New York, NY 10007"),
                address(40.73, -73.99, "Union Square", "New York, NY 10003"));

        @Implementation
        protected static boolean isPresent() {
            // Makes Geocoder.isPresent() report a geocoder, whatever the test runtime would answer
            // otherwise.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int maxResults) {
            List<Address> found = new ArrayList<>();
            for (Address a : KNOWN)
                if (found.size() < maxResults && Math.abs(a.getLatitude() - lat) < 0.001 && Math.abs(a.getLongitude() - lng) < 0.001)
                    found.add(a);
            return found;
        }

        private static Address address(double lat, double lng, String... lines) {
            // Address lines are set in order from index 0, so the street comes first and the city
            // line second.
            Address a = new Address(Locale.US);
            a.setLatitude(lat);
            a.setLongitude(lng);
            for (int i = 0; i < lines.length; i++)
                a.setAddressLine(i, lines[i]);
            return a;
        }
    }

    /** The device loads a picture from its Uri, as the platform does (Robolectric gives a blank one). */
    @Implements(MediaStore.Images.Media.class)
    public static class DevicePictures {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri picture) throws IOException {
            // Reads the bytes through the resolver, so a file Uri gives the real picture, and a
            // missing file makes openInputStream throw; try-with-resources closes the stream.
            try (InputStream in = resolver.openInputStream(picture)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }
}
