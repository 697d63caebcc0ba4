/*
 * Second login step: the user enters a verification code, with a 60 second resend countdown and,
 * when shown, a switch between two verify methods. Each verify method change reported by the view
 * model reaches methodObserver, which restarts the countdown (and so requests a new code) and
 * updates the method label and tip. ICloudLoginViewModel checks the code on an io thread; true
 * opens the data loading screen, false shows an error tip. The countdown and the method observer
 * are released in onDestroy.
 */
package com.fm.datamigration.sony.capture;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.dialog.UiUtils;
import app.icloud.ICloudLoginViewModel;
import app.util.Logger;
import app.util.NetworkUtils;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.ui.MigrationBaseActivity;

import java.util.concurrent.TimeUnit;

import cloudauth.AuthInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class ICloudLoginCodeActivity extends MigrationBaseActivity implements View.OnClickListener {
    private TextView methodText = null;
    private TextView countText = null;
    private TextView tipText;
    private Button verifyButton;
    private ICloudLoginViewModel viewModel = null;
    private EditText codeEdit;
    /**
     * Disposable of the running countdown, kept so that a restart or onDestroy can stop the old
     * timer.
     */
    private Disposable countdownTimer = null;

    /**
     * Runs on each verify method change reported by the view model; the first countdown and code
     * request come from here, not from onCreate. With the SMS flag set, the tip includes the
     * masked phone, or an empty string when no AuthInfo is held.
     */
    private Observer methodObserver = new Observer() {
        @Override
        public void onChanged(Object o) {
            Logger.debug("ICloudLoginCodeActivity", "mChangeMethodObserver value " + o);
            startCountdown();
            if (viewModel.isVerifyMethodSms()) {
                methodText.setText(R.string.migration_icloud_code_device);
                AuthInfo authInfo = viewModel.getAuthInfo();
                tipText.setText(ICloudLoginCodeActivity.this.getResources().getString(R.string.migration_icloud_code_device_tips, authInfo != null ? authInfo.getMaskedPhone() : ""));
            } else {
                methodText.setText(R.string.migration_icloud_code_sms);
                tipText.setText(R.string.migration_icloud_code_tips);
            }
        }
    };
    private TextWatcher codeTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Verify is enabled only while the code field has text.
            if (codeEdit.getText().length() > 0) {
                verifyButton.setEnabled(true);
            } else {
                verifyButton.setEnabled(false);
            }
        }
    };

    private void startCountdown() {
        countText.setEnabled(false);
        methodText.setEnabled(false);
        // A previous timer is stopped first so that two countdowns never write to countText at
        // once.
        if (countdownTimer != null && !countdownTimer.isDisposed()) {
            countdownTimer.dispose();

        }
        // Emits 0 through 59, the first value at once and then one per second, so the label counts
        // down from 60S to 1S.
        Observable.intervalRange(0, 60, 0, 1, TimeUnit.SECONDS)
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) {
                        countdownTimer = disposable;
                        // subscribeOn(io) makes this subscription hook, and so the code request,
                        // run on an io thread. The disposable is stored here because the
                        // Observer's own onSubscribe ignores it.
                        viewModel.requestVerifyCode();
                        Logger.debug("ICloudLoginCodeActivity", " onSubscribe ");
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onNext(Long tick) {
                        countText.setText((60 - tick) + "S");
                        // At tick 10, shown as 50S, switching the method becomes possible again;
                        // resending waits for completion.
                        if (tick == 10) {
                            methodText.setEnabled(true);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                        Logger.debug("ICloudLoginCodeActivity", "sendVerifyCodeUpdateView onComplete");
                        // After the last tick, both the resend label and the method switch are
                        // enabled.
                        countText.setText(R.string.migration_icloud_code_resend);
                        countText.setEnabled(true);
                        methodText.setEnabled(true);
                    }
                });
    }

    private void openLoadData() {
        Intent intent = new Intent();
        intent.setClass(ICloudLoginCodeActivity.this, ICloudLoadDataActivity.class);
        startActivity(intent);
    }

    /**
     * Context.getColor(int) needs API 23, which this annotation covers.
     */
    @SuppressLint("NewApi")
    private void verifyCode(String code) {
        // The button stays disabled until the check completes or fails.
        verifyButton.setEnabled(false);
        Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> emitter) {
                        emitter.onNext(viewModel.verifyCode(code));
                        emitter.onComplete();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onNext(Boolean result) {
                        Logger.debug("ICloudLoginCodeActivity", " verify code result " + result);
                        if (result) {
                            // Success opens the load screen without finishing this one; failure
                            // shows the error tip in the failed colour.
                            openLoadData();
                        } else {
                            tipText.setText(R.string.migration_icloud_code_error);
                            tipText.setTextColor(getColor(R.color.transfer_tip_failed_color));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error("ICloudLoginCodeActivity", "verify code", e);
                        verifyButton.setEnabled(true);
                    }

                    @Override
                    public void onComplete() {
                        verifyButton.setEnabled(true);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.appleId_code_count:
                startCountdown();
                break;
            case R.id.appleId_code_verify_method:
                // Only the flag is flipped here; the label, tip and countdown are updated by
                // methodObserver.
                viewModel.setVerifyMethodSms(!viewModel.isVerifyMethodSms());
                break;
            case R.id.appleId_code_btn:
                if (!NetworkUtils.hasInternetAccess(this)) {
                    UiUtils.showNetworkErrorDialog(this);
                } else {
                    final String code = codeEdit.getText().toString();
                    if (TextUtils.isEmpty(code)) {
                        Logger.debug("ICloudLoginCodeActivity", " code is empty");
                    } else {
                        verifyCode(code);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.icloud_verify_code);
        resetActionBar();
        viewModel = new ViewModelProvider(this).get(ICloudLoginViewModel.class);
        methodText = findViewById(R.id.appleId_code_verify_method);
        countText = findViewById(R.id.appleId_code_count);
        verifyButton = findViewById(R.id.appleId_code_btn);
        codeEdit = findViewById(R.id.appleId_code_edit);
        tipText = findViewById(R.id.appleId_code_tip);
        // When the auth method is valid, the switch is hidden and gets no click listener;
        // otherwise it can be tapped.
        if (viewModel.isAuthMethodValid()) {
            methodText.setVisibility(View.GONE);
        } else {
            methodText.setOnClickListener(this);
        }
        codeEdit.addTextChangedListener(codeTextWatcher);
        countText.setOnClickListener(this);
        verifyButton.setOnClickListener(this);
        viewModel.observeVerifyMethod(this, methodObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The observer is removed and the countdown disposed so that neither touches views after
        // destroy.
        viewModel.removeVerifyMethodObserver(methodObserver);
        if (countdownTimer != null && !countdownTimer.isDisposed()) {
            countdownTimer.dispose();
        }
    }
}
