package icloud.data;

/**
 * Sender music entry.
 */
public class SenderMusicEntry {

    /**
     * MigrationRepository.insertSenderMusic stores the entry only when both fields are non-empty.
     */
    public String receiverImei;

    public String fullPath;

    @Override
    public String toString() {
        return "mReceiverImei " + receiverImei + " mFullPath " + fullPath;
    }

}
