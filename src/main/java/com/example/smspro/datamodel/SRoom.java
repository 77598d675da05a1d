/*
 * Room database holding the single sms table; getDatabase hands out one shared instance, built
 * lazily under double-checked locking on the volatile INSTANCE field.
 */
package com.example.smspro.datamodel;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = {Sms.class}, version = 1, exportSchema = false)
public abstract class SRoom extends RoomDatabase {
    public static volatile SRoom INSTANCE;

    public abstract SmsDao getDao();

    /**
     * One database per process.
     */
    public static SRoom getDatabase(Context context) {
        if (INSTANCE == null) {
            synchronized (SRoom.class) {
                if (INSTANCE == null) {
                    // The application context keeps the shared database from holding an activity
                    // alive.
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(), SRoom.class, "sms_database").build();
                }
            }
        }
        return INSTANCE;
    }
}
