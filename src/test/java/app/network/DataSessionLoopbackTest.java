package app.network;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import app.hotspot.WifiAssistantClient;
import app.migration.task.TransferTask;

import com.fm.datamigration.sony.data.ActionBase;
import com.fm.datamigration.sony.data.MigrationData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * One document goes through both ends of the data session over loopback: the old phone's
 * WlanShareSession sends its queued batch to the data port, the new phone's SocketSessionThread
 * stores it under the same folder, with the same bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSessionLoopbackTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void oneFileCrossesWithItsBytes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Global.putString(context.getContentResolver(), "migration_peer_address", "127.0.0.1");
        Handler handler = new Handler(Looper.getMainLooper());
        MigrationData data = MigrationData.getInstance(context);
        data.setHandler(new WeakReference<>(handler));
        data.reset();
        data.switchActionList(1);
        ActionBase documents = data.findActionByType(524);
        for (ActionBase action : data.getActionList()) {
            action.setSelected(action == documents);
        }
        File root = tmp.newFolder("new-phone");
        ActionBase.cacheRoot = root.getPath();

        byte[] content = new byte[200000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 13);
        }
        File file = new File(tmp.newFolder("old-phone"), "plan.pdf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        TransferTask tasks = TransferTask.getInstance(context);
        tasks.reset();
        tasks.setMigrationData(data);
        tasks.updateTask(new TransferTask.SessionItem(file.getPath(), "/Documents/Work", 134145, false));
        documents.setBatchAddComplete(true);

        try (ServerSocket server = new ServerSocket()) {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 48004));
            WlanShareSession sender = new WlanShareSession(context, new WeakReference<>(handler), null);
            sender.start();
            Socket accepted = server.accept();
            SocketSessionThread receiver = new SocketSessionThread(context, accepted, new WeakReference<>(handler), null);
            receiver.start();
            sender.join(20000);
            receiver.join(20000);
            // the session would go on waiting for the listed actions' batches: let it go
            sender.cancel();
        }

        assertArrayEquals(content, Files.readAllBytes(new File(root, "Documents/Work/plan.pdf").toPath()));
        // reset() bound the helper client (AppAction); let it go quietly for the next test class
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        WifiAssistantClient.getInstance(context).unbind(context);
    }
}
