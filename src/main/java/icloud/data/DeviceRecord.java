package icloud.data;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The peer device that a sender has migrated to, one row per receiver. The settings, document
 * and bucket records refer to it and are deleted with it.
 */
@Entity(tableName = "senderConnection")
public class DeviceRecord {

    @PrimaryKey
    @NonNull
    public String receiverImei = "";

    /**
     * The migration's timeout stamp (MigrationConfig.getTimeoutMillis).
     */
    public long timeoutMillis;

    @Override
    public String toString() {
        return "mReceiverImei " + receiverImei + " mTimeoutMillis " + timeoutMillis;
    }
}
