package app.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import installer.FlymeInstallerService;
import pm.PackageDeleteObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * An uninstall that the installer service cannot take answers with a failure instead of blocking.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDataFilesTest {
    private static final ComponentName INSTALLER =
            new ComponentName("com.android.packageinstaller", "com.meizu.FlymeInstallerService");

    private static int deleteBlocking(Application app) throws Exception {
        AppDataFiles.PackageInstallerHelper helper = new AppDataFiles.PackageInstallerHelper(app);
        FutureTask<Integer> task = new FutureTask<>(() -> helper.deletePackageBlocking("com.example.notes"));
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        long deadline = System.currentTimeMillis() + 5000;
        while (!task.isDone() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return task.get(0, TimeUnit.MILLISECONDS);
    }

    @Test
    public void installerThatCannotBeBoundFailsTheDelete() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(INSTALLER);
        assertEquals(-1, deleteBlocking(app));
    }

    @Test
    public void installerThatThrowsFailsTheDelete() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(INSTALLER),
                INSTALLER, new FlymeInstallerService.Stub() {
                    @Override
                    public void deletePackage(String packageName, PackageDeleteObserver observer, int flags,
                            int userId) throws android.os.RemoteException {
                        throw new android.os.RemoteException("installer died");
                    }
                });
        assertEquals(-1, deleteBlocking(app));
    }
}
