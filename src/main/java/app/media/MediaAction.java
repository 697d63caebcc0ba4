package app.media;

import android.content.Context;
import android.os.Handler;
import android.provider.MediaStore;

import app.action.MediaItem;
import app.action.ScanItem;

import com.fm.datamigration.sony.R;

import icloud.data.SenderGalleryEntry;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Pictures (518), listed and sent per folder.
 */
public class MediaAction extends MediaActionBase {
    public MediaAction(Context context, WeakReference<Handler> handler) {
        super(context, handler, 518, R.string.action_name_image, R.drawable.action_image);
    }

    @Override
    protected void scan() {
        scanFolders(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    @Override
    protected List<String> filesOf(ScanItem item) {
        return ((MediaItem) item).getFiles();
    }

    @Override
    protected boolean isRecorded(String receiverImei, ScanItem item) {
        return repository().countSenderGallery(receiverImei, ((MediaItem) item).getPath()) > 0;
    }

    @Override
    protected void record(String receiverImei, ScanItem item) {
        SenderGalleryEntry entry = new SenderGalleryEntry();
        entry.receiverImei = receiverImei;
        entry.bucketId = ((MediaItem) item).getPath();
        repository().insertSenderGallery(entry);
    }
}
