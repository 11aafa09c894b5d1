// Stand-in for ActiveAndroid (served by no registry): opens the SQLite database and creates the
// tables of the models that the manifest's AA_MODELS meta-data lists.
package com.activeandroid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

/**
 * Creates tables only for the classes that AA_MODELS lists, whereas ActiveAndroid itself scans the
 * app for Model subclasses when that list is absent.
 */
public final class ActiveAndroid {
    private static SQLiteDatabase database;

    private ActiveAndroid() {
    }

    public static void initialize(Context context) {
        Bundle meta;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            meta = info.metaData != null ? info.metaData : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            meta = new Bundle();
        }
        database = context.openOrCreateDatabase(meta.getString("AA_DB_NAME", "Application.db"), Context.MODE_PRIVATE, null);
        String models = meta.getString("AA_MODELS", "");
        for (String name : models.split(",")) {
            if (name.trim().isEmpty()) continue;
            try {
                Model.createTable(database, Class.forName(name.trim(), true, context.getClassLoader()));
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("AA_MODELS names an unknown class: " + name, e);
            }
        }
    }

    public static SQLiteDatabase getDatabase() {
        return database;
    }
}
