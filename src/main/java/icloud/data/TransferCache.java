package icloud.data;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A file already transferred, with the length that was written.
 */
@Entity(tableName = "transferCache")
public class TransferCache {

    @PrimaryKey
    @NonNull
    public String path = "";

    public long length;
}
