/*
 * Holds one property listing, filled either from a server JSON object or from a database cursor,
 * and written back with save. Both populate methods set the isNew flag inherited from ABase. The
 * cursor path clears it, while the JSON path takes it from saveMode. save inserts when the flag is
 * set and updates by id otherwise, clearing the flag after an insert so a second save updates the
 * same row. The currency map turns currency_id into a code, and getFromJson reads extra attributes
 * out of the json column's text.
 */
package pl.vallalia.imomobile.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.vallalia.imomobile.Logger;

public class Property extends ABase {

    static final String TAG = "Property model";
    /**
     * Each column name is also the key read from JSON in populate(JSONObject, boolean) and from
     * the cursor in populate(Cursor), so renaming one changes both the database mapping and the
     * expected server key.
     */
    public static final String TABLE_NAME = "properties";
    public static final String COL_ID = "id";
    public static final String COL_TYPE = "type";
    public static final String COL_UPDATETIME = "update_time";
    public static final String COL_CUSTOMER_ID = "customer_id";
    public static final String COL_IS_MY = "is_my";
    public static final String COL_LOCALE = "locale";
    public static final String COL_LOCALE_INTERNET = "locale_internet";
    public static final String COL_MAP_X = "map_x";
    public static final String COL_MAP_Y = "map_y";
    public static final String COL_PRICE = "price";
    public static final String COL_AREA = "area";
    public static final String COL_JSON = "json";
    public static final String COL_CURRENCY_ID = "currency_id";
    public static final String COL_ROOMS = "rooms";
    public static final String COL_STATUS = "status";

    private int id;
    private int type;
    private String update_time;
    private int customer_id;
    private int is_my;
    private String locale;
    private String locale_internet;
    private String map_x;
    private String map_y;
    private String price;
    private String area;
    /**
     * Raw JSON text kept as a string; getFromJson parses it again on every call instead of keeping
     * a parsed object.
     */
    private String json;
    private int currency_id;
    private String rooms;
    private int status;

    /**
     * Fixed lookup from currency_id to a code, filled in the constructor; ids outside 0 to 2 have
     * no entry.
     */
    private final HashMap<Integer, String> currency = new HashMap<Integer, String>();

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getRooms() {
        return rooms;
    }

    public void setRooms(String rooms) {
        this.rooms = rooms;
    }

    public final int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getMapX() {
        return map_x;
    }

    public void setMapX(String map_x) {
        this.map_x = map_x;
    }

    public String getMapY() {
        return map_y;
    }

    public void setMapY(String map_y) {
        this.map_y = map_y;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final int getType() {
        return type;
    }

    public final String getUpdateTime() {
        return this.update_time;
    }

    public final void setUpdateTime(String update_time) {
        this.update_time = update_time;
    }

    public final void setCustomerId(int customer_id) {
        this.customer_id = customer_id;
    }

    public final int getCustomerId() {
        return this.customer_id;
    }

    public final void setIsMy(int is_my) {
        this.is_my = is_my;
    }

    public final int getIsMy() {
        return this.is_my;
    }

    public final void setLocale(String locale) {
        this.locale = locale;
    }

    public final String getLocale() {
        return this.locale;
    }

    public final void setLocaleInternet(String locale) {
        this.locale_internet = locale;
    }

    public final String getLocaleInternet() {
        return this.locale_internet;
    }

    public final void setJson(String json) {
        this.json = json;
    }

    public final String getJson() {
        return this.json;
    }

    public Property(Context context) {
        super(context);
        this.currency.put(0, "PLN");
        this.currency.put(1, "EURO");
        this.currency.put(2, "USD");
    }

    public int getCurrencyId() {
        return currency_id;
    }

    public void setCurrencyId(int currency_id) {
        this.currency_id = currency_id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Maps the stored id through the table built in the constructor, so 1 gives "EURO"; any id
     * other than 0, 1 or 2 yields null rather than a default.
     */
    public String getCurrency() {
        return this.currency.get(this.currency_id);
    }

    /**
     * Builds one ContentValues entry for each name from getFieldNames, reading each value through
     * getByName, then inserts or updates depending on isNew.
     */
    public void save (SQLiteDatabase connection) {
        ContentValues values = new ContentValues();
        for (String colName : getFieldNames()) {
            values.put(colName, getByName(colName));
        }
        if (isNew) {
            // The row id returned by insert is not read back, so id must already hold the intended
            // key, as it does after populate(JSONObject, ...).
            connection.insert(TABLE_NAME, null, values);
            // Flipping isNew after the insert makes the next save on this object an update of the
            // same row instead of a second insert.
            isNew = !isNew;
        } else {
            // Matches on the current id; if no row has it, update changes nothing and no error is
            // raised here.
            connection.update(TABLE_NAME, values, COL_ID + "=?", new String[]{String.valueOf(this.id)});
        }
    }

    /**
     * The cursor must be positioned on a row that has all fifteen columns, since each one is
     * looked up by name.
     */
    public void populate (Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndex(COL_ID));
        this.type = cursor.getInt(cursor.getColumnIndex(COL_TYPE));
        this.update_time = cursor.getString(cursor.getColumnIndex(COL_UPDATETIME));
        this.customer_id = cursor.getInt(cursor.getColumnIndex(COL_CUSTOMER_ID));
        this.is_my = cursor.getInt(cursor.getColumnIndex(COL_IS_MY));
        this.locale = cursor.getString(cursor.getColumnIndex(COL_LOCALE));
        this.locale_internet = cursor.getString(cursor.getColumnIndex(COL_LOCALE_INTERNET));
        this.map_x = cursor.getString(cursor.getColumnIndex(COL_MAP_X));
        this.map_y = cursor.getString(cursor.getColumnIndex(COL_MAP_Y));
        this.price = cursor.getString(cursor.getColumnIndex(COL_PRICE));
        this.area = cursor.getString(cursor.getColumnIndex(COL_AREA));
        this.json = cursor.getString(cursor.getColumnIndex(COL_JSON));
        this.currency_id = cursor.getInt(cursor.getColumnIndex(COL_CURRENCY_ID));
        this.rooms = cursor.getString(cursor.getColumnIndex(COL_ROOMS));
        this.status = cursor.getInt(cursor.getColumnIndex(COL_STATUS));

        // A row loaded from the database already exists, so a later save must update rather than
        // insert.
        this.isNew = false;
    }

    /**
     * Only id is mandatory: json.getInt(COL_ID) throws when it is absent, while every other key
     * falls back to 0 for numbers or null for text. saveMode decides whether the next save inserts
     * (true) or updates (false).
     */
    public void populate (JSONObject json, boolean saveMode) throws JSONException {
        try {
            this.isNew = saveMode;
            this.id = json.getInt(COL_ID);
            this.type = (json.has(COL_TYPE)) ? json.getInt(COL_TYPE) : 0;
            this.update_time = (json.has(COL_UPDATETIME)) ? json.getString(COL_UPDATETIME) : null;
            this.customer_id = (json.has(COL_CUSTOMER_ID)) ? json.getInt(COL_CUSTOMER_ID) : 0;
            this.is_my = (json.has(COL_IS_MY)) ? json.getInt(COL_IS_MY) : 0;
            this.locale = (json.has(COL_LOCALE)) ? json.getString(COL_LOCALE) : null;
            this.locale_internet = (json.has(COL_LOCALE_INTERNET)) ? json.getString(COL_LOCALE_INTERNET) : null;
            this.map_x = (json.has(COL_MAP_X)) ? json.getString(COL_MAP_X) : null;
            this.map_y = (json.has(COL_MAP_Y)) ? json.getString(COL_MAP_Y) : null;
            this.price = (json.has(COL_PRICE)) ? json.getString(COL_PRICE) : null;
            this.area = (json.has(COL_AREA)) ? json.getString(COL_AREA) : null;
            this.rooms = (json.has(COL_ROOMS)) ? json.getString(COL_ROOMS) : null;
            this.json = (json.has(COL_JSON)) ? json.getString(COL_JSON) : null;
            this.currency_id = (json.has(COL_CURRENCY_ID)) ? json.getInt(COL_CURRENCY_ID) : 0;
            // Status alone is also checked for an explicit JSON null, so {"status": null} gives 0
            // instead of a JSONException from getInt.
            this.status = (json.has(COL_STATUS) && !json.isNull(COL_STATUS)) ? json.getInt(COL_STATUS) : 0;
        } catch (Exception e) {
            String msg = String.format("%s [%s]", e.getMessage(), (json != null) ? json.toString() : "");
            Logger.log(Level.SEVERE, msg, e);
            throw e;
        }
    }

    /**
     * Reads this.json as an object whose values are arrays, and returns the first element of the
     * named array. A missing key, an empty array, a non-array value, unparsable or absent JSON all
     * give defaultVal, and parse errors are also logged.
     */
    public String getFromJson(String name, String defaultVal) {
        try {
            // String.valueOf turns a null json field into the text "null", which does not parse as
            // an object, so it ends in the default instead of a NullPointerException.
            JSONObject json = new JSONObject(String.valueOf(this.json));
            if (json.has(name)) {
                JSONArray val = json.getJSONArray(name);
                // Later elements are ignored, so {"floor":["3","4"]} read with name "floor" yields
                // "3".
                return val.getString(0);
            }
        } catch (JSONException e) {
            Logger.log(Level.SEVERE, TAG, e);
        }
        return defaultVal;
    }

    /**
     * Same lookup with an empty string as the fallback, so callers cannot tell a missing key from
     * a stored empty value.
     */
    public String getFromJson(String name) {
        return this.getFromJson(name, "");
    }
}
