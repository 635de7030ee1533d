/*
 * Implements SiloDao over Room's RoomDatabase: an insertion adapter and a deletion adapter are
 * built once in the constructor and reused, and the query reads rows into SWEvent objects by
 * column name. Writes run inside a transaction, and reads and writes assert that no suspending
 * transaction is open.
 */
package io.teldano.hq_core.interfaces;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.teldano.hq_core.models.SWEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SiloDao_Impl implements SiloDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SWEvent> __insertionAdapterOfSWEvent;

  private final EntityDeletionOrUpdateAdapter<SWEvent> __deletionAdapterOfSWEvent;

  public SiloDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSWEvent = new EntityInsertionAdapter<SWEvent>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an innerId of 0 into NULL, so a new event with innerId 0 gets the
        // next id from SQLite instead of colliding on 0.
        return "INSERT OR ABORT INTO `SILO_TABLE` (`key`,`data`,`size`,`innerId`) VALUES (?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SWEvent value) {
        // Null key and data are bound as SQL NULL, since bindString needs a non-null value.
        if (value.key == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.key);
        }
        if (value.data == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.data);
        }
        stmt.bindLong(3, value.size);
        stmt.bindLong(4, value.innerId);
      }
    };
    this.__deletionAdapterOfSWEvent = new EntityDeletionOrUpdateAdapter<SWEvent>(__db) {
      @Override
      public String createQuery() {
        // Only innerId is bound, so an event read back from getEvents deletes exactly its own row.
        return "DELETE FROM `SILO_TABLE` WHERE `innerId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SWEvent value) {
        stmt.bindLong(1, value.innerId);
      }
    };
  }

  @Override
  public void insert(final SWEvent event) {
    __db.assertNotSuspendingTransaction();
    // If insert throws, endTransaction runs without setTransactionSuccessful and the transaction
    // rolls back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSWEvent.insert(event);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<SWEvent> events) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deletes each event in the list inside one transaction, so a batch is removed entirely or
      // not at all.
      __deletionAdapterOfSWEvent.handleMultiple(events);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<SWEvent> getEvents(final int limit) {
    final String _sql = "SELECT * FROM SILO_TABLE ORDER BY innerId LIMIT ?";
    // Acquires a pooled query with one argument slot; it is released in the finally block so the
    // pool gets it back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    // false means the cursor is not copied into memory first, and null means no cancellation
    // signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up once by name and throw if a column is missing, instead of
      // being found again on every row.
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfInnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "innerId");
      // Sized from the cursor's row count, which is at most limit.
      final List<SWEvent> _result = new ArrayList<SWEvent>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SWEvent _item;
        final String _tmpKey;
        // The key column is checked for NULL so a NULL key comes back as Java null.
        if (_cursor.isNull(_cursorIndexOfKey)) {
          _tmpKey = null;
        } else {
          _tmpKey = _cursor.getString(_cursorIndexOfKey);
        }
        final String _tmpData;
        if (_cursor.isNull(_cursorIndexOfData)) {
          _tmpData = null;
        } else {
          _tmpData = _cursor.getString(_cursorIndexOfData);
        }
        final int _tmpSize;
        _tmpSize = _cursor.getInt(_cursorIndexOfSize);
        final long _tmpInnerId;
        _tmpInnerId = _cursor.getLong(_cursorIndexOfInnerId);
        _item = new SWEvent(_tmpKey,_tmpData,_tmpSize,_tmpInnerId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The entity needs no type converters.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
