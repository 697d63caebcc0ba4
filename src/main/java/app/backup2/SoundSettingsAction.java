/*
 * Backs up and restores sound settings for one step of a phone-to-phone migration. On the sending
 * side, prepareData reads each integer system setting named in SoundSettings.soundKeys. For each
 * sound type it also records the default ringtone's URI and file path, and copies shared-storage
 * sound files under cachePath/sound. It writes everything to an XML file, and a later call hands
 * the folder to the session. On the receiving side, handleBatch reads that XML back, writes the
 * integer settings and restores each ringtone item, then clears the default of every type no
 * ringtone item named, and reports to the listener. Default ringtone URIs are read and written
 * through a ringtone manager class found by reflection, so its four checked failures are caught
 * wherever it is used.
 */
package app.backup2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.data.ActionBase;

import app.migration.task.BatchInfo;
import app.migration.task.ItemInfo;
import app.util.FileUtils;
import app.util.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SoundSettingsAction extends SettingsActionBase {
    private static final String LOG_TAG = "SoundAction";

    private static final String[] MEDIA_PROJECTION = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DATE_MODIFIED };

    /**
     * Appends one item keyed "database" per entry in keys, holding Settings.System.getInt with a
     * fallback of 0, so a setting that does not exist is backed up, and later restored, as 0. It
     * stops at the first check that finds stopFlag set, keeping the items already added, and
     * returns the same list it was given.
     */
    private List<SettingItem> backupSettings(Context context, List<SettingItem> settings, String[] keys) {
        for (int i = 0; i < keys.length; i++) {
            if (stopFlag.get()) {
                break;
            }
            SettingItem item = new SettingItem();
            item.setKey("database");
            item.setName(keys[i]);
            int val = Settings.System.getInt(context.getContentResolver(), keys[i], 0);
            item.setValue(val);
            Logger.debug(LOG_TAG, "backup " + keys[i] + "  to file is " + val);
            settings.add(item);
        }

        return settings;
    }

    /**
     * Records one "ringtone" item per sound type. The value is the URI, the kind is the type, the
     * original path is the resolved source path and the target path is the backup copy path. A
     * type whose URI or file path cannot be resolved gets no item.
     */
    private void backupRingtones(Context context, String path, List<SettingItem> list) {
        // The sound folder sits inside the cache folder, so the FileUtils.getSize call in
        // prepareData counts the copied sound files together with the XML.
        String ringtonePath = path + "/sound"; // for backup sound
        Logger.debug(LOG_TAG, "backupRingtone:" + path);
        // A failure to create the folder is only printed; the loop below still runs.
        try {
            SettingsBackup.ensureDirectory(ringtonePath);
        } catch (Exception e1) {
            e1.printStackTrace();

        }

        Uri uri = null;

        // backup default ringtones
        Logger.debug(LOG_TAG, "----Setting constants type = " + SoundSettings.soundTypeValues.length);
        // ringtoneKeys is read with the same index as soundTypeValues, so it needs at least as
        // many entries.
        for (int i = 0; i < SoundSettings.soundTypeValues.length; i++) {
            Logger.debug(LOG_TAG, "------setting constants type [" + i + "] = " + SoundSettings.soundTypeValues[i]);
            // Each of the four reflective failures resets uri to null; uri is declared outside the
            // loop, so without that reset a failed type would reuse the URI found for the type
            // before it.
            try {
                uri = getDefaultRingtoneUri(context, SoundSettings.soundTypeValues[i]);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                uri = null;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                uri = null;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                uri = null;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                uri = null;
            }

            Logger.debug(LOG_TAG, "-------ringtone uri = " + uri);
            if (uri != null) {
                // Each type gets its own subfolder named by its ringtone key, so two types that
                // use the same file keep separate copies. For example,
                // /storage/emulated/0/Music/a.mp3 found for the type at index 0 is copied to
                // cachePath + "/sound/" + ringtoneKeys[0] + "/a.mp3.backup".
                String ringtoneName = ringtonePath + File.separator + SoundSettings.ringtoneKeys[i];
                String srcFilePath = getMusicFilePath(context, uri, SoundSettings.soundTypeValues[i]);
                if (null == srcFilePath) {
                    Logger.debug(LOG_TAG, "path is null. uri = " + uri + ", type = " + SoundSettings.soundTypeValues[i]);
                    continue;
                }
                String trimPath = srcFilePath.trim();
                // lastIndexOf gives -1 when there is no slash, so substring then starts at 0 and
                // the whole trimmed path becomes the name.
                String fileName = trimPath.substring(trimPath.lastIndexOf("/") + 1);
                String destFilePath = ringtoneName + File.separator + fileName + ".backup";

                TypedSettingItem typedItem = new TypedSettingItem();
                typedItem.setKey("ringtone");
                typedItem.setName(fileName);
                // The URI object itself is stored; restoreRingtone later compares and parses it
                // through toString.
                typedItem.setValue(uri);
                typedItem.setKind(SoundSettings.soundTypeValues[i]);
                typedItem.setOriginalPath(srcFilePath);
                typedItem.setTargetPath(destFilePath);

                // only files on the shared storage are copied into the backup
                if (srcFilePath.startsWith("/storage/emulated/0/")) {
                    SettingsBackup.copyFile(srcFilePath, destFilePath);
                }
                list.add(typedItem);

                Logger.debug(LOG_TAG,
                        "backupRingtone->type:(" + typedItem.getKind() + ") name:(" + typedItem.getName() + ")\n"+
                        " orig:(" + typedItem.getOriginalPath() + ")\n"+
                        " target:(" + typedItem.getTargetPath() + ")");
            }
        }

    }

    /**
     * Reads the current default URI for a sound type by looking up the ringtone manager class and
     * its getter through reflection on each call; every failure reaches the caller as one of the
     * four checked exceptions, which backupRingtones and restoreRingtone both catch.
     */
    private Uri getDefaultRingtoneUri(Context ctx, int type) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> mzRingtoneManagerClass = Class.forName("android.media.MzRingtoneManager");
        Method getActualDefaultRingtoneUri = mzRingtoneManagerClass.getMethod("getActualDefaultRingtoneUri",Context.class, int.class);
        return (Uri) getActualDefaultRingtoneUri.invoke(mzRingtoneManagerClass, context, type);
    }

    /**
     * Resolves a ringtone URI to a file path. The placeholder URI that
     * RingtoneManager.getDefaultUri returns maps to a fixed built-in file; any other URI is looked
     * up in the media store's DATA column. It returns null for a null URI, an unmatched type bit,
     * a null or empty cursor or an SQLiteException, and backupRingtones then skips that type.
     */
    private String getMusicFilePath(Context ctx, Uri uri, int type) {
        if (uri == null) {
            return null;
        }

        Logger.debug(LOG_TAG, "getMusicFilePathForRingTone uri=(" + uri + ")");

        // default uris map to the built-in sound files
        if (uri.equals(RingtoneManager.getDefaultUri(type))) {
            // Type bits are tested in this order and the first match wins. For TYPE_NOTIFICATION,
            // which is 2, the test against TYPE_RINGTONE (1) gives 0 and the next test gives 2, so
            // the notifications file is returned.
            if ((type & RingtoneManager.TYPE_RINGTONE) != 0) {
                return "/system/media/audio/ringtones/Technology.ogg";
            } else if ((type & RingtoneManager.TYPE_NOTIFICATION) != 0) {
                return "/system/media/audio/notifications/VideoRecord.ogg";
            } else if ((type & RingtoneManager.TYPE_ALARM) != 0) {
                return "/system/media/audio/alarms/Morning_Dew.ogg";
            } else if ((type & SoundSettings.soundTypeValues[3]) != 0) {
                return "/system/media/audio/notifications/Triumph.ogg";
            } else if ((type & SoundSettings.soundTypeValues[4]) != 0) {
                return "/system/media/audio/notifications/VideoRecord.ogg";
            } else if ((type & SoundSettings.soundTypeValues[5]) != 0) {
                return "/system/media/audio/notifications/Doorbell.ogg";
            }
            return null;
        }

        String filePath = null;
        Cursor cursor = null;
        try {
            cursor = ctx.getContentResolver()
                    .query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
            // The count check keeps moveToFirst and getString off an empty result; only the first
            // row is read.
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();
                filePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            }
        } catch (SQLiteException sqle) {
            Logger.error(LOG_TAG, "SQLiteException", sqle);
        } finally {
            // The cursor is closed on every path, including the SQLiteException one.
            if (cursor != null) {
                cursor.close();
            }
        }
        return filePath;
    }

    /**
     * Sets the default of each sound type missing from the given set to null. A failure on one
     * type is printed and the loop goes on to the next.
     */
    private void silenceUnselectedRingtones(HashSet<Integer> recoverdTypes) {
        for (int i = 0; i < SoundSettings.soundTypeValues.length; i++) {
            if (!recoverdTypes.contains(SoundSettings.soundTypeValues[i])) {
                try {
                    Logger.debug(LOG_TAG, "RingtoneSilentMode Type = " + SoundSettings.soundTypeValues[i]);
                    setDefaultRingtoneUri(context, SoundSettings.soundTypeValues[i], null);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Does nothing when the backed-up URI already equals the current default. A source path under
     * /system/media/audio/ means a built-in sound, so its URI is set directly and no file is
     * copied. Any other file is copied back only to a path that passes isSharedStoragePath. Its
     * default is set later, once the media scanner returns a URI for it.
     */
    private void restoreRingtone(Context context, TypedSettingItem item) {
        Logger.debug(LOG_TAG,
                "type:(" + item.getKind() + ") name:(" + item.getName() + ")\n"+
                " orig:(" + item.getOriginalPath() + ")\n"+
                " target:(" + item.getTargetPath() + ")");
        try {
            Object source = item.getValue();
            Uri defaultUri = getDefaultRingtoneUri(context, item.getKind());
            // A null current default never counts as equal, so the restore goes ahead. The stored
            // value is compared as trimmed text, so surrounding whitespace in it does not make
            // equal URIs differ.
            boolean isSameUri = defaultUri != null && defaultUri.toString().equals(source.toString().trim());
            if (isSameUri) {
                Logger.debug(LOG_TAG, "same ringtone, ignore");
                return;
            }
            if (item.getOriginalPath().startsWith("/system/media/audio/")) {
                setDefaultRingtoneUri(context, item.getKind(),
                        Uri.parse(item.getValue().toString().trim())); // use default sound file in system
            } else {
                if (isSharedStoragePath(item.getOriginalPath())
                        && SettingsBackup.copyFile(item.getTargetPath(), item.getOriginalPath())) {
                    // The scan and the default change happen in callbacks, so restoreRingtone
                    // returns before the ringtone is set.
                    new RingtoneScanClient(context, item).connect();
                }
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    // only files on the shared storage are copied back, matching what backupRingtones copies
    private static boolean isSharedStoragePath(String path) {
        if (path == null || !path.startsWith("/storage/emulated/0/")) {
            return false;
        }
        // Any ".." segment is refused, so a path such as /storage/emulated/0/../x fails even
        // though it has the prefix.
        for (String segment : path.split("/")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scans a restored file so the media store assigns it a URI, then makes that URI the default
     * for the item's kind. The scanned path is the item's original path, taken at construction.
     */
    private class RingtoneScanClient implements MediaScannerConnection.MediaScannerConnectionClient {

        private String           path;
        private MediaScannerConnection scanner;

        private Context                context;

        private TypedSettingItem  entry;

        /**
         * The connection is built here but opens only when connect is called; the client then
         * drives itself through the two callbacks below.
         */
        public RingtoneScanClient(Context context, TypedSettingItem entry) {
            this.context = context;
            this.entry = entry;
            path = entry.getOriginalPath();
            scanner = new MediaScannerConnection(context, this);
        }

        public void connect() {
            scanner.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            // A null MIME type lets the scanner work the type out from the file.
            scanner.scanFile(path, null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            // The connection closes only once the requested path completes; the default is set for
            // any non-null URI reported to this callback.
            if (path.equals(this.path)) {
                scanner.disconnect();
            }
            Logger.debug(LOG_TAG, "------media scanner complete uri = " + uri);
            if (null != uri) {
                try {
                    setDefaultRingtoneUri(context, entry.getKind(), uri);
                } catch (Exception e) {
                   Logger.error(LOG_TAG, "setActualDefaultRingtoneUri Exception", e);
                }
            }
        }
    }

    /**
     * Writes the default URI for a sound type through the same reflective lookup as
     * getDefaultRingtoneUri; silenceUnselectedRingtones passes a null URI to leave a type with no
     * sound.
     */
    private void setDefaultRingtoneUri(Context context, int type, Uri uri)
            throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> mzRingtoneManagerClass = Class.forName("android.media.MzRingtoneManager");
        Method setActualDefaultRingtoneUri = mzRingtoneManagerClass.getMethod("setActualDefaultRingtoneUri", Context.class, int.class, Uri.class);
        setActualDefaultRingtoneUri.invoke(mzRingtoneManagerClass, context, type, uri);
    }

    /**
     * initSoundTypes runs first because backup and restore both index into the SoundSettings
     * arrays. The SoundVibration folder name matches the one prepareData sends under
     * /Download/DataMigration and the one handleBatch passes to readBackupXml.
     */
    public SoundSettingsAction(Context context, WeakReference<Handler> handleRef) {
        super(context, handleRef);
        SoundSettings.initSoundTypes();
        cachePath += File.separator + "SoundVibration";
        backupFile = cachePath + File.separator + "mz_backup_sound.xml";
        actionType = 67842;
        name = context.getString(R.string.action_name_sound_settings);
        labelRes = R.string.action_name_sound_settings;
        iconRes = R.drawable.action_settings;
        backedUp = false;
        selectable = false; // This item is not selectable
    }

    public int getCategory() {
        return 1;
    }

    /**
     * Single items are not handled here; the sound data is restored in handleBatch.
     */
    @Override
    public boolean handleItem(ItemInfo itemInfo) {
        return false;
    }

    @Override
    public boolean prepareData() {
        // The first call gathers the settings into the cache folder and sets backedUp; each later
        // call sends that folder to the session unless its batch has already been added.
        if (backedUp) {
            if(isBatchAddComplete()) {
                Logger.debug(LOG_TAG, " batch is add to wlanclientsession, so pass");
                return true;
            }

            String dir = "/Download/DataMigration" + File.separator + "SoundVibration";
            // The whole cache folder is sent, holding the XML and the sound subfolder; the
            // parent's listener marks a directory as a folder item.
            sendSessionMessage(cachePath, dir, 67842);
        } else {
            List<SettingItem> backups = new ArrayList<SettingItem>();

            File file = null;
            try {
                // If prepareDirectory throws, file stays null and no XML is written, but the
                // settings are still gathered.
                prepareDirectory(cachePath);
                file = new File(backupFile);
                if(!file.exists()) {
                    file.createNewFile();
                }
            } catch (IOException error) {
                Logger.error(LOG_TAG, "Failed to backup sournd settings" + error);
                error.printStackTrace();
            }

            backupSettings(context, backups, SoundSettings.soundKeys);
            backupRingtones(context, cachePath, backups);

            // The stop check comes after gathering, and returning here leaves backedUp false, so a
            // later call gathers again.
            if (stopFlag.get()) {
                return false;
            }

            // A failed write leaves backedUp false too.
            if (file != null && !SettingsBackup.writeBackupXml(file, backups)) {
                return false;
            }
            // totalLength is measured after the XML is written, so it covers the XML and every
            // copied sound file.
            totalLength = FileUtils.getSize(new File(cachePath));
            backedUp = true;
        }
        return true;
    }

    @Override
    public boolean handleBatch(BatchInfo batchInfo) {
        Logger.debug(LOG_TAG, "startRecoverImpl sound settings");
        String path = ActionBase.cacheRoot + batchInfo.path;
        File file = SettingsBackup.getOrCreateFile(path, "mz_backup_sound.xml");
        // Holds the kind of every ringtone item read, whether or not restoring it changed
        // anything, so those types are not silenced afterwards.
        HashSet<Integer> recoverdTypes = new HashSet<Integer>();

        List<SettingItem> list = null;
        if (file != null) {
            list = SettingsBackup.readBackupXml(file, ActionBase.cacheRoot + "/Download/DataMigration",
                    "SoundVibration");
        }

        // result turns false only when stopFlag cuts the loop short; silencing is then skipped so
        // a cancelled restore does not clear defaults.
        boolean result = true;
        if(list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (stopFlag.get()) {
                    result = false;
                    break;
                }

                // Typed items are checked first; other items are routed by their key, and a key
                // other than "database" or "silent" is ignored.
                if (list.get(i) instanceof TypedSettingItem) {
                    recoverdTypes.add(((TypedSettingItem) list.get(i)).getKind());
                    restoreRingtone(context, (TypedSettingItem) list.get(i));
                } else if (list.get(i).getKey().equals("database")) {
                    SettingsBackup.putSystemSetting(context, list.get(i));
                } else if (list.get(i).getKey().equals("silent")) {
                    // silent entries are not applied here; every ringtone type that was not
                    // restored is silenced after the loop
                }
            }
        }

        if (result) {
            silenceUnselectedRingtones(recoverdTypes);
        }

        // The listener hears the outcome, while handleBatch returns true on every path, including
        // a stop or an unreadable file.
        listener.onStepFinished(actionType, result);

        return true;
    }

    public int getSortOrder() {
        return 1;
    }
}
