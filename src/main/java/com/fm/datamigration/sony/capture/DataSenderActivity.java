/*
 * Sending-side connect screen: the user types a short code, the code is turned into a hotspot name
 * and WPA password, and the device joins that hotspot and starts a client session on a bound
 * DataMigrationService. A main-thread Handler drives the flow: a Wi-Fi enable/retry loop, a
 * 60-second connect timeout, the delayed connect once the code is complete, and permission,
 * storage and keyboard events. Service callbacks in mTransferCb decide where to go next: resume,
 * retransmit, start a new send, re-associate, or show a failure. The snapshot in mWifiState and
 * the current mConfig are shared by the connect path, the service and the failure path. onCreate
 * snapshots Wi-Fi before binding the service, and the permission flow starts on the first window
 * focus.
 */
package com.fm.datamigration.sony.capture;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.share.service.DataMigrationService;
import com.fm.datamigration.sony.ui.ActionSendActivity;
import com.fm.datamigration.sony.ui.CodeBoxView;
import com.fm.datamigration.sony.ui.DelSupportEditText;
import com.fm.datamigration.sony.ui.DotAnimTextView;
import com.fm.datamigration.sony.ui.MigrationBaseActivity;
import com.fm.datamigration.sony.ui.RetransSelectedActivity;
import com.fm.datamigration.sony.data.MigrationData;

import app.migration.MigrationConfig;
import app.migration.MigrationUsageStats;
import app.migration.TransferCallbackAdapter;
import app.migration.task.ItemInfo;

import app.network.BackupSessionManager;
import app.network.WlanHelper;

import app.dialog.ThemedDialog;
import app.dialog.UiUtils;

import app.hotspot.WifiAssistantClient;

import app.util.ChannelUtils;
import app.util.CodeBoxSpan;
import app.util.Logger;
import app.util.NetworkUtils;
import app.util.PermissionUtil;
import app.util.StorageHelper;
import app.util.SystemUtils;
import app.util.WifiApHelper;
import app.util.WifiStateUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.List;

public final class DataSenderActivity extends MigrationBaseActivity implements
		View.OnClickListener {
	
	private static final String TAG = "DataSenderActivity";
    /**
     * Handler message codes. The CB_ codes are re-checks or events, and the CMD_ codes are
     * requests. CMD_CONNECT_WIFI doubles as the connect timeout and the "give up" signal that
     * resets to code re-entry.
     */
    private static final int CB_ENABLE_WIFI = 0;
    private static final int CMD_CONNECT_WIFI = 2;
    private static final int CB_NETWORK_STATE_EVENT = 200;
    private static final int CMD_CONNECT_WITH_SSID = 3;
    private static final int CMD_PERMISSION_DENIED = 4;
    private static final int CMD_SHOW_INPUT_METHOD = 5;
    private static final int CMD_INSUFFICIENT_STORAGE = 6;
    /**
     * With WIFI_ENABLE_RETRY_DELAY this bounds the wait for Wi-Fi to come on to 20 × 300 ms = 6 s
     * before the attempt is treated as failed.
     */
    private static final int MAX_RETRY_COUNT = 20;
	private static final int OPEN_PERMISSION = 1;
	private static final String ACTION_JUNK_CLEAN = "com.meizu.safe.junkclean";
	private InputMethodManager mInputMethodManager;
	private TextView mInstallText;
	private TextView mHintText;
	private TextView mQAText;
	private TextView mFailTipText;
	private CodeBoxView mCodeBox;
	private DelSupportEditText mCodeEditText;
	private DotAnimTextView mTipText;
	private Button mConfirmButton;
	private WifiApHelper mWifiApHelper;
	private static final long TIP_ANIM_DURATION = 260L;
    private static final long TIP_ANIM_START_DELAY = 400L;
    private static final long WIFI_ENABLE_RETRY_DELAY = 300L;
	private DataMigrationService mService;
	/**
	 * Together with mIgnoreFirstWifiClose, this makes handleWifiStateChanged skip the first Wi-Fi
	 * state broadcasts, which come from this screen's own disconnect and enable calls rather than
	 * from a lost connection.
	 */
	private boolean mIgnoreFirstWifiChange = true;
	
	/**
	 * Delay before a pending CMD_CONNECT_WIFI fires and the attempt is abandoned, unless a service
	 * callback or a failure removes it first.
	 */
	private static final long WIFI_TIMEOUT = 60000L;
	private static final long WIFI_CONNECT_DELAY = 3000L;
    private WifiConfiguration mConfig;
    private WifiManager mWifiManager;
    private ServiceConnection mServiceConnection;
    /**
     * Filled in by initWifiState in onCreate before the service is bound. Its networkId is
     * rewritten by connectWifi, by the error callback and by onWifiConnectFailed, which sets it to
     * -2 so the next attempt adds the network again.
     */
    private WifiStateUtils.WifiStateSnapshot mWifiState = null;
    private Context appContext;
    private MigrationUsageStats mMigrationUsageTracker;
    private MigrationConfig mMigrationConfig;
    /**
     * Set only by the back action. Once true, releaseService stops the transfer, and
     * startActionSend and startRetrans do nothing, so late service callbacks cannot open the next
     * screen.
     */
    private boolean mTransferAborted = false;
    private ConnectivityManager mConnectivityManager;
    private CodeTextWatcher mTextWatcher = null;
    private View mCursorView;
    private ObjectAnimator mCursorAnim;
    /**
     * True when a code was entered before the service connected. onServiceConnected then starts
     * the client session that connectWithCode could not start.
     */
    private boolean mPreServiceBound = false;
    private boolean mIgnoreFirstWifiClose = true;
    private boolean mUseWifiAssistant = false;
    private WifiAssistantClient mWifiAssistantClient;

    /**
     * Default only. onCreate overwrites it with the resource count, and afterTextChanged connects
     * when the text length equals it.
     */
    private int mCodeSize = 4;
    private boolean mFirstResume = true;
    private boolean mRequestOpenInstall = false;
    /**
     * Created by a field initializer during construction on the main thread, so messages posted
     * from the io thread in requestPermissions or from service callbacks are handled on the UI
     * thread.
     */
    private Handler mHandler = new Handler() {
    	// Shared by every enable loop. It is reset only when CMD_CONNECT_WIFI is handled, so
    	// retries already used by an earlier loop count against the next one.
    	private int mRetryCount = 0;
    	private boolean mNetworkEnabled = false;

    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case CB_ENABLE_WIFI:
    			// The count is compared before it is incremented, so counts 0 through 19 pass and
    			// there are at most 20 retries. After that, a still-disabled radio falls through
    			// to the failure branch.
    			mNetworkEnabled = mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
    			Logger.warn(TAG, "Wait for wifi to be enabled: " + mNetworkEnabled + ", mRetryCount : " + mRetryCount);
    			if (!mNetworkEnabled && mRetryCount++ < MAX_RETRY_COUNT){
    				enableWifi(true);
    				// Message.obtain(msg) makes a copy because the message being handled is
    				// recycled once handleMessage returns and cannot be sent again.
    				sendMessageDelayed(Message.obtain(msg), WIFI_ENABLE_RETRY_DELAY);
    				break;
    			}
    			if (mNetworkEnabled) {
                    // One path asks ConnectivityManager for the network through mNetworkCallback
                    // using the raw SSID and key (see quoteSsid). The other path uses the
                    // saved-network route in connectWifi, which reposts CB_ENABLE_WIFI after 3 s.
                    // While Wi-Fi stays on, the connect is therefore reissued every 3 s until the
                    // messages are removed.
                    if (SystemUtils.shouldInitMeizuUtils(appContext)) {
                        WifiApHelper.getInstance(appContext).requestWifiNetwork(mConnectivityManager,
                                mConfig.SSID, mConfig.preSharedKey, mNetworkCallback);
                    } else {
                        connectWifi(mConfig);
                    }
    				// The timeout is armed only once, so the 3-second re-checks do not keep
    				// pushing the 60-second deadline back.
    				if (!hasMessages(CMD_CONNECT_WIFI)) {
    					sendMessageDelayed(mHandler.obtainMessage(CMD_CONNECT_WIFI), WIFI_TIMEOUT);
    				}
    			} else {
    				Logger.debug(TAG, "wifi enabled = " + mNetworkEnabled + ", retry = " + mRetryCount);
    				mHandler.obtainMessage(CMD_CONNECT_WIFI).sendToTarget();
    			}
    			break;
    		case CB_NETWORK_STATE_EVENT:
                Logger.warn(TAG, "CB_NETWORK_STATE_EVENT");
                handleWifiStateChanged((Intent)msg.obj);
    			break;
    		case CMD_CONNECT_WIFI:
    			// Reaching here means the timeout fired, the radio never came on, or the network
    			// request was unavailable. The retry budget is restored before returning to code
    			// entry.
    			mRetryCount = 0;
    			onWifiConnectFailed();
    			break;
    		case CMD_CONNECT_WITH_SSID:
    			String code = (String) msg.obj;
    			connectWithCode(code);
    			break;
    		case CMD_PERMISSION_DENIED:
                // In test mode a failed Wi-Fi enable sends the user to the permission screen and
                // closes this one. Otherwise a dialog explains and closes the activity.
                if (SystemUtils.isTestMode()) {
                    Intent intent = new Intent(DataSenderActivity.this,
                            OpenPermissionActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    showNoWifiPermission();
                }
    			break;
    		case CMD_INSUFFICIENT_STORAGE:
    			showNotEnoughSpace();
    			break;
    		case CMD_SHOW_INPUT_METHOD:
                // Once the failure screen is showing, the keyboard is not raised again. This
                // covers a late permission result or the 200 ms delayed post.
                if (mFailTipText.getVisibility() == View.VISIBLE) {
                    return;
                }
                Logger.debug(TAG, "CMD_SHOW_INPUT_METHOD");
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                mCodeEditText.setFocusable(true);
                mCodeEditText.requestFocus();
                mInputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    			break;
    		}
    	}
    };

    private TransferCallbackAdapter mTransferCb = new TransferCallbackAdapter() {
        @Override
        public void onError(int error) {
            // Fetched lazily here, so the network-id lookup below has a client even when onCreate
            // did not create one.
            if (mWifiAssistantClient == null) {
                mWifiAssistantClient = WifiAssistantClient.getInstance(DataSenderActivity.this);
            }

            switch (error) {
                // Both pending timers are cancelled first, so the timeout cannot send the user
                // back to code entry after the service has reported in.
                case 0:
                    mHandler.removeMessages(CMD_CONNECT_WIFI);
                    mHandler.removeMessages(CB_ENABLE_WIFI);
                    int status = BackupSessionManager
                            .getInstance(getApplicationContext()).getStatus();
                    Logger.debug(TAG, " status " + status);
                    // The session manager status selects the branch: 1 resumes the existing
                    // session, 2 sets the role to 0, and any other value starts a transfer.
                    if (status == 1) {
                        resumeSession();
                    } else if (status == 2) {
                        MigrationConfig.getInstance(getApplicationContext()).setRole(0);
                    } else {
                        // On this API branch the id of the network actually joined is read back
                        // from the assistant client or the helper and saved with the config, so
                        // the service can later remove or forget that network.
                        if (SystemUtils.isApiAbove29()) {
                            Logger.debug(TAG, " android r, get network id from getConnectionInfo");
                            if (SystemUtils.isSonyDevice() && mWifiAssistantClient != null) {
                                mWifiState.networkId = mWifiAssistantClient.getCurrentNetworkId();
                            } else {
                                mWifiState.networkId = mWifiApHelper.getCurrentNetworkId();
                            }
                            if (mService != null) {
                                mService.saveWifiState(mWifiState, mConfig);
                            }
                        }
                        Logger.debug(TAG, " code = 0 retrans or start a new trans");
                        MigrationData data = MigrationData.getInstance(appContext);
                        // Retransmission is chosen only when an unfinished list exists and is not
                        // empty and the batch add has finished. Otherwise a fresh send starts with
                        // open mode 1.
                        boolean hasData = !data.isContinueListNull() && data.getContinueList().size() > 0;
                        boolean initDataComplete = data.isBatchAddComplete();
                        if (hasData && initDataComplete) {
                            startRetrans();
                        } else {
                            startActionSend(1);
                        }
                    }
                    break;
                case 1:
                    break;
                case 2:
                    // Re-association: the 60-second timeout is restarted, the current network is
                    // dropped and the enable loop is run again with the same mConfig.
                    Logger.debug(TAG, " code " + error + " reassociate ");
                    if (mHandler.hasMessages(CB_ENABLE_WIFI)) {
                        mHandler.removeMessages(CB_ENABLE_WIFI);
                    }
                    mHandler.removeMessages(CMD_CONNECT_WIFI);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(CMD_CONNECT_WIFI),
                            WIFI_TIMEOUT);
                    mWifiManager.disconnect();
                    mHandler.obtainMessage(CB_ENABLE_WIFI).sendToTarget();
                    break;
                case 4:
                    // Any code not listed above, and code 1, is only logged.
                    if (mService != null) {
                        mService.stopTransfer(483);
                    }
                    showFailure(R.string.action_base_socket_system_downgrade_sender);
                    break;
                default:
                    Logger.debug(TAG, " default code is " + error);
                    break;
            }
        }

        @Override
        public void onItemResult(int resultCode, ItemInfo item) {
            // The handler is detached before finishing or showing the dialog, so the service stops
            // posting to this screen. Result 0 finishes with a toast, result 1 asks about updating
            // the app, and other values do nothing more.
            mService.clearClientHandler();
            if (resultCode == 0) {
                showOtherPhoneToast();
                finish();
            } else if (resultCode == 1) {
                showConfirmDialog(item);
            }
        }
    };

	private void showCodeInput(boolean reenter) {           // 显示连接码输入
		// Resets the input to an empty, enabled, fully opaque state. Clearing the text fires
		// CodeTextWatcher, which restarts the cursor blink. reenter only picks the tip text and
		// colour shown after a failed attempt.
		mCodeEditText.setEnabled(true);
		mCodeEditText.setText("");
		mCodeEditText.setAlpha(1.0f);
		mCodeBox.setAlpha(1.0f);
        mTipText.setState(0);
        if (reenter) {
            mTipText.setText(R.string.data_sender_code_reenter_tips);
            mTipText.setTextColor(SystemUtils.getColorCompat(this, R.color.data_sender_code_reenter_tips));
        } else {
            mTipText.setText(R.string.data_sender_code_tips);
            mTipText.setTextColor(SystemUtils.getColorCompat(this, R.color.data_sender_code_tips_normal));
        }
        mCodeEditText.setFocusable(true);
        mCodeEditText.setFocusableInTouchMode(true);
        mCodeEditText.requestFocus();
		mInputMethodManager.showSoftInput(mCodeEditText, InputMethodManager.SHOW_IMPLICIT);
	}

	private void showConnecting() {                         // 显示正在链接
        mTipText.setText(getString(R.string.data_sender_code_connecting));
        mTipText.setTextColor(SystemUtils.getColorCompat(this, R.color.data_sender_code_tips_connecting));
        // State 1 is the animated "connecting" look of the tip view. The code field and boxes are
        // dimmed to 0.3 and disabled so no second code can be entered during the attempt.
        mTipText.setState(1);
        mTipText.setAlpha(1.0f);
		mCodeEditText.setAlpha(0.3f);
		mCodeBox.setAlpha(0.3f);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		mInputMethodManager.hideSoftInputFromWindow(mCodeEditText.getWindowToken(), 0);
        mCodeEditText.setEnabled(false);
        mHintText.setVisibility(View.GONE);
    }

	private void showFailure(int res) {                     // 显示失败提示
		// Skipped while finishing, because the views and window may already be going away.
		if (isFinishing()) {
			return;
		}
        // Pending re-checks and the timeout are removed so the failure screen is not replaced by
        // the code re-entry that onWifiConnectFailed would show.
        mHandler.removeMessages(CB_ENABLE_WIFI);
        mHandler.removeMessages(CMD_CONNECT_WIFI);
        hideAllViews();
        mFailTipText.setText(res);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                AppInstallTipActivity.showTip();
            }
        });
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mCodeEditText.setFocusable(false);
        mInputMethodManager.hideSoftInputFromWindow(mCodeEditText.getWindowToken(), 0);
    }

	/**
	 * 显示存储空间不足的提示窗口.
	 */
	private void showNotEnoughSpace() {
		// Built as non-cancelable, so it closes only through its buttons, and every button also
		// finishes the activity. The clean-up button is added only in test mode; in other modes
		// the dialog has a single acknowledge button.
		ThemedDialog dlg = new ThemedDialog(this);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					openJunkClean();
					finish();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();
					finish();
					break;
				}
			}
		};
		dlg.setMessage(getString(R.string.migration_not_enough_space));
		dlg.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.migration_got_it), listener);
		if (SystemUtils.isTestMode()) {
			dlg.setButton(DialogInterface.BUTTON_POSITIVE,
					getString(R.string.migration_junk_clean), listener);
		}
		dlg.setCanceledOnTouchOutside(false);
		dlg.setCancelable(false);
		dlg.show();
	}

	private void showConfirmDialog(final ItemInfo item) {
		showUpdateAppDialog(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
                    // With the assistant in use, the package is handed to the service through
                    // sendItem and an update screen opens. Otherwise the APK at item.filePath is
                    // installed directly. In both cases this screen finishes afterwards.
                    if (mUseWifiAssistant) {
                        showUpdateNotification();
                        sendItem(item);
                        startUpdateAppActivity();
                    } else {
                        installApk(item.filePath);
                    }
					finish();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					finish();
					break;
				}
			}
		});
	}

    private void startActionSend(int openMode) {
        // Service callbacks can still arrive after the back action, so the abort flag stops them
        // from opening the send screen.
        if (mTransferAborted) {
            Logger.debug(TAG, "startActionSend is transfer abort");
            return;
        }
        Intent intent = new Intent();
        intent.setClass(this, ActionSendActivity.class);
        intent.putExtra("key_openmode_activity", openMode);
        startActivity(intent);
        finish();
        AppInstallTipActivity.showTip();
    }

    private void startCursorBlink() {                       // 光标闪烁
        mCursorView.setVisibility(View.VISIBLE);
        // Two animators run as a loop. mCursorAnim fades the cursor from 1 to 0 in 260 ms after a
        // 400 ms delay. Its end starts blinkAnim, which fades it back in 100 ms after another 400
        // ms, and blinkAnim's end restarts mCursorAnim. One cycle is 400 + 260 + 400 + 100 = 1160
        // ms.
        mCursorAnim = ObjectAnimator.ofFloat(mCursorView,
                "alpha", 1f, 0f);
        mCursorAnim.setDuration(TIP_ANIM_DURATION);
        mCursorAnim.setRepeatMode(ObjectAnimator.RESTART);
        ObjectAnimator blinkAnim = ObjectAnimator.ofFloat(
                mCursorView, "alpha", 0f, 1f);
        blinkAnim.setDuration(100L);
        blinkAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Checked because onDestroy sets mCursorAnim to null, and that stops the loop from
                // starting again.
                if (mCursorAnim != null) {
                    mCursorAnim.start();
                }
            }
        });
        mCursorAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (blinkAnim != null) {
                    blinkAnim.setStartDelay(TIP_ANIM_START_DELAY);
                    blinkAnim.start();
                }
            }
        });
        mCursorAnim.setStartDelay(TIP_ANIM_START_DELAY);
        mCursorAnim.start();
    }

	/**
	 * Starts an external clean-up screen. It is called only from the positive button of the
	 * low-storage dialog, which exists only in test mode.
	 */
	private void openJunkClean() {
		Intent intent = new Intent();
		intent.setAction(ACTION_JUNK_CLEAN);
		intent.setData(Uri.parse("content://com.meizu.safe.junkclean/source?event=datamigration"));
		startActivity(intent);
	}

    private void startRetrans() {
        if (mTransferAborted) {
            Logger.debug(TAG, "startActionSend is transfer abort");
            return;
        }
        Intent intent = new Intent();
        intent.setClass(this, RetransSelectedActivity.class);
        startActivity(intent);
        finish();
        AppInstallTipActivity.showTip();
    }

    /**
     * Saves the location mode from before onCreate may switch location on. commit writes the value
     * synchronously, so onDestroy's isLocationStateOff can read it back.
     */
    private void saveLocationState() {
        SharedPreferences.Editor editor = getSharedPreferences(
                "data_migration_preferences", MODE_PRIVATE).edit();
        editor.putInt("key_location_state",
                SystemUtils.getLocationMode(this));
        editor.commit();
    }

    private String quoteSsid(String ssid) {
        // Null becomes an empty string. On the branch where requestWifiNetwork is used, the value
        // is returned unquoted because that request takes raw strings.
        if (ssid == null) {
            return "";
        }
        if (SystemUtils.shouldInitMeizuUtils(this)) {
            return ssid;
        }
        int len = ssid.length();
        // WifiConfiguration expects ASCII SSIDs and passphrases in double quotes. Example: abc
        // becomes "abc". A single character, or a value that starts or ends with a quote, is left
        // as it is.
        if (len > 1 && (ssid.charAt(0) != '"') && (ssid.charAt(len - 1) != '"')) {
            ssid = "\"" + ssid + "\"";
        }
        return ssid;
    }

    private void releaseService() {
        // Safe to call twice, from the back action and then from onDestroy: after the first call
        // mService is null and only the timers and tip state are reset again.
        mHandler.removeMessages(CMD_CONNECT_WIFI);
        mHandler.removeMessages(CB_ENABLE_WIFI);
        if (mService != null) {
            // Only a user abort stops the running transfer. A normal finish leaves the service
            // running after this screen unbinds.
            if (mTransferAborted) {
                mService.stopTransfer(483);
                mMigrationUsageTracker.onTransferAborted();
            }
            mService.clearClientHandler();
            mService.removeListener(mTransferCb);
            unbindService(mServiceConnection);
            mService = null;
            mServiceConnection = null;
        }
        mTipText.setState(0);
    }

	/**
	 * 连接到指定的热点.
	 * 
	 * @param config
	 */
    private void connectWifi(WifiConfiguration config) {
        // A null config ends the attempt without scheduling the CB_ENABLE_WIFI re-check, so only
        // the 60-second timeout can recover.
        if (config == null) {
            Logger.warn(TAG, "config is null.");
            return;
        }
        if (SystemUtils.isApiAbove29()) {
            Logger.debug(TAG, " > r, connect direct to config " + config);
            mWifiAssistantClient.connectWifi(config);
        } else {
            // A non-negative id from an earlier attempt or from the snapshot is reused. A negative
            // one, including the -2 set after a failure, causes the network to be added again.
            // addNetwork returns -1 when it fails.
            int networkId = mWifiState.networkId;
            if (networkId < 0) {
                try {
                    networkId = mWifiManager.addNetwork(config);	// 添加热点
                } catch (RuntimeException e) {
                    Logger.debug(TAG, "add network runtime exception " + e);
                }
                if (networkId == -1) {
                    Logger.warn(TAG, "We failed to add netowrk or find the saved network, return!!");
                    return;
                }
                mWifiState.networkId = networkId;
                mWifiManager.saveConfiguration();		// 保存网络配置
            }
            // The helper's connect is tried first. If it returns false, enableNetwork(id, true) is
            // used, which also disables the other saved networks so the device joins this one.
            Logger.warn(TAG, "Connect to network: " + networkId);
            // 发起网络连接
            if(!mWifiApHelper.connectNetworkId(networkId)) {
                mWifiManager.enableNetwork(networkId, true);
            }
        }
        // Without a service the attempt is neither recorded nor rechecked, so only the timeout
        // remains.
        if (mService == null) {
            Logger.warn(TAG, "The service is null.");
            return;
        }
        // The state and config are handed to the service, and the enable re-check is scheduled 3 s
        // later, which calls this method again while Wi-Fi is still on.
        mService.saveWifiState(mWifiState, mConfig);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(CB_ENABLE_WIFI), WIFI_CONNECT_DELAY);
    }

    private boolean isLocationStateOff() {
        SharedPreferences pref = getSharedPreferences(
                "data_migration_preferences", MODE_PRIVATE);
        // A missing key defaults to 0, which equals LOCATION_MODE_OFF, so a mode that was never
        // saved reads as off.
        int mode = pref.getInt("key_location_state", 0);
        return mode == Settings.Secure.LOCATION_MODE_OFF;
    }

	private void setupCodeWatcher() {           // 连接码输入监听
		// The field's own background is removed so that only the CodeBoxSpan boxes are drawn
		// around the digits.
		mCodeEditText.setBackground(null);
        mTextWatcher = new CodeTextWatcher(this, mCodeEditText);
		mCodeEditText.addTextChangedListener(mTextWatcher);
	}

    /**
     * Keeps a CodeBoxSpan over the whole code text, switches between the blinking cursor and the
     * dimmed tip, and posts the connect once the text reaches the code length.
     */
    private class CodeTextWatcher implements TextWatcher {
        private DelSupportEditText editText;
        private CodeBoxSpan codeSpan;

        public CodeTextWatcher(Context context, DelSupportEditText editText) {
            this.editText = editText;
            editText.setDelKeyEventListener(delListener);
            CodeBoxSpan.Config config = new CodeBoxSpan.Config();
            // The span lays out one box per code character, using the width of "0" in the field's
            // paint as the character width and a fixed box width from the dimensions.
            config.count = context.getResources()
                    .getInteger(R.integer.migration_data_code_count);
            config.charWidth = mCodeEditText.getPaint().measureText("0");
            config.boxWidth = context.getResources()
                    .getDimensionPixelOffset(R.dimen.migration_sender_code_box_width);
            codeSpan = new CodeBoxSpan(config);
        }

        private DelSupportEditText.DelKeyEventListener delListener =
                new DelSupportEditText.DelKeyEventListener() {
                    @Override public void onDelKeyEvent() {
                        // The delete key is handled by removing the last character directly. The
                        // span is set again over the shorter text so the boxes still cover it.
                        if (mCodeEditText.getText().toString().length() > 0) {
                            Editable editable = editText.getText();
                            int len = editable.length();
                            if (len > 0) {
                                editable = editable.delete(len - 1, len);
                            }
                            editable.setSpan(codeSpan, 0, editable.length(),
                                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        }
                    }
            };

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // The span is set again before every edit. With INCLUSIVE_INCLUSIVE it grows over
            // characters inserted at either end.
            applySpans();
        }

        public void applySpans() {
            Editable editable = editText.getText();
            editable.setSpan(codeSpan, 0, editable.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // An empty field shows the blinking cursor at full tip opacity. Any typed character
            // cancels the blink, hides the cursor and dims the tip to 0.35.
            if (s.length() == 0) {
                startCursorBlink();
                mTipText.setAlpha(1.0f);
            } else {
                if (mCursorAnim != null) {
                    mCursorAnim.cancel();
                }
                mCursorView.setVisibility(View.GONE);
                mTipText.setAlpha(0.35f);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only the exact code length triggers a connect. Example with a count of 4: typing the
            // fourth digit of 1234 posts CMD_CONNECT_WITH_SSID carrying "1234" 200 ms later, and a
            // fifth digit does nothing.
            if (s.length() != mCodeSize) {
                return;
            }
            // In monkey mode typed text never connects. Automated runs connect through
            // connectDirect from onServiceConnected.
            if (ChannelUtils.isMonkeyMode(DataSenderActivity.this)) {
                return;
            }
            mHandler.sendMessageDelayed(
                    mHandler.obtainMessage(CMD_CONNECT_WITH_SSID, s.toString()), 200);
        }
    }

	private void bindMigrationService() {
		mServiceConnection = new ServiceConnection() {
			// Order matters: the listener and a weak handler reference are registered before the
			// Wi-Fi receiver, and the snapshot from initWifiState is saved. Automated runs then
			// connect at once, and a code entered before binding finally starts its session.
			public void onServiceConnected(ComponentName className, IBinder service) {
				Logger.debug(TAG, "onServiceConnected");
				DataMigrationService.LocalBinder binder = (DataMigrationService.LocalBinder) service;
				mService = binder.getService();
				mService.addListener(mTransferCb);
                mService.setClientHandler(new WeakReference<Handler>(mHandler));
                mService.registerWifiReceiver(0);
				mService.saveWifiState(mWifiState, mConfig);
				if (ActivityManager.isUserAMonkey() || ChannelUtils.isAutoTestEnabled(DataSenderActivity.this)) {
					connectDirect(); // monkey测试或特殊渠道时直接连接wifi.
				}
				if (mPreServiceBound) {
					mService.startClientSession();
				}
			}

			public void onServiceDisconnected(ComponentName className) {
				// Only the reference is dropped. The listener is not removed here, and later calls
				// that check mService simply skip.
				mService = null;
			}
		};
		Intent intent = new Intent(this, DataMigrationService.class);
		bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

    private void initWifiState() {
        // Captures Wi-Fi state before anything changes it, then turns off an active hotspot
        // through the assistant client when one exists, or through the helper otherwise.
        mWifiState = WifiStateUtils.saveWifiState(this);
        WifiApHelper wifiApHelper = WifiApHelper.getInstance(this);
        if (mWifiState.softApEnabled) {
            if (mWifiAssistantClient != null) {
                mWifiAssistantClient.stopTethering();
            } else {
                wifiApHelper.setWifiApEnabled(null, false);
            }
        }
        // 切换wifi频道到自动
        if (mWifiState.band != WifiApHelper.bandAuto) {
            // The band is switched to auto only when the snapshot shows a different band.
            wifiApHelper.setFrequencyBand(WifiApHelper.bandAuto, true);
        }
    }

    private void sendItem(ItemInfo item) {
        if (mService != null) {
            Logger.debug(TAG, "itemInfo -->> " + item);
            mService.installDataMigrationApp(item);
        }
    }

    private void connectDirect() {
        // Same steps as connectWithCode, but with SSID and key from ChannelUtils. It is called
        // only from onServiceConnected, so mService is set when the session starts here.
        mConfig = new WifiConfiguration();
        mConfig.SSID = quoteSsid(ChannelUtils.getMonkeyCode(this));
        mConfig.preSharedKey = quoteSsid(ChannelUtils.getMonkeyCodeOrDefault(this));
        mConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        mWifiManager.disconnect();
        mHandler.obtainMessage(CB_ENABLE_WIFI).sendToTarget();
        Logger.info("connect to netowrk");


        this.showConnecting();
        mService.startClientSession();
        mMigrationUsageTracker.onSessionEnd();
    }

	/**
	 * 连接到指定的热点.
	 * 
	 * @param code
	 */
    private void connectWithCode(String code) {
        // The code typed by the user yields both the hotspot name and the WPA password through
        // NetworkUtils. The current network is dropped and the enable loop started before the UI
        // switches to connecting.
        mConfig = new WifiConfiguration();
        mConfig.SSID = quoteSsid(NetworkUtils.getSoftApSsid(code));
        mConfig.preSharedKey = quoteSsid(NetworkUtils.getSoftApPassword(code));
        mConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        mWifiManager.disconnect();
        mHandler.obtainMessage(CB_ENABLE_WIFI).sendToTarget();
        Logger.debug(TAG, "connect to netowrk ssid = "
            + mConfig.SSID);

        this.showConnecting();
        // If the service is not bound yet, the session start is deferred through mPreServiceBound
        // to onServiceConnected.
        if (mService != null) {
            mService.startClientSession();
            mPreServiceBound = false;
        } else {
            mPreServiceBound = true;
            Logger.error(TAG, "The service is null.");
        }
        mMigrationUsageTracker.onSessionEnd();
    }

    private void handleWifiStateChanged(Intent intent) {
        // Events other than Wi-Fi state changes are ignored.
        String action = intent.getAction();
        if (!WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            return;
        }
        int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
        // Trace: if the first event is DISABLING, only this flag is cleared. The next event of any
        // state then clears mIgnoreFirstWifiChange. Only a later DISABLED can fail. If ENABLED
        // arrives first, the close flag stays set and a later DISABLING is still skipped once.
        if (state == WifiManager.WIFI_STATE_DISABLING && mIgnoreFirstWifiClose) {
            mIgnoreFirstWifiClose = false;
            return;
        }
        if (mIgnoreFirstWifiChange) {
            mIgnoreFirstWifiChange = false;
            return;
        }
        // 连接wifi失败
        if (state == WifiManager.WIFI_STATE_DISABLED && mMigrationConfig != null &&
                mMigrationConfig.getProgress() != 2) {
            // Wi-Fi going off counts as a failure only while MigrationConfig progress is not 2.
            showFailure(R.string.qr_scanner_wifi_connection_failed);
        }
    }

	private void onWifiConnectFailed() {
		Logger.warn(TAG, "onWifiConnectFailed mNetWorkId"+mWifiState.networkId);
		// Only a valid id (0 or more) is removed or forgotten.
		if (mWifiState.networkId >= 0) {
            if (!SystemUtils.isApiAbove29()) {
                mWifiManager.removeNetwork(mWifiState.networkId);
            } else {
                mWifiApHelper.forgetNetwork(mWifiState.networkId);
            }
		}
		// -2 makes the next connectWifi add the network again instead of reusing the id that was
		// just removed.
		mWifiState.networkId = -2;
        mHandler.removeMessages(CB_ENABLE_WIFI);
        mHandler.removeMessages(CMD_CONNECT_WIFI);
        // Timers are cleared before the input returns, so a stale re-check cannot start connecting
        // again while the user types a new code.
        showCodeInput(true);
        mMigrationUsageTracker.onResume();
    }

    private ConnectivityManager.NetworkCallback mNetworkCallback =
            new ConnectivityManager.NetworkCallback() {
                @Override
                public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                    super.onLinkPropertiesChanged(network, linkProperties);
                    Logger.debug(TAG, "onLinkPropertiesChanged. onNetwork: " + network);
                    // The network is stored before the access-point check, so every network
                    // reported here becomes the target, but only an access-point link marks Wi-Fi
                    // as ready in the service.
                    WlanHelper.targetNetwork = network;
                    if (!WlanHelper.isWlanAp(mConnectivityManager, linkProperties)) {
                        return;
                    }
                    Logger.debug(TAG, " mNetworkCallback linkProperties " + linkProperties);
                    if (mService != null) {
                        mService.markWifiReady();
                    }
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    if (mHandler != null) {
                        // A network request that cannot be met goes through the same give-up path
                        // as the timeout.
                        mHandler.obtainMessage(CMD_CONNECT_WIFI).sendToTarget();
                    }
                }
            };

    private void requestPermissions() {
		// Runs on an io thread and answers through mHandler or runOnUiThread, because permission
		// requests and views must be handled on the main thread.
		Observable.create(new ObservableOnSubscribe<Object>() {
			@Override
			public void subscribe(ObservableEmitter<Object> ret) {
				if (!hasEnoughSpace()) {
					mHandler.sendEmptyMessage(CMD_INSUFFICIENT_STORAGE);
				} else if (mWifiState.wifiEnabled || enableWifi(true)) {
					PermissionUtil.prepare(getApplicationContext());
					String[] perms = new String[] {
						"android.permission.READ_CONTACTS",
                        "android.permission.READ_CALL_LOG", "android.permission.READ_SMS"};
					List<String> missing = PermissionUtil.getDeniedPermissions(appContext, perms);
					int count = missing.size();
					if (count > 0) {
						String[] requests = missing.toArray(new String[count]);
						// Only the permissions not yet granted are requested.
						// onRequestPermissionsResult then raises the keyboard whatever the user
						// chose.
						runOnUiThread(() -> ActivityCompat.requestPermissions(DataSenderActivity.this, requests, OPEN_PERMISSION));
					} else {
						mHandler.sendEmptyMessage(CMD_SHOW_INPUT_METHOD);
					}
				} else {
					mHandler.sendEmptyMessage(CMD_PERMISSION_DENIED);
				}
			}
		}).subscribeOn(Schedulers.io()).subscribe();
	}

    private void resumeSession() {
        if (mService != null) {
            mService.resumeSession();
        }
    }

    private void hideAllViews() {
        // Switches the screen to failure mode: all input and hint views are hidden, and only the
        // failure text and confirm button are shown.
        mTipText.setVisibility(View.GONE);
        mInstallText.setVisibility(View.GONE);
        mCodeBox.setVisibility(View.GONE);
        mCursorView.setVisibility(View.GONE);
        mCodeEditText.setVisibility(View.GONE);
        mTipText.setVisibility(View.GONE);
        mHintText.setVisibility(View.GONE);
        mFailTipText.setVisibility(View.VISIBLE);
        mConfirmButton.setVisibility(View.VISIBLE);
    }

    private boolean enableWifi(boolean enabled) {
        // The assistant client is used only on matching devices where it was created. Otherwise
        // WifiManager is used. The boolean result decides whether requestPermissions goes on.
        if (SystemUtils.isSonyDevice() && mWifiAssistantClient != null) {
            return mWifiAssistantClient.setWifiEnabled(enabled);
        } else {
            return mWifiManager.setWifiEnabled(enabled);
        }
    }

    /**
     * Non-cancelable dialog whose only button dismisses it and finishes the activity.
     */
    protected void showNoWifiPermission() {
		ThemedDialog dlg = new ThemedDialog(this);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					dialog.dismiss();
					finish();
					break;
				}
			}
		};
		dlg.setMessage(getString(R.string.operate_wifi_no_permission_msg));
		dlg.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(android.R.string.ok), listener);
		dlg.setCanceledOnTouchOutside(false);
		dlg.setCancelable(false);
		dlg.show();
	}

	@Override
	public void onBackPressed() {	// 拦截回退
		Logger.debug(TAG, "onBackPressed");
		// The flag is set before releaseService so the running transfer is stopped and later
		// callbacks cannot open the next screen.
		mTransferAborted = true;
		releaseService();
		super.onBackPressed();
	}

    @Override
    public void onClick(View v) {
        Logger.debug(TAG, "onClick");
        switch (v.getId()) {
            case R.id.tv_migration_send_install:  // 安装应用
            {
                // The flag is set even when the click is rejected as a repeat. onStop clears it
                // again.
                mRequestOpenInstall = true;
                if (isRepeatedClick()) {
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(this, AppInstallTipActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.app_install_activity_slide_in_from_bottom,
                        R.anim.no_animation);
            }
                break;
            case R.id.tv_migration_send_qa:      // 需要帮助
            {
                Intent intent = new Intent();
                intent.setClass(this, ConnectInfoActivity.class);
                startActivity(intent);
                // The failure text also uses this listener, but it matches neither case, so
                // tapping it does nothing.
                mMigrationUsageTracker.onStop();
            }
            break;
        }     // switch结束

    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The migration mode is set to 0 and the session id is cleared, so a session left from a
        // previous run is not carried into this one.
        MigrationConfig.getInstance(this).setMode(0);
		Logger.debug(TAG, "onCreate");
        setContentView(R.layout.activity_migration_data_send);
        appContext = getApplicationContext();
		mInstallText = findViewById(R.id.tv_migration_send_install);
		mHintText = findViewById(R.id.tv_migration_send_hint);
		mQAText = findViewById(R.id.tv_migration_send_qa);
		mFailTipText = findViewById(R.id.tv_migration_send_fail_tips);
		mCodeBox = findViewById(R.id.cbv_migration_send_code);
		mCodeEditText = findViewById(R.id.dset_migration_send_del_et);
		mTipText = findViewById(R.id.datv_migration_send_code_tips);
		mCursorView = findViewById(R.id.v_migration_send_cursor);
		mConfirmButton = findViewById(R.id.btn_migration_send_fail_confirm);

        if (UiUtils.isLargeFontMode(this)) { // 纵向填充60
            mInstallText.setPadding(mInstallText.getPaddingLeft(), 60,
                    mInstallText.getPaddingRight(), 60);
        }
		mInstallText.setOnClickListener(this);
		mQAText.setOnClickListener(this);
		mFailTipText.setOnClickListener(this);
        // The code length comes from the same resource that CodeTextWatcher uses for its box
        // count, so the boxes and the connect trigger agree.
        mCodeSize = getResources().getInteger(R.integer.migration_data_code_count);
        mWifiManager = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mWifiApHelper = WifiApHelper.getInstance(this);
        // The assistant path is enabled only when the device check passes and the helper app is
        // installed. mUseWifiAssistant then also selects the update flow in showConfirmDialog.
        if (SystemUtils.isSonyDevice() && SystemUtils.isFlymeHelperInstalled(this)) {
            mUseWifiAssistant = true;
            mWifiAssistantClient = WifiAssistantClient.getInstance(this);
        }
        mInputMethodManager = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        mMigrationUsageTracker = MigrationUsageStats.getInstance(appContext);
        mMigrationConfig = MigrationConfig.getInstance(appContext);
        mMigrationConfig.setSessionId("");
        // Cleared so the first window focus of this instance starts the permission flow.
        mFocusChanged = false;
        mConnectivityManager = (ConnectivityManager) appContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        resetActionBar();
        // The watcher must be attached before showCodeInput, whose setText("") fires it and starts
        // the cursor blink.
        setupCodeWatcher();

        showCodeInput(false);	// 显示连接码输入
        // Must run before bindMigrationService, because onServiceConnected saves mWifiState to the
        // service.
        initWifiState();		// 保存wifi状态并切换频段至自动

        bindMigrationService();	// 绑定迁移服务

        if (SystemUtils.isTestMode()) {
            saveLocationState();
            // 如果位置信息是关闭的，打开位置信息
            if (SystemUtils.getLocationMode(this) == Settings.Secure.LOCATION_MODE_OFF) {
                // In test mode the location mode from before this change is saved first. onDestroy
                // switches location back off only if it was off originally.
                SystemUtils.setLocationMode(this, Settings.Secure.LOCATION_MODE_BATTERY_SAVING);
            }
        }
    }

	@Override
	protected void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy");
        releaseService();
        // Location is switched back off only in test mode, only if it is on now, and only if the
        // saved mode was off.
        if (SystemUtils.getLocationMode(this) != Settings.Secure.LOCATION_MODE_OFF && isLocationStateOff() && SystemUtils.isTestMode()) {
            SystemUtils.setLocationMode(this, Settings.Secure.LOCATION_MODE_OFF);
        }
        if (mCursorAnim != null) {
            mCursorAnim.cancel();
            mCursorAnim = null;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.debug(TAG, "onOptionsItemSelected");
        // Every menu item, including home/up, behaves as the back action.
        onBackPressed();
        return true;
    }

    private boolean hasEnoughSpace() {
        return StorageHelper.getAvailableSize(appContext) > -2147483648L;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.debug(TAG, "onRequestPermissionsResult -> requestCode : " + requestCode);
        // The keyboard is raised 200 ms after the request returns, whether or not the permissions
        // were granted.
        if (requestCode == OPEN_PERMISSION) {
            mHandler.sendEmptyMessageDelayed(CMD_SHOW_INPUT_METHOD, 200);
        }
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
        // Restored text arrives without the span, so the boxes are applied again.
        mTextWatcher.applySpans();
		Logger.verbose(TAG, "The activity has been restarted.");
	}

	@Override
	protected void onResume() {
		super.onResume();
        if (mFirstResume) {
            mFirstResume = false;
        }
	}

   @Override
   protected void onStop() {
		super.onStop();
		mRequestOpenInstall = false;
	}

	private boolean mFocusChanged;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger.debug(TAG, "onWindowFocusChanged : " + hasFocus);
        if (hasFocus) {
            // Runs once per activity instance, on the first gain of focus, so the dialogs and
            // keyboard appear only after the window is showing.
            if (!mFocusChanged) {
                mFocusChanged = true;
                requestPermissions();
            }
        }
    }
}
