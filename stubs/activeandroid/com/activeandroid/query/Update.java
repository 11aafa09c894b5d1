// Stand-in for ActiveAndroid's Update (served by no registry).
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Update {
    private final Class<? extends Model> table;

    public Update(Class<? extends Model> table) {
        this.table = table;
    }

    public From set(String set) {
        return new From(table, "UPDATE \"" + Model.tableName(table) + "\" SET " + set);
    }
}
