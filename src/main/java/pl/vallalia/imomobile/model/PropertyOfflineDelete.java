/*
 * Records a property deletion made while offline as a row linking a property id to an imo id,
 * saved through the insert-or-update pattern driven by the inherited isNew flag.
 */
package pl.vallalia.imomobile.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class PropertyOfflineDelete extends ABase {
    public static final String TABLE_NAME = "propertiesOfflineDeletes";
    public static final String COL_ID = "id";
    public static final String COL_PROPERTY_ID = "property_id";
    public static final String COL_IMOID = "imo_id";

    private int id;
    private int propertyId;
    private int imoId;

    public final int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final int getImoId() {
        return imoId;
    }

    public final void setImoId(int imoId) {
        this.imoId = imoId;
    }

    public final int getPropertyId() {
        return propertyId;
    }

    public final void setPropertyId(int propertyId) {
        this.propertyId = propertyId;
    }

    public PropertyOfflineDelete(Context context) {
        super(context);
    }

    /**
     * Writes only property_id and imo_id; id is left to the database on insert and used as the key
     * on update.
     */
    public void save (SQLiteDatabase connection) {
        ContentValues values = new ContentValues();
        values.put(COL_PROPERTY_ID, this.propertyId);
        values.put(COL_IMOID, this.imoId);
        if (isNew) {
            // Keeps the row id that insert returns, which is -1 if the insert failed, so later
            // saves update by that id.
            this.id = (int) connection.insert(TABLE_NAME, null, values);
            isNew = !isNew;
        } else {
            connection.update(TABLE_NAME, values, COL_ID + "=?", new String[]{String.valueOf(this.id)});
        }
    }
}
