/*
 * Drives the client side of a migration session on a Handler looper. Callbacks are turned into
 * message codes posted to this handler, and handleMessage dispatches each code to the
 * WlanTransferController, the task manager, the data store's actions or the notification code.
 * Code 3 creates the controller and starts the session. Once the socket connects, an RxJava
 * interval requests a sync every 5 seconds and stops the transfer if no sync reply arrives for 90
 * seconds. Code 7 with no payload refreshes the notification every 2 seconds until code 4 clears
 * the queue and quits the looper.
 */
package app.migration;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.data.ActionBase;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import app.network.WlanTransferController;
import app.network.WlanMessage;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import app.migration.task.BatchInfo;
import app.migration.task.ItemInfo;
import app.migration.task.TransferTask;
import app.util.FileUtils;
import app.util.Logger;
import app.util.SystemUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class ClientSessionHandler extends BaseSessionHandler {
    public ClientSessionHandler(Context context, Looper looper, WeakReference<Handler> handlerRef) {
        super(context, looper, handlerRef);
        // Replaces the context the base constructor stored. The base class has already fetched its
        // singletons and system services with the original context.
        this.context = context.getApplicationContext();
        this.status = 1;
        this.stateLock = new Object();
    }

    /**
     * Posts a one-off, auto-cancelling notification with the given string resource under untagged
     * id 10, so it does not replace the tagged id-1 progress notification.
     */
    private void showCustomNotification(int strId) {
        Logger.info("ClientHandler", " notifyCustomMsgInter");
        ensureNotificationChannel(this.context);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this.context, "Migration default") : new Notification.Builder(this.context);
        builder.setContentText(this.context.getString(strId));
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.notification_statusbar_running);
        ((NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(10, builder.build());
    }

    /**
     * Builds the progress notification from the data store's state. State 2 (running) shows a bar
     * out of 100 and the remaining-time text, state 4 (complete) shows the formatted total size,
     * and state 5 (failed) shows a failure text. Nothing is posted when notifyEnabled is false,
     * when the state is 1 or any other unlisted value, or when the remaining-time text is null.
     */
    protected void updateNotification() {
        String titleStr;
        String tipStr;
        int icon;
        if (!this.notifyEnabled) {
            Logger.info("ClientHandler", "No need update notification.");
            return;
        }
        int status = this.dataStore.getState();
        if (status == 1) {
            Logger.info("ClientHandler", "The status is waiting, no need update the notification.");
            return;
        }
        int progress = 0;
        ensureNotificationChannel(this.context);
        boolean ongoing = true;
        if (status != 2) {
            if (status == 4) {
                titleStr = this.context.getString(R.string.migration_base_notification_title_client_complete);
                String formatSizeText = FileUtils.formatSize(this.dataStore.getTotalLength()).toString();
                tipStr = this.context.getString(R.string.migration_base_notification_text_complete, formatSizeText);
                progress = 0;
                icon = R.drawable.notification_statusbar_finish;
                ongoing = false;
            } else if (status == 5) {
                titleStr = this.context.getString(R.string.migration_base_notification_title_client_failed);
                int reason = this.dataStore.getReason();
                // Reason 494 selects the sdcard-full text; every other reason uses the generic
                // failure text.
                if (reason == 494) {
                    tipStr = this.context.getString(R.string.migration_base_notification_text_client_failed_sdcard_full);
                } else {
                    tipStr = this.context.getString(R.string.migration_base_notification_text_failed);
                }
                progress = 0;
                icon = R.drawable.notification_statusbar_failed;
                ongoing = false;
            } else {
                Logger.info("ClientHandler", "Status = " + status);
                return;
            }
        } else {
            titleStr = this.context.getString(R.string.migration_base_notification_title_client_running);
            tipStr = this.dataStore.getRemainingTimeText();
            if (tipStr == null) {
                Logger.info("ClientHandler", "The tips is null.");
                return;
            }
            progress = FileUtils.getPercent(this.dataStore.getProgress(), this.dataStore.getTotalLength());
            Logger.info("ClientHandler", " updateNotification " + progress + " getCurrentLength " + this.dataStore.getProgress() + " getTotalLength " + this.dataStore.getTotalLength());
            icon = R.drawable.notification_statusbar_running;
        }
        // Request code 1 with the base class's launcher intent. An explicit mutability flag is
        // required when targeting API 31 and up.
        PendingIntent intent = PendingIntent.getActivity(this.context, 1, this.launchIntent, PendingIntent.FLAG_MUTABLE);
        synchronized (this.lock) {
            // The large icon and the builder are created once and reused, so each refresh only
            // resets the fields set below.
            if (this.largeIcon == null) {
                this.largeIcon = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.migration_notification);
            }
            if (this.notificationBuilder == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.notificationBuilder = new Notification.Builder(this.context, "Migration default");
                } else {
                    this.notificationBuilder = new Notification.Builder(this.context);
                }
                this.notificationBuilder.setLargeIcon(this.largeIcon);
            }
            this.notificationBuilder.setSmallIcon(icon);
            this.notificationBuilder.setContentTitle(titleStr);
            this.notificationBuilder.setContentText(tipStr);
            this.notificationBuilder.setContentIntent(intent);
            this.notificationBuilder.setShowWhen(false);
            this.notificationBuilder.setNumber(0);
            this.notificationBuilder.setOngoing(ongoing);
            // Running shows a determinate bar and cannot be swiped away. Finished states pass max
            // 0, which removes the bar, and dismiss themselves when tapped.
            if (ongoing) {
                this.notificationBuilder.setProgress(100, progress, false);
                this.notificationBuilder.setAutoCancel(false);
            } else {
                this.notificationBuilder.setProgress(0, progress, false);
                this.notificationBuilder.setAutoCancel(true);
            }
            Notification notification = this.notificationBuilder.build();
            // In foreground mode the bound service shows the notification instead
            if (this.foregroundMode && this.serviceRef != null && this.serviceRef.get() != null) {
                this.serviceRef.get().startForeground(1, notification);
            } else {
                // The tag and id match what the base class cancels below API 26.
                this.notificationManager.notify("MzDataMigration", 1, notification);
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        Logger.info("ClientHandler", "Receive message " + msg.what);
        // The codes listed here go to the base handler, which acts only on 100 and logs the rest.
        switch (msg.what) {
            case 0:
            case 2:
            case 5:
            case 6:
            case 9:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 100:
                super.handleMessage(msg);
                return;
            // Posted by onResume, and a no-op once stopTransfer has dropped the controller.
            case 1:
                if (this.wlanManager != null) {
                    this.wlanManager.startTransfer();
                    return;
                }
                return;
            // Posted by reset in the base class.
            case 109:
                if (this.wlanManager != null) {
                    this.wlanManager.startServer();
                    return;
                }
                return;
            // Posted by onStart. The controller is created lazily and kept across repeated starts,
            // and foregroundMode is read here so later notification refreshes know whether to go
            // through startForeground.
            case 3:
                if (this.wlanManager == null) {
                    this.wlanManager = new WlanTransferController(this.context, this.handlerRef, this);
                }
                this.wlanManager.startSession(0);
                this.foregroundMode = SystemUtils.isAlwaysFinishActivities(this.context);
                return;
            // Posted by onQuit. Files are deleted unless markFinished was called. Clearing the
            // queue ends the 2-second refresh loop of code 7 before one last notification update,
            // and quitting the looper leaves any later posts unhandled.
            case 4:
                if (!this.finished) {
                    this.dataStore.deleteFilesAsync();
                }
                removeCallbacksAndMessages(null);
                updateNotification();
                getLooper().quit();
                return;
            // A payload comes from onProgress and shows a one-off notification. No payload comes
            // from onNotificationUpdate and starts a loop that refreshes the progress notification
            // and reposts itself every 2000 ms.
            case 7:
                Object stringId = msg.obj;
                if (stringId != null) {
                    showCustomNotification(((Integer) stringId).intValue());
                    return;
                } else {
                    updateNotification();
                    sendMessageDelayed(obtainMessage(7), 2000L);
                    return;
                }
            // arg1 is 1 from onTasksUpdated, where obj is a list, and 0 from onTaskUpdate, where
            // obj is a single item.
            case 8:
                boolean isMulti = true;
                if (msg.arg1 != 1) {
                    isMulti = false;
                }
                if (isMulti) {
                    this.taskManager.updateTasks((ArrayList) msg.obj);
                    return;
                } else {
                    this.taskManager.updateTask((TransferTask.SessionItem) msg.obj);
                    return;
                }
            // Posted by onStatusChanged, with the status in arg1.
            case 10:
                this.dataStore.sendDataFor(msg.arg1);
                return;
            // Posted by onItemComplete. The item's type code selects the action that receives the
            // item, and a type with no matching action is logged and dropped.
            case 11:
                ItemInfo item = (ItemInfo) msg.obj;
                ActionBase action = this.dataStore.findActionByCode(item.itemType);
                if (action == null) {
                    Logger.info("ClientHandler", "Action is null with item type " + item.itemType);
                    return;
                }
                // App data items are completed on a background scheduler
                if (item.itemType == 65794) {
                    Observable.just(1).subscribeOn(Schedulers.io()).subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) {
                            Logger.info("ClientHandler", " App data onSendComplete " + item);
                            action.postItem(item);
                        }
                    });
                    return;
                } else {
                    // Every other item type is posted synchronously on this handler's thread.
                    action.postItem(item);
                    return;
                }
            // Posted by onActionUpdate. A batch whose action type has no matching action is
            // dropped without logging.
            case 12:
                BatchInfo info = (BatchInfo) msg.obj;
                ActionBase batchAction = this.dataStore.findActionByCode(info.actionType);
                if (batchAction != null) {
                    batchAction.postBatch(info);
                    return;
                }
                return;
            // Posted by onFlush. It keeps the connection alive only while a controller exists.
            case 13:
                if (this.wlanManager != null) {
                    this.wlanManager.keepAlive();
                    return;
                }
                return;
            // The payload must be a WlanMessage. It is forwarded to the peer only while a
            // controller exists, and a null payload is ignored.
            case 14:
                Object who = msg.obj;
                Logger.info("ClientHandler", " EVENT_UPDATE_RETRANS_MODE_ACTION_INFO " + who);
                if (who != null) {
                    WlanMessage message = (WlanMessage) who;
                    if (this.wlanManager != null) {
                        this.wlanManager.sendMessageToRemote(message);
                        return;
                    }
                    return;
                }
                return;
            default:
                // Codes 101 to 103 are checked in this nested switch; anything still unmatched
                // goes to the base handler.
                switch (msg.what) {
                    case 101:
                        onCustomStart();
                        return;
                    case 102:
                        onCustomStop();
                        return;
                    // Posted by setSyncEnabled in the base class; arg1 of 1 means true and
                    // anything else means false.
                    case 103:
                        boolean isSync = true;
                        if (msg.arg1 != 1) {
                            isSync = false;
                        }
                        if (this.wlanManager != null) {
                            this.wlanManager.setTransferState(isSync);
                            return;
                        }
                        return;
                    default:
                        super.handleMessage(msg);
                        return;
                }
        }
    }

    @Override
    public void onRecvSyncNetwork() {
        // Written under this object's monitor, the same monitor the sync timer reads it under. The
        // base handleMessage calls this method for code 100.
        synchronized (this) {
            this.mLastSyncTime = System.currentTimeMillis();
        }
        Logger.info("ClientHandler", " onRecvSyncNetwork mLastSyncTime " + this.mLastSyncTime);
    }

    /**
     * Records the item with the task manager on the caller's thread, skipping this when info is
     * null, and then queues code 11 so the matching action receives it on the looper.
     */
    @Override
    public void onItemComplete(ItemInfo info) {
        Logger.info("ClientHandler", "onItemComplete " + info);
        if (this.taskManager != null && info != null) {
            this.taskManager.recordItem(info);
        }
        obtainMessage(11, info).sendToTarget();
    }

    @Override
    public void onTaskUpdate(TransferTask.SessionItem taskItem) {
        obtainMessage(8, 0, -1, taskItem).sendToTarget();
    }

    /**
     * Sends the whole list as one code-8 message with arg1 1.
     */
    @Override
    public void onTasksUpdated(ArrayList<TransferTask.SessionItem> taskItems) {
        obtainMessage(8, 1, -1, taskItems).sendToTarget();
    }

    @Override
    public void onProgress(int strId) {
        obtainMessage(7, Integer.valueOf(strId)).sendToTarget();
    }

    /**
     * Queues the status as arg1 of code 10, which passes it to the data store's sendDataFor.
     */
    @Override
    public void onStatusChanged(int status) {
        obtainMessage(10, status, -1).sendToTarget();
    }

    @Override
    public void onActionUpdate(BatchInfo batchInfo) {
        obtainMessage(12, batchInfo).sendToTarget();
    }

    @Override
    public void onStart() {
        obtainMessage(3).sendToTarget();
    }

    @Override
    public void onFlush() {
        sendEmptyMessage(13);
    }

    @Override
    public void onPause() {
    }

    /**
     * Resumes by queuing code 1, which calls startTransfer on the controller. onPause does
     * nothing.
     */
    @Override
    public void onResume() {
        obtainMessage(1).sendToTarget();
    }

    /**
     * Disposes the sync timer before queuing code 4, so the final cleanup runs on the looper
     * thread.
     */
    @Override
    public void onQuit() {
        Logger.info("ClientHandler", "The client handler will quit.");
        if (this.mSubscriber != null && !this.mSubscriber.isDisposed()) {
            this.mSubscriber.dispose();
        }
        this.mSubscriber = null;
        obtainMessage(4).sendToTarget();
    }

    /**
     * Returns early when stopTransfer has already dropped the controller, so a late connect event
     * starts no timer.
     */
    @Override
    public void onSocketConnected() {
        if (this.wlanManager == null) {
            Logger.info("ClientHandler", "Transfer is null. May has been stopped.");
            return;
        }
        Logger.info("ClientHandler", " onSocketConnected ");
        this.socketConnected = true;
        this.notifyEnabled = true;
        // Must be set before the timer starts. Left at its initial Long.MAX_VALUE, the first tick
        // would compute a gap of roughly Long.MAX_VALUE minus now and stop the transfer at once.
        this.mLastSyncTime = System.currentTimeMillis();
        // The interval emits on the computation scheduler, so these callbacks read wlanManager and
        // socketConnected off the looper thread.
        this.mSubscriber = Observable.interval(5000L, TimeUnit.MILLISECONDS, Schedulers.computation()).doOnSubscribe(new Consumer<Disposable>() {
            @Override
            public void accept(Disposable disposable) {
                Logger.info("ClientHandler", "doOnSubscribe sendNetworkSync ");
                // Sends one sync request at subscription time, before the first tick 5 seconds
                // later.
                if (!(ClientSessionHandler.this.wlanManager == null || !ClientSessionHandler.this.socketConnected || ClientSessionHandler.this.wlanManager == null)) {
                    ClientSessionHandler.this.wlanManager.requestSync();
                }
            }
        }).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) {
                long syncInteral;
                Logger.info("ClientHandler", " sendNetworkSync ");
                synchronized (ClientSessionHandler.this) {
                    // Math.abs turns a reply time later than this clock reading into a small
                    // positive gap instead of a negative one.
                    syncInteral = Math.abs(System.currentTimeMillis() - ClientSessionHandler.this.mLastSyncTime);
                }
                Logger.info("ClientHandler", " syncInteral " + syncInteral + " MILLISECONDS ");
                // No sync reply from the peer for 90 seconds stops the transfer
                if (syncInteral <= 0 || syncInteral < 90000L) {
                    // Inside the window, each tick asks the peer for another sync. Example: with
                    // the last reply at 0 s, the ticks at 5 s through 85 s see gaps under 90000 ms
                    // and request a sync, and the tick near 90 s sees 90000 or more and falls
                    // through to stop.
                    if (!(ClientSessionHandler.this.wlanManager == null || !ClientSessionHandler.this.socketConnected || ClientSessionHandler.this.wlanManager == null)) {
                        ClientSessionHandler.this.wlanManager.requestSync();
                    }
                    return;
                }
                Logger.info("ClientHandler", " syncInteral timeout , to dispose");
                WlanTransferController manager = ClientSessionHandler.this.wlanManager;
                if (manager != null) {
                    // Reason 487 with needSync false goes straight to the controller. This
                    // handler's own stopTransfer is not called here, so the stopped flag and the
                    // wlanManager field are left as they are.
                    manager.stopTransfer(487, false);
                }
                if (ClientSessionHandler.this.mSubscriber != null && !ClientSessionHandler.this.mSubscriber.isDisposed()) {
                    ClientSessionHandler.this.mSubscriber.dispose();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                // Errors from the timer are only printed; the subscription then ends without
                // stopping the transfer.
                throwable.printStackTrace();
            }
        });
    }

    /**
     * Starts the 2-second notification refresh loop through code 7.
     */
    @Override
    public void onNotificationUpdate() {
        obtainMessage(7).sendToTarget();
    }

    /**
     * Looks the action up by type, not by code as message 11 does, and sends nothing if no
     * controller exists or no action matches.
     */
    @Override
    public void onRemoveAction(int type) {
        if (this.wlanManager != null) {
            ActionBase actionBase = this.dataStore.findActionByType(type);
            if (actionBase != null) {
                this.wlanManager.sendAction(actionBase);
            }
        }
    }

    @Override
    public void onActionReady(ActionBase action) {
    }

    /**
     * Synchronized and guarded by stopped, so only the first call acts, and nothing here clears
     * the flag. It disposes the sync timer and then either hands the reason to the controller and
     * drops it, or, when there is no controller, sends message 17 with the reason in arg1 to the
     * outer handler if that handler is still alive.
     */
    @Override
    public synchronized void stopTransfer(int reasonStatus, boolean needSync) {
        if (!this.stopped) {
            this.socketConnected = false;
            Logger.info("ClientHandler", " stopTransfer reasonStatus " + reasonStatus + " needSync " + needSync);
            if (this.mSubscriber != null && !this.mSubscriber.isDisposed()) {
                this.mSubscriber.dispose();
            }
            if (this.wlanManager != null) {
                this.wlanManager.stopTransfer(reasonStatus, needSync);
                this.wlanManager = null;
            } else if (this.handlerRef.get() != null) {
                this.handlerRef.get().obtainMessage(17, reasonStatus, -1).sendToTarget();
            }
            this.stopped = true;
        }
    }

    /**
     * Empty hook reached through code 101; onCustomStop below is reached through 102.
     */
    public void onCustomStart() {
    }

    public void onCustomStop() {
    }

    private WlanTransferController wlanManager = null;
    private Object stateLock = null;

    private Disposable mSubscriber = null;
    /**
     * Volatile and also accessed under this object's monitor, because the timer thread reads it
     * while onRecvSyncNetwork writes it on the looper thread.
     */
    private volatile long mLastSyncTime = Long.MAX_VALUE;


}
