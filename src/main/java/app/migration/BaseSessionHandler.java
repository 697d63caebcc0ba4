/*
 * Provides the shared base for migration session handlers: a Handler on a caller-supplied Looper
 * that holds the transfer task manager, the migration data store, the Wi-Fi and notification
 * services, and the intent that notifications open. The constructor clears any earlier migration
 * notification and then makes sure the "Migration default" channel exists. Public setters either
 * flip flags that subclasses read or post message codes (103, 109), so a subclass does the work on
 * the looper thread. The base handleMessage acts only on code 100.
 */
package app.migration;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fm.datamigration.sony.capture.DataMigrationActivity;
import com.fm.datamigration.sony.data.ActionBase;
import com.fm.datamigration.sony.data.MigrationData;

import app.migration.task.BatchInfo;
import app.migration.task.ItemInfo;
import app.migration.task.TransferTask;
import app.util.ChannelUtils;
import app.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class BaseSessionHandler extends Handler {
    /**
     * Session state. It stays -1 until a subclass sets it; the client handler sets 1.
     */
    public int status = -1;
    protected boolean socketConnected = false;
    protected boolean notifyEnabled = false;

    /**
     * Held weakly so the handler does not keep the service alive. It is guarded by lock, and while
     * it is set and still alive the client handler can show its progress notification through
     * startForeground.
     */
    protected WeakReference<Service> serviceRef = null;

    public BaseSessionHandler(Context context, Looper looper, WeakReference<Handler> handlerRef) {
        super(looper);
        this.context = context;
        this.handlerRef = handlerRef;
        // These are fetched with the context passed in, before any subclass replaces the context
        // field with the application context.
        this.taskManager = TransferTask.getInstance(this.context);
        this.dataStore = MigrationData.getInstance(this.context);
        this.retryCount = 0;
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Must run after notificationManager is assigned above, because removeNotification uses
        // that field. The channel is deleted here and recreated below, so each handler starts with
        // a fresh channel.
        removeNotification();
        initLaunchIntent();
        NotificationManager nm = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Because of the short-circuit, the field is looked up only on API 26 and up and stays
        // null below it. An existing channel is reused; otherwise a low-importance one is created,
        // and a NullPointerException during creation leaves the field null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (this.notificationChannel = nm.getNotificationChannel("Migration default")) == null) {
            this.notificationChannel = new NotificationChannel("Migration default", ChannelUtils.getDefaultChannelName(this.context), NotificationManager.IMPORTANCE_LOW);
            this.notificationChannel.setDescription("this is default Migration channel");
            try {
                nm.createNotificationChannel(this.notificationChannel);
            } catch (NullPointerException e1) {
                Logger.info("BaseSessionHandler", " e " + e1.toString());
                this.notificationChannel = null;
            }
        }
    }

    /**
     * Below API 26 this cancels the notification posted with tag "MzDataMigration" and id 1. On
     * API 26 and above it deletes the "Migration default" channel, with its notifications, when
     * one exists. The constructor calls it before it sets the channel field.
     */
    private void removeNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (this.notificationManager.getNotificationChannel("Migration default") != null) {
                this.notificationManager.deleteNotificationChannel("Migration default");
            }
        } else {
            this.notificationManager.cancel("MzDataMigration", 1);
        }
    }

    /**
     * Static variant for callers that have no handler instance. It deletes the channel without
     * first checking that the channel exists.
     */
    public static void removeNotifications(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.deleteNotificationChannel("Migration default");
        } else {
            nm.cancel("MzDataMigration", 1);
        }
    }

    /**
     * Explicit launcher intent that updateNotification wraps in a PendingIntent, so tapping the
     * notification opens DataMigrationActivity.
     */
    private void initLaunchIntent() {
        this.launchIntent = new Intent(Intent.ACTION_MAIN);
        this.launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        this.launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        this.launchIntent.setClass(this.context, DataMigrationActivity.class);
    }

    /**
     * Repeats the constructor's channel setup with the given context and returns the field. On API
     * 26 and up that is the existing or new channel, or null if creation threw; below API 26 the
     * field is returned unchanged.
     */
    public NotificationChannel ensureNotificationChannel(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (this.notificationChannel = nm.getNotificationChannel("Migration default")) == null) {
            this.notificationChannel = new NotificationChannel("Migration default", ChannelUtils.getDefaultChannelName(context), NotificationManager.IMPORTANCE_LOW);
            this.notificationChannel.setDescription("this is default Migration channel");
            try {
                nm.createNotificationChannel(this.notificationChannel);
            } catch (NullPointerException e1) {
                Logger.info("BaseSessionHandler", " e " + e1.toString());
                this.notificationChannel = null;
            }
        }
        return this.notificationChannel;
    }

    @Override
    public void handleMessage(Message msg) {
        Logger.info("BaseSessionHandler", "Receive message " + msg.what);
        // Every code other than 100 is only logged, including the codes a subclass passes up to
        // this method.
        if (msg.what != 100) {
            Logger.info("BaseSessionHandler", "unkown msg !");
        } else {
            onRecvSyncNetwork();
        }
    }

    /**
     * Stops notification updates and sets the configured role to 1. It then posts 109, which the
     * client handler maps to starting the server.
     */
    public void reset() {
        setNotifying(false);
        MigrationConfig.getInstance(this.context).setRole(1);
        obtainMessage(109).sendToTarget();
    }

    public void setService(Service service) {
        synchronized (this.lock) {
            if (service != null) {
                this.serviceRef = new WeakReference<>(service);
            } else {
                this.serviceRef = null;
            }
        }
    }

    /**
     * arg1 carries the flag as 1 or 0, and the client handler decodes it when it handles message
     * 103.
     */
    public void setSyncEnabled(boolean enabled) {
        obtainMessage(103, enabled ? 1 : 0, -1).sendToTarget();
    }

    public void onProgress(int progress) {
    }

    /**
     * While this is false, the client's updateNotification returns without posting anything.
     */
    public void setNotifying(boolean notifying) {
        this.notifyEnabled = notifying;
    }

    /**
     * Once this is set, the client's quit path keeps the transferred files instead of deleting
     * them.
     */
    public void markFinished() {
        this.finished = true;
    }

    protected WifiManager wifiManager;

    protected NotificationManager notificationManager;
    protected NotificationChannel notificationChannel;

    protected boolean stopped = false;
    protected Object lock = new Object();
    protected Intent launchIntent = null;
    protected Bitmap largeIcon = null;
    protected Notification.Builder notificationBuilder;
    protected boolean foregroundMode = false;

    protected int retryCount;

    protected boolean finished = false;

    /**
     * Outer handler that receives status reports, such as message 17 with the stop reason in arg1.
     */
    protected WeakReference<Handler> handlerRef;

    protected MigrationData dataStore;
    protected TransferTask taskManager;
    protected Context context;

    /**
     * The client handler implements most of these callbacks by posting a message code to itself,
     * so the matching work runs on this handler's looper thread rather than on the caller's
     * thread.
     */
    public abstract void stopTransfer(int status, boolean needSync);

    public abstract void onItemComplete(ItemInfo itemInfo);

    public abstract void onTaskUpdate(TransferTask.SessionItem sessionItem);

    public abstract void onFlush();

    public abstract void onTasksUpdated(ArrayList<TransferTask.SessionItem> taskItems);

    public abstract void onStatusChanged(int status);

    public abstract void onActionUpdate(BatchInfo batchInfo);

    public abstract void onActionReady(ActionBase actionBase);

    public abstract void onNotificationUpdate();

    public abstract void onStart();

    public abstract void onRecvSyncNetwork();

    public abstract void onPause();

    public abstract void onQuit();

    public abstract void onResume();

    public abstract void onSocketConnected();

    public void onRemoveAction(int type) {
    }
}
