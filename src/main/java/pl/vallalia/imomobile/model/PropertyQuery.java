/*
 * Loads a single Property by id and deletes a property after first calling the Photos helper and
 * HistoryQuery for the same id, all through the connection from Db.getInstance.
 */
package pl.vallalia.imomobile.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import pl.vallalia.imomobile.Db;
import pl.vallalia.imomobile.property.Photos;

public class PropertyQuery extends ABaseQuery {

    protected PropertyQuery() {

    }

    public static PropertyQuery create (Context context) {
        PropertyQuery query = new PropertyQuery();
        query.context = context;
        return query;
    }

    /**
     * Builds the SQL by formatting the int id into the text, then returns a populated Property, or
     * throws IllegalArgumentException when no row matches; the cursor is closed on both paths.
     */
    public Property findOneById(int id) throws IllegalArgumentException {
        String prop_q = String.format("SELECT * FROM %s WHERE id = %s", TABLE_NAME, String.valueOf(id));
        Db db = Db.getInstance(context);
        SQLiteDatabase connection = db.getConnection();
        Cursor cursor = connection.rawQuery(prop_q, new String[]{});
        if (!cursor.moveToFirst()) {
            cursor.close();
            throw new IllegalArgumentException("Brak oferty id: " + String.valueOf(id));
        } else {
            Property prop = new Property(context);
            prop.populate(cursor);
            cursor.close();
            return prop;
        }
    }

    /**
     * Photos.deleteAll and HistoryQuery.deleteByRecordId run first and the row itself is removed
     * last, so an exception from either earlier step leaves the row in place.
     */
    public void deleteById (int id) {
        (new Photos(context, id)).deleteAll();

        HistoryQuery.create(context).deleteByRecordId(id);

        Db db = Db.getInstance(context);
        SQLiteDatabase connection = db.getConnection();
        connection.delete(TABLE_NAME, Property.COL_ID + "=?", new String[]{String.valueOf(id)});
    }
}
