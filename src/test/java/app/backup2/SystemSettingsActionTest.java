package app.backup2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import app.migration.task.BatchInfo;
import app.migration.task.ItemInfo;
import app.migration.task.TransferTask;

import com.fm.datamigration.sony.data.ActionBase;
import com.fm.datamigration.sony.host.HostVendorApps;
import com.fm.datamigration.sony.host.HostWallpaper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import vendor.LauncherApp;
import vendor.LocalBackupApp;

/**
 * The settings container backs up its children on the old phone and sends their files; a fresh
 * phone that gets those files as batches applies them, the vendor apps answering both sides.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWallpaper.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SystemSettingsActionTest {
    private final List<TransferTask.SessionItem> sent = new ArrayList<>();
    private int backupsDone;

    @Test
    public void settingsMoveToAFreshPhone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostVendorApps.installPackage(app, "jp.co.sony.mc.mlc.flyme.helper");
        HostVendorApps.install(app);
        ContentResolver resolver = app.getContentResolver();
        WallpaperManager wallpapers = WallpaperManager.getInstance(app);
        LocalBackupApp inputMethod = LocalBackupApp.inputMethod();
        LauncherApp launcher = new LauncherApp();
        Settings.System.putInt(resolver, "screen_off_timeout", 120000);
        Settings.System.putInt(resolver, "screen_brightness_mode", 1);
        Settings.System.putString(resolver, "ringtone", "content://media/internal/audio/media/2");
        wallpapers.setBitmap(solid(Color.GREEN));
        inputMethod.store(app).edit().putString("layout", "qwerty").commit();
        launcher.store(app).edit().putString(LauncherApp.KEY_LAYOUT, "{\"screens\":[3]}").commit();

        Handler service = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 26) {
                    sent.add((TransferTask.SessionItem) msg.obj);
                } else if (msg.what == 22) {
                    backupsDone++;
                }
            }
        };
        SystemSettingsAction oldPhone = new SystemSettingsAction(app, new WeakReference<>(service));
        oldPhone.startHandler();
        // backed up when the phones connect (prepareUnfinished), sent on start (sendData)
        oldPhone.prepareData();
        // the row counts every child as selected
        assertEquals(oldPhone.getItems().size(), oldPhone.getSelectedCount());
        oldPhone.sendStartMessage();
        for (int i = 0; i < 400 && backupsDone < 2; i++) {
            idle();
        }

        // the new phone: other values, then what arrives
        Settings.System.putInt(resolver, "screen_off_timeout", 15000);
        Settings.System.putInt(resolver, "screen_brightness_mode", 0);
        Settings.System.putString(resolver, "ringtone", "content://media/internal/audio/media/1");
        wallpapers.setBitmap(solid(Color.RED));
        inputMethod.store(app).edit().clear().commit();
        launcher.store(app).edit().clear().commit();
        SystemSettingsAction newPhone = new SystemSettingsAction(app, new WeakReference<>(service));
        newPhone.startHandler();
        Map<String, BatchInfo> batches = new LinkedHashMap<>();
        for (TransferTask.SessionItem item : sent) {
            // the transfer: a file lands in the remote folder, a folder (tar) becomes it
            File from = new File(item.localPath);
            File to = new File(ActionBase.cacheRoot + item.remotePath);
            copy(from, ItemInfo.isFolderType(item.contentType) ? to : new File(to, from.getName()));
            BatchInfo batch = batches.get(item.itemType + item.remotePath);
            if (batch == null) {
                batch = new BatchInfo(item.itemType, item.remotePath);
                batch.path = batch.dataType;
                batch.mode = oldPhone.getSetupMode();
                batches.put(item.itemType + item.remotePath, batch);
                newPhone.addBatch(batch);
            }
            ItemInfo received = new ItemInfo();
            received.itemType = item.itemType;
            newPhone.postItem(received);
        }
        for (BatchInfo batch : batches.values()) {
            newPhone.postBatch(batch);
        }
        newPhone.finishBatch();
        for (int i = 0; i < 20; i++) {
            idle();
        }

        assertEquals(120000, Settings.System.getInt(resolver, "screen_off_timeout"));
        assertEquals(1, Settings.System.getInt(resolver, "screen_brightness_mode"));
        assertEquals("content://media/internal/audio/media/2", Settings.System.getString(resolver, "ringtone"));
        assertEquals(Color.GREEN, shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM).getPixel(0, 0));
        assertEquals(Color.GREEN, shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_LOCK).getPixel(0, 0));
        assertEquals("qwerty", inputMethod.store(app).getString("layout", null));
        assertEquals("{\"screens\":[3]}", launcher.store(app).getString(LauncherApp.KEY_LAYOUT, null));
    }

    private static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            for (File child : from.listFiles()) {
                copy(child, new File(to, child.getName()));
            }
            return;
        }
        to.getParentFile().mkdirs();
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(50);
    }
}
