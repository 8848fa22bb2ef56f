/*
 * One name-value pair from the settings table; save only updates an existing row matched by name,
 * so it never creates a setting.
 */
package pl.vallalia.imomobile.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class Settings extends ABase {

    public static final String TABLE_NAME = "settings";
    public static final String COL_NAME = "name";
    public static final String COL_VALUE = "value";

    /**
     * Row names matched against the name column.
     */
    public static final String NAME_LOGIN = "login";
    public static final String NAME_PASSWORD = "password";
    public static final String NAME_APIKEY = "apiKey";
    public static final String NAME_DEBUGMODE = "debugMode";

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Settings (Context context) {
        super(context);
    }

    public void save (SQLiteDatabase connection) {
        ContentValues values = new ContentValues();
        // An empty string is stored as SQL NULL, so a value of "" saved and read back comes out
        // null; getValue must not be null here, since equals is called on it.
        values.put(COL_VALUE, (getValue().equals("")) ? null : getValue());
        // If no row has this name, update changes zero rows and the setting stays absent.
        connection.update(TABLE_NAME, values, COL_NAME + " = ?", new String[]{String.valueOf(this.getName())});
    }

    public void populate (String name, String value) {
        setName(name);
        setValue(value);
    }
}
