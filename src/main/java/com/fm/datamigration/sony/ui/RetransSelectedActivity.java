/*
 * Shows the items left in MigrationData's continue list and lets the user either resend them or
 * discard them and start a new send. onCreate loads the shared MigrationConfig and MigrationData,
 * registers a local receiver, builds the list and time header, then binds DataMigrationService so
 * its status listener can report errors and status codes. Service callbacks, the broadcast and
 * button clicks all post numbered messages to ActivityHandler, which runs the dialogs, list
 * refresh, time estimate and hand-off to ActionSendActivity on the thread that created the
 * activity. onDestroy releases the listener, binding and receiver set up during creation.
 */
package com.fm.datamigration.sony.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.capture.AppInstallTipActivity;
import com.fm.datamigration.sony.data.MigrationData;
import com.fm.datamigration.sony.share.service.DataMigrationService;

import flyme.support.v7.app.b_2;
import flyme.support.v7.widget.MzRecyclerView;

import app.migration.MigrationConfig;
import app.migration.TransferCallbackAdapter;

import task.MigrationTask;

import app.migration.task.ItemInfo;

import app.util.Logger;

import app.dialog.RetransActionItemAdapter;
import app.dialog.ThemedDialog;

import java.lang.ref.WeakReference;

public class RetransSelectedActivity extends MigrationBaseActivity {
    private final static String TAG = "RetransSelectedActivity";
    private DataMigrationService migrationService = null;
    private ServiceConnection serviceConnection = null;
    private MigrationData migrationData = null;
    private LocalBroadcastManager localBroadcastHelper;
    /**
     * Created with the activity, so its messages run on the thread that created it (the main
     * thread for an activity); callback work that touches the UI goes through it.
     */
    private final ActivityHandler handler = new ActivityHandler(this);
    /**
     * Shared config, set in initHelpers and read for connection progress in onBackPressed and for
     * mode in showStopDialog.
     */
    protected MigrationConfig session = null;
    private StateView headerState;
    private RetransActionItemAdapter itemAdapter;
    private MzRecyclerView itemList;
    private Button newSendButton;
    private Button retransSendButton;
    private MigrationTask actionBar;

    /**
     * Dispatches on msg.what: 1 and 3 show socket error dialogs with different titles, 2 shows one
     * only when arg2 is 1, 4 opens the send screen in mode 3 with its start flag taken from arg1,
     * 5 reloads the list, and 6 refreshes the time estimate.
     */
    private class ActivityHandler extends Handler {
        private final WeakReference<RetransSelectedActivity> activityRef;

        private ActivityHandler(RetransSelectedActivity activity) {
            activityRef = new WeakReference<RetransSelectedActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The weak reference lets the activity be collected while messages are still queued; a
            // cleared reference drops the message.
            final RetransSelectedActivity activity = activityRef.get();
            if (activity == null) {
                Logger.warn(TAG, "ActionBaseActivity is null.");
                return;
            }
            Logger.debug(TAG, "Handle message : " + msg.what);
            switch (msg.what) {
                case 1:
                    activity.showSocketErrorDialog(R.string.action_base_socket_error_dialog_title);
                    break;
                case 2:
                    // onError code 4 posts this message with arg2 set to 1, so that path always
                    // shows the downgrade dialog; other arg2 values show nothing.
                    if (msg.arg2 == 1) {
                        activity.showSocketErrorDialog(R.string.action_base_socket_system_downgrade_sender);
                    }
                    break;
                case 3:
                    activity.showSocketErrorDialog(R.string.action_base_socket_5G_timeout_dialog_title);
                    break;
                case 4:
                    // The resend button posts arg1 as 1, so from there the send screen opens with
                    // its start flag true.
                    RetransSelectedActivity.this.startActionSend(3, (msg.arg1 == 1));
                    break;
                case 5:
                    if (itemAdapter != null) {
                        // The list is read again from MigrationData because the receiver reads no
                        // extras from the broadcast.
                        itemAdapter.addItems(migrationData.getContinueList());
                        itemAdapter.notifyDataSetChanged();
                    }
                    break;
                case 6:
                    RetransSelectedActivity.this.updateTimeTips();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * New send asks for confirmation before the resume data is discarded; resend posts message 4
     * with a 500 ms delay, so the screen change runs later from the handler and not inside the
     * click.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.new_send:
                    showStopConfirmDialog(getResources().getString(R.string.migration_breakpoint_stop_and_reselect));
                    break;
                case R.id.retrans_send:
                    Message message = handler.obtainMessage(4, 1, 0);
                    handler.sendMessageDelayed(message, 500);
                    break;
            }
        }
    };

    /**
     * Registered on the service in onServiceConnected and removed in onDestroy. Error codes 1 and
     * 2 share message 1, code 3 maps to message 3, code 4 to message 2 with arg2 1, and other
     * codes are ignored.
     */
    private TransferCallbackAdapter statusListener = new TransferCallbackAdapter() {
        @Override
        public void onError(int errorCode) {
            switch (errorCode) {
                case 1:
                case 2:
                    handler.obtainMessage(1).sendToTarget();
                    break;
                case 3:
                    handler.obtainMessage(3).sendToTarget();
                    break;
                case 4:
                    handler.obtainMessage(2, 0, 1).sendToTarget();
                    break;
            }
        }

        @Override
        public void onSpeedChanged(int status) {
            Logger.debug(TAG, "Status = " + status);
            // Statuses 485 and 486 finish the screen directly, 488 shows a dialog whose confirm
            // finishes it, and other statuses are only logged.
            switch (status) {
                case 485:
                case 486:
                    RetransSelectedActivity.this.finish();
                    break;
                case 488:
                    showRemoteCancelDialog(R.string.action_base_user_remote_cancel_waiting);
                    break;
                // The sd-card-full dialog is shown only if ItemInfo.isFailure accepts 494.
                case 494:
                    if (ItemInfo.isFailure(status)) {
                        RetransSelectedActivity.this.showErrorDialog(RetransSelectedActivity.this.getString(R.string.migration_base_sender_fail_sdcard_full));
                    }
                    break;
            }
        }
    };

    /**
     * Registered through LocalBroadcastManager with a filter for this one action; the action is
     * checked again here before message 5 is posted.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            Logger.debug(TAG, " mBroadcastReceiver " + intent.getAction());
            if ("android.intent.action.ACTION_CONTINUE_LIST_CREATED".equals(intent.getAction())) {
                handler.obtainMessage(5).sendToTarget();
            }
        }
    };

    private void bindMigrationService() {
        // The connection object is kept in a field so onDestroy can unbind with the same instance.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger.debug(TAG, "ServiceConnected");
                DataMigrationService.LocalBinder binder = (DataMigrationService.LocalBinder) service;
                // migrationService stays null until this runs, and the listener is added only
                // here, so service events from before the connection are not received.
                migrationService = binder.getService();
                migrationService.addListener(statusListener);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.debug(TAG, "onServiceDisconnected!");
            }
        };
        Intent intent = new Intent(this, DataMigrationService.class);
        // BIND_AUTO_CREATE creates the service if it is not running, so binding alone is enough to
        // start receiving callbacks.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Must run before initViews, which reads migrationData; the receiver registered here is
     * unregistered in onDestroy.
     */
    private void initHelpers() {
        session = MigrationConfig.getInstance(this);
        migrationData = MigrationData.getInstance(this);
        localBroadcastHelper = LocalBroadcastManager.getInstance(this);
        localBroadcastHelper.registerReceiver(stateReceiver, new IntentFilter("android.intent.action.ACTION_CONTINUE_LIST_CREATED"));
    }

    private void initViews() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        newSendButton = findViewById(R.id.new_send);
        retransSendButton = findViewById(R.id.retrans_send);
        headerState = findViewById(R.id.migration_retrans_header_state);
        headerState.setStatus(1);
        itemList = findViewById(R.id.migration_retrans_item_list);
        Logger.debug(TAG, "initViews " + migrationData.getContinueList());
        // The adapter starts with whatever continue list exists now; if the list is created later,
        // message 5 adds it.
        itemAdapter = new RetransActionItemAdapter(this, migrationData.getContinueList());
        itemList.setAdapter(itemAdapter);
        itemList.setLayoutManager(layoutManager);
        newSendButton.setOnClickListener(buttonClickListener);
        retransSendButton.setOnClickListener(buttonClickListener);
        // Posted rather than called directly, so the estimate is computed on a later handler turn
        // after onCreate returns.
        handler.sendEmptyMessage(6);
    }

    /**
     * Confirm finishes this screen, clears the resume data in MigrationData and opens the send
     * screen in mode 2 with its start flag false; the negative button takes no action.
     */
    private void showStopConfirmDialog(String message) {
        b_2.a_2 builder = new b_2.a_2(this);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Logger.debug(TAG, "erase retrans information and start a new transmission.");
                        dialog.dismiss();
                        RetransSelectedActivity.this.finish();
                        migrationData.clearRetransInfo();
                        RetransSelectedActivity.this.startActionSend(2, false);
                        break;
                }
            }
        };
        builder.t(getText(R.string.action_base_stop_share_dialog_button_confirm), onClickListener);
        builder.p(getText(R.string.action_base_stop_share_dialog_button_negative), onClickListener);
        builder.v(message);
        builder.g(true);
        // The builder is fully set up, but nothing is shown once the activity is finishing, so no
        // dialog is attached to a window that is going away.
        if (isFinishing()) {
            Logger.debug(TAG, "The activity is finishing when show error dialog..");
            return;
        }
        builder.x();
    }

    /**
     * One-button notice whose button only dismisses it; unlike the other dialogs the screen stays
     * open afterwards.
     */
    private void showErrorDialog(String message) {
        b_2.a_2 builder = new b_2.a_2(this);
        builder.s(R.string.migration_base_dialog_confirm_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.v(message);
        builder.g(false);
        builder.c().show();
    }

    /**
     * Not cancelable and given only a positive button, so the user must confirm; confirming
     * finishes the screen and stops the service transfer with code 486.
     */
    private void showSocketErrorDialog(int stringId) {
        ThemedDialog dialog = new ThemedDialog(this);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Logger.debug(TAG, "Socket connect error, need finish.");
                        dialog.dismiss();
                        RetransSelectedActivity.this.finish();
                        migrationService.stopTransfer(486);
                        break;
                }
            }
        };
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.action_base_stop_share_dialog_button_confirm), onClickListener);
        dialog.setTitle(stringId);
        dialog.setCancelable(false);
        if (isFinishing()) {
            Logger.debug(TAG, "The activity is finishing when show error dialog..");
            return;
        }
        dialog.show();
    }

    /**
     * Callers pass state 2 for a new send and 3 for a resend; both values travel as intent extras,
     * and this screen finishes once the new one has been started.
     */
    private void startActionSend(int state, boolean isStart) {
        Intent intent = new Intent();
        intent.setClass(this, ActionSendActivity.class);
        intent.putExtra("key_openmode_activity", state);
        intent.putExtra("key_send_action_start_flag", isStart);
        startActivity(intent);
        this.finish();
        AppInstallTipActivity.finishInstance();
    }

    /**
     * Bases the tip on the continue list's total length; the value returned by calcBlocks is then
     * split into hours, minutes or seconds.
     */
    private void updateTimeTips() {
        if (headerState != null) {
            long totalBytes = migrationData.getContinueTotalLength();
            headerState.animateProgress(totalBytes, 0);
            long totalTime = migrationData.calcBlocks(totalBytes);
            // Example: 3725 gives hour 1 and minute 125 / 60 = 2, the hour-minute tip; 7200 gives
            // minute 0 and the hour-only tip. Exactly 3600 is not above 3600 and takes the minute
            // branch as 60; 90 gives minute 1 with 30 seconds dropped; 60 or less uses the seconds
            // tip.
            if (totalTime > 3600) {
                long hour = totalTime / 3600;
                long minute = (totalTime % 3600) / 60;
                if (minute == 0) {
                    headerState.setTips(getString(R.string.action_base_header_tips_prediction_hour,
                            Long.toString(hour)));
                } else {
                    headerState.setTips(getString(R.string.action_base_header_tips_prediction_hour_minute,
                            Long.toString(hour), Long.toString(minute)));
                }
            } else if (totalTime > 60) {
                long minute = totalTime / 60;
                headerState.setTips(getString(R.string.action_base_header_tips_prediction_minute,
                        Long.toString(minute)));
            } else {
                headerState.setTips(getString(R.string.action_base_header_tips_prediction_second,
                        Long.toString(totalTime)));
            }
        }
    }

    /**
     * Order matters: helpers come before views because initViews reads migrationData, and binding
     * comes last so service callbacks find the views already built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.retrans_selected);

        this.initHelpers();
        this.initViews();
        this.resetActionBar();
        bindMigrationService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy ; mService = " + migrationService);
        // The listener is removed only if the connection was made; the binding and the receiver
        // are released in every case.
        if (migrationService != null) {
            migrationService.removeListener(statusListener);
        }
        unbindService(serviceConnection);
        localBroadcastHelper.unregisterReceiver(stateReceiver);
    }

    /**
     * While state is 1, back never simply leaves: progress 2 only shows a toast and any other
     * progress asks to disconnect. In every other state the home screen is brought up instead of
     * finishing, so this activity stays in its task.
     */
    @Override
    public void onBackPressed() {
        if (migrationData.getState() == 1) {
            if (session.getProgress() == 2) {
                showToast(R.string.action_base_cancel_connecting_tip);
            } else {
                showStopDialog(1);
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        }
    }

    @Override
    protected void resetActionBar() {
        // S() may return null, and reset is skipped then.
        actionBar = S();
        if (actionBar != null) {
            actionBar.reset();
        }
    }

    protected void showToast(int resourceId) {
        Toast.makeText(this, getString(resourceId), Toast.LENGTH_SHORT).show();
    }

    /**
     * State 1 gives a disconnect dialog whose confirm stops the transfer with 485 and calls
     * startMigration; any other state gives a stop-sharing dialog whose text depends on whether
     * session mode is 0, and whose confirm stops with 483. Each stop is skipped while the service
     * is not yet bound.
     */
    protected void showStopDialog(int state) {
        ThemedDialog dialog = new ThemedDialog(this);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        if (state == 1) {
                            if (migrationService != null) {
                                migrationService.stopTransfer(485);
                            }
                            dialog.dismiss();
                            startMigration();
                        } else {
                            if (migrationService != null) {
                                migrationService.stopTransfer(483);
                            }
                            dialog.dismiss();
                        }
                        break;
                }
            }
        };

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.action_base_stop_share_dialog_button_negative),
                onClickListener);
        if (state == 1) {
            dialog.setTitle(getString(R.string.action_base_disconnect_dialog_title));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.action_base_stop_share_dialog_button_disconnect),
                    onClickListener);
        } else {
            int id = (session.getMode() == 0) ? R.string.action_base_client_stop_share_dialog_title : R.string.action_base_server_stop_share_dialog_title;
            dialog.setMessage(getString(id));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.action_base_stop_share_dialog_button_positive),
                    onClickListener);
        }
        if (isFinishing()) {
            Logger.debug(TAG, "The activity is finishing.");
            return;
        }

        dialog.show();
    }

    /**
     * Not cancelable, with a single confirm button that finishes the screen; unlike the socket
     * error dialog, it does not stop the transfer itself.
     */
    protected void showRemoteCancelDialog(int stringId) {
        ThemedDialog dialog = new ThemedDialog(this);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Logger.debug(TAG, "Remote stop the transfer, need finish.");
                        dialog.dismiss();
                        RetransSelectedActivity.this.finish();
                        break;
                }
            }
        };
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.action_base_stop_share_dialog_button_confirm), onClickListener);
        dialog.setTitle(stringId);
        dialog.setCancelable(false);
        if (isFinishing()) {
            Logger.debug(TAG, "The activity is finishing when show error dialog..");
            return;
        }
        dialog.show();
    }
}
