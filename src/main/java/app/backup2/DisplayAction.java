/*
 * Backs up and restores display settings in-process, without a broadcast round trip. The first
 * prepareData pass reads the system settings named in SoundSettings.displayKeys, plus the font
 * scale before API 26, into SettingItem objects and writes them as XML through SettingsBackup. A
 * later pass only hands that file to the listener. Restore goes through handleBatch, which reads
 * the XML back and routes each item by key: "database" items go to system settings and "font"
 * items to the configuration's font scale. The font scale is read and written by reflection on
 * ActivityManagerNative and IActivityManager.
 */
package app.backup2;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.data.ActionBase;

import app.migration.task.BatchInfo;
import app.migration.task.ItemInfo;
import app.util.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class DisplayAction extends SettingsActionBase
{
    public DisplayAction(Context context, WeakReference<Handler> handlerRef)
    {
        super(context, handlerRef);
        this.context = context;
        // Unlike the account and mail actions, the cache folder is always placed under the
        // inherited cachePath.
        this.cachePath = this.cachePath + File.separator + "DisplaySettings";
        this.backupFile = this.cachePath + File.separator + "mz_backup_display.xml";
        this.actionType = 67841;
        this.backedUp = false;
        this.inProgress = false;
        this.iconRes = R.drawable.action_settings;
        this.name = this.context.getString(R.string.action_name_display_settings);
        this.labelRes = R.string.action_name_display_settings;
    }

    /**
     * Appends one item per key to settingItems and returns that same list. Each item is tagged
     * "database", which handleBatch uses to send it back to system settings, and a setting that is
     * absent is stored as 0. The loop stops as soon as stopFlag is set, leaving a partial list
     * that prepareData then discards.
     */
    private List<SettingItem> readSystemSettings(Context context, List<SettingItem> settingItems, String[] keys)
    {
        for (int i = 0; i < keys.length; ++i)
        {
            if (stopFlag.get()) break;
            SettingItem settingItem = new SettingItem();
            settingItem.setKey("database");
            settingItem.setName(keys[i]);
            settingItem.setValue(Settings.System.getInt(context.getContentResolver(), keys[i], 0));
            settingItems.add(settingItem);
        }
        return settingItems;
    }

    /**
     * Reads the live configuration through getDefault().getConfiguration() by reflection. Any
     * reflection failure is printed and the new Configuration's default fontScale is stored
     * instead, so exactly one "font" item is always added.
     */
    private void backupFontScale(Context context, List<SettingItem> settingItems) {
        Configuration config = new Configuration();
        Object am = null;
        try {
            //调用反射出来的ActivityManagerNative中的getDefault方法
            Class<?> cActivityManager = Class.forName("android.app.ActivityManagerNative");
            Method amMethod = cActivityManager.getMethod("getDefault");
            // getDefault is static, so the object passed to invoke is ignored.
            am = amMethod.invoke(cActivityManager);
            //调用getConfiguration()方法
            Method methodConfig = Class.forName("android.app.IActivityManager").getMethod("getConfiguration");
            config.updateFrom((Configuration) methodConfig.invoke(am));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        float fontScale = config.fontScale;
        SettingItem settingItem = new SettingItem();
        settingItem.setKey("font");
        settingItem.setName("font");
        settingItem.setValue(fontScale);
        settingItems.add(settingItem);
        Logger.debug("backupFontSize:" + fontScale);
    }

    /**
     * Builds a Configuration carrying the given scale and passes it to
     * updatePersistentConfiguration on the activity manager found by reflection. Failures are
     * printed and the restore loop carries on.
     */
    private void applyFontScale(float scale) {
        Configuration config = new Configuration();
        Object am = null;

        config.fontScale = scale;

        try {
            //调用反射出来的ActivityManagerNative中的getDefault方法
            Class<?> cActivityManager = Class.forName("android.app.ActivityManagerNative");
            Method amMethod = cActivityManager.getMethod("getDefault");
            am = amMethod.invoke(cActivityManager);

            //获取updatePersistentConfiguration方法
            Method m = Class.forName("android.app.IActivityManager").getMethod("updatePersistentConfiguration",new Class[]{Configuration.class});
            m.invoke(am, new Object[]{config});
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean prepareData()
    {
        // Later pass: the XML already exists, so it is only sent, unless the batch was already
        // added.
        if (this.backedUp)
        {
            if (isBatchAddComplete()) {
                Logger.info("DisplayAction", " batch is add to wlanclientsession, so pass");
                return true;
            }
            sendSessionMessage(this.backupFile, "/Download/DataMigration" + File.separator + "DisplaySettings", 67841);
            return true;
        }

        List<SettingItem> settingItems = new ArrayList<SettingItem>();
        // Stays null if creating the directory or the file throws. In that case the write is
        // skipped and totalLength becomes 0, but backedUp is still set.
        File backupFile = null;
        try
        {
            prepareDirectory(this.cachePath);
            backupFile = new File(this.backupFile);
            if (!backupFile.exists())
            {
                backupFile.createNewFile();
            }
        }
        catch(IOException e)
        {
            Logger.error("DisplayAction", "Failed to back up display settings!" + e);
            e.printStackTrace();
        }

        this.readSystemSettings(this.context, settingItems, SoundSettings.displayKeys);
        // The font scale is backed up only below API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            backupFontScale(context, settingItems);
        }
        // Checked after both reads, so a stop during either read returns false before anything is
        // written and leaves backedUp false.
        if (stopFlag.get()) {
            return false;
        }
        // A failed write leaves backedUp false, as a cancelled backup does.
        if (backupFile != null && !SettingsBackup.writeBackupXml(backupFile, settingItems)) {
            return false;
        }

        // For example, a 512-byte XML sets totalLength to 512; with no file the value is 0.
        this.totalLength = backupFile != null ? backupFile.length() : 0L;
        this.backedUp = true;
        return true;
    }

    /**
     * The category and the sort order are both fixed at 1.
     */
    public int getCategory() {
        return 1;
    }

    @Override
    public boolean handleItem(ItemInfo item) {
        return false;
    }

    @Override
    public boolean handleBatch(BatchInfo batch) {
        String displaySettingsPath = ActionBase.cacheRoot
                + File.separator + "/Download/DataMigration"
                + File.separator + "DisplaySettings";
        Logger.debug("startRecoverImpl display settings: " + displaySettingsPath);
        String backupFileName = "mz_backup_display.xml";
        // If this returns null, settingItems stays null, nothing is applied, and success is still
        // reported below.
        File backupXml = SettingsBackup.getOrCreateFile(displaySettingsPath, backupFileName);
        List<SettingItem> settingItems = null;
        if (backupXml != null) {
            settingItems = SettingsBackup.readBackupXml(backupXml,
                    ActionBase.cacheRoot + File.separator + "/Download/DataMigration",
                    "DisplaySettings");
        }
        if (settingItems != null) {
            // stopFlag is checked before every item, so a stop leaves the remaining items
            // unapplied while success is still reported. Items whose key is neither "database" nor
            // "font" are skipped.
            for (int i = 0; i < settingItems.size() && !stopFlag.get(); ++i) {
                if (settingItems.get(i).getKey().equals("database")) {
                    SettingsBackup.putSystemSetting(context, settingItems.get(i));
                } else if (settingItems.get(i).getKey().equals("font")) {
                    // The value is parsed back from its string form: a stored 1.15 becomes 1.15f.
                    // Text that cannot be parsed throws NumberFormatException out of handleBatch.
                    applyFontScale(Float.parseFloat(settingItems.get(i).getValue().toString().trim()));
                }
            }
        }
        listener.onStepFinished(actionType, true);

        return true;
    }

    public int getSortOrder() {
        return 1;
    }
}
