/*
 * Tests the driver portal screen that worker bob reaches through drawer position 7 after signing
 * in. On success the app sends one getGenericMethod request, and its reply leads the web view to
 * load a portal address built from the server's base URL, the company, the driver and a token. The
 * same address appears in the URL text view, and fetching it returns the driver's page. When the
 * server has no portal template, the app shows a toast and keeps the web view hidden. The server
 * and the sign-in and drawer helpers come from AppTest.
 */
package com.galnovo.driver_portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import insight.streeteagle.utility.R;
import testsupport.AppTest;
import testsupport.Device;

public class DriverPortalTest extends AppTest {

    @Test
    public void myScoreAsksForThePortalAddressAndLoadsItsPageInTheWebView() throws Exception {
        View portal = openMyScore();
        WebView web = portal.findViewById(R.id.wbViewer);
        // The portal address arrives from an asynchronous request, and the web view becomes
        // visible only after the reply, so the test waits before reading what it loaded.
        Device.waitFor("the portal page", () -> web.getVisibility() == View.VISIBLE);

        // The exact pipe-separated input is pinned, including company 403 and driver 2, which
        // belong to the signed-in worker.
        assertEquals("DRIVER_PORTAL|GET_PORTAL_URL|1|403|2|driver", server.lastRequest("getGenericMethod").get("input"));
        String url = shadowOf(web).getLastLoadedUrl();
        // Only a prefix is compared because the token differs on every run; the expected prefix is
        // the service endpoint with its trailing /Data.asmx replaced by the portal path and query.
        assertTrue(url, url.startsWith(server.url().replace("/Data.asmx", "/portal?company=403&driver=2&token=")));
        assertEquals(url, ((TextView) portal.findViewById(R.id.txtURL)).getText().toString());
        // Fetching the address straight from the test server shows that the token the app received
        // is accepted: the page shows the driver's name and no "not valid" text.
        try (InputStream page = new URL(url).openStream()) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html, html.contains("Bob Smith") && !html.contains("not valid"));
        }
    }

    @Test
    public void aFailedReplyShowsTheMessageAndNoPage() {
        // With no template, the server's reply is a failure, which the app must turn into the
        // message below instead of loading a page.
        server.state().company(403).portalUrlTemplate = null;
        View portal = openMyScore();
        Device.waitFor("the message", () -> "Unable to retrieve Driver Portal Info".equals(ShadowToast.getTextOfLatestToast()));
        // GONE, not just INVISIBLE, is required, so the web view takes no space when there is no
        // page.
        assertEquals(View.GONE, portal.findViewById(R.id.wbViewer).getVisibility());
    }

    /** Signs in as bob and opens My Score (drawer position 7); returns the screen's view. */
    private View openMyScore() {
        return openSection(signIn("northside", "north-2025", "bob", "bob123").get(), 7, Driver_Portal_Fragment.class).getView();
    }
}
