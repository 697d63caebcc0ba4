package util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import app.util.ChannelUtils;

/**
 * Makes sure the app's default notification channel ("Migration default") exists, so the
 * screens that show recommended apps can post notifications on it.
 */
public class NotificationHelper {
    public static final String DEFAULT_CHANNEL_ID = "Migration default";

    public NotificationHelper(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null
                && manager.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL_ID,
                    ChannelUtils.getDefaultChannelName(context), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("this is default Migration channel");
            manager.createNotificationChannel(channel);
        }
    }
}
