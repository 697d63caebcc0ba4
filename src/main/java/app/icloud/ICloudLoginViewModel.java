/*
 * Wraps a LoginClient built over an OkHttp client with a one-minute connect and 30-second read
 * timeout, adding a profiling interceptor only in debuggable builds. login() stores the
 * credentials, resets the client and returns its auth method, or -1. A static LiveData flag picks
 * between the SMS and device paths in both verifyCode() and requestVerifyCode(). login() should
 * run first, because the device path reuses the stored credentials.
 */
package app.icloud;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.SavedStateHandle;

import com.localebro.okhttpprofiler.OkHttpProfilerInterceptor;

import java.util.concurrent.TimeUnit;

import cloudauth.AuthInfo;

import io.reactivex.schedulers.Schedulers;

import app.util.Logger;

import okhttp3.OkHttpClient;

import io.reactivex.Observable;

import cloudlogin.LoginClient;

public class ICloudLoginViewModel extends AndroidViewModel {
    private LoginClient loginClient = null;

    /**
     * Static, so this flag and the credentials below are shared by every instance and outlive any
     * one view model; the initial value true makes SMS the default path.
     */
    private final static MutableLiveData<Boolean> verifyMethodSms = new MutableLiveData<>(true);
    private static String userName = "";
    private static String userPasswd = "";

    public ICloudLoginViewModel(Application application, SavedStateHandle savedStateHandle) {
        super(application);
        OkHttpClient.Builder builderOkHttpClient = new OkHttpClient.Builder();
        builderOkHttpClient.connectTimeout(1, TimeUnit.MINUTES);
        builderOkHttpClient.readTimeout(30, TimeUnit.SECONDS);
        if ((application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            builderOkHttpClient.addInterceptor(new OkHttpProfilerInterceptor());
        }
        loginClient = LoginClient.create(application.getApplicationContext(), builderOkHttpClient);

    }

    @Override
    protected void onCleared() {
        super.onCleared();
        Logger.debug("ICloudLoginVM", " onCleared ");
    }

    public AuthInfo getAuthInfo() {
        return loginClient.getAuthInfo();
    }

    public boolean isAuthMethodValid() {
        // Only auth method 1 passes, because the value must be strictly between 0 and 2.
        return loginClient.getAuthMethod() < 2 && loginClient.getAuthMethod() > 0;
    }

    public void observeVerifyMethod(LifecycleOwner owner, Observer<Boolean> observer) {
        if (null == owner || null == observer) {
            return;
        }
        // LiveData removes the observer itself when the owner is destroyed;
        // removeVerifyMethodObserver is for earlier removal.
        verifyMethodSms.observe(owner, observer);
    }

    public void setVerifyMethodSms(boolean verifyMethodSms) {
        // LiveData.setValue must be called on the main thread; use postValue semantics elsewhere.
        this.verifyMethodSms.setValue(verifyMethodSms);
    }

    public void removeVerifyMethodObserver(Observer<Boolean> observer) {
        if (null == observer) {
            return;
        }
        verifyMethodSms.removeObserver(observer);
    }

    public boolean isVerifyMethodSms() {
        return verifyMethodSms.getValue();
    }

    public void requestVerifyCode() {
        // The emitted 1 is ignored; this only moves sendCodeToDevice() onto the io scheduler. A
        // failed request is only logged.
        Observable.just(1).subscribeOn(Schedulers.io()).subscribe((code) -> {
            onCodeRequested(code);
        }, throwable -> Logger.error("ICloudLoginVM", "requestVerifyCode", throwable));
    }

    private void onCodeRequested(Integer code) {
        sendCodeToDevice();
    }

    public int login(String userName, String userPasswd) {
        // Null or empty input returns -1 without touching the client.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(userPasswd)) {
            return -1;
        }
        if (null != loginClient) {
            // These assignments write the static fields, so later sendCodeToDevice calls, from any
            // instance, reuse these credentials.
            this.userName = userName;
            this.userPasswd = userPasswd;
            loginClient.reset();
            // A null login result means failure and falls through to -1; otherwise the caller gets
            // the raw auth method, which isAuthMethodValid checks.
            if (null != loginClient.login(userName, userPasswd.toCharArray())) {
                int authMethod = loginClient.getAuthMethod();
                Logger.debug("ICloudLoginVM", " authMethod "+authMethod);
                return authMethod;
            }
        }
        return -1;
    }

    public boolean verifyCode(String code) {
        boolean isSmsAuth = isVerifyMethodSms();
        Logger.debug("ICloudLoginVM", " verifyCode mVerifyMethodSms "+isSmsAuth);
        if (isSmsAuth) {
            // The choice follows the shared flag at call time, so the flag must match the path
            // used to request the code.
            return loginClient.verifySmsCode(code);
        }
        return loginClient.verifyDeviceCode(code);
    }

    private void sendCodeToDevice() {
        boolean isSmsAuth = isVerifyMethodSms();
        Logger.debug("ICloudLoginVM", " sendCodeToDevice mVerifyMethodSms = "+isSmsAuth +" mUserName "+userName);
        if (isSmsAuth) {
            Logger.debug("ICloudLoginVM", " sendCodeToDevice sms result " + loginClient.sendSmsCode()+",");
        } else if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(userPasswd)) {
            boolean result = loginClient.loginWithPassword(userName, userPasswd.toCharArray());
            // Logs true only when the login call succeeded and auth info is present.
            Logger.debug("ICloudLoginVM", " sendCodeToDevice idmsa result "+(result && loginClient.getAuthInfo() != null));
        }
    }
}
