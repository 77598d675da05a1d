package com.example.smspro.datamodel;

import android.app.Application;

import androidx.lifecycle.LiveData;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Room refuses the main thread, so the writes that callers make from it run on this executor.
 */
public class Repository {
    /**
     * One thread shared by every Repository, so writes run one at a time in the order they were
     * submitted.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final SmsDao dao;
    public final LiveData<List<Sms>> list;

    public Repository(Application application) {
        dao = SRoom.getDatabase(application).getDao();
        list = dao.getAll();
    }

    public SmsDao getDao() {
        return dao;
    }

    public LiveData<List<Sms>> getList() {
        return list;
    }

    /**
     * Returns before the row is written; readers see the change through list.
     */
    public void update(Sms sms) {
        executor.execute(() -> dao.update(sms));
    }

    public void deleteAll() {
        executor.execute(dao::deleteAll);
    }
}
