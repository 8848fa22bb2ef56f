/*
 * Lookups and deletes on the histories table, using column names from History.
 */
package pl.vallalia.imomobile.model;

import android.content.Context;
import android.database.Cursor;

import pl.vallalia.imomobile.Db;

public class HistoryQuery extends ABaseQuery {

    protected HistoryQuery() {
    }

    /**
     * This factory is not meant to keep the connection.
     *
     * @param context Current application context.
     * @return New object of HistoryQuery.
     */
    public static HistoryQuery create(Context context) {
        // Fresh object on each call; it keeps only the context.
        HistoryQuery query = new HistoryQuery();
        query.context = context;
        return query;
    }

    public boolean inFavorites(int recordId, int type) {
        String sql = String.format("SELECT %s FROM %s WHERE %s = %d AND %s = %d",
                History.COL_ID, History.TABLE_NAME, History.COL_TYPE, type, History.COL_RECORD_ID, recordId);

        Cursor cursor = Db.getInstance(context).getConnection().rawQuery(sql, new String[]{});
        // moveToFirst returns false on an empty result, so true means at least one row matches
        // both type and recordId.
        boolean in =  cursor.moveToFirst();
        cursor.close();

        return in;
    }

    public void deleteByRecordId(int recordId) {
        // Removes the record from every type at once; TABLE_NAME here is histories, set by the
        // ABaseQuery constructor.
        Db.getInstance(context).getConnection().delete(TABLE_NAME, "record_id=?", new String[]{String.valueOf(recordId)});
    }
}
