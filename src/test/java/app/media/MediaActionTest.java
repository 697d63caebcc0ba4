package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;

import app.action.MediaItem;
import app.action.ScanItem;
import app.migration.task.TransferTask;
import app.util.StorageHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import provider.MediaProvider;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Pictures are listed per folder, and only the files of a selected folder are queued, each to
 * its folder relative to the storage root.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaActionTest {

    private static void addImage(Context context, String path, long size) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.SIZE, size);
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Test
    public void picturesAreGroupedAndSentPerFolder() {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaProvider.class, MediaProvider.AUTHORITY);
        final List<TransferTask.SessionItem> queued = new ArrayList<>();
        Handler ui = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.obj instanceof TransferTask.SessionItem) {
                    queued.add((TransferTask.SessionItem) msg.obj);
                }
            }
        };
        MediaAction action = new MediaAction(context, new WeakReference<>(ui));
        String root = StorageHelper.getExternalDirectory(context).getAbsolutePath();
        addImage(context, root + "/DCIM/Camera/a.jpg", 100);
        addImage(context, root + "/DCIM/Camera/b.jpg", 200);
        addImage(context, root + "/Pictures/Screenshots/s.png", 50);

        action.prepareData();
        List<ScanItem> items = action.getItems();
        assertEquals(2, items.size());
        MediaItem camera = null;
        MediaItem shots = null;
        for (ScanItem item : items) {
            if (((MediaItem) item).getPath().endsWith("Camera")) {
                camera = (MediaItem) item;
            } else {
                shots = (MediaItem) item;
            }
        }
        assertEquals(2, camera.getCount());
        assertEquals(300, camera.size);
        assertEquals("/DCIM/Camera", camera.relativePath);
        assertEquals(1, shots.getCount());
        assertEquals(3, action.getPendingCount());

        shots.selected = false;
        action.prepareData();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, queued.size());
        for (TransferTask.SessionItem item : queued) {
            assertEquals("/DCIM/Camera", item.remotePath);
            assertEquals((518 << 8) | 1, item.itemType);
            assertFalse(item.succeed);
            assertEquals(new File(root + "/DCIM/Camera"), new File(item.localPath).getParentFile());
        }
    }
}
