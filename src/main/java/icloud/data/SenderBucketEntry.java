/*
 * Room entity pairing a receiver imei with a bucket id, and the pair is the key. The foreign key
 * ties each row to a DeviceRecord, so deleting that device deletes its buckets. receiverImei is
 * indexed for that link.
 */
package icloud.data;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;

/**
 * Sender buckets entry.
 */
@Entity(tableName = "senderBucket", primaryKeys = {"receiverImei", "bucketId"},
        foreignKeys = @ForeignKey(entity = DeviceRecord.class, parentColumns = "receiverImei",
                childColumns = "receiverImei", onDelete = ForeignKey.CASCADE),
        indices = @Index("receiverImei"))
public class SenderBucketEntry {

    @NonNull
    public String receiverImei = "";

    @NonNull
    public String bucketId = "";

    @Override
    public String toString() {
        return "mReceiverImei " + receiverImei + " mBucketId " + bucketId;
    }

}
