package testsupport;

import java.util.TimeZone;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import androidx.core.content.FileProvider;

import com.galnovo.fuel.Fuel_Logging;
import com.galnovo.webservice.WebService;

import insight.streeteagle.utility.DrawerActivity;
import insight.streeteagle.utility.GlobalScope;
import standin.server.StandInServer;

/**
 * Base of the app's tests: each test starts as a new process would, with the stand-in SOAP server
 * answering on this machine (ws.url, ws.check) and holding its seed data.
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
        // the application object is new for each test; let it fill the globals again
        RuntimeEnvironment.getApplication().onCreate();
    }
}
