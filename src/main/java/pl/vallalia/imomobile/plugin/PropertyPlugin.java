/*
 * Exposes offer (property) operations to the Cordova web layer: execute decodes each call, runs it
 * on the Cordova thread pool and answers through the callback with a JSON object whose "result"
 * key holds the data. Lists, details, photos and notes are read from the local SQLite database or,
 * when the network is up, fetched by starting a SocketClient with a sync task that fills a JSON
 * object passed to it. The task field, set by the last list action, decides whether lists come
 * back paged by Pager or grouped by type name. getDetails stores the offer it built in
 * currentProperty, which map, share and shareFacebook read, so getDetails must run before them.
 */
package pl.vallalia.imomobile.plugin;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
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
import pl.vallalia.imomobile.MainActivity;
import pl.vallalia.imomobile.Pager;
import pl.vallalia.imomobile.Utils;
import pl.vallalia.imomobile.model.CustomerQuery;
import pl.vallalia.imomobile.model.History;
import pl.vallalia.imomobile.model.HistoryQuery;
import pl.vallalia.imomobile.model.Property;
import pl.vallalia.imomobile.model.PropertyOfflineDelete;
import pl.vallalia.imomobile.model.PropertyQuery;
import pl.vallalia.imomobile.property.Photos;
import pl.vallalia.imomobile.property.Share;
import pl.vallalia.imomobile.property.Sort;
import pl.vallalia.imomobile.property.Type;
import pl.vallalia.imomobile.sync.Network;
import pl.vallalia.imomobile.sync.PhotosTask;
import pl.vallalia.imomobile.sync.PropertyNoteTask;
import pl.vallalia.imomobile.sync.PropertyRemoveTask;
import pl.vallalia.imomobile.sync.PropertySaveTask;
import pl.vallalia.imomobile.sync.PropertyStatusTask;
import pl.vallalia.imomobile.sync.PropertyTask;
import pl.vallalia.imomobile.sync.SearchTask;
import pl.vallalia.imomobile.sync.SocketClient;

/**
 * Plugin bazy właściwości.
 *
 */
public class PropertyPlugin extends CordovaPlugin {
    /**
     * Action names accepted by execute; a name outside this set makes valueOf throw
     * IllegalArgumentException, which execute reports through callbackContext.error.
     */
    public enum Action {
        getStatuses, getAll, getSearch, getDetails, map, getRemote, getPhotos, delete, share, getNote, saveNote, shareFb
    }

    /**
     * Application context, set again at the start of every pooled run and used by all database and
     * sync calls.
     */
    private Context context;
    /**
     * Set only by getStatuses, getSearch and getAll; "search" makes list results paged, any other
     * value returns them grouped by type. Other actions keep the last value, and all pooled runs
     * share this field.
     */
    private String task = "search";
    private static final String TAG = "Properties Plugin";
    /**
     * The offer last built by getDetails; map, share and shareFacebook read it, so it is null
     * until getDetails has run once.
     */
    private JSONObject currentProperty;

    /**
     * Metoda wykonywana przez Cordove
     *
     * @param action
     * @param args
     * @param callbackContext
     * @return
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {

        // Work runs on the Cordova thread pool and execute returns true at once; the answer
        // reaches JavaScript only through callbackContext.
        this.cordova.getThreadPool().execute(new Runnable() {

            @Override
            public void run() {

                try {
                    context = cordova.getActivity().getApplicationContext();
                    JSONObject json = new JSONObject();
                    // Actions with no data (map, getRemote, delete, share, shareFb) still answer
                    // success with an empty JSON object.
                    switch (Action.valueOf(action)) {
                        case getStatuses:
                            task = "statuses";
                            json.put("result", getStatuses());
                            break;
                        case getSearch:
                            task = "search";
                            json.put("result", getAllSearchList(args.getJSONObject(0), args.getInt(1)));
                            break;
                        case getAll:
                            task = "lists";
                            json.put("result", getAllList(args.getJSONArray(0), args.getBoolean(1)));
                            break;
                        case getDetails:
                            json.put("result", getDetails(args.getInt(0), args.getInt(1), args.getBoolean(2)));
                            break;
                        case map:
                            map(args.getString(0), args.getString(1));
                            break;
                        case getRemote:
                            getRemote(args.getInt(0));
                            break;
                        case delete:
                            delete(args.getInt(0));
                            break;
                        case getPhotos:
                            json.put("result", getPhotos(args.getInt(0), args.getBoolean(1)));
                            break;
                        case share:
                            share();
                            break;
                        case getNote:
                            json.put("result", getNote(args.getInt(0)));
                            break;
                        case saveNote:
                            json.put("result", saveNote(args.getInt(0), args.getString(1)));
                            break;
                        case shareFb:
                            shareFacebook();
                            break;
                        default:
                            throw new InvalidParameterException("No action: " + action);
                    }
                    callbackContext.success(json);
                } catch (Exception e) {
                    // Any failure, including an unknown action name or a null currentProperty, is
                    // sent back as the exception message.
                    callbackContext.error(e.getMessage());
                    Logger.log(Level.SEVERE, TAG, e);
                }
            }
        });
        return true;
    }

    /**
     * Pobiera statusy ofert
     *
     * @return JSONArray
     * @throws JSONException
     */
    private JSONArray getStatuses() throws JSONException {
        SQLiteDatabase db = Db.getInstance(context).getConnection();

        // When online, a status sync task is started first; the local propertiesStatus table is
        // then read, so the answer holds whatever rows are stored at that point.
        if (Network.isNetworkAvailable(context)) {
            Logger.log(Level.SEVERE, "Jest sieć, pobieram statusy.");
            SocketClient client = new SocketClient(new PropertyStatusTask(context), context);
            client.start();
        }

        String sql = String.format("SELECT * FROM %s", "propertiesStatus");
        Cursor cursor = db.rawQuery(sql, null);

        JSONArray statuses = new JSONArray();
        JSONObject items;
        while (cursor.moveToNext()) {
            items = new JSONObject();
            // Column 0 is taken as the id and column 1 as the name, by position.
            items.put("id", cursor.getInt(0));
            items.put("name", cursor.getString(1));
            // Each status is stored at the index equal to its id, and JSONArray.put(int, Object)
            // pads gaps with null, so ids 1 and 3 give [null, status 1, null, status 3].
            statuses.put(cursor.getInt(0), items);
        }
        cursor.close();

        return statuses;
    }

    /**
     * Pobiera listę wszystkich ofert w zależności od flagi. Jedna strona.
     *
     * @param type
     * @param local_only
     * @return
     * @throws Exception
     */
    private JSONObject getAllList(JSONArray type, boolean local_only) throws Exception {
        JSONObject params = new JSONObject();
        JSONArray types = new JSONArray();
        for (int i = 0; i < type.length(); i++) {
            types.put(type.getInt(i));
        }
        params.put("type", types);
        // local_only makes getAllSearchList skip the network even when it is available.
        if (local_only) {
            params.put("local_only", 1);
        }
        // A limit of [5, 0] is always set, so each requested type returns at most its first five
        // rows (LIMIT 5 OFFSET 0), and page 1 is passed on.
        params.put("limit", new JSONArray().put(5).put(0));
        return getAllSearchList(params, 1);
    }

    /**
     * When the filter has no "limit", a page of 10 is filled in; for example, page 3 gives
     * [10, 20], which means LIMIT 10 OFFSET 20.
     */
    private JSONObject getAllSearchList(JSONObject filter, int page) throws JSONException {
        if (!filter.has("limit")) {
            filter.put("limit", new JSONArray().put(10).put(10 * page - 10));
        }
        // Local data answers when offline, or when local_only is present and above zero; otherwise
        // a remote search is run.
        if (!Network.isNetworkAvailable(context) || filter.has("local_only") && filter.getInt("local_only") > 0) {
            return getLocalList(filter, page);
        } else {
            JSONObject success = new JSONObject();
            success.put("from_type", filter.optString("type"));
            // SearchTask fills success with the found offers; success and getCount() are read
            // right after start() returns.
            SearchTask searchTask = new SearchTask(context, filter, success);
            SocketClient client = new SocketClient(searchTask, context);
            client.start();
            JSONObject result;

            // from_type is always there; a further key means the search found offers.
            if (success.length() > 1) {
                if (task.equals("search")) {
                    // Pager pages the remote total at 10 per page; for other tasks the filled
                    // object is returned as it is.
                    Pager pager = new Pager(searchTask.getCount(), success, 10, page);
                    result = pager.toJSONObject();
                } else {
                    result = success;
                }
            } else {
                // A remote search that added nothing falls back to the local database with the
                // same filter and page.
                result = getLocalList(filter, page);
            }

            return result;
        }

    }

    /**
     * Pobiera listę ofert z lokalnej bazy danych
     *
     * @param filter
     * @param page
     * @return JSONObject
     * @throws JSONException
     */
    private JSONObject getLocalList(JSONObject filter, int page) throws JSONException {

        ArrayList<String> sql_cond;
        SQLiteDatabase db = Db.getInstance(context).getConnection();

        JSONObject result;
        String query;
        HashMap<Integer, Cursor> result_list;
        HashMap<Integer, Integer> counts;
        Cursor cursor;

        try {
            result = new JSONObject();
            result.put("from_type", filter.optString("type"));
            result_list = new HashMap<Integer, Cursor>();
            counts = new HashMap<Integer, Integer>();

            JSONArray type = new JSONArray();

            if (!filter.has("type") || filter.isNull("type")) {

                // With no type, or a null one, types 0 to 9 are all queried, ten queries in all.
                for (int i = 0; i < 10; i++) {
                    type.put(i);
                }

            } else if (filter.get("type") instanceof JSONArray) {

                // A list of types, as getAll sends it, is queried type by type.
                type = filter.getJSONArray("type");

            } else {

                // A single value becomes a one-element array, kept as a string.
                type.put(filter.getString("type"));

            }

            // The caller's "type" is overwritten with the normalised array, so the filter object is
            // changed in place.
            filter.put("type", type);
            int size = filter.getJSONArray("type").length();

            // One SELECT, and for searches one COUNT, runs per type; the filter conditions below
            // are the same for each, and only the type argument differs.
            for (int i = 0; i < size; i++) {

                ArrayList<String> query_args = new ArrayList<String>();
                // Values go in as bound ? arguments in the order they are appended to query_args,
                // so the order of the clauses and of the add calls must stay matched.
                query = String.format(" WHERE %s = ?",
                        "type"
                );
                query_args.add(String.valueOf(filter.getJSONArray("type").get(i)));

                if (filter.has("locale") && !filter.isNull("locale")) {

                    try {
                        // The locale filter arrives Base64-encoded and is decoded as UTF-8 text
                        // before matching.
                        byte[] decoded = Base64.decode(filter.getString("locale"), Base64.DEFAULT);
                        // the decoded text is matched anywhere inside locale
                        query += " AND locale LIKE '%' || ? || '%'";
                        query_args.add(new String(decoded, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        Logger.log(Level.WARNING, TAG, e);
                    }
                }

                if (filter.has("status")) {

                    JSONArray status = filter.getJSONArray("status");

                    if (status.length() > 0) {
                        sql_cond = new ArrayList<String>();

                        for (int j = 0; j < status.length(); j++) {
                            // Each status adds one bound term; statuses [2, 5] give " AND ((status
                            // = ?) OR (status = ?))" with arguments "2" and "5". An empty array
                            // adds nothing.
                            sql_cond.add(j, String.format("(%s = ?)"
                                    , "status"
                            ));
                            query_args.add(status.get(j).toString());
                        }

                        query += String.format(" AND (%s)", TextUtils.join(" OR ", sql_cond));
                    }
                }

                if (filter.has("id") && !filter.isNull("id")) {
                    query += " AND id = ?";
                    query_args.add(filter.getString("id"));
                }

                // Bounds are inclusive and each side is optional; price {from: 100000} alone gives
                // only "price >= ?". Area and rooms below follow the same rule.
                if (filter.has("price") && !filter.isNull("price")) {
                    JSONObject price = filter.getJSONObject("price");
                    if (price.has("from")) {
                        query += " AND price >= ?";
                        query_args.add(filter.getJSONObject("price").getString("from"));
                    }

                    if (price.has("to")) {
                        query += " AND price <= ?";
                        query_args.add(filter.getJSONObject("price").getString("to"));
                    }
                }

                if (filter.has("area") && !filter.isNull("area")) {
                    JSONObject area = filter.getJSONObject("area");
                    if (area.has("from")) {
                        query += " AND area >= ?";
                        query_args.add(filter.getJSONObject("area").getString("from"));
                    }

                    if (area.has("to")) {
                        query += " AND area <= ?";
                        query_args.add(filter.getJSONObject("area").getString("to"));
                    }
                }

                if (filter.has("rooms") && !filter.isNull("rooms")) {
                    JSONObject rooms = filter.getJSONObject("rooms");
                    if (rooms.has("from")) {
                        query += " AND rooms >= ?";
                        query_args.add(filter.getJSONObject("rooms").getString("from"));
                    }

                    if (rooms.has("to")) {
                        query += " AND rooms <= ?";
                        query_args.add(filter.getJSONObject("rooms").getString("to"));
                    }
                }

                if (filter.has("is_primary_market") && !filter.isNull("is_primary_market")) {
                    String primary_market;

                    if (filter.getString("is_primary_market").equals("0")) {
                        primary_market = "wtórny";
                    } else {
                        primary_market = "pierwotny";
                    }
                    // The market filter matches text inside the stored json column, not a column
                    // of its own; "0" selects the first label and any other value the second. The
                    // label is written into the SQL, not bound.
                    query += " AND json LIKE '%id_rynku\":[\"" + primary_market + "\"%'";
                }

                // is_my filters only when it equals 1; other values add nothing.
                if (filter.has("is_my") && !filter.isNull("is_my") && filter.getInt("is_my") == 1) {
                    query += " AND is_my = 1";
                }

                String limitStr = "";
                // LIMIT and OFFSET apply to each type's query separately, so getAll's [5, 0] over
                // three types can return up to 15 offers.
                if (filter.has("limit")) {
                    limitStr = " LIMIT " + filter.getJSONArray("limit").getInt(0)
                            + " OFFSET " + filter.getJSONArray("limit").getInt(1);
                }

                String select_sql = String.format(
                        "SELECT * FROM %s %s %s",
                        "properties", query, limitStr);

                String[] select_args = query_args.toArray(new String[query_args.size()]);
                cursor = db.rawQuery(select_sql, select_args);
                result_list.put(i, cursor);

                if (task.equals("search")) {
                    // The count query reuses the WHERE clause and arguments without the LIMIT,
                    // giving this type's total matches across all pages.
                    String query_count_sql = String.format(
                            "SELECT COUNT(*) AS c FROM %s %s",
                            "properties", query);

                    Cursor query_count = db.rawQuery(query_count_sql, select_args);
                    if (query_count.moveToFirst()) {
                        counts.put(i, query_count.getInt(0));
                    }
                    query_count.close();
                }
            }

            String key;
            JSONObject offer;
            int count = 0;
            // result_list is keyed 0 to size-1, so reading by index keeps type order; each cursor
            // is closed after it is drained.
            for (int i = 0; i < result_list.size(); i++) {
                cursor = result_list.get(i);
                while (cursor.moveToNext()) {
                    Property property = new Property(context);
                    property.populate(cursor);

                    JSONArray items = new JSONArray();
                    // Offers are grouped under their type name; if two types share a name, their
                    // offers end up in the same array.
                    key = Type.getTypeName(cursor.getInt(cursor.getColumnIndex("type")));
                    int propertyId = cursor.getInt(cursor.getColumnIndex("id"));

                    if (result.has(key)) {
                        items = result.getJSONArray(key);
                    }

                    Photos property_photos = new Photos(context, property);
                    offer = new JSONObject();
                    offer.put("id", propertyId);
                    offer.put("type", cursor.getInt(cursor.getColumnIndex("type")));
                    offer.put("locale", cursor.getString(cursor.getColumnIndex("locale")));
                    offer.put("price", cursor.getString(cursor.getColumnIndex("price")));
                    offer.put("area", cursor.getString(cursor.getColumnIndex("area")));
                    offer.put("currency_id", cursor.getInt(cursor.getColumnIndex("currency_id")));
                    offer.put("type_str", key);
                    offer.put("photo", property_photos.getFirst());
                    offer.put("rooms", property.getFromJson("liczba_pokoi", ""));
                    // Rows from this path are marked as local, not remote.
                    offer.put("is_remote", false);
                    offer.put("local_offert", true);
                    items.put(offer);

                    result.put(key, items);
                }
                cursor.close();
                if (task.equals("search")) {
                    // Per-type counts are summed; types with 12 and 3 matches give the Pager 15.
                    count += counts.containsKey(i) ? counts.get(i) : 0;
                }
            }
            JSONObject list;
            if (task.equals("search")) {
                Pager pager = new Pager(count, result, 10, page);
                list = pager.toJSONObject();
            } else {
                list = result;
                // Non-search lists are not paged but sorted with Sort.sortJsonObject.
                list = Sort.sortJsonObject(list);
            }
            return list;
        } catch (JSONException e) {
            throw e;
        }
    }

    /**
     * Pobiera notatke
     *
     * @param id
     * @return
     */
    private JSONObject getNote(int id) throws JSONException {
        // Remote mode with type -1 is used, so this also starts a PropertyTask, adds a history
        // entry when the offer is stored locally, and replaces currentProperty.
        JSONObject details = this.getDetails(id, -1, true);
        JSONObject result = new JSONObject();
        // The details must hold a "json" key with JSON text; if it is absent, getString throws and
        // the error reaches the caller.
        JSONObject json = new JSONObject(details.getString("json"));
        // A missing "notatnik" key gives message "error" with no note, not an exception.
        if (json.has("notatnik")) {
            result.put("note", json.get("notatnik"));
            result.put("message", "success");
        } else {
            result.put("message", "error");
        }
        result.put("property_id", id);
        return result;
    }

    /**
     * Zapisuje notatkę
     *
     * @param id
     * @return
     */
    private JSONObject saveNote(int id, String msg) throws JSONException {
        JSONObject note = new JSONObject();
        note.put("id", id);
        note.put("text", msg);
        // PropertyNoteTask sends the note; the returned object is the note that was sent, whatever
        // the sync outcome.
        SocketClient client = new SocketClient(new PropertyNoteTask(context, id, note), context);
        client.start();
        return note;
    }

    /**
     * Pobiera szczegóły oferty
     *
     * @param id
     * @param type
     * @param remote
     * @return JSONObejct
     * @throws JSONException
     */
    private JSONObject getDetails(int id, int type, boolean remote) throws JSONException {

        // Defaults for the answer: is_insert stays false unless the offer is found in the local
        // table.
        JSONObject result = new JSONObject();
        result.put("from_type", type);
        result.put("id", id);
        result.put("is_insert", false);
        result.put("is_remote", false);
        SQLiteDatabase db = Db.getInstance(context).getConnection();

        if (remote) {
            // Remote mode only checks whether the offer is stored locally, to set is_insert and
            // in_favorites and record a history entry; the PropertyTask then fills result with the
            // remote details.
            String query = String.format("SELECT %s FROM %s WHERE %s = %s"
                    , "id"
                    , "properties"
                    , "id"
                    , String.valueOf(id)
            );

            Cursor c = db.rawQuery(query, null);
            if (c.moveToFirst()) {
                result.put("is_insert", true);
                result.put("in_favorites", HistoryQuery.create(context).inFavorites(c.getInt(0), History.TYPE_FAVORITES_OFFERT));
                History history = new History(context);
                history.add(History.TYPE_OFFERT, c.getInt(0));
            }
            c.close();

            SocketClient client = new SocketClient(new PropertyTask(context, id, result), context);
            client.start();
        } else {
            // Local mode copies the stored row's columns into result; with no row, only the
            // defaults remain.
            Cursor cursor = db.rawQuery("SELECT * FROM properties WHERE id=" + String.valueOf(id), null);
            if (cursor.moveToFirst()) {
                int propertyId = cursor.getInt(cursor.getColumnIndex("id"));
                result.put("id", propertyId);
                result.put("customer_id", cursor.getInt(cursor.getColumnIndex("customer_id")));
                result.put("area", cursor.getInt(cursor.getColumnIndex("area")));
                result.put("type", cursor.getInt(cursor.getColumnIndex("type")));
                result.put("locale", cursor.getString(cursor.getColumnIndex("locale")));
                result.put("locale_internet", cursor.getString(cursor.getColumnIndex("locale_internet")));
                result.put("json", cursor.getString(cursor.getColumnIndex("json")));
                result.put("map_x", cursor.getString(cursor.getColumnIndex("map_x")));
                result.put("map_y", cursor.getString(cursor.getColumnIndex("map_y")));
                result.put("price", cursor.getString(cursor.getColumnIndex("price")));
                result.put("type_name", Type.getTypeName(cursor.getInt(cursor.getColumnIndex("type"))));
                result.put("is_insert", true);
                result.put("in_favorites", HistoryQuery.create(context).inFavorites(propertyId, History.TYPE_FAVORITES_OFFERT));
                Photos photos = new Photos(context, propertyId);
                result.put("photos", photos.localUrls());
                History history = new History(context);
                history.add(History.TYPE_OFFERT, propertyId);
            }
            cursor.close();
        }

        // A type given by the caller overrides type_name; -1 keeps the one from the local row, if
        // any.
        if (type > -1) {
            result.put("type_name", Type.getTypeName(type));
        }
        Property property = new Property(context);
        property.populate(result, remote);
        int property_type = property.getType();

        // Odd type codes take the price from the JSON field cena_wynajmu (empty when absent). In
        // Java -1 % 2 is -1, so type -1 never passes the first test and only the property's own
        // type decides; type 3 or property type 5 both swap the price.
        if (type % 2 == 1 || property_type % 2 == 1) {
            String rent = property.getFromJson("cena_wynajmu", "");
            result.put("price", rent);
        }

        if (result.has("customer_id") && result.getInt("customer_id") > 0) {
            // A customer id that findOneById rejects with IllegalArgumentException is reset to 0.
            try {
                CustomerQuery.create(context).findOneById(result.getInt("customer_id"));
            } catch (IllegalArgumentException e) {
                result.put("customer_id", 0);
            }
        }
        // Stored for map, share and shareFacebook, which act on the last offer shown.
        currentProperty = result;
        return result;
    }

    /**
     * Pobiera zdalne szczegóły oferty
     *
     * @param id
     * @throws JSONException
     */
    private void getRemote(int id) throws JSONException {
        Logger.log(Level.ALL, "Pobieranie oferty id: " + String.valueOf(id));
        // The dialog text is only changed when the plugin's activity is MainActivity.
        if (cordova.getActivity().getClass().getSimpleName().equals("MainActivity")) {
            MainActivity.loadingdialog.setMessage("Pobieranie oferty...");
        }
        SQLiteDatabase db = Db.getInstance(context).getConnection();
        String countSql = "SELECT COUNT(*) FROM properties WHERE id=" + String.valueOf(id);
        Logger.log(Level.ALL, "Zapytanie: " + countSql);
        Cursor c = db.rawQuery(countSql, null);

        // PropertySaveTask downloads the offer only when no row with this id exists; a stored
        // offer is not fetched again.
        if (c.moveToFirst() && c.getInt(0) == 0) {
            SocketClient client = new SocketClient(new PropertySaveTask(context, id), context);
            client.start();
        } else {
            Logger.log(Level.ALL, "Oferta jest już pobrana");
        }
        c.close();
    }

    /**
     * Usuwa ofertę
     *
     * @param id
     * @throws JSONException
     */
    private void delete(int id) throws JSONException {
        // The offer is looked up by its local id; a missing offer ends the call with nothing
        // deleted and a success answer.
        Property property = PropertyQuery.create(context).findOneById(id);
        if (property != null) {
            if (Network.isNetworkAvailable(context)) {
                PropertyRemoveTask remove = new PropertyRemoveTask(context, property.getId());
                SocketClient client = new SocketClient(remove, context);
                client.start();
                // Online, the local row is removed only when the remote removal reported no error,
                // read right after start() returns.
                if (!remove.hasError()) {
                    PropertyQuery.create(context).deleteById(id);
                }
            } else {
                // Offline, a pending-delete record keeps both the local id and the remote id from
                // property.getId(), and the local row is deleted at once.
                PropertyOfflineDelete offlineDelete = new PropertyOfflineDelete(context);
                offlineDelete.setPropertyId(id);
                offlineDelete.setImoId(property.getId());
                offlineDelete.save();

                PropertyQuery.create(context).deleteById(id);

            }
        }
    }

    /**
     * Pobiera zdjęcia
     *
     * @param id
     * @param isRemote
     * @return JSONObject
     */
    private JSONObject getPhotos(int id, boolean isRemote) throws JSONException {
        JSONObject photos = new JSONObject();
        // PhotosTask writes remote photos into photos; local ones are the stored URLs under
        // "photos".
        if (isRemote) {
            SocketClient client = new SocketClient(new PhotosTask(context, id, photos), context);
            client.start();
        } else {
            Photos photo = new Photos(context, id);
            photos.put("photos", photo.localUrls());
        }

        return photos;
    }

    /**
     * Mapa
     *
     * @param x
     * @param y
     * @throws JSONException
     */
    private void map(String x, String y) throws JSONException {
        // Builds a map query from the coordinates, labelled from currentProperty; a missing
        // type_name or id throws JSONException, so getDetails must have set them.
        String uri = "http://maps.google.com/maps?q=loc:" + x + "," + y + String.format(" (Oferta: %s nr: %d)", currentProperty.getString("type_name"), currentProperty.getInt("id"));

        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(uri));
        cordova.getActivity().startActivity(intent);
    }

    /**
     * Udostępnianie
     *
     * @throws URISyntaxException
     * @throws JSONException
     * @throws InterruptedException
     */
    private void share() throws URISyntaxException, JSONException, InterruptedException {
        // Share runs on the UI thread and reads currentProperty when the runnable runs, not when
        // share() was called.
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Share share = new Share(PropertyPlugin.this.cordova.getActivity());
                share.execute(currentProperty);
            }
        });
    }

    /**
     * Udostępnianie w facebooku
     *
     * @throws URISyntaxException
     * @throws JSONException
     * @throws InterruptedException
     */
    private void shareFacebook() throws URISyntaxException, JSONException, InterruptedException {

        // When the dialog can't show link content, nothing is shared, but the loading dialog is
        // still hidden.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            final ShareDialog shareDialog = new ShareDialog(cordova.getActivity());
            // The shared link is the offer card URL for currentProperty's id.
            String url = Utils.imoCardUrl(currentProperty.getInt("id"));
            final ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(url))
                    .build();
            // The dialog is shown on the UI thread, because this method runs on the pool thread.
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    shareDialog.show(linkContent, ShareDialog.Mode.AUTOMATIC);
                }
            });
        }
        MainActivity.loadingdialog.hide();
    }
}
