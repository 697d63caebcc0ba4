package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.data.MigrationData;
import com.fm.datamigration.sony.host.HostInstaller;
import com.fm.datamigration.sony.ui.ActionDetailActivity;
import com.fm.datamigration.sony.ui.AppFailedDetailsActivity;
import com.fm.datamigration.sony.ui.CompleteRecommendActivity;

import app.action.AppInfo;
import app.action.ScanItem;
import app.hotspot.WifiAssistantClient;
import app.migration.MigrationConfig;
import app.migration.task.ItemInfo;
import app.util.StorageHelper;
import jp.co.sony.mc.mlc.flyme.helper.AssistantManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.StorageVolumeBuilder;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

/** The old phone lists only movable user apps; the new phone installs what arrives and lists what failed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostInstaller.class)
public class AppActionTest {

    private static PackageInfo apk(Application app, String pkg) throws Exception {
        return HostInstaller.writeApk(new File(app.getDataDir().getParentFile(), "app/" + pkg + "/base.apk"),
                pkg, pkg.substring(pkg.lastIndexOf('.') + 1), 2);
    }

    @Test
    public void scanSkipsSystemVendorSharedSplitAndUpdateCenterApps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowBuild.setBrand("Sony");
        ShadowBuild.setManufacturer("Sony");
        PackageInfo notes = apk(app, "com.example.notes");
        PackageInfo system = apk(app, "com.example.system");
        system.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        PackageInfo shared = apk(app, "com.example.gms");
        shared.sharedUserId = "com.google.uid.shared";
        PackageInfo split = apk(app, "com.example.split");
        split.applicationInfo.splitNames = new String[] {"config.xxhdpi"};
        for (PackageInfo info : new PackageInfo[] {notes, system, shared, split, apk(app, "com.miui.gallery"),
                apk(app, "com.example.sony")}) {
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        app.getPackageManager().setInstallerPackageName("com.example.sony", "com.sonyericsson.updatecenter");
        new File(StorageHelper.getExternalDirectory(app), "Android/data/com.example.notes").mkdirs();
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("primary",
                StorageHelper.getExternalDirectory(app), "storage", Process.myUserHandle(), "mounted")
                .setIsPrimary(true).build());

        MigrationData.getInstance(app).setHandler(new WeakReference<>(new Handler(Looper.getMainLooper())));
        MigrationData.getInstance(app).reset();
        AppAction action = (AppAction) MigrationData.getInstance(app).findActionByType(257);
        action.prepareData();

        List<ScanItem> items = action.getItems();
        assertEquals(1, items.size());
        AppInfo listed = (AppInfo) items.get(0);
        assertEquals("com.example.notes", listed.getPkgName());
        assertEquals(new File(notes.applicationInfo.sourceDir).length(), listed.getApkSize());
        assertEquals(1, listed.getItems().size());

        ActionDetailActivity detail = Robolectric.buildActivity(ActionDetailActivity.class,
                new Intent().putExtra("action_type", 257)).create().get();
        RecyclerView list = detail.findViewById(R.id.migration_base_item_detail_list);
        RecyclerView.Adapter adapter = list.getAdapter();
        assertEquals(1, adapter.getItemCount());
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        assertEquals("notes", ((TextView) row.itemView.findViewById(R.id.action_item_detail_name)).getText().toString());
        // Sent: only an APK whose every byte went out (status 200) counts as moved.
        MigrationConfig.getInstance(app).setMode(0);
        action.prepareData(); // the send of the ticked apps
        ItemInfo sent = new ItemInfo();
        sent.itemType = 65793;
        sent.filePath = listed.getSourcePath();
        sent.status = 491;
        action.handleItem(sent);
        assertEquals(1, action.collectResultApps().size());
        sent.status = 200;
        action.handleItem(sent);
        assertEquals(0, action.collectResultApps().size());
        WifiAssistantClient.getInstance(app).unbind(app);
    }

    @Test
    public void receivedAppsAreInstalledAndRefusedOnesListedAsFailed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(helperPackage());
        ComponentName helper = new ComponentName("jp.co.sony.mc.mlc.flyme.helper",
                "jp.co.sony.mc.mlc.flyme.helper.AssistantManagerService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(helper), helper,
                Robolectric.buildService(AssistantManagerService.class).create().get().onBind(new Intent()));
        WifiAssistantClient.getInstance(app).unbind(app);
        WifiAssistantClient.getInstance(app);
        shadowOf(Looper.getMainLooper()).idle();
        MigrationConfig.getInstance(app).setMode(1);
        HostInstaller.REFUSED.add("com.example.games");
        MigrationData.getInstance(app).setHandler(new WeakReference<>(new Handler(Looper.getMainLooper())));
        MigrationData.getInstance(app).reset();
        AppAction action = (AppAction) MigrationData.getInstance(app).findActionByType(257);

        for (String pkg : new String[] {"com.example.notes", "com.example.games"}) {
            ItemInfo item = new ItemInfo();
            item.itemType = 65793;
            item.filePath = HostInstaller.writeApk(new File(StorageHelper.getExternalDirectory(app),
                    "Download/DataMigration/apk/" + pkg + "/base.apk"), pkg, pkg, 1).applicationInfo.sourceDir;
            // The action's own thread waits for the install result, which the main looper delivers.
            FutureTask<Boolean> handled = new FutureTask<>(() -> action.handleItem(item));
            new Thread(handled).start();
            while (!handled.isDone()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(handled.get());
        }

        assertNotNull(app.getPackageManager().getPackageInfo("com.example.notes", 0));
        List<ScanItem> failed = action.collectResultApps();
        assertEquals(1, failed.size());
        assertEquals("com.example.games", ((AppInfo) failed.get(0)).getPkgName());
        // The completion screen counts it under its summary, which opens the failed list.
        CompleteRecommendActivity complete = Robolectric.buildActivity(CompleteRecommendActivity.class).setup().get();
        assertTrue(((TextView) complete.findViewById(R.id.complete_summary)).getText().toString()
                .endsWith(app.getString(R.string.migration_err_app_tip, 1)));
        complete.findViewById(R.id.migration_summery_layout).performClick();
        Intent opened = shadowOf(complete).getNextStartedActivity();
        AppFailedDetailsActivity screen = Robolectric.buildActivity(AppFailedDetailsActivity.class, opened).setup().get();
        assertEquals(app.getString(R.string.migration_err_app_tip, 1),
                ((TextView) screen.findViewById(R.id.app_failed_summery)).getText().toString());
        WifiAssistantClient.getInstance(app).unbind(app);
    }

    /** The APK list (26) goes out before the backup complete (22), which counts the batches as all added. */
    @Test
    public void selfUpdateQueuesItsApkBeforeReportingTheBackupComplete() {
        Application app = RuntimeEnvironment.getApplication();
        // Work handed to the single scheduler never runs here, so only what is posted at once counts.
        RxJavaPlugins.setSingleSchedulerHandler(scheduler -> new TestScheduler());
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("primary",
                StorageHelper.getExternalDirectory(app), "storage", Process.myUserHandle(), "mounted")
                .setIsPrimary(true).build());
        final List<Integer> messages = new ArrayList<>();
        MigrationData.getInstance(app).setHandler(new WeakReference<>(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                messages.add(msg.what);
            }
        }));
        MigrationData.getInstance(app).reset();
        AppAction action = (AppAction) MigrationData.getInstance(app).findActionByType(257);
        try {
            action.startBackupSelf(app);
            action.prepareData();
            action.onBackupComplete(257);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            RxJavaPlugins.reset();
        }

        assertTrue(messages.toString(), messages.contains(26));
        assertTrue(messages.toString(), messages.indexOf(26) < messages.indexOf(22));
    }

    private static PackageInfo helperPackage() {
        PackageInfo helper = new PackageInfo();
        helper.packageName = "jp.co.sony.mc.mlc.flyme.helper";
        helper.applicationInfo = new ApplicationInfo();
        helper.applicationInfo.packageName = helper.packageName;
        return helper;
    }
}
