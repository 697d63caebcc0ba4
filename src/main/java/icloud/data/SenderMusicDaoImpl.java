/*
 * Implements the senderMusic DAO on a RoomDatabase. One reusable INSERT OR REPLACE adapter binds
 * receiverImei and fullPath. countSenderMusic runs a pooled query with two bound values and reads
 * the single count. Inserts run inside a transaction, and the count query releases its cursor and
 * statement in finally.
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
public final class SenderMusicDaoImpl implements SenderMusicDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SenderMusicEntry> __insertionAdapterOfSenderMusicEntry;

  public SenderMusicDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSenderMusicEntry = new EntityInsertionAdapter<SenderMusicEntry>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a new row that conflicts with an existing key replaces that row instead
        // of failing.
        return "INSERT OR REPLACE INTO `senderMusic` (`receiverImei`,`fullPath`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SenderMusicEntry value) {
        if (value.receiverImei == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.receiverImei);
        }
        if (value.fullPath == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.fullPath);
        }
      }
    };
  }

  @Override
  public void insert(SenderMusicEntry senderMusic) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSenderMusicEntry.insert(senderMusic);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int countSenderMusic(String receiverImei, String folderPath) {
    final String _sql = "SELECT COUNT(*) FROM senderMusic where receiverImei LIKE ? and fullPath LIKE ?";
    // Two placeholders: index 1 takes receiverImei, and index 2 takes folderPath, which is
    // compared to the fullPath column with LIKE.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    if (receiverImei == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, receiverImei);
    }
    if (folderPath == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, folderPath);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) returns one row, so 0 comes back only if the cursor is empty.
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
