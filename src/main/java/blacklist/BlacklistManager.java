package blacklist;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the set of packages whose data is not restored, stored in the app's preferences so it
 * survives restarts.
 */
public class BlacklistManager {
    private static final String PREFS_NAME = "app_blacklist";
    private static final String KEY_PACKAGES = "packages";
    private static volatile BlacklistManager instance;

    private final SharedPreferences prefs;
    private final Set<String> packages = new HashSet<>();

    private BlacklistManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static BlacklistManager getInstance(Context context) {
        if (instance == null) {
            synchronized (BlacklistManager.class) {
                if (instance == null) {
                    instance = new BlacklistManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Loads the stored set into memory.
     */
    public synchronized void initialize() {
        packages.clear();
        packages.addAll(prefs.getStringSet(KEY_PACKAGES, new HashSet<String>()));
    }

    /**
     * Replaces the stored set with a copy of the given one.
     */
    public synchronized void save(Set<String> blackList) {
        packages.clear();
        if (blackList != null) {
            synchronized (blackList) {
                packages.addAll(blackList);
            }
        }
        prefs.edit().putStringSet(KEY_PACKAGES, new HashSet<>(packages)).apply();
    }
}
