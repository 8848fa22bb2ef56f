/*
 * Looks up name-value rows by name and wraps each one as a Settings object; getAuthDetails bundles
 * the login, password and API key rows into one map.
 */
package pl.vallalia.imomobile.model;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

import pl.vallalia.imomobile.Db;

public class SettingsQuery extends ABaseQuery {

    public static final String NAME_SYNCTIME = "syncTime";

    protected SettingsQuery() {

    }

    public static SettingsQuery create (Context context) {
        SettingsQuery query = new SettingsQuery();
        query.context = context;
        return query;
    }

    /**
     * Binds name as a parameter and reads only the first matching row; with no match it closes the
     * cursor and throws android.database.SQLException instead of returning null.
     */
    public Settings findByName(String name) {
        String query = String.format("SELECT name, value FROM %s WHERE name = ?", TABLE_NAME);
        Db db = Db.getInstance(context);
        SQLiteDatabase connection = db.getConnection();
        Cursor cursor = connection.rawQuery(query, new String[]{String.valueOf(name)});
        if (!cursor.moveToFirst()) {
            cursor.close();
            throw new SQLException("Brak klucza " + name);
        } else {
            Settings setting = new Settings(context);
            // Column 0 is name and column 1 is value, matching the order in the SELECT.
            setting.populate(cursor.getString(0), cursor.getString(1));
            cursor.close();
            return setting;
        }
    }

    /**
     * Calls findByName once per entry, so any missing name throws and no partial map is returned;
     * repeated names end up as a single key.
     */
    public HashMap<String, Settings> findByNames(String[] names) {
        HashMap<String, Settings> res = new HashMap<String, Settings>();
        for (String name : names) {
            res.put(name, findByName(name));
        }
        return res;
    }

    /**
     * Fails with SQLException unless all three rows exist.
     */
    public HashMap<String, Settings> getAuthDetails() {
        return findByNames(new String[] {
                Settings.NAME_LOGIN, Settings.NAME_PASSWORD, Settings.NAME_APIKEY
        });
    }
}
