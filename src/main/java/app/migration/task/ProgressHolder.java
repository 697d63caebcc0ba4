package app.migration.task;

public class ProgressHolder {
    /**
     * Running total, starting at zero, with no synchronization of its own.
     */
    public long byteCount = 0;

    public interface ProgressListener {
        void onProgress(long bytes);
    }
}
