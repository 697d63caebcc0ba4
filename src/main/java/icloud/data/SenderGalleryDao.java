package icloud.data;

/**
 * Dao of senderGallery table.
 */
public interface SenderGalleryDao {

    void insert(SenderGalleryEntry senderGallery);

    /**
     * folderId is matched against the bucketId column with LIKE in SenderGalleryDaoImpl.
     */
    int countSenderGallery(String receiverImei, String folderId);

}
