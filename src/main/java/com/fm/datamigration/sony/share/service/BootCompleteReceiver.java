/*
 * Reacts to the setup-end broadcast it checks for by creating a low-importance notification
 * channel and posting a notification that opens DataMigrationActivity with a boot_type extra of 1.
 * It then disables this receiver component, so the notification appears once. Other actions are
 * only logged. The channel id used when creating the channel must stay identical to the one passed
 * to the builder, or the notification will not land in that channel.
 */
package com.fm.datamigration.sony.share.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.capture.DataMigrationActivity;

import app.util.ChannelUtils;
import app.util.Logger;

public class BootCompleteReceiver extends BroadcastReceiver {
    /**
     * Channels exist only from API 26, so older versions skip this step. Calling it again with the
     * same id creates no duplicate; it only updates the channel's name and description.
     */
    private void createNotificationChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            String channelId = "Migration default";
            String channelName = ChannelUtils.getDefaultChannelName(context);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("this is default Migration channel");
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void showNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent targetIntent = new Intent();
        targetIntent.setClass(context.getApplicationContext(), DataMigrationActivity.class);
        targetIntent.putExtra("boot_type", 1);
        // The title string's resource id doubles as request code and notification id. Repeated
        // posts therefore replace one notification, and FLAG_UPDATE_CURRENT refreshes the intent's
        // extras; FLAG_IMMUTABLE is required from API 31.
        PendingIntent contentIntent = PendingIntent.getActivity(context, R.string.dm_notification_title,
                targetIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Before API 26 the builder takes no channel argument. From API 26 on, a notification that
        // names a channel which was never created is not shown.
        Notification.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, "Migration default");
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.migration_notification));
        builder.setSmallIcon(R.drawable.migration_notification_small);
        builder.setContentTitle(context.getString(R.string.dm_notification_title));
        builder.setContentText(context.getString(R.string.dm_notification_message));
        // A time of 0 sets the notification's timestamp to the epoch instead of the moment it is
        // posted.
        builder.setWhen(0);
        // Tapping the notification both launches the activity and dismisses the notification.
        builder.setAutoCancel(true);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        notificationManager.notify(R.string.dm_notification_title, notification);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.info("BootCompleteReceiver", "receive the action " + action);
        if ("com.meizu.setup.END".equals(action)) {
            createNotificationChannel(context);
            showNotification(context);
            // Disabling the component stops the system from delivering further broadcasts to it,
            // and the setting persists across restarts until something re-enables it.
            // DONT_KILL_APP keeps the running process alive while the setting changes.
            ComponentName componentName = new ComponentName(context, BootCompleteReceiver.class);
            context.getPackageManager().setComponentEnabledSetting(componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }
}
