package com.fm.datamigration.sony.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.text.Editable;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import org.robolectric.RuntimeEnvironment;

import jp.co.sony.mc.mlc.flyme.helper.AssistantManagerService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The phone for ./start: Robolectric runs the app as a device would (the manifest's application,
 * the launcher activity, started services and activities), and this host part reads commands from
 * standard input. It also plays the device's own setup: brand, the helper package, Wi-Fi.
 * Options: --brand NAME (default Sony), --no-helper, --no-wifi, --no-write-sms, --peer ADDRESS,
 * --apps PKG,PKG (user apps installed, each with its APK file), --refuse-install PKG (the installer
 * refuses that package), --grant PERMISSION[,...] (turned on in the settings beforehand),
 * --icloud-server FOLDER (the iCloud stand-in server on loopback, serving the account in FOLDER),
 * --storage FOLDER (its files put on the phone's storage and in the media store), --safe-box FOLDER (a
 * folder of that storage whose files the file manager's safe box lists), --app-version NAME
 * (this phone's app has that older version, e.g. 3.70.13, so the update hand-off brings it the newer one).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp-mdpi", shadows = {HostContext.class, HostInstaller.class, HostWallpaper.class, HostWifi.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    static final String HELPER_PACKAGE = "jp.co.sony.mc.mlc.flyme.helper";
    static Phone current;

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    /** The intent of each activity that was started for a result, as its starter gave it. */
    private final Map<Activity, Intent> requests = new HashMap<>();
    private final Map<ServiceConnection, ComponentName> bindings = new HashMap<>();
    private final List<ComponentName> startedServices = new ArrayList<>();
    /** Each bindService's intent: Robolectric lists it among the started services as well. */
    private final List<Intent.FilterComparison> boundIntents = new ArrayList<>();
    private Application app;
    private ShadowApplication shadowApp;
    private String lastTop;
    private ShadowActivity.PermissionsRequest askedPermissions;
    private Activity askingActivity;
    /** The pending default SMS app request and the activity that asked. */
    private Intent roleRequest;
    private Activity roleAsker;
    private String lastSsid;

    public static void main(String[] args) {
        // The test runs in Robolectric's own class loader, so the options reach it as a property.
        System.setProperty("phone.options", String.join("\n", args));
        Result result = JUnitCore.runClasses(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The options main got (the app starts before run, so they are read where they are needed). */
    private static String[] options() {
        return System.getProperty("phone.options", "").split("\n");
    }

    private static boolean hasOption(String name) {
        for (String option : options()) {
            if (option.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static String option(String name, String fallback) {
        String[] options = options();
        for (int i = 0; i + 1 < options.length; i++) {
            if (options[i].equals(name)) {
                return options[i + 1];
            }
        }
        return fallback;
    }

    @Test
    public void run() throws Exception {
        current = this;
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false); // a phone calls it only when the service dies
        setUpDevice();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        startActivity(launch);
        follow();
        System.out.println("[phone] ready; commands: screen, tap ID, type ID TEXT, back, allow, deny, png FILE, wait MS,"
            + " broadcast ACTION, notifications, notification N, log [N], setting KEY [VALUE], wallpaper [COLOR],"
            + " files [FOLDER], query URI, insert URI COLUMN=VALUE;..., quit");

        LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = in.readLine()) != null) {
                    input.put(line);
                }
            } catch (Exception ignored) {
                // the end of input quits below
            }
            input.add("quit");
        }, "phone-input");
        reader.setDaemon(true);
        reader.start();

        while (true) {
            String line = input.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) {
                idle(50);
                continue;
            }
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("quit")) {
                break;
            }
            try {
                command(line);
            } catch (Exception | AssertionError e) {
                System.out.println("[phone] " + line + ": " + e);
                e.printStackTrace();
            }
            idle(50);
            System.out.flush();
        }
    }

    /** The device's own setup: what the host gives the phone, not the app. */
    private void setUpDevice() {
        // Frames come as the clock goes on, so an endless animation leaves the looper idle between them.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        String brand = option("--brand", "Sony");
        ShadowBuild.setBrand(brand);
        ShadowBuild.setManufacturer(brand);
        if (!hasOption("--no-helper")) {
            PackageInfo helper = new PackageInfo();
            helper.packageName = HELPER_PACKAGE;
            helper.applicationInfo = new android.content.pm.ApplicationInfo();
            helper.applicationInfo.packageName = HELPER_PACKAGE;
            helper.applicationInfo.sourceDir = "/system/priv-app/SonyHelper/SonyHelper.apk";
            helper.applicationInfo.publicSourceDir = helper.applicationInfo.sourceDir;
            helper.applicationInfo.flags = android.content.pm.ApplicationInfo.FLAG_SYSTEM; // a priv-app
            shadowOf(app.getPackageManager()).installPackage(helper);
            ComponentName service = new ComponentName(HELPER_PACKAGE, HELPER_PACKAGE + ".AssistantManagerService");
            AssistantManagerService assistant = Robolectric.buildService(AssistantManagerService.class).create().get();
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(service), service, assistant.onBind(new Intent()));
        }
        String[] apps = option("--apps", "").split(",");
        for (int i = 0; i < apps.length; i++) {
            if (!apps[i].isEmpty()) {
                String label = apps[i].substring(apps[i].lastIndexOf('.') + 1);
                File apk = new File(app.getDataDir().getParentFile(), "app/" + apps[i] + "/base.apk");
                try {
                    shadowOf(app.getPackageManager()).installPackage(HostInstaller.writeApk(apk, apps[i], label, i + 1));
                } catch (java.io.IOException e) {
                    System.out.println("[phone] could not install " + apps[i] + ": " + e);
                }
            }
        }
        HostInstaller.REFUSED.add(option("--refuse-install", ""));
        // this app's own APK file, which the update hand-off sends; --app-version NAME makes it older here
        PackageInfo self = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        self.versionName = option("--app-version", self.versionName);
        String[] version = self.versionName.split("\\.");
        self.versionCode = Integer.parseInt(version[0]) * 1000000 + Integer.parseInt(version[1]) * 1000
            + Integer.parseInt(version[2]);
        try {
            self.applicationInfo.sourceDir = HostInstaller.writeApk(new File(app.getDataDir().getParentFile(), "app/"
                + self.packageName + "/base.apk"), self.packageName, "Data Migration", self.versionCode,
                self.versionName, 4096).applicationInfo.sourceDir;
        } catch (java.io.IOException e) {
            System.out.println("[phone] could not write the app's APK: " + e);
        }
        WifiManager wifi = (WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE);
        wifi.setWifiEnabled(!hasOption("--no-wifi"));
        HostWifi.install(app);
        // The app's default process is named after its package, as a device's package manager names it
        // (Robolectric leaves it unset from API 28); WorkManager runs its works only in that process.
        app.getApplicationInfo().processName = app.getPackageName();
        // The system creates the app's content providers (WorkManager's start-up among them) as the
        // process starts, and serves the contacts provider.
        try {
            PackageInfo own = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
            for (android.content.pm.ProviderInfo provider : own.providers == null
                ? new android.content.pm.ProviderInfo[0] : own.providers) {
                Robolectric.setupContentProvider(
                    Class.forName(provider.name).asSubclass(android.content.ContentProvider.class), provider.authority);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            System.out.println("[phone] the app's providers: " + e);
        }
        Robolectric.setupContentProvider(provider.ContactsProvider.class, provider.ContactsProvider.AUTHORITY);
        Robolectric.setupContentProvider(provider.CallLogProvider.class, provider.CallLogProvider.AUTHORITY);
        Robolectric.setupContentProvider(provider.SmsProvider.class, provider.SmsProvider.AUTHORITY);
        String granted = option("--grant", null);
        if (granted != null) {
            shadowApp.grantPermissions(granted.split(","));
        }
        String icloudFolder = option("--icloud-server", null);
        if (icloudFolder != null) {
            try {
                String url = new cloudlogin.ICloudServer(new java.io.File(icloudFolder)).start(0);
                // The setting that the app's iCloud sign-in client reads.
                app.getSharedPreferences("icloud_server", android.content.Context.MODE_PRIVATE).edit()
                    .putString("base_url", url).commit();
                // The phone is online: its network reaches the internet.
                android.net.ConnectivityManager connectivity = app.getSystemService(android.net.ConnectivityManager.class);
                android.net.NetworkCapabilities capabilities =
                    org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
                shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
                shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
                System.out.println("[phone] iCloud stand-in server at " + url + " serving " + icloudFolder);
            } catch (java.io.IOException e) {
                System.out.println("[phone] no iCloud stand-in server: " + e);
            }
        }
        // the phone's built-in storage, as StorageManager lists it
        android.os.storage.StorageManager storage = app.getSystemService(android.os.storage.StorageManager.class);
        ((org.robolectric.shadows.ShadowStorageManager) org.robolectric.shadow.api.Shadow.extract(storage))
            .addStorageVolume(new org.robolectric.shadows.StorageVolumeBuilder("emulated", android.os.Environment
                .getExternalStorageDirectory(), "Internal storage", android.os.Process.myUserHandle(), "mounted")
                .setIsPrimary(true).setIsEmulated(true).build());
        String peer = option("--peer", null);
        if (peer != null) {
            // the address the app takes for the other phone (WlanHelper.getRouteIp)
            android.provider.Settings.Global.putString(app.getContentResolver(), "migration_peer_address", peer);
            // this phone's own address as the hotspot end, the one the other phone takes for it
            android.net.DhcpInfo dhcp = new android.net.DhcpInfo();
            String[] octets = peer.split("\\.");
            for (int i = octets.length - 1; i >= 0; i--) {
                dhcp.ipAddress = dhcp.ipAddress << 8 | Integer.parseInt(octets[i]);
            }
            shadowOf((WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
            // joining the hotspot phone's network, it gets the next address there, as from its DHCP
            HostWifi.joinedAddress = new android.net.DhcpInfo();
            HostWifi.joinedAddress.ipAddress = dhcp.ipAddress + (1 << 24);
        }
        if (!hasOption("--no-write-sms")) {
            // the user has turned on "write messages" for the app in the system settings
            shadowApp.grantPermissions("android.permission.WRITE_SMS");
        }
        HostVendorApps.install(app);
        String storageFolder = option("--storage", null);
        if (storageFolder != null) {
            try {
                HostData.storage(app, storageFolder);
            } catch (java.io.IOException e) {
                System.out.println("[phone] could not fill the storage: " + e);
            }
        }
        String safeBox = option("--safe-box", null);
        if (safeBox != null) {
            try {
                HostData.safeBox(safeBox);
            } catch (java.io.IOException e) {
                System.out.println("[phone] could not fill the safe box: " + e);
            }
        }
    }

    private void command(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "screen":
                printScreen();
                break;
            case "tap":
                if (words.length > 2 && !words[2].matches("\\d+")) { // a text of several words
                    words = new String[] {words[0], line.trim().split("\\s+", 2)[1]};
                }
                tap(find(words[1], words.length > 2 ? Integer.parseInt(words[2]) - 1 : 0));
                break;
            case "type":
                TextView field = (TextView) find(words[1], 0);
                String text = words.length > 2 ? words[2] : "";
                if (field.getText() instanceof Editable) {
                    // as a keyboard types over the whole text: the field's own spans stay
                    ((Editable) field.getText()).replace(0, field.length(), text);
                } else {
                    field.setText(text);
                }
                break;
            case "back":
                back();
                break;
            case "png":
                screenshot(words[1]);
                System.out.println("[phone] wrote " + words[1]);
                break;
            case "allow":
            case "deny":
                answerPermissions(words[0].equals("allow"));
                break;
            case "wait":
                for (long left = Long.parseLong(words[1]); left > 0; left -= 50) {
                    Thread.sleep(50);
                    idle(50);
                }
                break;
            case "broadcast":
                broadcast(new Intent(words[1]));
                break;
            case "notifications":
                printNotifications();
                break;
            case "notification":
                tapNotification(Integer.parseInt(words[1]));
                break;
            case "log":
                List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
                int count = words.length > 1 ? Integer.parseInt(words[1]) : 40;
                for (ShadowLog.LogItem item : logs.subList(Math.max(0, logs.size() - count), logs.size())) {
                    System.out.println("  " + "VDIWEA".charAt(Math.max(0, item.type - 2)) + "/" + item.tag + ": " + item.msg
                        + (item.throwable != null ? " " + item.throwable : ""));
                }
                break;
            default:
                if (!HostVendorApps.command(app, words) && !HostData.command(app, words)) {
                    System.out.println("[phone] unknown command: " + words[0]);
                }
        }
    }

    /** The user's answer to the system's permission prompt. */
    private void answerPermissions(boolean allow) {
        if (askedPermissions == null || askingActivity != top()) {
            throw new IllegalStateException("no permission prompt");
        }
        String[] permissions = askedPermissions.requestedPermissions;
        int[] results = new int[permissions.length];
        if (allow) {
            shadowApp.grantPermissions(permissions);
        } else {
            shadowApp.denyPermissions(permissions);
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        Intent answer = new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(askingActivity).internalCallDispatchActivityResult(
            "@android:requestPermissions:", askedPermissions.requestCode, Activity.RESULT_OK, answer);
    }

    /**
     * The system or another app sends the action, as the setup wizard sends com.meizu.setup.END. The app's
     * receivers that it disabled get nothing, as on a device (Robolectric would still call them).
     */
    private void broadcast(Intent intent) {
        PackageManager pm = app.getPackageManager();
        for (ResolveInfo info : pm.queryBroadcastReceivers(intent, PackageManager.MATCH_DISABLED_COMPONENTS)) {
            ComponentName name = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            if (pm.getComponentEnabledSetting(name) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                System.out.println("[phone] " + name.getShortClassName() + " is disabled: it does not receive "
                    + intent.getAction());
                return;
            }
        }
        app.sendBroadcast(intent);
    }

    /** The posted notifications, numbered for the notification command. */
    private void printNotifications() {
        List<Notification> posted = notificationManager().getAllNotifications();
        System.out.println("== notifications: " + posted.size());
        for (int i = 0; i < posted.size(); i++) {
            Notification n = posted.get(i);
            System.out.println("  " + (i + 1) + ". \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
                + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"" + (n.contentIntent != null ? " (tap)" : ""));
        }
    }

    /** The user taps the N-th posted notification: its content intent is sent, auto-cancel removes it. */
    private void tapNotification(int number) throws Exception {
        ShadowNotificationManager manager = notificationManager();
        Notification n = manager.getAllNotifications().get(number - 1);
        if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            NotificationManager system = (NotificationManager) app.getSystemService(
                android.content.Context.NOTIFICATION_SERVICE);
            for (StatusBarNotification posted : system.getActiveNotifications()) {
                if (posted.getNotification() == n) {
                    system.cancel(posted.getTag(), posted.getId());
                }
            }
        }
        n.contentIntent.send();
    }

    private ShadowNotificationManager notificationManager() {
        return shadowOf((NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE));
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        answerSmsRole();
        follow();
    }

    /** The user agrees to the default SMS app prompt of an earlier step: the package becomes the default. */
    private void answerSmsRole() {
        if (roleRequest != null) {
            org.robolectric.shadows.ShadowTelephony.ShadowSms.setDefaultSmsPackage(roleRequest.getStringExtra(
                android.provider.Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
            shadowOf(roleAsker).receiveResult(roleRequest, Activity.RESULT_OK, null);
            roleRequest = null;
        }
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Carries out what the app asked of the system since the last step: services, activities, finishes. */
    private void follow() {
        for (int round = 0; round < 10; round++) {
            boolean changed = false;
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                // a binding is no start: the service ends with its last binding
                if (!boundIntents.remove(new Intent.FilterComparison(intent))) {
                    startService(intent);
                    changed = true;
                }
            }
            while ((intent = shadowApp.getNextStoppedService()) != null) {
                ComponentName name = resolveService(intent);
                startedServices.remove(name);
                if (!bindings.containsValue(name) && services.containsKey(name)) {
                    services.remove(name).destroy();
                }
            }
            Activity top = top();
            // Robolectric keeps each start in two lists (plain and for-result): take it from both at once.
            Intent started = shadowApp.getNextStartedActivity();
            ShadowActivity.IntentForResult next = started != null && top != null
                ? shadowOf(top).getNextStartedActivityForResult() : null;
            if (started != null) {
                Activity opened = startActivity(new Intent(started));
                if (opened != null && next != null && next.requestCode >= 0) {
                    requests.put(opened, started);
                }
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = stack.get(i);
                if (controller.get().isFinishing()) {
                    finishActivity(i);
                    changed = true;
                }
            }
            if (!changed) {
                break;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        announceNetwork();
        Activity top = top();
        ShadowActivity.PermissionsRequest asked = top == null ? null : shadowOf(top).getLastRequestedPermission();
        if (asked != null && (asked != askedPermissions || top != askingActivity)) {
            askedPermissions = asked;
            askingActivity = top;
            System.out.println("[phone] the app asks for " + String.join(", ", asked.requestedPermissions)
                + ": answer allow or deny");
        }
        String name = top == null ? "(home screen)" : top.getClass().getSimpleName();
        if (!name.equals(lastTop)) {
            lastTop = name;
            System.out.println("[phone] now on " + name);
        }
    }

    /** As the system does, tells the apps when the phone joined another Wi-Fi network. */
    @SuppressWarnings("deprecation")
    private void announceNetwork() {
        WifiManager wifi = (WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE);
        String ssid = wifi.getConnectionInfo() == null ? null : wifi.getConnectionInfo().getSSID();
        if (ssid == null || ssid.equals(lastSsid)) {
            return;
        }
        boolean first = lastSsid == null;
        lastSsid = ssid;
        android.net.ConnectivityManager connectivity = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (!first && info != null) {
            app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(android.net.ConnectivityManager.EXTRA_NETWORK_INFO, info));
        }
    }

    private ComponentName resolveService(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private void startService(Intent intent) {
        ComponentName name = resolveService(intent);
        ServiceController<? extends Service> controller = createService(name, intent);
        if (controller != null) {
            startedServices.add(name);
            controller.withIntent(intent).startCommand(0, 1);
        }
    }

    /** The app's own service for the intent, created on first use, its binder handed to bindService. */
    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> createService(ComponentName name, Intent intent) {
        if (name == null || !name.getPackageName().equals(app.getPackageName())) {
            return null;
        }
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name.getClassName());
                controller = Robolectric.buildService(type, intent).create();
            } catch (ClassNotFoundException e) {
                System.out.println("[phone] no class for service " + name);
                return null;
            }
            services.put(name, controller);
        }
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
            intent, name, controller.get().onBind(intent));
        return controller;
    }

    void bindingService(Intent intent, ServiceConnection connection) {
        if (onMain(() -> bindingService(intent, connection))) {
            return;
        }
        boundIntents.add(new Intent.FilterComparison(intent));
        ComponentName name = resolveService(intent);
        if (createService(name, intent) != null) {
            bindings.put(connection, name);
        }
    }

    void unboundService(ServiceConnection connection) {
        if (onMain(() -> unboundService(connection))) {
            return;
        }
        ComponentName name = bindings.remove(connection);
        if (name != null && !bindings.containsValue(name) && !startedServices.contains(name)) {
            services.remove(name).destroy();
        }
    }

    /**
     * Called off the main thread (a worker binding its service), runs the step on the main thread,
     * where Android runs services, and waits for it; returns false when already on the main thread.
     */
    private boolean onMain(Runnable step) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return false;
        }
        java.util.concurrent.FutureTask<Void> task = new java.util.concurrent.FutureTask<>(step, null);
        new android.os.Handler(Looper.getMainLooper()).post(task);
        try {
            task.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            System.out.println("[phone] service step: " + e);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private Activity startActivity(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        ActivityInfo activity = info == null ? null : info.activityInfo;
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return null; // the prompt: answered with allow or deny
        }
        if (android.provider.Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT.equals(intent.getAction())) {
            // the system's "change SMS app?" prompt: the user agrees, in the next step
            roleRequest = intent;
            roleAsker = top();
            System.out.println("[phone] the app asks to make " + intent.getStringExtra(
                android.provider.Telephony.Sms.Intents.EXTRA_PACKAGE_NAME) + " the default SMS app: the user agrees");
            return null;
        }
        if (activity == null || !activity.packageName.equals(app.getPackageName())) {
            System.out.println("[phone] the system would open: " + intent);
            return null;
        }
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(activity.name);
        } catch (ClassNotFoundException e) {
            System.out.println("[phone] no class for activity " + activity.name);
            return null;
        }
        intent.setComponent(new ComponentName(activity.packageName, activity.name));
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass() == type) {
                    while (stack.size() > i + 1) {
                        stack.get(stack.size() - 1).get().finish();
                        finishActivity(stack.size() - 1);
                    }
                    stack.get(i).newIntent(intent).resume();
                    return stack.get(i).get();
                }
            }
        }
        Activity top = top();
        if (top != null) {
            stack.get(stack.size() - 1).pause().stop();
        }
        stack.add(Robolectric.buildActivity(type, intent).setup());
        return top();
    }

    private void finishActivity(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        Activity finished = controller.get();
        boolean wasTop = index == stack.size();
        controller.pause().stop().destroy();
        if (wasTop && !stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            Intent request = requests.remove(finished);
            if (request != null) {
                ShadowActivity result = shadowOf(finished);
                shadowOf(below.get()).receiveResult(request, result.getResultCode(), result.getResultIntent());
            }
            below.restart().resume();
        }
    }

    private List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                shown.add(dialog);
            }
        }
        return shown;
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = dialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            roots.add(dialogs.get(i).getWindow().getDecorView());
        }
        if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        return roots;
    }

    private String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /** Matches that find passes over first ("tap ID N" taps the N-th). */
    private int skip;

    /**
     * A shown view whose id name is the given word or, failing that, whose text is the given words:
     * the one after the given number of such views that screen prints, in its order.
     */
    private View find(String key, int index) {
        for (View root : roots()) {
            skip = index;
            View found = find(root, key, true);
            if (found == null) {
                skip = index;
                found = find(root, key, false);
            }
            if (found != null) {
                return found;
            }
        }
        throw new IllegalArgumentException("no shown view " + key);
    }

    private View find(View view, String key, boolean byId) {
        if (!view.isShown()) {
            return null;
        }
        if (byId ? key.equals(idName(view)) && printed(view)
            : view instanceof TextView && key.equalsIgnoreCase(String.valueOf(((TextView) view).getText()).trim())) {
            if (skip-- == 0) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), key, byId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void tap(View view) {
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof AdapterView && !child.hasOnClickListeners()) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
            if (child.isClickable()) {
                child.performClick();
                return;
            }
        }
        view.performClick();
    }

    private void back() {
        List<Dialog> dialogs = dialogs();
        if (!dialogs.isEmpty()) {
            dialogs.get(dialogs.size() - 1).onBackPressed();
        } else if (top() instanceof ComponentActivity) {
            ((ComponentActivity) top()).getOnBackPressedDispatcher().onBackPressed();
        } else if (top() != null) {
            top().onBackPressed();
        }
    }

    private void printScreen() {
        Activity top = top();
        System.out.println("== " + (top == null ? "(home screen)" : top.getClass().getSimpleName()
            + (top.getTitle() != null ? " \"" + top.getTitle() + "\"" : "")));
        if (top != null) {
            print(top.getWindow().getDecorView(), "  ");
        }
        for (Dialog dialog : dialogs()) {
            System.out.println("-- dialog");
            print(dialog.getWindow().getDecorView(), "  ");
        }
    }

    private static CharSequence shownText(View view) {
        return view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
    }

    /** Whether screen lists the view: one with text, or with an id name that is tappable or no group. */
    private boolean printed(View view) {
        CharSequence text = shownText(view);
        return text != null && text.length() > 0
            || idName(view) != null && (view.isClickable() || !(view instanceof ViewGroup));
    }

    private void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        String id = idName(view);
        CharSequence text = shownText(view);
        boolean hasText = text != null && text.length() > 0;
        if (printed(view)) {
            System.out.println(indent + (id != null ? "[" + id + "] " : "") + view.getClass().getSimpleName()
                + (hasText ? " \"" + text.toString().replace("\n", "\\n") + "\"" : "")
                + (view.isClickable() ? " (tap)" : "") + (!view.isEnabled() ? " (off)" : "")
                + (view instanceof Checkable && ((Checkable) view).isChecked() ? " (checked)" : ""));
        }
        if (view instanceof WebView) {
            System.out.println(indent + "  page " + pageText(shadowOf((WebView) view).getLastLoadedUrl()));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }

    /** A web view's address and, for a page of the app's assets, its text without the markup. */
    private String pageText(String url) {
        String prefix = "file:///android_asset/";
        if (url == null || !url.startsWith(prefix)) {
            return String.valueOf(url);
        }
        try (java.io.InputStream in = app.getAssets().open(url.substring(prefix.length()))) {
            String html = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            return url + ": \"" + html.replaceAll("(?s)<head>.*</head>", "").replaceAll("<[^>]*>", " ")
                .replaceAll("\\s+", " ").trim() + "\"";
        } catch (java.io.IOException e) {
            return url + " (not found)";
        }
    }

    /** The window as a device draws it, each view into a canvas of its own size; dialogs drawn over it. */
    private void screenshot(String file) throws Exception {
        View root = top() != null ? top().getWindow().getDecorView() : null;
        int width = root != null && root.getWidth() > 0 ? root.getWidth() : 360;
        int height = root != null && root.getHeight() > 0 ? root.getHeight() : 640;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        if (root != null && root.getWidth() > 0) {
            // A state change's drawable animation (a check box clearing its mark) does not advance
            // here; it is drawn at its end, as a device shows it once the animation is over.
            root.jumpDrawablesToCurrentState();
            PixelCopy.request(top().getWindow(), bitmap, result -> {
                if (result != PixelCopy.SUCCESS) {
                    System.out.println("[phone] png: the window could not be copied (" + result + ")");
                }
            }, new Handler(Looper.getMainLooper()));
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (Dialog dialog : dialogs()) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawARGB(128, 0, 0, 0);
            canvas.save();
            canvas.translate((width - window.getWidth()) / 2f, (height - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
