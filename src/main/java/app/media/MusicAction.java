package app.media;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.MediaStore;

import app.action.AudioItem;
import app.action.ScanItem;
import app.util.Logger;

import com.fm.datamigration.sony.R;

import icloud.data.SenderMusicEntry;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

/**
 * Music (520): one item per song, read with AudioItem.loadAudio.
 */
public class MusicAction extends MediaActionBase {
    public MusicAction(Context context, WeakReference<Handler> handler) {
        super(context, handler, 520, R.string.action_name_music, R.drawable.action_music);
    }

    @Override
    protected void scan() {
        try (Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null)) {
            while (cursor != null && cursor.moveToNext() && !stopFlag.get()) {
                AudioItem item = new AudioItem(context);
                if (item.loadAudio(cursor)) {
                    addItem(item, true);
                }
            }
        } catch (Exception e) {
            Logger.error("MusicAction", "Music scan failed", e);
        }
    }

    @Override
    protected List<String> filesOf(ScanItem item) {
        return Collections.singletonList(item.fullPath);
    }

    @Override
    protected boolean isRecorded(String receiverImei, ScanItem item) {
        return repository().countSenderMusic(receiverImei, item.fullPath) > 0;
    }

    @Override
    protected void record(String receiverImei, ScanItem item) {
        SenderMusicEntry entry = new SenderMusicEntry();
        entry.receiverImei = receiverImei;
        entry.fullPath = item.fullPath;
        repository().insertSenderMusic(entry);
    }
}
