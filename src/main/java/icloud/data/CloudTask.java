package icloud.data;

import android.util.JsonWriter;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.IOException;
import java.io.StringWriter;

/**
 * The unfinished migration to a receiver, kept so that a later connection can resume it.
 */
@Entity(tableName = "cloudTask")
public class CloudTask {

    @PrimaryKey
    @NonNull
    public String receiverImei = "";

    public long timeoutMillis;

    /**
     * The task as the JSON object that the command thread hands to the peer.
     */
    public String getConnectionString() {
        StringWriter sw = new StringWriter();
        JsonWriter writer = new JsonWriter(sw);
        try {
            writer.beginObject();
            writer.name("receiverImei").value(receiverImei);
            writer.name("timeoutMillis").value(timeoutMillis);
            writer.endObject();
            writer.close();
            return sw.toString();
        } catch (IOException ie) {
            ie.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        return "mReceiverImei " + receiverImei + " mTimeoutMillis " + timeoutMillis;
    }
}
