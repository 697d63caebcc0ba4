/*
 * Runs the receiving side of a migration on a handler thread. Transfer callbacks from
 * WlanTransferController are turned into messages, so action updates, item completions, status
 * changes and task updates are all handled in order on this looper. A start message creates the
 * controller and starts its session, and completed items are posted to their action and then
 * passed to MediaScanNotifier. A self-reposting message redraws the status notification every two
 * seconds, while a delayed timeout message acts as a watchdog that each network sync pushes back.
 * The quit message tears everything down and stops the looper.
 */
package app.migration;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.data.ActionBase;

import app.migration.task.BatchInfo;
import app.migration.task.ItemInfo;
import app.migration.task.TransferTask;
import app.network.WlanTransferController;
import app.util.FileUtils;
import app.util.Logger;
import app.util.ReflectUtils;
import app.util.SystemUtils;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class ServerMessageHandler extends BaseSessionHandler {
    private WlanTransferController remoteTask = null;
    private MediaScanNotifier mediaScanner = null;

    public ServerMessageHandler(Context context, Looper looper, WeakReference<Handler> handlerRef) {
        super(context, looper, handlerRef);
        status = 0;
        mediaScanner = new MediaScanNotifier(context);
    }

    /**
     * Runs on the looper when the watchdog message fires. It stops the controller directly with
     * code 487 and no sync.
     */
    public void onTimeout() {
        if (remoteTask == null) {
            Logger.debug("ServerHandler", "Transfer is null when timeout.");
            return;
        }
        remoteTask.stopTransfer(487, false);
    }

    /**
     * Rebuilds the status notification from dataStore's state. Nothing is posted when
     * notifications are off, while waiting (state 1), or for unrecognized states. When
     * MigrationConfig is enabled, the notification is removed instead for state 4, and for state 5
     * with at least one completed action. States 2 and 3 give an ongoing notification with
     * progress; 4 and 5 give a dismissable one.
     */
    protected void refreshNotification() {
        if (!notifyEnabled) {
            Logger.debug("ServerHandler", "No need update notification.");
            return;
        }

        int status = dataStore.getState();
        if (status == 1) {
            Logger.debug("ServerHandler", "The status is waiting, no need update the notification.");
            return;
        }

        if (MigrationConfig.getInstance(context).isEnabled()) {
            if (status == 4) {
                // Remove the complete notification in setup mode.
                Logger.debug("ServerHandler", "The status is STATUS_COMPLETE in setup mode, "
                        + "no need update the notification.");
                removeNotifications(context);
                return;
            } else if (status == 5) {
                int successes = dataStore.getDoneCount();
                if (successes > 0) {
                    Logger.debug("ServerHandler", "The status is STATUS_FAILED in setup mode, "
                            + "no need update the notification. successActionCount " + successes);
                    removeNotifications(context);
                    return;
                }
            }
        }

        ensureNotificationChannel(context);

        int smallIconId = R.drawable.notification_statusbar_running;
        String title = null;
        String content = null;
        int progress = 0;
        boolean ongoing = false;

        int successActionCount;
        FileUtils.FormattedSize size;

        switch (status) {
            case 2:
                title = context.getString(R.string.migration_base_notification_title_server_running);
                content = dataStore.getRemainingTimeText();
                // Without remaining-time text, the running notification is skipped this round; the
                // two-second refresh tries again.
                if (content == null) {
                    Logger.debug("ServerHandler", "The tips is null.");
                    return;
                }
                long transferedLength = dataStore.getProgress();
                long totalLength = dataStore.getTotalLength();
                progress = FileUtils.getPercent(transferedLength, totalLength);
                ongoing = true;
                break;

            case 3:
                title = context.getString(R.string.migration_base_notification_title_server_recovering);
                // If no paused action is found, the notification shows only the title with zero
                // progress.
                ActionBase action = dataStore.findPausedAction();
                if (action != null) {
                    content = context.getString(R.string.migration_base_notification_text_server_recovering, action.getLabel());
                    progress = action.getUiPercent();
                }
                ongoing = true;
                break;

            case 4:
                smallIconId = R.drawable.notification_statusbar_finish;
                title = context.getString(R.string.migration_base_notification_title_server_complete);
                size = FileUtils.formatSize(dataStore.getTotalLength());
                content = context.getString(R.string.migration_base_notification_text_complete, size.toString());
                break;

            case 5:
                smallIconId = R.drawable.notification_statusbar_finish;
                successActionCount = dataStore.getDoneCount();
                title = context.getString(R.string.migration_base_notification_title_server_failed);
                // A failure with some completed actions looks like a completion, with the finish
                // icon and total size. Only a failure with none uses the failed icon, and there
                // reason 494 selects the storage-full text.
                if (successActionCount > 0) {
                    size = FileUtils.formatSize(dataStore.getTotalLength());
                    content = context.getString(R.string.migration_base_notification_text_complete, size.toString());
                } else {
                    smallIconId = R.drawable.notification_statusbar_failed;
                    if (dataStore.getReason() == 494) {
                        content = context.getString(
                                R.string.migration_base_notification_text_server_failed_sdcard_full);
                    } else {
                        content = context.getString(R.string.migration_failed_txt_receive);
                    }
                }
                break;

            default:
                Logger.debug("ServerHandler", "Status = " + status);
                return;
        }

        PendingIntent activity = PendingIntent.getActivity(context, 1, launchIntent, PendingIntent.FLAG_MUTABLE);

        // The icon and builder are created once under the shared lock and reused, so each refresh
        // only updates fields on the same builder.
        synchronized (lock) {
            if (largeIcon == null) {
                largeIcon = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.migration_notification);
            }
            if (notificationBuilder == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationBuilder = new Notification.Builder(context, "Migration default");
                } else {
                    notificationBuilder = new Notification.Builder(context);
                }

                if (SystemUtils.isTestMode()) {
                    ReflectUtils.setNestedField(Notification.Builder.class, notificationBuilder, "mFlymeNotificationBuilder",
                            "mNotificationIcon", "mInternalApp", R.drawable.migration_notification, 1);
                } else {
                    notificationBuilder.setLargeIcon(largeIcon);
                }
                // Reflection looks up a public nested builder field and calls its
                // setCircleProgressBar(true). If the field or method is absent, the exception is
                // logged and the notification is still built.
                try {
                    Field builderField = Notification.Builder.class.getField("mFlymeNotificationBuilder");
                    Object flymeBuilder = builderField.get(notificationBuilder);
                    Method setCircleProgressBar = builderField.getType().getDeclaredMethod("setCircleProgressBar", new Class[]{boolean.class});
                    setCircleProgressBar.invoke(flymeBuilder, new Object[]{Boolean.TRUE});
                } catch (Exception e) {
                    Logger.error("ServerHandler", "error when show notificaiton");
                    e.printStackTrace();
                }
            }
            notificationBuilder.setSmallIcon(smallIconId);
            notificationBuilder.setContentTitle(title);
            if (content != null) {
                notificationBuilder.setContentText(content);
            }

            notificationBuilder.setContentIntent(activity);
            notificationBuilder.setShowWhen(false);
            notificationBuilder.setNumber(0);
            notificationBuilder.setOngoing(ongoing);
            // Ongoing states show determinate progress out of 100 and stay until replaced.
            // Finished states clear the bar and are dismissed when tapped.
            if (ongoing) {
                notificationBuilder.setProgress(100, progress, false);
                notificationBuilder.setAutoCancel(false);
            } else {
                notificationBuilder.setProgress(0, 0, false);
                notificationBuilder.setAutoCancel(true);
            }

            Notification notification = notificationBuilder.build();
            // Both paths use notification id 1, so each refresh replaces the previous notification
            // instead of adding another.
            if (foregroundMode && serviceRef != null && serviceRef.get() != null) {
                serviceRef.get().startForeground(1, notification);
            } else {
                notificationManager.notify("MzDataMigration", 1, notification);
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        Logger.debug("ServerHandler", "Receive message " + msg.what);
        switch (msg.what) {
            case 0:
                BatchInfo batchInfo = (BatchInfo) msg.obj;
                // Batches and items are routed to the matching action by their type code; unknown
                // codes are logged and dropped.
                ActionBase action = dataStore.findActionByTypeCode(batchInfo.actionType);
                if (action == null) {
                    Logger.debug("ServerHandler", "Action is null with batch type " + batchInfo.actionType);
                    break;
                }
                action.postBatch(batchInfo);
                break;

            case 1:
                ItemInfo item = (ItemInfo) msg.obj;
                ActionBase actionItem = dataStore.findActionByTypeCode(item.itemType);
                if (actionItem == null) {
                    Logger.debug("ServerHandler", "Action is null with item type " + item.itemType);
                    break;
                }
                actionItem.postItem(item);

                // Scanning runs only after the action has recorded the item.
                mediaScanner.scanItem(actionItem, item);
                break;

            case 2:
                if (this.remoteTask == null) {
                    // The controller is created on the first start message and then reused.
                    // stopTransfer clears it, so a later start message builds a new one.
                    this.remoteTask = new WlanTransferController(context, handlerRef, this);
                }
                this.remoteTask.startSession(1);

                foregroundMode = SystemUtils.isAlwaysFinishActivities(context);
                break;

            case 4:
                // The order matters. Files are deleted only for an unfinished migration, then the
                // scanner queue is dropped, then every pending message is removed, which stops the
                // refresh loop and the watchdog. One final refresh shows the end state before the
                // controller's threads are released and the looper quits.
                if (!finished) {
                    dataStore.deleteFilesAsync();
                }
                mediaScanner.disconnectScanner();
                removeCallbacksAndMessages(null);
                refreshNotification();
                if (this.remoteTask != null) {
                    this.remoteTask.releaseThreads();
                }
                getLooper().quit();
                break;

            case 6:
                refreshNotification();
                // Reposts itself every 2000 ms until the quit message removes all callbacks and
                // messages.
                sendMessageDelayed(obtainMessage(6), 2000);
                break;

            case 7:
                ActionBase appInitAction = (ActionBase) msg.obj;
                appInitAction.sendFinishCheck();
                break;

            case 9:
                // Messages 9, 8, 103 and 109 do nothing when no controller exists, that is, before
                // a start message or after stopTransfer.
                if (remoteTask != null) {
                    remoteTask.startTransfer();
                }
                break;

            case 8:
                if (remoteTask != null) {
                    remoteTask.sendAvailableStorage();
                }
                break;

            case 102:
                this.onTimeout();
                break;

            case 103:
                boolean isPaused = true;
                // arg1 of 1 means pause; any other value resumes.
                if (msg.arg1 != 1) {
                    isPaused = false;
                }
                if (remoteTask != null) {
                    remoteTask.setTransferState(isPaused);
                }
                break;

            case 109:
                if (remoteTask != null) {
                    remoteTask.startServer();
                }
                break;

            case 10:
                dataStore.sendDataFor(msg.arg1);
                break;

            case 11:
                // onTaskUpdate sends arg1 0 with one SessionItem and onTasksUpdated sends 1 with a
                // list, so arg1 decides the cast.
                if (msg.arg1 != 1) {
                    taskManager.updateTask((TransferTask.SessionItem) msg.obj);
                    break;
                }
                taskManager.updateTasks((ArrayList) msg.obj);
                break;

            default:
                super.handleMessage(msg);
                break;
        }
    }

    /**
     * Callbacks only enqueue work, so the actions and the scanner are touched only on this
     * handler's thread, in cases 0 and 1.
     */
    @Override
    public void onActionUpdate(BatchInfo batchInfo) {
        Logger.error("ServerHandler", "batch info: " + batchInfo.info);
        obtainMessage(0, batchInfo).sendToTarget();
    }

    @Override
    public void onItemComplete(ItemInfo item) {
        Logger.debug("ServerHandler", "onItemComplete " + item);
        obtainMessage(1, item).sendToTarget();
    }

    /**
     * Each network sync removes the pending watchdog and, while the socket is connected, arms a
     * new one 60 seconds out. If no sync arrives in that window, onTimeout stops the transfer.
     */
    @Override
    public void onRecvSyncNetwork() {
        removeMessages(102);
        if (socketConnected) {
            sendMessageDelayed(
                    obtainMessage(102), 60 * DateUtils.SECOND_IN_MILLIS);
        }
    }

    /**
     * The first watchdog fires 15 seconds after connecting unless a sync pushes it back.
     * Connecting also turns notifications on.
     */
    @Override
    public void onSocketConnected() {
        socketConnected = true;
        notifyEnabled = true;
        sendMessageDelayed(
                obtainMessage(102), 15 * DateUtils.SECOND_IN_MILLIS);
    }

    @Override
    public void onQuit() {
        Logger.debug("ServerHandler", "The server handler will quit.");
        obtainMessage(4).sendToTarget();
    }

    /**
     * Synchronized and one-shot: once stopped is set, later calls return at once. Clearing
     * socketConnected stops onRecvSyncNetwork from re-arming the watchdog. Nulling the controller
     * turns later controller messages into no-ops.
     */
    @Override
    public synchronized void stopTransfer(int failCode, boolean needSync) {
        if (stopped) {
            return;
        }
        socketConnected = false;
        removeMessages(102);

        if (remoteTask != null) {
            remoteTask.stopTransfer(failCode, needSync);
            remoteTask = null;
        }
        stopped = true;
    }

    private void cleanup() {
    }

    @Override
    public void onFlush() {
    }

    @Override
    public void onPause() {
        cleanup();
    }

    @Override
    public void onResume() {
        obtainMessage(9).sendToTarget();
    }

    public void sendAvailableStorage() {
        obtainMessage(8).sendToTarget();
    }

    @Override
    public void onTaskUpdate(TransferTask.SessionItem info) {
        obtainMessage(11, 0, -1, info).sendToTarget();
    }

    @Override
    public void onTasksUpdated(ArrayList<TransferTask.SessionItem> actionInfoList) {
        obtainMessage(11, 1, -1, actionInfoList).sendToTarget();
    }

    @Override
    public void onStatusChanged(int newStatus) {
        obtainMessage(10, newStatus, -1).sendToTarget();
    }

    @Override
    public void onActionReady(ActionBase action) {
        obtainMessage(7, action).sendToTarget();
    }

    @Override
    public void onNotificationUpdate() {
        obtainMessage(6).sendToTarget();
    }

    @Override
    public void onStart() {
        obtainMessage(2).sendToTarget();
    }
}
