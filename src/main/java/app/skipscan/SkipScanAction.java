package app.skipscan;

import android.content.Context;
import android.os.Handler;

import app.action.MediaItem;
import app.action.ScanItem;
import app.media.MediaActionBase;

import com.fm.datamigration.sony.R;

import icloud.data.FileRecord;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Files (522): the folders that the media scanner skips (those holding a ".nomedia" file), sent
 * file by file into the same folders. The new phone does not media-scan their pictures and
 * videos (MediaScanNotifier).
 */
public class SkipScanAction extends MediaActionBase {
    public SkipScanAction(Context context, WeakReference<Handler> handler) {
        super(context, handler, 522, R.string.action_name_file, R.drawable.action_file);
    }

    @Override
    protected void scan() {
        File root = new File(ScanItem.cacheRoot == null ? "" : ScanItem.cacheRoot);
        File[] top = root.listFiles();
        if (top == null) {
            return;
        }
        for (File dir : top) {
            if (dir.isDirectory() && !"Android".equals(dir.getName())) {
                findSkippedFolders(dir);
            }
        }
    }

    private void findSkippedFolders(File dir) {
        if (stopFlag.get()) {
            return;
        }
        if (new File(dir, ".nomedia").exists()) {
            MediaItem item = new MediaItem(context, dir.getAbsolutePath());
            addFiles(item, dir);
            if (item.getCount() > 0) {
                addItem(item, true);
            }
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                findSkippedFolders(child);
            }
        }
    }

    private void addFiles(MediaItem item, File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                addFiles(item, child);
            } else {
                item.addFile(child.getAbsolutePath(), child.length());
            }
        }
    }

    @Override
    protected List<String> filesOf(ScanItem item) {
        return ((MediaItem) item).getFiles();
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
