package preference;

import android.content.Context;
import android.os.Handler;
import android.provider.Settings;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.data.ActionBase;

import app.backup2.SettingItem;
import app.backup2.SettingsActionBase;
import app.backup2.SettingsBackup;
import app.migration.task.BatchInfo;
import app.migration.task.ItemInfo;
import app.util.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings child 67846: general preferences kept in Settings.System (clock format, rotation,
 * text input helpers), written as the same settings XML as the display settings.
 */
public class PreferenceAction extends SettingsActionBase {
    private static final String TAG = "PreferenceAction";
    private static final String FILE_NAME = "mz_backup_preference.xml";
    private static final String FOLDER = "Preference";
    private static final String REMOTE_DIR = "/Download/DataMigration" + File.separator + FOLDER;
    private static final String[] KEYS = {
            Settings.System.TIME_12_24, Settings.System.ACCELEROMETER_ROTATION,
            Settings.System.TEXT_AUTO_CAPS, Settings.System.TEXT_AUTO_PUNCTUATE,
            Settings.System.TEXT_AUTO_REPLACE, Settings.System.TEXT_SHOW_PASSWORD
    };

    public PreferenceAction(Context context, WeakReference<Handler> handlerRef) {
        super(context, handlerRef);
        this.cachePath = this.cachePath + File.separator + FOLDER;
        this.backupFile = this.cachePath + File.separator + FILE_NAME;
        this.actionType = 67846;
        this.backedUp = false;
        this.iconRes = R.drawable.action_settings;
        this.name = context.getString(R.string.action_name_preference);
        this.labelRes = R.string.action_name_preference;
    }

    @Override
    public boolean prepareData() {
        if (backedUp) {
            if (isBatchAddComplete()) {
                Logger.info(TAG, " batch is add to wlanclientsession, so pass");
                return true;
            }
            // no file when none of the preferences is set
            if (new File(backupFile).exists()) {
                sendSessionMessage(backupFile, REMOTE_DIR, 67846);
            }
            return true;
        }
        List<SettingItem> items = new ArrayList<>();
        for (String key : KEYS) {
            if (stopFlag.get()) {
                return false;
            }
            try {
                int value = Settings.System.getInt(context.getContentResolver(), key);
                SettingItem item = new SettingItem();
                item.setKey("database");
                item.setName(key);
                item.setValue(value);
                items.add(item);
            } catch (Settings.SettingNotFoundException e) {
                // an unset preference is not carried over
            }
        }
        try {
            prepareDirectory(cachePath);
        } catch (IOException e) {
            Logger.error(TAG, "Failed to back up preferences!", e);
            return false;
        }
        File file = new File(backupFile);
        if (!SettingsBackup.writeBackupXml(file, items)) {
            return false;
        }
        totalLength = file.length();
        backedUp = true;
        return true;
    }

    @Override
    public boolean handleItem(ItemInfo item) {
        return false;
    }

    @Override
    public boolean handleBatch(BatchInfo batch) {
        File file = SettingsBackup.getOrCreateFile(ActionBase.cacheRoot + REMOTE_DIR, FILE_NAME);
        List<SettingItem> items = file.exists() ? SettingsBackup.readBackupXml(file,
                ActionBase.cacheRoot + "/Download/DataMigration", FOLDER) : null;
        if (items != null) {
            for (int i = 0; i < items.size() && !stopFlag.get(); i++) {
                if ("database".equals(items.get(i).getKey())) {
                    SettingsBackup.putSystemSetting(context, items.get(i));
                }
            }
        }
        listener.onStepFinished(actionType, items != null);
        return true;
    }
}
