package icloud.data;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;

/**
 * One selected action (or, for the settings action, one selected settings item) that a sender
 * has sent to a receiver.
 */
@Entity(tableName = "senderSetting", primaryKeys = {"imei", "type", "itemType"},
        foreignKeys = @ForeignKey(entity = DeviceRecord.class, parentColumns = "receiverImei",
                childColumns = "imei", onDelete = ForeignKey.CASCADE),
        indices = @Index("imei"))
public class SettingEntry {

    /**
     * The receiver's imei.
     */
    @NonNull
    public String imei = "";

    public String accountId;

    /**
     * The settings item; 0 for the action itself.
     */
    public int itemType;

    /**
     * The action type.
     */
    public int type;

    public String recordName;

    public String recordData;

    @Override
    public String toString() {
        return "mImei " + imei + " mType " + type + " mItemType " + itemType
                + " mRecordName " + recordName;
    }
}
