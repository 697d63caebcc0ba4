/*
 * Feeds received files to the platform media scanner through one MediaScannerConnection, deciding
 * by API level, action type and MIME prefix whether each item is scanned now, queued or dropped.
 * Items that arrive before the connection is up go into pendingItems, and onMediaScannerConnected
 * flushes that queue. On API levels not above 29 the connection opens in the constructor. On newer
 * levels it opens on the first media item and is closed whenever an app or MicroMsg action is
 * seen.
 */
package app.migration;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

import app.backup.AppAction;
import app.media.MediaAction;
import app.media.MusicAction;
import app.media.VideoAction;
import app.migration.task.ItemInfo;
import app.migration2.MicroMsgAction;
import app.skipscan.SkipScanAction;
import app.util.FileUtils;
import app.util.Logger;
import app.util.SystemUtils;
import com.fm.datamigration.sony.data.ActionBase;

import java.util.ArrayList;

public class MediaScanNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
    private Context context;
    private MediaScannerConnection scanner;
    private ArrayList<ItemInfo> pendingItems;

    public MediaScanNotifier(Context context) {
        this.context = context;

        scanner = new MediaScannerConnection(this.context, this);
        pendingItems = new ArrayList<>();
        // Older API levels connect at once here; newer ones wait until scanItem gets a media,
        // video or music action while not connected.
        if (!SystemUtils.isApiAbove29()) {
            connectScanner();
        }
    }

    private void connectScanner() {
        Logger.debug("MediaScanner", "Connect media scanner.");
        scanner.connect();
    }

    private boolean isImageOrVideo(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return false;
        }

        return mimeType.startsWith("image/")
                || mimeType.startsWith("video/");
    }

    /**
     * Returns false for null or empty types. Newer API levels accept only image, video and audio
     * prefixes, while older ones also accept application and text, so a type such as text/plain is
     * scanned only on older levels.
     */
    private boolean isScannable(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return false;
        }

        if (SystemUtils.isApiAbove29()) {
            return mimeType.startsWith("image/")
                    || mimeType.startsWith("video/")
                    || mimeType.startsWith("audio/");

        } else {
            return mimeType.startsWith("image/")
                    || mimeType.startsWith("video/")
                    || mimeType.startsWith("audio/")
                    || mimeType.startsWith("application/")
                    || mimeType.startsWith("text/");
        }
    }

    /**
     * Runs from onMediaScannerConnected. Unlike scanItem, it tests each item's stored mimeType
     * rather than one derived from filePath, and it empties the queue even of items it skipped.
     */
    private void scanPendingItems() {
        int i;
        ItemInfo item;

        for (i = 0; i < pendingItems.size(); i++) {
            item = pendingItems.get(i);
            if (isScannable(item.mimeType)) {
                scanner.scanFile(item.hint, item.mimeType);
                Logger.debug("MediaScanner", "Scan queue file mHint = " + item.hint);
            }
        }
        pendingItems.clear();
    }

    /**
     * On newer API levels only media, video and music actions are scanned, app or MicroMsg actions
     * close the connection, and other action types are ignored. On older levels every action is
     * considered, but SkipScanAction items with an image or video type are left out. Both branches
     * test scannability with the type derived from filePath, while scanFile receives the item's
     * own mimeType with hint as the path.
     */
    public void scanItem(ActionBase action, ItemInfo itemInfo) {
        if (SystemUtils.isApiAbove29()) {
            if (action instanceof AppAction || action instanceof MicroMsgAction) {
                if (scanner.isConnected()) {
                    Logger.debug("MediaScanner", " q, appAction or MicroMsgAction disconnect");
                    scanner.disconnect();
                }
            } else if (action instanceof MediaAction
                    || action instanceof VideoAction
                    || action instanceof MusicAction) {

                if (scanner.isConnected()) {
                    if (isScannable(FileUtils.getMimeType(itemInfo.filePath))) {
                        scanner.scanFile(itemInfo.hint, itemInfo.mimeType);
                        Logger.debug("MediaScanner", "Scan mItemInfo.mHint = " + itemInfo.hint);
                    }
                } else {
                    // queued first: the connection may report itself connected within connect()
                    pendingItems.add(itemInfo);
                    connectScanner();
                    Logger.debug("MediaScanner", "The connection is not ready, so add for later connect");
                }
            }
        } else {
            // While the connection opened in the constructor is still pending, scannable items are
            // queued for onMediaScannerConnected. This check runs before the SkipScanAction test,
            // so such items are queued too.
            if (!scanner.isConnected() && isScannable(FileUtils.getMimeType(itemInfo.filePath))) {
                Logger.debug("MediaScanner", "The connection is not ready");
                pendingItems.add(itemInfo);
                return;
            }

            if (action instanceof SkipScanAction && isImageOrVideo(itemInfo.mimeType)) {
                return;
            }

            if (isScannable(FileUtils.getMimeType(itemInfo.filePath))) {
                scanner.scanFile(itemInfo.hint, itemInfo.mimeType);
                Logger.debug("MediaScanner", "Scan mItemInfo.mHint = " + itemInfo.hint);
            }
        }
    }

    /**
     * Clearing first means items still waiting for a connection are dropped rather than scanned.
     */
    public void disconnectScanner() {
        pendingItems.clear();
        scanner.disconnect();
        Logger.debug("MediaScanner", "The media scanner has been disconnect.");
    }

    @Override
    public void onMediaScannerConnected() {
        Logger.debug("MediaScanner", "MediaScannerConnection onMediaScannerConnected");
        scanPendingItems();
    }

    @Override
    public void onScanCompleted(String path, Uri s) {
        Logger.info("MediaScanner", "Scan complete " + path);
    }
}
