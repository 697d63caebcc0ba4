package app.backup2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.provider.Settings;

import app.migration.task.BatchInfo;

import com.fm.datamigration.sony.data.ActionBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The display settings child writes its settings XML on the old phone and applies it on the new
 * one; SettingsBackup reads back what it wrote.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayActionTest {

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
    public void displaySettingsMoveToTheNewPhone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 120000);

        DisplayAction sender = new DisplayAction(context, new WeakReference<Handler>(null));
        assertTrue(sender.prepareData());
        File sent = new File(sender.backupFile);
        File received = new File(ActionBase.cacheRoot, "Download/DataMigration/DisplaySettings/mz_backup_display.xml");
        received.getParentFile().mkdirs();
        Files.copy(sent.toPath(), received.toPath(), StandardCopyOption.REPLACE_EXISTING);

        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 15000);
        DisplayAction receiver = new DisplayAction(context, new WeakReference<Handler>(null));
        final List<String> steps = new ArrayList<>();
        receiver.setListener(new SettingsActionBase.ActionListener() {
            @Override
            public void onSendFile(String localPath, String storagePath, int type, boolean needDeleted) {
            }

            @Override
            public void onStepFinished(int type, boolean success) {
                steps.add(type + ":" + success);
            }
        });
        assertTrue(receiver.handleBatch(new BatchInfo()));

        assertEquals(1, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(120000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals("[67841:true]", steps.toString());
    }
}
