/*
 * Declares the Room queries on two tables. history_entries are read newest-first by record_id,
 * either all at once, as the latest cnt rows, or singly by data_id; history_details are grouped by
 * parent_data_id. Both inserts replace a row on key conflict, and both single deletes match an
 * entity by its primary key.
 */
package handwriting.to.text.convert.historydb;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface HistoryDBDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert_HistoryEntry(HistoryEntry historyEntry);
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert_HistoryDetails(HistoryDetails historyDetails);

    @Delete
    void delete_HistoryEntry(HistoryEntry historyEntry);
    @Delete
    void delete_HistoryDetails(HistoryDetails historyDetails);

    @Query("SELECT * FROM history_entries ORDER BY record_id DESC")
    List<HistoryEntry> getAll_History();
    /**
     * Details come back in ascending record_id, the opposite order from the entry queries.
     */
    @Query("SELECT * FROM history_details WHERE parent_data_id=:parentDataID ORDER BY record_id")
    List<HistoryDetails> getAll_HistoryDetails(String parentDataID);

    //Get last 'n' records in History
    @Query("SELECT * FROM history_entries ORDER BY record_id DESC LIMIT :cnt ")
    List<HistoryEntry> getCount_History(int cnt);

    //Get one specific History value
    @Query("SELECT * FROM history_entries WHERE data_id=:dataID")
    HistoryEntry get_History(String dataID); //Get one History value

    //Delete quickly for parent data_id
    @Query("DELETE FROM history_details WHERE parent_data_id=:parentDataID")
    void delete_AllHistoryDetails(String parentDataID);
}
