package com.fm.datamigration.sony.ui;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.data.ActionBase;
import com.fm.datamigration.sony.data.MigrationData;
import com.fm.datamigration.sony.share.service.DataMigrationService;

import java.util.List;

import app.dialog.ActionItemAdapter;
import app.dialog.ActionListener;
import app.dialog.ThemedDialog;
import app.migration.MigrationConfig;
import app.migration.TransferCallbackAdapter;
import app.util.Logger;
import flyme.support.v7.widget.MzRecyclerView;
import task.MigrationTask;

/**
 * The shared screen of both transfer sides: the header with its estimate or progress, the list of
 * categories and the operation buttons. It binds DataMigrationService and turns the service's
 * callbacks into the hooks below; the sending and receiving screens fill in the hooks.
 * The list status (MigrationData.getState) is 1 while choosing, 2 while sending, 3 while
 * restoring and 5 at the end.
 */
public abstract class ActionBaseActivity extends MigrationBaseActivity {
    private static final String TAG = "ActionBaseActivity";
    private static final int REQUEST_CONFIRM_PASSWORD = 0x10;
    /** Below this battery level (percent) and not charging, the user is warned before a transfer. */
    private static final int LOW_BATTERY_LEVEL = 20;
    /** How often the header and the rows in transfer are refreshed while a transfer runs. */
    private static final long PROGRESS_INTERVAL = 1000L;

    protected Context appContext;
    protected MigrationData migrationData;
    protected DataMigrationService migrationService;
    private ServiceConnection serviceConnection;

    protected DotAnimButton operationButton;
    protected ActionItemAdapter adapter;
    protected MzRecyclerView itemList;
    protected StateView headerState;
    protected TextView transferTipText;
    protected View contentLayout;
    protected View noneLayout;
    protected View doubleButtonLayout;
    protected View operationLayout;
    protected View statusLayout;
    protected View nextButtonLayout;
    protected TextView setupNextButton;

    /** key_openmode_activity: 1 fresh send, 2 new send after a stopped one, 3 retransmission. */
    protected int openActionMode;
    protected boolean shareStarted = false;
    protected boolean backgrounded = false;
    protected boolean animateActions = true;
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (migrationData.getState() == 2) {
                updateProgress();
                progressHandler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    /** The title shown in the action bar. */
    public abstract String getActionTitle();

    /** The listener the category list reports check changes to. */
    public abstract ActionListener createActionListener();

    /** Handles the operation, back-to-main, resume, retry and setup buttons. */
    protected abstract View.OnClickListener createClickListener();

    /** Header: estimate, progress or result, by list status. */
    protected abstract void refreshUi();

    /** List and buttons, by list status. */
    protected abstract void refreshListItems();

    /** The whole migration ended. */
    protected abstract void onDataRefreshed();

    /** The transfer began. */
    protected abstract void onShareStarted();

    /** The transfer ended with the given status (200 success, 48x stopped or failed). */
    protected abstract void onShareComplete(int status);

    /** The connection to the other phone was lost. */
    protected abstract void onConnectionLost();

    /** DataMigrationService is bound; migrationService is set. */
    protected abstract void onServiceBound();

    /** After the whole migration ended and onDataRefreshed ran. */
    protected void onShareEnded() {
    }

    /** One category finished. */
    protected void onActionCompleted() {
        refreshUi();
    }

    /** The service asks to handle the item at this position (the default SMS request). */
    protected void onItemStatusChanged(int position) {
    }

    private final TransferCallbackAdapter serviceListener = new TransferCallbackAdapter() {
        @Override
        public void onIdle() {
            // The transfer began.
            shareStarted = true;
            onShareStarted();
            refreshListItems();
            refreshUi();
            progressHandler.removeCallbacks(progressTick);
            progressHandler.postDelayed(progressTick, PROGRESS_INTERVAL);
        }

        @Override
        public void onSpeedChanged(int status) {
            // The transfer ended with this status.
            progressHandler.removeCallbacks(progressTick);
            updateActionBarByStatus();
            refreshListItems();
            refreshUi();
            onShareComplete(status);
        }

        @Override
        public void onCancel() {
            // The whole migration ended.
            adapter.notifyDataSetChanged();
            onDataRefreshed();
            onShareEnded();
        }

        @Override
        public void onStatusChanged(int type, boolean lengthUpdated) {
            refreshActionRow(type);
            refreshUi();
        }

        @Override
        public void onProgressChanged(int type) {
            // The data of one category is ready.
            refreshActionRow(type);
            refreshUi();
        }

        @Override
        public void onActionBegin(ActionBase action) {
            // A category was added to the list.
            if (adapter.addAction(action) >= 0) {
                adapter.notifyDataSetChanged();
            }
            refreshUi();
        }

        @Override
        public void onActionFailed(ActionBase action) {
            // A category's session started.
            refreshActionRow(action.getActionType());
        }

        @Override
        public void onActionProgress(ActionBase action) {
            // A category's session completed.
            refreshActionRow(action.getActionType());
            updateProgress();
        }

        @Override
        public void onActionEnd(ActionBase action) {
            refreshActionRow(action.getActionType());
            onActionCompleted();
        }

        @Override
        public void onFinish() {
            // The other phone's free space changed.
            refreshUi();
        }

        @Override
        public void onCount(int position) {
            onItemStatusChanged(position);
        }

        @Override
        public void onStart() {
            // Every category is in the database: sending can be stopped from now on.
            refreshListItems();
        }

        @Override
        public void onError(int code) {
            switch (code) {
                case 1:
                case 2:
                    onConnectionLost();
                    showSocketErrorDialog(R.string.action_base_socket_error_dialog_title);
                    break;
                case 3:
                    showSocketErrorDialog(R.string.action_base_socket_5G_timeout_dialog_title);
                    break;
                case 4:
                    showSocketErrorDialog(R.string.action_base_socket_system_downgrade_sender);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        migrationData = MigrationData.getInstance(this);
        openActionMode = getIntent().getIntExtra("key_openmode_activity", 1);

        setContentView(R.layout.action_base_layout);
        resetActionBar();
        setTitle(getActionTitle());

        headerState = findViewById(R.id.action_base_header_state);
        transferTipText = findViewById(R.id.action_base_transfer_tip);
        statusLayout = findViewById(R.id.action_base_status_layout);
        contentLayout = findViewById(R.id.action_base_content_layout);
        noneLayout = findViewById(R.id.action_base_none_layout);
        operationLayout = findViewById(R.id.action_base_operation_layout);
        doubleButtonLayout = findViewById(R.id.action_base_double_button_layout);
        nextButtonLayout = findViewById(R.id.setup_next_button_layout);
        setupNextButton = findViewById(R.id.setup_navigation_button);
        operationButton = findViewById(R.id.action_base_operation);
        itemList = findViewById(R.id.action_base_item_list);

        View.OnClickListener clickListener = createClickListener();
        operationButton.setOnClickListener(clickListener);
        findViewById(R.id.migration_back_main).setOnClickListener(clickListener);
        findViewById(R.id.migration_resume).setOnClickListener(clickListener);
        findViewById(R.id.retry_navigation_button).setOnClickListener(clickListener);
        setupNextButton.setOnClickListener(clickListener);

        // Mode 3 lists what is left of a stopped transfer, mode 2 the full list again.
        List<ActionBase> actions = (openActionMode == 2 || openActionMode == 3)
                ? migrationData.switchActionList(openActionMode) : migrationData.getActionList();
        adapter = new ActionItemAdapter(this, openActionMode, actions, createActionListener());
        itemList.setLayoutManager(new LinearLayoutManager(this));
        itemList.setAdapter(adapter);
        itemList.setOnItemClickListener(new MzRecyclerView.n_2() {
            @Override
            public void a(RecyclerView parent, View view, int position, long id) {
                onListItemClick(position);
            }
        });

        updateActionBarByStatus();
        refreshUi();
        bindMigrationService();
    }

    /**
     * While choosing, a category that holds single items opens its detail screen; any other row
     * toggles like its check area.
     */
    private void onListItemClick(int position) {
        Object item = adapter.getItem(position);
        if (!(item instanceof ActionBase) || migrationData.getState() != 1) {
            return;
        }
        ActionBase action = (ActionBase) item;
        if (action.isExpandable() && openActionMode != 3) {
            Intent intent = new Intent(this, ActionDetailActivity.class);
            intent.putExtra("action_type", action.getActionType());
            startActivity(intent);
            overridePendingTransition(R.anim.mz_edit_new_open_enter, R.anim.mz_edit_new_open_exit);
        } else if (action.isSelectable() && openActionMode != 3) {
            adapter.onItemClick(action, itemList.findViewHolderForAdapterPosition(position));
        }
    }

    private void bindMigrationService() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger.debug(TAG, "onServiceConnected");
                migrationService = ((DataMigrationService.LocalBinder) service).getService();
                migrationService.addListener(serviceListener);
                onServiceBound();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.debug(TAG, "onServiceDisconnected");
                migrationService = null;
            }
        };
        bindService(new Intent(this, DataMigrationService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        backgrounded = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        backgrounded = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        progressHandler.removeCallbacks(progressTick);
        if (migrationService != null) {
            migrationService.removeListener(serviceListener);
            migrationService = null;
        }
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CONFIRM_PASSWORD && resultCode == RESULT_OK) {
            migrationData.setSoftBoxEnabled(true);
            adapter.togglePendingItem();
        }
    }

    @Override
    public void onBackPressed() {
        int listStatus = migrationData.getState();
        if (listStatus == 1) {
            if (MigrationConfig.getInstance(this).getProgress() == 2) {
                Toast.makeText(this, R.string.action_base_cancel_connecting_tip, Toast.LENGTH_SHORT).show();
            } else {
                showStopShareDialog(1);
            }
        } else if (listStatus == 2) {
            showStopShareDialog(2);
        } else if (listStatus == 5) {
            startMigration();
            finish();
        } else {
            goHome();
        }
    }

    /** The row view at this adapter position, or null when it is off screen. */
    protected View findChildViewAt(RecyclerView list, int position) {
        RecyclerView.LayoutManager manager = list.getLayoutManager();
        return (manager == null || position < 0) ? null : manager.findViewByPosition(position);
    }

    /** Rebinds the row of this category type, if it is listed. */
    private void refreshActionRow(int type) {
        int position = adapter.indexOfType(type);
        if (position >= 0) {
            adapter.notifyItemChanged(position);
        }
    }

    /** Header percentage from the bytes done against the selected total; rows in transfer too. */
    protected void updateProgress() {
        long total = migrationData.getTotalLength();
        double percent = total > 0 ? Math.min(100.0, migrationData.getProgress() * 100.0 / total) : 0;
        headerState.setProcess(percent);
        adapter.refreshTransferring();
    }

    /** No way back through the up arrow while a transfer runs. */
    protected void updateActionBarByStatus() {
        MigrationTask actionBar = S();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(migrationData.getState() != 2
                    && migrationData.getState() != 3);
        }
    }

    /** Warns when the battery is low and not charging, before a transfer. */
    protected void showLowBatteryWarning() {
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        if (level >= 0 && scale > 0 && plugged == 0 && level * 100 / scale < LOW_BATTERY_LEVEL) {
            Toast.makeText(this, R.string.action_base_low_battery_tips, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for the stop: state 1 (connected, nothing sent) disconnects and returns to the start
     * screen; any other state stops the running transfer.
     */
    protected void showStopShareDialog(final int state) {
        ThemedDialog dialog = new ThemedDialog(this);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        if (state == 1) {
                            if (migrationService != null) {
                                migrationService.stopTransfer(485);
                            }
                            startMigration();
                            finish();
                        } else if (migrationService != null) {
                            migrationService.stopTransfer(483);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.action_base_stop_share_dialog_button_negative), onClickListener);
        if (state == 1) {
            dialog.setTitle(getString(R.string.action_base_disconnect_dialog_title));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.action_base_stop_share_dialog_button_disconnect), onClickListener);
        } else {
            int id = MigrationConfig.getInstance(this).getMode() == 0
                    ? R.string.action_base_client_stop_share_dialog_title
                    : R.string.action_base_server_stop_share_dialog_title;
            dialog.setMessage(getString(id));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.action_base_stop_share_dialog_button_positive), onClickListener);
        }
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /** The other phone stopped the transfer: one confirm button that closes this screen. */
    protected void showRemoteStopDialog(int stringId) {
        ThemedDialog dialog = new ThemedDialog(this);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.action_base_stop_share_dialog_button_confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        dialog.setTitle(stringId);
        dialog.setCancelable(false);
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /** The connection failed: one confirm button that reports 486 and closes this screen. */
    private void showSocketErrorDialog(int stringId) {
        ThemedDialog dialog = new ThemedDialog(this);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.action_base_stop_share_dialog_button_confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (migrationService != null) {
                            migrationService.stopTransfer(486);
                        }
                        finish();
                    }
                });
        dialog.setTitle(stringId);
        dialog.setCancelable(false);
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /** Connects again: the sending or receiving screen, by this phone's role. */
    protected void openRoleActivity() {
        String action = MigrationConfig.getInstance(this).getMode() == 0
                ? "com.fm.datamigration.sony.action.DATA_SENDER_ACTIVITY"
                : "com.fm.datamigration.sony.action.DATA_RECEIVER_ACTIVITY";
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /** Closes every screen of this task. */
    protected void finishAllTasks() {
        finishAffinity();
    }

    /** Hook for a side that must check the other phone before transferring; none by default. */
    protected void checkCompatibility() {
    }

    /**
     * The soft box needs the owner's confirmation: the device credential when one is set, after
     * which the soft box is open and the pending soft box row is toggled.
     */
    public void confirmPassword() {
        KeyguardManager keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        Intent intent = keyguard == null ? null
                : keyguard.createConfirmDeviceCredentialIntent(null, null);
        if (intent == null) {
            migrationData.setSoftBoxEnabled(true);
            adapter.togglePendingItem();
        } else {
            startActivityForResult(intent, REQUEST_CONFIRM_PASSWORD);
        }
    }

    /** The end screen with recommendations. */
    protected void openCompleteRecommend() {
        startActivity(new Intent(this, CompleteRecommendActivity.class));
        finish();
    }
}
