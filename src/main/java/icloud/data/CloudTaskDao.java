package icloud.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

/**
 * Dao of the cloudTask table.
 */
@Dao
public interface CloudTaskDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(CloudTask task);

    @Update
    void update(CloudTask task);

    /**
     * Like update, but a conflicting row is replaced.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    void updateTask(CloudTask task);

    @Query("DELETE FROM cloudTask WHERE receiverImei = :receiverImei")
    void delete(String receiverImei);

    @Query("SELECT * FROM cloudTask WHERE receiverImei = :receiverImei LIMIT 1")
    CloudTask getCloudTask(String receiverImei);
}
