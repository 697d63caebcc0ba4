/*
 * Tracks the system Wi-Fi country code and turns it into the 5 GHz soft-AP support flag of the
 * BackupSessionManager singleton. register subscribes to changes of the settings entry and applies
 * the current value at once, and each later onChange reads it again.
 */
package app.network;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import app.util.ReflectUtils;

public class CountryCodeObserver extends ContentObserver {
    private String countryCodeKey = null;
    private Context context = null;

    public CountryCodeObserver(Context c, Handler h) {
        super(h);
        // Keeps the application context rather than the one passed in, so this long-lived observer
        // holds no shorter-lived context.
        context = c.getApplicationContext();
    }

    /**
     * Reads the WIFI_COUNTRY_CODE constant of Settings.Global by reflection and uses the literal
     * key name when that yields null; the result is cached, so register and each update share one
     * lookup.
     */
    private String getCountryCodeKey() {
        if (countryCodeKey == null) {
            countryCodeKey = (String) ReflectUtils.getStaticField(
                    "android.provider.Settings$Global", "WIFI_COUNTRY_CODE");
            if (countryCodeKey == null) {
                countryCodeKey = "wifi_country_code";
            }
        }

        return countryCodeKey;
    }

    private void updateCountryCode() {
        String code = Settings.Global.getString(context.getContentResolver(),
                getCountryCodeKey());
        // Only a case-insensitive "cn" enables the flag; a missing setting or any other code
        // disables it.
        if (code != null && "cn".equalsIgnoreCase(code)) {
            Log.i("ContryCodeObserver",
                    "WIFI_COUNTRY_CODE is China, 5G softAP is supported by receiver.");
            BackupSessionManager.getInstance(context)
                    .setSupport5gSoftAp(true);
        } else {
            Log.i("ContryCodeObserver",
                    "WIFI_COUNTRY_CODE is not China, upsupport 5G softAP");
            BackupSessionManager.getInstance(context)
                    .setSupport5gSoftAp(false);
        }
    }

    public void register() {
        // The true argument also reports changes on URIs below this one.
        context.getContentResolver().registerContentObserver(
                Settings.Global.getUriFor(getCountryCodeKey()), true, this);
        updateCountryCode();
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        updateCountryCode();
    }
}
