/*
 * Drives a signed-in drawer under Robolectric to check which positions open which section, which
 * are refused for permission or while offline, and how logout, Settings and Help behave. Each test
 * signs in through the real screens with AppTest.signIn, taps positions with tapDrawerItem and
 * reads the fragment in the content frame with shown(). The offline test switches the server check
 * with Device.unreachable and puts the saved ws.check value back in a finally block. The private
 * choose and listIn helpers open a Settings popup menu and find its ListView by walking the view
 * tree.
 */
package insight.streeteagle.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.barcodescan.LiveBarcodeScanningActivity;
import com.galnovo.asset_tracking.HistoryFragment;
import com.galnovo.asset_tracking.Lookup_Activity;
import com.galnovo.custom_forms.Custom_Form;
import com.galnovo.custom_forms.FormHistoryFragment;
import com.galnovo.debug.FileAccess;
import com.galnovo.driver_portal.Driver_Portal_Fragment;
import com.galnovo.dynamic_dispatch.Dispatch_Job_Fragment;
import com.galnovo.dynamic_dispatch.MessageChatFragment;
import com.galnovo.fuel.FuelHistoryFragment;
import com.galnovo.maintenance.Maintenance_Fragment;
import com.galnovo.mobile_timeclock.Status_Fragment;
import com.galnovo.object.ServiceLabel;
import com.galnovo.push_to_talk.Ptt_Fragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTest;
import testsupport.Device;

/** Jobs A5-A8: the drawer's positions, logout, Settings and Help. */
public class DrawerTest extends AppTest {
    /**
     * The toast text expected after tapping a position the worker has no permission for.
     */
    private static final String NO_PERMISSION = "You do not have permission to access this section";

    @Test
    public void eachDrawerPositionChecksTheWorkersPermission() {
        // The service labels are loaded during sign-in, so they can be checked before any tap.
        DrawerActivity drawer = signIn("northside", "north-2025", "carl", "carl123").get();
        List<String> labels = new ArrayList<>();
        for (ServiceLabel label : GlobalScope.serviceLabels)
            labels.add(label.getName());
        assertEquals(Arrays.asList("Gate code", "Fragile", "Call first"), labels);

        // Each refused tap must leave the time clock in place: a refusal never swaps the section.
        for (int position : new int[]{1, 5, 6, 7, 8}) {
            tapDrawerItem(drawer, position);
            assertEquals("position " + position, NO_PERMISSION, ShadowToast.getTextOfLatestToast());
            assertTrue(shown(drawer) instanceof Status_Fragment);
        }
        // Indexed by drawer position. Nulls mark positions not opened in this loop. Index 0 is
        // null, so the assertion below expects Status_Fragment there through the ternary.
        Class<?>[] opened = {null, null, FormHistoryFragment.class, Dispatch_Job_Fragment.class, MessageChatFragment.class,
                null, null, null, null, Settings_Activity.class, HelpFragment.class};
        // Position 0 comes last, so the loop ends by going back from Help to the time clock.
        for (int position : new int[]{2, 3, 4, 9, 10, 0}) {
            tapDrawerItem(drawer, position);
            assertEquals("position " + position, position == 0 ? Status_Fragment.class : opened[position], shown(drawer).getClass());
        }
    }

    @Test
    public void withAllPermissionsEverySectionOpensButDispatchAndMyScoreNotOffline() {
        DrawerActivity drawer = signIn("northside", "north-2025", "bob", "bob123").get();
        // Indexed by position minus one: position 1 reads index 0 (HistoryFragment) and position 8
        // reads index 7 (FuelHistoryFragment).
        Class<?>[] opened = {HistoryFragment.class, null, null, null, Maintenance_Fragment.class, null, Driver_Portal_Fragment.class, FuelHistoryFragment.class};
        for (int position : new int[]{1, 5, 7, 8}) {
            tapDrawerItem(drawer, position);
            assertEquals("position " + position, opened[position - 1], shown(drawer).getClass());
        }
        // bob is still refused at position 6.
        tapDrawerItem(drawer, 6);
        assertEquals(NO_PERMISSION, ShadowToast.getTextOfLatestToast());

        // The saved ws.check value is restored in finally, so the following tests reach the server
        // again.
        String check = Device.unreachable();
        try {
            // Forms opens while the server is unreachable, and the wait below expects the app to
            // turn offlineMode on.
            tapDrawerItem(drawer, 2);
            Device.waitFor("the app to see it is offline", () -> GlobalScope.offlineMode);
            tapDrawerItem(drawer, 3);
            assertEquals("Cannot access Dispatch while offline", ShadowToast.getTextOfLatestToast());
            tapDrawerItem(drawer, 7);
            assertEquals("Cannot access MyScore while offline", ShadowToast.getTextOfLatestToast());
            // Neither offline refusal replaces the Forms section shown before them.
            assertTrue(shown(drawer) instanceof FormHistoryFragment);
        } finally {
            System.setProperty("ws.check", check);
        }
    }

    @Test
    public void withoutTimeClockPermissionTheTimeClockStartScreenIsRefused() {
        // The permissions are changed on the server before sign-in, so the worker information the
        // app receives lacks the time clock.
        server.state().companies.get(0).worker("carl").permissions = "Dispatch,Form";
        DrawerActivity drawer = signIn("northside", "north-2025", "carl", "carl123").get();
        assertEquals(NO_PERMISSION, ShadowToast.getTextOfLatestToast());
        // When the start screen is refused, no fragment is placed in the content frame at all.
        assertNull(shown(drawer));
    }

    @Test
    public void logoutByTheDrawerItemAndByBackThenYesUnregistersTheDevice() {
        DrawerActivity drawer = signIn("northside", "north-2025", "bob", "bob123").get();
        // Device registration runs after the drawer opens, so the test waits for exactly one
        // device before logging out.
        Device.waitFor("the device registration", () -> devices("bob") == 1);
        // Position 11 logs out.
        tapDrawerItem(drawer, 11);
        WorkerLogin worker = Device.launched(WorkerLogin.class);
        assertEquals(View.VISIBLE, worker.findViewById(R.id.login_form).getVisibility());
        // The unregister request carries bob's driver ID and the registration ID the app holds.
        assertEquals("2", server.lastRequest("unregisterDevice").get("driverID"));
        assertEquals(GlobalScope.registrationID, server.lastRequest("unregisterDevice").get("regID"));
        assertEquals(0, devices("bob"));
        assertTrue(drawer.isFinishing());

        drawer = workerSignIn(worker, "bob", "bob123").get();
        Device.waitFor("the device registration", () -> devices("bob") == 1);
        // Second way out: back opens a confirm dialog, and its positive button logs out the same
        // way and also drops the stored autoLogin2 preference.
        drawer.onBackPressed();
        Device.tapDialogButton(DialogAction.POSITIVE);
        Device.launched(WorkerLogin.class);
        assertEquals(0, devices("bob"));
        assertFalse(AppState.getInstance().myPrefs().contains("autoLogin2"));
    }

    @Test
    public void settingsChoicesAreStoredAndHonouredAtTheNextSignIn() {
        // Barcode support is switched on before sign-in. At the end, Lookup_Activity is expected
        // to start the live barcode scanner.
        AppState.getInstance().barcodeSupport = true;
        DrawerActivity drawer = signIn("northside", "north-2025", "bob", "bob123").get();
        tapDrawerItem(drawer, 9);
        View settings = shown(drawer).getView();
        choose(settings.findViewById(R.id.btnDefaultScreen), "Forms");
        choose(settings.findViewById(R.id.btnDefaultAction), "New Form");
        choose(settings.findViewById(R.id.btnDefaultLookup), "Barcode");
        choose(settings.findViewById(R.id.btnUnits), "KM");
        choose(settings.findViewById(R.id.btnAutoRefresh), "5 minutes");
        settings.findViewById(R.id.chkBluetooth).performClick();
        SharedPreferences prefs = AppState.getInstance().myPrefs();
        // As the assertions show, the screen, action and units choices are stored lower-cased,
        // while lookup and auto refresh keep the text as shown.
        assertEquals("forms", prefs.getString("defaultScreen", ""));
        assertEquals("new form", prefs.getString("defaultAction", ""));
        assertEquals("Barcode", prefs.getString("defaultLookup", ""));
        assertEquals("km", prefs.getString("defaultUnits", ""));
        assertEquals("5 minutes", prefs.getString("defaultAutoRefresh", ""));
        assertTrue(prefs.getBoolean("showBluetooth", false));

        // The button starts the FileAccess service with debugOption "share". Robolectric only
        // records started services, so the test runs the service itself. It then checks for a
        // chooser around an ACTION_SEND whose stream comes from the app's FileProvider authority.
        settings.findViewById(R.id.btnLogCat).performClick();
        Intent share = Device.startedService("the log file share", Device.addressedTo(FileAccess.class));
        assertEquals("share", share.getStringExtra("debugOption"));
        // Flags 0 and start ID 1.
        Robolectric.buildService(FileAccess.class, share).create().startCommand(0, 1);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("insight.streeteagle.utility.provider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        // Logging out and back in shows whether the stored choices are honoured.
        tapDrawerItem(drawer, 11);
        drawer = workerSignIn(Device.launched(WorkerLogin.class), "bob", "bob123").get();
        // Forms was chosen as the default screen.
        assertTrue(shown(drawer) instanceof FormHistoryFragment);
        // Advancing the main looper by 1.1 seconds lets the New Form default action start
        // Custom_Form. Afterwards defaultAction is expected to be empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Device.startedIntent(Custom_Form.class);
        assertEquals("", GlobalScope.defaultAction);
        Robolectric.buildActivity(Lookup_Activity.class).setup();
        Device.startedIntent(LiveBarcodeScanningActivity.class);
    }

    @Test
    public void autoLoginSwitchedOffStopsTheNextStartAtTheWorkerFormAndInterCommIsTheStartScreen() {
        DrawerActivity drawer = signIn("northside", "north-2025", "bob", "bob123").get();
        tapDrawerItem(drawer, 9);
        View settings = shown(drawer).getView();
        choose(settings.findViewById(R.id.btnDefaultScreen), "InterComm");
        // Switches auto login off. The assertion below checks that allowAutoLogin is stored as
        // false.
        settings.findViewById(R.id.btnLoginToggle).performClick();
        assertEquals("intercomm", AppState.getInstance().myPrefs().getString("defaultScreen", ""));
        assertFalse(AppState.getInstance().myPrefs().getBoolean("allowAutoLogin", true));

        // Clears the requests recorded so far, so the null check on getWorkerInformation covers
        // only the next start.
        server.reset();
        // Restarts as a new process would, keeping the stored preferences.
        SignInTest.restart();
        Robolectric.buildActivity(SplashScreen.class).setup();
        Device.launched(CompanyLogin.class);
        WorkerLogin worker = Device.launched(WorkerLogin.class);
        // Gives any automatic worker sign-in 300 ms to run. The form must still show and no worker
        // check may have been sent.
        Device.settle(300);
        assertEquals(View.VISIBLE, worker.findViewById(R.id.login_form).getVisibility());
        assertNull(server.lastRequest("getWorkerInformation"));

        // The InterComm choice opens Ptt_Fragment as the start screen.
        assertTrue(shown(workerSignIn(worker, "bob", "bob123").get()) instanceof Ptt_Fragment);
    }

    @Test
    public void helpShowsTheVersion() {
        DrawerActivity drawer = signIn("northside", "north-2025", "carl", "carl123").get();
        tapDrawerItem(drawer, 10);
        TextView version = shown(drawer).getView().findViewById(R.id.txtVersionName);
        // Help shows the app's version name with a "Version " prefix.
        assertEquals("Version 1.0", version.getText().toString());
    }

    /**
     * Counts the devices the server holds for this worker in its first company.
     */
    private int devices(String worker) {
        return server.state().companies.get(0).worker(worker).devices.size();
    }

    /** Opens a Settings menu and picks one of its options. */
    private static void choose(View button, String option) {
        // The click opens a popup menu, and step lets it show. Items are compared through
        // String.valueOf, so adapter items of any type match by their text. A match is clicked and
        // step lets the choice be stored. An option that is not offered fails the test.
        button.performClick();
        Device.step();
        ListView list = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (option.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // No item view is passed, and the item ID is the position itself.
                list.performItemClick(null, i, i);
                Device.step();
                return;
            }
        }
        fail(option + " is not offered");
    }

    /**
     * Searches depth-first, testing the view itself before its children in order, and returns the
     * first ListView found, or null if the subtree has none.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = listIn(((ViewGroup) view).getChildAt(i));
                if (list != null)
                    return list;
            }
        return null;
    }

    @Test
    public void afterARefusalAtSixSevenOrEightTheTimeClockOpensAgain() {
        DrawerActivity drawer = signIn("northside", "north-2025", "carl", "carl123").get();
        // Each refusal is tried from Forms, and position 0 must then bring the time clock back.
        for (int position : new int[]{6, 7, 8}) {
            tapDrawerItem(drawer, 2);
            tapDrawerItem(drawer, position);
            assertEquals(NO_PERMISSION, ShadowToast.getTextOfLatestToast());
            // The refused tap leaves Forms in place.
            assertTrue(shown(drawer) instanceof FormHistoryFragment);
            tapDrawerItem(drawer, 0);
            assertTrue("after " + position, shown(drawer) instanceof Status_Fragment);
        }
    }
}
