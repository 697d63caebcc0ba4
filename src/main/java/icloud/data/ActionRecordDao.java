/*
 * Room access to the senderAction table. Inserts replace any row with the same key. One lookup
 * returns a single row for an action type, and another lists every row for one sender.
 */
package icloud.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

/**
 * Dao of action record table.
 */
@Dao
public interface ActionRecordDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(SenderActionRecord ...records);

    /**
     * Filters on actionType alone. When several senders share a type, LIMIT 1 returns one of their
     * rows, and no ORDER BY decides which.
     */
    @Query("SELECT * FROM senderAction WHERE actionType = :type LIMIT 1")
    SenderActionRecord getById(int type);

    @Query("SELECT * FROM senderAction WHERE senderImei = :senderId")
    List<SenderActionRecord> getBySender(String senderId);

}
