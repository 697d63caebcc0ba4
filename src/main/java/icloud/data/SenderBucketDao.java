package icloud.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

/**
 * Dao of the senderBucket table.
 */
@Dao
public interface SenderBucketDao {

    @Query("SELECT COUNT(*) FROM senderBucket WHERE receiverImei = :receiverImei AND bucketId = :bucketId")
    int countSenderBuckets(String receiverImei, String bucketId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(SenderBucketEntry senderBucket);
}
