package com.minonia.storage;

import android.content.Context;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Where received content is kept: the app's external files folder, or its internal one when
 * there is no external storage.
 */
@Singleton
public class DataStorage {
    private final Context context;

    @Inject
    public DataStorage(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The storage folder; the tag names the caller for the log. */
    public String getStoragePath(String tag) {
        File dir = context.getExternalFilesDir(null);
        return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
    }
}
