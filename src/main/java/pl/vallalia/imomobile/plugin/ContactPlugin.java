/*
 * Serves three Cordova actions over the local database: a paged list of blocked phone numbers,
 * deletion of one blocked number by id, and the call contact history joined to customer names.
 * execute hands each request to Cordova's thread pool and sets the shared context field there.
 * Every helper reads that field to reach the Db singleton, so the helpers must run only after it
 * is set. Results are wrapped as {"result": ...}, and failures are logged and returned through the
 * error callback.
 */
package pl.vallalia.imomobile.plugin;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.PhoneNumberUtils;

import java.util.logging.Level;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.vallalia.imomobile.Db;
import pl.vallalia.imomobile.Logger;
import pl.vallalia.imomobile.Utils;

public class ContactPlugin extends CordovaPlugin {

    static int LIMIT = 50;
    static String TAG = "Contact plugin";
    private Context context;

    public enum Action {
        removeBlockedPhone,
        getBlockedPhones,
        getHistory
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        // The work runs off the calling thread, and execute returns true at once; the JavaScript
        // side gets its answer only through callbackContext.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    context = cordova.getActivity().getApplicationContext();
                    JSONObject res = new JSONObject();
                    // Action.valueOf throws IllegalArgumentException for a name not in Action. The
                    // catch below logs it and sends it back as an error.
                    switch (Action.valueOf(action)) {
                        case getBlockedPhones:
                            res.put("result", getBlockedPhones(args.getInt(0)));
                            break;
                        case removeBlockedPhone:
                            res.put("result", removeBlockedPhone(args.getInt(0)));
                            break;
                        case getHistory:
                            res.put("result", getHistory());
                            break;
                    }
                    callbackContext.success(res);
                } catch (Exception e) {
                    Logger.log(Level.SEVERE, TAG, e);
                    callbackContext.error(e.getMessage());
                }
            }

        });
        return true;
    }

    /**
     * Rows come back newest first by updated_at. The LEFT OUTER JOIN keeps call contacts with no
     * matching customer, and ifnull turns their missing names into empty strings so that getString
     * below does not fail on them.
     */
    private JSONArray getHistory() throws JSONException {
        Db db = Db.getInstance(context);

        String sqlContacts = String.format("SELECT cc.*, ifnull(c.%s, '') as firstname, ifnull(c.%s, '') as lastname " +
                        "FROM %s cc " +
                        "LEFT OUTER JOIN %s c ON cc.%s = c.%s " +
                        "ORDER BY cc.%s DESC",
                "first_name", "last_name",
                "call_contact",
                "customers", "customer_id", "id",
                "updated_at");
        Cursor crs = db.getConnection().rawQuery(sqlContacts, null);
        JSONArray jsInc = Utils.cursorToJson(crs);

        for (int i = 0; i < jsInc.length(); i++) {
            JSONObject obj = jsInc.getJSONObject(i);
            // Joining and then trimming avoids stray spaces: a first name with an empty last name
            // yields just the first name, and two empty names yield an empty string.
            obj.put("phone_number_fullname", String.format("%s %s", obj.getString("firstname"), obj.getString("lastname")).trim());
            obj.put("phone_number_formatted", PhoneNumberUtils.formatNumber(obj.getString("phone_number")));
            jsInc.put(i, obj);
        }

        return jsInc;
    }

    /**
     * Method to remove excluded contacts
     */
    private JSONObject removeBlockedPhone(int id) throws JSONException {
        // status is true when the delete removed at least one exclude_contact row, and false when
        // no row had this id.
        String where =
                String.format("%s = %d",
                        "id", id
                );
        SQLiteDatabase db = Db.getInstance(context).getConnection();
        JSONObject js = new JSONObject();
        js.put("status", db.delete("exclude_contact", where, null) > 0);

        return js;
    }


    /**
     * Pages by LIMIT rows, sorted by number case-insensitively; offset counts rows, so offset 50
     * with LIMIT 50 returns rows 51 to 100.
     */
    private JSONArray getBlockedPhones(int offset) {
        String query = String.format(
                "SELECT * FROM %s ORDER BY %s COLLATE NOCASE ASC LIMIT %s OFFSET %s", "exclude_contact", "number", String.valueOf(LIMIT), String.valueOf(offset));
        Db db = Db.getInstance(context);
        Cursor crs = db.getConnection().rawQuery(query, null);
        return Utils.cursorToJson(crs);
    }
}
