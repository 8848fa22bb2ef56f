/*
 * Reads and clears the offline-deletion table through the shared Db connection; create sets the
 * context that both methods need.
 */
package pl.vallalia.imomobile.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import pl.vallalia.imomobile.Db;

public class PropertyOfflineDeleteQuery extends ABaseQuery {
    protected PropertyOfflineDeleteQuery() {

    }

    public static PropertyOfflineDeleteQuery create (Context context) {
        PropertyOfflineDeleteQuery query = new PropertyOfflineDeleteQuery();
        query.context = context;
        return query;
    }

    /**
     * Returns the imo_id of every row, or an empty list when the table is empty, and closes the
     * cursor before returning.
     */
    public List<Integer> getImoIdAll() {
        String queryString = String.format("SELECT %s FROM %s", PropertyOfflineDelete.COL_IMOID, PropertyOfflineDelete.TABLE_NAME);
        Db db = Db.getInstance(context);
        SQLiteDatabase connection = db.getConnection();
        Cursor cursor = connection.rawQuery(queryString, new String[]{});
        List<Integer> result = new ArrayList<Integer>();
        // moveToFirst is false for an empty result, which skips the loop instead of reading a row
        // that does not exist.
        if (cursor.moveToFirst()) {
            do {
                result.add(cursor.getInt(cursor.getColumnIndex(PropertyOfflineDelete.COL_IMOID)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    public void deleteAll() {
        Db db = Db.getInstance(context);
        SQLiteDatabase connection = db.getConnection();
        // A null where clause removes every row in the table.
        connection.delete(PropertyOfflineDelete.TABLE_NAME, null, null);
    }
}
