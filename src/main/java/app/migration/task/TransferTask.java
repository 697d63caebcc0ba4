package app.migration.task;

import android.content.Context;
import android.os.Handler;
import android.webkit.MimeTypeMap;

import com.fm.datamigration.sony.data.ActionBase;
import com.fm.datamigration.sony.data.MigrationData;

import app.util.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The data session's queue: the actions' SessionItems become batches of ItemInfos, which the share
 * session takes one by one (nextBatch). Each batch is also registered with its action, which
 * follows its progress.
 */
public class TransferTask {
    private static final String TAG = "TransferTask";

    private static volatile TransferTask instance;

    private final Context context;
    private WeakReference<Handler> handlerRef;
    private MigrationData data;
    private final LinkedList<BatchInfo> queue = new LinkedList<>();
    private final List<ItemInfo> handledItems = new ArrayList<>();
    private final List<TransferListener> listeners = new CopyOnWriteArrayList<>();
    /** Action type of the batch handed out last: the action the share session runs. */
    private int currentActionType = -1;

    public static TransferTask getInstance(Context context) {
        if (instance == null) {
            synchronized (TransferTask.class) {
                if (instance == null) {
                    instance = new TransferTask(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private TransferTask(Context context) {
        this.context = context;
    }

    public void setHandler(WeakReference<Handler> handlerRef) {
        this.handlerRef = handlerRef;
    }

    public void setMigrationData(MigrationData data) {
        this.data = data;
    }

    public synchronized void reset() {
        queue.clear();
        handledItems.clear();
        currentActionType = -1;
    }

    public void addListener(TransferListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(TransferListener listener) {
        listeners.remove(listener);
    }

    /** One session item becomes a batch of one. */
    public void updateTask(SessionItem item) {
        if (item == null) {
            return;
        }
        ArrayList<SessionItem> list = new ArrayList<>();
        list.add(item);
        updateTasks(list);
    }

    /**
     * A list of session items becomes one batch per item type, in the list's order; each batch is
     * registered with its action and then queued.
     */
    public void updateTasks(ArrayList<? extends SessionItem> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        List<BatchInfo> batches = new ArrayList<>();
        for (SessionItem sessionItem : items) {
            if (sessionItem == null) {
                continue;
            }
            BatchInfo batch = null;
            for (BatchInfo b : batches) {
                if (b.actionType == sessionItem.itemType && Objects.equals(b.dataType, sessionItem.remotePath)) {
                    batch = b;
                    break;
                }
            }
            if (batch == null) {
                batch = new BatchInfo(sessionItem.itemType, sessionItem.remotePath);
                batch.path = sessionItem.localPath;
                batches.add(batch);
            }
            batch.addItem(toItemInfo(sessionItem));
        }
        for (BatchInfo batch : batches) {
            if (data != null) {
                data.updateBatch(batch);
            }
            synchronized (this) {
                queue.add(batch);
            }
            Logger.info(TAG, "Batch ready " + batch);
            for (TransferListener listener : listeners) {
                listener.onBatchReady(batch);
            }
        }
    }

    private static ItemInfo toItemInfo(SessionItem sessionItem) {
        ItemInfo item = new ItemInfo();
        item.itemType = sessionItem.itemType;
        item.actionType = sessionItem.itemType;
        item.filePath = sessionItem.localPath;
        item.folder = sessionItem.remotePath;
        item.dataType = sessionItem.remotePath;
        item.fromSettings = sessionItem.fromSettings;
        item.flag = sessionItem.flag;
        if (sessionItem.localPath != null) {
            File file = new File(sessionItem.localPath);
            item.fileName = file.getName();
            item.lastModified = file.lastModified();
            item.key = file.getName();
        }
        item.mimeType = sessionItem.contentType != null ? sessionItem.contentType : guessMimeType(item.fileName);
        if (sessionItem.localPath != null) {
            File file = new File(sessionItem.localPath);
            item.totalBytes = ItemInfo.isFolderType(item.mimeType) ? FileInfo.sizeOf(file) : file.length();
        }
        item.status = 190;
        return item;
    }

    private static String guessMimeType(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
    }

    /**
     * The next queued batch, or null when none is ready. With anyAction false only a batch of the
     * action that the session runs now (the first in list order that still has one) is taken.
     */
    public synchronized BatchInfo nextBatch(boolean anyAction) {
        if (!anyAction && data != null) {
            // The session runs the actions in their list order and ends each before the next.
            List<ActionBase> actions = data.getActionList();
            if (actions != null) {
                for (ActionBase action : new ArrayList<>(actions)) {
                    for (BatchInfo batch : queue) {
                        if (ItemInfo.toActionType(batch.actionType) == action.getActionType()) {
                            queue.remove(batch);
                            currentActionType = action.getActionType();
                            return batch;
                        }
                    }
                }
            }
        }
        Iterator<BatchInfo> it = queue.iterator();
        while (it.hasNext()) {
            BatchInfo batch = it.next();
            int type = ItemInfo.toActionType(batch.actionType);
            if (anyAction || currentActionType == -1 || type == currentActionType) {
                it.remove();
                // a batch of another action (the session's fallback) leaves the current action as it is
                if (!anyAction) {
                    currentActionType = type;
                }
                return batch;
            }
        }
        return null;
    }

    /** An item that its action has handled (restored, or sent and finished). */
    public synchronized void addItem(ItemInfo item) {
        if (item != null) {
            handledItems.add(item);
        }
    }

    /** A sent item: its batch's listener (the action) learns that it is finished. */
    public void recordItem(ItemInfo item) {
        if (item == null) {
            return;
        }
        BatchInfo batch = item.getBatch();
        if (batch != null) {
            batch.itemFinished(item);
        }
    }

    public synchronized List<ItemInfo> getHandledItems() {
        return new ArrayList<>(handledItems);
    }

    public void onBatchComplete(BatchInfo batch) {
        synchronized (this) {
            queue.remove(batch);
        }
        for (TransferListener listener : listeners) {
            listener.onBatchComplete(batch);
        }
    }

    /** Told when batches become ready or complete; every method has an empty default. */
    public interface TransferListener {
        default void onBatchReady(BatchInfo batch) {
        }

        default void onBatchComplete(BatchInfo batch) {
        }
    }

    /**
     * One file or folder an action wants sent: local path, the folder it goes to on the peer and
     * its item type code.
     */
    public static class SessionItem {
        public final String localPath;
        public final String remotePath;
        public final int itemType;
        /** The 4th constructor argument (true unless the item is a user's own file). */
        public final boolean succeed;
        public String contentType;
        public boolean flag;
        public boolean fromSettings;
        public boolean selected;

        public SessionItem(String localPath, String remotePath, int itemType) {
            this(localPath, remotePath, itemType, true);
        }

        public SessionItem(String localPath, String remotePath, int itemType, boolean succeed) {
            this.localPath = localPath;
            this.remotePath = remotePath;
            this.itemType = itemType;
            this.succeed = succeed;
        }

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }

        public void setFromSettings(boolean fromSettings) {
            this.fromSettings = fromSettings;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof SessionItem)) {
                return false;
            }
            SessionItem other = (SessionItem) o;
            return itemType == other.itemType && Objects.equals(localPath, other.localPath)
                    && Objects.equals(remotePath, other.remotePath);
        }

        @Override
        public int hashCode() {
            return Objects.hash(localPath, remotePath, itemType);
        }

        @Override
        public String toString() {
            return "SessionItem{" + localPath + " -> " + remotePath + ", type=" + itemType + "}";
        }
    }
}
