/*
 * Room access to senderGallery: insert or replace an entry, and count the entries whose
 * receiverImei and bucketId match the given values.
 */
package icloud.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

/**
 * Dao of senderGallery table.
 */
@Dao
public interface SenderGalleryDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(SenderGalleryEntry senderGallery);

    /**
     * folderId is compared with bucketId. SQLite LIKE treats % and _ as wildcards and ignores
     * ASCII case.
     */
    @Query("SELECT COUNT(*) FROM senderGallery where receiverImei LIKE :receiverImei and bucketId LIKE :folderId")
    int countSenderGallery(String receiverImei, String folderId);

}
