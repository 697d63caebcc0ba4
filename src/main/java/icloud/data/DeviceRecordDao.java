package icloud.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

/**
 * Dao of the senderConnection table.
 */
@Dao
public interface DeviceRecordDao {

    @Query("SELECT * FROM senderConnection WHERE receiverImei = :receiverImei LIMIT 1")
    DeviceRecord getDeviceRecord(String receiverImei);

    /**
     * IGNORE, not REPLACE: replacing the row would cascade-delete the records that refer to it.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insert(DeviceRecord record);

    @Update
    void update(DeviceRecord record);
}
