package com.priravel.truedroid.util;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

public class StorageUtil {

    /**
     * The primary external storage first, then the secondary ones the system names in
     * SECONDARY_STORAGE.
     */
    public static ArrayList<File> buildAllExternalStorages() {
        ArrayList<File> storages = new ArrayList<File>();
        storages.add(Environment.getExternalStorageDirectory());
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (!TextUtils.isEmpty(secondary)) {
            for (String path : secondary.split(File.pathSeparator)) {
                storages.add(new File(path));
            }
        }
        return storages;
    }
}
