package softbox;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;

import app.action.MediaItem;
import app.action.ScanItem;
import app.media.MediaActionBase;
import app.util.Logger;

import com.fm.datamigration.sony.R;

import icloud.data.FileRecord;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

/**
 * Safe box (525): the files listed in the safe box database's protect_file table (column
 * "path"). They are sent only after the user has opened the safe box (setSoftBoxEnabled), and
 * the new phone must have its safe box open to take them.
 */
public class SoftBoxAction extends MediaActionBase {
    private static final String TAG = "SoftBoxAction";
    public static final String PROTECT_DB_PATH = Environment.getExternalStorageDirectory().getPath()
            + "/.protect/protect_file.db";

    private volatile boolean softBoxEnabled;

    public SoftBoxAction(Context context, WeakReference<Handler> handler) {
        super(context, handler, 525, R.string.action_name_softbox, R.drawable.action_softbox);
        this.selected = false;
    }

    public boolean isSoftBoxEnabled() {
        return softBoxEnabled;
    }

    public void setSoftBoxEnabled(boolean enabled) {
        softBoxEnabled = enabled;
    }

    @Override
    public String getConfirmMessage() {
        return context.getString(R.string.softbox_confirm_message);
    }

    @Override
    protected void scan() {
        if (!new File(PROTECT_DB_PATH).exists()) {
            return;
        }
        File dbFile = new File(PROTECT_DB_PATH);
        MediaItem item = new MediaItem(context, dbFile.getParent());
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(PROTECT_DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.query("protect_file", new String[] {"path"}, null, null, null, null, null)) {
            while (cursor.moveToNext() && !stopFlag.get()) {
                File file = new File(cursor.getString(0));
                if (file.isFile()) {
                    item.addFile(file.getAbsolutePath(), file.length());
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Cannot read the safe box", e);
        }
        if (item.getCount() > 0) {
            item.selected = false;
            addItem(item, false);
        }
    }

    /**
     * Nothing leaves the safe box while it is closed.
     */
    @Override
    protected List<String> filesOf(ScanItem item) {
        return softBoxEnabled ? ((MediaItem) item).getFiles() : Collections.<String>emptyList();
    }

    @Override
    protected boolean isRecorded(String receiverImei, ScanItem item) {
        return repository().countFileRecordsByPath(receiverImei, ((MediaItem) item).getPath()) > 0;
    }

    @Override
    protected void record(String receiverImei, ScanItem item) {
        FileRecord record = new FileRecord();
        record.imei = receiverImei;
        record.packageName = ((MediaItem) item).getPath();
        record.dataSelected = 1;
        repository().insertFileRecord(record);
    }
}
