/*
 * Represents one photo attached to a property, keyed by id and holding its property_id, filename
 * and update time. It is filled from JSON or a cursor and saved with the same isNew-driven insert
 * or update by id as the other models. Populating from a cursor marks it as already stored, while
 * the JSON path lets the caller choose.
 */
package pl.vallalia.imomobile.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class PropertyPhoto extends ABase {
    public static final String TABLE_NAME = "propertiesPhotos";
    public static final String COL_ID = "id";
    public static final String COL_UPDATETIME = "update_time";
    public static final String COL_PROPERTYID = "property_id";
    public static final String COL_FILENAME = "filename";

    private int id;
    private String update_time;
    private String filename;
    private int property_id;

    public final int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final String getUpdateTime() {
        return this.update_time;
    }

    public final void setUpdateTime(String update_time) {
        this.update_time = update_time;
    }

    public final void setFilename(String filename) {
        this.filename = filename;
    }

    public final String getFilename() {
        return this.filename;
    }

    public final void setPropertyId(int propertyId) {
        this.property_id = propertyId;
    }

    public final int getPropertyId() {
        return this.property_id;
    }

    public PropertyPhoto (Context context) {
        super(context);
    }

    /**
     * Collects values for every name from getFieldNames through getByName; the insert does not
     * read back a row id, so id must already be set.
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
     * All four keys are required: getInt and getString throw JSONException for any that is
     * missing, and fields read before it stay changed.
     */
    public void populate (JSONObject json, boolean saveMode) throws JSONException {
        this.isNew = saveMode;
        this.id = json.getInt(COL_ID);
        this.property_id = json.getInt(COL_PROPERTYID);
        this.update_time = json.getString(COL_UPDATETIME);
        this.filename = json.getString(COL_FILENAME);
    }

    /**
     * The cursor must sit on a row containing all four columns; clearing isNew makes the next save
     * an update.
     */
    public void populate (Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndex(COL_ID));
        this.property_id = cursor.getInt(cursor.getColumnIndex(COL_PROPERTYID));
        this.update_time = cursor.getString(cursor.getColumnIndex(COL_UPDATETIME));
        this.filename = cursor.getString(cursor.getColumnIndex(COL_FILENAME));

        this.isNew = false;
    }
}
