/*
 * Turns a customers cursor into a map of Customer objects keyed by id, consuming and closing the
 * cursor.
 */
package pl.vallalia.imomobile.model;

import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;

public class CustomerPeer {

    protected HashMap<Integer, Customer> peer = new HashMap<>();

    public CustomerPeer(Context context, Cursor cursor) {
        while (cursor.moveToNext()) {
            Customer customer = new Customer(context);
            customer.populate(cursor);

            // Rows sharing an id overwrite earlier ones.
            peer.put(customer.getId(), customer);
        }

        cursor.close();
    }

    public HashMap<Integer, Customer> getPeer() {
        return peer;
    }
}
