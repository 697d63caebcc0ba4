/*
 * Drives the receiving side of a migration. It starts the server session task once the migration
 * service is bound and the activity is visible, and it turns the session and list states in
 * migrationData into header, button and layout changes. State 3 in refreshListItems hides the
 * list, starts a status tick that repeats every 500 ms, and fades the status area into the rocket
 * frame animation. A data refresh with reason 200 then stops the tick, flies the rocket off screen
 * and opens CompleteRecommendActivity. A tap on the operation button is handled by comparing the
 * button's current text with string resources, so the text that refreshListItems sets decides what
 * a tap does.
 */
package com.fm.datamigration.sony.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.data.ActionBase;

import app.backup.ReportAppAction;

import app.dialog.ActionListener;

import app.migration.task.ItemInfo;

import app.network.BackupSessionManager;

import app.util.ListUtils;
import app.util.Logger;
import app.util.NetworkUtils;
import app.util.SystemUtils;

import java.util.List;

import util.StatusBarUtils;

public class ActionReceiveActivity extends ActionBaseActivity {
    private static final String TAG = "ActionReceiveActivity";
    /**
     * Request code checked in onActivityResult; the default-SMS dialog passes it to
     * requestDefaultSms.
     */
    private static final int REQUEST_CODE_SET_DEFAULT_SMS = 0x01;
    private static final int REQUEST_CODE_SET_DEFAULT_SYS = 0x02;
    private static final int STATUS_RECOVER_UPDATE = 1;
    /**
     * Delay in milliseconds between status-text refreshes, so the recovering percentage updates
     * about twice a second.
     */
    private static final int STATUS_RECOVER_UPDATE_INTERVAL = 500;

    private RelativeLayout recoverStatusLayout;
    private ImageView rocketView;
    private TextView recoverStatusView;

    private ActionBase currentAction;

    /**
     * True once the server session task has been started
     */
    private boolean serviceStarted = false;
    /**
     * Set when requestDefaultSms returns true for an item; together with an OK result it lets
     * onActivityResult reset state instead of asking again.
     */
    protected boolean actionStarted = false;
    /**
     * Set once the user accepts the default-SMS dialog; from then on any result for that request
     * code resets state, so the dialog is not shown again.
     */
    private boolean defaultSmsConfirmed = false;
    /**
     * Set when the fade into the rocket begins; refreshListItems only reads it to log state 4
     * without an animation.
     */
    private boolean rocketAnimating = false;

    View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            switch (viewId) {
                case R.id.action_base_operation: {
                    String buttonText = operationButton.getText().toString();
                    if (TextUtils.isEmpty(buttonText)) {
                        return;
                    }
                    // The confirm text moves on to recommendations or the receiver flow, and the
                    // next-step text goes straight to recommendations. Any other text asks whether
                    // to stop, but only while the list state is 2.
                    if (buttonText.equals(getString(R.string.migration_confirm_button_txt))) {

                        // With session state 0, the recommendation screen opens only when there
                        // are apps to report and a network is connected; in any other session
                        // state the network alone decides. Otherwise the base
                        // migration-with-receiver flow runs.
                        if (BackupSessionManager.getInstance(appContext).getSession().getState() == 0) {
                            if (hasPendingItems() && NetworkUtils.isNetworkConnected(ActionReceiveActivity.this)) {
                                onNextStep();
                            } else {
                                startMigrationWithReceiver();
                            }
                        } else {
                            if (NetworkUtils.isNetworkConnected(ActionReceiveActivity.this)) {
                                onNextStep();
                            } else {
                                startMigrationWithReceiver();
                            }
                        }
                    } else if (buttonText.equals(getString(R.string.migration_next_step))) {
                        onNextStep();
                    } else {
                        int listStatus = migrationData.getState();
                        Logger.debug(TAG, "status = " + listStatus);
                        if (listStatus == 2) {
                            showStopShareDialog(2);
                        }
                    }
                    break;
                }
                case R.id.migration_back_main:
                    startMigration();
                    finish();
                    break;
                case R.id.migration_resume:
                    openRoleActivity();
                    break;
                case R.id.retry_navigation_button:
                    openRoleActivity();
                    break;
                case R.id.setup_navigation_button:
                    finishAllTasks();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Offers the apps that the old phone had and this one lacks. Like openCompleteRecommend, this
     * screen finishes so back does not return to it.
     */
    private void onNextStep() {
        startActivity(new Intent(this, AppRecommendActivity.class));
        finish();
    }

    private void resetState() {
        actionStarted = false;
        migrationData.resumeDataCopy();
    }

    @Override
    public String getActionTitle() {
        return getString(R.string.action_receive_actionbar_title);
    }

    @Override
    public ActionListener createActionListener() {
        return new ActionListener();
    }

    @Override
    protected View.OnClickListener createClickListener() {
        return buttonClickListener;
    }

    /**
     * Each STATUS_RECOVER_UPDATE message refreshes the text and posts the next one 500 ms later,
     * so the loop runs until removeMessages in onDestroy or playCompleteAnimation clears it.
     */
    private Handler statusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case STATUS_RECOVER_UPDATE:
                    updateRecoverStatus();
                    statusHandler.sendMessageDelayed(
                            statusHandler.obtainMessage(STATUS_RECOVER_UPDATE), STATUS_RECOVER_UPDATE_INTERVAL);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        initViews();
        refreshListItems();
        showLowBatteryWarning();
        checkCompatibility();
    }

    @Override
    protected void onConnectionLost() {
        // do nothing
    }

    @Override
    protected void onServiceBound() {
        // Together with onStart, whichever call first finds the service bound starts the session
        // task.
        startMigrationService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the reposting status loop so no queued message runs against a destroyed activity,
        // then stops the frame animation if it is running.
        statusHandler.removeMessages(STATUS_RECOVER_UPDATE);
        if (rocketAnimation != null && rocketAnimation.isRunning()) {
            rocketAnimation.stop();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        startMigrationService();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Cleared so that the next onStart runs the server session task again.
        serviceStarted = false;
    }

    private void initViews() {
        recoverStatusLayout = (RelativeLayout) findViewById(R.id.recover_status_layout);
        rocketView = (ImageView) findViewById(R.id.recover_rocket_view);
        recoverStatusView = (TextView) findViewById(R.id.recover_status_text_view);
        // Kept so onDestroy can stop it even if startRocketAnimation never ran;
        // startRocketAnimation later replaces it.
        rocketAnimation = (AnimationDrawable) rocketView.getBackground();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(TAG, "requestCode : " + requestCode + ", resultCode : " + resultCode);
        switch (requestCode) {
            case REQUEST_CODE_SET_DEFAULT_SMS:
                // Java groups this as (OK && actionStarted) || defaultSmsConfirmed. For example, a
                // cancelled result with defaultSmsConfirmed true still resets, while OK with
                // actionStarted false and no confirmation shows the dialog again.
                if (resultCode == Activity.RESULT_OK && actionStarted || defaultSmsConfirmed) {
                    resetState();
                } else {
                    showRequestDefaultSmsDialog();
                }
                break;
            case REQUEST_CODE_SET_DEFAULT_SYS:
                actionStarted = false;
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private boolean hasPendingItems() {
        // True only when the action of type 769 is a ReportAppAction with at least one valid
        // package; a missing action, another type, or a null or empty list all give false.
        ActionBase pendingAction = migrationData
                .findActionByType(769);
        if (!(pendingAction instanceof ReportAppAction)) {
            return false;
        }
        List<String> packageList = ((ReportAppAction) pendingAction).getValidPackageList();
        if (packageList == null || packageList.size() == 0) {
            return false;
        }
        return true;
    }

    private void startMigrationService() {
        // Runs the task at most once per start cycle; it does not run before the service is bound
        // or once sharing has begun.
        if (!serviceStarted && migrationService != null && !shareStarted) {
            migrationService.runServerSessionTask();
            serviceStarted = true;
        }
    }

    private void showRequestDefaultSmsDialog() {
        // Where this device check is true, the dialog is skipped and state is reset as if the user
        // had declined.
        if (SystemUtils.isSonyDevice()) {
            Logger.debug(TAG, "jump method showRequestDefaultSmsDialog to " +
                    "method handleRecoverSms while the mobile is sony");
            resetState();
            return;
        }
        flyme.support.v7.app.b_2.a_2 builder = new flyme.support.v7.app.b_2.a_2(this);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        resetState();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Recorded before the request so that any result for
                        // REQUEST_CODE_SET_DEFAULT_SMS resets state.
                        defaultSmsConfirmed = true;
                        requestDefaultSms(REQUEST_CODE_SET_DEFAULT_SMS);
                        break;
                    default:
                        break;
                }
            }
        };
        builder.s(R.string.migration_request_default_sms_ok, listener);
        builder.o(R.string.migration_request_default_sms_cancel, listener);
        builder.m(R.string.migration_request_default_sms);
        builder.g(false);
        builder.c().show();
    }

    private void showStorageFullDialog(String tips) {
        flyme.support.v7.app.b_2.a_2 builder = new flyme.support.v7.app.b_2.a_2(this);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens a picker over any openable content type so the user can browse
                        // storage.
                        Intent intent = new Intent("android.intent.action.GET_CONTENT");
                        intent.setType("*/*");
                        intent.addCategory("android.intent.category.OPENABLE");
                        startActivity(intent);
                        dialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        };
        builder.s(R.string.migration_base_dialog_clear_now, listener);
        builder.o(R.string.action_base_stop_share_dialog_button_negative,
                listener);
        builder.v(tips);
        builder.g(false);
        builder.c().show();
    }

    @Override
    protected void onActionCompleted() {
        // Refreshes the recovering text right away rather than waiting for the next tick.
        super.onActionCompleted();
        // Get the current action
        updateRecoverStatus();
    }

    private AnimationDrawable rocketAnimation;

    private void startRocketAnimation() {
        statusLayout.setVisibility(View.GONE);
        recoverStatusLayout.setVisibility(View.VISIBLE);

        // Switching the background creates a new drawable, so the field is read again before
        // start; otherwise start and the later stop would act on the old drawable.
        rocketView.setBackgroundResource(R.drawable.rocket_anim_list);
        rocketAnimation = (AnimationDrawable) rocketView.getBackground();

        rocketAnimation.start();
    }

    @SuppressLint("StringFormatMatches") private void loadCurrentAction() {
        // currentAction ends up as the paused action, or null when there is none;
        // updateRecoverStatus relies on this on every tick.
        ActionBase action = migrationData.findPausedAction();
        if (action != null) {
            currentAction = action;
        } else {
            Logger.debug(TAG, "There's no recovering actions.");
            currentAction = null;
        }
    }

    @SuppressLint("StringFormatMatches") private void updateRecoverStatus() {
        loadCurrentAction();
        Logger.debug(TAG, "mCurrentAction : " + currentAction);
        // With no paused action, the text already on screen is left as it is.
        if (currentAction == null) {
            return;
        }
        // The format string receives the action label and its UI percent.
        recoverStatusView.setText(getString(R.string.migration_recover_status,
                currentAction.getLabel(), currentAction.getUiPercent()));
    }

    @Override
    protected void refreshUi() {
        int listStatus = migrationData.getState();
        if (listStatus == 2) {
            headerState.setStatus(2);
            updateProgress();
        } else if (listStatus == 5) {
            headerState.setStatus(3);
            int exception = migrationData.getReason();
            // These five reasons get the receiver failure tip and, in full-window mode, the
            // boot-up failure text in the failure colour; any other reason gets the generic
            // exception tip.
            if (exception == 484
                    || exception == 483
                    || exception == 486
                    || exception == 487
                    || exception == 481) {
                headerState.setTips(getString(R.string.action_base_header_tips_fail_receiver));
                if (fullWindowMode) {
                    transferTipText.setText(R.string.migration_bootup_failed_tip_text);
                    transferTipText.setTextColor(getResources().getColor(R.color.transfer_tip_failed_color));
                } else {
                    transferTipText.setText(getString(R.string.action_base_header_tips_timeout_exception));
                }
            } else {
                headerState.setTips(getString(R.string.action_base_header_tips_fail_receiver_exception));
            }
        }
    }

    @Override
    protected void refreshListItems() {
        int listStatus = migrationData.getState();

        // State 1 shows only the empty layout; every other state shows the content and adjusts it
        // below.
        if (listStatus == 1) {
            noneLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
        } else {
            noneLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            if (listStatus == 2) {
                updateActionBarByStatus();
                operationButton.setText(getString(R.string.action_base_operation_receive_stop));
            } else if (listStatus == 3) {
                itemList.setVisibility(View.GONE);
                operationLayout.setVisibility(View.GONE);

                operationButton.setState(1);
                // Starts the 500 ms status loop and the fade that leads into the rocket.
                statusHandler.obtainMessage(STATUS_RECOVER_UPDATE).sendToTarget();
                fadeOutAndStartRocket();
            } else if (listStatus == 5) {
                operationButton.setVisibility(View.GONE);
                if (this.fullWindowMode) {
                    operationLayout.setVisibility(View.GONE);
                    updateActionBarByStatus();
                    nextButtonLayout.setVisibility(View.VISIBLE);

                    // Anchors the list above the next-button layout so the button now shown does
                    // not cover the last rows.
                    RelativeLayout.LayoutParams listLayoutParams = (RelativeLayout.LayoutParams) itemList
                            .getLayoutParams();
                    listLayoutParams.addRule(RelativeLayout.ABOVE, R.id.setup_next_button_layout);
                    itemList.setLayoutParams(listLayoutParams);

                    setupNextButton.setText(R.string.migration_bootup_passby_btn_text);
                } else {
                    doubleButtonLayout.setVisibility(View.VISIBLE);
                }
            } else if (listStatus == 4 && !rocketAnimating) {
                Logger.debug(TAG, "Skip rocket animation");
            }

            if (operationButton.getVisibility() == View.VISIBLE) {
                Window window = getWindow();
                // Above API 27 this only logs; on API 27 and below the status bar is set to
                // non-light.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                    Logger.debug(TAG, " sdk version" + Build.VERSION.SDK_INT);
                } else {
                    StatusBarUtils.setLightStatusBar(window, false);
                }
            }
        }
    }

    @Override
    protected void onDataRefreshed() {
        int status = migrationData.getReason();
        Logger.debug(TAG, "handleMigrationComplete -> status : " + status);
        // Only reason 200 starts the completion animation; other reasons leave the screen as it
        // is.
        if (200 == status) {
            playCompleteAnimation();
        }
    }

    @Override
    protected void onShareStarted() {
        // Item animations are turned off once sharing starts.
        ListUtils.disableAnimations(itemList);
        animateActions = false;
    }

    @Override
    protected void onItemStatusChanged(int position) {
        // A true return marks that a default-SMS request is in progress, which onActivityResult
        // checks.
        if (this.requestDefaultSms(position)) {
            actionStarted = true;
        }
    }

    @Override
    protected void onShareComplete(int status) {
        Logger.debug(TAG, "status = " + status + ", background = " + backgrounded);
        // 485 and 486 close the screen, and 488 shows the remote-stop dialog. Failures disable the
        // button, and 494 also offers to free storage. Any other status refreshes the list when
        // the state is 3, which starts the rocket.
        if (status == 485
                || status == 486) {
            finish();
        } else if (status == 488) {
            showRemoteStopDialog(R.string.action_base_user_remote_cancel_waiting);
        } else if (ItemInfo.isFailure(status)) {
            operationButton.setEnabled(false);
            if (status == 494) {
                showStorageFullDialog(getString(R.string.migration_base_receiver_fail_sdcard_full));
            }
        } else {
            if (migrationData.getState() == 3) {
                refreshListItems();
            }
        }
    }

    protected void playCompleteAnimation() {
        // The tick and the frame animation stop first so the text and frames do not change while
        // the rocket leaves.
        statusHandler.removeMessages(STATUS_RECOVER_UPDATE);
        if (rocketAnimation != null) {
            rocketAnimation.stop();
        }
        // Moves the rocket 3000 px up over 450 ms; when it ends, onRocketAnimationEnd opens the
        // completion screen.
        ObjectAnimator animator = ObjectAnimator.ofFloat(rocketView, "translationY",
                -3000);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                onRocketAnimationEnd();
            }
        });
        animator.setDuration(450);
        animator.start();

        // Hidden at once, without waiting for the 450 ms flight.
        recoverStatusView.setVisibility(View.INVISIBLE);
    }

    protected void onRocketAnimationEnd() {
        openCompleteRecommend();
    }

    private void fadeOutAndStartRocket() {
        rocketAnimating = true;
        Animation animation = new AlphaAnimation(1, 0);
        // A 90 ms fade of the status area with an ease-in-out curve; only when it ends does
        // startRocketAnimation hide that area and show the rocket.
        animation.setDuration(90);
        animation.setRepeatCount(0);
        animation.setInterpolator(new PathInterpolator(0.33f, 0, 0.67f, 1));
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                startRocketAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        statusLayout.startAnimation(animation);
    }

    @Override
    protected void startMigrationWithReceiver() {
        super.startMigrationWithReceiver();
    }

    @Override
    protected void openCompleteRecommend() {
        Intent intent = new Intent(this, CompleteRecommendActivity.class);
        // Passes false for key_from_os, and finishes so that back does not return here.
        intent.putExtra("key_from_os", false);
        startActivity(intent);
        finish();
    }
}
