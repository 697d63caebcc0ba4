package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.util.Pair;

import com.fm.datamigration.sony.data.ActionBase;
import com.fm.datamigration.sony.data.MigrationData;
import com.fm.datamigration.sony.host.HostInstaller;

import app.action.AppInfo;
import app.hotspot.WifiAssistantClient;
import app.migration.MigrationConfig;
import app.action.ScanItem;
import app.migration.task.ItemInfo;
import app.util.StorageHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.List;

/** The old phone writes its app list into the report; the new phone reads back which apps were picked. */
@RunWith(RobolectricTestRunner.class)
public class ReportAppActionTest {

    @Test
    public void reportIsWrittenWithTheAppsAndParsedIntoTheMovedOnes() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        for (String pkg : new String[] {"com.example.games", "com.example.notes"}) {
            shadowOf(context.getPackageManager()).installPackage(HostInstaller.writeApk(
                    new File(context.getDataDir().getParentFile(), "app/" + pkg + "/base.apk"), pkg, pkg, 7));
        }
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("primary",
                StorageHelper.getExternalDirectory(context), "storage", Process.myUserHandle(), "mounted")
                .setIsPrimary(true).build());
        MigrationConfig.getInstance(context).setSessionId("session-1");
        MigrationData data = MigrationData.getInstance(context);
        WeakReference<Handler> ui = new WeakReference<>(new Handler(Looper.getMainLooper()));
        data.setHandler(ui);
        data.reset();
        ActionBase apps = data.findActionByType(257);
        apps.prepareData();
        for (ScanItem item : apps.getItems()) {
            item.selected = ((AppInfo) item).getPkgName().equals("com.example.notes");
        }

        ReportAppAction sender = (ReportAppAction) data.findActionByType(769);
        sender.prepareData();
        sender.prepareData();
        File written = new File(data.getCachePath(), "ReportApp/reportApp.xml");
        String xml = new String(Files.readAllBytes(written.toPath()), "UTF-8");
        assertTrue(xml, xml.contains("packageName=\"com.example.notes\" appVersion=\"1.7\" versionCode=\"7\""));

        File received = new File(ActionBase.cacheRoot, "Download/DataMigration/ReportApp/reportApp.xml");
        received.getParentFile().mkdirs();
        Files.copy(written.toPath(), received.toPath());
        ItemInfo item = new ItemInfo();
        item.folder = "/Download/DataMigration/ReportApp";
        item.fileName = "reportApp.xml";
        ReportAppAction receiver = new ReportAppAction(context, ui);
        receiver.handleItem(item);

        List<Pair<String, Integer>> moved = receiver.getMovedAppInfos();
        assertEquals(1, moved.size());
        assertEquals("com.example.notes", moved.get(0).first);
        assertEquals(7, (int) moved.get(0).second);
        WifiAssistantClient.getInstance(context).unbind(context);
    }
}
