package icloud.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

/**
 * Dao of the senderDoc table.
 */
@Dao
public interface PhotoRecordDao {

    @Query("SELECT COUNT(*) FROM senderDoc WHERE receiverImei = :receiverImei AND fullPath = :fullPath")
    int countPhotoRecords(String receiverImei, String fullPath);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(PhotoRecord record);
}
