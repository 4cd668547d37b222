package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.util.TimeZone;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import com.galnovo.fuel.Fuel_Logging;
import com.galnovo.searchspinner.SearchableSpinner;
import com.galnovo.webservice.WebService;

import insight.streeteagle.utility.CaptureSignature;
import insight.streeteagle.utility.CompanyLogin;
import insight.streeteagle.utility.DrawerActivity;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.R;
import insight.streeteagle.utility.SplashScreen;
import insight.streeteagle.utility.WorkerLogin;
import standin.server.StandInServer;

/**
 * Base of the app's tests: each test starts as a new process would, with the stand-in SOAP server
 * answering on this machine (ws.url, ws.check) and holding its seed data. Below, the user's steps
 * that many tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StandInServer server;

    @Before
    public void newProcess() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        server = StandInServer.startForTests();
        server.reset();
        Device.restoreStatics(GlobalScope.class);
        Device.restoreStatics(WebService.class);
        Device.restoreStatics(DrawerActivity.class);
        Device.restoreStatics(Fuel_Logging.class);
        // keeps the file roots of the first test's data directory otherwise
        Device.restoreStatics(FileProvider.class);
        ShadowJobQueue.pending.clear();
        ProximityAlerts.alerts.clear();
        // the application object is new for each test; let it fill the globals again
        appOnCreate();
    }

    /**
     * Runs the application's onCreate again, as a process start does. The receivers registered in
     * code before (no export flags, unlike the manifest's) go first, so that each is registered once.
     */
    protected static void appOnCreate() {
        for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            if (registered.flags == 0)
                RuntimeEnvironment.getApplication().unregisterReceiver(registered.broadcastReceiver);
        RuntimeEnvironment.getApplication().onCreate();
    }

    // ------------------------------------------------------------------ the user's steps

    /**
     * Signs in through the real screens: Sign In on SplashScreen, the company on CompanyLogin, the
     * worker on WorkerLogin; returns the DrawerActivity the app opens, on its start screen.
     */
    protected static ActivityController<DrawerActivity> signIn(String company, String companyPassword, String worker, String workerPassword) {
        splash().findViewById(R.id.btnSignIn).performClick();
        return workerSignIn(companySignIn(Device.launched(CompanyLogin.class), company, companyPassword), worker, workerPassword);
    }

    /** SplashScreen, the app's launcher, once it shows its sign-in buttons. */
    protected static SplashScreen splash() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Device.waitFor("the sign-in buttons", () -> splash.findViewById(R.id.login_layout).getVisibility() == View.VISIBLE);
        return splash;
    }

    /** Types the company's login into CompanyLogin and taps Sign In. */
    protected static void typeCompany(CompanyLogin screen, String company, String password) {
        ((EditText) screen.findViewById(R.id.txtCompanyUser)).setText(company);
        ((EditText) screen.findViewById(R.id.txtCompanyPassword)).setText(password);
        screen.findViewById(R.id.btnCompanySignIn).performClick();
    }

    /** Signs the company in on CompanyLogin; returns the WorkerLogin the app opens. */
    protected static WorkerLogin companySignIn(CompanyLogin screen, String company, String password) {
        typeCompany(screen, company, password);
        return Device.launched(WorkerLogin.class);
    }

    /** Picks the worker on WorkerLogin, types the password and taps Next; returns the DrawerActivity the app opens. */
    protected static ActivityController<DrawerActivity> workerSignIn(WorkerLogin screen, String worker, String password) {
        ((SearchableSpinner) screen.findViewById(R.id.workerSpin)).setSelectedItem(GlobalScope.userList.indexOf(worker));
        ((EditText) screen.findViewById(R.id.txtPassword)).setText(password);
        screen.findViewById(R.id.btnNext).performClick();
        Intent start = Device.startedIntent(DrawerActivity.class);
        // worker screens of earlier sign-ins are finished but not destroyed here and open drawers too: drop
        // those; what the drawer itself starts comes after
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
            ;
        return Robolectric.buildActivity(DrawerActivity.class, start).setup();
    }

    /** The section the drawer shows. */
    protected static Fragment shown(DrawerActivity drawer) {
        return drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps the drawer's item at this position, the toasts shown before forgotten. */
    protected static void tapDrawerItem(DrawerActivity drawer, int position) {
        ShadowToast.reset();
        ((ListView) drawer.findViewById(android.R.id.list)).performItemClick(null, position, position);
        Device.step();
    }

    /** Taps the drawer's item at this position and waits until its section shows. */
    protected static <T extends Fragment> T openSection(DrawerActivity drawer, int position, Class<T> section) {
        tapDrawerItem(drawer, position);
        Device.waitFor(section.getSimpleName(), () -> section.isInstance(shown(drawer)) && shown(drawer).getView() != null);
        return section.cast(shown(drawer));
    }

    /** Signs CaptureSignature's pad with a stroke, types the signer's name and taps Save. */
    protected static void sign(CaptureSignature pad, String name) {
        View area = pad.findViewById(R.id.signaturePad);
        long t = SystemClock.uptimeMillis();
        area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 40, 30, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 40, 30, 0));
        ((EditText) pad.findViewById(R.id.txtSignerName)).setText(name);
        pad.findViewById(R.id.btnSaveSignature).performClick();
    }
}
