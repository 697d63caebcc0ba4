package settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored "keep awake during a migration" switch (a preference flag), turned on by the
 * receiver's code screen.
 */
public class MigrationSettings {
    private static final String PREFS_NAME = "migration_settings";
    private static final String KEY_KEEP_AWAKE = "keep_awake";
    private static volatile MigrationSettings instance;
    private final SharedPreferences preferences;

    private MigrationSettings(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static MigrationSettings getInstance(Context context) {
        if (instance == null) {
            synchronized (MigrationSettings.class) {
                if (instance == null) {
                    instance = new MigrationSettings(context);
                }
            }
        }
        return instance;
    }

    public boolean isEnabled() {
        return preferences.getBoolean(KEY_KEEP_AWAKE, false);
    }

    public void setEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_KEEP_AWAKE, enabled).apply();
    }
}
