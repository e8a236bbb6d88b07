package handwriting.to.text.convert.historydb;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * Changing the columns of either entity requires raising version and adding a migration, or Room
 * fails when it opens the database.
 */
@Database(entities = {HistoryEntry.class, HistoryDetails.class}, version = 1, exportSchema = false)
public abstract class HistoryDB extends RoomDatabase {
    private static final String DB_NAME = "hwttc_history.db";

    public abstract HistoryDBDao historyDBDao();

    // For Singleton instantiation
    private static volatile HistoryDB INSTANCE;

    public static HistoryDB getInstance(Context context) {
        if (INSTANCE == null) {
            //Lock the entire class when initializing the db object, so that only one instance is ever created
            synchronized (HistoryDB.class) {
                // The check is repeated under the lock, so a thread that waited for the lock does
                // not build a second database.
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(context, HistoryDB.class, DB_NAME).build();
                }
            }
        }

        return INSTANCE;
    }

}
