package com.zentaza.uc.Model;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;

public class DBMantainer {

	/**
	 * Each step touches a different column, so their order does not matter. A new model column on
	 * an existing table needs its own step here, or SQLite rejects queries that name it on old
	 * databases.
	 */
	public static void applyMigrations(){
        applyReadNotificationMigration();
        applyLocalAndServerCalendarEventsMigration();
        applyVisibleNotificationMigration();
        applyNotificationReadExtension();
        applyNotificatioActivitySharedInt();
        applyNotificatioNewsSharedInt();
        applyPaswordDigest();
        applyRefreshToken();
    }

    private static void applyReadNotificationMigration() {
        // Each row from table_info describes one column, and index 1 holds the column name.
        Cursor c = ActiveAndroid.getDatabase().rawQuery("PRAGMA table_info(\"Notification\");", null);
        boolean flag=false;
        while (c.moveToNext())
        {
            String y= c.getString(1);
            if (y.equals("read")) {
                flag=true;
            }
        }
        c.close();
        if (!flag){
            ActiveAndroid.getDatabase().execSQL("ALTER TABLE \"Notification\" ADD COLUMN \"read\" INTEGER;");
        }
    }

    private static void applyLocalAndServerCalendarEventsMigration() {
        Cursor c = ActiveAndroid.getDatabase().rawQuery("PRAGMA table_info(\"CalendarEvents\");", null);
        boolean flag=false;
        while (c.moveToNext())
        {
            String y= c.getString(1);
            if (y.equals("local")) {
                flag=true;
            }
        }
        c.close();
        if (!flag){
            // DEFAULT 0 makes existing events read as local = false.
            ActiveAndroid.getDatabase().execSQL("ALTER TABLE \"CalendarEvents\" ADD COLUMN \"local\" BOOLEAN DEFAULT 0;");
        }
    }

    private static void applyVisibleNotificationMigration() {
        Cursor c = ActiveAndroid.getDatabase().rawQuery("PRAGMA table_info(\"Notification\");", null);
        boolean flag=false;
        while (c.moveToNext())
        {
            String y= c.getString(1);
            if (y.equals("visible")) {
                flag=true;
            }
        }
        c.close();
        if (!flag)
        {
            ActiveAndroid.getDatabase().execSQL("ALTER TABLE \"Notification\" ADD COLUMN \"visible\" INTEGER;");
        }
    }

    private static void applyNotificationReadExtension() {
        Cursor c = ActiveAndroid.getDatabase().rawQuery("PRAGMA table_info(\"Notification\");", null);
        boolean flag=false;
        while (c.moveToNext())
        {
            String y= c.getString(1);
            if (y.equals("user_id")) {
                flag=true;
            }
        }
        c.close();
        if (!flag){
            // Rows from before this column have NULL user_id, so Notification's per-user filter
            // never matches them.
            ActiveAndroid.getDatabase().execSQL("ALTER TABLE \"Notification\" ADD COLUMN \"user_id\" TEXT;");
        }
    }

    private static void applyNotificatioActivitySharedInt() {
        Cursor c = ActiveAndroid.getDatabase().rawQuery("PRAGMA table_info(\"Activities\");", null);
        boolean flag = false;

        while (c.moveToNext())
        {
            String y = c.getString(1);
            if (y.equals("shares")) {
                flag = true;
            }
        }
        c.close();

        if (!flag){
            // This column backs Activity.shares.
            ActiveAndroid.getDatabase().execSQL("ALTER TABLE \"Activities\" ADD COLUMN \"shares\" INTEGER;");
        }
    }

    private static void applyNotificatioNewsSharedInt() {
        Cursor c = ActiveAndroid.getDatabase().rawQuery("PRAGMA table_info(\"News\");", null);
        boolean flag = false;

        while (c.moveToNext())
        {
            String y = c.getString(1);
            if (y.equals("shares")) {
                flag = true;
            }
        }
        c.close();

        if (!flag)
        {
            // This column backs News.shares.
            ActiveAndroid.getDatabase().execSQL("ALTER TABLE \"News\" ADD COLUMN \"shares\" INTEGER;");
        }
    }

    private static void applyPaswordDigest() {
        Cursor c = ActiveAndroid.getDatabase().rawQuery("PRAGMA table_info(\"Users\");", null);
        boolean flag=false;
        while (c.moveToNext())
        {
            String y= c.getString(1);
            if (y.equals("PasswordDigest")) {
                flag=true;
            }
        }
        c.close();
        if (!flag){
            ActiveAndroid.getDatabase().execSQL("ALTER TABLE \"Users\" ADD COLUMN \"PasswordDigest\" TEXT;");
        }
    }

    private static void applyRefreshToken() {
        Cursor c = ActiveAndroid.getDatabase().rawQuery("PRAGMA table_info(\"Users\");", null);
        boolean flag=false;
        while (c.moveToNext())
        {
            String y= c.getString(1);
            if (y.equals("RefreshToken")) {
                flag=true;
            }
        }
        c.close();
        if (!flag){
            ActiveAndroid.getDatabase().execSQL("ALTER TABLE \"Users\" ADD COLUMN \"RefreshToken\" TEXT;");
        }
    }
}
