/*
 * Drives the sending side of a migration. The user chooses what to send through the action
 * listener, which selects or clears every item of an action, recomputes the total length and
 * checks it against available storage, then redraws the header and the changed row. A tap on the
 * operation button runs the base migration-with-receiver flow for the confirm text; any other text
 * posts message 0x01 to statusHandler, which calls startSending. startSending moves state 1 to 2
 * and starts the migration on a new thread, asks whether to stop in state 2, and calls
 * startMigration in state 5. When the launch intent sets key_send_action_start_flag and
 * openActionMode is 3, binding the service posts the same message, so sending starts without a
 * tap.
 */
package com.fm.datamigration.sony.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.data.ActionBase;

import app.dialog.ActionListener;

import app.migration.BaseSessionHandler;

import app.migration.task.ItemInfo;

import app.util.Logger;

import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class ActionSendActivity extends ActionBaseActivity {
    private static final String TAG = "ActionSend";
    /**
     * Read from the launch intent; it only takes effect in onServiceBound when openActionMode is
     * 3.
     */
    private boolean autoStartFlag = false;
    /**
     * Total from the previous refreshUi, used as the starting value for the next header progress
     * animation.
     */
    private long lastTotalLength;

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            switch (viewId) {
                case R.id.action_base_operation: {
                    String str = operationButton.getText().toString();
                    // Only the confirm text runs startMigrationWithReceiver; any other text,
                    // including empty, goes through startSending via the handler.
                    if (!TextUtils.isEmpty(str)
                            && str.equals(getString(R.string.migration_confirm_button_txt))) {
                        startMigrationWithReceiver();
                    } else {
                        statusHandler.obtainMessage(0x01).sendToTarget();
                    }
                    break;
                }
                case R.id.migration_back_main:
                    startMigration();
                    break;
                case R.id.migration_resume:
                    openRoleActivity();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Data that is already complete calls startMigration at once; the intent is still read
        // afterwards.
        if (migrationData.isCompleteState()) {
            startMigration();
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoStartFlag = intent.getBooleanExtra("key_send_action_start_flag", false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume so the button state matches data that changed while the screen
        // was hidden.
        refreshListItems();
    }

    @Override
    public String getActionTitle() {
        return getString(R.string.action_send_actionbar_title);
    }

    @Override
    public ActionListener createActionListener() {
        return new ActionListener() {
            @Override
            public void onActionStateChanged(ActionBase action, boolean activated) {
                // Toggling an action selects or clears all its items so the action and its items
                // stay in step.
                if (activated) {
                    action.selectAllItems();
                } else {
                    action.deselectAll();
                }
                action.setSelected(activated);
                // The total is recomputed before the checks below, which compare it with available
                // storage.
                migrationData.updateTotalLength();
                if (migrationData.getValidActionCount() == 0) {
                    operationButton.setEnabled(false);
                    operationButton.setText(getString(R.string
                            .action_base_operation_start_text));
                } else {
                    updateStorageState();
                }
                refreshUi();
                // Only this action's row is rebound, and only if its view is attached; an
                // off-screen row gets no direct update here.
                int position = adapter.positionOf(action);
                View view = findChildViewAt(itemList, position);
                if (view != null) {
                    RecyclerView.ViewHolder viewHolder = itemList.getChildViewHolder(view);
                    adapter.updateViewHolder(viewHolder);
                }
            }
        };
    }

    @Override
    protected View.OnClickListener createClickListener() {
        return buttonClickListener;
    }

    @Override
    @SuppressLint("StringFormatMatches") protected void refreshUi() {
        updateStorageState();

        int listStatus = migrationData.getState();
        // State 1, or state 2 before sharing starts, animates the size and shows a time estimate.
        if (listStatus == 1
                || (listStatus == 2 && !shareStarted)) {
            headerState.setStatus(1);
            headerState.animateProgress(migrationData.getTotalLength(),
                    lastTotalLength);
            // Stored after animating so that the next call animates from this value.
            lastTotalLength = migrationData.getTotalLength();
            long remainingTime = migrationData
                    .calcBlocks(lastTotalLength);
            // The result is split as seconds. For example, 7500 gives 2 hours 5 minutes, and 7200
            // has minute 0 so it uses the hour-only text. Exactly 3600 is not above 3600, so it
            // shows 60 minutes, and 45 shows 45 seconds.
            if (remainingTime > 3600) {
                long hour = remainingTime / 3600;
                long minute = (remainingTime % 3600) / 60;
                if (minute == 0) {
                    headerState.setTips(getString(R.string.action_base_header_tips_prediction_hour, hour));
                } else {
                    headerState.setTips(getString(R.string.action_base_header_tips_prediction_hour_minute, hour, minute));
                }
            } else if (remainingTime > 60) {
                headerState.setTips(getString(
                        R.string.action_base_header_tips_prediction_minute, remainingTime / 60));
            } else {
                headerState.setTips(getString(
                        R.string.action_base_header_tips_prediction_second, remainingTime));
            }
        } else if (listStatus == 2) {
            headerState.setStatus(2);
            updateProgress();
        } else if (listStatus == 5) {
            headerState.setStatus(3);
            int exception = migrationData.getReason();
            // These five reasons also set the timeout tip text; any other reason gets the generic
            // sender exception tip.
            if (exception == 484
                    || exception == 483
                    || exception == 486
                    || exception == 487
                    || exception == 481) {
                headerState.setTips(getString(R.string.action_base_header_tips_fail_sender));
                transferTipText.setText(getString(R.string.action_base_header_tips_timeout_exception));
            } else {
                headerState.setTips(getString(R.string.action_base_header_tips_fail_sender_exception));
            }
        }
    }

    @Override
    protected void refreshListItems() {
        contentLayout.setVisibility(View.VISIBLE);
        noneLayout.setVisibility(View.GONE);

        int listStatus = migrationData.getState();
        if (listStatus == 1) {
            if (migrationData.getValidActionCount() == 0) {
                operationButton.setEnabled(false);
                operationButton.setText(getString(R.string
                        .action_base_operation_start_text));
            } else {
                updateStorageState();
            }
        } else if (listStatus == 2) {
            // In mode 3 the stop button is enabled only after sharing starts. In other modes it
            // waits until every action is inserted into the database, showing the preparing text
            // until then.
            if (openActionMode == 3) {
                if (!shareStarted) {
                    operationButton.setEnabled(false);
                    operationButton.setState(1);
                    operationButton.setText(getString(R.string.action_base_operation_send_preparing));
                } else {
                    operationButton.setEnabled(true);
                    operationButton.setState(0);
                    operationButton.setText(getString(R.string.action_base_operation_send_stop));
                }
            } else {
                if (migrationData.isAllActionInsertedToDb()) {
                    operationButton.setEnabled(true);
                    operationButton.setState(0);
                    operationButton.setText(getString(R.string.action_base_operation_send_stop));
                } else {
                    operationButton.setEnabled(false);
                    operationButton.setState(1);
                    operationButton.setText(getString(R.string.action_base_operation_send_preparing));
                }
            }
        } else if (listStatus == 5) {
            operationButton.setVisibility(View.GONE);
            doubleButtonLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDataRefreshed() {

    }

    @Override
    protected void onShareStarted() {

    }

    @Override
    protected void onShareComplete(int status) {
        Logger.debug(TAG, "Status = " + status + ", Background = " + backgrounded);
        if (status == 485
                || status == 486) {
            finish();
        } else if (status == 488) {
            showRemoteStopDialog(R.string.action_base_user_remote_cancel_waiting);
        } else if (ItemInfo.isFailure(status)) {
            operationButton.setEnabled(false);
            if (status == 494) {
                showErrorDialog(getString(R.string.migration_base_sender_fail_sdcard_full));
            }
        } else {
            openCompleteRecommend();
        }
    }

    @Override
    protected void onShareEnded() {
        refreshListItems();
    }

    private void showErrorDialog(String tips) {
        flyme.support.v7.app.b_2.a_2 builder = new flyme.support.v7.app.b_2.a_2(this);
        builder.s(R.string.migration_base_dialog_confirm_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.v(tips);
        builder.g(false);
        builder.c().show();
    }

    @Override
    protected void onConnectionLost() {
        // Rechecks storage and the start button when the connection is lost.
        updateStorageState();
    }

    @Override
    protected void onServiceBound() {
        // Auto start goes through the handler, the same path as a button tap.
        if (autoStartFlag && openActionMode == 3) {
            statusHandler.obtainMessage(0x01).sendToTarget();
        }
    }

    private void updateStorageState() {
        // Once sharing has started, the button shows stop or preparing, so this check is skipped.
        if (shareStarted) {
            return;
        }
        long availableStorage = migrationData.getAvailableStorage();
        long totalSize = migrationData.getTotalLength();
        Logger.debug(TAG, "SDCardSize = " + availableStorage + " and totalLength = " + totalSize);
        // A negative available value skips the capacity check. If storage is enough but no action
        // is valid, the button keeps whatever state the caller set.
        if (availableStorage >= 0 && availableStorage < totalSize) {
            operationButton.setEnabled(false);
            operationButton.setText(getString(R.string.action_send_undercapacity_title));
        } else if (migrationData.getValidActionCount() > 0) {
            operationButton.setEnabled(true);
            operationButton.setText(getString(R.string.action_base_operation_start_text));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private Handler statusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0x01:
                   // Posting message 0x01 rather than calling startSending directly defers the
                   // call to a later turn of the activity thread's looper.
                   startSending();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void startSending() {
        int listStatus = migrationData.getState();
        Logger.debug(TAG, "status = " + listStatus);
        if (listStatus == 1) {
            showLowBatteryWarning();
            // State is set to 2 before the refresh calls so the list and header draw the preparing
            // or running view.
            migrationData.setState(2);
            // Unchecked items are cleared from the adapter before sending, then the dividers and
            // the list are redrawn.
            adapter.clearUnchecked();
            adapter.refreshDividers();
            adapter.notifyDataSetChanged();
            refreshListItems();
            updateActionBarByStatus();
            refreshUi();
            Logger.debug(TAG, "notify to start send " + openActionMode);
            // Mode 3 sets status 2, and any other mode sets status 1.
            if (openActionMode == 3) {
                migrationData.setStatus(2);
            } else {
                migrationData.setStatus(1);
            }

            // startMigration runs inside the Callable handed to Observable.fromCallable. All the UI changes above happen
            // before it is scheduled.
            Observable.fromCallable(new Callable<Object>() {
                @Override
                public Object call() {
                    migrationData.startMigration(openActionMode);
                    return this;
                }
            }).subscribeOn(Schedulers.newThread()).subscribe();
        } else if (listStatus == 2) {
            // A tap while sending asks whether to stop.
            showStopShareDialog(2);
        } else if (listStatus == 5) {
            // In state 5, notifications are removed and startMigration is called.
            BaseSessionHandler.removeNotifications(this);
            startMigration();
        }
    }

}
