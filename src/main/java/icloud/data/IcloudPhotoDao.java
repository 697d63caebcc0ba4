package icloud.data;

import java.util.List;

/**
 * Dao of IcloudPhoto table.
 */
public interface IcloudPhotoDao {

    List<IcloudPhotoItem> getAll();

    void deleteAll();

    /**
     * Each call runs as one transaction covering all the items passed.
     */
    void insertAll(IcloudPhotoItem... items);

}
