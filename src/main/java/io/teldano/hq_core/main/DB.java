/*
 * Holds one lazily built Room database for the process, created under Props.DB_NAME from the
 * application context. HQApi reaches the event table through getInstance(context).siloDao().
 */
package io.teldano.hq_core.main;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import io.teldano.hq_core.Props;
import io.teldano.hq_core.interfaces.SiloDao;
import io.teldano.hq_core.models.SWEvent;

/**
 * The Room database singleton; Room loads DB_AppDatabase_Impl for AppDatabase.
 */
public class DB {
    static volatile AppDatabase instance;

    public static AppDatabase getInstance(Context context) {
        // Double-checked locking: the volatile field is read once without a lock, and only a null
        // result takes the lock and checks again, so concurrent first callers build a single
        // database.
        AppDatabase localInstance = instance;
        if (localInstance == null) {
            synchronized (DB.class) {
                localInstance = instance;
                if (localInstance == null) {
                    // Uses the application context, so the singleton keeps no Activity alive.
                    instance = localInstance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, Props.DB_NAME).build();
                }
            }
        }
        return localInstance;
    }

    /**
     * Version 2 with SWEvent as the only table; the schema is not exported.
     */
    @Database(entities = {SWEvent.class}, version = 2, exportSchema = false)
    public static abstract class AppDatabase extends RoomDatabase {
        // Package-private, so code outside this package reaches the table only through HQApi.
        abstract SiloDao siloDao();
    }
}
