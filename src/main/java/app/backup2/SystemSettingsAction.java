package app.backup2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.data.ActionBase;
import com.fm.datamigration.sony.data.MigrationData;

import app.migration.MigrationConfig;
import desktop.DesktopLayoutAction;
import app.hotspot.WifiAssistantClient;
import items.ActionItem;
import app.action.ScanItem;
import preference.PreferenceAction;
import app.network.BackupSessionManager;
import icloud.data.MigrationRepository;
import icloud.data.SettingEntry;
import system.SystemConfigAction;
import app.migration.task.BatchInfo;
import app.migration.task.ItemInfo;
import app.migration.task.TransferTask;
import app.util.CountDownWaiter;
import app.util.Logger;
import app.util.SystemUtils;
import wallpaper.WallpaperAction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Container action whose items each wrap one child settings action. createAction maps each type
 * number to its class. Backup and restore are delegated to the item matching a type. The lock
 * guards changes to the item list and lookups in it.
 */
public class SystemSettingsAction extends ActionBase {
    private static final String LOG_TAG = "SystemSettingsAction";

    private CountDownWaiter sessionHelper;

    private MigrationData settingsDb;

    private MigrationRepository senderConfig;
    private Context context;

    private Object lock = new Object();

    /**
     * Given to every child action. Files a child sends are queued as session items marked as
     * coming from settings. A finished step only increments completedCount.
     */
    private SettingsActionBase.ActionListener recoverListener = new SettingsActionBase.ActionListener() {

        @Override
        public void onSendFile(String path, String dir, int type, boolean result) {
            TransferTask.SessionItem item = new TransferTask.SessionItem(path, dir, type, result);
            item.setFromSettings(true);
            addSessionItem(item);
        }

        @Override
        public void onStepFinished(int type, boolean result) {
            Logger.debug(LOG_TAG, "Recover complete, type = " + type + ", status = " + result);
            completedCount++;
        }

    };

    public SystemSettingsAction(Context context, WeakReference<Handler> handler) {
        super(context, handler);
        this.context = context;

        backupDir = backupDir + "/SystemSettings";
        backedUp = false;
        selectable = true;
        iconRes = R.drawable.action_settings;
        type = 265;
        name = context.getString(R.string.action_name_settings);
        nameRes = R.string.action_name_settings;
        sortOrder = 519;
        sessionHelper = new CountDownWaiter();
        settingsDb = MigrationData.getInstance(this.context);
        senderConfig = MigrationRepository.getInstance(this.context);
    }

    /**
     * A null action, such as one createAction rejected, is ignored. New items start selected and
     * use the action's localized name.
     */
    private void addItem(ActionBase action) {
        if (action == null) {
            Logger.debug(LOG_TAG, "The action is null. No need add");
            return ;
        }

        synchronized (lock) {
            ScanItem item = new ActionItem(context, action);
            String localizedName = action.getName();
            item.name = localizedName;
            item.firstLetter = Character.toUpperCase(item.firstLetterOf(localizedName));
            item.itemType = action.getType();
            item.selected = true;

            appendItem(item);
        }
    }

    /**
     * An item is enabled when the receiver state is 1 or the local data holds its type. Otherwise
     * it is enabled only when the sender's stored value for the remote IMEI is positive.
     */
    private boolean isItemEnabled(int itemId) {
        if (settingsDb.getReceiverState() == 1) {
            return true;
        } else if (settingsDb.containsType(itemId)) {
            return true;
        } else {
            String senderImei = MigrationConfig.getInstance(context).getRemoteImei();
            int val = senderConfig.getSettingValue(senderImei, itemId);
            Logger.debug(LOG_TAG, " querySenderActionSettingsType  imei "+ senderImei + " query value "+ val );
            return val > 0;
        }
    }

    /**
     * Removes items whose required capacity exceeds the peer's capacity, plus three types that
     * need a package on the remote device. The capacity is not reduced per kept item, so each item
     * is compared with the full value; with capacity 5, items needing 3 and 4 both stay.
     */
    private void removeUnavailableItems() {
        synchronized (lock) {
            BackupSessionManager backupManager = BackupSessionManager.getInstance(context);
            int remaining = backupManager.getPeerInfo().getCapacity();
            boolean modified = false;

            if(itemList == null) {
                Logger.debug(LOG_TAG, " mItemInfoList is null");
                return;
            }

            int i = 0;
            // The index only advances when an item is kept, because remove shifts the next item
            // into position i.
            while (i < itemList.size()) {
                boolean acceptable = false;
                ScanItem item = itemList.get(i);

                // items the peer cannot take are removed
                if (backupManager.getRequiredCapacity(item.itemType) <= remaining) {
                    switch (item.itemType) {
                    case 67847:
                        acceptable = backupManager.hasRemotePackage("com.android.email");
                        break;
                    case 67850:
                        acceptable = backupManager.hasRemotePackage("com.meizu.account");
                        break;
                    case 67848:
                        acceptable = backupManager.hasRemotePackage("com.meizu.flyme.input");
                        break;
                    default:
                        acceptable = true;
                        break;
                    }
                }

                if(acceptable == false) {
                    itemList.remove(i);
                    modified = true;
                    continue;
                }
                i++;
            }

            // The count is updated every time, but listeners are notified only when something was
            // removed.
            setItemCount(itemList.size());

            if(modified) {
                notifyItemsChanged(true);
            }
        }

    }

    @Override
    protected void cleanup() {
        super.cleanup();
        // Releasing the waiter keeps afterRecover from blocking after cleanup.
        sessionHelper.release();

        if (itemList == null) {
            return;
        }

        synchronized (lock) {
            for (ScanItem item : itemList) {
                ((SettingsActionBase) ((ActionItem) item).getAction()).cleanup();
            }
        }

    }

    /**
     * Only WIFI_STATE_ENABLED releases the waiter; other states are ignored. The receiver
     * unregisters itself so the release happens once.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                Logger.debug(LOG_TAG, "Receive WIFI_STATE_CHANGED_ACTION state " + state);
                if (WifiManager.WIFI_STATE_ENABLED != state) {
                    return;
                }

                sessionHelper.release();
                unregisterWifiReceiver();
            }
        }
    };

    /**
     * Nulling the field makes a second call do nothing.
     */
    private void unregisterWifiReceiver() {
        if (wifiReceiver != null) {
            context.unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
    }

    @Override
    protected void onSessionStatusChanged(int newStatus) {
        if (newStatus == 1) {
            removeUnavailableItems();
        } else if (newStatus == 2
                || newStatus == 3
                || newStatus == 4) {

            refreshItemSettings();
        }
    }

    /**
     * Runs in a fixed order. The system config step waits for the waiter and is skipped if
     * cancelled; then mail, input method and account finish. awaitRelease blocks until the Wi-Fi
     * receiver, a failed Wi-Fi request or cleanup releases the waiter.
     */
    @Override
    public void afterRecover() {
        ActionItem settingsItem = findItem(67845);
        if (settingsItem != null) {
            ActionBase action = settingsItem.getAction();
            // wait until the system settings action is released before applying it
            sessionHelper.awaitRelease();
            if (!cancelled.get()) {
                ((SystemConfigAction) action).applyRecoveredSettings();
            }
        }
        ActionItem mailItem = findItem(67847);
        if (mailItem != null) {
            ((MailAction) mailItem.getAction()).finishRecover();
        }
        ActionItem inputItem = findItem(67848);
        if (inputItem != null) {
            ((InputMethodAction) inputItem.getAction()).finishRecover();
        }
        ActionItem accountItem = findItem(67850);
        if (accountItem != null) {
            ((AccountAction) accountItem.getAction()).finishRecover();
        }
    }

    /**
     * Only the first matching item is updated: the break after the switch leaves the loop, while
     * default continues it. Listeners are notified even when no item matched.
     */
    private void refreshItemSettings() {
        // refresh the version of the first mail, input method or account item
        for (ScanItem item : itemList) {
            switch (item.itemType) {
            case 67850:
            case 67848:
            case 67847:
                ActionItem actionItem = (ActionItem) item;
                ActionBase action = actionItem.getAction();
                int newVersion = action.getVersion();
                actionItem.setVersion(newVersion);
                break;

            default:
                continue;
            }
            break;
        }
        notifyItemsChanged(true);
    }

    /**
     * The first call rebuilds the list and backs up each item, recording its version. Completion
     * is reported even if cancelled. A later call re-runs only items that are both selected and
     * enabled.
     */
    @Override
    public boolean startBackupImpl() {
        if (backedUp) {
            if(isBatchQueued()) {
                Logger.debug(LOG_TAG, " batch is add to wlanclientsession, so pass");
                return true;
            }

            for (ScanItem item : itemList) {
                if (!item.selected) {
                    Logger.error(LOG_TAG, "action is not selected: " + item.name);
                    continue;
                }

                // skip this action if it's disabled
                boolean enabled = isItemEnabled(item.itemType);
                Logger.debug(LOG_TAG, item.getDisplayName() + " " + enabled);
                if (!enabled) {
                    continue;
                }

                ActionBase action = ((ActionItem) item).getAction();
                action.startBackupImpl();
            }
        } else {

            initItemList();
            int size = itemList.size();
            for (int i = 0; i < size && !cancelled.get(); i++) {
                ActionItem item = (ActionItem) itemList.get(i);
                ActionBase action = item.getAction();

                action.startBackupImpl();
                // update version
                item.setVersion(action.getVersion());
                Logger.debug(LOG_TAG, "[DM-PerfDebug]: end backing up " + action.getName());
            }

            notifyBackupComplete(type);
        }
        return true;
    }

    @Override
    public boolean startRecoverImpl(BatchInfo batchInfo) {
        if (!SystemUtils.isSupportedDevice()) {
            return false;
        }

        // Returns true whenever an item for the batch type exists, whatever the child's result.
        ActionItem item = findItem(batchInfo.type);
        if (item != null) {
            item.getAction().startRecoverImpl(batchInfo);
            return true;
        }
        return false;
    }

    @Override
    public boolean recoverSingle(ItemInfo itemInfo) {
        if (!SystemUtils.isSupportedDevice()) {
            return false;
        }

        ActionItem item = findItem(itemInfo.type);
        if (item != null) {
            item.getAction().recoverSingle(itemInfo);
            return true;
        }
        return false;
    }

    /**
     * Returns null when the list is not built or no item has the type; the null check happens
     * outside the lock.
     */
    public ActionItem findItem(int type) {
        if (itemList == null) {
            Logger.error(LOG_TAG, "Error, item list is null.");
            return null;
        }

        synchronized (lock) {
            for (ScanItem item : itemList) {
                if (type == item.itemType) {
                    return (ActionItem) item;
                }
            }
            return null;
        }

    }

    /**
     * Returns null for unknown types or when the action's package is not installed. Building the
     * SystemConfigAction type also takes a hold on sessionHelper, which afterRecover waits on.
     */
    public ActionBase createAction(int type) {
        SettingsActionBase action = null;
        switch (type) {
        case 67841:
            action = new DisplayAction(context, new WeakReference<Handler>(handlerRef));
            break;
        case 67842:
            action = new SoundSettingsAction(context, new WeakReference<Handler>(handlerRef));
            break;
        case 67843:
            action = new WallpaperAction(context, new WeakReference<Handler>(handlerRef));
            break;
        case 67844:
            action = new DesktopLayoutAction(context, new WeakReference<Handler>(handlerRef));
            break;
        case 67845:
            action = new SystemConfigAction(context, new WeakReference<Handler>(handlerRef));
            sessionHelper.hold();
            break;
        case 67846:
            action = new PreferenceAction(context, new WeakReference<Handler>(handlerRef));
            break;
        case 67847:
            action = new MailAction(context, new WeakReference<Handler>(handlerRef));
            break;
        case 67848:
            action = new InputMethodAction(context, new WeakReference<Handler>(handlerRef));
            break;
        case 67849:
            action = new ReservedBackupAction(context, new WeakReference<Handler>(handlerRef));
            break;
        case 67850:
            action = new AccountAction(context, new WeakReference<Handler>(handlerRef));
            break;
        default:
            Logger.warn(LOG_TAG, "Unsupport type = " + type);
            return null;
        }

        if (action == null) {
            return null;
        }

        if (!action.isPackageInstalled()) {
            Logger.error(LOG_TAG, "The action init failed.");
            return null;
        }

        action.setListener(recoverListener);

        return action;
    }

    /**
     * Replaces the list with at most one item, for SystemConfigAction; the list stays empty if
     * that action cannot be created.
     */
    public void initItemList() {
        itemList = new ArrayList<ScanItem>();

        ActionBase action = createAction(67845);
        if (action != null) {
            action.setSubType(67845);
        }
        addItem(action);
    }

    @Override
    public void onItemFinished(ItemInfo itemInfo) {

    }

    @Override
    public void onBatchFinished(BatchInfo batchInfo) {
        batchCount++;
    }

    @Override
    public void updateStatus(int errCode) {
        super.updateStatus(errCode);
        lastStatus = errCode;
    }

    /**
     * Returns null unless the type is 265, which the constructor sets. The first entry uses
     * itemType 0 for the container itself, followed by one entry per selected item. Every entry
     * carries the remote IMEI and the account id.
     */
    public List<SettingEntry> buildSenderInfos() {
        if (type != 265) {
            return null;
        }

        List<SettingEntry> sInfos = new ArrayList<SettingEntry>();
        String senderImei = MigrationConfig.getInstance(context).getRemoteImei();
        String senderAid = getAccountId();
        SettingEntry si = new SettingEntry();
        si.imei = senderImei;
        si.accountId = senderAid;
        si.itemType = 0;
        si.type = this.type;
        sInfos.add(si);
        if (itemList.size() > 0) {
            for (ScanItem item : itemList) {
                if (item.selected) {
                    si = new SettingEntry();
                    si.imei = senderImei;
                    si.accountId = senderAid;
                    si.itemType = item.itemType;
                    si.type = this.type;
                    sInfos.add(si);
                }
            }
        }
        return sInfos;
    }

    public void registerWifiReceiver() {
        // turn the soft AP off and Wi-Fi on; the receiver releases the waiter once Wi-Fi is enabled
        IntentFilter intentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Registered before Wi-Fi is requested so the enabled broadcast cannot be missed.
        context.registerReceiver(wifiReceiver, intentFilter);

        WifiAssistantClient assistantClient = WifiAssistantClient.getInstance(context);
        assistantClient.setSoftApEnabled(null, false);

        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        boolean enabled = assistantClient.setWifiEnabled(true);
        // If the request fails at once, no broadcast will come, so the waiter is released and the
        // receiver removed here.
        if (!enabled) {
            sessionHelper.release();
            unregisterWifiReceiver();
        }
    }

    public boolean containsSettingsItem() {
        return findItem(67845) != null;
    }

    @Override
    public void onBatchReceived(BatchInfo batch) {
        super.onBatchReceived(batch);

        // Only mode 1 batches add an item, creating the list first if needed.
        if (batch.mode == 1) {

            ActionBase action = createAction(batch.type);
            if (action == null) {
                return ;
            }

            if (itemList == null) {
                itemList = new ArrayList<ScanItem>();
            }

            addItem(action);
        }

    }
}
