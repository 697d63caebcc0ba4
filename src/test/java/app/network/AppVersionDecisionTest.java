package app.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone whose app is older takes the peer's app; the newer one sends its own; equal ones go on. */
@RunWith(RobolectricTestRunner.class)
public class AppVersionDecisionTest {

    @Test
    public void theOlderAppTakesTheNewerOneFromThePeersHeader() {
        Application app = RuntimeEnvironment.getApplication();
        BackupSessionManager session = BackupSessionManager.getInstance(app);
        setVersion(app, "3.70.14");
        WlanMessage peerHeader = session.getHeaderBuilder().build();
        session.setRemoteHeader(peerHeader);
        assertEquals(0, session.getStatus());

        setVersion(app, "3.70.13");
        assertEquals(1, session.getStatus());
        setVersion(app, "3.71.0");
        assertEquals(2, session.getStatus());
        session.reset();
    }

    private static void setVersion(Application app, String versionName) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = versionName;
    }
}
