/*
 * Implements HistoryDBDao with Room's statement API. Each method obtains a connection through
 * DBUtil.performBlocking, prepares its SQL and binds arguments by 1-based index. It then either
 * executes the statement once or steps through the rows, copying each column into a HistoryEntry
 * or HistoryDetails. Writes run read-write inside a transaction, reads run read-only without one,
 * and in every case the calling thread waits for the result. The four adapter fields are built
 * once in the constructor and reused by the insert and delete methods, which hand them the
 * connection to work on.
 */
package handwriting.to.text.convert.historydb;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import handwriting.to.text.convert.utils.TimestampConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class HistoryDBDao_Impl implements HistoryDBDao {
  // Database that every method borrows its connection from; it is set once in the constructor and
  // never replaced.
  private final RoomDatabase __db;

  // Pairs the INSERT OR REPLACE statement for history_entries with the code that binds one
  // entity's twelve fields to it.
  private final EntityInsertAdapter<HistoryEntry> __insertAdapterOfHistoryEntry;

  private final EntityInsertAdapter<HistoryDetails> __insertAdapterOfHistoryDetails;

  // Matches rows by record_id alone, so the other field values of the entity passed in play no
  // part in which row is deleted.
  private final EntityDeleteOrUpdateAdapter<HistoryEntry> __deleteAdapterOfHistoryEntry;

  private final EntityDeleteOrUpdateAdapter<HistoryDetails> __deleteAdapterOfHistoryDetails;

  // All four adapters are created up front, but none of them touches the database until an insert
  // or delete method gives it a connection.
  public HistoryDBDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfHistoryEntry = new EntityInsertAdapter<HistoryEntry>() {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns a record_id of 0 into NULL, so an entity whose id is still 0 is
        // written without a key of its own. Any other id is written as given, and OR REPLACE
        // removes a clashing row before this one goes in.
        return "INSERT OR REPLACE INTO `history_entries` (`record_id`,`data_id`,`created_date`,`orig_uri`,`result_img_uri`,`imageMaxWidth`,`imageMaxHeight`,`screenRotation`,`lensFacing`,`origImgWidth`,`origImgHeight`,`result_json`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final HistoryEntry entity) {
        // Bind indexes follow the column list in the SQL above: index 1 is record_id, and so on up
        // to index 12 for result_json. Reordering either side without the other puts values in the
        // wrong columns.
        statement.bindLong(1, entity.getRecord_id());
        // An absent string is bound as SQL NULL, so it is stored as NULL and not as text.
        if (entity.getDataID() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getDataID());
        }
        // The Date passes through TimestampConverter to a boxed Long, and column 3 gets NULL
        // whenever that conversion yields null.
        final Long _tmp = TimestampConverter.dateToTimestamp(entity.getCreateDate());
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, _tmp);
        }
        if (entity.getOrig_uri() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getOrig_uri());
        }
        if (entity.getResult_img_uri() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getResult_img_uri());
        }
        // The six int fields are bound straight as longs with no null branch, because a primitive
        // always holds a value, 0 included.
        statement.bindLong(6, entity.getImageMaxWidth());
        statement.bindLong(7, entity.getImageMaxHeight());
        statement.bindLong(8, entity.getScreenRotation());
        statement.bindLong(9, entity.getLensFacing());
        statement.bindLong(10, entity.getOrigImgWidth());
        statement.bindLong(11, entity.getOrigImgHeight());
        if (entity.getResult_json() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getResult_json());
        }
      }
    };
    // Uses the same scheme for history_details, which has just two columns; record_id again goes
    // through nullif so that 0 means no key yet.
    this.__insertAdapterOfHistoryDetails = new EntityInsertAdapter<HistoryDetails>() {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `history_details` (`record_id`,`parent_data_id`) VALUES (nullif(?, 0),?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final HistoryDetails entity) {
        statement.bindLong(1, entity.getRecord_id());
        if (entity.getParentDataID() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getParentDataID());
        }
      }
    };
    // A single-column match on record_id; the statement has exactly one placeholder, bound below.
    this.__deleteAdapterOfHistoryEntry = new EntityDeleteOrUpdateAdapter<HistoryEntry>() {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `history_entries` WHERE `record_id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final HistoryEntry entity) {
        // An entity whose record_id matches no row, for example one still at 0, deletes nothing
        // and raises no error.
        statement.bindLong(1, entity.getRecord_id());
      }
    };
    this.__deleteAdapterOfHistoryDetails = new EntityDeleteOrUpdateAdapter<HistoryDetails>() {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `history_details` WHERE `record_id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final HistoryDetails entity) {
        statement.bindLong(1, entity.getRecord_id());
      }
    };
  }

  // The arguments false and true request write access inside a transaction, so the insert either
  // commits whole or not at all.
  @Override
  public void insert_HistoryEntry(final HistoryEntry historyEntry) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The adapter prepares its SQL on this connection, binds the entity and executes the
      // statement.
      __insertAdapterOfHistoryEntry.insert(_connection, historyEntry);
      // performBlocking expects the block to produce a result, so null is returned here and the
      // caller discards it.
      return null;
    });
  }

  // Follows the same write-in-transaction path as insert_HistoryEntry, using the details adapter.
  @Override
  public void insert_HistoryDetails(final HistoryDetails historyDetails) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfHistoryDetails.insert(_connection, historyDetails);
      return null;
    });
  }

  @Override
  public void delete_HistoryEntry(final HistoryEntry historyEntry) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // handle binds record_id and runs the DELETE. The count of removed rows is not passed back
      // to the caller.
      __deleteAdapterOfHistoryEntry.handle(_connection, historyEntry);
      return null;
    });
  }

  // Deletes one detail row by its record_id, inside a transaction like the other writes.
  @Override
  public void delete_HistoryDetails(final HistoryDetails historyDetails) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __deleteAdapterOfHistoryDetails.handle(_connection, historyDetails);
      return null;
    });
  }

  // Reads every history entry, highest record_id first. An empty table yields an empty list and
  // never null.
  @Override
  @NonNull
  public List<HistoryEntry> getAll_History() {
    // The arguments true and false request read-only access with no transaction, since the block
    // only runs a SELECT.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final String _sql = "SELECT * FROM history_entries ORDER BY record_id DESC";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      // The finally block closes the statement whether mapping finishes or throws, so no prepared
      // statement is left open on the borrowed connection.
      try {
        // Columns are located by name, so the column order of SELECT * does not matter. If any
        // named column is missing, the lookup throws before a single row is read.
        final int _columnIndexOfRecordId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "record_id");
        final int _columnIndexOfDataID = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "data_id");
        final int _columnIndexOfCreateDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "created_date");
        final int _columnIndexOfOrigUri = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "orig_uri");
        final int _columnIndexOfResultImgUri = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "result_img_uri");
        final int _columnIndexOfImageMaxWidth = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageMaxWidth");
        final int _columnIndexOfImageMaxHeight = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageMaxHeight");
        final int _columnIndexOfScreenRotation = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "screenRotation");
        final int _columnIndexOfLensFacing = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lensFacing");
        final int _columnIndexOfOrigImgWidth = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "origImgWidth");
        final int _columnIndexOfOrigImgHeight = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "origImgHeight");
        final int _columnIndexOfResultJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "result_json");
        final List<HistoryEntry> _result = new ArrayList<HistoryEntry>();
        // Each step() advances to the next row and returns false after the last one, which ends
        // the loop.
        while (_stmt.step()) {
          final String _tmpDataID;
          // The NULL check comes first so that a NULL data_id maps to Java null instead of being
          // read as text.
          if (_stmt.isNull(_columnIndexOfDataID)) {
            _tmpDataID = null;
          } else {
            _tmpDataID = _stmt.getText(_columnIndexOfDataID);
          }
          // The entity is constructed from data_id, and every other field is then filled in
          // through its setter.
          final HistoryEntry _item = new HistoryEntry(_tmpDataID);
          final int _tmpRecord_id;
          // The stored 64-bit integer is narrowed to int. A value above Integer.MAX_VALUE, such as
          // 2147483648, would therefore come back as -2147483648.
          _tmpRecord_id = (int) (_stmt.getLong(_columnIndexOfRecordId));
          _item.setRecord_id(_tmpRecord_id);
          // created_date is kept as a boxed Long so that a NULL reaches
          // TimestampConverter.fromTimestamp as null and not as 0.
          final Long _tmpCreateDate;
          if (_stmt.isNull(_columnIndexOfCreateDate)) {
            _tmpCreateDate = null;
          } else {
            _tmpCreateDate = _stmt.getLong(_columnIndexOfCreateDate);
          }
          final Date _tmp = TimestampConverter.fromTimestamp(_tmpCreateDate);
          _item.setCreateDate(_tmp);
          final String _tmpOrig_uri;
          if (_stmt.isNull(_columnIndexOfOrigUri)) {
            _tmpOrig_uri = null;
          } else {
            _tmpOrig_uri = _stmt.getText(_columnIndexOfOrigUri);
          }
          _item.setOrig_uri(_tmpOrig_uri);
          final String _tmpResult_img_uri;
          if (_stmt.isNull(_columnIndexOfResultImgUri)) {
            _tmpResult_img_uri = null;
          } else {
            _tmpResult_img_uri = _stmt.getText(_columnIndexOfResultImgUri);
          }
          _item.setResult_img_uri(_tmpResult_img_uri);
          final int _tmpImageMaxWidth;
          _tmpImageMaxWidth = (int) (_stmt.getLong(_columnIndexOfImageMaxWidth));
          _item.setImageMaxWidth(_tmpImageMaxWidth);
          final int _tmpImageMaxHeight;
          _tmpImageMaxHeight = (int) (_stmt.getLong(_columnIndexOfImageMaxHeight));
          _item.setImageMaxHeight(_tmpImageMaxHeight);
          final int _tmpScreenRotation;
          _tmpScreenRotation = (int) (_stmt.getLong(_columnIndexOfScreenRotation));
          _item.setScreenRotation(_tmpScreenRotation);
          final int _tmpLensFacing;
          _tmpLensFacing = (int) (_stmt.getLong(_columnIndexOfLensFacing));
          _item.setLensFacing(_tmpLensFacing);
          final int _tmpOrigImgWidth;
          _tmpOrigImgWidth = (int) (_stmt.getLong(_columnIndexOfOrigImgWidth));
          _item.setOrigImgWidth(_tmpOrigImgWidth);
          final int _tmpOrigImgHeight;
          _tmpOrigImgHeight = (int) (_stmt.getLong(_columnIndexOfOrigImgHeight));
          _item.setOrigImgHeight(_tmpOrigImgHeight);
          final String _tmpResult_json;
          if (_stmt.isNull(_columnIndexOfResultJson)) {
            _tmpResult_json = null;
          } else {
            _tmpResult_json = _stmt.getText(_columnIndexOfResultJson);
          }
          _item.setResult_json(_tmpResult_json);
          // Rows are appended in the order SQLite returns them, which the ORDER BY makes
          // descending record_id.
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns at most cnt entries with the highest record_ids: with ids 1 to 10 and cnt 3 the result
  // is 10, 9, 8. A cnt of 0 gives an empty list, and in SQLite a negative LIMIT means no limit, so
  // every row is returned.
  @Override
  @NonNull
  public List<HistoryEntry> getCount_History(final int cnt) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final String _sql = "SELECT * FROM history_entries ORDER BY record_id DESC LIMIT ? ";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // cnt fills the single LIMIT placeholder and must be bound before the first step runs the
        // query.
        _stmt.bindLong(_argIndex, cnt);
        final int _columnIndexOfRecordId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "record_id");
        final int _columnIndexOfDataID = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "data_id");
        final int _columnIndexOfCreateDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "created_date");
        final int _columnIndexOfOrigUri = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "orig_uri");
        final int _columnIndexOfResultImgUri = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "result_img_uri");
        final int _columnIndexOfImageMaxWidth = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageMaxWidth");
        final int _columnIndexOfImageMaxHeight = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageMaxHeight");
        final int _columnIndexOfScreenRotation = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "screenRotation");
        final int _columnIndexOfLensFacing = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lensFacing");
        final int _columnIndexOfOrigImgWidth = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "origImgWidth");
        final int _columnIndexOfOrigImgHeight = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "origImgHeight");
        final int _columnIndexOfResultJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "result_json");
        final List<HistoryEntry> _result = new ArrayList<HistoryEntry>();
        while (_stmt.step()) {
          final String _tmpDataID;
          if (_stmt.isNull(_columnIndexOfDataID)) {
            _tmpDataID = null;
          } else {
            _tmpDataID = _stmt.getText(_columnIndexOfDataID);
          }
          // The row mapping here repeats getAll_History and get_History field for field, so a
          // column change must be made in all three places.
          final HistoryEntry _item = new HistoryEntry(_tmpDataID);
          final int _tmpRecord_id;
          _tmpRecord_id = (int) (_stmt.getLong(_columnIndexOfRecordId));
          _item.setRecord_id(_tmpRecord_id);
          final Long _tmpCreateDate;
          if (_stmt.isNull(_columnIndexOfCreateDate)) {
            _tmpCreateDate = null;
          } else {
            _tmpCreateDate = _stmt.getLong(_columnIndexOfCreateDate);
          }
          final Date _tmp = TimestampConverter.fromTimestamp(_tmpCreateDate);
          _item.setCreateDate(_tmp);
          final String _tmpOrig_uri;
          if (_stmt.isNull(_columnIndexOfOrigUri)) {
            _tmpOrig_uri = null;
          } else {
            _tmpOrig_uri = _stmt.getText(_columnIndexOfOrigUri);
          }
          _item.setOrig_uri(_tmpOrig_uri);
          final String _tmpResult_img_uri;
          if (_stmt.isNull(_columnIndexOfResultImgUri)) {
            _tmpResult_img_uri = null;
          } else {
            _tmpResult_img_uri = _stmt.getText(_columnIndexOfResultImgUri);
          }
          _item.setResult_img_uri(_tmpResult_img_uri);
          final int _tmpImageMaxWidth;
          _tmpImageMaxWidth = (int) (_stmt.getLong(_columnIndexOfImageMaxWidth));
          _item.setImageMaxWidth(_tmpImageMaxWidth);
          final int _tmpImageMaxHeight;
          _tmpImageMaxHeight = (int) (_stmt.getLong(_columnIndexOfImageMaxHeight));
          _item.setImageMaxHeight(_tmpImageMaxHeight);
          final int _tmpScreenRotation;
          _tmpScreenRotation = (int) (_stmt.getLong(_columnIndexOfScreenRotation));
          _item.setScreenRotation(_tmpScreenRotation);
          final int _tmpLensFacing;
          _tmpLensFacing = (int) (_stmt.getLong(_columnIndexOfLensFacing));
          _item.setLensFacing(_tmpLensFacing);
          final int _tmpOrigImgWidth;
          _tmpOrigImgWidth = (int) (_stmt.getLong(_columnIndexOfOrigImgWidth));
          _item.setOrigImgWidth(_tmpOrigImgWidth);
          final int _tmpOrigImgHeight;
          _tmpOrigImgHeight = (int) (_stmt.getLong(_columnIndexOfOrigImgHeight));
          _item.setOrigImgHeight(_tmpOrigImgHeight);
          final String _tmpResult_json;
          if (_stmt.isNull(_columnIndexOfResultJson)) {
            _tmpResult_json = null;
          } else {
            _tmpResult_json = _stmt.getText(_columnIndexOfResultJson);
          }
          _item.setResult_json(_tmpResult_json);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Looks up a single entry by data_id and returns null when nothing matches.
  @Override
  public HistoryEntry get_History(final String dataID) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final String _sql = "SELECT * FROM history_entries WHERE data_id=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null dataID binds NULL, and data_id = NULL is never true in SQL. The method then
        // returns null even when rows with a NULL data_id exist.
        if (dataID == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, dataID);
        }
        final int _columnIndexOfRecordId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "record_id");
        final int _columnIndexOfDataID = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "data_id");
        final int _columnIndexOfCreateDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "created_date");
        final int _columnIndexOfOrigUri = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "orig_uri");
        final int _columnIndexOfResultImgUri = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "result_img_uri");
        final int _columnIndexOfImageMaxWidth = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageMaxWidth");
        final int _columnIndexOfImageMaxHeight = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageMaxHeight");
        final int _columnIndexOfScreenRotation = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "screenRotation");
        final int _columnIndexOfLensFacing = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lensFacing");
        final int _columnIndexOfOrigImgWidth = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "origImgWidth");
        final int _columnIndexOfOrigImgHeight = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "origImgHeight");
        final int _columnIndexOfResultJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "result_json");
        final HistoryEntry _result;
        // The statement is stepped only once. With no match the result is null; if several rows
        // share data_id, only the first row SQLite yields is mapped and the rest are ignored.
        if (_stmt.step()) {
          final String _tmpDataID;
          if (_stmt.isNull(_columnIndexOfDataID)) {
            _tmpDataID = null;
          } else {
            _tmpDataID = _stmt.getText(_columnIndexOfDataID);
          }
          // _result is final and assigned on both branches, so what is returned is either a fully
          // populated entry or null.
          _result = new HistoryEntry(_tmpDataID);
          final int _tmpRecord_id;
          _tmpRecord_id = (int) (_stmt.getLong(_columnIndexOfRecordId));
          _result.setRecord_id(_tmpRecord_id);
          final Long _tmpCreateDate;
          if (_stmt.isNull(_columnIndexOfCreateDate)) {
            _tmpCreateDate = null;
          } else {
            _tmpCreateDate = _stmt.getLong(_columnIndexOfCreateDate);
          }
          final Date _tmp = TimestampConverter.fromTimestamp(_tmpCreateDate);
          _result.setCreateDate(_tmp);
          final String _tmpOrig_uri;
          if (_stmt.isNull(_columnIndexOfOrigUri)) {
            _tmpOrig_uri = null;
          } else {
            _tmpOrig_uri = _stmt.getText(_columnIndexOfOrigUri);
          }
          _result.setOrig_uri(_tmpOrig_uri);
          final String _tmpResult_img_uri;
          if (_stmt.isNull(_columnIndexOfResultImgUri)) {
            _tmpResult_img_uri = null;
          } else {
            _tmpResult_img_uri = _stmt.getText(_columnIndexOfResultImgUri);
          }
          _result.setResult_img_uri(_tmpResult_img_uri);
          final int _tmpImageMaxWidth;
          _tmpImageMaxWidth = (int) (_stmt.getLong(_columnIndexOfImageMaxWidth));
          _result.setImageMaxWidth(_tmpImageMaxWidth);
          final int _tmpImageMaxHeight;
          _tmpImageMaxHeight = (int) (_stmt.getLong(_columnIndexOfImageMaxHeight));
          _result.setImageMaxHeight(_tmpImageMaxHeight);
          final int _tmpScreenRotation;
          _tmpScreenRotation = (int) (_stmt.getLong(_columnIndexOfScreenRotation));
          _result.setScreenRotation(_tmpScreenRotation);
          final int _tmpLensFacing;
          _tmpLensFacing = (int) (_stmt.getLong(_columnIndexOfLensFacing));
          _result.setLensFacing(_tmpLensFacing);
          final int _tmpOrigImgWidth;
          _tmpOrigImgWidth = (int) (_stmt.getLong(_columnIndexOfOrigImgWidth));
          _result.setOrigImgWidth(_tmpOrigImgWidth);
          final int _tmpOrigImgHeight;
          _tmpOrigImgHeight = (int) (_stmt.getLong(_columnIndexOfOrigImgHeight));
          _result.setOrigImgHeight(_tmpOrigImgHeight);
          final String _tmpResult_json;
          if (_stmt.isNull(_columnIndexOfResultJson)) {
            _tmpResult_json = null;
          } else {
            _tmpResult_json = _stmt.getText(_columnIndexOfResultJson);
          }
          _result.setResult_json(_tmpResult_json);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Lists the detail rows belonging to one parent data_id; no match gives an empty list.
  @Override
  @NonNull
  public List<HistoryDetails> getAll_HistoryDetails(final String parentDataID) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // Sorted by ascending record_id, the reverse of the entry queries, so a detail with id 4
      // comes before one with id 9.
      final String _sql = "SELECT * FROM history_details WHERE parent_data_id=? ORDER BY record_id";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null parentDataID binds NULL, which matches no row in an equality test, so the result
        // is an empty list.
        if (parentDataID == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, parentDataID);
        }
        final int _columnIndexOfRecordId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "record_id");
        final int _columnIndexOfParentDataID = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "parent_data_id");
        final List<HistoryDetails> _result = new ArrayList<HistoryDetails>();
        while (_stmt.step()) {
          final String _tmpParentDataID;
          if (_stmt.isNull(_columnIndexOfParentDataID)) {
            _tmpParentDataID = null;
          } else {
            _tmpParentDataID = _stmt.getText(_columnIndexOfParentDataID);
          }
          // A detail is rebuilt from its parent id first, then given its record_id, narrowed to
          // int as for entries.
          final HistoryDetails _item = new HistoryDetails(_tmpParentDataID);
          final int _tmpRecord_id;
          _tmpRecord_id = (int) (_stmt.getLong(_columnIndexOfRecordId));
          _item.setRecord_id(_tmpRecord_id);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Removes every detail row of one parent with a single statement inside one transaction, rather
  // than loading the rows and deleting them one by one.
  @Override
  public void delete_AllHistoryDetails(final String parentDataID) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM history_details WHERE parent_data_id=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null parentDataID binds NULL, and the equality never holds, so nothing is deleted.
        if (parentDataID == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, parentDataID);
        }
        // A DELETE produces no rows, so one step runs it to completion. The number of rows removed
        // is not checked or returned.
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns an empty list, naming no converter classes; all date conversion in this class goes
  // through static TimestampConverter calls.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
