package app.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.migration.io.MigrationItem;
import app.migration.io.MigrationOutput;
import app.migration.task.ItemInfo;

import com.fm.datamigration.sony.data.ActionBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The receiving data session over loopback: an item header chained to its batch and session
 * headers gets 192, the raw bytes land in the storage root under the item's folder, a folder item
 * comes as a tar stream, and the share finish header is answered with 8; a name leading out of
 * the storage root is refused with 202.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketSessionThreadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<Message> posted = new ArrayList<>();

    private static WlanMessage itemHeader(String name, long length, String mime, String folder, WlanMessage parent) {
        WlanMessage header = new WlanMessage();
        header.put(2049, name);
        header.put(1537, length);
        header.put(1281, 1600000000000L);
        header.put(2053, mime);
        header.put(2052, folder);
        header.put(775, 134145);
        header.put(776, 3);
        header.put(772, 1);
        header.put(2305, parent);
        return header;
    }

    @Test
    public void receivesFilesAndFolders() throws Exception {
        File root = tmp.newFolder("storage");
        ActionBase.cacheRoot = root.getPath();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Message copy = Message.obtain();
                copy.copyFrom(msg);
                posted.add(copy);
            }
        };

        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        Socket accepted = server.accept();
        SocketSessionThread session = new SocketSessionThread(RuntimeEnvironment.getApplication(),
                accepted, new WeakReference<>(handler), null);
        session.start();

        OutputStream out = client.getOutputStream();
        InputStream in = client.getInputStream();

        // A plain file, announced with its batch and session headers chained below it.
        byte[] content = new byte[70000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 7);
        }
        WlanMessage sessionStart = new WlanMessage();
        sessionStart.put(776, 4);
        sessionStart.put(775, 524);
        sessionStart.put(1537, 2L);
        sessionStart.put(772, 1);
        WlanMessage batch = new WlanMessage();
        batch.put(776, 1);
        batch.put(775, 134145);
        batch.put(2052, "/Documents/work");
        batch.put(1537, 2L);
        batch.put(772, 1);
        batch.put(2305, sessionStart);
        WlanMessage reply = WlanHelper.sendAndReceive(out, in,
                itemHeader("report.pdf", content.length, "application/pdf", "/Documents/work", batch));
        assertEquals(3, reply.get(776));
        assertEquals(192, reply.get(773));
        out.write(content);
        out.flush();

        // A folder as a tar stream up to the migration EOF entry.
        File src = tmp.newFolder("photos");
        new File(src, "2023").mkdirs();
        byte[] photo = "not really a jpeg".getBytes("UTF-8");
        try (FileOutputStream f = new FileOutputStream(new File(src, "2023/a.jpg"))) {
            f.write(photo);
        }
        reply = WlanHelper.sendAndReceive(out, in,
                itemHeader("photos", photo.length, ItemInfo.FOLDER_MIME, "/DCIM", null));
        assertEquals(192, reply.get(773));
        MigrationOutput tar = new MigrationOutput(out);
        tar.putEntry(new MigrationItem(new File(src, "2023/a.jpg"), "/2023/a.jpg"));
        tar.write(photo);
        File eof = tmp.newFolder(".MigrationEOF");
        tar.putEntry(new MigrationItem(eof, ".MigrationEOF/"));
        tar.flush();

        // The same file again is already there.
        reply = WlanHelper.sendAndReceive(out, in,
                itemHeader("report.pdf", content.length, "application/pdf", "/Documents/work", null));
        assertEquals(201, reply.get(773));

        WlanMessage finish = new WlanMessage();
        finish.put(776, 8);
        finish.put(772, 1);
        reply = WlanHelper.sendAndReceive(out, in, finish);
        assertEquals(8, reply.get(776));

        session.join(10000);
        client.close();
        server.close();
        ShadowLooper.idleMainLooper();

        assertArrayEquals(content, Files.readAllBytes(new File(root, "Documents/work/report.pdf").toPath()));
        assertArrayEquals(photo, Files.readAllBytes(new File(root, "DCIM/2023/a.jpg").toPath()));
        List<Integer> whats = new ArrayList<>();
        for (Message m : posted) {
            whats.add(m.what);
        }
        assertTrue(whats.toString(), whats.contains(18) && whats.contains(10) && whats.contains(8));
        Message last = posted.get(posted.size() - 1);
        assertEquals(21, last.what);
        assertEquals(200, last.arg1);
    }

    @Test
    public void refusesNamesLeadingOutOfTheStorage() throws Exception {
        File root = tmp.newFolder("storage");
        ActionBase.cacheRoot = root.getPath();
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        new SocketSessionThread(RuntimeEnvironment.getApplication(), server.accept(),
                new WeakReference<>(new Handler(Looper.getMainLooper())), null).start();

        WlanMessage reply = WlanHelper.sendAndReceive(client.getOutputStream(), client.getInputStream(),
                itemHeader("../../../a.jpg", 3, "image/jpeg", "/DCIM/Camera", null));
        client.close();
        server.close();
        assertEquals(202, reply.get(773));
        assertFalse(new File(root.getParentFile(), "a.jpg").exists());
    }
}
