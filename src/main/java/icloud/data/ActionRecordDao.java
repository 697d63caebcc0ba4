package icloud.data;

import java.util.List;

/**
 * Dao of action record table.
 */
public interface ActionRecordDao {

    void insert(SenderActionRecord ...records);

    /**
     * MigrationRepository.getActionRecord passes an action type as this id.
     */
    SenderActionRecord getById(int type);

    List<SenderActionRecord> getBySender(String senderId);

}
