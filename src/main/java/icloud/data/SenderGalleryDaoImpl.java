/*
 * Implements the senderGallery DAO on a RoomDatabase. One reusable INSERT OR REPLACE adapter binds
 * receiverImei and bucketId. countSenderGallery runs a pooled query with two bound values and
 * reads the single count. Inserts run inside a transaction, and the count query releases its
 * cursor and statement in finally.
 */
package icloud.data;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SenderGalleryDaoImpl implements SenderGalleryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SenderGalleryEntry> __insertionAdapterOfSenderGalleryEntry;

  public SenderGalleryDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSenderGalleryEntry = new EntityInsertionAdapter<SenderGalleryEntry>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a new row that conflicts with an existing key replaces that row instead
        // of failing.
        return "INSERT OR REPLACE INTO `senderGallery` (`receiverImei`,`bucketId`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SenderGalleryEntry value) {
        if (value.receiverImei == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.receiverImei);
        }
        if (value.bucketId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.bucketId);
        }
      }
    };
  }

  @Override
  public void insert(SenderGalleryEntry senderGallery) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSenderGalleryEntry.insert(senderGallery);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int countSenderGallery(String receiverImei, String folderId) {
    final String _sql = "SELECT COUNT(*) FROM senderGallery where receiverImei LIKE ? and bucketId LIKE ?";
    // 2 is the number of ? placeholders: index 1 takes receiverImei and index 2 takes folderId.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    if (receiverImei == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, receiverImei);
    }
    if (folderId == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, folderId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) returns one row, so the 0 branch only covers an empty cursor.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
