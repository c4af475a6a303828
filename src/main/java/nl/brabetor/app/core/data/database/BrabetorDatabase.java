/*
 * Declares the app's Room database with one accessor for each of its five DAOs, plus a holder that
 * builds a single process-wide instance on first request. Callers go through
 * Companion.getDatabase, which returns the cached instance or builds one under a lock with
 * Room.databaseBuilder. The static instance field is the only shared state, so the context given
 * on the first successful call is the one used to build the database, and later contexts are
 * ignored.
 */
package nl.brabetor.app.core.data.database;

import android.content.Context;

import androidx.annotation.NonNull;

import unnamed.ExperimentDao;
import unnamed.MyListItemDao;
import unnamed.PinnedStoreDao;
import unnamed.RecentSearchQueryDao;
import unnamed.RecentShoppingListSearchQueryDao;
import androidx.room.Room;
import androidx.room.RoomDatabase;

public abstract class BrabetorDatabase extends RoomDatabase {
    /**
     * volatile so that a thread reading this field outside the lock sees a fully published
     * reference, not a half-built one.
     */
    private static volatile BrabetorDatabase instance;
    private static final Object lock = new Object();

    public abstract MyListItemDao myListItemDao();
    public abstract ExperimentDao experimentDao();
    public abstract PinnedStoreDao pinnedStoreDao();
    public abstract RecentSearchQueryDao recentSearchQueryDao();
    public abstract RecentShoppingListSearchQueryDao recentShoppingListSearchQueryDao();

    /**
     * Single holder object, so callers write BrabetorDatabase.Companion.getDatabase(context).
     */
    public static final Companion Companion = new Companion();
    public static final class Companion {

        private Companion() {
        }

        private BrabetorDatabase buildDatabase(@NonNull final Context context) {
            // The file name is fixed, so every call that reaches this line targets the same
            // database file.
            return Room.databaseBuilder(context, BrabetorDatabase.class, "default_name_database.db").build();
        }

        // Double-checked locking so the database is built only once
        public BrabetorDatabase getDatabase(@NonNull final Context context) {
            BrabetorDatabase db = instance;

            if (db != null) {
                return db;
            }

            synchronized (lock) {
                // Read again inside the lock because another thread may have built and stored the
                // instance between the first check and acquiring the lock.
                db = instance;

                if (db == null) {
                    db = buildDatabase(context);
                    instance = db;
                }

                return db;
            }
        }
    }
}
