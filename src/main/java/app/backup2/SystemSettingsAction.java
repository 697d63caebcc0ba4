/*
 * Groups the separate settings actions under one selectable parent action and passes work on to
 * them. createAction builds a child for each supported type and gives it recoverListener, so the
 * children's sends join this parent's session and their finished steps raise itemCount.
 * initItemList fills items on the sending side, and onBatchAdded does so on the receiving side.
 * prepareData backs each child up on its first call, then prepares the selected and enabled
 * children on later calls, and handleBatch and handleItem hand work to the child of matching type.
 * On the receiving side finishBatch turns the hotspot off and Wi-Fi on, and afterRecover, on a
 * worker thread, waits on wifiWaiter before applying the system configuration child.
 */
package app.backup2;

import android.accounts.Account;
import android.accounts.AccountManager;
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

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SystemSettingsAction extends ActionBase {
    private static final String LOG_TAG = "SystemSettingsAction";

    /**
     * Held once a system configuration child is created, and released by wifiReceiver when Wi-Fi
     * is enabled, by registerWifiReceiver when the Wi-Fi request fails, or by cleanup;
     * afterRecover blocks on it.
     */
    private CountDownWaiter wifiWaiter;

    /** True once registerWifiReceiver has registered wifiReceiver. */
    private boolean wifiReceiverRegistered;

    /**
     * Local migration data whose status and stored types isItemEnabled checks first.
     */
    private MigrationData settingsDb;

    /**
     * Per-sender setting values, read by the remote IMEI and item type when the local data does
     * not settle whether an item is enabled.
     */
    private MigrationRepository senderConfig;
    private Context context;

    /**
     * Guards items in addItem, removeUnavailableItems, cleanup and findItem.
     */
    private Object lock = new Object();
    /**
     * False until the first prepareData call has backed the children up; later calls then prepare
     * the selected children instead.
     */
    private boolean backedUp;

    /**
     * Shared by every child made in createAction, so their file sends and finished steps reach
     * this parent.
     */
    private SettingsActionBase.ActionListener recoverListener = new SettingsActionBase.ActionListener() {

        @Override
        public void onSendFile(String path, String dir, int type, boolean result) {
            // Each send becomes a session item flagged as coming from settings before it joins
            // this parent's batch session.
            TransferTask.SessionItem item = new TransferTask.SessionItem(path, dir, type, result);
            item.setFromSettings(true);
            // a folder (the sound settings with their sound files) goes as a tar stream
            if (new File(path).isDirectory()) {
                item.setContentType(ItemInfo.FOLDER_MIME);
            }
            onBatchSession(item);
        }

        @Override
        public void onStepFinished(int type, boolean result) {
            Logger.debug(LOG_TAG, "Recover complete, type = " + type + ", status = " + result);
            // itemCount rises once per finished child step, whatever its result.
            itemCount++;
        }

    };

    public SystemSettingsAction(Context context, WeakReference<Handler> handler) {
        super(context, handler);
        this.context = context;

        cachePath = cachePath + "/SystemSettings";
        backedUp = false;
        selectable = true;
        iconRes = R.drawable.action_settings;
        actionType = 265;
        name = context.getString(R.string.action_name_settings);
        labelRes = R.string.action_name_settings;
        parentType = 519;
        // sent as the batch mode: the new phone adds a child for each batch of mode 1 (onBatchAdded)
        setupMode = 1;
        wifiWaiter = new CountDownWaiter();
        settingsDb = MigrationData.getInstance(this.context);
        senderConfig = MigrationRepository.getInstance(this.context);
    }

    /**
     * Wraps a child action as a selected list item named by its label, with the upper-cased first
     * letter and the child's action type. A null action, from a type createAction refused, adds
     * nothing. The inner addItem call takes a ScanItem, so it runs the other overload rather than
     * this method.
     */
    private void addItem(ActionBase action) {
        if (action == null) {
            Logger.debug(LOG_TAG, "The action is null. No need add");
            return ;
        }

        synchronized (lock) {
            ScanItem item = new ActionItem(context, action);
            String localizedName = action.getLabel();
            item.name = localizedName;
            item.firstLetter = Character.toUpperCase(item.firstLetterOf(localizedName));
            item.itemType = action.getActionType();
            item.selected = true;

            addItem(item);
        }
    }

    /**
     * Decides in order: status 1 in the local data enables every item, a type stored locally
     * enables that item, and otherwise the sender's stored value must be above 0. For example, a
     * sender value of 0 disables the item.
     */
    private boolean isItemEnabled(int itemId) {
        if (settingsDb.getStatus() == 1) {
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
     * Drops the items the peer cannot take, then sets the pending count to the number of items
     * left.
     */
    private void removeUnavailableItems() {
        synchronized (lock) {
            BackupSessionManager backupManager = BackupSessionManager.getInstance(context);
            int remaining = backupManager.getPeerInfo().getCapacity();
            boolean modified = false;

            if(items == null) {
                Logger.debug(LOG_TAG, " mItemInfoList is null");
                return;
            }

            int i = 0;
            // The index moves on only when an item is kept, since remove shifts the later items
            // down by one.
            while (i < items.size()) {
                boolean acceptable = false;
                ScanItem item = items.get(i);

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
                    items.remove(i);
                    modified = true;
                    continue;
                }
                i++;
            }

            setPendingCount(items.size());

            // Selection is refreshed only when at least one item was removed.
            if(modified) {
                refreshSelection(true);
            }
        }

    }

    /**
     * Releases the waiter and the receiver even when items is null; otherwise each child, cast to
     * SettingsActionBase, runs its own cleanup under lock.
     */
    public void cleanup() {
        // Releasing the waiter keeps afterRecover from blocking after cleanup; the Wi-Fi
        // receiver that would have released it goes too.
        wifiWaiter.reset();
        unregisterWifiReceiver();

        if (items == null) {
            return;
        }

        synchronized (lock) {
            for (ScanItem item : items) {
                ((SettingsActionBase) ((ActionItem) item).getAction()).cleanup();
            }
        }

    }

    /**
     * Releases wifiWaiter only on WIFI_STATE_ENABLED, so the disabling, disabled and enabling
     * states are ignored, and then unregisters itself.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // A missing extra reads as 0, which is WIFI_STATE_DISABLING, so it is ignored.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                Logger.debug(LOG_TAG, "Receive WIFI_STATE_CHANGED_ACTION state " + state);
                if (WifiManager.WIFI_STATE_ENABLED != state) {
                    return;
                }

                wifiWaiter.reset();
                unregisterWifiReceiver();
            }
        }
    };

    /**
     * Unregisters only while the receiver exists and was registered; clearing the field makes a
     * second call do nothing.
     */
    private void unregisterWifiReceiver() {
        if (wifiReceiver != null && wifiReceiverRegistered) {
            context.unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
    }

    /**
     * Status 1 prunes the items the peer cannot take; statuses 2 to 4 refresh the child versions.
     */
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
     * cancelled; then mail, input method and account finish. await blocks until the Wi-Fi
     * receiver, a failed Wi-Fi request or cleanup releases the waiter.
     */
    public void afterRecover() {
        // 67845 is the type createAction builds as SystemConfigAction, so the cast below holds.
        ActionItem settingsItem = findItem(67845);
        if (settingsItem != null) {
            ActionBase action = settingsItem.getAction();
            // wait until the system settings action is released before applying it
            wifiWaiter.await();
            // stopFlag is also set by a normal finish (markFailed), so only a failed or cancelled
            // action (status 5) skips applying
            if (status != 5) {
                ((SystemConfigAction) action).applyRecoveredSettings();
            }
        }
        // The mail, input method and account children each get a longer timeout only when present,
        // after the system configuration step.
        ActionItem mailItem = findItem(67847);
        if (mailItem != null) {
            ((MailAction) mailItem.getAction()).extendTimeout();
        }
        ActionItem inputItem = findItem(67848);
        if (inputItem != null) {
            ((InputMethodAction) inputItem.getAction()).extendTimeout();
        }
        ActionItem accountItem = findItem(67850);
        if (accountItem != null) {
            ((AccountAction) accountItem.getAction()).extendTimeout();
        }
    }

    /**
     * The break inside the switch leaves only the switch, and the break after it leaves the loop;
     * the default's continue skips that second break, so only the first matching item is updated.
     * Selection is refreshed whenever items exists.
     */
    private void refreshItemSettings() {
        // refresh the version of the first mail, input method or account item
        if (items == null) {
            return;
        }
        for (ScanItem item : items) {
            switch (item.itemType) {
            case 67850:
            case 67848:
            case 67847:
                ActionItem actionItem = (ActionItem) item;
                ActionBase action = actionItem.getAction();
                int newVersion = ((SettingsActionBase) action).getVersion();
                actionItem.setVersion(newVersion);
                break;

            default:
                continue;
            }
            break;
        }
        refreshSelection(true);
    }

    /**
     * On the first call it rebuilds items and backs up each child; later calls prepare the
     * selected and enabled children, and that is when a child such as SoundSettingsAction sends
     * its backed-up data.
     */
    @Override
    public boolean prepareData() {
        if (backedUp) {
            if(isBatchAddComplete()) {
                Logger.debug(LOG_TAG, " batch is add to wlanclientsession, so pass");
                return true;
            }

            // Items not selected are logged and skipped, and so are types that isItemEnabled turns
            // down.
            for (ScanItem item : items) {
                if (!item.selected) {
                    Logger.error(LOG_TAG, "action is not selected: " + item.name);
                    continue;
                }

                // skip this action if it's disabled
                boolean enabled = isItemEnabled(item.itemType);
                Logger.debug(LOG_TAG, item.getName() + " " + enabled);
                if (!enabled) {
                    continue;
                }

                ActionBase action = ((ActionItem) item).getAction();
                action.prepareData();
            }
        } else {

            // Each first pass rebuilds items from scratch. The loop stops once stopFlag is set,
            // and backedUp is set after it even when stopFlag ended it early.
            initItemList();
            int size = items.size();
            for (int i = 0; i < size && !stopFlag.get(); i++) {
                ActionItem item = (ActionItem) items.get(i);
                ActionBase action = item.getAction();

                // The version is copied onto the item right after the child's prepareData returns.
                action.prepareData();
                // update version
                item.setVersion(((SettingsActionBase) action).getVersion());
                Logger.debug(LOG_TAG, "[DM-PerfDebug]: end backing up " + action.getLabel());
            }

            backedUp = true;
            // counts the selected children, as the other categories' scans do
            finishSelection(actionType);
            onBackupComplete(actionType);
        }
        return true;
    }

    @Override
    public boolean handleBatch(BatchInfo batchInfo) {
        // Without the helper package that SystemUtils checks for, nothing is handled and false is
        // returned.
        if (!SystemUtils.isFlymeHelperInstalled(context)) {
            return false;
        }

        ActionItem item = findItem(batchInfo.actionType);
        if (item != null) {
            // The child's own result is not passed on; true means only that a child of that type
            // exists.
            item.getAction().handleBatch(batchInfo);
            return true;
        }
        return false;
    }

    @Override
    public boolean handleItem(ItemInfo itemInfo) {
        if (!SystemUtils.isFlymeHelperInstalled(context)) {
            return false;
        }

        ActionItem item = findItem(itemInfo.itemType);
        if (item != null) {
            item.getAction().handleItem(itemInfo);
            return true;
        }
        return false;
    }

    /**
     * Returns the first item whose type matches, or null when none does or items is null. The cast
     * relies on items holding ActionItem objects, which addItem(ActionBase) creates.
     */
    public ActionItem findItem(int type) {
        if (items == null) {
            Logger.error(LOG_TAG, "Error, item list is null.");
            return null;
        }

        synchronized (lock) {
            for (ScanItem item : items) {
                if (type == item.itemType) {
                    return (ActionItem) item;
                }
            }
            return null;
        }

    }

    /**
     * Returns null for unknown types or when the action's package is not installed. Building the
     * SystemConfigAction type also takes a hold on wifiWaiter, which afterRecover waits on.
     */
    public ActionBase createAction(int type) {
        SettingsActionBase action = null;
        switch (type) {
        case 67841:
            action = new DisplayAction(context, handlerRef);
            break;
        case 67842:
            action = new SoundSettingsAction(context, handlerRef);
            break;
        case 67843:
            action = new WallpaperAction(context, handlerRef);
            break;
        case 67844:
            action = new DesktopLayoutAction(context, handlerRef);
            break;
        case 67845:
            action = new SystemConfigAction(context, handlerRef);
            wifiWaiter.set();
            break;
        case 67846:
            action = new PreferenceAction(context, handlerRef);
            break;
        case 67847:
            action = new MailAction(context, handlerRef);
            break;
        case 67848:
            action = new InputMethodAction(context, handlerRef);
            break;
        case 67849:
            action = new ReservedBackupAction(context, handlerRef);
            break;
        case 67850:
            action = new AccountAction(context, handlerRef);
            break;
        default:
            Logger.warn(LOG_TAG, "Unsupport type = " + type);
            return null;
        }

        if (action == null) {
            return null;
        }

        // A child whose isPackageInstalled is false is dropped, so initItemList and onBatchAdded
        // add nothing for it.
        if (!action.isPackageInstalled()) {
            Logger.error(LOG_TAG, "The action init failed.");
            return null;
        }

        // recoverListener routes this child's sends and finished steps through the parent.
        action.setListener(recoverListener);

        return action;
    }

    /**
     * Replaces the list with one item per settings child that can be created on this phone
     * (67841 to 67850); a child whose action cannot be created is left out.
     */
    public void initItemList() {
        items = new ArrayList<ScanItem>();

        for (int type = 67841; type <= 67850; type++) {
            ActionBase action = createAction(type);
            if (action != null) {
                // setSubType stores the child's type on it; addItem still receives null actions
                // and skips them.
                action.setSubType(type);
            }
            addItem(action);
        }
    }

    public void onItemFinished(ItemInfo itemInfo) {

    }

    /**
     * current counts the batches that have finished.
     */
    public void onBatchFinished(BatchInfo batchInfo) {
        current++;
    }

    @Override
    public void markFailed(int errCode) {
        // After the base handling, errCode is also kept in errorCode.
        super.markFailed(errCode);
        errorCode = errCode;
    }

    /**
     * Builds one entry for the parent with item type 0, then one per selected child, all tagged
     * with the remote IMEI and the account name. For example, three selected children give four
     * entries. Returns null unless actionType is 265, the value the constructor sets; items must
     * not be null here.
     */
    public List<SettingEntry> buildSenderInfos() {
        if (actionType != 265) {
            return null;
        }

        List<SettingEntry> entries = new ArrayList<SettingEntry>();
        String senderImei = MigrationConfig.getInstance(context).getRemoteImei();
        String accountId = getAccountId();
        SettingEntry entry = new SettingEntry();
        entry.imei = senderImei;
        entry.accountId = accountId;
        entry.itemType = 0;
        entry.type = this.actionType;
        entries.add(entry);
        if (items.size() > 0) {
            for (ScanItem item : items) {
                if (item.selected) {
                    entry = new SettingEntry();
                    entry.imei = senderImei;
                    entry.accountId = accountId;
                    entry.itemType = item.itemType;
                    entry.type = this.actionType;
                    entries.add(entry);
                }
            }
        }
        return entries;
    }

    /**
     * The name of the phone's first Flyme account, or null when it has none.
     */
    private String getAccountId() {
        try {
            // getAccountsByType can throw SecurityException when the app may not read accounts;
            // that case is logged and treated as having no account.
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.meizu.account");
            return accounts.length > 0 ? accounts[0].name : null;
        } catch (SecurityException e) {
            Logger.warn(LOG_TAG, "Cannot read accounts: " + e);
            return null;
        }
    }

    /**
     * Registers before asking for Wi-Fi so the enabled broadcast cannot arrive unheard, and sets
     * the flag that unregisterWifiReceiver checks.
     */
    public void registerWifiReceiver() {
        // turn the soft AP off and Wi-Fi on; the receiver releases the waiter once Wi-Fi is enabled
        IntentFilter intentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        context.registerReceiver(wifiReceiver, intentFilter);
        wifiReceiverRegistered = true;

        WifiAssistantClient assistantClient = WifiAssistantClient.getInstance(context);
        assistantClient.setSoftApEnabled(null, false);

        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        boolean enabled = assistantClient.setWifiEnabled(true);
        // When the request is refused no broadcast will release the waiter, so it is released here
        // and the receiver removed, letting afterRecover go on.
        if (!enabled) {
            wifiWaiter.reset();
            unregisterWifiReceiver();
        }
    }

    /**
     * True when a system configuration child is in items.
     */
    public boolean containsSettingsItem() {
        return findItem(67845) != null;
    }

    /**
     * True on the new phone while a received system configuration waits to be applied once the
     * transfer is over.
     */
    public boolean isContinueMode() {
        return containsSettingsItem();
    }

    /**
     * Runs when the transfer is over, instead of the plain Wi-Fi restore: turns the hotspot off
     * and Wi-Fi on, then, on a worker thread, applies what needed Wi-Fi (afterRecover).
     */
    public void finishBatch() {
        // Registration and the Wi-Fi request run on the calling thread; only afterRecover, with
        // its blocking wait, runs on the worker, so the caller is not held up.
        registerWifiReceiver();
        new Thread(new Runnable() {
            @Override
            public void run() {
                afterRecover();
            }
        }, "SettingsAfterRecover").start();
    }

    @Override
    public void onBatchAdded(BatchInfo batch) {
        // Base handling runs first; only batches of mode 1 then create the matching child, and the
        // list is created on first use. A type createAction refuses adds nothing, and each such
        // batch adds its own item, with findItem returning the first one of a type.
        super.onBatchAdded(batch);

        if (batch.mode == 1) {

            ActionBase action = createAction(batch.actionType);
            if (action == null) {
                return ;
            }

            if (items == null) {
                items = new ArrayList<ScanItem>();
            }

            addItem(action);
        }

    }
}
