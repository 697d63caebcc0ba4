// Stand-in for the vendor ringtone manager that SoundSettings and SoundSettingsAction reach by reflection.
package android.media;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

/**
 * The platform types (1 ringtone, 2 notification, 4 alarm) go to RingtoneManager; the vendor's
 * message, e-mail and calendar sounds are kept in Settings.System under "mz_sound_TYPE".
 */
public class MzRingtoneManager {
    public static final int TYPE_MMS = 32;
    public static final int TYPE_EMAIL = 64;
    public static final int TYPE_CALENDAR = 128;

    private static boolean isPlatformType(int type) {
        return type == RingtoneManager.TYPE_RINGTONE || type == RingtoneManager.TYPE_NOTIFICATION
                || type == RingtoneManager.TYPE_ALARM;
    }

    public static Uri getActualDefaultRingtoneUri(Context context, int type) {
        if (isPlatformType(type)) {
            return RingtoneManager.getActualDefaultRingtoneUri(context, type);
        }
        String value = Settings.System.getString(context.getContentResolver(), "mz_sound_" + type);
        return value == null ? null : Uri.parse(value);
    }

    public static void setActualDefaultRingtoneUri(Context context, int type, Uri uri) {
        if (isPlatformType(type)) {
            RingtoneManager.setActualDefaultRingtoneUri(context, type, uri);
            return;
        }
        Settings.System.putString(context.getContentResolver(), "mz_sound_" + type,
                uri == null ? null : uri.toString());
    }
}
