package icloud.data;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;

/**
 * A document path that a sender has sent to a receiver (table senderDoc, added by MIGRATION_1_2).
 */
@Entity(tableName = "senderDoc", primaryKeys = {"receiverImei", "fullPath"},
        foreignKeys = @ForeignKey(entity = DeviceRecord.class, parentColumns = "receiverImei",
                childColumns = "receiverImei", onDelete = ForeignKey.CASCADE))
public class PhotoRecord {

    @NonNull
    @ColumnInfo(name = "receiverImei")
    public String remoteImei = "";

    @NonNull
    @ColumnInfo(name = "fullPath")
    public String path = "";

    @Override
    public String toString() {
        return "mReceiverImei " + remoteImei + " mFullPath " + path;
    }
}
