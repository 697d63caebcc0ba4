package app.migration.task;

/**
 * One file (or folder) of a transfer, on either phone. On the sender TransferTask builds it from a
 * SessionItem; on the receiver SocketSessionThread builds it from the item header.
 */
public class ItemInfo {
    /** MIME type of a folder sent as a tar stream. */
    public static final String FOLDER_MIME = "meizu_stream/tar";

    /** Item type code, actionType << 8 | sub (e.g. 65793 an APK), or a plain action type. */
    public int itemType;
    /** Type code of the action the item belongs to (resolve with toActionType). */
    public int actionType;
    /** Key 2052: the remote folder the item goes to. */
    public String dataType;
    public String fileName;
    /** Local path (or content URI string) of the file. */
    public String filePath;
    /** Folder relative to the storage root that the item belongs in. */
    public String folder;
    /** Path to media-scan after receiving. */
    public String hint;
    public String mimeType;
    /** Package key of app items. */
    public String key;
    public int status = 190;
    public long totalBytes;
    public long sentBytes;
    /** Last modification, in ms. */
    public long lastModified;
    /** The local file is deleted once it has been sent (temporary backup files). */
    public boolean deleteAfterSend;
    public boolean fromSettings;
    public boolean flag;
    /** The batch the item came in, if any. */
    BatchInfo batch;

    public ItemInfo() {
    }

    public BatchInfo getBatch() {
        return batch;
    }

    /**
     * An error status (400..599, as Android's download and share statuses). 200 and the
     * pending/running statuses 190/192 are not.
     */
    public static boolean isFailure(int status) {
        return status >= 400 && status < 600;
    }

    /** A stop status from the peer in the peer's terms, as this end reports it. */
    public static int toLocalStatus(Integer remoteStatus) {
        if (remoteStatus == null) {
            return 481;
        }
        // The peer's user cancelled: for this end that is a cancel by the peer.
        if (remoteStatus == 483) {
            return 484;
        }
        return remoteStatus;
    }

    public static boolean isFolderType(String mimeType) {
        return FOLDER_MIME.equals(mimeType);
    }

    /** The action type of a type code: c > 0xFFFF ? c >> 8 : c (plain action types stay). */
    public static int toActionType(int code) {
        return code > 0xFFFF ? code >> 8 : code;
    }

    @Override
    public String toString() {
        return "ItemInfo{type=" + itemType + ", name=" + fileName + ", path=" + filePath
                + ", folder=" + folder + ", mime=" + mimeType + ", status=" + status
                + ", bytes=" + sentBytes + "/" + totalBytes + "}";
    }
}
