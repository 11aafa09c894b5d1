package com.zentaza.uc.Model;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;

public class DBMantainer {

	/**
	 * Every step adds a different column, so their order does not change the result.
	 */
	public static void applyMigrations(){
        applyReadNotificationMigration();
        applyLocalAndServerCalendarEventsMigration();
        applyVisibleNotificationMigration();
        applyNotificationUserIdMigration();
        applyActivitySharesMigration();
        applyNewsSharesMigration();
        applyPasswordDigest();
        applyRefreshToken();
    }

    private static void applyReadNotificationMigration() {
        // table_info returns one row per column with its name at index 1; the loop keeps scanning
        // after a match, which changes nothing.
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery("PRAGMA table_info(\"Notification\");", null);
        boolean hasColumn=false;
        while (cursor.moveToNext())
        {
            String columnName= cursor.getString(1);
            if (columnName.equals("read")) {
                hasColumn=true;
            }
        }
        cursor.close();
        if (!hasColumn){
            // Added with no default, so rows stored before the migration hold NULL in read.
            ActiveAndroid.getDatabase().execSQL("ALTER TABLE \"Notification\" ADD COLUMN \"read\" INTEGER;");
        }
    }

    private static void applyLocalAndServerCalendarEventsMigration() {
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery("PRAGMA table_info(\"CalendarEvents\");", null);
        boolean hasColumn=false;
        while (cursor.moveToNext())
        {
            String columnName= cursor.getString(1);
            if (columnName.equals("local")) {
                hasColumn=true;
            }
        }
        cursor.close();
        if (!hasColumn){
            // Unlike the Notification columns, local gets DEFAULT 0, so existing calendar events
            // read as not local.
            ActiveAndroid.getDatabase().execSQL("ALTER TABLE \"CalendarEvents\" ADD COLUMN \"local\" BOOLEAN DEFAULT 0;");
        }
    }

    private static void applyVisibleNotificationMigration() {
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery("PRAGMA table_info(\"Notification\");", null);
        boolean hasColumn=false;
        while (cursor.moveToNext())
        {
            String columnName= cursor.getString(1);
            if (columnName.equals("visible")) {
                hasColumn=true;
            }
        }
        cursor.close();
        if (!hasColumn)
        {
            // No default, so older rows hold NULL and fail Notification's visible = 1 filter until
            // a server fetch sets them visible again.
            ActiveAndroid.getDatabase().execSQL("ALTER TABLE \"Notification\" ADD COLUMN \"visible\" INTEGER;");
        }
    }

    private static void applyNotificationUserIdMigration() {
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery("PRAGMA table_info(\"Notification\");", null);
        boolean hasColumn=false;
        while (cursor.moveToNext())
        {
            String columnName= cursor.getString(1);
            if (columnName.equals("user_id")) {
                hasColumn=true;
            }
        }
        cursor.close();
        if (!hasColumn){
            // Older rows keep a NULL user_id, which never equals the quoted id in Notification's
            // user filter, so they drop out of its per-user queries.
            ActiveAndroid.getDatabase().execSQL("ALTER TABLE \"Notification\" ADD COLUMN \"user_id\" TEXT;");
        }
    }

    private static void applyActivitySharesMigration() {
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery("PRAGMA table_info(\"Activities\");", null);
        boolean hasColumn = false;

        while (cursor.moveToNext())
        {
            String columnName = cursor.getString(1);
            if (columnName.equals("shares")) {
                hasColumn = true;
            }
        }
        cursor.close();

        if (!hasColumn){
            // Adds the shares column the Activity model maps; existing rows get NULL.
            ActiveAndroid.getDatabase().execSQL("ALTER TABLE \"Activities\" ADD COLUMN \"shares\" INTEGER;");
        }
    }

    private static void applyNewsSharesMigration() {
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery("PRAGMA table_info(\"News\");", null);
        boolean hasColumn = false;

        while (cursor.moveToNext())
        {
            String columnName = cursor.getString(1);
            if (columnName.equals("shares")) {
                hasColumn = true;
            }
        }
        cursor.close();

        if (!hasColumn)
        {
            ActiveAndroid.getDatabase().execSQL("ALTER TABLE \"News\" ADD COLUMN \"shares\" INTEGER;");
        }
    }

    private static void applyPasswordDigest() {
        // The two Users steps each add one TEXT column with no default.
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery("PRAGMA table_info(\"Users\");", null);
        boolean hasColumn=false;
        while (cursor.moveToNext())
        {
            String columnName= cursor.getString(1);
            if (columnName.equals("PasswordDigest")) {
                hasColumn=true;
            }
        }
        cursor.close();
        if (!hasColumn){
            ActiveAndroid.getDatabase().execSQL("ALTER TABLE \"Users\" ADD COLUMN \"PasswordDigest\" TEXT;");
        }
    }

    private static void applyRefreshToken() {
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery("PRAGMA table_info(\"Users\");", null);
        boolean hasColumn=false;
        while (cursor.moveToNext())
        {
            String columnName= cursor.getString(1);
            if (columnName.equals("RefreshToken")) {
                hasColumn=true;
            }
        }
        cursor.close();
        if (!hasColumn){
            ActiveAndroid.getDatabase().execSQL("ALTER TABLE \"Users\" ADD COLUMN \"RefreshToken\" TEXT;");
        }
    }
}
