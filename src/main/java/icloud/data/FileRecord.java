package icloud.data;

import androidx.annotation.NonNull;
import androidx.room.Entity;

/**
 * An app (package) that a sender has sent to a receiver, and whether its data went too.
 */
@Entity(tableName = "senderApp", primaryKeys = {"imei", "packageName"})
public class FileRecord {

    /**
     * The receiver's imei.
     */
    @NonNull
    public String imei = "";

    @NonNull
    public String packageName = "";

    /**
     * 1 when the app's data was selected as well, else 0.
     */
    public int dataSelected;

    @Override
    public String toString() {
        return "mImei " + imei + " mPackageName " + packageName + " mDataSelected " + dataSelected;
    }
}
