// Stand-in for ActiveAndroid's From (served by no registry): builds the statement and binds the
// arguments as parameters, a boolean as 1 or 0 and anything else as its text.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers only where and orderBy, with no limit, offset, join or groupBy; executeSingle reads every
 * matching row and keeps the first, where ActiveAndroid adds LIMIT 1 to the query.
 */
public final class From {
    private final Class<? extends Model> table;
    private final String head;
    private final List<String> clauses = new ArrayList<>();
    private final List<String> args = new ArrayList<>();
    private String orderBy;

    From(Class<? extends Model> table, String head) {
        this.table = table;
        this.head = head;
    }

    public From where(String clause, Object... arguments) {
        clauses.add("(" + clause + ")");
        for (Object a : arguments) {
            args.add(a instanceof Boolean ? ((Boolean) a ? "1" : "0") : String.valueOf(a));
        }
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    private String sql() {
        String sql = head.startsWith("UPDATE") ? head : head + " FROM \"" + Model.tableName(table) + "\"";
        if (!clauses.isEmpty()) sql += " WHERE " + android.text.TextUtils.join(" AND ", clauses);
        if (orderBy != null) sql += " ORDER BY " + orderBy;
        return sql;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        if (!head.startsWith("SELECT")) {
            ActiveAndroid.getDatabase().execSQL(sql(), args.toArray());
            return null;
        }
        List<T> list = new ArrayList<>();
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql(), args.toArray(new String[0]));
        try {
            while (cursor.moveToNext()) {
                list.add((T) Model.load(table, cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public <T extends Model> T executeSingle() {
        List<T> list = execute();
        return list.isEmpty() ? null : list.get(0);
    }
}
