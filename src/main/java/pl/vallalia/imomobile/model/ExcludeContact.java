/*
 * Stores one blocked phone number in exclude_contact: the first save inserts it and keeps the
 * generated id, and later saves rewrite the number of that same row.
 */
package pl.vallalia.imomobile.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * A phone number for which no call screen is opened.
 */
public class ExcludeContact extends ABase {

    public static final String TABLE_NAME = "exclude_contact";
    public static final String COL_ID = "id";
    public static final String COL_NUMBER = "number";

    private int id;
    private String number;

    public ExcludeContact(Context context) {
        super(context);
    }

    public final void setPhoneNumber(String number) {
        this.number = number;
    }

    public void save(SQLiteDatabase connection) {
        ContentValues values = new ContentValues();
        values.put(COL_NUMBER, this.number);
        if (isNew) {
            // The returned row id is kept so that later saves can update by id; on failure insert
            // returns -1, which becomes the id while isNew still turns false.
            this.id = (int) connection.insert(TABLE_NAME, null, values);
            isNew = false;
        } else {
            connection.update(TABLE_NAME, values, COL_ID + "=?", new String[]{String.valueOf(this.id)});
        }
    }
}
