package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The set peer address decides where the old phone looks for the new one; without it no gateway is found here.
 */
@RunWith(RobolectricTestRunner.class)
public class WlanHelperTest {

    @Test
    public void peerAddressSettingDecidesRouteIp() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(WlanHelper.getRouteIp(context));
        Settings.Global.putString(context.getContentResolver(), "migration_peer_address", "127.0.0.1");
        assertEquals("127.0.0.1", WlanHelper.getRouteIp(context));
    }
}
