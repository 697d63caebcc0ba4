package com.fm.datamigration.sony.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.Room;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import icloud.data.PhotoRecord;

/**
 * A version-1 database (every table but senderDoc and IcloudPhoto) opens at version 3 through
 * the two migrations, keeps its rows and takes rows in the new tables.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationDataBaseTest {

    @Test
    public void version1MigratesTo3() {
        Context context = RuntimeEnvironment.getApplication();
        MigrationDataBase fresh = Room.databaseBuilder(context, MigrationDataBase.class, "fresh.db").build();
        Cursor schema = fresh.getOpenHelper().getWritableDatabase().query("SELECT sql FROM sqlite_master WHERE sql NOT NULL"
                + " AND tbl_name NOT IN ('senderDoc', 'IcloudPhoto', 'room_master_table', 'android_metadata')");
        File file = context.getDatabasePath("v1.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        while (schema.moveToNext()) {
            v1.execSQL(schema.getString(0));
        }
        v1.execSQL("INSERT INTO senderConnection VALUES (?, ?)", new Object[]{"imei-1", 42L});
        v1.setVersion(1);
        v1.close();
        fresh.close();

        MigrationDataBase db = Room.databaseBuilder(context, MigrationDataBase.class, "v1.db")
                .addMigrations(MigrationDataBase.MIGRATION_1_2, MigrationDataBase.MIGRATION_2_3)
                .allowMainThreadQueries().build();
        assertEquals(42L, db.getDeviceRecordDao().getDeviceRecord("imei-1").timeoutMillis);
        PhotoRecord doc = new PhotoRecord();
        doc.remoteImei = "imei-1";
        doc.path = "/Documents/a.pdf";
        db.getPhotoRecordDao().insert(doc);
        assertEquals(1, db.getPhotoRecordDao().countPhotoRecords("imei-1", "/Documents/a.pdf"));
        assertTrue(db.getIcloudPhotoDao().getAll().isEmpty());
        db.close();
    }
}
