package com.fm.datamigration.sony.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The phone's package installer, which Robolectric lacks: a committed session's APK is read and
 * its package installed (or refused, for the packages in {@link #REFUSED}), and the session's
 * status receiver gets the status, session id and package name, as the system sends them. An APK
 * here is a zip with a one-line AndroidManifest.xml (package, versionCode, versionName, label).
 */
@Implements(value = PackageInstaller.Session.class, isInAndroidSdk = false)
public class HostInstaller extends ShadowPackageInstaller.ShadowSession {
    /** Packages whose install this phone refuses. */
    public static final Set<String> REFUSED = new HashSet<>();
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private File staged;

    /** Writes a small APK for the package and returns its PackageInfo, as a user app at that path. */
    public static PackageInfo writeApk(File apk, String pkg, String label, int versionCode) throws IOException {
        return writeApk(apk, pkg, label, versionCode, "1." + versionCode, 4096 * versionCode);
    }

    /** Writes a small APK with that version name and a dex of dexSize bytes. */
    static PackageInfo writeApk(File apk, String pkg, String label, int versionCode, String versionName, int dexSize)
            throws IOException {
        apk.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("<manifest package=\"" + pkg + "\" versionCode=\"" + versionCode + "\" versionName=\""
                + versionName + "\" label=\"" + label + "\"/>\n").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[dexSize]);
        }
        return readApk(apk);
    }

    /** The package an APK holds, installed at its path, or null when it is none. */
    static PackageInfo readApk(File apk) {
        String manifest;
        try (ZipFile zip = new ZipFile(apk)) {
            ZipEntry entry = zip.getEntry("AndroidManifest.xml");
            if (entry == null) {
                return null;
            }
            manifest = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
        PackageInfo info = new PackageInfo();
        info.applicationInfo = new ApplicationInfo();
        Matcher m = ATTRIBUTE.matcher(manifest);
        while (m.find()) {
            switch (m.group(1)) {
                case "package": info.packageName = m.group(2); break;
                case "versionCode": info.versionCode = Integer.parseInt(m.group(2)); break;
                case "versionName": info.versionName = m.group(2); break;
                case "label": info.applicationInfo.nonLocalizedLabel = m.group(2); break;
                default: break;
            }
        }
        if (info.packageName == null) {
            return null;
        }
        Application app = RuntimeEnvironment.getApplication();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        info.applicationInfo.dataDir = new File(app.getDataDir().getParentFile(), info.packageName).getAbsolutePath();
        return info;
    }

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
        staged = File.createTempFile("session", ".apk");
        return new FileOutputStream(staged);
    }

    @Implementation
    @Override
    protected void fsync(OutputStream out) {
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        int sessionId = ReflectionHelpers.getField(this, "sessionId");
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = staged == null ? null : readApk(staged);
        int status = PackageInstaller.STATUS_FAILURE_INVALID;
        if (info != null && REFUSED.contains(info.packageName)) {
            status = PackageInstaller.STATUS_FAILURE;
        } else if (info != null) {
            File installed = new File(app.getDataDir().getParentFile(), "app/" + info.packageName + "/base.apk");
            installed.getParentFile().mkdirs();
            staged.renameTo(installed);
            info = readApk(installed);
            PackageInfo current = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(info.packageName);
            if (current != null && current.packageName.equals(app.getPackageName())) {
                // an update of the running app keeps its components: only the version changes
                current.versionCode = info.versionCode;
                current.versionName = info.versionName;
            } else {
                shadowOf(app.getPackageManager()).installPackage(info);
            }
            status = PackageInstaller.STATUS_SUCCESS;
        }
        System.out.println("[phone] install " + (info == null ? "?" : info.packageName) + ": "
            + (status == PackageInstaller.STATUS_SUCCESS ? "installed" : "refused"));
        Intent result = new Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
            .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, info == null ? null : info.packageName);
        try {
            statusReceiver.sendIntent(app, 0, result, null, null);
        } catch (IntentSender.SendIntentException e) {
            System.out.println("[phone] install result not delivered: " + e);
        }
    }
}
