package app.backup2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * SettingsBackup reads back the settings XML it wrote, and says when it could not write it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsBackupTest {

    @Test
    public void settingsXmlIsReadBackAsWritten() {
        File xml = new File(RuntimeEnvironment.getApplication().getCacheDir(), "settings.xml");
        List<SettingItem> items = new ArrayList<>();
        SettingItem item = new SettingItem();
        item.setKey("database");
        item.setName("screen_off_timeout");
        item.setValue(120000);
        items.add(item);
        SettingsBackup.writeBackupXml(xml, items);

        List<SettingItem> read = SettingsBackup.readBackupXml(xml, "/", "x");
        assertEquals(1, read.size());
        assertEquals("database", read.get(0).getKey());
        assertEquals("screen_off_timeout", read.get(0).getName());
        assertEquals("120000", read.get(0).getValue().toString().trim());
    }

    @Test
    public void writeThatFailsIsReported() {
        File xml = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone/settings.xml");
        SettingItem item = new SettingItem();
        item.setKey("database");
        item.setName("screen_brightness_mode");
        item.setValue(1);
        List<SettingItem> items = new ArrayList<>();
        items.add(item);

        assertFalse(SettingsBackup.writeBackupXml(xml, items));
    }
}
