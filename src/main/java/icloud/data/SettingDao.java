package icloud.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

/**
 * Dao of the senderSetting table.
 */
@Dao
public interface SettingDao {

    /**
     * The number of entries that the receiver got for this settings item (0 when none).
     */
    @Query("SELECT COUNT(*) FROM senderSetting WHERE imei = :imei AND itemType = :itemType")
    int getValue(String imei, int itemType);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(SettingEntry... settings);
}
