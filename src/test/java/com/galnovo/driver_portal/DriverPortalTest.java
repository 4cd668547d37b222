package com.galnovo.driver_portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovo.searchspinner.SearchableSpinner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import insight.streeteagle.utility.CompanyLogin;
import insight.streeteagle.utility.DrawerActivity;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.R;
import insight.streeteagle.utility.SplashScreen;
import insight.streeteagle.utility.WorkerLogin;
import testsupport.AppTest;
import testsupport.Device;

public class DriverPortalTest extends AppTest {

    @Test
    public void myScoreAsksForThePortalAddressAndLoadsItsPageInTheWebView() throws Exception {
        View portal = openMyScore();
        WebView web = portal.findViewById(R.id.wbViewer);
        Device.waitFor("the portal page", () -> web.getVisibility() == View.VISIBLE);

        assertEquals("DRIVER_PORTAL|GET_PORTAL_URL|1|403|2|driver", server.lastRequest("getGenericMethod").get("input"));
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.url().replace("/Data.asmx", "/portal?company=403&driver=2&token=")));
        assertEquals(url, ((TextView) portal.findViewById(R.id.txtURL)).getText().toString());
        try (InputStream page = new URL(url).openStream()) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html, html.contains("Bob Smith") && !html.contains("not valid"));
        }
    }

    @Test
    public void aFailedReplyShowsTheMessageAndNoPage() {
        server.state().company(403).portalUrlTemplate = null;
        View portal = openMyScore();
        Device.waitFor("the message", () -> "Unable to retrieve Driver Portal Info".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, portal.findViewById(R.id.wbViewer).getVisibility());
    }

    /** Signs in as bob and opens My Score from the drawer; returns the screen's view. */
    private View openMyScore() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Device.waitFor("the sign-in buttons", () -> splash.findViewById(R.id.login_layout).getVisibility() == View.VISIBLE);
        splash.findViewById(R.id.btnSignIn).performClick();
        CompanyLogin company = Device.launched(CompanyLogin.class);
        ((EditText) company.findViewById(R.id.txtCompanyUser)).setText("northside");
        ((EditText) company.findViewById(R.id.txtCompanyPassword)).setText("north-2025");
        company.findViewById(R.id.btnCompanySignIn).performClick();
        WorkerLogin worker = Device.launched(WorkerLogin.class);
        ((SearchableSpinner) worker.findViewById(R.id.workerSpin)).setSelectedItem(GlobalScope.userList.indexOf("bob"));
        ((EditText) worker.findViewById(R.id.txtPassword)).setText("bob123");
        worker.findViewById(R.id.btnNext).performClick();
        DrawerActivity drawer = Device.launched(DrawerActivity.class);
        Device.waitFor("the start screen", () -> drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame) != null);

        quiet();
        ListView items = drawer.findViewById(android.R.id.list);
        items.performItemClick(items.getAdapter().getView(7, null, items), 7, 7);
        Device.waitFor("My Score", () -> drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Driver_Portal_Fragment);
        return drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    /** Waits until the app's calls to the server are over (WebService keeps each request in shared fields). */
    private static void quiet() {
        Device.waitFor("the app's calls to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("MagentoBackground") || t.getName().equals("UIHandler")));
    }
}
