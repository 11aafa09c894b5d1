package com.zentaza.uc;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.zentaza.uc.Model.DBMantainer;

/**
 * Opens the database and brings an older one up to the current columns before any screen starts.
 */
public class UcApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
        DBMantainer.applyMigrations();
    }
}
