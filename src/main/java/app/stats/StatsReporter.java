package app.stats;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Build;

import com.fm.datamigration.sony.upload.MigrationProvider;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

import app.util.FeatureFlags;
import app.util.Logger;
import app.util.SystemUtils;

/**
 * Usage statistics. Events are queued in MigrationProvider's upload table with the device
 * details; report() hands the queue to the uploader and removes what it took.
 */
public class StatsReporter {
    private static final String TAG = "StatsReporter";
    private static StatsReporter instance;

    private final Context context;
    private final EventUploader uploader;

    /** One event: its name, the migration session and its properties. */
    public static class StatsEntry {
        public final String name;
        public final String sessionId;
        public final Map<String, String> properties;

        public StatsEntry(String name, String sessionId, Map<String, String> properties) {
            this.name = name;
            this.sessionId = sessionId;
            this.properties = properties;
        }
    }

    private StatsReporter(Context context) {
        this.context = context.getApplicationContext();
        this.uploader = new EventUploader();
    }

    public static synchronized StatsReporter getInstance(Context context) {
        if (instance == null) {
            instance = new StatsReporter(context);
        }
        return instance;
    }

    /** Queues the events. */
    public void report(ArrayList<StatsEntry> entries) {
        ContentResolver resolver = context.getContentResolver();
        for (StatsEntry entry : entries) {
            ContentValues values = new ContentValues();
            values.put("name", entry.name);
            values.put("imei", FeatureFlags.getAppId(context));
            values.put("session_id", entry.sessionId == null ? "" : entry.sessionId);
            values.put("time", System.currentTimeMillis());
            values.put("channel", SystemUtils.getChannelNum(context));
            values.put("manufacturer", Build.MANUFACTURER);
            values.put("product_model", Build.MODEL);
            values.put("system_version", Build.VERSION.RELEASE);
            values.put("package_version", getPackageVersion());
            values.put("properties", entry.properties == null
                    ? "{}" : new JSONObject(entry.properties).toString());
            try {
                resolver.insert(MigrationProvider.UPLOAD_URI, values);
            } catch (Exception e) {
                Logger.error(TAG, "queue " + entry.name + " failed", e);
            }
        }
    }

    /** Uploads the queued events and removes the ones that went out. */
    public void report() {
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(MigrationProvider.UPLOAD_URI, null, null, null, "_id")) {
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                ContentValues event = new ContentValues();
                for (int column = 0; column < cursor.getColumnCount(); column++) {
                    event.put(cursor.getColumnName(column), cursor.getString(column));
                }
                if (uploader.upload(event)) {
                    resolver.delete(MigrationProvider.UPLOAD_URI, "_id = ?",
                            new String[]{event.getAsString("_id")});
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "report failed", e);
        }
    }

    private String getPackageVersion() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
