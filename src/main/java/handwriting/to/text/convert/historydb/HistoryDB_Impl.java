/*
 * Defines the Room database that holds the history_entries and history_details tables at schema
 * version 1. On a fresh database, createAllTables builds both tables, their indexes and the
 * identity row. On every later open, onValidateSchema rebuilds the expected TableInfo for each
 * table and compares it with what TableInfo.read finds on the connection.
 * createInvalidationTracker and clearAllTables cover the same two tables. No migrations or
 * auto-migrations are supplied, and historyDBDao lazily builds one shared DAO per database
 * instance.
 */
package handwriting.to.text.convert.historydb;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class HistoryDB_Impl extends HistoryDB {
  // Volatile so that historyDBDao's unlocked first check sees a DAO that another thread has fully
  // built under the lock.
  private volatile HistoryDBDao _historyDBDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // The first hash string must stay identical to the value written into room_master_table in
    // createAllTables. The version, 1, is what Room compares against the stored database version.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(1, "b4b4f6cb72b02f8c41c7949aab601186", "f922cb7b7997c68b2721f694cc6a3f77") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // Columns backed by primitive int fields and by dataID are NOT NULL, while the Date and
        // String fields map to nullable columns. The column list and types must match
        // _columnsHistoryEntries in onValidateSchema exactly.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `history_entries` (`record_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `data_id` TEXT NOT NULL, `created_date` INTEGER, `orig_uri` TEXT, `result_img_uri` TEXT, `imageMaxWidth` INTEGER NOT NULL, `imageMaxHeight` INTEGER NOT NULL, `screenRotation` INTEGER NOT NULL, `lensFacing` INTEGER NOT NULL, `origImgWidth` INTEGER NOT NULL, `origImgHeight` INTEGER NOT NULL, `result_json` TEXT)");
        // The unique index means no two rows can share a data_id, so inserting a duplicate
        // conflicts with the existing row.
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_history_entries_data_id` ON `history_entries` (`data_id`)");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_history_entries_created_date` ON `history_entries` (`created_date`)");
        // Rows point at an entry only through parent_data_id text. There is no foreign key, so
        // deleting an entry does not remove its detail rows.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `history_details` (`record_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `parent_data_id` TEXT NOT NULL)");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_history_details_parent_data_id` ON `history_details` (`parent_data_id`)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps exactly one identity row, even if this runs
        // more than once.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b4b4f6cb72b02f8c41c7949aab601186')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Only the two entity tables are dropped, so room_master_table and its identity row
        // survive.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `history_entries`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `history_details`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Without this call, observers registered on the tracker would get no change notifications
        // for queries made on this connection.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // No FTS tables are declared here, so there are no sync triggers of this database's own to
        // remove.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // In each Column, the boolean is the NOT NULL flag and the int is the position in the
        // primary key. For example, record_id is 1 because it is the only key column, and every
        // other column is 0.
        final Map<String, TableInfo.Column> _columnsHistoryEntries = new HashMap<String, TableInfo.Column>(12);
        _columnsHistoryEntries.put("record_id", new TableInfo.Column("record_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryEntries.put("data_id", new TableInfo.Column("data_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryEntries.put("created_date", new TableInfo.Column("created_date", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryEntries.put("orig_uri", new TableInfo.Column("orig_uri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryEntries.put("result_img_uri", new TableInfo.Column("result_img_uri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryEntries.put("imageMaxWidth", new TableInfo.Column("imageMaxWidth", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryEntries.put("imageMaxHeight", new TableInfo.Column("imageMaxHeight", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryEntries.put("screenRotation", new TableInfo.Column("screenRotation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryEntries.put("lensFacing", new TableInfo.Column("lensFacing", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryEntries.put("origImgWidth", new TableInfo.Column("origImgWidth", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryEntries.put("origImgHeight", new TableInfo.Column("origImgHeight", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryEntries.put("result_json", new TableInfo.Column("result_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysHistoryEntries = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesHistoryEntries = new HashSet<TableInfo.Index>(2);
        // Index names, uniqueness and ASC ordering must equal those created in createAllTables, or
        // the comparison below fails.
        _indicesHistoryEntries.add(new TableInfo.Index("index_history_entries_data_id", true, Arrays.asList("data_id"), Arrays.asList("ASC")));
        _indicesHistoryEntries.add(new TableInfo.Index("index_history_entries_created_date", false, Arrays.asList("created_date"), Arrays.asList("ASC")));
        final TableInfo _infoHistoryEntries = new TableInfo("history_entries", _columnsHistoryEntries, _foreignKeysHistoryEntries, _indicesHistoryEntries);
        final TableInfo _existingHistoryEntries = TableInfo.read(connection, "history_entries");
        // On a mismatch, validation stops here with false and an expected/found description, so
        // history_details is not checked at all.
        if (!_infoHistoryEntries.equals(_existingHistoryEntries)) {
          return new RoomOpenDelegate.ValidationResult(false, "history_entries(handwriting.to.text.convert.historydb.HistoryEntry).\n"
                  + " Expected:\n" + _infoHistoryEntries + "\n"
                  + " Found:\n" + _existingHistoryEntries);
        }
        // The same comparison is repeated for history_details, whose only index is the non-unique
        // one on parent_data_id.
        final Map<String, TableInfo.Column> _columnsHistoryDetails = new HashMap<String, TableInfo.Column>(2);
        _columnsHistoryDetails.put("record_id", new TableInfo.Column("record_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryDetails.put("parent_data_id", new TableInfo.Column("parent_data_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysHistoryDetails = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesHistoryDetails = new HashSet<TableInfo.Index>(1);
        _indicesHistoryDetails.add(new TableInfo.Index("index_history_details_parent_data_id", false, Arrays.asList("parent_data_id"), Arrays.asList("ASC")));
        final TableInfo _infoHistoryDetails = new TableInfo("history_details", _columnsHistoryDetails, _foreignKeysHistoryDetails, _indicesHistoryDetails);
        final TableInfo _existingHistoryDetails = TableInfo.read(connection, "history_details");
        if (!_infoHistoryDetails.equals(_existingHistoryDetails)) {
          return new RoomOpenDelegate.ValidationResult(false, "history_details(handwriting.to.text.convert.historydb.HistoryDetails).\n"
                  + " Expected:\n" + _infoHistoryDetails + "\n"
                  + " Found:\n" + _existingHistoryDetails);
        }
        // Reached only when both tables match their expected layout.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because there are no FTS shadow tables or views, so the tracker watches
    // just the two listed tables.
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "history_entries","history_details");
  }

  @Override
  public void clearAllTables() {
    // Passes false because neither table declares a foreign key.
    super.performClear(false, "history_entries", "history_details");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Keyed by the DAO interface, and lists whatever converters its implementation reports it
    // needs.
    _typeConvertersMap.put(HistoryDBDao.class, HistoryDBDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty because there are no auto-migrations at version 1.
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Returns an empty list, so no auto-migration steps exist for any spec map passed in.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public HistoryDBDao historyDBDao() {
    // Double-checked locking: the unlocked read serves the common case, and the second check under
    // the lock stops two threads from each building a DAO.
    if (_historyDBDao != null) {
      return _historyDBDao;
    } else {
      synchronized(this) {
        if(_historyDBDao == null) {
          _historyDBDao = new HistoryDBDao_Impl(this);
        }
        return _historyDBDao;
      }
    }
  }
}
