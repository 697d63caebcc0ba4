package app.calllog;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CallLog;

import androidx.core.content.ContextCompat;

import app.migration.task.BatchInfo;
import app.migration.task.ItemInfo;
import app.migration.task.TransferTask;
import app.util.Logger;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.data.ActionBase;
import com.fm.datamigration.sony.data.exception.CallLogException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

/**
 * Call log (260). The old phone writes CallLog.Calls to a file, one JSON object per line; the
 * new phone inserts the entries it does not hold yet (same number and date).
 */
public class CallLogAction extends ActionBase {
    private static final String TAG = "CallLogAction";
    private static final String[] COLUMNS = {CallLog.Calls.NUMBER, CallLog.Calls.DATE,
            CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.NEW, CallLog.Calls.CACHED_NAME};
    private final String backupPath;
    /**
     * False for the backup pass; set once the file is written, so the next pass sends it.
     */
    private boolean transferMode;

    public CallLogAction(Context context, WeakReference<Handler> handler) {
        super(context, handler);
        cachePath += File.separator + "CallLog";
        backupPath = cachePath + File.separator + "calllog.json";
        actionType = 260;
        iconRes = R.drawable.action_call_log;
        name = context.getString(R.string.action_name_call_log);
        labelRes = R.string.action_name_call_log;
    }

    @Override
    public boolean prepareData() {
        if (transferMode) {
            if (isBatchAddComplete()) {
                Logger.info(TAG, " batch is add to wlanclientsession, so pass");
                return true;
            }
            TransferTask.SessionItem item = new TransferTask.SessionItem(backupPath,
                    "/Download/DataMigration" + File.separator + "CallLog", (260 << 8) | 1);
            item.setSelected(true);
            onBatchSession(item);
            return true;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG)
                == PackageManager.PERMISSION_GRANTED) {
            exportCalls();
            setTotalLength(new File(backupPath).length());
        } else {
            Logger.warn(TAG, "READ_CALL_LOG is not granted");
        }
        transferMode = true;
        onBackupComplete(actionType);
        return true;
    }

    private void exportCalls() {
        ensureDir(cachePath);
        int count = 0;
        try (Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, COLUMNS,
                null, null, CallLog.Calls.DATE + " ASC");
             Writer writer = new OutputStreamWriter(new FileOutputStream(backupPath), StandardCharsets.UTF_8)) {
            while (cursor != null && cursor.moveToNext() && !stopFlag.get()) {
                JSONObject json = new JSONObject();
                json.put(CallLog.Calls.NUMBER, cursor.getString(0));
                json.put(CallLog.Calls.DATE, cursor.getLong(1));
                json.put(CallLog.Calls.DURATION, cursor.getLong(2));
                json.put(CallLog.Calls.TYPE, cursor.getInt(3));
                json.put(CallLog.Calls.NEW, cursor.getInt(4));
                if (!cursor.isNull(5)) {
                    json.put(CallLog.Calls.CACHED_NAME, cursor.getString(5));
                }
                writer.write(json.toString());
                writer.write('\n');
                count++;
            }
        } catch (IOException | JSONException | RuntimeException e) {
            Logger.error(TAG, "Failed to export the call log", e);
        }
        pendingCount = count;
        selectedCount = count;
    }

    /**
     * Inserts the calls of a received file.
     */
    @Override
    public boolean handleItem(ItemInfo item) {
        String path = buildPath(item);
        current = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null && !stopFlag.get()) {
                if (line.isEmpty()) {
                    continue;
                }
                insertCall(parse(line));
                current++;
            }
        } catch (IOException | CallLogException | RuntimeException e) {
            Logger.error(TAG, "Failed to restore the call log from " + path, e);
            return false;
        }
        return true;
    }

    private static ContentValues parse(String line) throws CallLogException {
        try {
            JSONObject json = new JSONObject(line);
            ContentValues values = new ContentValues();
            values.put(CallLog.Calls.NUMBER, json.getString(CallLog.Calls.NUMBER));
            values.put(CallLog.Calls.DATE, json.getLong(CallLog.Calls.DATE));
            values.put(CallLog.Calls.DURATION, json.optLong(CallLog.Calls.DURATION));
            values.put(CallLog.Calls.TYPE, json.getInt(CallLog.Calls.TYPE));
            values.put(CallLog.Calls.NEW, json.optInt(CallLog.Calls.NEW));
            if (json.has(CallLog.Calls.CACHED_NAME)) {
                values.put(CallLog.Calls.CACHED_NAME, json.getString(CallLog.Calls.CACHED_NAME));
            }
            return values;
        } catch (JSONException e) {
            throw new CallLogException("Bad call log entry: " + e.getMessage());
        }
    }

    /**
     * Skips an entry whose number and date the call log already holds.
     */
    private void insertCall(ContentValues values) {
        String[] args = {values.getAsString(CallLog.Calls.NUMBER), String.valueOf(values.getAsLong(CallLog.Calls.DATE))};
        try (Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[] {CallLog.Calls._ID}, CallLog.Calls.NUMBER + " = ? AND " + CallLog.Calls.DATE + " = ?",
                args, null)) {
            if (cursor != null && cursor.getCount() > 0) {
                return;
            }
        }
        context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    @Override
    public boolean handleBatch(BatchInfo batch) {
        return true;
    }
}
