// Stand-in for ActiveAndroid's Model (served by no registry): maps @Column fields to one row of
// the @Table, keyed by the integer column Id.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class Model {
    private Long mId = null;

    public final Long getId() {
        return mId;
    }

    public final Long save() {
        ContentValues values = new ContentValues();
        try {
            for (Field f : columns(getClass())) {
                String name = f.getAnnotation(Column.class).name();
                Object v = f.get(this);
                // Types other than Boolean and Integer are stored as their toString text here,
                // whereas ActiveAndroid stores a related Model by its Id.
                if (v == null) values.putNull(name);
                else if (v instanceof Boolean) values.put(name, (Boolean) v ? 1 : 0);
                else if (v instanceof Integer) values.put(name, (Integer) v);
                else values.put(name, v.toString());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        String table = tableName(getClass());
        // If the Id matches no row, this stub inserts a new row under that Id; ActiveAndroid only
        // updates once an Id is set, and it also notifies the content resolver.
        if (mId == null || db.update(table, values, "Id = ?", new String[]{mId.toString()}) == 0) {
            if (mId != null) values.put("Id", mId);
            mId = db.insert(table, null, values);
        }
        return mId;
    }

    public final void delete() {
        ActiveAndroid.getDatabase().delete(tableName(getClass()), "Id = ?", new String[]{String.valueOf(mId)});
    }

    public static String tableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    static List<Field> columns(Class<?> type) {
        List<Field> list = new ArrayList<>();
        for (Class<?> c = type; c != Model.class && c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(Column.class)) {
                    f.setAccessible(true);
                    list.add(f);
                }
            }
        }
        return list;
    }

    static void createTable(SQLiteDatabase db, Class<?> type) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + tableName(type) + "\" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : columns(type)) {
            sql.append(", \"").append(f.getAnnotation(Column.class).name()).append("\" ")
                    .append(f.getType() == String.class ? "TEXT" : "INTEGER");
        }
        db.execSQL(sql.append(")").toString());
    }

    public static <T extends Model> T load(Class<T> type, Cursor cursor) {
        try {
            T model = type.newInstance();
            ((Model) model).mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
            for (Field f : columns(type)) {
                int i = cursor.getColumnIndex(f.getAnnotation(Column.class).name());
                if (i < 0 || cursor.isNull(i)) continue;
                if (f.getType() == String.class) f.set(model, cursor.getString(i));
                else if (f.getType() == boolean.class) f.setBoolean(model, cursor.getInt(i) != 0);
                else f.setInt(model, cursor.getInt(i));
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
