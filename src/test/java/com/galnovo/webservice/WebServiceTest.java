/*
 * Tests that call WebService.InvokeMethod by method name against the test server and read the raw
 * text of the SOAP reply. Each call takes its inputs from app state set beforehand. The company
 * login reads stored credentials from preferences, the worker login reads GlobalScope.userInfo,
 * and the status update reads customer and driver IDs from preferences plus the values staged by
 * setExtra. company() sets WebService.currentAct and the stored company credentials that
 * utilityLogin reads.
 */
package com.galnovo.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galnovo.object.myInfo;

import org.junit.Test;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.Robolectric;

import insight.streeteagle.utility.AppState;
import insight.streeteagle.utility.GlobalScope;
import insight.streeteagle.utility.SplashScreen;
import testsupport.AppTest;

public class WebServiceTest extends AppTest {

    private void company(String user, String pass) {
        // The activity is only built, not set up, so it serves as the context WebService needs
        // without running the splash screen's startup.
        WebService.currentAct = Robolectric.buildActivity(SplashScreen.class).get();
        AppState.getInstance().myPrefs().edit().putString("company", user).putString("cPass", pass).apply();
    }

    @Test
    public void utilityLoginAnswersTheWorkerListOrARefusal() {
        company("northside", "north-2025");
        // The reply's first property holds the answer text: a list for the right password and "-1"
        // for a wrong one.
        assertEquals("403±bob±amy±carl", WebService.InvokeMethod("utilityLogin").getProperty(0).toString());
        company("northside", "wrong");
        assertEquals("-1", WebService.InvokeMethod("utilityLogin").getProperty(0).toString());
        // the demo flag sends demo/demo whatever is stored
        GlobalScope.isDemoAccount = true;
        assertTrue(WebService.InvokeMethod("utilityLogin").getProperty(0).toString().startsWith("500±"));
    }

    @Test
    public void getWorkerInformationChecksTheWorkerPassword() {
        GlobalScope.userInfo = new myInfo();
        GlobalScope.userInfo.custID = 403;
        GlobalScope.userInfo.username = "bob";
        GlobalScope.userInfo.password = "bob123";
        String ok = WebService.InvokeMethod("getWorkerInformation").getProperty(0).toString();
        assertTrue(ok, ok.startsWith("SUCCESS|{") && ok.contains("\"driverID\":\"2\""));
        GlobalScope.userInfo.password = "nope";
        // A wrong password comes back as a reply starting "FAIL|" instead of as an error from the
        // call.
        assertTrue(WebService.InvokeMethod("getWorkerInformation").getProperty(0).toString().startsWith("FAIL|"));
        // the password is sent for real and blanked only in the logged copy
        assertEquals("nope", server.lastRequest("getWorkerInformation").get("password"));
    }

    @Test
    public void aStatusUpdateShowsInTheNextJobLoad() {
        AppState.getInstance().myPrefs().edit().putLong("userCustomerID", 403).putLong("userDriverID", 2).apply();
        WebService.setExtra("1001", "Arrived", GlobalScope.getCurrentUTC(), 40.5, -73.9);
        SoapObject reply = WebService.InvokeMethod("updateWorkStatus");
        // This reply is read by property name rather than by position.
        assertTrue(reply.getProperty("updateWorkStatusResult").toString().startsWith("Success"));
        assertEquals("40.5", server.lastRequest("updateWorkStatus").get("latitude"));
        String jobs = WebService.InvokeMethod("getGarminData2").getProperty(0).toString();
        // The messageID may come back as a number or as a quoted string, so both forms pass.
        assertTrue(jobs, jobs.contains("\"messageID\":1001") || jobs.contains("\"messageID\":\"1001\""));
        // The text from the first "1001" up to the next '}' is that job's own object, so the
        // status must sit inside it and not in another job.
        String job = jobs.substring(jobs.indexOf("1001"));
        assertTrue(job, job.substring(0, job.indexOf('}')).contains("\"jobStatus\":\"Arrived\""));
    }

    @Test
    public void offlineModeSendsNothing() {
        GlobalScope.offlineMode = true;
        // Offline, InvokeMethod returns null and the server receives no request.
        assertNull(WebService.InvokeMethod("getGarminData2"));
        assertNull(server.lastRequest("getGarminData2"));
    }
}
