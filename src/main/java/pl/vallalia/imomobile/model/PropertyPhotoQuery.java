/*
 * Deletes photo rows by the property they belong to, using the shared Db connection.
 */
package pl.vallalia.imomobile.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import pl.vallalia.imomobile.Db;

public class PropertyPhotoQuery extends ABaseQuery {
    protected PropertyPhotoQuery() {

    }

    public static PropertyPhotoQuery create (Context context) {
        PropertyPhotoQuery query = new PropertyPhotoQuery();
        query.context = context;
        return query;
    }

    /**
     * The id is passed as a bound argument; a property with no matching rows deletes nothing and
     * raises no error.
     */
    public void deleteByPropertyId(int propertyId) {
        Db db = Db.getInstance(context);
        SQLiteDatabase connection = db.getConnection();
        connection.delete(TABLE_NAME, PropertyPhoto.COL_PROPERTYID + "=?", new String[]{String.valueOf(propertyId)});
    }
}
