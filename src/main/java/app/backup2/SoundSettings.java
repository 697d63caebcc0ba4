/*
 * Holds the fixed lists of system setting keys that the settings actions read, and builds the
 * ringtone type table that runs parallel to ringtoneKeys. initSoundTypes must run before
 * soundTypeValues is read, because the array stays null until then, and each call replaces it with
 * a new array.
 */
package app.backup2;

import android.media.RingtoneManager;

import app.util.Logger;

import java.lang.reflect.Field;

public class SoundSettings
{
    public static final String[] displayKeys = { "screen_brightness_mode",
            "screen_off_timeout" };
    
    public static final String[] soundKeys = { "vibrate_when_ringing",
            "haptic_feedback_enabled", "key_system_tips_sound",
                        "mode_ring_up" };
    
    public static final String[] ringtoneKeys = { "ringtone",
            "notification_sound", "alarm_alert",
            "mms_sound", "email_sound", "calendar_sound" };
    
    /**
     * soundTypeValues[i] pairs with ringtoneKeys[i]. The first three values come from
     * RingtoneManager and the last three from a class looked up by reflection.
     */
    public static int soundTypeValues[];

    public static void initSoundTypes() {
        soundTypeValues = new int[6];
        soundTypeValues[0] = RingtoneManager.TYPE_RINGTONE;
        soundTypeValues[1] = RingtoneManager.TYPE_NOTIFICATION;
        soundTypeValues[2] = RingtoneManager.TYPE_ALARM;
        // If the class or any of the three fields is missing, the error is printed and entries 3
        // to 5 all stay 0, because they are assigned only after every lookup succeeds. Entries 0
        // to 2 are already set by then.
        try {
            Class<?> ringtoneManagerClass = Class.forName("android.media.MzRingtoneManager");
            Field mmsField = ringtoneManagerClass.getField("TYPE_MMS");
            Field emailField = ringtoneManagerClass.getField("TYPE_EMAIL");
            Field calendarField = ringtoneManagerClass.getField("TYPE_CALENDAR");
            // The fields are static, so the object passed to get is ignored; a null value would
            // throw when unboxed.
            int mmsValue = (Integer)mmsField.get(ringtoneManagerClass);
            Logger.debug("mmsValue = " + mmsValue);
            int emailValue = (Integer)emailField.get(ringtoneManagerClass);
            Logger.debug("emailValue = " + emailValue);
            int calendarValue = (Integer)calendarField.get(ringtoneManagerClass);
            Logger.debug("calendarValue = " + calendarValue);
            soundTypeValues[3] = mmsValue;
            soundTypeValues[4] = emailValue;
            soundTypeValues[5] = calendarValue;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
