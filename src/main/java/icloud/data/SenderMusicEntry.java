/*
 * Room entity for one music path sent to one receiver. receiverImei and fullPath together form the
 * key, and both start as empty strings so neither is null.
 */
package icloud.data;

import androidx.annotation.NonNull;
import androidx.room.Entity;

/**
 * Sender music entry.
 */
@Entity(tableName = "senderMusic", primaryKeys = {"receiverImei", "fullPath"})
public class SenderMusicEntry {

    @NonNull
    public String receiverImei = "";

    @NonNull
    public String fullPath = "";

    @Override
    public String toString() {
        return "mReceiverImei " + receiverImei + " mFullPath " + fullPath;
    }

}
