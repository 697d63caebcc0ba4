package app.migration.task;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of items of one type that are sent (or received) together. Progress reported to it goes
 * on to its single TaskListener (the owning action).
 */
public class BatchInfo implements ProgressHolder.ProgressListener {
    /** Type code of the batch (item type code or action type). */
    public int actionType;
    /** Key 2052: the remote folder of the batch. */
    public String dataType;
    /** 0 queued, 1 started, 2 done. */
    public int status;
    /** Result: 2 ok, 3 failed. */
    public int state;
    public int mode;
    /** Local folder of the batch. */
    public String path;
    public String info;
    /** Item count and size announced for the batch (receiver). */
    public long totalItems;
    public long totalSize;

    private final List<ItemInfo> items = new ArrayList<>();
    private int nextIndex;
    private TaskListener listener;

    public BatchInfo() {
    }

    public BatchInfo(int actionType, String dataType) {
        this.actionType = actionType;
        this.dataType = dataType;
    }

    public synchronized void addItem(ItemInfo item) {
        item.batch = this;
        items.add(item);
    }

    /** The next item to send, or null when all have been handed out. */
    public synchronized ItemInfo nextItem() {
        if (nextIndex < items.size()) {
            return items.get(nextIndex++);
        }
        return null;
    }

    public synchronized List<ItemInfo> getItems() {
        return new ArrayList<>(items);
    }

    public synchronized int size() {
        return items.size();
    }

    /** A single listener; null clears it. */
    public synchronized void addListener(TaskListener listener) {
        this.listener = listener;
    }

    private synchronized TaskListener listener() {
        return listener;
    }

    /** Adds holder.byteCount bytes of progress. */
    public void addProgress(ProgressHolder holder) {
        TaskListener l = listener();
        if (l != null && holder != null) {
            l.onProgressAdded(holder);
        }
    }

    @Override
    public void onProgress(long bytes) {
        TaskListener l = listener();
        if (l != null) {
            l.onBytesAdded(bytes);
        }
    }

    /** An item of this batch is done. */
    public void itemFinished(ItemInfo item) {
        TaskListener l = listener();
        if (l != null) {
            l.onItemFinished(item, this);
        }
    }

    @Override
    public String toString() {
        return "BatchInfo{type=" + actionType + ", dataType=" + dataType + ", status=" + status
                + ", state=" + state + ", items=" + items.size() + "}";
    }

    public interface TaskListener {
        void onItemFinished(ItemInfo item, BatchInfo batch);

        void onBytesAdded(long bytes);

        void onProgressAdded(ProgressHolder holder);
    }
}
