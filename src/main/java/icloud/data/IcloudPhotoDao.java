/*
 * Room access to the IcloudPhoto table: read every row, clear the table, and insert items,
 * replacing any row that has the same file name.
 */
package icloud.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

/**
 * Dao of IcloudPhoto table.
 */
@Dao
public interface IcloudPhotoDao {

    @Query("SELECT * FROM IcloudPhoto")
    List<IcloudPhotoItem> getAll();

    @Query("DELETE FROM IcloudPhoto")
    void deleteAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(IcloudPhotoItem... items);

}
