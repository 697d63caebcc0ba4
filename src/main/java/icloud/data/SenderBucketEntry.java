package icloud.data;

/**
 * Sender buckets entry.
 */
public class SenderBucketEntry {

    /**
     * insertSenderBucket stores this only with both fields non-empty and a device record for
     * receiverImei.
     */
    public String receiverImei;

    public String bucketId;

    @Override
    public String toString() {
        return "mReceiverImei " + receiverImei + " mBucketId " + bucketId;
    }

}
