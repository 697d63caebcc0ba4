/*
 * Collects an account name and password and keeps the login button enabled only while both fields
 * are non-empty and no attempt is running. The login runs through ICloudLoginViewModel on an io
 * thread, and the integer result returns on the main thread. A negative value, or any thrown
 * error, shows a failure message. A value of 0 or more records whether to verify by SMS (values up
 * to 1) and opens the code-entry screen. The pending login is disposed in onDestroy.
 */
package com.fm.datamigration.sony.capture;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import app.dialog.UiUtils;
import app.icloud.ICloudLoginViewModel;
import app.util.NetworkUtils;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.ui.MigrationBaseActivity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class ICloudLogInActivity extends MigrationBaseActivity implements View.OnClickListener {
    private EditText appleIdEdit = null;
    private EditText passwordEdit = null;
    private Button loginButton = null;
    private ICloudLoginViewModel viewModel = null;
    /**
     * True from the login press until a result or error arrives; while it is set,
     * updateLoginButton keeps the button disabled.
     */
    private boolean loggingIn = false;
    private TextView errorMsg = null;
    private ImageView passwordToggle = null;
    private boolean passwordVisible = false;
    private ImageView clearIcon = null;
    private View pwdDivider = null;
    /**
     * Handle of the latest login run, disposed in onDestroy so its callbacks do not run on a
     * destroyed screen.
     */
    private Disposable loginTask = null;
    /**
     * Both fields have this watcher, so an edit to either re-evaluates the button. The clear icon
     * and divider are shown only while the password is non-empty.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateLoginButton();
            if (passwordEdit.getText().length() > 0) {
                clearIcon.setVisibility(View.VISIBLE);
                pwdDivider.setVisibility(View.VISIBLE);
            } else {
                clearIcon.setVisibility(View.INVISIBLE);
                pwdDivider.setVisibility(View.INVISIBLE);
            }
        }
    };

    private void handleLoginStatus(int status) {
        // loggingIn is cleared first so that updateLoginButton at the end can re-enable the
        // button. For example, status 1 selects SMS, 2 does not, and -1 shows the failure text.
        loggingIn = false;
        if (status < 0) {
            errorMsg.setVisibility(View.VISIBLE);
            errorMsg.setTextColor(getResources().getColor(R.color.transfer_tip_failed_color));
            errorMsg.setText(R.string.migration_icloud_userlogin_failed);
        } else {
            viewModel.setVerifyMethodSms(status <= 1);
            openLoginCode();
        }
        updateLoginButton();
    }

    private void onLoginError(Throwable e) {
        // Any thrown error is handled as status -1.
        e.printStackTrace();
        handleLoginStatus(-1);
    }

    private void onLoginResult(Integer status) {
        handleLoginStatus(status);
    }

    private void openLoginCode() {
        Intent intent = new Intent();
        intent.setClass(ICloudLogInActivity.this, ICloudLoginCodeActivity.class);
        startActivity(intent);
    }

    private void updateLoginButton() {
        if (loggingIn) {
            loginButton.setEnabled(false);
        } else if (passwordEdit.getText().length() > 0 && appleIdEdit.getText().length() > 0) {
            loginButton.setEnabled(true);
        } else {
            loginButton.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.appleId_pwd_clear:
                // Emptying the password fires the watcher, which hides the clear icon and divider
                // and disables the button.
                passwordEdit.setText("");
                errorMsg.setText(R.string.migration_icloud_login_tip);
                break;
            case R.id.appleId_show_pwd:
                passwordVisible = !passwordVisible;
                if (passwordVisible) {
                    passwordToggle.setImageResource(R.drawable.icloud_login_pwd_eye);
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordToggle.setImageResource(R.drawable.icloud_login_pwd_hide);
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // The cursor is put back at the end of the text after the transformation method
                // changes.
                passwordEdit.setSelection(passwordEdit.getText().length());
                break;
            case R.id.appleId_login_btn:
                if (!(NetworkUtils.hasInternetAccess(this))) {
                    UiUtils.showNetworkErrorDialog(this);
                } else {
                    final String account = appleIdEdit.getText().toString();
                    final String password = passwordEdit.getText().toString();
                    // Empty fields are checked again here, even though the button is already
                    // disabled for them.
                    if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
                        loggingIn = true;
                        updateLoginButton();
                        // viewModel.login runs on an io thread, and its result is delivered on the
                        // main thread, where the views are updated.
                        loginTask = Observable.create(new ObservableOnSubscribe<Integer>() {
                                    @Override
                                    public void subscribe(ObservableEmitter<Integer> emitter) {
                                        emitter.onNext(viewModel.login(account, password));
                                        emitter.onComplete();
                                    }
                                })
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        integer -> onLoginResult(integer),
                                        throwable -> onLoginError(throwable));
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
        setContentView(R.layout.icloud_login);
        resetActionBar();
        viewModel = new ViewModelProvider(this).get(ICloudLoginViewModel.class);
        appleIdEdit = findViewById(R.id.appleId_name_edit);
        passwordEdit = findViewById(R.id.appleId_pwd_edit);
        passwordEdit.addTextChangedListener(textWatcher);
        appleIdEdit.addTextChangedListener(textWatcher);
        errorMsg = findViewById(R.id.appleId_error_msg);
        loginButton = findViewById(R.id.appleId_login_btn);
        loginButton.setOnClickListener(this);
        passwordToggle = findViewById(R.id.appleId_show_pwd);
        passwordToggle.setOnClickListener(this);
        clearIcon = findViewById(R.id.appleId_pwd_clear);
        clearIcon.setOnClickListener(this);
        pwdDivider = findViewById(R.id.appleId_pwd_v);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loginTask != null) {
            loginTask.dispose();
        }
    }
}
