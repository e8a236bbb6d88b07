/*
 * Room entity for history_details: each row has an auto-assigned record_id and the data_id of its
 * parent history entry, indexed so rows can be looked up by that parent.
 */
package handwriting.to.text.convert.historydb;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

@Entity(tableName = "history_details", indices = {@Index(value = "parent_data_id")})
public class HistoryDetails {
    // Stays 0 until Room assigns a value on insert. With autoGenerate, a 0 key is treated as
    // unset.
    @PrimaryKey(autoGenerate = true)
    private int record_id;
    @NonNull
    @ColumnInfo(name = "parent_data_id")
    private String parentDataID;

    public HistoryDetails(@NonNull String parentDataID) {
        this.parentDataID = parentDataID;
    }

    public int getRecord_id() {
        return record_id;
    }

    public void setRecord_id(int record_id) {
        this.record_id = record_id;
    }

    @NonNull
    public String getParentDataID() {
        return parentDataID;
    }

    public void setParentDataID(@NonNull String parentDataID) {
        this.parentDataID = parentDataID;
    }
}
