package icloud.data;

import androidx.annotation.NonNull;
import androidx.room.Entity;

/**
 * Sender gallery entry: a gallery folder that a sender has sent to a receiver.
 */
@Entity(tableName = "senderGallery", primaryKeys = {"receiverImei", "bucketId"})
public class SenderGalleryEntry {

    @NonNull
    public String receiverImei = "";

    @NonNull
    public String bucketId = "";

    @Override
    public String toString() {
        return "mReceiverImei " + receiverImei + " mBucketId " + bucketId;
    }
}
