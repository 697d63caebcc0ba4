package app.media;

import android.content.Context;
import android.os.Handler;
import android.provider.MediaStore;

import app.action.MediaItem;
import app.action.ScanItem;

import com.fm.datamigration.sony.R;

import icloud.data.SenderBucketEntry;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Videos (519), listed and sent per folder.
 */
public class VideoAction extends MediaActionBase {
    public VideoAction(Context context, WeakReference<Handler> handler) {
        super(context, handler, 519, R.string.action_name_video, R.drawable.action_video);
    }

    @Override
    protected void scan() {
        scanFolders(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    @Override
    protected List<String> filesOf(ScanItem item) {
        return ((MediaItem) item).getFiles();
    }

    @Override
    protected boolean isRecorded(String receiverImei, ScanItem item) {
        return repository().countSenderBuckets(receiverImei, ((MediaItem) item).getPath()) > 0;
    }

    @Override
    protected void record(String receiverImei, ScanItem item) {
        SenderBucketEntry entry = new SenderBucketEntry();
        entry.receiverImei = receiverImei;
        entry.bucketId = ((MediaItem) item).getPath();
        repository().insertSenderBucket(entry);
    }
}
