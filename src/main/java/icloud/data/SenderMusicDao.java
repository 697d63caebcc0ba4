package icloud.data;

/**
 * Dao of sender music table.
 */
public interface SenderMusicDao {

    void insert(SenderMusicEntry senderMusic);

    /**
     * folderPath is matched against fullPath with LIKE, so wildcards apply.
     */
    int countSenderMusic(String receiverImei, String folderPath);
}
