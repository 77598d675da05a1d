/*
 * View model for activities: it builds its own Repository from the Application and passes through
 * the history LiveData, which Room refreshes as rows change.
 */
package com.example.smspro.datamodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import java.util.List;

public class SViewModel extends AndroidViewModel {
    public final Repository repository;

    public SViewModel(@NonNull Application application) {
        super(application);
        repository = new Repository(application);
    }

    public LiveData<List<Sms>> getList() {
        return repository.getList();
    }

    public Repository getRepository() {
        return repository;
    }
}
