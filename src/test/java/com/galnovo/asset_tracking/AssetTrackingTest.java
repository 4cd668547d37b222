/*
 * Drives the asset-tracking screens end to end under Robolectric, the way a user would: set up a
 * device with or without camera and NFC and with chosen permissions, sign in, open the asset home
 * from the drawer, then scan, tap tags, pick actions and answer dialogs. Each test checks the
 * result in three places: the views the screens show, the scan records kept in the "my_scans"
 * array, and the requests and state the server holds for company 403. device must run first in
 * every test, because it ends by starting the application. The scan, tap and answer helpers replay
 * what the system would hand back to an activity. A scan record is a ±-separated string of time,
 * asset, latitude, longitude, an empty field, status (saved or sent), mode, action and user.
 */
package com.galnovo.asset_tracking;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Device.text;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.barcodescan.LiveBarcodeScanningActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import insight.streeteagle.utility.DrawerActivity;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.Map_Screen;
import insight.streeteagle.utility.R;
import standin.server.State;
import testsupport.AppTest;
import testsupport.Device;

/** Asset tracking (jobs C1-C6) through the real screens against the stand-in server. */
public class AssetTrackingTest extends AppTest {

    /** A scan time as the app writes it: MM/dd/yyyy hh:mm AM/PM, GMT. */
    private static final String TIME = "\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d [AP]M";

    @Test
    public void c1_assetHomeListsRecentScansAndOpensTheScannerAndTheMap() throws Exception {
        // A camera and no NFC, so the barcode scanner is the lookup path this test exercises.
        device(true, false, CAMERA);
        // Seeded before sign-in so the asset home finds them on its first load; two online scans
        // and one offline scan let the tab filter be checked.
        GlobalScope.saveArray(new String[]{
                "03/07/2025 02:05 PM±Pallet 7±40.7128±-74.006±±sent±online±Delivery±bob",
                "03/07/2025 03:10 PM±A101±0.0±0.0±±sent±offline±Refuel±bob",
                "03/07/2025 04:00 PM±Cone set±40.7411±-73.9897±±sent±online±Inspect±bob"}, "my_scans", app);
        DrawerActivity drawer = signIn("northside", "north-2025", "bob", "bob123").get();
        HistoryFragment home = assetHome(drawer);

        // The online tab shows only online-mode scans, newest first: 04:00 PM comes before 02:05
        // PM, and the 03:10 PM offline scan is left out.
        assertEquals(List.of("03/07/2025 04:00 PM|Scanned ID: Cone set|Scan Status: sent|Scan Mode: online|Inspect by bob",
                "03/07/2025 02:05 PM|Scanned ID: Pallet 7|Scan Status: sent|Scan Mode: online|Delivery by bob"), rows(home));
        home.getView().findViewById(R.id.offline_scan_tab).performClick();
        assertEquals(List.of("03/07/2025 03:10 PM|Scanned ID: A101|Scan Status: sent|Scan Mode: offline|Refuel by bob"), rows(home));

        // The floating button leads to the lookup screen, and the drawer's map item leads to the
        // asset map.
        home.getView().findViewById(R.id.fab).performClick();
        Device.launched(Lookup_Activity.class);
        shadowOf(drawer).clickMenuItem(R.id.scan_asset_map);
        Device.launched(Map_Screen.class);
    }

    @Test
    public void c2_anAssetIdTypedIntoTheScannerOpensTheAsset() throws Exception {
        device(true, false, CAMERA);
        HistoryFragment home = assetHome(signIn("northside", "north-2025", "bob", "bob123").get());
        home.getView().findViewById(R.id.fab).performClick();
        // The code is typed into the scanner screen and handed back to the lookup screen, as a
        // real barcode read would be.
        scan(Device.launched(Lookup_Activity.class), "4006381333931");

        Asset_Screen asset = Device.launched(Asset_Screen.class);
        // The scanned code reaches the server unchanged as assetID.
        assertEquals("4006381333931", server.lastRequest("retrieveAsset").get("assetID"));
        assertEquals("Ladder 2", text(asset, R.id.assetName));
        assertEquals("Last Scanned By: (none)", text(asset, R.id.lastDriver));
        Spinner actions = asset.findViewById(R.id.serviceSpinner);
        // Two entries, with the first offered action at position 1.
        assertEquals(2, actions.getCount());
        assertEquals("Delivery", actions.getItemAtPosition(1));
    }

    @Test
    public void c2_anNfcTagOpensTheAsset() throws Exception {
        // No camera but NFC present, so the lookup waits for a tag. started gives the controller
        // that tap needs in order to pause and resume the activity.
        device(false, true, CAMERA);
        HistoryFragment home = assetHome(signIn("northside", "north-2025", "bob", "bob123").get());
        home.getView().findViewById(R.id.fab).performClick();
        tap(Device.started(Lookup_Activity.class), "TAG2001");

        Asset_Screen asset = Device.launched(Asset_Screen.class);
        assertEquals("TAG2001", server.lastRequest("retrieveAsset").get("assetID"));
        assertEquals("Cone set", text(asset, R.id.assetName));
    }

    /** C2 offline from the stored asset names, C3 a scan kept while offline and sent once online. */
    @Test
    public void c2c3_offlineTheAssetIsFoundFromStoredNamesAndItsScanIsSentOnceOnline() throws Exception {
        device(true, false, CAMERA);
        DrawerActivity drawer = signIn("northside", "north-2025", "bob", "bob123").get();
        // While online, the asset home fetches the company's asset list and stores it; offline
        // lookups later resolve names from that stored list.
        assetHome(drawer);   // online: the asset list is loaded and stored
        Device.waitFor("the asset list", () -> GlobalScope.assetList != null && GlobalScope.assetList.size() == 4);

        // Losing the network alone does not switch modes. Choosing drawer item 9 makes the app
        // check connectivity again and set offlineMode.
        network(false);
        tapDrawerItem(drawer, 9);
        Device.waitFor("offline", () -> GlobalScope.offlineMode);
        assetHome(drawer).getView().findViewById(R.id.fab).performClick();
        scan(Device.launched(Lookup_Activity.class), "A101");
        Asset_Screen asset = Device.launched(Asset_Screen.class);
        assertEquals("Generator 3", text(asset, R.id.assetName));
        // Offline, the action button saves locally instead of sending.
        assertEquals("SAVE", text(asset, R.id.btnAction));
        choose(asset, "Refuel");
        asset.findViewById(R.id.btnAction).performClick();
        // No location permission was granted, and the kept record has 0.0 for both coordinates,
        // status saved and mode offline.
        assertTrue(stored()[0].matches(TIME + "±A101±0\\.0±0\\.0±±saved±offline±Refuel±bob"));
        // Nothing may reach the server while offline.
        assertNull(server.lastRequest("saveAssetAction"));

        // After the save, the drawer activity is on top again.
        drawer = Device.launched(DrawerActivity.class);
        network(true);
        // Back online, drawer item 9 clears offlineMode, and the next asset home load sends the
        // saved scans.
        tapDrawerItem(drawer, 9);
        Device.waitFor("online", () -> !GlobalScope.offlineMode);
        HistoryFragment home = assetHome(drawer);
        State.AssetAction sent = lastAction("A101");
        assertEquals("Refuel", sent.action);
        // The server receives the scan mode, "offline", in its notes field.
        assertEquals("offline", sent.notes);
        assertEquals(2, sent.driverID);
        // Sending rewrites only the status field of the stored record, from saved to sent.
        assertTrue(stored()[0].matches(TIME + "±A101±0\\.0±0\\.0±±sent±offline±Refuel±bob"));
        home.getView().findViewById(R.id.offline_scan_tab).performClick();
        assertTrue(rows(home).get(0).endsWith("Scanned ID: A101|Scan Status: sent|Scan Mode: offline|Refuel by bob"));
    }

    @Test
    public void c3_anActionWithNotesAndPositionIsStoredByTheServerAndListedAtHome() throws Exception {
        // The location permission is granted, so the position set by moveTo is what the action
        // carries.
        device(true, false, CAMERA, ACCESS_FINE_LOCATION);
        DrawerActivity drawer = signIn("northside", "north-2025", "bob", "bob123").get();
        Device.moveTo(40.75, -73.99);
        Asset_Screen asset = openAsset(drawer, "A100");
        choose(asset, "Service");
        ((EditText) asset.findViewById(R.id.notesField)).setText("Straps replaced");
        asset.findViewById(R.id.btnAction).performClick();

        State.AssetAction act = lastAction("A100");
        assertEquals("Service", act.action);
        assertEquals("Straps replaced", act.notes);
        assertEquals(40.75, act.lat, 1e-9);
        assertEquals(-73.99, act.lon, 1e-9);
        assertEquals("Truck 12", asset("A100").lastVehicle);
        HistoryFragment home = assetHome(Device.launched(DrawerActivity.class));
        // An online scan stores the asset's name, Pallet 7, rather than the scanned ID A100,
        // unlike the offline record above.
        assertTrue(stored()[0].matches(TIME + "±Pallet 7±40\\.75±-73\\.99±±sent±online±Service±bob"));
        assertTrue(rows(home).get(0).endsWith("Scanned ID: Pallet 7|Scan Status: sent|Scan Mode: online|Service by bob"));
    }

    @Test
    public void c4_anAdminRenamesTheAsset() throws Exception {
        device(true, false, CAMERA);
        Asset_Screen asset = openAsset(signIn("northside", "north-2025", "bob", "bob123").get(), "A101");
        asset.findViewById(R.id.btnEditName).performClick();
        // The rename dialog's custom view is the text field the new name goes into.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView()).setText("Generator 3B");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        assertEquals("Success: asset renamed", ShadowToast.getTextOfLatestToast());
        // The rename shows at once on the screen and is also stored in the server's asset.
        assertEquals("Generator 3B", text(asset, R.id.assetName));
        assertEquals("Generator 3B", asset("A101").assetName);
    }

    @Test
    public void c5_theScanPositionMovedOnTheMapIsTheOneRecorded() throws Exception {
        device(true, false, CAMERA, ACCESS_FINE_LOCATION);
        DrawerActivity drawer = signIn("northside", "north-2025", "bob", "bob123").get();
        Device.moveTo(40.7128, -74.006);
        Asset_Screen asset = openAsset(drawer, "A100");
        asset.findViewById(R.id.buttPreview).performClick();
        Preview_Screen preview = Device.launched(Preview_Screen.class);
        // Lets the preview load its map before its labels and map are read.
        Device.step();
        assertEquals("A100", text(preview, R.id.ScannedID));
        assertEquals("Scan By: bob", text(preview, R.id.ScannedBy));

        // One marker at the dropped spot is handed to both drag callbacks, as the map does at the
        // start and end of a drag.
        Marker dropped = new Marker(new MarkerOptions().position(new LatLng(40.72, -74.01)).draggable(true));
        preview.onMarkerDragStart(dropped);
        preview.onMarkerDragEnd(dropped);
        // Ending the drag moves the map camera to the marker's new position.
        assertEquals(40.72, map(preview).getCameraPosition().target.latitude, 1e-9);
        preview.findViewById(R.id.btnSave).performClick();
        // Saving closes the preview, so the next action is sent from the asset screen.
        assertTrue(preview.isFinishing());
        asset.findViewById(R.id.btnAction).performClick();

        State.AssetAction act = lastAction("A100");
        // The recorded action uses the dragged position (40.72, -74.01), not the device position
        // (40.7128, -74.006).
        assertEquals(40.72, act.lat, 1e-9);
        assertEquals(-74.01, act.lon, 1e-9);
        assertEquals(40.72, asset("A100").latitude, 1e-9);
    }

    /** Without a location permission too (#36); the markers come from GetAVLSdata (#37). */
    @Test
    public void c6_theAssetMapShowsTheAssetsOfTheCompany() throws Exception {
        // Only the camera is granted, so the map has to work without a location permission.
        device(true, false, CAMERA);
        DrawerActivity drawer = signIn("northside", "north-2025", "bob", "bob123").get();
        assetHome(drawer);
        shadowOf(drawer).clickMenuItem(R.id.scan_asset_map);
        Map_Screen map = Device.launched(Map_Screen.class);
        Spinner assets = map.findViewById(R.id.spinner_nav);
        // Five entries means the "All Assets" entry plus the company's four assets, so the wait
        // ends once the markers have loaded.
        Device.waitFor("the asset markers", () -> assets.getCount() == 5);

        List<Object> names = new ArrayList<>();
        for (int i = 0; i < assets.getCount(); i++)
            names.add(assets.getItemAtPosition(i));
        assertEquals(List.of("All Assets", "Pallet 7", "Generator 3", "Cone set", "Ladder 2"), names);
        // The map asks the server for the same company whose assets the helpers read.
        assertEquals("403", server.lastRequest("getLatestAsset").get("custID"));
    }

    // ------------------------------------------------------------------ rules

    /** Saved scans are sent once, with their action; one the server refuses stays saved and is sent later. */
    @Test
    public void savedScansAreSentOnceWithTheirActionAndRefusedOnesAreKept() throws Exception {
        device(true, false, CAMERA);
        // The second record has no user field; once sent, it is stored with the signed-in user's
        // name added.
        GlobalScope.saveArray(new String[]{
                "03/07/2025 02:05 PM±A101±40.73±-73.98±±saved±offline±Refuel±bob",     // as Asset_Screen saves it
                "03/07/2025 02:06 PM±TAG2001±40.74±-73.99±±saved±offline±Pick-Up",     // as Preview_Screen saves it
                "03/07/2025 02:07 PM±Q1±0.0±0.0±±saved±offline±Service±bob"}, "my_scans", app);
        DrawerActivity drawer = signIn("northside", "north-2025", "bob", "bob123").get();
        assetHome(drawer);

        // Loading the asset home sends every saved scan, keeps its action and updates the asset's
        // position on the server.
        assertEquals("Refuel", lastAction("A101").action);
        assertEquals(40.73, asset("A101").latitude, 1e-9);
        assertEquals("Pick-Up", lastAction("TAG2001").action);
        // Q1 was sent, but it is not one of the company's assets, so the server refuses it and its
        // record stays saved.
        assertEquals("Q1", server.lastRequest("saveAssetAction").get("assetID"));
        assertEquals(List.of(
                "03/07/2025 02:05 PM±A101±40.73±-73.98±±sent±offline±Refuel±bob",
                "03/07/2025 02:06 PM±TAG2001±40.74±-73.99±±sent±offline±Pick-Up±bob",
                "03/07/2025 02:07 PM±Q1±0.0±0.0±±saved±offline±Service±bob"), List.of(stored()));

        // Action count before the second load, to prove that already-sent scans are not sent
        // again.
        int sent = asset("A101").actions.size();
        State.Asset q1 = new State.Asset();
        q1.assetID = "Q1";
        q1.assetName = "Trailer 1";
        // Q1 now exists on the server, so its saved scan will be accepted on the next load.
        server.state().company(403).assets.add(q1);
        tapDrawerItem(drawer, 9);
        assetHome(drawer);
        // A101 was already marked sent, so reloading adds no action to it.
        assertEquals(sent, asset("A101").actions.size());
        assertEquals("Service", lastAction("Q1").action);
        // Only the third record changes: its status goes from saved to sent.
        assertEquals("03/07/2025 02:07 PM±Q1±0.0±0.0±±sent±offline±Service±bob", stored()[2]);
    }

    @Test
    public void anUnknownAssetAnUnauthorisedRenameAndARefusedActionLeaveNothingBehind() throws Exception {
        device(true, false, CAMERA);
        // A different user signs in, one who is not allowed to rename.
        HistoryFragment home = assetHome(signIn("northside", "north-2025", "amy", "amy123").get());
        home.getView().findViewById(R.id.fab).performClick();
        Lookup_Activity lookup = Device.launched(Lookup_Activity.class);
        scan(lookup, "ZZ-404");
        assertEquals("Asset not found", ShadowToast.getTextOfLatestToast());
        // An unknown code shows a toast and leaves the lookup open for another try.
        assertFalse(lookup.isFinishing());

        // The scan button opens the scanner again for a second code.
        lookup.findViewById(R.id.btnScan).performClick();
        scan(lookup, "A100");
        Asset_Screen asset = Device.launched(Asset_Screen.class);
        assertFalse(asset.findViewById(R.id.btnEditName).isEnabled());
        // The asset is removed from the server after the screen has loaded it, so the action
        // request is refused.
        server.state().company(403).assets.remove(asset("A100"));
        asset.findViewById(R.id.btnAction).performClick();
        assertNotNull(server.lastRequest("saveAssetAction"));
        // After a refused action the screen stays open and no scan record is kept.
        assertFalse(asset.isFinishing());
        assertEquals(0, stored().length);
    }

    @Test
    public void aDeviceThatCanScanNeitherBarcodesNorTagsHasTheScanButtonOff() throws Exception {
        device(false, false, CAMERA);
        // With neither a camera nor NFC there is no way to scan, so the button is disabled.
        assertFalse(assetHome(signIn("northside", "north-2025", "bob", "bob123").get()).getView().findViewById(R.id.fab).isEnabled());
    }

    /** A camera refusal at the asset home is asked again, and the grant then opens the lookup (#39). */
    @Test
    public void aRefusedCameraIsAskedForAgainAndTheGrantOpensTheLookup() throws Exception {
        // Only READ_MEDIA_IMAGES is granted, so every camera request has to be answered.
        device(true, false, READ_MEDIA_IMAGES);
        DrawerActivity drawer = signIn("northside", "north-2025", "bob", "bob123").get();
        // The system reports that a rationale should be shown, as it does after a first refusal.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        answer(drawer, PackageManager.PERMISSION_DENIED);   // the camera asked for at the start
        assetHome(drawer).getView().findViewById(R.id.fab).performClick();
        // The second camera request, made by the scan button, is refused as well.
        answer(drawer, PackageManager.PERMISSION_DENIED);
        // The grant is recorded before the answer arrives, so any permission check in the callback
        // sees it.
        shadowOf(app).grantPermissions(CAMERA);
        answer(drawer, PackageManager.PERMISSION_GRANTED);
        Device.launched(Lookup_Activity.class);
    }

    /** The lookup method chosen in Settings is used (#11), and a tag is still read after an unknown one. */
    @Test
    public void theNfcChoiceFromSettingsIsUsedAndASecondTagIsRead() throws Exception {
        device(true, true, CAMERA);
        // NFC hardware exists and is switched on, so the lookup can turn on tag dispatch.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        DrawerActivity drawer = signIn("northside", "north-2025", "bob", "bob123").get();
        // "NFC Tag" chosen in Settings, stored as Settings_Activity stores it
        app.getSharedPreferences("UserPreferences", 0).edit().putString("defaultLookup", "nfc tag").commit();
        assetHome(drawer).getView().findViewById(R.id.fab).performClick();
        ActivityController<Lookup_Activity> lookup = Device.started(Lookup_Activity.class);
        // With the NFC choice stored, the lookup shows its blank frame and waits for a tag instead
        // of offering a chooser.
        assertEquals(View.VISIBLE, lookup.get().findViewById(R.id.blankFrame).getVisibility());   // no chooser: waits for a tag
        tap(lookup, "ZZ-404");
        // An unknown tag leaves dispatch on, so the next tag is still read.
        assertEquals("Asset not found", ShadowToast.getTextOfLatestToast());
        tap(lookup, "TAG2001");
        assertEquals("Cone set", text(Device.launched(Asset_Screen.class), R.id.assetName));
    }

    /** The older asset home: saved scans offered for sending; a view made again keeps one receiver (#22). */
    @Test
    public void theAssetFragmentSendsTheSavedScansAndKeepsOneReceiverPerView() throws Exception {
        device(true, false, CAMERA);
        GlobalScope.saveArray(new String[]{"03/07/2025 02:05 PM±A101±40.73±-73.98±±saved±offline±Refuel±bob"}, "my_scans", app);
        DrawerActivity drawer = signIn("northside", "north-2025", "bob", "bob123").get();
        assetFragment(drawer);
        // The fragment offers to send the one saved scan, and the positive button sends it.
        Device.tapDialogButton(DialogAction.POSITIVE);   // "1 scan!": SEND
        assertEquals("Refuel", lastAction("A101").action);
        assertEquals("03/07/2025 02:05 PM±A101±40.73±-73.98±±sent±offline±Refuel±bob", stored()[0]);

        FragmentManager fragments = drawer.getSupportFragmentManager();
        // Replacing the fragment and popping the back stack destroys the asset fragment's view and
        // makes it again.
        fragments.beginTransaction().replace(R.id.content_frame, new Fragment()).addToBackStack(null).commit();
        fragments.executePendingTransactions();
        fragments.popBackStackImmediate();   // back: the asset home's view is made again
        // Receivers are matched by the fragment that encloses their class; exactly one must remain
        // after the view was made again.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.getBroadcastReceiver().getClass().getEnclosingClass() == Asset_Fragment.class).count());
    }

    /** Scan history: the rows checked, in a filtered list too, are the ones deleted and sent (#22). */
    @Test
    public void theScanHistoryDeletesAndSendsTheRowsChecked() throws Exception {
        device(true, false, CAMERA);
        String a101 = "03/07/2025 02:05 PM±A101±40.73±-73.98±±saved±offline±Refuel±bob";
        String pallet = "03/07/2025 03:10 PM±Pallet 7±40.7128±-74.006±±sent±online±Delivery±bob";
        String cones = "03/07/2025 04:00 PM±TAG2001±40.7411±-73.9897±±sent±offline±Pick-Up±bob";
        String ladder = "03/07/2025 05:00 PM±Ladder 2±0.0±0.0±±sent±online±Inspect±bob";
        GlobalScope.saveArray(new String[]{a101, pallet, cones, ladder}, "my_scans", app);
        Asset_Fragment home = assetFragment(signIn("northside", "north-2025", "bob", "bob123").get());
        // The negative button leaves the saved scan unsent for the history screen.
        Device.tapDialogButton(DialogAction.NEGATIVE);   // "1 scan!": not now
        home.getView().findViewById(R.id.btnHistory).performClick();
        Asset_History history = Device.launched(Asset_History.class);
        ListView list = history.findViewById(R.id.scanList);

        // The filter shows only the offline scans, newest first: TAG2001 at row 0, then A101.
        history.findViewById(R.id.buttFilter).performClick();   // offline scans: TAG2001, A101
        check(list, 0);
        history.findViewById(R.id.buttDelete).performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Confirming deletes the checked TAG2001 row from the stored array and closes the dialog.
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(confirm.isShowing());
        assertEquals(Set.of(a101, pallet, ladder), Set.of(stored()));

        // After the delete the list shows all scans again, newest first, so row 1 is Pallet 7.
        check(list, 1);   // all scans again: Ladder 2, Pallet 7, A101
        history.findViewById(R.id.buttDelete).performClick();
        Device.tapDialogButton(DialogAction.POSITIVE);
        assertEquals(Set.of(a101, ladder), Set.of(stored()));

        // Offline scans again; only A101 is left at row 0.
        history.findViewById(R.id.buttFilter).performClick();   // offline scans: A101
        check(list, 0);
        history.findViewById(R.id.buttSend).performClick();
        assertEquals("Refuel", lastAction("A101").action);
        // Sending the checked row posts its action and turns its status to sent; Ladder 2 is
        // untouched.
        assertEquals(Set.of(a101.replace("±saved", "±sent"), ladder), Set.of(stored()));
    }

    /** Edit mode with the barcode remembered: back from the scanner, the rename dialog stays on top (#22). */
    @Test
    public void aCodeScannedForARenameDoesNotOpenTheScannerAgain() throws Exception {
        device(true, false, CAMERA);
        DrawerActivity drawer = signIn("northside", "north-2025", "bob", "bob123").get();
        // Barcode lookup with scanServiceMode off: a scanned code leads to the rename dialog
        // instead of the asset screen.
        app.getSharedPreferences("UserPreferences", 0).edit().putString("defaultLookup", "Barcode")
                .putBoolean("scanServiceMode", false).commit();
        assetHome(drawer).getView().findViewById(R.id.fab).performClick();
        ActivityController<Lookup_Activity> lookup = Device.started(Lookup_Activity.class);
        // Paused as it would be while the scanner is on top, so the result arrives before
        // onResume.
        lookup.pause();   // the scanner is on top
        scan(lookup.get(), "A101");
        MaterialDialog rename = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Asset Name", rename.getTitleView().getText().toString());
        // Resuming must not start the scanner again over the rename dialog.
        lookup.resume();
        Device.step();
        assertTrue(rename.isShowing());
        // Drains every recorded activity start and requires that none of them is addressed to the
        // scanner.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
            assertFalse(Device.addressedTo(LiveBarcodeScanningActivity.class).test(started));
    }

    // ------------------------------------------------------------------ helpers

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Network info saved when network(false) removes it, so network(true) can restore it; calling
     * network(true) first would set no network.
     */
    private NetworkInfo connected;

    /** The device the app starts on: with or without a camera and NFC, these permissions granted. */
    private void device(boolean camera, boolean nfc, String... granted) throws Exception {
        // Camera and NFC are declared as system features before the app starts, so its feature
        // checks see this device.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, camera);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, nfc);
        // Makes the NFC adapter lookup reflect whether the device has NFC.
        ShadowNfcAdapter.setNfcHardwareExists(nfc);
        // Robolectric made the application's NfcManager before the test gave the device its NFC.
        Field services = app.getBaseContext().getClass().getDeclaredField("mServiceCache");
        services.setAccessible(true);
        Object[] cache = (Object[]) services.get(app.getBaseContext());
        for (int i = 0; i < cache.length; i++)
            if (cache[i] instanceof NfcManager)
                cache[i] = null;
        // Permissions are granted before the application starts, so any check made at start-up
        // sees them.
        shadowOf(app).grantPermissions(granted);
        // The application starts last, after the device is fully set up.
        appOnCreate();
    }

    /** Drawer position 1. */
    private static HistoryFragment assetHome(DrawerActivity drawer) {
        // Opens drawer position 1 and returns its fragment as a HistoryFragment.
        return openSection(drawer, 1, HistoryFragment.class);
    }

    /** The older asset home (Asset_Fragment), shown in the drawer's place for sections. */
    private static Asset_Fragment assetFragment(DrawerActivity drawer) {
        Asset_Fragment home = Asset_Fragment.newInstance();
        // commitNow adds the fragment at once, so its view exists on return.
        drawer.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, home).commitNow();
        Device.step();
        return home;
    }

    /** Taps the row, which checks or unchecks it. */
    private static void check(ListView list, int position) {
        // The row's own view is passed in and its position doubles as the item ID, as a real tap
        // on it would report.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Device.step();
    }

    private Asset_Screen openAsset(DrawerActivity drawer, String code) {
        // Passes through the asset home's scan button and the lookup screen to the asset screen,
        // as a user would.
        assetHome(drawer).getView().findViewById(R.id.fab).performClick();
        scan(Device.launched(Lookup_Activity.class), code);
        return Device.launched(Asset_Screen.class);
    }

    /** The user types the code into the scanner, which hands it back to the lookup screen. */
    private static void scan(Lookup_Activity lookup, String code) {
        LiveBarcodeScanningActivity scanner = Device.launched(LiveBarcodeScanningActivity.class);
        // The scanner's first content view is a form: child 0 is the code field and child 1 is the
        // button that returns the code.
        ViewGroup form = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(code);
        form.getChildAt(1).performClick();
        // The scanner's result is delivered to the lookup as the result of the scanner intent it
        // started.
        shadowOf(lookup).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /**
     * A tag holding this text is held to the phone: the NFC service hands it, as foreground dispatch
     * does, to the activity that has dispatch on (pause, new intent, resume).
     */
    private void tap(ActivityController<Lookup_Activity> lookup, String text) throws Exception {
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(app));
        // Checks that the lookup turned on foreground dispatch before a tag is delivered to it.
        assertSame("NFC dispatch on", lookup.get(), nfc.getEnabledActivity());
        Field on = ShadowNfcAdapter.class.getDeclaredField("enabledActivity");
        on.setAccessible(true);
        // Cleared so the assertion on the next tap only passes if the lookup enabled dispatch
        // again after this pause.
        on.set(nfc, null);   // the pause below ends dispatch; only an enable after it counts

        // The tag holds one NDEF text record with the given text, also passed as the intent's NDEF
        // messages.
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", text));
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        // The Ndef extras describe a readable and writable tag, so Ndef.get can build a technology
        // object from it.
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 144);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE : method.getReturnType() == int.class ? 0 : null);
        Tag tag = new Tag(new byte[]{4, 1, 2, 3}, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 1, 0L, service);
        // Built from the intent the lookup gave its dispatch PendingIntent, so it reaches the same
        // activity with the tag extras added.
        Intent intent = new Intent(shadowOf(nfc.getIntent()).getSavedIntent()).setAction(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, tag.getId())
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
        // Foreground dispatch delivers a tag as a new intent between pause and resume.
        lookup.pause().newIntent(intent).resume();
        Device.step();
    }

    /** The user answers the permission dialog the app opened last; the system hands the answer back. */
    private static void answer(Activity activity, int result) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Every permission in the last request gets the same answer.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        // The activity's private entry point for permission results is called with the extras the
        // system fills in, so the app's onRequestPermissionsResult runs as usual.
        Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
        dispatch.setAccessible(true);
        dispatch.invoke(activity, request.requestCode, new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        Device.step();
    }

    private static void choose(Asset_Screen asset, String action) {
        // Selects the entry equal to action; if none matches, the selection stays as it was, and
        // if several match, the last one wins.
        Spinner actions = asset.findViewById(R.id.serviceSpinner);
        for (int i = 0; i < actions.getCount(); i++)
            if (action.equals(actions.getItemAtPosition(i)))
                actions.setSelection(i);
        Device.step();
    }

    private void network(boolean up) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        if (!up)
            connected = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(up ? connected : null);
    }

    /** Each row the list shows: date|asset|status|mode|action. */
    private static List<String> rows(HistoryFragment home) {
        ListView list = home.getView().findViewById(R.id.scanList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A fresh row view for each position (no view to reuse), read label by label into one
            // line joined with |.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.rowDate) + "|" + text(row, R.id.rowAsset) + "|" + text(row, R.id.rowStatus)
                    + "|" + text(row, R.id.rowScanMode) + "|" + text(row, R.id.rowAction));
        }
        return rows;
    }

    private String[] stored() {
        // The scan records as the app last stored them under "my_scans".
        return GlobalScope.loadArray("my_scans", app);
    }

    private State.Asset asset(String id) {
        return server.state().company(403).asset(id);
    }

    private State.AssetAction lastAction(String id) {
        List<State.AssetAction> actions = asset(id).actions;
        // The newest action recorded for the asset, or null if there is none.
        return actions.isEmpty() ? null : actions.get(actions.size() - 1);
    }

    private static GoogleMap map(Preview_Screen preview) throws Exception {
        // Reads the preview's private mapView field to inspect the map camera.
        Field map = Preview_Screen.class.getDeclaredField("mapView");
        map.setAccessible(true);
        return (GoogleMap) map.get(preview);
    }
}
