package icloud.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

/**
 * Dao of the senderApp table.
 */
@Dao
public interface FileRecordDao {

    @Query("SELECT COUNT(*) FROM senderApp WHERE imei = :imei AND packageName = :packageName")
    int countFileRecords(String imei, String packageName);

    /**
     * The number of apps sent to this receiver together with their data.
     */
    @Query("SELECT COUNT(*) FROM senderApp WHERE imei = :imei AND dataSelected = 1")
    int countByImei(String imei);

    /**
     * 1 when this app was sent to the receiver together with its data, else 0.
     */
    @Query("SELECT COUNT(*) FROM senderApp WHERE imei = :imei AND packageName = :packageName AND dataSelected = 1")
    int countByPath(String imei, String packageName);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(FileRecord fileRecord);
}
