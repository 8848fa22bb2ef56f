/*
 * Reads and writes rows of the local customers table on the shared database connection. Reads go
 * through CustomerPeer, which turns the cursor into Customer objects. findOneById signals a
 * missing row with IllegalArgumentException, and both update(JSONObject) and replace use that to
 * choose what to do. Writes take their values from JSON objects keyed by column name.
 */
package pl.vallalia.imomobile.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

import pl.vallalia.imomobile.Db;
import pl.vallalia.imomobile.Logger;

public class CustomerQuery extends ABaseQuery {


    protected CustomerQuery() { }

    /**
     * This factory is not ment to keep the connection.
     *
     * @param context Current application context.
     * @return New object of CustomerQuery.
     */
    public static CustomerQuery create(Context context) {
        // Each call gets a fresh query holding only the context; the database is fetched from Db
        // on every operation.
        CustomerQuery query = new CustomerQuery();
        query.context = context;
        return query;
    }

    /**
     * Find all by with custom order and limit. For support pagination form lists.
     *
     * @param limit  limit of fetched rows
     * @param offset offset of fetched rows for support pagination and so on.
     * @return peer of fetched records.
     */
    public CustomerPeer findByOrderLimit(int limit, int offset) {
        String dql = "SELECT * FROM customers";
        // Sorting last_name with NOCASE ignores letter case; for example, limit 20 and offset 40
        // fetch rows 41 to 60 of that order.
        dql += String.format(" ORDER BY %s COLLATE NOCASE ASC LIMIT %s OFFSET %s", "last_name",
                String.valueOf(limit), String.valueOf(offset));

        Cursor result = Db.getInstance(context).getConnection().rawQuery(dql, new String[]{});
        return new CustomerPeer(context, result);
    }

    public Customer findOneById(int id) {
        String dql = "SELECT * FROM customers WHERE id=" + String.valueOf(id);

        Cursor result = Db.getInstance(context).getConnection().rawQuery(dql, null);
        CustomerPeer peer = new CustomerPeer(context, result);

        // The peer is keyed by id, so a hit means the row exists.
        if (peer.getPeer().containsKey(id)) {
            return peer.getPeer().get(id);
        }

        throw new IllegalArgumentException("Brak klienta o id " + Integer.toString(id));
    }

    public void update(JSONObject object) throws JSONException {
        int id = object.getInt("id");
        try {
            Customer customer = CustomerQuery.create(context).findOneById(id);
            update(object, customer);
        } catch (IllegalArgumentException e) {
            // Nie mamy tego rekordu u nas, to nie mamy czego aktualizować (:
            Logger.log(Level.WARNING, TAG, e);
        }
    }

    public void update(JSONObject object, Customer customer) throws JSONException {
        ContentValues values = new ContentValues();
        List<String> columns = customer.getFieldNames();
        for (String column : columns) {
            if (column.equals("id")) continue;
            // Every model column except id is written; a column absent from the JSON is set to
            // null, clearing it.
            String value = object.has(column) ? object.getString(column) : null;
            values.put(column, value);
        }

        if (values.size() > 0)
            Db.getInstance(context).getConnection().update("customers", values, "id=?", new String[]{String.valueOf(customer.getId())});
    }

    public void delete(int id) {
        Db.getInstance(context).getConnection().delete("customers", "id=?", new String[]{String.valueOf(id)});
    }

    public void insert(JSONObject object) throws JSONException {
        ContentValues values = new ContentValues();

        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Each key is taken as a column name and each value is stored as its string form.
            values.put(key, object.getString(key));
        }

        Db.getInstance(context).getConnection().insert("customers", null, values);
    }

    public void replace(JSONObject object) throws JSONException {
        int id = object.getInt("id");
        try {
            // A row with this id is updated in place; when findOneById finds none, the object is
            // inserted as a new row.
            Customer customer = CustomerQuery.create(context).findOneById(id);
            update(object, customer);
        } catch (IllegalArgumentException e) {
            insert(object);
        }
    }
}
