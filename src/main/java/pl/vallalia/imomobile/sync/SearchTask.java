/*
 * Runs one offer search over an already authenticated connection: init stores the streams and
 * immediately calls start, which sends SEARCH, waits for OK, sends the caller's query as JSON and
 * reads back one JSON line. Each returned offer becomes a summary object, is marked local or not
 * by a lookup in the device database, and is appended to the caller-supplied result object under
 * its type name, so the caller reads that object and getCount once init returns.
 */
package pl.vallalia.imomobile.sync;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.logging.Level;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.vallalia.imomobile.Logger;
import pl.vallalia.imomobile.model.PropertyQuery;
import pl.vallalia.imomobile.property.Photos;
import pl.vallalia.imomobile.property.Type;

/**
 * Wyszukiwanie w IMO
 *
 */
public class SearchTask extends Task
{

    private static final String TAG = "SearchTask";
    private final JSONObject params;
    /**
     * Owned by the caller and filled in place; keys are type names, values are arrays of offer
     * summaries.
     */
    private final JSONObject result;
    /**
     * Server-reported total; stays 0 unless a reply with a result array is parsed.
     */
    private int               count = 0;

    public SearchTask(Context context, JSONObject params, JSONObject result)
    {
        super(context);
        this.params = params;
        this.result = result;
    }

    @Override
    public void init(BufferedReader in, PrintStream out) throws SSLException
    {
        // The streams must be stored before start, which reads and writes through them.
        super.init(in, out);
        try {
            start();
        } catch (Exception e) {
            Logger.log(Level.SEVERE, TAG, e);
        }
    }

    private boolean start()
    {
        String line;

        try {
            out.println("SEARCH");
            line = in.readLine();

            // Any reply other than OK ends the exchange without sending the query.
            if (line.equals("OK")) {
                out.println("SEARCH:" + params.toString());

                line = in.readLine(); // result in, JSON
                if (line.equals("ERROR")) {
                    return false;
                }

                JSONObject response = new JSONObject(line);
                // A reply without a result key leaves both result and count untouched.
                if (response.has("result")) {
                    JSONArray jOffers  = response.getJSONArray("result");
                    this.count         = response.getInt("count");
                    JSONArray jResult;
                    JSONObject jOffert;
                    JSONObject js;
                    String typeString;
                    for (int i = 0; i < jOffers.length(); i++) {
                        jOffert = jOffers.getJSONObject(i);
                        // Each offer is filed under its own type name.
                        typeString = Type.getTypeName(jOffert.getInt("type"));

                        // Wstawienie offert
                        js = new JSONObject();
                        js.put("id", jOffert.getInt("id"));
                        js.put("type", jOffert.getInt("type"));
                        js.put("locale", jOffert.getString("locale"));
                        js.put("price", jOffert.getString("price"));
                        // With org.json, putting null removes the key, so a missing area or rooms
                        // is absent from the summary rather than stored as null; a missing
                        // currency_id becomes 0 instead.
                        js.put("area", jOffert.has("area") ? jOffert.getString("area"): null);
                        js.put("rooms", jOffert.has("rooms") ? jOffert.getString("rooms"): null);
                        js.put("currency_id", jOffert.has("currency_id") ? jOffert.getInt("currency_id"): 0);
                        js.put("type_str", typeString);
                        // The photo URL is built only when filename exists and is not JSON null;
                        // otherwise no photo key is written.
                        js.put("photo", jOffert.has("filename") && !jOffert.isNull("filename")
                                        ? Photos.remoteUrl(context, jOffert.getString("path"), jOffert.getString("filename"))
                                        : null);
                        js.put("is_remote", true);

                        // czy to ogloszenie nie jest czasem w naszej bazie?
                        try {
                            // Only whether the lookup throws matters: a found offer gets
                            // local_offert true, an IllegalArgumentException gives false, and any
                            // other exception leaves start.
                            PropertyQuery.create(context).findOneById(jOffert.getInt("id"));
                            js.put("local_offert", true);
                        } catch (IllegalArgumentException e) {
                            js.put("local_offert", false);
                        }

                        // A later offer of the same type is appended to the existing array.
                        jResult = result.has(typeString) ? result.getJSONArray(typeString) : new JSONArray();
                        jResult.put(js);
                        result.put(typeString, jResult);
                    }
                }
            }
        } catch (IOException e) {
            Logger.log(Level.SEVERE, TAG, e);
        } catch (JSONException e) {
            Logger.log(Level.SEVERE, TAG, e);
        }

        return false;
    }

    public int getCount()
    {
        return count;
    }
}
