/*
 * Room access to senderMusic: insert or replace an entry, and count the entries whose receiverImei
 * and fullPath match the given values with LIKE.
 */
package icloud.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

/**
 * Dao of sender music table.
 */
@Dao
public interface SenderMusicDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(SenderMusicEntry senderMusic);

    @Query("SELECT COUNT(*) FROM senderMusic where receiverImei LIKE :receiverImei and fullPath LIKE :folderPath")
    int countSenderMusic(String receiverImei, String folderPath);
}
