/*
 * Exercises sign-in through the real screens: company then worker, Demo, the automatic sign-in at
 * a next start with stored logins, offline sign-in from stored data, and the refusals on the way.
 * Tests check the requests the server recorded through lastRequest, the values in GlobalScope and
 * the stored preferences. restart, also used by DrawerTest, acts like a new process: it restores
 * GlobalScope's and WebService's statics, runs the application's onCreate again and drains intents
 * already started, while preferences and databases stay. Offline tests put the saved ws.check
 * value back in finally.
 */
package insight.streeteagle.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.galnovo.custom_forms.FormHistoryFragment;
import com.galnovo.mobile_timeclock.Status_Fragment;
import com.galnovo.searchspinner.SearchableSpinner;
import com.galnovo.webservice.WebService;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTest;
import testsupport.Device;

/** Jobs A1-A4: sign in, Demo, the next start, offline sign-in; and the refusals on the way. */
public class SignInTest extends AppTest {

    @Test
    public void signInThroughCompanyAndWorkerLoginOpensTheDrawerOnItsStartScreen() {
        DrawerActivity drawer = signIn("northside", "north-2025", "bob", "bob123").get();

        assertTrue(shown(drawer) instanceof Status_Fragment);
        // bob's driver ID is 2 in the server's data and is stored as userDriverID as well.
        assertEquals(2, GlobalScope.userInfo.driverID);
        assertEquals("bob", server.lastRequest("getWorkerInformation").get("username"));
        assertEquals(2L, AppState.getInstance().myPrefs().getLong("userDriverID", -1));
        // Registration is sent after the drawer opens, so the test waits for it.
        Device.waitFor("the device registration", () -> server.lastRequest("registerDevice") != null);
        assertEquals("2", server.lastRequest("registerDevice").get("driverID"));
        assertEquals(1, server.state().companies.get(0).worker("bob").devices.size());
    }

    @Test
    public void demoSignsInByItselfAsTheDemoWorker() {
        SplashScreen splash = splash();
        splash.findViewById(R.id.btnDemo).performClick();
        // Advances the main looper 250 ms, after which WorkerLogin is expected to have started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        Device.launched(WorkerLogin.class);

        // No password is typed: the demo goes on to open the drawer by itself.
        DrawerActivity drawer = Device.launched(DrawerActivity.class);
        assertTrue(shown(drawer) instanceof Status_Fragment);
        assertEquals("demo", server.lastRequest("utilityLogin").get("UserName"));
        assertEquals("demo", server.lastRequest("getWorkerInformation").get("username"));
        assertEquals(50, GlobalScope.userInfo.driverID);
    }

    @Test
    public void afterDemoLogoutTheWorkerFormShowsAndACompanySignInSendsItsOwnLogin() {
        splash().findViewById(R.id.btnDemo).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        Device.launched(WorkerLogin.class);
        // Logs the demo out through position 11.
        tapDrawerItem(Device.launched(DrawerActivity.class), 11);

        WorkerLogin worker = Device.launched(WorkerLogin.class);
        assertEquals(View.VISIBLE, worker.findViewById(R.id.login_form).getVisibility());
        // The change-company link goes back to CompanyLogin.
        worker.findViewById(R.id.lblChangeCompany).performClick();
        CompanyLogin company = Device.launched(CompanyLogin.class);
        workerSignIn(companySignIn(company, "northside", "north-2025"), "carl", "carl123");
        // The company sign-in after the demo sends this company's own login, not the demo's.
        assertEquals("northside", server.lastRequest("utilityLogin").get("UserName"));
        assertEquals(4, GlobalScope.userInfo.driverID);
    }

    @Test
    public void nextStartGoesStraightThroughWithTheRememberedLogins() {
        signIn("northside", "north-2025", "carl", "carl123");
        // Forgets the recorded requests, so the checks below see only the next start's.
        server.reset();
        restart();

        // Each launched check in turn requires the app to pass through that screen with no typing.
        Robolectric.buildActivity(SplashScreen.class).setup();
        Device.launched(CompanyLogin.class);
        Device.launched(WorkerLogin.class);
        DrawerActivity drawer = Device.launched(DrawerActivity.class);
        assertTrue(shown(drawer) instanceof Status_Fragment);
        assertEquals("carl", server.lastRequest("getWorkerInformation").get("username"));
        assertEquals(4, GlobalScope.userInfo.driverID);
    }

    @Test
    public void offlineSignInUsesTheStoredCompanyAndWorker() {
        signIn("northside", "north-2025", "bob", "bob123");
        server.reset();
        restart();
        // Makes the server unreachable for the next start.
        String check = Device.unreachable();
        try {
            Robolectric.buildActivity(SplashScreen.class).setup();
            Device.launched(CompanyLogin.class);
            Device.launched(WorkerLogin.class);
            DrawerActivity drawer = Device.launched(DrawerActivity.class);

            assertTrue(shown(drawer) instanceof Status_Fragment);
            assertTrue(GlobalScope.offlineMode);
            // These values must match what the earlier online sign-in stored, since neither login
            // request is sent.
            assertEquals(403, GlobalScope.userInfo.custID);
            assertEquals(2, GlobalScope.userInfo.driverID);
            assertEquals(server.state().companies.get(0).worker("bob").permissions, GlobalScope.userInfo.permissions);
            assertEquals(Arrays.asList("On Duty", "Off Duty", "Break", "Driving"), Arrays.asList(GlobalScope.driverStatus));
            assertEquals(Arrays.asList("amy", "bob", "carl"), GlobalScope.userList);
            assertNull(server.lastRequest("utilityLogin"));
            assertNull(server.lastRequest("getWorkerInformation"));
        } finally {
            System.setProperty("ws.check", check);
        }
    }

    @Test
    public void offlineACompanyNotStoredAndTheDemoAreRefused() {
        String check = Device.unreachable();
        try {
            SplashScreen splash = splash();
            splash.findViewById(R.id.btnDemo).performClick();
            // Demo is refused at once while offline.
            assertEquals("Cannot demo the application without an internet connection.", ShadowToast.getTextOfLatestToast());

            splash.findViewById(R.id.btnSignIn).performClick();
            CompanyLogin company = Device.launched(CompanyLogin.class);
            typeCompany(company, "northside", "north-2025");
            // The refusal follows an asynchronous check. The startsWith test waits for this
            // message and not for any other toast.
            Device.waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("This company"));
            assertEquals("This company login has not been stored for offline usage yet.", ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, company.findViewById(R.id.company_login_form).getVisibility());
        } finally {
            System.setProperty("ws.check", check);
        }
    }

    @Test
    public void aRefusedCompanyStaysOnCompanyLoginWithItsMessage() {
        splash().findViewById(R.id.btnSignIn).performClick();
        CompanyLogin company = Device.launched(CompanyLogin.class);
        // Tapping with empty fields sets an error on the user name field.
        company.findViewById(R.id.btnCompanySignIn).performClick();
        assertEquals("Please enter the company user name.", ((EditText) company.findViewById(R.id.txtCompanyUser)).getError().toString());

        typeCompany(company, "northside", "wrong");
        Device.waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid company user name or password.", ShadowToast.getTextOfLatestToast());
        // The wrong password did reach the server.
        assertEquals("wrong", server.lastRequest("utilityLogin").get("Password"));
        assertTrue(company.findViewById(R.id.company_login_form).getVisibility() == View.VISIBLE);
        // A refused company does not turn on company auto login.
        assertEquals(false, AppState.getInstance().myPrefs().getBoolean("autoLogin1", false));
    }

    @Test
    public void anEmptyOrWrongWorkerPasswordIsRefused() {
        splash().findViewById(R.id.btnSignIn).performClick();
        WorkerLogin worker = companySignIn(Device.launched(CompanyLogin.class), "northside", "north-2025");
        ((SearchableSpinner) worker.findViewById(R.id.workerSpin)).setSelectedItem(GlobalScope.userList.indexOf("carl"));
        // An empty password is caught on the screen: an error is set and no worker check is sent.
        worker.findViewById(R.id.btnNext).performClick();
        EditText password = worker.findViewById(R.id.txtPassword);
        Device.waitFor("the password check", () -> password.getError() != null);
        assertEquals("Please enter a password.", password.getError().toString());
        assertNull(server.lastRequest("getWorkerInformation"));

        // bob's password does not match carl, so the server refuses it.
        password.setText("bob123");
        worker.findViewById(R.id.btnNext).performClick();
        Device.waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid user name or password", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, worker.findViewById(R.id.login_form).getVisibility());
    }

    @Test
    public void cachedWorkerDataIsKeptForTheSameWorkerAndClearedForAnother() {
        tapDrawerItem(signIn("northside", "north-2025", "bob", "bob123").get(), 11);
        // Planted after logout: it must survive a sign-in by the same worker and be reset to "-1"
        // for another.
        GlobalScope.jobID = "7";
        workerSignIn(Device.launched(WorkerLogin.class), "bob", "bob123");
        assertEquals("7", GlobalScope.jobID);
        assertEquals("bob", AppState.getInstance().myPrefs().getString("LAST_USER_LOGIN", ""));

        // drawerAct holds the drawer the app opened last.
        tapDrawerItem((DrawerActivity) GlobalScope.drawerAct, 11);
        workerSignIn(Device.launched(WorkerLogin.class), "carl", "carl123");
        assertEquals("-1", GlobalScope.jobID);
    }

    @Test
    public void theStartScreenFollowsTheCompanyDefaultAndFallsBackWithoutPermission() {
        // The company default is read from the server at sign-in, and carl may open Forms.
        server.state().companies.get(0).defaultStart = "Forms";
        assertTrue(shown(signIn("northside", "north-2025", "carl", "carl123").get()) instanceof FormHistoryFragment);

        // carl is refused Asset Tracking, so the start screen falls back to the time clock and
        // records "timeclock".
        server.state().companies.get(0).defaultStart = "Asset Tracking";
        tapDrawerItem((DrawerActivity) GlobalScope.drawerAct, 11);
        DrawerActivity drawer = workerSignIn(Device.launched(WorkerLogin.class), "carl", "carl123").get();
        assertTrue(shown(drawer) instanceof Status_Fragment);
        assertEquals("timeclock", GlobalScope.lastScreenType);
    }

    /** The app as a new process finds it: the stored preferences and databases stay. */
    static void restart() {
        // Resets the statics the app fills, as a new process would, while stored preferences stay.
        Device.restoreStatics(GlobalScope.class);
        Device.restoreStatics(WebService.class);
        appOnCreate();
        // Drains the intents started so far, so later launched checks see only those of the new
        // start.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
            ;
    }

    @Test
    public void aWorkerCheckWithoutAReplyGivesTheFormBack() {
        splash().findViewById(R.id.btnSignIn).performClick();
        WorkerLogin worker = companySignIn(Device.launched(CompanyLogin.class), "northside", "north-2025");
        // Kept to put back after the failed check.
        List<String> statuses = server.state().companies.get(0).driverStatuses;
        server.state().companies.get(0).driverStatuses = null; // the server fails on the check
        ((SearchableSpinner) worker.findViewById(R.id.workerSpin)).setSelectedItem(GlobalScope.userList.indexOf("carl"));
        ((EditText) worker.findViewById(R.id.txtPassword)).setText("carl123");
        worker.findViewById(R.id.btnNext).performClick();
        // A check with no reply brings the form back with its progress hidden.
        Device.waitFor("the message", () -> "Unable to reach the server. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, worker.findViewById(R.id.login_form).getVisibility());
        assertEquals(View.GONE, worker.findViewById(R.id.login_progress).getVisibility());

        // With the statuses back, the same screen signs in.
        server.state().companies.get(0).driverStatuses = statuses;
        workerSignIn(worker, "carl", "carl123");
        assertEquals(4, GlobalScope.userInfo.driverID);
    }

    @Test
    public void afterAnAutoLoginRefusedTheTypedPasswordSignsIn() {
        signIn("northside", "north-2025", "carl", "carl123");
        server.reset();
        server.state().companies.get(0).worker("carl").password = "carl456"; // changed at the office
        // The stored password is now wrong, so the automatic worker sign-in is refused.
        restart();
        Robolectric.buildActivity(SplashScreen.class).setup();
        Device.launched(CompanyLogin.class);
        WorkerLogin worker = Device.launched(WorkerLogin.class);
        // The refusal gives the form back, so the test waits for it before typing.
        Device.waitFor("the form back", () -> worker.findViewById(R.id.login_form).getVisibility() == View.VISIBLE);
        assertEquals("Invalid user name or password", ShadowToast.getTextOfLatestToast());
        workerSignIn(worker, "carl", "carl456");
        // The typed password, not the stored one, is sent.
        assertEquals("carl456", server.lastRequest("getWorkerInformation").get("password"));
    }

    @Test
    public void workersReloadedBeforeTheCheckKeepTheWorkerPicked() {
        splash().findViewById(R.id.btnSignIn).performClick();
        WorkerLogin worker = companySignIn(Device.launched(CompanyLogin.class), "northside", "north-2025");
        GlobalScope.userInfo.custID = -1; // no company ID: WorkerLogin loads the workers again
        workerSignIn(worker, "carl", "carl123");
        // Reloading the workers kept carl as the worker picked.
        assertEquals("carl", server.lastRequest("getWorkerInformation").get("username"));
        assertEquals(4, GlobalScope.userInfo.driverID);
    }
}
