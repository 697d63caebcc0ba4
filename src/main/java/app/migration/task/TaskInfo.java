package app.migration.task;

/**
 * The receiver's name for the data session's work items.
 */
public class TaskInfo {
    /** A session item as the receiver sees it: the same thing as TransferTask.SessionItem. */
    public static class ActionInfo extends TransferTask.SessionItem {
        public ActionInfo(String localPath, String remotePath, int itemType, boolean succeed) {
            super(localPath, remotePath, itemType, succeed);
        }
    }
}
