package request;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Signs the app's requests to its web service and sends them with OkHttp.
 * <p>
 * Settings (Java system properties): {@link #SERVER_PROPERTY} gives a base URL such as
 * "http://127.0.0.1:8089" whose scheme, host and port replace those of every request URL, so the
 * requests can go to a server on this machine; {@link #SIGN_KEY_PROPERTY} gives the signing key.
 */
public final class SignedRequest {
    public static final String SERVER_PROPERTY = "datamigration.server";
    public static final String SIGN_KEY_PROPERTY = "datamigration.sign.key";

    private static OkHttpClient client;

    private SignedRequest() {
    }

    /**
     * The lower-case hex SHA-256 of the text (callers pass nonce + key).
     */
    public static String sign(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getSignKey() {
        return System.getProperty(SIGN_KEY_PROPERTY, "");
    }

    /**
     * Posts the parameters as a form to the URL and reports the answer to the callback on
     * OkHttp's thread.
     */
    public static void enqueue(String url, Map<String, String> params, Callback callback) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                form.add(entry.getKey(), entry.getValue());
            }
        }
        Request request = new Request.Builder().url(resolve(url)).post(form.build()).build();
        getClient().newCall(request).enqueue(callback);
    }

    /**
     * Points the URL at the server named by the setting, if there is one.
     */
    private static String resolve(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        HttpUrl base = HttpUrl.get(server);
        return HttpUrl.get(url).newBuilder().scheme(base.scheme()).host(base.host()).port(base.port())
                .build().toString();
    }

    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }
}
