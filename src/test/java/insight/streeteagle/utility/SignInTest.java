package insight.streeteagle.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.galnovo.mobile_timeclock.Status_Fragment;
import com.galnovo.searchspinner.SearchableSpinner;

import org.junit.Test;
import org.robolectric.Robolectric;

import testsupport.AppTest;
import testsupport.Device;

public class SignInTest extends AppTest {

    @Test
    public void signInThroughCompanyAndWorkerLoginOpensTheDrawerOnItsStartScreen() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Device.waitFor("the sign-in buttons", () -> splash.findViewById(R.id.login_layout).getVisibility() == View.VISIBLE);
        splash.findViewById(R.id.btnSignIn).performClick();

        CompanyLogin company = Device.launched(CompanyLogin.class);
        ((EditText) company.findViewById(R.id.txtCompanyUser)).setText("northside");
        ((EditText) company.findViewById(R.id.txtCompanyPassword)).setText("north-2025");
        company.findViewById(R.id.btnCompanySignIn).performClick();

        WorkerLogin worker = Device.launched(WorkerLogin.class);
        SearchableSpinner workers = worker.findViewById(R.id.workerSpin);
        workers.setSelectedItem(GlobalScope.userList.indexOf("bob"));
        ((EditText) worker.findViewById(R.id.txtPassword)).setText("bob123");
        worker.findViewById(R.id.btnNext).performClick();

        DrawerActivity drawer = Device.launched(DrawerActivity.class);
        Device.waitFor("the start screen", () -> drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame) != null);
        Fragment start = drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(start instanceof Status_Fragment);
        assertEquals(2, GlobalScope.userInfo.driverID);
        assertEquals("bob", server.lastRequest("getWorkerInformation").get("username"));
        assertEquals(2L, AppState.getInstance().myPrefs().getLong("userDriverID", -1));
    }
}
