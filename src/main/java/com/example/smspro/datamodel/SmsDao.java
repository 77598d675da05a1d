/*
 * Room access to the sms table: insert returns the new id, update matches rows by primary key, and
 * getAll yields LiveData that Room re-queries after each write.
 */
package com.example.smspro.datamodel;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface SmsDao {
    /**
     * Returns the new row's id.
     */
    @Insert
    long insert(Sms sms);

    @Update
    void update(Sms sms);

    @Query("DELETE FROM sms")
    void deleteAll();

    /**
     * The history, newest message first.
     */
    @Query("SELECT * FROM sms ORDER BY id DESC")
    LiveData<List<Sms>> getAll();
}
