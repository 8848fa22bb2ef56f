/*
 * Model for the histories table, which keeps a short list of records for each type. add first
 * removes at most one row of the given type, either the row already holding recordId or the first
 * row returned once five exist, and then inserts the new pair. A repeated record therefore moves
 * to the end instead of being duplicated, and once five rows exist the count stays level.
 */
package pl.vallalia.imomobile.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import pl.vallalia.imomobile.Db;

public class History extends ABase {

    public static final String TABLE_NAME = "histories";
    public static final String COL_ID = "id";
    public static final String COL_TYPE = "type";
    public static final String COL_RECORD_ID = "record_id";

    /**
     * Type codes pick which list a row belongs to; add and HistoryQuery filter on them.
     */
    public static final int TYPE_CUSTOMER = 1;
    public static final int TYPE_OFFERT = 2;
    public static final int TYPE_FAVORITES_CUSTOMER = 3;
    public static final int TYPE_FAVORITES_OFFERT = 4;

    private int id;
    private int type;
    private int recordId;

    public History(Context context) {
        super(context);
    }

    public final int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final int getType() {
        return type;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final int getRecordId() {
        return recordId;
    }

    public final void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public void add(int type, int recordId) {
        SQLiteDatabase connection = Db.getInstance(context).getConnection();
        String sql = "SELECT * FROM histories WHERE type = " + type;

        Cursor cursor = connection.rawQuery(sql, new String[]{});
        int delete = 0;

        int records = cursor.getCount();
        // Drop the oldest entry once five are stored, or the existing entry for this record
        while (cursor.moveToNext()) {
            // The loop keeps the last match, so a row holding recordId wins over the first-row
            // rule; with five rows whose third holds recordId, only the third is deleted.
            if ((cursor.isFirst() && records >= 5) || cursor.getInt(cursor.getColumnIndex(COL_RECORD_ID)) == recordId)
                delete = cursor.getInt(cursor.getColumnIndex(COL_ID));
        }

        cursor.close();

        // Zero means nothing matched, so no row is deleted.
        if (delete > 0)
            connection.execSQL("DELETE FROM histories WHERE id = " + delete);

        ContentValues values = new ContentValues();
        values.put(History.COL_TYPE, type);
        values.put(History.COL_RECORD_ID, recordId);

        connection.insert("histories", null, values);

    }

    @Override
    public void save(SQLiteDatabase db) {

    }
}
