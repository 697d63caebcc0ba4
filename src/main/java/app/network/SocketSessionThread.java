package app.network;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import app.migration.io.MigrationItem;
import app.migration.io.MigrationReader;
import app.migration.task.BatchInfo;
import app.migration.task.ItemInfo;
import app.util.Logger;
import app.util.TarGenerator;

import com.fm.datamigration.sony.data.ActionBase;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Receiving end of the data connection (port 48004), the counterpart of WlanShareSession. For
 * each frame it unwinds the chained headers (key 2305) oldest first, then answers the newest one:
 * an item header gets 192 (send the content), 201 (already here) or 494 (no room); the content
 * that follows is exactly the item's length of raw bytes, or a tar stream up to the migration EOF
 * entry for a folder. The share finish header (8) is answered with 8 and ends the session.
 */
class SocketSessionThread extends BaseSessionThread {
    private static final String TAG = "SocketSession";
    private static final int CHUNK = 64 * 1024;

    private final Context context;
    private final ShareListener listener;
    private BatchInfo currentBatch;
    private final byte[] chunk = new byte[CHUNK];

    SocketSessionThread(Context context, Socket socket, WeakReference<Handler> handler, ShareListener listener) {
        super(context, handler);
        this.context = context;
        this.socket = socket;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            inputStream = new BufferedInputStream(socket.getInputStream(), CHUNK);
            outputStream = socket.getOutputStream();
        } catch (IOException e) {
            Logger.error(TAG, "Socket streams unavailable", e);
            closeSocket();
            return;
        }
        sendMessage(18, -1, -1, null);

        while (!interrupted) {
            WlanMessage message = WlanHelper.readResponse(inputStream);
            if (message == null || Integer.valueOf(19).equals(message.get(776))) {
                Logger.info(TAG, "The link is lost: " + message);
                if (!ItemInfo.isFailure(status)) {
                    status = 481;
                }
                break;
            }
            // The chain is newest first; the older headers are handled before the newest one.
            List<WlanMessage> chain = new ArrayList<>();
            for (WlanMessage m = message; m != null; m = (WlanMessage) m.get(2305)) {
                chain.add(m);
            }
            for (int i = chain.size() - 1; i > 0; i--) {
                handleHeader(chain.get(i));
            }
            if (!answer(message)) {
                break;
            }
        }

        sendMessage(21, status, -1, null);
        closeSocket();
    }

    private static int op(WlanMessage message) {
        Object op = message.get(776);
        return op instanceof Integer ? (Integer) op : -1;
    }

    /** A header that needs no answer of its own (session, batch). */
    private void handleHeader(WlanMessage header) {
        int op = op(header);
        switch (op) {
            case 4: { // session start
                ActionBase action = findAction(header);
                Logger.info(TAG, "Session start " + action);
                if (action != null) {
                    sendMessage(12, -1, -1, action);
                }
                break;
            }
            case 1: { // batch info
                Object type = header.get(775);
                BatchInfo batch = new BatchInfo(type instanceof Integer ? (Integer) type : 0,
                        (String) header.get(2052));
                batch.path = batch.dataType;
                Object items = header.get(1537);
                Object size = header.get(1538);
                batch.totalItems = items instanceof Long ? (Long) items : 0;
                batch.totalSize = size instanceof Long ? (Long) size : -1;
                Object unit = header.get(778);
                batch.mode = unit instanceof Integer ? (Integer) unit : 0;
                batch.status = 1;
                database.updateBatch(batch);
                currentBatch = batch;
                sendMessage(10, -1, -1, batch);
                break;
            }
            case 2: { // batch finish
                if (currentBatch != null) {
                    currentBatch.status = 2;
                    currentBatch.state = ItemInfo.isFailure(status) ? 3 : 2;
                    sendMessage(11, -1, -1, currentBatch);
                    currentBatch = null;
                }
                break;
            }
            case 6: { // session finish
                ActionBase action = findAction(header);
                Logger.info(TAG, "Session finish " + action);
                if (action != null) {
                    sendMessage(13, -1, -1, action);
                }
                break;
            }
            default:
                Logger.info(TAG, "Unhandled header " + header);
        }
    }

    private ActionBase findAction(WlanMessage header) {
        Object type = header.get(775);
        if (!(type instanceof Integer)) {
            return null;
        }
        return database.findActionByTypeCode((Integer) type);
    }

    /** Answers the newest header; false ends the session. */
    private boolean answer(WlanMessage message) {
        int op = op(message);
        if (op == 8) {
            Logger.info(TAG, "Share finished.");
            reply(8, status);
            return false;
        }
        if (op != 3) {
            handleHeader(message);
            return reply(3, 200);
        }
        return receiveItem(message);
    }

    private boolean reply(int op, int itemStatus) {
        WlanMessage reply = new WlanMessage();
        reply.put(776, op);
        reply.put(773, itemStatus);
        reply.put(772, 3);
        if (!WlanHelper.sendMessage(outputStream, reply)) {
            if (!ItemInfo.isFailure(status)) {
                status = 481;
            }
            return false;
        }
        return true;
    }

    private File storageRoot() {
        String root = ActionBase.cacheRoot;
        return root != null ? new File(root) : Environment.getExternalStorageDirectory();
    }

    /** The destination inside root, or null when the names would lead outside it. */
    private static File resolve(File root, String folder, String name) {
        try {
            String base = root.getCanonicalPath();
            File target = new File(root, (folder != null ? folder : "") + File.separator + name);
            String path = target.getCanonicalPath();
            if (path.equals(base) || !path.startsWith(base + File.separator)) {
                return null;
            }
            return new File(path);
        } catch (IOException e) {
            return null;
        }
    }

    private boolean receiveItem(WlanMessage header) {
        ItemInfo item = new ItemInfo();
        item.fileName = (String) header.get(2049);
        Object length = header.get(1537);
        item.totalBytes = length instanceof Long ? (Long) length : 0;
        Object modified = header.get(1281);
        item.lastModified = modified instanceof Long ? (Long) modified : 0;
        item.mimeType = (String) header.get(2053);
        item.dataType = (String) header.get(2052);
        item.folder = item.dataType;
        Object type = header.get(775);
        item.itemType = type instanceof Integer ? (Integer) type : 0;
        item.actionType = item.itemType;
        boolean folder = ItemInfo.isFolderType(item.mimeType);

        File root = storageRoot();
        // a folder's contents land in the remote folder itself, as its senders name it (settings, app data)
        File target = item.fileName != null ? resolve(root, item.folder, folder ? "" : item.fileName) : null;
        if (target == null) {
            Logger.warn(TAG, "Item ignored, bad name: " + item);
            return reply(3, 202);
        }
        item.filePath = target.getPath();
        item.hint = target.getPath();

        if (!folder && target.isFile() && target.length() == item.totalBytes) {
            item.status = 201;
            item.sentBytes = item.totalBytes;
            sendMessage(8, -1, -1, item);
            return reply(3, 201);
        }
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        if (root.getUsableSpace() < item.totalBytes) {
            Logger.warn(TAG, "No room for " + item);
            status = 494;
            reply(3, 494);
            return false;
        }
        if (!reply(3, 192)) {
            return false;
        }
        item.status = 192;
        sendMessage(7, -1, -1, item);
        try {
            if (folder) {
                receiveFolder(target, item);
            } else {
                receiveFile(target, item);
            }
            item.status = 200;
        } catch (IOException e) {
            Logger.error(TAG, "Receiving " + item.fileName + " failed", e);
            item.status = 481;
            if (!ItemInfo.isFailure(status)) {
                status = 481;
            }
            sendMessage(8, -1, -1, item);
            return false;
        }
        if (item.lastModified > 0 && !folder) {
            target.setLastModified(item.lastModified);
        }
        sendMessage(8, -1, -1, item);
        return true;
    }

    private void progress(long bytes) {
        BatchInfo batch = currentBatch;
        if (batch != null) {
            batch.onProgress(bytes);
        }
    }

    private void receiveFile(File target, ItemInfo item) throws IOException {
        long left = item.totalBytes;
        // cancel clears the field; a read on the closed socket then fails as an IOException
        InputStream in = inputStream;
        try (OutputStream out = new FileOutputStream(target)) {
            while (left > 0) {
                int n = in.read(chunk, 0, (int) Math.min(chunk.length, left));
                if (n < 0) {
                    throw new EOFException("Link closed with " + left + " bytes of " + item.fileName + " left");
                }
                out.write(chunk, 0, n);
                left -= n;
                item.sentBytes += n;
                progress(n);
            }
        }
    }

    /** A tar stream into the folder target, up to the migration EOF entry. */
    private void receiveFolder(File target, final ItemInfo item) throws IOException {
        target.mkdirs();
        MigrationReader reader = new MigrationReader(inputStream);
        TarGenerator generator = new TarGenerator();
        while (true) {
            MigrationItem entry = reader.getNextEntry();
            if (entry == null) {
                throw new EOFException("Tar stream of " + item.fileName + " ended without its EOF entry");
            }
            if (TarGenerator.isEofEntry(entry)) {
                return;
            }
            File out = resolve(target, "", entry.getName());
            if (out == null) {
                Logger.warn(TAG, "Tar entry skipped, bad name: " + entry.getName());
                continue;
            }
            if (entry.isDirectory()) {
                out.mkdirs();
                continue;
            }
            if (!generator.generateTarFile(reader, entry, out.getPath(), bytes -> {
                item.sentBytes += bytes;
                progress(bytes);
            })) {
                throw new IOException("Tar entry " + entry.getName() + " of " + item.fileName + " was not written whole");
            }
            if (entry.getModTime() > 0) {
                out.setLastModified(entry.getModTime() * 1000);
            }
        }
    }

    @Override
    public void cancel() {
        interrupted = true;
        closeSocket();
    }
}
