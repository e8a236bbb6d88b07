/*
 * Room entity for history_entries. Each row is keyed for lookups by a unique data_id string, such
 * as one from generateID, and also carries an auto-assigned record_id. It stores an optional
 * creation Date, source and result image URIs, several image-size and orientation integers, and a
 * JSON result string. Room reads and writes the fields through the getter and setter pairs.
 */
package handwriting.to.text.convert.historydb;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import java.util.Date;
import java.util.UUID;

@Entity(
        tableName = "history_entries",
        indices = {
                @Index(value = {"data_id"}, unique = true),
                @Index(value = {"created_date"}, name = "index_history_entries_created_date")
        })
public class HistoryEntry {

    // Must be unique across the table because of the unique data_id index; a second entry with the
    // same value conflicts on insert.
    @NonNull
    @ColumnInfo(name = "data_id")
    private String dataID;
    // Left null unless setCreateDate is called. The column is nullable and carries its own named
    // index.
    @ColumnInfo(name = "created_date")
    private Date createDate;

    // Zero until Room assigns the row id on insert.
    @PrimaryKey(autoGenerate = true)
    private int record_id;
    // The URI and JSON strings start empty rather than null, but their setters accept null and the
    // columns are nullable, so readers must handle both.
    private String orig_uri = "";

    private String result_img_uri = "";

    // These ints default to 0 when never set, which the NOT NULL columns accept.
    private int imageMaxWidth;
    private int imageMaxHeight;
    private int screenRotation;
    private int lensFacing;
    private int origImgWidth;
    private int origImgHeight;
    private String result_json = "";

    public HistoryEntry(@NonNull String dataID) {
        this.dataID = dataID;
    }

    // Returns a random 36-character UUID string, such as one used as dataID. Uniqueness in the
    // table is enforced only by the data_id index.
    public static String generateID() {
        return UUID.randomUUID().toString();
    }

    public int getRecord_id() {
        return record_id;
    }

    public void setRecord_id(int record_id) {
        this.record_id = record_id;
    }

    @NonNull
    public String getDataID() {
        return dataID;
    }

    public void setDataID(@NonNull String dataID) {
        this.dataID = dataID;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public String getOrig_uri() {
        return orig_uri;
    }

    public void setOrig_uri(String orig_uri) {
        this.orig_uri = orig_uri;
    }


    public String getResult_img_uri() {
        return result_img_uri;
    }

    public void setResult_img_uri(String result_img_uri) {
        this.result_img_uri = result_img_uri;
    }


    public int getImageMaxWidth() {
        return imageMaxWidth;
    }


    public void setImageMaxWidth(int imageMaxWidth) {
        this.imageMaxWidth = imageMaxWidth;
    }


    public int getImageMaxHeight() {
        return imageMaxHeight;
    }


    public void setImageMaxHeight(int imageMaxHeight) {
        this.imageMaxHeight = imageMaxHeight;
    }


    public int getScreenRotation() {
        return screenRotation;
    }


    public void setScreenRotation(int screenRotation) {
        this.screenRotation = screenRotation;
    }


    public int getLensFacing() {
        return lensFacing;
    }


    public void setLensFacing(int lensFacing) {
        this.lensFacing = lensFacing;
    }

    public int getOrigImgWidth() {
        return origImgWidth;
    }


    public void setOrigImgWidth(int origImgWidth) {
        this.origImgWidth = origImgWidth;
    }


    public int getOrigImgHeight() {
        return origImgHeight;
    }


    public void setOrigImgHeight(int origImgHeight) {
        this.origImgHeight = origImgHeight;
    }


    public String getResult_json() {
        return result_json;
    }


    public void setResult_json(String result_json) {
        this.result_json = result_json;
    }


}
