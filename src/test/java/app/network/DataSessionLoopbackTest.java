package app.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import app.hotspot.WifiAssistantClient;
import app.migration.io.MigrationOutput;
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
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * One document goes through both ends of the data session over loopback: the old phone's
 * WlanShareSession sends its queued batch to the data port, the new phone's SocketSessionThread
 * stores it under the same folder, with the same bytes. A folder file cut off by a dropped link
 * fails the tar stream, and a collected handler leaves the read timeout unset.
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
            File received = new File(root, "Documents/Work/plan.pdf");
            for (int i = 0; i < 200 && received.length() < content.length; i++) {
                Thread.sleep(100);
            }
            // the session would wait for more batches: stop it, so no later test's batch goes to it
            sender.cancel();
            sender.join(5000);
            receiver.join(5000);
        }

        assertArrayEquals(content, Files.readAllBytes(new File(root, "Documents/Work/plan.pdf").toPath()));
        // reset() bound the helper client (AppAction); let it go quietly for the next test class
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        WifiAssistantClient.getInstance(context).unbind(context);
    }

    @Test
    public void aFolderFileCutOffByTheLinkFailsTheTarStream() throws Exception {
        File file = tmp.newFile("song.mp3");
        Files.write(file.toPath(), new byte[2000]);
        OutputStream link = new OutputStream() {
            private int written;

            @Override
            public void write(int b) throws IOException {
                if (++written > 600) {
                    throw new IOException("link lost");
                }
            }
        };
        assertThrows(IOException.class, () -> new FileTarWriter().tarEntry("/", new MigrationOutput(link), file, bytes -> { }, 1));
    }

    @Test
    public void readTimeoutWithACollectedHandlerIsSkipped() {
        WlanShareSession session = new WlanShareSession(RuntimeEnvironment.getApplication(), new WeakReference<Handler>(null), null);
        session.sendReadTimeoutMessage(20000L);
        session.cancelReadTimeout();
    }
}
