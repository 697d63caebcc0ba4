package icloud.data;

import androidx.room.Dao;

/**
 * Dao of the transferCache table.
 */
@Dao
public interface TransferCacheDao {
}
