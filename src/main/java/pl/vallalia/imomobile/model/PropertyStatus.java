/*
 * Holds one named property status. Instances come from JSON or a cursor, and save inserts or
 * updates by id depending on isNew. Unlike the other models here, the flag can also be set
 * directly through setIsNew.
 */
package pl.vallalia.imomobile.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class PropertyStatus extends ABase {
    public static final String TABLE_NAME = "propertiesStatus";
    public static final String COL_ID = "id";
    public static final String COL_NAME = "name";

    private int id;
    private String name;

    public final int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * Lets a caller force the next save to insert (true) or update (false) without going through
     * populate.
     */
    public final void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public PropertyStatus (Context context) {
        super(context);
    }

    /**
     * Values come from getFieldNames and getByName; isNew is cleared after the insert call whether
     * or not it added a row, so the following save updates by id.
     */
    public void save (SQLiteDatabase connection) {
        ContentValues values = new ContentValues();
        for (String colName : getFieldNames()) {
            values.put(colName, getByName(colName));
        }
        if (isNew) {
            connection.insert(TABLE_NAME, null, values);
            isNew = !isNew;
        } else {
            connection.update(TABLE_NAME, values, COL_ID + "=?", new String[]{String.valueOf(this.id)});
        }
    }

    /**
     * Both id and name are required; a missing key throws JSONException from getInt or getString.
     */
    public void populate (JSONObject json, boolean saveMode) throws JSONException {
        this.isNew = saveMode;
        this.id = json.getInt(COL_ID);
        this.name = json.getString(COL_NAME);
    }

    /**
     * Expects a cursor on a row with id and name columns, and marks the object as already stored.
     */
    public void populate (Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndex(COL_ID));
        this.name = cursor.getString(cursor.getColumnIndex(COL_NAME));

        this.isNew = false;
    }
}
