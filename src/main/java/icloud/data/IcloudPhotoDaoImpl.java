/*
 * Implements the IcloudPhoto DAO against a RoomDatabase. The constructor builds two reusable
 * statements: an INSERT OR REPLACE adapter that binds an item's five columns, and a shared DELETE.
 * getAll runs a fresh pooled query and maps each cursor row into a new IcloudPhotoItem. deleteAll
 * and insertAll each wrap their statement in a transaction that commits only after the statement
 * succeeds. Every path releases its cursor or statement in a finally block.
 */
package icloud.data;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class IcloudPhotoDaoImpl implements IcloudPhotoDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<IcloudPhotoItem> __insertionAdapterOfIcloudPhotoItem;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public IcloudPhotoDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfIcloudPhotoItem = new EntityInsertionAdapter<IcloudPhotoItem>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the bind indexes 1 to 5 used in bind() below.
        return "INSERT OR REPLACE INTO `IcloudPhoto` (`mFileName`,`mUrl`,`mCreatedTime`,`mModifyTime`,`mFileSize`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, IcloudPhotoItem value) {
        // Null strings are bound as SQL NULL, so each string field is checked before binding.
        if (value.fileName == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.fileName);
        }
        if (value.url == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.url);
        }
        stmt.bindLong(3, value.createdTime);
        stmt.bindLong(4, value.modifyTime);
        stmt.bindLong(5, value.fileSize);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM IcloudPhoto";
        return _query;
      }
    };
  }

  @Override
  public List<IcloudPhotoItem> getAll() {
    final String _sql = "SELECT * FROM IcloudPhoto";
    // Takes zero bind arguments. The statement comes from a pool and goes back to it with
    // release() in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are looked up once by column name, so the loop does not depend on the column order
      // of SELECT *. A missing column throws here, before any row is read.
      final int _cursorIndexOfMFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "mFileName");
      final int _cursorIndexOfMUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "mUrl");
      final int _cursorIndexOfMCreatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mCreatedTime");
      final int _cursorIndexOfMModifyTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mModifyTime");
      final int _cursorIndexOfMFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "mFileSize");
      // Sized from the row count up front. An empty table yields an empty list, not null.
      final List<IcloudPhotoItem> _result = new ArrayList<IcloudPhotoItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final IcloudPhotoItem _item;
        _item = new IcloudPhotoItem();
        if (_cursor.isNull(_cursorIndexOfMFileName)) {
          _item.fileName = null;
        } else {
          _item.fileName = _cursor.getString(_cursorIndexOfMFileName);
        }
        if (_cursor.isNull(_cursorIndexOfMUrl)) {
          _item.url = null;
        } else {
          _item.url = _cursor.getString(_cursorIndexOfMUrl);
        }
        _item.createdTime = _cursor.getLong(_cursorIndexOfMCreatedTime);
        _item.modifyTime = _cursor.getLong(_cursorIndexOfMModifyTime);
        _item.fileSize = _cursor.getLong(_cursorIndexOfMFileSize);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is reused across calls. Releasing it in finally lets the next caller
    // acquire it even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      // Without this mark, endTransaction rolls the delete back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void insertAll(IcloudPhotoItem... items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All items go in one transaction. If any insert throws, the transaction is not marked
      // successful and none of the rows are kept.
      __insertionAdapterOfIcloudPhotoItem.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns an empty list because every column is a string or a long, so no type converters are
  // involved.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
