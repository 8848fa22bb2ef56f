/*
 * Builds a history view: reads histories rows of the customer and offer types, groups their record
 * ids by type, then loads the matching customers and properties. getAllList drives this, passing
 * each id list to getCustomers or getOfferts, and returns {"customers": [...], "offerts": [...]}.
 * getAll is the only action; it runs on Cordova's thread pool and replies through callbackContext.
 */
package pl.vallalia.imomobile.plugin;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.vallalia.imomobile.Db;
import pl.vallalia.imomobile.Logger;
import pl.vallalia.imomobile.model.History;
import pl.vallalia.imomobile.property.Type;

public class HistoryPlugin extends CordovaPlugin {

    static String TAG = "History plugin";

    public enum Action {
        getAll
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {

        // execute returns true at once; the reply comes later from this Runnable.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    JSONObject res = new JSONObject();

                    switch (Action.valueOf(action)) {
                        case getAll:
                            res.put("result", getAllList());
                            callbackContext.success(res);
                            break;
                        default:
                            // InvalidParameterException is an IllegalArgumentException, so it
                            // lands in the second catch below.
                            throw new InvalidParameterException("No action: " + action);
                    }

                } catch (JSONException e) {
                    Logger.log(Level.SEVERE, TAG, e);
                    callbackContext.error(e.getMessage());
                } catch (IllegalArgumentException e) {
                    // Also an action name outside Action, from valueOf.
                    Logger.log(Level.SEVERE, TAG, e);
                    callbackContext.error(e.getMessage());
                }
            }

        });
        return true;
    }

    private JSONObject getAllList() throws JSONException {
        JSONObject res = new JSONObject();

        SQLiteDatabase connection = Db.getInstance(cordova.getActivity().getApplicationContext()).getConnection();
        Integer typeOffer = History.TYPE_OFFERT;
        Integer typeCustomer = History.TYPE_CUSTOMER;
        // The IN list holds the two type codes, so only rows of these types come back.
        Cursor c = connection.rawQuery(
                String.format(
                        "SELECT * FROM %s WHERE %s IN (%s)",
                        "histories", "type", String.format("%s,%s", typeCustomer,
                                typeOffer))
                , null
        );

        // Both keys are created before the loop; since the query returns only these two types,
        // every row finds its list and get never returns null.
        HashMap<Integer, ArrayList<Integer>> set = new HashMap<>();
        set.put(typeCustomer, new ArrayList<Integer>());
        set.put(typeOffer, new ArrayList<Integer>());

        // Ids keep the cursor's row order, and an id seen twice is added twice.
        while (c.moveToNext()) {
            set.get(c.getInt(c.getColumnIndex("type")))
                    .add(c.getInt(c.getColumnIndex("record_id")));
        }

        res.put("customers", getCustomers(set.get(typeCustomer)));
        res.put("offerts", getOfferts(set.get(typeOffer)));
        c.close();

        return res;
    }

    private JSONArray getCustomers(ArrayList<Integer> ids) throws JSONException {
        JSONArray res = new JSONArray();

        if ( !ids.isEmpty() ) {
            // ArrayList.toString gives "[3, 7]"; stripping the brackets leaves "3, 7" for the IN
            // list. Results follow the database's row order, not the order of ids, and an id
            // listed twice still matches its row once.
            Cursor c = Db.getInstance(cordova.getActivity().getApplicationContext()).getConnection().rawQuery(
                    String.format(
                            "SELECT * FROM %s WHERE %s IN (%s)",
                            "customers", "id",
                            ids.toString().replaceAll("\\[|\\]", ""))
                    , null
            );

            String fullname ;

            while (c.moveToNext()) {
                JSONObject obj = new JSONObject();
                // Customers not of type 2 get "last_name first_name", or just last_name when
                // first_name is NULL.
                fullname = c.getString(c.getColumnIndex("last_name"));
                // customers of type 2 are named by last_name only
                if ( c.getInt(c.getColumnIndex("type")) == 2 ) {
                    fullname = c.getString(c.getColumnIndex("last_name"));
                } else if ( c.getString( c.getColumnIndex("first_name") ) != null ) {
                    fullname += " " + c.getString(c.getColumnIndex("first_name"));
                }

                obj.put("id", c.getInt(c.getColumnIndex("id")));
                obj.put("fullname", fullname);

                res.put(obj);
            }
            c.close();
        }

        return res;
    }

    private JSONArray getOfferts(ArrayList<Integer> ids) throws JSONException {
        JSONArray res = new JSONArray();

        if ( !ids.isEmpty() ) {
            // Uses the same id-list building as getCustomers, against properties.
            Cursor c = Db.getInstance(cordova.getActivity().getApplicationContext()).getConnection().rawQuery(
                    String.format(
                            "SELECT * FROM %s WHERE %s IN (%s)",
                            "properties", "id",
                            ids.toString().replaceAll("\\[|\\]", ""))
                    , null
            );

            while (c.moveToNext()) {
                JSONObject obj = new JSONObject();

                obj.put("id", c.getInt(c.getColumnIndex("id")));
                // type is turned into a display name by Type.getTypeName; locale is copied as
                // stored.
                obj.put("type", Type.getTypeName(c.getInt(c.getColumnIndex("type"))));
                obj.put("locale", c.getString(c.getColumnIndex("locale")));

                res.put(obj);
            }
            c.close();
        }

        return res;
    }
}
