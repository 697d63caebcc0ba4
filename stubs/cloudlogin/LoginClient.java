// Stand-in for the iCloud sign-in library's cloudlogin.LoginClient: a plain JSON-over-HTTP client of the sign-in service.
package cloudlogin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import cloudauth.AuthInfo;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Signs in to the iCloud sign-in service with an Apple ID, password and second-factor code. One
 * session is shared by the whole app: create() always returns the same client.
 * <p>
 * The service's base URL is the setting "base_url" of the preferences "icloud_server", or else
 * the application meta-data "icloud.server.url". Calls (JSON bodies, session id in the header
 * X-Session-Id):
 * POST signin {accountName, password} → {sessionId} (401 on a wrong password);
 * GET auth → {trustedDevice, phone: {id, masked}};
 * PUT verify/phone {phoneId, mode: "sms"};
 * POST verify/phone/securitycode {phoneId, code} and POST verify/device/securitycode {code}
 * (2xx when the code is right);
 * POST session → {dsid, token, contactsUrl, photosUrl} (URLs may be relative to the base URL).
 */
public class LoginClient {

    private static final String TAG = "LoginClient";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static LoginClient instance;

    private final Context context;
    private final OkHttpClient client;
    private String sessionId;
    private String accountName;
    private int authMethod = -1;
    private String phoneId;
    private AuthInfo authInfo;

    private LoginClient(Context context, OkHttpClient client) {
        this.context = context;
        this.client = client;
    }

    /**
     * The app's client; the builder of the first call makes its HTTP client.
     */
    public static synchronized LoginClient create(Context context, OkHttpClient.Builder builder) {
        if (instance == null) {
            instance = new LoginClient(context.getApplicationContext(), builder.build());
        }
        return instance;
    }

    /**
     * Forgets the session.
     */
    public synchronized void reset() {
        sessionId = null;
        accountName = null;
        authMethod = -1;
        phoneId = null;
        authInfo = null;
    }

    /**
     * Checks the password.
     *
     * @return the session id when the password is right (the second factor is then pending), or
     * null.
     */
    public synchronized Object login(String account, char[] password) {
        if (!signIn(account, password)) {
            return null;
        }
        JsonObject auth = call(newRequest("auth").get().build());
        if (auth == null) {
            return null;
        }
        boolean trustedDevice = auth.has("trustedDevice") && auth.get("trustedDevice").getAsBoolean();
        String masked = "";
        if (auth.has("phone") && auth.get("phone").isJsonObject()) {
            JsonObject phone = auth.getAsJsonObject("phone");
            phoneId = phone.has("id") ? phone.get("id").getAsString() : null;
            masked = phone.has("masked") ? phone.get("masked").getAsString() : "";
        }
        authMethod = trustedDevice ? 2 : 1;
        authInfo = new AuthInfo(account, sessionId, masked);
        return sessionId;
    }

    /**
     * Signs in again; the service then pushes a new code to the trusted devices.
     */
    public synchronized boolean loginWithPassword(String account, char[] password) {
        return signIn(account, password);
    }

    /**
     * -1 before a successful login, 1 when only an SMS code can be had, 2 when a trusted device
     * can show a code too.
     */
    public synchronized int getAuthMethod() {
        return authMethod;
    }

    /**
     * Asks for a code by SMS to the trusted phone.
     */
    public synchronized Object sendSmsCode() {
        JsonObject body = new JsonObject();
        body.addProperty("phoneId", phoneId);
        body.addProperty("mode", "sms");
        return call(newRequest("verify/phone").put(RequestBody.create(JSON, body.toString())).build()) != null;
    }

    public synchronized boolean verifySmsCode(String code) {
        JsonObject body = new JsonObject();
        body.addProperty("phoneId", phoneId);
        body.addProperty("code", code);
        return verify("verify/phone/securitycode", body);
    }

    public synchronized boolean verifyDeviceCode(String code) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        return verify("verify/device/securitycode", body);
    }

    /**
     * The session, or null before a successful login.
     */
    public synchronized AuthInfo getAuthInfo() {
        return authInfo;
    }

    private boolean verify(String path, JsonObject body) {
        if (sessionId == null || call(newRequest(path).post(RequestBody.create(JSON, body.toString())).build()) == null) {
            return false;
        }
        JsonObject session = call(newRequest("session").post(RequestBody.create(JSON, "{}")).build());
        if (session == null || authInfo == null) {
            return false;
        }
        authInfo.setSession(string(session, "dsid"), string(session, "token"),
                resolve(string(session, "contactsUrl")), resolve(string(session, "photosUrl")));
        return authInfo.isVerified();
    }

    private boolean signIn(String account, char[] password) {
        if (TextUtils.isEmpty(account) || password == null || baseUrl() == null) {
            return false;
        }
        JsonObject body = new JsonObject();
        body.addProperty("accountName", account);
        body.addProperty("password", new String(password));
        JsonObject reply = call(newRequest("signin").post(RequestBody.create(JSON, body.toString())).build());
        if (reply == null || !reply.has("sessionId")) {
            return false;
        }
        sessionId = reply.get("sessionId").getAsString();
        accountName = account;
        return true;
    }

    private Request.Builder newRequest(String path) {
        Request.Builder builder = new Request.Builder().url(HttpUrl.get(baseUrl()).resolve(path));
        if (sessionId != null) {
            builder.header("X-Session-Id", sessionId);
        }
        return builder;
    }

    /**
     * The reply's JSON object (an empty one for an empty body), or null for a failed call.
     */
    private JsonObject call(Request request) {
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Log.d(TAG, request.url().encodedPath() + " -> " + response.code());
                return null;
            }
            String text = response.body() == null ? "" : response.body().string();
            return text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, request.url().encodedPath() + " failed", e);
            return null;
        }
    }

    private String resolve(String url) {
        if (url == null) {
            return null;
        }
        HttpUrl resolved = HttpUrl.get(baseUrl()).resolve(url);
        return resolved == null ? null : resolved.toString();
    }

    private static String string(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }

    /**
     * The configured base URL, ending in "/", or null when none is set.
     */
    private String baseUrl() {
        String url = context.getSharedPreferences("icloud_server", Context.MODE_PRIVATE)
                .getString("base_url", null);
        if (TextUtils.isEmpty(url)) {
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle meta = info.metaData;
                url = meta == null ? null : meta.getString("icloud.server.url");
            } catch (PackageManager.NameNotFoundException e) {
                url = null;
            }
        }
        if (TextUtils.isEmpty(url) || HttpUrl.parse(url) == null) {
            Log.w(TAG, "no iCloud server configured");
            return null;
        }
        return url.endsWith("/") ? url : url + "/";
    }
}
