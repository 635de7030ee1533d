/*
 * Room database implementation with a single table, SILO_TABLE, holding nullable text key and data
 * columns, a required integer size, and an auto-incrementing innerId primary key. createOpenHelper
 * supplies a RoomOpenHelper delegate at schema version 2 that creates, drops, validates and opens
 * the database, and passes each lifecycle event on to the registered callbacks. The invalidation
 * tracker watches only SILO_TABLE. siloDao lazily builds one DAO that is bound to this database.
 */
package io.teldano.hq_core.main;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import io.teldano.hq_core.interfaces.SiloDao;
import io.teldano.hq_core.interfaces.SiloDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class DB_AppDatabase_Impl extends DB.AppDatabase {
  private volatile SiloDao _siloDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The version given here and the two identity hashes passed at the end of this constructor let
    // RoomOpenHelper decide, when the database opens, whether the stored schema matches or must be
    // migrated.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SILO_TABLE` (`key` TEXT, `data` TEXT, `size` INTEGER NOT NULL, `innerId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the schema identity hash in Room's master table under id 42 so later opens can
        // compare it. It must equal the first hash passed to RoomOpenHelper below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '14ae25405bd249d1dabb2a442f10e529')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Dropping the table discards every stored row; registered callbacks are then told through
        // onDestructiveMigration.
        _db.execSQL("DROP TABLE IF EXISTS `SILO_TABLE`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Keeps the opened connection for the base class before the invalidation tracker is set up
        // on it and before user callbacks run.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes Room's full-text-search sync triggers before a migration starts.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Expected shape: key and data are TEXT and may be null, size and innerId are INTEGER NOT
        // NULL, and innerId alone has primary-key position 1, while the others have 0.
        final HashMap<String, TableInfo.Column> _columnsSiloTable = new HashMap<String, TableInfo.Column>(4);
        _columnsSiloTable.put("key", new TableInfo.Column("key", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSiloTable.put("data", new TableInfo.Column("data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSiloTable.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSiloTable.put("innerId", new TableInfo.Column("innerId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSiloTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSiloTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSiloTable = new TableInfo("SILO_TABLE", _columnsSiloTable, _foreignKeysSiloTable, _indicesSiloTable);
        final TableInfo _existingSiloTable = TableInfo.read(_db, "SILO_TABLE");
        // The expected shape is compared with the table as read from the file; any difference in
        // columns, foreign keys or indices fails validation, and the message lists both shapes.
        if (! _infoSiloTable.equals(_existingSiloTable)) {
          return new RoomOpenHelper.ValidationResult(false, "SILO_TABLE(io.teldano.hq_core.models.SWEvent).\n"
                  + " Expected:\n" + _infoSiloTable + "\n"
                  + " Found:\n" + _existingSiloTable);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "14ae25405bd249d1dabb2a442f10e529", "2db712e39d35852cdc8b2a75caac34be");
    // The SQLite helper takes its database name and factory from the Room configuration and uses
    // the delegate above as its callback.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only SILO_TABLE is observed; no shadow tables or views are mapped.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "SILO_TABLE");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, because the delete and VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `SILO_TABLE`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint runs, followed by a VACUUM that only
      // happens when no outer transaction is still open, since SQLite rejects VACUUM inside one.
      // Together they shrink the file once the rows are gone.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  SiloDao siloDao() {
    // Double-checked lazy setup: the volatile field gives a fast path without a lock once it is
    // set, and the second check inside the lock ensures only one SiloDao_Impl is created even when
    // threads race.
    if (_siloDao != null) {
      return _siloDao;
    } else {
      synchronized(this) {
        if(_siloDao == null) {
          _siloDao = new SiloDao_Impl(this);
        }
        return _siloDao;
      }
    }
  }
}
