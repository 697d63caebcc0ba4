package app.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import app.action.FileActionBase;
import app.action.MediaItem;
import app.action.ScanItem;
import app.migration.MigrationConfig;
import app.migration.task.TransferTask;
import app.util.FileUtils;
import app.util.Logger;

import icloud.data.MigrationRepository;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Common part of the picture, video and music actions. The first prepareData call scans the
 * media store, the second queues every file of the selected items with its folder relative to
 * the storage root, so it lands in the same folder on the new phone. In retransmission (status 2)
 * only the items recorded for the peer in the first transfer are sent again.
 */
public abstract class MediaActionBase extends FileActionBase {

    protected MediaActionBase(Context context, WeakReference<Handler> handler, int actionType,
            int labelRes, int iconRes) {
        super(context, handler);
        this.actionType = actionType;
        this.labelRes = labelRes;
        this.iconRes = iconRes;
        this.name = context.getString(labelRes);
        this.items = new ArrayList<>();
    }

    /**
     * The records of what was sent to which phone.
     */
    protected MigrationRepository repository() {
        return MigrationRepository.getInstance(context);
    }

    /**
     * Fills items from the media store.
     */
    protected abstract void scan();

    /**
     * The files an item stands for.
     */
    protected abstract List<String> filesOf(ScanItem item);

    /**
     * Whether the item was recorded for the peer in the first transfer.
     */
    protected abstract boolean isRecorded(String receiverImei, ScanItem item);

    /**
     * Records a selected item for the peer, for a later retransmission.
     */
    protected abstract void record(String receiverImei, ScanItem item);

    @Override
    public boolean prepareData() {
        if (dataReady) {
            if (isBatchAddComplete()) {
                Logger.debug(getClass().getSimpleName(), " batch is add to wlanclientsession, so pass");
                return true;
            }
            boolean retrans = data.getStatus() == 2;
            String imei = MigrationConfig.getInstance(context).getRemoteImei();
            int itemType = (actionType << 8) | 1;
            for (ScanItem item : items) {
                if (stopFlag.get()) {
                    break;
                }
                if (retrans ? !isRecorded(imei, item) : !item.selected) {
                    continue;
                }
                for (String file : filesOf(item)) {
                    // false: the sent file is the user's own and must never be deleted
                    onBatchSession(new TransferTask.SessionItem(file, relativeFolder(file), itemType, false));
                }
            }
            hasSent = true;
            return true;
        }
        items = new ArrayList<>();
        pendingCount = 0;
        totalLength = 0;
        scan();
        refreshPending();
        dataReady = true;
        finishSelection(actionType);
        return true;
    }

    /**
     * In the first transfer every selected item is recorded for the peer; message 31 follows.
     */
    @Override
    public void storeSelectedData() {
        super.storeSelectedData();
        if (data.getStatus() != 1 || items == null) {
            return;
        }
        final String imei = MigrationConfig.getInstance(context).getRemoteImei();
        Observable.fromIterable(new ArrayList<>(items))
                .filter(item -> item.selected)
                .doOnComplete(() -> sendMessage(31, -1, -1, null))
                .subscribeOn(Schedulers.io())
                .subscribe(item -> record(imei, item), Throwable::printStackTrace);
    }

    /**
     * The file's folder relative to the storage root, such as "/DCIM/Camera".
     */
    protected static String relativeFolder(String filePath) {
        String parent = new File(filePath).getParent();
        String root = ScanItem.cacheRoot;
        if (parent != null && root != null && parent.startsWith(root)) {
            return parent.substring(root.length());
        }
        return parent;
    }

    /**
     * Groups the files of a media collection by their folder, one MediaItem per folder.
     */
    protected void scanFolders(Uri collection) {
        Map<String, MediaItem> folders = new LinkedHashMap<>();
        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE};
        try (Cursor cursor = context.getContentResolver().query(collection, projection, null, null,
                MediaStore.MediaColumns.DATA)) {
            while (cursor != null && cursor.moveToNext() && !stopFlag.get()) {
                String path = cursor.getString(0);
                if (path == null || FileUtils.isIgnoredPath(path)) {
                    continue;
                }
                String folder = new File(path).getParent();
                if (folder == null) {
                    continue;
                }
                MediaItem item = folders.get(folder);
                if (item == null) {
                    item = new MediaItem(context, folder);
                    folders.put(folder, item);
                }
                item.addFile(path, cursor.getLong(1));
            }
        } catch (Exception e) {
            Logger.error(getClass().getSimpleName(), "Media scan failed", e);
        }
        for (MediaItem item : folders.values()) {
            addItem(item, true);
        }
    }
}
