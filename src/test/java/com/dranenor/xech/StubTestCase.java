package com.dranenor.xech;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.dranenor.speedtestengine.RetrieveServerListTask;
import com.dranenor.speedtestengine.RetrieveServerListTaskComplete;
import com.dranenor.speedtestengine.ServerConfig;
import com.dranenor.speedtestengine.SpeedTestDB;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

/**
 * Runs the app as its manifest and SpeedTestApplication join it, against the stub server on port
 * 80, which the hosts file handed to the JVM points the service host names at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTestCase {
    protected static StubServer sStub;
    /** The stub's data; a test that changes a value puts it back when it ends. */
    protected static Map<String, String> sStubData;

    @Before
    public void startStubAndResetState() throws Exception {
        if (sStub == null) {
            sStubData = StubServer.loadData("stubs/stub-data.properties");
            sStub = new StubServer(80, sStubData);
            sStub.start();
        }
        sStub.reset();
        // The database and server list are static and outlive the application of an earlier
        // test, so each test gets them anew on its own application.
        SpeedTestDB.closeDatabase();
        SpeedTestDB.openDatabase(RuntimeEnvironment.getApplication());
        SpeedTestDB.removeAllServers();
        ServerConfig.mThrottlingMap.clear();
    }

    /** Fetches the config feed into SpeedTestDB and SettingsDb, as LandingActivity does. */
    protected static void loadServerList() throws InterruptedException {
        final RetrieveServerListTask task = new RetrieveServerListTask();
        task.setContext(RuntimeEnvironment.getApplication());
        task.setCustomClientFeed(true);
        task.setRemoveAllServersFirst(false);
        task.setPostExecute(new RetrieveServerListTaskComplete());
        task.execute(SpeedTestApplication.CONFIG_URL);
        waitFor("server list", () -> task.getPostExecute().getResult() != null);
        assertTrue(task.getPostExecute().getResult());
    }

    /** Records this client's acceptance of the terms with the EULA service, as the terms screen does. */
    protected static void acceptTerms() throws InterruptedException {
        final boolean[] accepted = new boolean[2];
        new EulaCheck().checkEulaAccept(new EulaCheck.EulaCheckDelegate() {
            public void eulaCheckComplete(EulaCheck check, boolean received, boolean exists) {
            }

            public void eulaCheckAcceptComplete(EulaCheck check, boolean sent, boolean stored) {
                accepted[0] = true;
                accepted[1] = stored;
            }

            public void eulaCheckRevokeComplete(EulaCheck check, boolean sent, boolean removed) {
            }
        });
        waitFor("acceptance", () -> accepted[0]);
        assertTrue(accepted[1]);
    }

    /** The message of the alert dialog shown last, or "" when there is none. */
    protected static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence message = (dialog != null) ? shadowOf(dialog).getMessage() : null;
        return (message != null) ? message.toString() : "";
    }

    /** Runs the main looper, letting background work post to it, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }
}
