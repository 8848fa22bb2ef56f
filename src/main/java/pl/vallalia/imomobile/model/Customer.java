/*
 * Maps one customers row to fields and back: populate copies a cursor row into the fields, and
 * save writes each field name that ABase's getFieldNames gives, with its value from getByName. The
 * inherited isNew flag picks between insert and update; both populate and a first save clear it,
 * so the object then updates its own row by id.
 */
package pl.vallalia.imomobile.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * One row of the customers table. Field names equal the COL_* values, because ABase reads the
 * fields by those names.
 */
public class Customer extends ABase {

    public static final String TABLE_NAME = "customers";
    public static final String COL_ID = "id";
    public static final String COL_TYPE = "type";
    public static final String COL_UPDATETIME = "update_time";
    public static final String COL_FIRST_NAME = "first_name";
    public static final String COL_LAST_NAME = "last_name";
    public static final String COL_PHONE = "phone";
    public static final String COL_EMAIL = "email";
    public static final String COL_ADDRESS = "address";
    public static final String COL_IS_OWNER = "is_owner";
    public static final String COL_JSON = "json";
    public static final String COL_NOTE = "note";

    private int id;
    private int type;
    private String update_time;
    private String first_name;
    private String last_name;
    private String phone;
    private String email;
    private String address;
    private int is_owner;
    private String json;
    private String note;

    public Customer(Context context) {
        super(context);
    }

    public final int getId() {
        return id;
    }

    public final int getType() {
        return type;
    }

    public final String getFirstName() {
        return first_name;
    }

    public final String getLastName() {
        return last_name;
    }

    public final String getPhone() {
        return phone;
    }

    public final String getEmail() {
        return email;
    }

    /**
     * The cursor must sit on a row of customers. Marks the customer as stored.
     */
    public void populate(Cursor cursor) {
        // getColumnIndex gives -1 for a column the query did not select, so the cursor must carry
        // all eleven columns read here, including note, which only exists from step 15 on.
        this.id = cursor.getInt(cursor.getColumnIndex(COL_ID));
        this.type = cursor.getInt(cursor.getColumnIndex(COL_TYPE));
        this.update_time = cursor.getString(cursor.getColumnIndex(COL_UPDATETIME));
        this.first_name = cursor.getString(cursor.getColumnIndex(COL_FIRST_NAME));
        this.last_name = cursor.getString(cursor.getColumnIndex(COL_LAST_NAME));
        this.phone = cursor.getString(cursor.getColumnIndex(COL_PHONE));
        this.email = cursor.getString(cursor.getColumnIndex(COL_EMAIL));
        this.address = cursor.getString(cursor.getColumnIndex(COL_ADDRESS));
        this.is_owner = cursor.getInt(cursor.getColumnIndex(COL_IS_OWNER));
        this.json = cursor.getString(cursor.getColumnIndex(COL_JSON));
        this.note = cursor.getString(cursor.getColumnIndex(COL_NOTE));

        // A later save then updates this row by id instead of inserting a duplicate.
        this.isNew = false;
    }

    /**
     * Inserts a new customer, else updates the row with this id.
     */
    public void save(SQLiteDatabase connection) {
        ContentValues values = new ContentValues();
        for (String colName : getFieldNames()) {
            values.put(colName, getByName(colName));
        }
        if (isNew) {
            // The row id that insert returns is not kept; the id field stays whatever it held
            // before the save.
            connection.insert(TABLE_NAME, null, values);
            isNew = false;
        } else {
            // The update matches on the id field; when no row has that id, nothing changes and
            // nothing is inserted.
            connection.update(TABLE_NAME, values, COL_ID + "=?", new String[]{String.valueOf(this.id)});
        }
    }
}
