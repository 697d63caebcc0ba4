/*
 * Room entity for one action of one sender, keyed by the pair of sender imei and action type, with
 * a status value. toJson and fromJson convert a list of records to and from a JSON array of
 * objects with the fields senderImei, actionType and status, so a list can travel as a single
 * string.
 */
package icloud.data;

import android.util.JsonReader;
import android.util.JsonWriter;

import androidx.annotation.NonNull;
import androidx.room.Entity;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Action record of sender side.
 */
@Entity(tableName = "senderAction", primaryKeys = {"senderImei", "actionType"})
public class SenderActionRecord {

    @NonNull
    public String senderImei = "";

    public int actionType;

    public int status;

    public static String toJson(List<SenderActionRecord> records) {
        // An empty list gives null rather than an empty array, while fromJson on an empty array
        // gives an empty list, so emptiness does not round-trip the same way.
        if (null == records || records.isEmpty()) {
            return null;
        }
        StringWriter sw = new StringWriter();
        JsonWriter writer = new JsonWriter(sw);
        try {
            writer.beginArray();
            for (SenderActionRecord record : records) {
                writer.beginObject();
                // Writes one object per record, for example
                // {"senderImei":"x","actionType":3,"status":1}.
                writer.name("senderImei").value(record.senderImei);
                writer.name("actionType").value(record.actionType);
                writer.name("status").value(record.status);
                writer.endObject();
            }
            writer.endArray();
            return sw.toString();
        } catch (IOException ie) {
            // On a write error the partial text is discarded and null is returned, after the
            // writer is closed in finally.
            ie.printStackTrace();
        } finally {
            try {
                writer.close();
            } catch (IOException ig) {
                //ignore
            }
        }
        return null;
    }



    /**
     * Reads what toJson wrote, under the same field names; unknown fields are skipped. Returns
     * null for null text or text that does not parse.
     */
    public static List<SenderActionRecord> fromJson(String json) {
        if (json == null) {
            return null;
        }
        List<SenderActionRecord> records = new ArrayList<>();
        try (JsonReader reader = new JsonReader(new StringReader(json))) {
            reader.beginArray();
            while (reader.hasNext()) {
                // Fields missing from an object keep their defaults: an empty senderImei and 0 for
                // both ints.
                SenderActionRecord record = new SenderActionRecord();
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if ("senderImei".equals(name)) {
                        record.senderImei = reader.nextString();
                    } else if ("actionType".equals(name)) {
                        record.actionType = reader.nextInt();
                    } else if ("status".equals(name)) {
                        record.status = reader.nextInt();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                records.add(record);
            }
            reader.endArray();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        return records;
    }

    @Override
    public String toString() {
        return  " senderImei " + senderImei
                + " actionType " + actionType
                + " status " + status;
    }
}
