/*
 * Finds document files through MediaStore and offers them as one selectable migration action. The
 * first prepareData call rescans the files into the items list, tags each item with a
 * DocumentTypes category and calls finishSelection. Later calls queue a transfer session item for
 * each chosen path. The status stored in MigrationData decides what "chosen" means. Under status
 * 1, the item's own selected flag decides, and storeSelectedData writes those paths to the
 * repository under the remote IMEI. Under status 2, a path counts only if the repository already
 * holds a record for it, and refreshSelection and prepareRetransmission recount their totals from
 * those records.
 */
package app.group;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.MediaStore;

import icloud.data.PhotoRecord;
import icloud.data.MigrationRepository;

import app.action.AudioItem;
import app.action.DocumentItem;
import app.action.ItemListActionBase;
import app.action.ScanItem;

import app.migration.MigrationConfig;
import app.migration.task.TransferTask;

import app.util.Logger;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.data.MigrationData;

import io.reactivex.Observable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DocumentsAction extends ItemListActionBase {
    /**
     * Each entry becomes a suffix pattern in the scan query. ".txt" is matched here but has no
     * DocumentTypes entry, so text files land in category 2.
     */
    private static final String[] documentExtensions;
    private MigrationData settingsStore;
    private MigrationRepository dbStore;
    private boolean multiSelect;
    private boolean canStart;
    /**
     * Count and byte total of the items that pass isPathSelected. prepareRetransmission resets and
     * refills them; they are not touched anywhere else in this class.
     */
    private int reTransCount;
    private long reTransLength;

    static {
        documentExtensions = new String[]{".ppt", ".pptx", ".wps", ".pot", ".potx", ".pps", ".ppsx", ".xlsx", ".xls", ".xlt", ".xltx", ".doc", ".dot", ".docx", ".dotx", ".txt", ".pdf", ".epub", ".fb2", ".rtf", ".mobi", ".prc"};
    }

    public DocumentsAction(Context context, WeakReference<Handler> handler) {
        super(context, handler);
        this.selectable = true;
        this.iconRes = R.drawable.action_document;
        // The action type is passed as the request code to finishSelection and as the first
        // argument of the refresh message.
        this.actionType = 524;
        this.name = context.getString(R.string.action_name_doc);
        this.labelRes = R.string.action_name_doc;
        this.dataReady = false;
        this.multiSelect = true;
        this.needRemove = false;
        this.hasTask = false;
        this.canStart = true;
        this.settingsStore = MigrationData.getInstance(this.context);
        this.dbStore = MigrationRepository.getInstance(this.context);
    }

    private void scanDocuments() {

        // Builds one OR clause per extension, for example "(_data LIKE '%.ppt' OR _data LIKE
        // '%.pptx' ...)". Each pattern is anchored at the end, so '%.ppt' does not also match
        // .pptx files, which is why both are listed.
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (int i = 0; i < documentExtensions.length; i++) {
            if (i != 0) {
                sb.append(" OR ");
            }
            sb.append(MediaStore.MediaColumns.DATA);
            sb.append(" LIKE '%");
            sb.append(documentExtensions[i]);
            sb.append("'");
        }

        sb.append(")");
        sb.append(" AND ");
        sb.append(MediaStore.MediaColumns.DATA);
        // Leaves out files under the Android directory of primary storage.
        sb.append(" NOT LIKE '/storage/emulated/0/Android%'");
        Cursor cursor = null;
        try {
            // The selection is passed as a literal with no arguments, and the null projection
            // requests every column, so that loadDocument can read whatever it needs.
            cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                    null, sb.toString(), null, null);
            if (cursor != null) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    // A stop ends the scan at the current row, and the items added before it stay
                    // in the list.
                    if (this.stopFlag.get()) {
                        Logger.debug("DocumentsAction", "The operation should be stopped.");
                        break;
                    }
                    DocumentItem documentItem = new DocumentItem(this.context);
                    documentItem.selected = false;
                    // Rows that loadDocument rejects are skipped. Accepted items start unselected
                    // and get their category from the file name.
                    if (documentItem.loadDocument(cursor)) {
                        documentItem.mediaType = DocumentTypes.getDocumentType(documentItem.getName());
                        addItem(documentItem, true);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure ends the scan quietly, keeping the items already added. The finally
            // block still closes the cursor.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // Mode 1 takes every item; mode 2 only paths the remote side has already recorded.
    private boolean isPathSelected(String path) {
        boolean selected = false;
        int mode = this.settingsStore.getStatus();
        if (mode == 1) {
            return true;
        }
        MigrationConfig migrationConfig = MigrationConfig.getInstance(this.context);
        String remoteImei = migrationConfig.getRemoteImei();
        // Counts the repository records for this path under the remote IMEI. Status 2 needs at
        // least one record. Any status other than 1 or 2 yields false for every path.
        int count = this.dbStore.countPhotoRecords(remoteImei, path);
        Logger.debug("DocumentsAction",
                " querySenderDoc mPath " + path + " count " + count);
        if (mode == 2 && count > 0) {
            selected = true;
        }
        return selected;
    }

    private void countReTransItem(ScanItem item) {
        if (isPathSelected(item.fullPath)) {
            this.reTransCount++;
            this.reTransLength += item.size;
        }
    }

    /**
     * This method runs in two phases. While dataReady is false, it rescans and calls
     * finishSelection. Once dataReady is true, it builds and dispatches session items, unless the
     * batch was already added.
     */
    @Override
    public boolean prepareData() {
        if (this.dataReady) {
            if (isBatchAddComplete()) {
                Logger.debug("DocumentsAction", " batch is add to wlanclientsession, so pass");
                return true;
            }
            Logger.debug("DocumentsAction", "DocumentsAction startBackupImpl");
            List<TransferTask.SessionItem> sessionItems = new ArrayList<>();
            int mode = this.settingsStore.getStatus();
            for (int i = 0; i < this.items.size(); i++) {
                if (this.stopFlag.get()) {
                    Logger.debug("DocumentsAction", "Action stopped.");
                    break;
                }
                AudioItem item = (AudioItem) this.items.get(i);
                // Under status 1, isPathSelected is always true, so the item's selected flag
                // decides. Under status 2, only the recorded paths pass, whatever the flag says.
                // Under any other status, nothing is queued.
                if (isPathSelected(item.fullPath) && (mode != 1 || item.selected)) {
                    TransferTask.SessionItem sessionItem = new TransferTask.SessionItem(item.fullPath, item.relativePath, 134145, false);
                    // Paths that form an equal SessionItem are sent once. A stop after the add
                    // keeps the item in the local list but does not dispatch it.
                    if (!sessionItems.contains(sessionItem)) {
                        sessionItems.add(sessionItem);
                        if (!this.stopFlag.get()) {
                            onBatchSession(sessionItem);
                        }
                    }
                }
            }
            // After dispatching, the selection counts are recomputed and a notification is
            // requested.
            hasSent = true;
            refreshSelection(true);
            return true;
        }
        Logger.info("[DM-PerfDebug]: start backing up " + this.name);
        reloadDocuments();
        Logger.info("[DM-PerfDebug]: end backing up " + this.name);
        this.dataReady = true;
        finishSelection(this.actionType);
        return true;
    }

    @Override
    public void storeSelectedData() {
        super.storeSelectedData();
        // Paths are recorded only under status 1, after the superclass has stored its own
        // selection state.
        boolean restoreMode = this.settingsStore.getStatus() == 1;
        if (restoreMode && this.items != null && this.items.size() > 0) {
            MigrationConfig mMigrationConfig = MigrationConfig.getInstance(this.context);
            // The IMEI is read once on the calling thread and captured for the io-thread callbacks
            // below.
            final String remoteImei = mMigrationConfig.getRemoteImei();
            // Store every selected item's path for the remote device
            Observable.fromIterable(this.items)
                    .filter(new Predicate<ScanItem>() {
                        @Override
                        public boolean test(ScanItem scanItem) {
                            return (scanItem != null) && scanItem.selected;
                        }
                    })
                    .map(new Function<ScanItem, PhotoRecord>() {
                        @Override
                        public PhotoRecord apply(ScanItem scanItem) {
                            AudioItem audioItem = (AudioItem) scanItem;
                            PhotoRecord photoRecord = new PhotoRecord();
                            photoRecord.remoteImei = remoteImei;
                            photoRecord.path = audioItem.fullPath;
                            return photoRecord;
                        }
                    })
                    .doOnComplete(new Action() {
                        @Override
                        public void run() {
                            DocumentsAction.this.sendMessage(31, -1, -1, null);
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Consumer<PhotoRecord>() {
                        @Override
                        public void accept(PhotoRecord photoRecord) {
                            Logger.debug("DocumentsAction", " storeSelectedActionDataToDb " + photoRecord.path);
                            DocumentsAction.this.dbStore.insertPhotoRecord(photoRecord);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            throwable.printStackTrace();
                            Logger.debug("DocumentsAction", " " + throwable);
                        }
                    });
        }
    }

    @Override
    public void refreshSelection(boolean notify) {
        // Under status 2, the selection count and length come from the repository records, not
        // from the items' selected flags.
        boolean retransMode = this.settingsStore.getStatus() == 2;
        if (retransMode) {
            if (this.items != null && this.items.size() > 0) {
                // The totals are zeroed first because the subscriber below only adds to them.
                this.selectedCount = 0;
                this.totalLength = 0;
                Observable.fromIterable(this.items).doOnComplete(new Action() {
                    @Override
                    public void run() {
                        if (notify) {
                            DocumentsAction.this.sendMessage(23, DocumentsAction.this.actionType, 1, null);
                        }
                    }
                }).observeOn(Schedulers.single()).subscribe(new Consumer<ScanItem>() {
                    @Override
                    public void accept(ScanItem scanItem) {
                        if (DocumentsAction.this.isPathSelected(scanItem.fullPath)) {
                            DocumentsAction.this.selectedCount++;
                            DocumentsAction.this.totalLength += scanItem.size;
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
            }
        } else {
            // Any other status uses the base class's flag-based count.
            super.refreshSelection(notify);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void prepareRetransmission() {
        // The retransmission totals are recomputed synchronously before the superclass prepares
        // the retransmission. With no items, the previous totals are kept.
        if (this.items != null && this.items.size() > 0) {
            this.reTransCount = 0;
            this.reTransLength = 0;
            this.items.stream().forEach((e) -> countReTransItem(e));
        }
        Logger.debug("DocumentsAction", " mReTransModeSelectedCount " + this.reTransCount + " mReTransModeTotalLength " + this.reTransLength);
        super.prepareRetransmission();
    }

    @Override
    public void populateItems(List<DocumentActionItem> items) {
        // Categories 0, 1 and 2 match the values DocumentTypes.getDocumentType assigns to items.
        items.add(new DocumentActionItem(this.context, 0, R.string.action_item_detail_doc_office));
        items.add(new DocumentActionItem(this.context, 1, R.string.action_item_detail_doc_ebook));
        items.add(new DocumentActionItem(this.context, 2, R.string.action_item_detail_doc_other));
    }

    @Override
    public void finishSelection(int requestCode) {
        this.dataReady = true;
        // pendingCount is read right after refreshSelectedCount, which runs first. If the handler
        // has been released, no message is sent and hasTask keeps its value.
        refreshSelectedCount();
        if (this.handlerRef.get() != null) {
            // With nothing pending, the action turns itself off: it is unselected, not selectable,
            // its counters are zeroed, and message 23 is sent with argument 0.
            if (this.pendingCount <= 0) {
                Logger.warn("DocumentsAction", "Select action count is " + this.selectedCount + ". Need remove name = " + this.name);
                this.hasTask = false;
                this.selected = false;
                this.needRemove = false;
                this.selectable = false;
                this.selectedCount = 0;
                this.pendingCount = 0;
                sendMessage(23, requestCode, 0, null);
                return;
            }
            this.hasTask = true;
            // Otherwise the action is marked as having a task, and message 15 goes out with the
            // same request code.
            sendMessage(15, requestCode, 0, null);
        }
    }

    public void reloadDocuments() {
        // A new list replaces the old one before scanning, so items from an earlier scan are
        // dropped, not merged.
        this.items = new ArrayList();
        scanDocuments();
    }
}
