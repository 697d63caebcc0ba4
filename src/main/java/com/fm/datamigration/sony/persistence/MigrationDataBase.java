/*
 * Defines the app's Room database at schema version 3 over eleven entity classes and exposes one
 * abstract DAO getter per data area for Room to implement. getInstance hands out a single
 * process-wide instance. Two hand-written migrations carry older database files forward one
 * version at a time. Any version path they do not cover falls back to dropping and recreating the
 * tables, which loses the stored rows.
 */
package com.fm.datamigration.sony.persistence;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import icloud.data.ActionRecordDao;
import icloud.data.CloudTask;
import icloud.data.CloudTaskDao;
import icloud.data.DeviceRecord;
import icloud.data.DeviceRecordDao;
import icloud.data.FileRecord;
import icloud.data.FileRecordDao;
import icloud.data.IcloudPhotoDao;
import icloud.data.IcloudPhotoItem;
import icloud.data.PhotoRecord;
import icloud.data.PhotoRecordDao;
import icloud.data.SenderActionRecord;
import icloud.data.SenderBucketDao;
import icloud.data.SenderBucketEntry;
import icloud.data.SenderGalleryDao;
import icloud.data.SenderGalleryEntry;
import icloud.data.SenderMusicDao;
import icloud.data.SenderMusicEntry;
import icloud.data.SettingDao;
import icloud.data.SettingEntry;
import icloud.data.TransferCache;
import icloud.data.TransferCacheDao;

/**
 * This version must equal the highest target of the registered migrations. Raising it without
 * adding a matching Migration sends existing installs down the destructive fallback.
 */
@Database(entities = {DeviceRecord.class, SettingEntry.class, FileRecord.class, PhotoRecord.class,
        SenderGalleryEntry.class, SenderMusicEntry.class, SenderBucketEntry.class, CloudTask.class,
        SenderActionRecord.class, TransferCache.class, IcloudPhotoItem.class},
        version = 3, exportSchema = false)
public abstract class MigrationDataBase extends RoomDatabase {
    // Volatile so that the double-checked locking in getInstance never lets another thread see a
    // partly constructed instance.
    private static volatile MigrationDataBase instance;

    // Version 1 to 2 adds the senderDoc table, keyed on the pair receiverImei and fullPath. Its
    // rows are meant to go away with their senderConnection row through the cascading foreign key.
    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE `senderDoc` (`receiverImei` TEXT NOT NULL, `fullPath` TEXT NOT NULL, PRIMARY KEY(`receiverImei`, `fullPath`), " +
                    " FOREIGN KEY (receiverImei) REFERENCES senderConnection(receiverImei) ON DELETE CASCADE)");
        }
    };
    // Version 2 to 3 adds the IcloudPhoto table, keyed on file name. Room compares the migrated
    // schema with what the entities declare and throws on a mismatch, so this SQL has to stay in
    // step with the matching entity.
    static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE `IcloudPhoto` (`mFileName` TEXT NOT NULL, `mUrl` TEXT NOT NULL,`mCreatedTime` INTEGER NOT NULL, `mModifyTime` INTEGER NOT NULL, `mFileSize` INTEGER NOT NULL, PRIMARY KEY(`mFileName`))");
        }
    };

    public abstract PhotoRecordDao getPhotoRecordDao();

    public abstract SenderGalleryDao getSenderGalleryDao();

    public abstract SenderMusicDao getSenderMusicDao();

    public abstract SenderBucketDao getSenderBucketDao();

    public abstract ActionRecordDao getActionRecordDao();

    public abstract FileRecordDao getFileRecordDao();

    public abstract CloudTaskDao getCloudTaskDao();

    public abstract SettingDao getSettingDao();

    public abstract DeviceRecordDao getDeviceRecordDao();

    public abstract TransferCacheDao getTransferCacheDao();

    public void onPrepare() {
    }

    public abstract IcloudPhotoDao getIcloudPhotoDao();

    // Builds the database at most once. The unlocked check skips synchronization on later calls,
    // and the second check inside the lock stops two threads that both saw null from building two
    // instances.
    public static MigrationDataBase getInstance(final Context context) {
        if (MigrationDataBase.instance == null) {
            synchronized (MigrationDataBase.class) {
                if (MigrationDataBase.instance == null) {
                    // Using the application context stops the singleton from retaining a
                    // short-lived caller such as an Activity. A version 1 file is upgraded by
                    // running 1 to 2 and then 2 to 3, keeping its rows; a version with no
                    // migration chain to 3 gets its tables wiped instead.
                    MigrationDataBase.instance = Room.databaseBuilder(context.getApplicationContext(), MigrationDataBase.class, "migration-room.db")
                            .fallbackToDestructiveMigration().addMigrations(
                                    MIGRATION_1_2, MIGRATION_2_3).build();
                }
            }
        }
        return MigrationDataBase.instance;
    }
}
