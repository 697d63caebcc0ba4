package system;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.os.Handler;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.data.ActionBase;

import app.backup2.SettingsActionBase;
import app.hotspot.WifiAssistantClient;
import app.migration.task.BatchInfo;
import app.migration.task.ItemInfo;
import app.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Settings child 67845: the system configuration that needs Wi-Fi, namely the saved Wi-Fi
 * networks. The receiver reads them when the batch arrives, and applyRecoveredSettings adds them
 * once the hotspot is off and Wi-Fi is on again.
 */
public class SystemConfigAction extends SettingsActionBase {
    private static final String TAG = "SystemConfigAction";
    private static final String FILE_NAME = "mz_backup_system.json";
    private static final String REMOTE_DIR = "/Download/DataMigration" + File.separator + "SystemConfig";

    private final List<WifiConfiguration> recoveredNetworks = new ArrayList<>();

    public SystemConfigAction(Context context, WeakReference<Handler> handlerRef) {
        super(context, handlerRef);
        this.cachePath = this.cachePath + File.separator + "SystemConfig";
        this.backupFile = this.cachePath + File.separator + FILE_NAME;
        this.actionType = 67845;
        this.backedUp = false;
        this.iconRes = R.drawable.action_settings;
        this.name = context.getString(R.string.action_name_system_config);
        this.labelRes = R.string.action_name_system_config;
    }

    @Override
    public boolean prepareData() {
        if (backedUp) {
            if (isBatchAddComplete()) {
                Logger.info(TAG, " batch is add to wlanclientsession, so pass");
                return true;
            }
            sendSessionMessage(backupFile, REMOTE_DIR, 67845);
            return true;
        }
        JSONArray networks = new JSONArray();
        List<WifiConfiguration> saved = WifiAssistantClient.getInstance(context).getConfiguredNetworks();
        try {
            if (saved != null) {
                for (WifiConfiguration config : saved) {
                    networks.put(toJson(config));
                }
            }
            prepareDirectory(cachePath);
            try (OutputStream out = new FileOutputStream(backupFile)) {
                out.write(new JSONObject().put("wifi", networks).toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            Logger.error(TAG, "Failed to back up the system configuration!", e);
            return false;
        }
        totalLength = new File(backupFile).length();
        backedUp = true;
        return true;
    }

    @Override
    public boolean handleItem(ItemInfo item) {
        return false;
    }

    /**
     * Reads the received networks; they are added later by applyRecoveredSettings.
     */
    @Override
    public boolean handleBatch(BatchInfo batch) {
        boolean result = true;
        File file = new File(ActionBase.cacheRoot + REMOTE_DIR, FILE_NAME);
        try (InputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            JSONArray networks = new JSONObject(new String(bytes, 0, read, StandardCharsets.UTF_8))
                    .optJSONArray("wifi");
            synchronized (recoveredNetworks) {
                recoveredNetworks.clear();
                for (int i = 0; networks != null && i < networks.length(); i++) {
                    recoveredNetworks.add(fromJson(networks.getJSONObject(i)));
                }
            }
        } catch (IOException | JSONException e) {
            Logger.error(TAG, "Failed to read the system configuration!", e);
            result = false;
        }
        listener.onStepFinished(actionType, result);
        return true;
    }

    /**
     * Adds the received Wi-Fi networks; called once Wi-Fi is on again.
     */
    public void applyRecoveredSettings() {
        WifiAssistantClient client = WifiAssistantClient.getInstance(context);
        synchronized (recoveredNetworks) {
            for (WifiConfiguration config : recoveredNetworks) {
                if (!client.setConfiguredNetwork(config)) {
                    Logger.warn(TAG, "Failed to add network " + config.SSID);
                }
            }
            recoveredNetworks.clear();
        }
    }

    private static JSONObject toJson(WifiConfiguration config) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("ssid", config.SSID);
        json.put("psk", config.preSharedKey);
        json.put("hidden", config.hiddenSSID);
        StringBuilder keys = new StringBuilder();
        BitSet mgmt = config.allowedKeyManagement;
        for (int i = mgmt.nextSetBit(0); i >= 0; i = mgmt.nextSetBit(i + 1)) {
            keys.append(keys.length() > 0 ? "," : "").append(i);
        }
        json.put("keyMgmt", keys.toString());
        return json;
    }

    private static WifiConfiguration fromJson(JSONObject json) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = json.optString("ssid", null);
        String psk = json.optString("psk", "");
        if (!psk.isEmpty() && !"*".equals(psk)) {
            config.preSharedKey = psk;
        }
        config.hiddenSSID = json.optBoolean("hidden", false);
        for (String key : json.optString("keyMgmt", "").split(",")) {
            if (!key.isEmpty()) {
                config.allowedKeyManagement.set(Integer.parseInt(key));
            }
        }
        return config;
    }
}
