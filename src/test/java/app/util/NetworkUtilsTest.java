package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The receiver's 4-digit code turns into the hotspot name and password the same way on both phones.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    @Test
    public void codeGivesHotspotCredentials() {
        assertEquals("SOFTAP_81dc9bdb", NetworkUtils.getSoftApSsid("1234"));
        assertEquals("84845343", NetworkUtils.getSoftApPassword("1234"));
        assertEquals("SOFTAP_a9b7ba70", NetworkUtils.getSoftApSsid("1000"));
        assertEquals("64340519", NetworkUtils.getSoftApPassword("1000"));
    }

    @Test
    public void leadingZeroOfTheDigestIsDropped() {
        // MD5("1016") starts with "08fe2621": the hex form of the number has no leading zero.
        assertEquals("SOFTAP_8fe2621d", NetworkUtils.getSoftApSsid("1016"));
        assertEquals("47997323", NetworkUtils.getSoftApPassword("1016"));
    }
}
